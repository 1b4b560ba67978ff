/*
 * Holds one global, writable switch that starts out true.
 */
package game.engine;

public class Flags {

	public static boolean enabled = true;
}
