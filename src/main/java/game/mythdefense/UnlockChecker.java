/*
 * Checks unlock entries against the current save slot's stats and other game state, and records
 * the ones that are met. The caller passes a trigger id, and checkTriggerWithFlag walks the 25
 * entries in order. It unlocks only the first locked entry whose trigger matches and whose
 * condition holds, then saves the slot and, if asked, shows a notice. formatProgress fills a
 * format string with the value that several entries compare against their threshold.
 */
package game.mythdefense;

/**
 * 25 unlock entries; awardTable holds three ints each, [0] the threshold and [2] the trigger id;
 * savedFlags 1 marks an entry unlocked.
 */
public class UnlockChecker {
    /**
     * Scratch counts per tower type for entry 7, cleared each time that entry is checked.
     */
    private static int[] typeCounts;

    public static int checkTrigger(final int trigger, final boolean notify) {
        // Passes flag 0, so entry 15 can never unlock through this method.
        return checkTriggerWithFlag(trigger, notify, 0);
    }

    // Returns the index of the newly unlocked entry, or -1 if none.
    public static int checkTriggerWithFlag(final int trigger, final boolean notify, final int flag) {
        final SaveManager.SaveSlot profile = GameManager.menu.currentSlot();
        int index = 0;
        int unlocked = 0;
        // unlocked becomes non-zero only on the hit that breaks the loop. After the loop, index !=
        // -1 therefore means exactly one entry was just unlocked.
        while (true) {
            if (index >= 25) {
                index = -1;
                break;
            }
            if (UpgradeTable.awardTable[index * 3 + 2] == trigger && UpgradeTable.savedFlags[index] == 0) {
                switch (index) {
                    case 0: {
                        unlocked = (profile.stats[11] >= UpgradeTable.awardTable[index * 3 + 0] ? 1 : 0);
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        // Entries 1 to 3 compare SlotPanel's totalRemaining rather than a saved
                        // stat.
                        unlocked = (SlotPanel.instance.totalRemaining >= UpgradeTable.awardTable[index * 3 + 0] ? 1 : 0);
                        break;
                    }
                    case 4:
                    case 5:
                    case 6: {
                        unlocked = (profile.stats[12] >= UpgradeTable.awardTable[index * 3 + 0] ? 1 : 0);
                        break;
                    }
                    case 7: {
                        // Entry 7 needs at least one tower of every type from 0 to 24. Types 21,
                        // 22 and 23 count as present regardless, so only the other types must be
                        // built.
                        for (int i = 0; i < 25; ++i) {
                            UnlockChecker.typeCounts[i] = 0;
                        }
                        for (int j = 0; j < UnitManager.instance.towerType.length; ++j) {
                            if (UnitManager.instance.towerType[j] != -1) {
                                ++UnlockChecker.typeCounts[UnitManager.instance.towerType[j]];
                            }
                        }
                        UnlockChecker.typeCounts[22] = 1;
                        UnlockChecker.typeCounts[23] = 1;
                        UnlockChecker.typeCounts[21] = 1;
                        unlocked = 1;
                        for (int k = 0; k < 25; ++k) {
                            if (UnlockChecker.typeCounts[k] <= 0) {
                                unlocked = 0;
                            }
                        }
                        break;
                    }
                    case 8:
                    case 9:
                    case 10: {
                        unlocked = (profile.stats[14] >= UpgradeTable.awardTable[index * 3 + 0] ? 1 : 0);
                        break;
                    }
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        // Four 6-bit values packed into one stat; at least three must reach the threshold.
                        final int packed = profile.stats[15];
                        int reached = 0;
                        for (int l = 0; l < 4; ++l) {
                            // Example: with a threshold of 5 and packed values 5, 7, 2 and 9,
                            // three values reach it, so the entry unlocks.
                            if ((packed >> l * 6 & 0x3F) >= UpgradeTable.awardTable[index * 3 + 0]) {
                                ++reached;
                            }
                        }
                        unlocked = ((reached >= 3) ? 1 : 0);
                        break;
                    }
                    case 15: {
                        // Entry 15 unlocks only when the caller passes flag 1.
                        unlocked = ((flag == 1) ? 1 : 0);
                        break;
                    }
                    case 16:
                    case 17:
                    case 18: {
                        // Entries 16 to 18 read the same stat as entry 0, each with its own
                        // threshold.
                        unlocked = (profile.stats[11] >= UpgradeTable.awardTable[index * 3 + 0] ? 1 : 0);
                        break;
                    }
                    case 19:
                    case 20:
                    case 21:
                    case 22: {
                        unlocked = (profile.stats[13] >= UpgradeTable.awardTable[index * 3 + 0] ? 1 : 0);
                        break;
                    }
                    case 23: {
                        unlocked = (profile.stats[6] >= UpgradeTable.awardTable[index * 3 + 0] ? 1 : 0);
                        break;
                    }
                    case 24: {
                        // Fixed threshold of 5; awardTable is not read here.
                        unlocked = ((profile.stats[8] >= 5) ? 1 : 0);
                        break;
                    }
                }
                if (unlocked != 0) {
                    break;
                }
            }
            ++index;
        }
        if (unlocked != 0) {
            UpgradeTable.savedFlags[index] = 1;
        }
        if (index != -1) {
            // The save and the notice happen only on a new unlock, while UpgradeTable.store runs
            // on every call.
            GameManager.menu.saveCurrent();
            if (notify) {
                InformerTutorial.instance.show(index);
            }
        }
        UpgradeTable.store();
        return index;
    }

    public static String formatProgress(final String format, final int index) {
        final SaveManager.SaveSlot profile = GameManager.menu.currentSlot();
        int value = 0;
        // The outer default covers every index not listed below it. Its inner switch gives
        // stats[11] for 16 to 18 and stats[13] for 19 to 22; every other index, entry 0 included,
        // gets 0.
        switch (index) {
            default: {
                switch (index) {
                    case 16:
                    case 17:
                    case 18: {
                        value = profile.stats[11];
                        break;
                    }
                    case 19:
                    case 20:
                    case 21:
                    case 22: {
                        value = profile.stats[13];
                        break;
                    }
                    default: {
                        value = 0;
                        break;
                    }
                }
                break;
            }
            case 0: {
                value = 0;
                break;
            }
            case 1:
            case 2:
            case 3: {
                value = SlotPanel.instance.totalRemaining;
                break;
            }
            case 4:
            case 5:
            case 6: {
                value = profile.stats[12];
                break;
            }
        }
        // format must take one integer. Example: "%d/50" with a value of 12 gives "12/50".
        return String.format(format, value);
    }

    static {
        // Any tower type from 0 to 255 can be counted, but entry 7 checks only the first 25
        // counts.
        UnlockChecker.typeCounts = new int[256];
    }
}
