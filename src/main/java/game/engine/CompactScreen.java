package game.engine;

/**
 * The screen variant main hands to GameManager.setScene when Codec.getMode is 1 or 2.
 */
public class CompactScreen extends DefaultScreen {
}
