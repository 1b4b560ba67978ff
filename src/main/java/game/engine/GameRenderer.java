/*
 * Renders each frame with one of two back ends, picked by GameState.mode: OpenGL (1) or Canvas
 * (2). drawFrame stores the current GL or Canvas handle in GameState and then ticks the game
 * scene. The surface callbacks set up GL state, layers, textures and the viewport, and mark the
 * renderer ready. A camera pan and zoom is kept in fields, and updateMatrix turns it into the
 * shared projection matrix. In GL mode, loadProjection hands that matrix to GL each time the
 * transform changes.
 */
package game.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.opengl.Matrix;
import android.util.Log;

import game.mythdefense.GameManager;

import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

public class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * Shared Paint for Canvas drawing; applyCanvasPaint changes its filtering and Xfermode in
     * place, so later Canvas draws that use it get the last blend mode set.
     */
    Paint paint;
    private boolean surfaceReady;

    /**
     * Camera pan in view pixels; updateMatrix adds it to the centring term and snaps the result
     * down to whole pixels.
     */
    public float offsetX;
    public float offsetY;

    /**
     * Zoom factors for the projection's x and y axes; at 1, one unit maps to one view pixel.
     */
    public float scaleX;
    public float scaleY;

    /**
     * Holds one saved transform as offsetX, offsetY, scaleX, scaleY, starting at identity; each
     * saveTransform overwrites it, so saves do not nest.
     */
    private float[] savedTransform;
    /**
     * Up to 64 layers, filled from the front by addLayer; null entries are empty slots.
     */
    private Layer[] layers;
    /**
     * Column-major matrix in the android.opengl.Matrix layout; being static, one projection is
     * shared by every renderer instance.
     */
    public static float[] mvpMatrix = new float[16];

    private static final Xfermode[] blendModes = { new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC),
            new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SCREEN),
            new PorterDuffXfermode(android.graphics.PorterDuff.Mode.MULTIPLY) };

    public GameRenderer() {
        new ReentrantLock();

        surfaceReady = false;

        offsetX = 0.0f;
        offsetY = 0.0f;

        scaleX = 1.0f;
        scaleY = 1.0f;

        savedTransform = new float[] { 0.0f, 0.0f, 1.0f, 1.0f };

        layers = new Layer[64];

        paint = new Paint();
    }

    /**
     * Calls release and then reload on each registered layer and skips empty slots;
     * onSurfaceCreated runs it in GL mode after GL state and the sprite pool are set up.
     */
    private void reloadLayers() {
        for (int i = 0; i < layers.length; i++) {
            if (this.layers[i] != null) {
                this.layers[i].release();
                this.layers[i].reload();
            }
        }
    }

    /**
     * Pushes the current transform into the GL projection; in Canvas mode it does nothing.
     */
    public void reapply() {
        if (GameState.mode == 1) {
            loadProjection(GameState.gl);
        }
    }

    /**
     * Returns false and skips the texture reload when the requested mode is already active.
     */
    public boolean setMode(int mode) {
        if (GameState.mode == mode) {
            return false;
        }

        GameState.mode = mode;

        // The texture store sets up its void slot 0 for the new mode.
        GameState.textureStore.reload();

        return true;
    }

    public boolean isReady() {
        return surfaceReady;
    }

    /**
     * In OpenGL mode nothing can be uploaded before the surface has been set up, so a level start
     * waits for it. The Canvas mode needs no surface to load.
     */
    public boolean isBusy(int mode) {
        return mode == 1 && !surfaceReady;
    }

    public void resetTransform() {
        offsetX = 0.0f;
        offsetY = 0.0f;
        scaleX = 1.0f;
        scaleY = 1.0f;
        reapply();
    }

    /**
     * Restores the last saved values, or identity if nothing was saved, and reapplies them.
     */
    public void restoreTransform() {
        offsetX = savedTransform[0];
        offsetY = savedTransform[1];
        scaleX = savedTransform[2];
        scaleY = savedTransform[3];
        reapply();
    }

    public void saveTransform() {
        savedTransform[0] = offsetX;
        savedTransform[1] = offsetY;
        savedTransform[2] = scaleX;
        savedTransform[3] = scaleY;
    }

    @Override
    public void finishGl(GL10 gl) {
    }

    /**
     * Sets up GL once for 2D sprites: depth, stencil, lighting, culling, logic ops and alpha test
     * off; blending and 2D textures on; texture edges clamped. It ends by loading the projection,
     * so the transform fields must already hold the wanted values.
     */
    private void initGlState(GL10 gl) {
        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glShadeModel(GL10.GL_SMOOTH);

        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_STENCIL_TEST);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_COLOR_LOGIC_OP);
        gl.glDisable(GL10.GL_ALPHA_TEST);

        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

        gl.glAlphaFunc(GL10.GL_GREATER, 0.0f);

        loadProjection(gl);
    }

    @Override
    public void drawFrame(GL10 gl, Canvas canvas) {
        // Drawing code reads the handle from GameState, so it is stored before the tick; a null
        // handle for the active mode skips the frame.
        switch (GameState.mode) {
        case 1: { // OpenGL
            GameState.gl = gl;
            if (gl == null) {
                return;
            }
            break;
        }
        case 2: { // Canvas
            GameState.canvas = canvas;
            if (canvas == null) {
                return;
            }
            break;
        }
        default: {
            break;
        }
        }

        GameManager.gameScene.init().tick();
    }

    public void loadProjection(GL10 gl) {
        // The surface centre and the view size go in; with the default 480x320 for both, the
        // centring term cancels and only the pan moves the image.
        updateMatrix(GameState.surfaceWidth / 2, GameState.surfaceHeight / 2, GameState.viewWidth, GameState.viewHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadMatrixf(mvpMatrix, 0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A 0x0 size is ignored, so the renderer stays not ready.
        if (width == 0 && height == 0) {
            return;
        }

        GameState.gl = gl;

        setViewport(width, height);
        // Sprites are recentred before surfaceReady is set, so anything polling isReady sees the
        // new layout.
        GameManager.gameScene.init().centerSprites();

        surfaceReady = true;
    }

    public Paint getPaint() {
        return paint;
    }

    private void applyCanvasPaint(int blendMode, boolean fade, int filter) {
        // Only filter value 2 turns on bitmap filtering, while the GL path treats 1 and 2 alike.
        if (filter == 2) {
            paint.setFilterBitmap(true);
        } else {
            paint.setFilterBitmap(false);
        }

        // Modes 0 and 3 clear the Xfermode, so the Paint falls back to Canvas's default
        // source-over; other values keep the previous Xfermode.
        switch (blendMode) {
        case 1:
        case 2:
            paint.setXfermode(blendModes[blendMode]);
            return;

        case 0:
        case 3:
            paint.setXfermode(null);
            return;
        }
    }

    public void setViewport(int width, int height) {
        if (GameState.mode == 1) {
            GameState.gl.glViewport(0, 0, width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GameState.gl = gl;

        synchronized (this) {
            if (gl instanceof GL11Ext) {
                Log.w("examplegames", "gl is instanceof GL11Ext!");
            } else {
                Log.w("examplegames", "gl is NOT instanceof GL11Ext!");
            }
        }

        // Order matters here. GL state, the sprite pool and the layers are set up before the loop
        // redraws its label and the textures are rebuilt, and resetTransform runs last so the
        // projection reflects an identity transform.
        if (GameState.mode == 1) {
            initGlState(gl);
            SpritePool.init();
            reloadLayers();
        }

        GameManager.gameScene.init().release();
        GameState.textureStore.reload();
        setViewport(GameState.surfaceWidth, GameState.surfaceHeight);
        GameState.textureStore.restore();
        resetTransform();
    }

    private void applyGlBlend(int blendMode, boolean fade, int filter) {
        // When filtering is off globally, every request falls back to nearest-neighbour sampling.
        if (!GameState.textureFilter) {
            filter = 0;
        }

        // glTexParameterf acts on the texture bound at that moment, so this must follow the bind
        // of the texture it should affect.
        switch (filter) {
        case 0:
            GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            break;

        case 1:
        case 2:
            GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            break;
        }

        switch (blendMode) {
        // Mode 3 is alpha blending; with fade the source colour is added unweighted, the form used
        // for colours already multiplied by alpha.
        case 3:
            GameState.gl.glEnable(GL10.GL_BLEND);
            if (fade) {
                GameState.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                GameState.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }

            break;

        // Mode 2 multiplies the destination by the source: a 0.5 grey source halves the pixel.
        case 2:
            GameState.gl.glEnable(GL10.GL_BLEND);
            GameState.gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
            break;

        // Mode 1 adds source to destination, so overlapping sprites brighten toward white.
        case 1:
            GameState.gl.glEnable(GL10.GL_BLEND);
            GameState.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
            break;

        // Mode 0 blends by alpha, but with fade blending is switched off and the texel overwrites
        // the pixel.
        case 0:
            if (!fade) {
                GameState.gl.glEnable(GL10.GL_BLEND);
                GameState.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                GameState.gl.glDisable(GL10.GL_BLEND);
                GameState.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
            }

            break;
        }

        // MODULATE multiplies the texture by the current colour, so per-draw colour and alpha
        // still tint the sprite whatever the blend.
        GameState.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    }

    public void clear(int color) {
        switch (GameState.mode) {
        case 1:
            // Example: 0x80FF8040 becomes 0xFF8040, giving r 1.0, g 128/255 ≈ 0.502, b 64/255 ≈
            // 0.251, with alpha fixed at 1.
            color &= 0xFFFFFF;
            GameState.gl
                    .glClearColor((((color >> 16) & 0xFF) / 255.0f), (((color >> 8) & 0xFF) / 255.0f), ((color & 0xFF) / 255f), 1f);
            GameState.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            break;

        case 2:
            // As in GL, the top byte is dropped and the colour replaces every pixel, whatever the
            // shared paint's Xfermode is.
            GameState.canvas.drawColor(color | 0xFF000000, PorterDuff.Mode.SRC);
            break;
        }
    }

    public void setBlendMode(int blendMode, boolean fade, int filter) {
        switch (GameState.mode) {
        case 1:
            applyGlBlend(blendMode, fade, filter);
            return;

        case 2:
            applyCanvasPaint(blendMode, fade, filter);
            return;
        }
    }

    /**
     * Builds a scale, then writes the translation straight into slots 12 and 13, which scaleM
     * leaves at 0 on an identity; the negative y scale makes y grow downward.
     */
    public void updateMatrix(float centerX, float centerY, float width, float height) {
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.scaleM(mvpMatrix, 0, (scaleX * 2f) / width, (scaleY * -2f) / height, 1f);

        float x = ((width / 2f) - centerX) + offsetX;
        float y = ((height / 2f) - centerY) + offsetY;

        // Flooring snaps the pan to whole pixels. Example with width 480, centre 240 and offsetX
        // 10.7: x is 10.7, its floor is 10, and quadX = 20/480 - 1 ≈ -0.958. With offsetX 0, quadX
        // is -1, which puts the origin at the left edge and, by the same rule for y, at the top.
        float floorX = (float) Math.floor(x);
        float quadX = ((floorX * 2f) / width) - 1f;

        float floorY = (float) Math.floor(y);
        float quadY = ((-floorY * 2f) / height) + 1f;

        mvpMatrix[12] = quadX;
        mvpMatrix[13] = quadY;
    }

    public void addLayer(Layer layer) {
        // Finds the first empty slot; when all 64 are taken, the layer is dropped without notice.
        int i = 0;
        while (true) {
            if (i >= layers.length) {
                break;
            }

            if (layers[i] == null) {
                break;
            }

            i++;
        }

        if (i == layers.length) {
            return;
        }

        this.layers[i] = layer;
    }
}
