package game.engine;

/**
 * Keyframe tween store (GameState.textures). Each slot eases four values from its start key to its
 * end key; the current values of slot s are values[s*4] to values[s*4+3]. SpritePool takes four
 * slots per sprite (position, scale, rotation, colour) and LevelManager one for its fader.
 */
public class TextureManager {

    /** Four slots for each sprite plus the level fader. */
    private static final int CAPACITY = 4 * SpritePool.MAX_SPRITES + 1;

    /**
     * Current values, four per slot. A slot starts at -1, which LevelManager reads as "no fade".
     */
    public float[] values = new float[CAPACITY * 4];

    private float[] startKeys = new float[CAPACITY * 4];
    private float[] endKeys = new float[CAPACITY * 4];
    private float[] time = new float[CAPACITY];
    private float[] duration = new float[CAPACITY];
    private int[] ease = new int[CAPACITY];
    private boolean[] active = new boolean[CAPACITY];
    private boolean[] used = new boolean[CAPACITY];

    // Free slots as a stack, lowest slot on top.
    private int[] freeSlots = new int[CAPACITY];
    private int freeCount;

    TextureManager() {
        for (int i = 0; i < CAPACITY; i++) {
            freeSlots[i] = CAPACITY - 1 - i;
        }
        freeCount = CAPACITY;
    }

    /**
     * Returns a free slot, stopped and with its values at -1, or -1 when every slot is taken.
     */
    public int allocate() {
        if (freeCount == 0) {
            return -1;
        }
        int slot = freeSlots[--freeCount];
        used[slot] = true;
        active[slot] = false;
        ease[slot] = 0;
        time[slot] = 0;
        duration[slot] = 0;
        for (int i = 0; i < 4; i++) {
            values[slot * 4 + i] = -1;
        }
        return slot;
    }

    /**
     * Hands the slot back. -1 and slots already free are ignored.
     */
    public void release(int slot) {
        if (slot < 0 || !used[slot]) {
            return;
        }
        used[slot] = false;
        active[slot] = false;
        freeSlots[freeCount++] = slot;
    }

    /**
     * Stops the slot's track; its values stay where they are.
     */
    public void reset(int slot) {
        active[slot] = false;
    }

    /**
     * Easing between the keys: 0 linear, 1 decelerating, 2 accelerating, 3 accelerating then
     * decelerating, 5 overshooting the end a little before settling. Other ids ease linearly.
     */
    public void setMode(int slot, int mode) {
        ease[slot] = mode;
    }

    /**
     * A key at time 0 starts a new track from these values. A key at a later time (seconds from
     * the track's start) is its end key. Either way the track runs until advance reaches the end
     * key; two keys at time 0 make the second the result of the next advance.
     */
    public void setKeys(int slot, float keyTime, float v0, float v1, float v2, float v3) {
        int o = slot * 4;
        endKeys[o + 0] = v0;
        endKeys[o + 1] = v1;
        endKeys[o + 2] = v2;
        endKeys[o + 3] = v3;
        if (keyTime <= 0) {
            startKeys[o + 0] = v0;
            startKeys[o + 1] = v1;
            startKeys[o + 2] = v2;
            startKeys[o + 3] = v3;
            time[slot] = 0;
            duration[slot] = 0;
        } else {
            duration[slot] = keyTime;
        }
        active[slot] = true;
    }

    /** Same as setKeys. */
    public void addKey(int slot, float keyTime, float v0, float v1, float v2, float v3) {
        setKeys(slot, keyTime, v0, v1, v2, v3);
    }

    /** True from a key until advance has reached the end key. */
    public boolean isActive(int slot) {
        return active[slot];
    }

    /** Same as isActive. */
    public boolean isAnimating(int slot) {
        return active[slot];
    }

    /**
     * Moves the track on by dt seconds and writes the eased values; at or past the end key they
     * are the end key's and the track stops.
     */
    public void advance(int slot, float dt) {
        if (!active[slot]) {
            return;
        }
        time[slot] += dt;
        float t = 1;
        if (duration[slot] > 0 && time[slot] < duration[slot]) {
            t = time[slot] / duration[slot];
        } else {
            active[slot] = false;
        }
        float f = ease(ease[slot], t);
        int o = slot * 4;
        for (int i = 0; i < 4; i++) {
            values[o + i] = startKeys[o + i] + (endKeys[o + i] - startKeys[o + i]) * f;
        }
    }

    private static float ease(int mode, float t) {
        switch (mode) {
        case 1:
            return 1 - (1 - t) * (1 - t);
        case 2:
            return t * t;
        case 3:
            return t < 0.5f ? 2 * t * t : 1 - 2 * (1 - t) * (1 - t);
        case 5: {
            // Back-out curve: about 10% past the end near t = 0.6, exactly 1 at t = 1.
            float s = 1.70158f;
            float u = t - 1;
            return 1 + (s + 1) * u * u * u + s * u * u;
        }
        default:
            return t;
        }
    }
}
