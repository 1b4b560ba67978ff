package game.engine;

import java.util.Random;

/**
 * Static math helpers of the engine: texture sizes, the sprite matrices, rounding, random
 * numbers, angles and a sine table.
 */
public class MathUtils {

    /** Steps of the sine table per full turn: sin(int) takes hundredths of a degree. */
    private static final int SIN_STEPS = 36000;
    private static float[] sinTable;
    private static final Random random = new Random();

    /** Builds the sine table (once). */
    public static void init() {
        if (sinTable != null) {
            return;
        }
        float[] t = new float[SIN_STEPS];
        for (int i = 0; i < SIN_STEPS; i++) {
            t[i] = (float) Math.sin(i * (2.0 * Math.PI / SIN_STEPS));
        }
        sinTable = t;
    }

    /** Sine of phase in hundredths of a degree (36000 = one turn), from the table. */
    public static float sin(int phase) {
        if (sinTable == null) {
            init();
        }
        return sinTable[Math.floorMod(phase, SIN_STEPS)];
    }

    /** Sine of x in radians. */
    public static float sine(float x) {
        return (float) Math.sin(x);
    }

    public static boolean isPowerOfTwo(int n) {
        return n > 0 && (n & (n - 1)) == 0;
    }

    /** The smallest power of two >= n (1 for n <= 1): 100 gives 128, 64 gives 64. */
    public static int nextPowerOfTwo(int n) {
        int p = 1;
        while (p < n) {
            p <<= 1;
        }
        return p;
    }

    /** The texture side for a size in pixels: the smallest power of two >= size. */
    public static int toTextureSize(float size) {
        return nextPowerOfTwo((int) Math.ceil(size));
    }

    public static float length(float dx, float dy) {
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Direction of (dx, dy) in degrees, y pointing down as on the screen (0 = +x, 90 = +y). */
    public static float angle(float dx, float dy) {
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    public static int round(float v) {
        return Math.round(v);
    }

    public static int roundToInt(float v) {
        return round(v);
    }

    /** Random int in [0, n). */
    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    /** Writes the 4x4 identity at m[off..off+15]. */
    public static void setIdentity(float[] m, int off) {
        for (int i = 0; i < 16; i++) {
            m[off + i] = 0;
        }
        m[off] = m[off + 5] = m[off + 10] = m[off + 15] = 1;
    }

    /**
     * Writes the column-major 4x4 matrix T(x, y) R(rotDeg) S(sx, sy) T(px, py) at m[off..off+15]
     * (for glLoadMatrixf). Rotation in degrees turns the same way as Canvas.postRotate in the
     * y-down screen space.
     */
    public static void buildMatrix(float[] m, int off, float px, float py, float sx, float sy, float rotDeg, float x, float y) {
        double r = Math.toRadians(rotDeg);
        float c = (float) Math.cos(r);
        float s = (float) Math.sin(r);
        setIdentity(m, off);
        m[off + 0] = c * sx;
        m[off + 1] = s * sx;
        m[off + 4] = -s * sy;
        m[off + 5] = c * sy;
        m[off + 12] = c * sx * px - s * sy * py + x;
        m[off + 13] = s * sx * px + c * sy * py + y;
    }

    /** As buildMatrix with the scale multiplied by the size: S(sx * w, sy * h). */
    public static void buildMatrix(float[] m, int off, float px, float py, float sx, float sy, float w, float h, float rotDeg, float x, float y) {
        buildMatrix(m, off, px, py, sx * w, sy * h, rotDeg, x, y);
    }
}
