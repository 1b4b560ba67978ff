/*
 * Static, program-wide settings: two on/off switches, one float scale and an ascending six-entry
 * threshold table, all public and mutable except the table reference.
 */
package game.mythdefense;

public class GameSettings {
    public static boolean trailsEnabled = true;
    public static boolean heatEnabled = true;
    public static float heatScale = 0.04f;
    public static final int[] tierThresholds = new int[]{0, 10, 17, 21, 22, 23};
}
