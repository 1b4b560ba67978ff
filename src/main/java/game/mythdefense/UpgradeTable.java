/*
 * Holds the upgrade and award tables and works out upgrade costs plus the starting lives and money
 * from the current save slot's arrays. loadSaveData must run before hasPurchases or store, since
 * both read the arrays it fetches from the slot. store adds up award values for set flags into the
 * slot's stats and derives startLives and startMoney from two entries of savedBytes.
 * calculateUpgradeCost reads rewardTable rows of five ints, using column 0 as the level cap and
 * column 2 as the base cost.
 */
package game.mythdefense;

public class UpgradeTable {
    public static byte[] savedFlags, savedBytes;
    /**
     * 23 rows of five ints, indexed by type times five; calculateUpgradeCost reads only columns 0
     * and 2.
     */
    public static final int[] rewardTable = new int[]{
            1, 0, 10000, 0, 1,
            1, 0, 15000, 1, 1,
            1, 0, 35000, 2, 1,
            20, 10, 6000, 3, 1,
            10, 1, 7000, 3, 1,
            14, 20, 8000, 3, 1,
            14, 20, 9000, 3, 1,
            12, 25, 11000, 3, 1,
            14, 20, 12000, 3, 1,
            14, 20, 14000, 3, 1,
            14, 20, 18000, 3, 1,
            5, 10, 8000, 3, 1,
            10, 1, 4000, 3, 1,
            3, 100, 30000, 3, 1,
            10, 1, 5000, 3, 1,
            1, 0, 25000, 4, 1,
            1, 0, 25000, 4, 1,
            1, 0, 100000, 4, 1,
            3, 1, 20000, 3, 1,
            1, 0, 50000, 3, 1,
            1, 500, 1000000, 3, 1,
            5, 5, 20000, 3, 1,
            1, 0, 25000, 4, 1,

    };
    /**
     * Three ints per entry, 25 rows. store adds column 1 of each row whose flag in
     * savedFlags is set.
     */
    public static final int[] awardTable = new int[]{
            1, 1, 0,
            5, 1, 0,
            10, 2, 0,
            25, 3, 0,
            10000, 1, 1,
            100000, 3, 1,
            1000000, 5, 1,
            1, 2, 0,
            5, 1, 0,
            10, 1, 0,
            30, 2, 0,
            5, 1, 0,
            10, 2, 0,
            20, 3, 0,
            30, 5, 0,
            1, 1, 0,
            50, 1, 0,
            200, 2, 0,
            500, 3, 0,
            500, 1, 1,
            5000, 1, 1,
            20000, 2, 1,
            50000, 3, 1,
            1, 2, 0,
            1, 3, 0,

    };

    public static void loadSaveData() {
        // savedBytes takes the slot's flags array and savedFlags its bits array.
        savedBytes = GameManager.menu.currentSlot().flags;
        savedFlags = GameManager.menu.currentSlot().bits;
    }

    /**
     * True as soon as any savedBytes entry is positive; an empty array gives false.
     */
    public static boolean hasPurchases() {
        int i = 0;
        while (i < savedBytes.length) {
            if (savedBytes[i] > 0) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Defaults that stay in effect until store runs.
     */
    public static int startLives = 20, startMoney = 40;

    /**
     * savedFlags needs at least 25 entries. Example: with only flags 0 and 1 set, stats[4]
     * becomes 1 + 1 = 2.
     */
    public static void store() {
        int total = 0;
        for (int i = 0; i < 25; i++) {
            if (savedFlags[i] != 0) {
                total += awardTable[(i * 3) + 1];
            }
        }
        GameManager.menu.currentSlot().stats[4] = total;

        // Example: savedBytes[4] = 3 and savedBytes[3] = 2 give 23 lives and 60 money.
        startLives = savedBytes[4] + 20;
        startMoney = savedBytes[3] * 10 + 40;
    }

    /**
     * type must lie in 0..22 or the table lookup throws. The level is capped at column 0 of the
     * row, then cost = baseCost * (level^1.21 + 1) / 2, truncated to int and rounded down to a
     * multiple of 100. Example: type 3 (cap 20, base 6000) at level 2: 2^1.21 ≈ 2.313, 6000 *
     * 3.313 / 2 ≈ 9940, giving 9900. Level 0 yields half the base cost, and a negative level makes
     * pow return NaN, which the int cast turns into 0.
     */
    public static int calculateUpgradeCost(int type, int level) {
        int upgradeStep;
        int baseCost;


        upgradeStep = type * 5;
        if (level > rewardTable[upgradeStep + 0]) {
            level = rewardTable[upgradeStep + 0];
        }
        baseCost = rewardTable[upgradeStep + 2];

        return (int) (baseCost * (Math.pow(level, 1.21d) + 1.0d) / 2.0d) / 100 * 100;
    }

    /**
     * Ids 0..22 map to fixed internal names; any other id gives "Unknown".
     */
    public static String getItemName(int id) {
        String name = "Unknown";
        switch (id) {
            case 0:
                name = "ElfAliance";
                break;
            case 1:
                name = "DwarfAliance";
                break;
            case 2:
                name = "Sphere";
                break;
            case 3:
                name = "Cash";
                break;
            case 4:
                name = "Health";
                break;
            case 5:
                name = "Arrows";
                break;
            case 6:
                name = "Catapult";
                break;
            case 7:
                name = "Fire";
                break;
            case 8:
                name = "Magic";
                break;
            case 9:
                name = "Rocket";
                break;
            case 10:
                name = "Electric";
                break;
            case 11:
                name = "Slow";
                break;
            case 12:
                name = "Traps";
                break;
            case 13:
                name = "Mines";
                break;
            case 14:
                name = "Fireball";
                break;
            case 15:
                name = "ShockRune";
                break;
            case 16:
                name = "FreezeRune";
                break;
            case 17:
                name = "KingRune";
                break;
            case 18:
                name = "Critstrike";
                break;
            case 19:
                name = "FireballFly";
                break;
            case 20:
                name = "GPRate";
                break;
            case 21:
                name = "SellMargin";
                break;
            case 22:
                name = "FortuneRune";
                break;
        }
        return name;
    }
}
