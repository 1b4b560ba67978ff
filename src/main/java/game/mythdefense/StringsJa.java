package game.mythdefense;

/**
 * Japanese texts, chosen by Localization.setLanguageIndex.
 */
public class StringsJa {
    // No translation in the tree yet: the English texts stand in.
    public static final String[] TEXT = StringsEn.TEXT;
}
