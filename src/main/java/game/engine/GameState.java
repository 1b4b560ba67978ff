/*
 * Global state that the engine's classes read directly: render mode, the current GL or Canvas
 * handle, surface and view sizes, and texture managers. The static block sets the 480x320 defaults
 * with GL mode and filtering on.
 */
package game.engine;

import android.graphics.Canvas;

import javax.microedition.khronos.opengles.GL10;

public class GameState {
    // 1 = OpenGL, 2 = Canvas
    public static int mode;
    public static boolean textureFilter;

    public static GL10 gl;
    public static GameRenderer renderer;
    public static Canvas canvas;

    public static int surfaceWidth;
    public static int surfaceHeight;

    public static int viewWidth;
    public static int viewHeight;

    public static float scale;

    public static TextureManager2 textureStore;
    public static TextureManager textures;

    public static int viewOffsetX;
    public static int viewOffsetY;
    public static boolean pendingReset;

    static {
        mode = 1;
        textureFilter = true;
        surfaceWidth = 480;
        surfaceHeight = 320;
        viewWidth = surfaceWidth;
        viewHeight = surfaceHeight;
        scale = 1f;
    }

    /**
     * Must run before the renderer touches textureStore, since that field stays null until here.
     */
    public static void init() {
        textureStore = new TextureManager2();
        SpritePool.reset();
        textures = new TextureManager();
    }
}
