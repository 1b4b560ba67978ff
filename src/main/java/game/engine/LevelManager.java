/*
 * Runs up to four screens, each a SpriteManager stored at its level number, and forwards frame
 * updates, drawing and input to whichever one is current. A level must be registered with
 * registerScreen before switchTo or transitionTo will act on it. transitionTo plays a fade on a
 * texture animation channel and schedules switchTo on the renderer to run after the fade. A
 * licence state, made of the active flag and an optional countdown, gates level update, input and
 * drawing; its setters run under this object's lock so the UI and game threads can both call them.
 */
package game.engine;

import app.input.EventQueue;
import game.mythdefense.GameManager;
import game.mythdefense.NewsBanner;

public class LevelManager {
    private static final int LEVEL_COUNT = 4;
    /**
     * The order must match the level numbers, because ensureLoaded looks up the name by index.
     */
    private static final String[] levelNames = new String[] { "loading", "menu", "cardinal", "help" };
    private boolean active;
    private boolean timerRunning = false;
    private float timer;
    private int animationId;
    private boolean animating;
    /**
     * Stays -1 until the first switchTo. While it is negative, advance, draw, handleEvent, update
     * and setPaused all return early.
     */
    private byte currentLevel;
    /**
     * Set when switchTo finds the renderer busy. The next advance then starts the level.
     */
    private boolean pendingStart = false;
    private NewsBanner hud;
    private SpriteManager[] levels;

    public LevelManager() {
        this.hud = new NewsBanner();
        this.currentLevel = -1;
        this.active = true;
        this.animating = false;
        this.animationId = -1;
        this.levels = new SpriteManager[LEVEL_COUNT];
        Codec.configure(40);
        // The fade channel written by transitionTo and read back in draw. Both draw and advance
        // skip it while it is -1.
        this.animationId = GameState.textures.allocate();
    }

    /**
     * Called from the UI thread as well as the game thread, hence synchronized. Licence result
     * codes: 70 is granted and shows the game again, 66 is refused and stops it
     * (no update, no input, cleared screen); other codes leave it as it is.
     */
    public synchronized void handleMessage(final int code) {
        if (code == 70) {
            this.active = true;
            // Granting also stops any countdown from startTimer, so that countdown cannot later
            // switch the game off.
            this.timerRunning = false;
        }
        if (code == 66) {
            this.active = false;
        }
    }

    /**
     * A refused licence with a game on screen runs for seconds more, then stops as code 66 does.
     */
    public synchronized void startTimer(final float seconds) {
        this.timer = seconds;
        this.timerRunning = true;
    }

    /**
     * Moves the time left on a running licence timer by seconds (negative shortens it).
     */
    public synchronized void adjust(final float seconds) {
        // Does nothing when no countdown is running, so it cannot start one. Example:
        // startTimer(3) then adjust(-1) leaves 2 seconds.
        if (this.timerRunning) {
            this.timer += seconds;
        }
    }

    // Fades out, switches to the level, then fades back in.
    public void transitionTo(final byte level) {
        // Levels that are out of range or not registered are ignored, so no fade starts for them.
        if (level >= LEVEL_COUNT) {
            return;
        }
        if (this.levels[level] == null) {
            return;
        }
        // The channel's first value goes from 0.0 at key time 0.0 to 1.0 at key time 0.35. The
        // switch is scheduled at 0.45, after that ramp.
        GameState.textures.addKey(this.animationId, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        GameState.textures.addKey(this.animationId, 0.35f, 1.0f, 0.0f, 0.0f, 0.0f);
        GameManager.renderer.schedule(this, new Runnable() {
            public void run() {
                // switchingLevel is raised only around the switch and the fade-in keys, then
                // lowered again within the same callback.
                GameManager.switchingLevel = true;
                LevelManager.this.switchTo(level);
                GameState.textures.addKey(LevelManager.this.animationId, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f);
                GameState.textures.addKey(LevelManager.this.animationId, 0.35f, 0.0f, 0.0f, 0.0f, 0.0f);
                GameManager.switchingLevel = false;
            }
        }, 0.45f);
    }

    public void switchTo(final byte currentLevel) {
        if (currentLevel >= LEVEL_COUNT) {
            return;
        }
        if (this.levels[currentLevel] == null) {
            return;
        }
        GameManager.renderer.cancel();
        // The old level is unloaded by its old index, so this must run before currentLevel is
        // overwritten.
        if (this.currentLevel >= 0 && this.levels[this.currentLevel] != null) {
            this.levels[this.currentLevel].unload();
        }
        GameManager.collectGarbage();
        this.currentLevel = currentLevel;
        // Defer the start to the next tick while the renderer is busy.
        if (GameState.renderer.isBusy(GameState.mode)) {
            this.pendingStart = true;
        } else {
            startCurrentLevel();
        }
    }

    private void startCurrentLevel() {
        this.pendingStart = false;
        System.currentTimeMillis();
        // ensureLoaded loads the level on first use only. Input queued for the old level is
        // cleared before the new level goes idle.
        this.ensureLoaded(this.currentLevel);
        EventQueue.instance.clear();
        this.levels[this.currentLevel].onIdle();
        System.currentTimeMillis();
        GameManager.resetTimers();
    }

    public void advance(final float delta) {
        synchronized (this) {
            // Counts the licence countdown down by the frame time under the lock. Example:
            // startTimer(3) followed by three advance(1.0f) calls reaches 0 and calls
            // handleMessage(66), which re-enters the same lock.
            if (this.timerRunning) {
                this.timer -= delta;
                if (this.timer <= 0.0f) {
                    this.timerRunning = false;
                    this.handleMessage(66);
                }
            }
        }
        if (this.currentLevel < 0) {
            return;
        }
        // A start deferred by switchTo runs here, before the level's first update.
        if (this.pendingStart) {
            startCurrentLevel();
        }
        // Only an active, loaded level is updated. The fade, HUD, sound and option dialog below
        // keep running even while the game is stopped.
        if (this.active && this.levels[this.currentLevel] != null && this.levels[this.currentLevel].isLoaded()) {
            this.levels[this.currentLevel].update(delta);
        }
        if (this.animationId != -1 && GameState.textures.isAnimating(this.animationId)) {
            GameState.textures.advance(this.animationId, delta);
        }
        this.hud.update(delta);
        GameManager.soundManager.update(delta);
        final int command = GameManager.optionDialog.update(delta);
        // -1 from the dialog means no command. Any other value is pushed onto the event queue with
        // type 12.
        if (command != -1) {
            EventQueue.instance.pushSimple(12, command);
        }
    }

    public void draw() {
        if (this.currentLevel < 0) {
            return;
        }
        if (this.active && this.levels[this.currentLevel] != null && this.levels[this.currentLevel].isLoaded()) {
            this.levels[this.currentLevel].onDraw();
        }
        else {
            // A stopped or unloaded level leaves a screen cleared to 0.
            GameState.renderer.clear(0);
        }
        // The fade value at values[animationId * 4] is applied while animating or while it is
        // non-negative. animating is refreshed afterwards, so the frame after the animation ends
        // still applies its last value.
        if (this.animationId != -1 && (this.animating || GameState.textures.values[this.animationId * 4] >= 0.0f)) {
            GameManager.gameScene.init().updateZoom(GameState.textures.values[this.animationId * 4]);
            GameManager.refreshMenu();
            this.animating = GameState.textures.isAnimating(this.animationId);
        }
        GameManager.optionDialog.draw();
    }

    public void lateTick(final float delta) {
    }

    public void ensureLoaded(final byte level) {
        if (level >= LEVEL_COUNT) {
            return;
        }
        if (this.levels[level] == null) {
            return;
        }
        if (!this.levels[level].isLoaded()) {
            // Example: level 2 loads "xml/levels/cardinal.tree".
            this.levels[level].load("xml/levels/" + LevelManager.levelNames[level] + ".tree");
        }
    }

    public void handleEvent(final EventQueue.Event event) {
        if (this.currentLevel < 0) {
            return;
        }
        // A visible option dialog sees input first. If it handles the event, the level never gets
        // it.
        if (GameManager.optionDialog.isVisible() && GameManager.optionDialog.handleInput(event)) {
            return;
        }
        if (this.active && this.levels[this.currentLevel] != null && this.levels[this.currentLevel].isLoaded() && this.levels[this.currentLevel].enabled) {
            this.levels[this.currentLevel].dispatchCommand(event);
        }
    }

    public void update() {
        if (this.currentLevel < 0) {
            return;
        }
        if (this.levels[this.currentLevel] != null && this.levels[this.currentLevel].isLoaded()) {
            // This does not check active, unlike advance and handleEvent, so queued commands are
            // flushed even while the game is stopped.
            this.levels[this.currentLevel].flushCommands();
        }
    }

    public void setPaused(final boolean paused) {
        if (this.currentLevel < 0) {
            return;
        }
        if (this.levels[this.currentLevel] != null && this.levels[this.currentLevel].isLoaded()) {
            // Like update, this runs whatever the licence state.
            this.levels[this.currentLevel].onActiveChanged(paused);
        }
    }

    public void registerScreen(final byte level, final SpriteManager spriteManager) {
        if (level >= LEVEL_COUNT) {
            return;
        }
        // The first registration for a slot wins. A manager already held in any slot is not added
        // to a second one.
        if (this.levels[level] != null) {
            return;
        }
        for (int i = 0; i < LevelManager.LEVEL_COUNT; ++i) {
            if (this.levels[i] == spriteManager) {
                return;
            }
        }
        this.levels[level] = spriteManager;
    }

    public int getScreenState() {
        return 0;
    }

    public byte getCurrentLevel() {
        return this.currentLevel;
    }

    public NewsBanner getHud() {
        return this.hud;
    }

    public SpriteManager getScreen(final byte level) {
        // There is no range check here, so level must be 0 to 3. An unregistered slot returns
        // null.
        return this.levels[level];
    }
}
