package game.mythdefense;

import app.input.EventQueue;
import game.engine.Codec;
import game.engine.GameState;
import game.engine.HitArea;
import game.engine.SpriteManager;
import game.engine.SpritePool;

/**
 * Main menu (slot 1, xml/levels/menu.tree): a background picture and the buttons that lead into
 * a new battle, on to the last battle when one is saved, and to the help screen. The back key
 * asks whether to quit. The tutorial's steps and hints are shown over it.
 */
public class GameScreen extends SpriteManager {
    public static GameScreen instance;
    /** The menu page to reopen on return; -1 is the main page, the only one so far. */
    public static int lastSelectedMode = -1;

    // Layout: sprite 0 is the background; buttons 0 battle, 1 continue the last battle, 2 help
    private static final int BTN_PLAY = 0;
    private static final int BTN_CONTINUE = 1;
    private static final int BTN_HELP = 2;

    public GameScreen() {
        instance = this;
    }

    @Override
    public void onLoaded() {
        // The background covers the screen, keeping its aspect, centred.
        int bg = spriteIds[0];
        float cover = Math.max(GameState.surfaceWidth / SpritePool.width[bg], GameState.surfaceHeight / SpritePool.height[bg]);
        SpritePool.pivotX[bg] = 0;
        SpritePool.pivotY[bg] = 0;
        SpritePool.scaleX[bg] = cover;
        SpritePool.scaleY[bg] = cover;
        SpritePool.posX[bg] = Math.round((GameState.surfaceWidth - SpritePool.width[bg] * cover) / 2);
        SpritePool.posY[bg] = Math.round((GameState.surfaceHeight - SpritePool.height[bg] * cover) / 2);
        SpritePool.notifyChanged(bg);

        // The buttons stand in a column in the middle of the screen.
        float gap = 16 * GameState.scale;
        float total = 0;
        for (int i = 0; i < components.length; i++) {
            total += components[i].getHeight() + (i > 0 ? gap : 0);
        }
        float y = (GameState.surfaceHeight - total) / 2;
        for (int i = 0; i < components.length; i++) {
            HitArea b = components[i];
            int id = b.getIndex();
            SpritePool.posX[id] = (GameState.surfaceWidth - b.getWidth()) / 2 + b.getOffsetX();
            SpritePool.posY[id] = y + b.getOffsetY();
            SpritePool.notifyChanged(id);
            y += b.getHeight() + gap;
        }
        SoundThrottle.instance.startLoop(smpxg.mythdefense_free.R.raw.smus_t1, true);
    }

    @Override
    public void onIdle() {
        // Continue is offered only while a battle is saved.
        components[BTN_CONTINUE].visible = MenuScreen.hasSavedBattle();
        if (components[BTN_CONTINUE].visible) {
            InformerTutorial.instance.triggerStep(16);
        }
    }

    @Override
    public void onUpdate(float delta) {
        InformerTutorial.instance.update(delta);
    }

    @Override
    public boolean onCommand(EventQueue.Event event) {
        InformerTutorial.instance.onCommand(event);

        if (event.type == 8 && event.flags == 4) {
            SoundThrottle.instance.playSound(smpxg.mythdefense_free.R.raw.btn_press);
            GameManager.optionDialog.show(1);
        }

        // Dialog 1: 0 stays in the menu, 1 quits.
        if (event.type == 12 && event.flags == 1) {
            GameManager.onPause();
            Codec.release();
        }

        if (event.type == 10) {
            SoundThrottle.instance.playSound(smpxg.mythdefense_free.R.raw.btn_press);
            if (event.flags == BTN_PLAY || event.flags == BTN_CONTINUE) {
                MenuScreen.resumeSaved = event.flags == BTN_CONTINUE;
                GameManager.resourceManager.transitionTo((byte) 2);
            }
            if (event.flags == BTN_HELP) {
                AnalyticsTracker.logHelp();
                GameManager.resourceManager.transitionTo((byte) 3);
            }
        }
        return false;
    }

    @Override
    public void onUnload() {
        GameState.renderer.clear(0xFF000000);
        SpritePool.draw(spriteIds[0]);
        for (int i = 0; i < components.length; i++) {
            components[i].release();
        }
        InformerTutorial.instance.onUnload();
        limitFrameRate(40);
    }

    /**
     * Screen position of a menu part for the tutorial. Only the continue button (9) exists so
     * far; the Citadel, its buildings, the award and rune parts (2, 3, 4, 10, 11, 12) come with
     * their screens, and until then the pointer goes to the middle of the screen.
     */
    public void getAnchorPosition(int anchor, float[] out) {
        if (anchor == 9) {
            HitArea b = components[BTN_CONTINUE];
            out[0] = b.getX() - b.getOffsetX() + b.getWidth() / 2;
            out[1] = b.getY() - b.getOffsetY() + b.getHeight();
            return;
        }
        out[0] = GameState.surfaceWidth / 2;
        out[1] = GameState.surfaceHeight / 2;
    }
}
