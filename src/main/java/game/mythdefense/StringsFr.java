package game.mythdefense;

/**
 * French texts, chosen by Localization.setLanguageIndex.
 */
public class StringsFr {
    // No translation in the tree yet: the English texts stand in.
    public static final String[] TEXT = StringsEn.TEXT;
}
