/*
 * Routes game audio through GameManager.soundManager: a shared singleton turns music on or off,
 * remembers the current loop and limits positional sound effects. playAt spends a cooldown budget
 * that update drains, so update must keep running for sounds to keep playing. An eight-slot ring
 * of recent ids gives repeats of one sound a stricter limit, and the sound's screen position sets
 * its pan and volume.
 */
package game.mythdefense;

import game.engine.GameState;

public class SoundThrottle {
    public static SoundThrottle instance;
    private boolean enabled = true;
    private boolean active = true;
    private float cooldown = 0;
    private float speed = 1.0f;
    private int[] recentSounds = new int[8];
    private int head = 0;
    private float slotTimer = 0;
    public static float loadLevel = 0;
    private int currentId = -1;

    public static void init() {
        instance = new SoundThrottle();
        instance.setSpeed(7);
    }

    public void setEnabled(boolean enabled, boolean allowed) {
        // Taken before the flags change, so the loop restarts only when the effective on/off state
        // flips.
        boolean wasActive = active && this.enabled;

        this.enabled = enabled;
        active = allowed && this.enabled;

        if (!allowed) {
            GameManager.soundManager.stopMusic(true);
        } else if (active != wasActive) {
            if (currentId != -1) {
                startLoop(currentId, true);
            }
        }

        if (!this.enabled) {
            GameManager.soundManager.stopSounds();
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void startLoop(int id, boolean loop) {
        // The id is kept even while inactive, so setEnabled can resume this loop later.
        currentId = id;

        if (!active) {
            return;
        }

        GameManager.soundManager.playMusic(id, loop);
    }

    public void stop() {
        if (!active) {
            return;
        }

        GameManager.soundManager.stopMusic(true);
        currentId = -1;
    }

    public void update(float dt) {
        // With speed 7 and loadLevel 1, cooldown drains at 7 / 1.6 = 4.375 per second.
        float divider = 1f + (loadLevel * 0.6f);
        float speedValue = speed / divider;
        if (cooldown > 0) {
            cooldown -= dt * speedValue;
        }
        if (recentSounds[head] != 0) {
            // While the head slot holds an id, slots ahead of head are cleared as slotTimer grows
            // by 3 per second, so old ids stop counting as repeats.
            recentSounds[(int) (head + slotTimer + 1) % 8] = 0;
            slotTimer += dt * 3;
        } else {
            slotTimer = 0;
        }
    }

    public void playSound(int id) {
        if (enabled) {
            GameManager.soundManager.playSound(id);
        }
    }

    public void playAt(int id, float x, float y) {
        if (!enabled) {
            return;
        }
        if (cooldown > 1.2f) {
            return;
        }
        // each recent play of the same sound tightens the limit
        float f = 1.0f;
        for (int i = 0; i < 8; i++) {
            if (recentSounds[(head + i) % 8] == id) {
                f *= 0.8f;
            }
        }
        // Two recent plays of this id give f = 0.64, so the limit falls from 1.2 to 0.768.
        if (cooldown > 1.2f * f) {
            return;
        }

        x = (LevelMap.cameraX + (x * LevelMap.zoom));
        y = (LevelMap.cameraY + (y * LevelMap.zoom));
        // Pan runs from 0.5 at the left edge to -0.5 at the right edge.
        float pan = 0.5f - (x) / GameState.surfaceWidth;
        float pastRight = x - GameState.surfaceWidth;
        float pastBottom = y - GameState.surfaceHeight;
        float fadeOutX = 1.00f;
        float fadeOutY = 1.00f;
        if (pastRight > 0) {
            // Volume fades linearly to zero half a surface past an edge, and farther sounds are
            // dropped below.
            fadeOutX = 1 - pastRight * 2 / GameState.surfaceWidth;
        }
        if (pastBottom > 0) {
            fadeOutY = 1 - pastBottom * 2 / GameState.surfaceHeight;
        }
        if (x <= 0) {
            fadeOutX = 1 + x * 2 / GameState.surfaceWidth;
        }
        if (y <= 0) {
            fadeOutY = 1 + y * 2 / GameState.surfaceHeight;
        }
        if (fadeOutX <= 0 || fadeOutY <= 0) {
            return;
        }

        // At zoom 1, zoomFactor is 0.65 × 1.38 = 0.897, giving an on-screen volume near 0.63;
        // zooming out lowers both volume and the allowed cooldown.
        float zoomFactor = 0.65f * (0.38f + LevelMap.zoom);

        float volume = fadeOutX * fadeOutY * 0.70f * zoomFactor;

        if (volume < 0.05f) {
            return;
        }

        if (cooldown > f * zoomFactor * 1.2f) {
            return;
        }

        GameManager.soundManager.playPositionalSound(id, volume, pan, 0);

        // Each play costs one cooldown unit and records its id before head advances.
        cooldown += 1;
        recentSounds[head] = id;
        head = (head + 1) % 8;
    }

}
