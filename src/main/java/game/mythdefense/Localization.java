/*
 * Keeps the active language index and its string table, and serves text from that table through
 * getString. setLanguageIndex loads the table, and detectLanguage maps the system locale to an
 * index that can be passed to it. The table starts unset, so setLanguageIndex must run before
 * getString.
 */
package game.mythdefense;

import java.util.Locale;

public class Localization {
    private static String[] strings;
    private static int languageIndex = 0;
    private static final String[] LANGUAGE_CODES = new String[]{"eng", "spa", "fra", "ger", "rus", "jpn", "kor", "chn"};

    public static int getLanguageIndex() {
        return Localization.languageIndex;
    }

    /**
     * The checks run in sequence, and any unmatched language keeps 0; a locale of "uk" yields 4,
     * and indices 6 and 7 are never returned.
     */
    public static int detectLanguage() {
        int langIndex = 0;
        String sysLang = Locale.getDefault().getLanguage();
        if (sysLang.equalsIgnoreCase("es")) {
            langIndex = 1;
        }
        if (sysLang.equalsIgnoreCase("fr")) {
            langIndex = 2;
        }
        if (sysLang.equalsIgnoreCase("de")) {
            langIndex = 3;
        }
        if (sysLang.equalsIgnoreCase("ru") || sysLang.equalsIgnoreCase("uk") || sysLang.equalsIgnoreCase("be")) {
            langIndex = 4;
        }
        if (sysLang.equalsIgnoreCase("ja")) {
            langIndex = 5;
        }
        return langIndex;
    }

    public static void setLanguageIndex(int newLangIndex) {
        languageIndex = newLangIndex;
        if (languageIndex >= 8) {
            languageIndex = 0;
        }
        // The table is chosen from the raw argument, not the clamped index, so 6 or 7 is stored as
        // given but loads the English table through the default branch.
        switch (newLangIndex) {
            case 0:
                strings = StringsEn.TEXT;
                break;
            case 1:
                strings = StringsEs.TEXT;
                break;
            case 2:
                strings = StringsFr.TEXT;
                break;
            case 3:
                strings = StringsDe.TEXT;
                break;
            case 4:
                strings = StringsRu.TEXT;
                break;
            case 5:
                strings = StringsJa.TEXT;
                break;
            default:
                strings = StringsEn.TEXT;
        }
    }

    /**
     * Returns the first code whatever the current language is.
     */
    public static final String getLanguageCode() {
        return LANGUAGE_CODES[0];
    }

    public static final String getCurrentCode() {
        return LANGUAGE_CODES[languageIndex];
    }

    public static String getString(int index) {
        // Entry 0 of each table is the fallback, and index i reads entry i+1; with a 10-entry
        // table, index 8 returns entry 9, while index 9 or -1 returns entry 0.
        if (index < 0 || index >= strings.length - 1) {
            return strings[0];
        }
        return strings[index + 1];
    }

    public static String identity(String text) {
        return text;
    }
}
