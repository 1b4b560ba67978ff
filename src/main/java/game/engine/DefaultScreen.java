package game.engine;

/**
 * The screen variant main hands to GameManager.setScene for ordinary devices (Codec.getMode other
 * than 1 and 2). Nothing reads it yet, so it carries no state.
 */
public class DefaultScreen {
}
