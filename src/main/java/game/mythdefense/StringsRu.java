package game.mythdefense;

/**
 * Russian texts, chosen by Localization.setLanguageIndex.
 */
public class StringsRu {
    // No translation in the tree yet: the English texts stand in.
    public static final String[] TEXT = StringsEn.TEXT;
}
