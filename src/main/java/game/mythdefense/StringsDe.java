package game.mythdefense;

/**
 * German texts, chosen by Localization.setLanguageIndex.
 */
public class StringsDe {
    // No translation in the tree yet: the English texts stand in.
    public static final String[] TEXT = StringsEn.TEXT;
}
