/*
 * Static entry points that forward calls to shared state in GameManager (activity, gameScene,
 * menu, loaderThread, fps) and to Localization, so callers never touch those fields directly.
 * Several methods dispatch on one fixed id: that id runs an action, and every other value falls
 * back to changing a setting. Each layout getter returns one of two fixed numbers, chosen by
 * whether Codec reports a large screen for the current activity. Nothing here checks GameManager's
 * fields for null, so they must be populated before these methods run.
 */
package game.mythdefense;

import game.engine.Codec;
import game.engine.GameView;
import game.engine.Screen;

public class GameFacade {
    /**
     * The new view is bound to whatever activity GameManager holds at call time, so the activity
     * has to be set first.
     */
    public static GameView newGameView() {
        return new GameView(GameManager.activity);
    }

    public static GameInitializer newInitializer() {
        return new GameInitializer();
    }

    public static Screen newScreen() {
        return new Screen();
    }

    /**
     * Id 69 starts the game. Any other id sets the render mode to 1.
     */
    public static void setFlag(int id) {
        switch (id) {
            case 69:
                GameManager.gameScene.startGame();
                break;
            default:
                GameManager.menu.getProgress().renderMode = 1;
        }
    }

    public static int getLanguage() {
        return GameManager.menu.getProgress().language;
    }

    /**
     * Index 35 reloads every save through loadAll(false); any other index builds a fresh SaveSlot
     * and passes it to initSlot with an empty string and 1.
     */
    public static void showMessage(int index) {
        switch (index) {
            case 35:
                GameManager.menu.loadAll(false);
                break;
            default:
                SaveManager.SaveSlot newProgress = new SaveManager.SaveSlot();
                GameManager.menu.initSlot(newProgress, "", 1);
        }
    }

    public static void loadSaves() {
        GameManager.menu.loadAll(false);
    }

    /**
     * Id 255 refreshes the activity. Any other id resets the language to 0 (English).
     */
    public static void resetCount(int id) {
        switch (id) {
            case 255:
                GameManager.activity.refresh();
                break;
            default:
                GameManager.menu.getProgress().language = 0;
        }
    }

    /**
     * Localization stores ids of 8 or more as index 0.
     */
    public static void setLanguage(int langId) {
        Localization.setLanguageIndex(langId);
    }

    /**
     * Action 243 activates the game loop. Any other action sets the frame rate to 2.
     */
    public static void handleSoftKey(int action) {
        switch (action) {
            case 243:
                GameManager.gameScene.activateLoop();
                break;
            default:
                GameManager.fps = 2.0f;
        }
    }

    public static void startLoader() {
        // Any exception thrown by start is caught and dropped, so callers get no sign of a failed
        // or repeated start.
        try {
            GameManager.loaderThread.start();
        } catch (Exception exc) {
        }
    }

    public static void startGame() {
        GameManager.gameScene.startGame();
    }

    public static void activateGame() {
        GameManager.gameScene.activateLoop();
    }

    public static void refresh() {
        GameManager.activity.refresh();
    }

    public static void setGameScene(GameView gameScene) {
        GameManager.setGameScene(gameScene);
    }

    public static void setInitializer(GameInitializer game) {
        GameManager.setInitializer(game);
    }

    public static void setRenderer(Screen scene) {
        GameManager.setRenderer(scene);
    }

    /**
     * Each layout getter below returns its first value on large screens and its second otherwise.
     */
    public static int getSoftKeyX() {
        if (Codec.isLargeScreen(GameManager.activity)) {
            return 124;
        }
        return 255;
    }

    public static int getHintY() {
        if (Codec.isLargeScreen(GameManager.activity)) {
            return 104;
        }
        return 243;
    }

    public static int getButtonY() {
        if (Codec.isLargeScreen(GameManager.activity)) {
            return 115;
        }
        return 35;
    }

    public static int getRightPadding() {
        if (Codec.isLargeScreen(GameManager.activity)) {
            return 85;
        }
        return 69;
    }
}
