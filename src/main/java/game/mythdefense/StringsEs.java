package game.mythdefense;

/**
 * Spanish texts, chosen by Localization.setLanguageIndex.
 */
public class StringsEs {
    // No translation in the tree yet: the English texts stand in.
    public static final String[] TEXT = StringsEn.TEXT;
}
