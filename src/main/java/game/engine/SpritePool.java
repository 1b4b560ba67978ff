/*
 * Keeps up to MAX_SPRITES sprites as parallel static arrays indexed by slot number, hands out and
 * frees slots, and draws each slot through OpenGL ES or onto an Android Canvas depending on
 * GameState.mode. A slot comes from allocate, loadSprite or copy, gets its texture region and
 * frame grid from initialize, is moved each frame by advance and is rendered by draw. Each sprite
 * holds four tween slots from GameState.textures, which stepAnimation copies back into position,
 * scale, rotation and color, while updateFrame steps sprite-sheet frames. Frame and
 * texture-coordinate data live in texInfo and uvInfo, which computeMatrix and both draw paths
 * read.
 */
package game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class SpritePool {
    public static final int MAX_SPRITES = 2048;

    /**
     * Public per-slot attributes: entry i belongs to slot i, and a slot's values stay in the
     * arrays after release until the next allocate overwrites them.
     */
    public static float[] posX = new float[MAX_SPRITES];
    public static float[] posY = new float[MAX_SPRITES];
    public static float[] width = new float[MAX_SPRITES];
    public static float[] height = new float[MAX_SPRITES];
    public static float[] pivotX = new float[MAX_SPRITES];
    public static float[] pivotY = new float[MAX_SPRITES];
    public static float[] scaleX = new float[MAX_SPRITES];
    public static float[] scaleY = new float[MAX_SPRITES];
    public static float[] rotation = new float[MAX_SPRITES];
    public static float[] red = new float[MAX_SPRITES];
    public static float[] green = new float[MAX_SPRITES];
    public static float[] blue = new float[MAX_SPRITES];
    public static float[] alpha = new float[MAX_SPRITES];
    public static boolean[] visible = new boolean[MAX_SPRITES];
    public static boolean[] keepSize = new boolean[MAX_SPRITES];
    public static int[] blendMode = new int[MAX_SPRITES];
    public static int[] renderMode = new int[MAX_SPRITES];
    public static int[] blendFlags = new int[MAX_SPRITES];
    public static boolean[] collidable = new boolean[MAX_SPRITES];
    public static boolean[] dirty = new boolean[MAX_SPRITES];
    public static int[] layer = new int[MAX_SPRITES];
    /**
     * Horizontal margin in pixels on each side of a stretched beam or link sprite; the inner width
     * (width - 2 * margin) is what spans the distance. 0 unless set.
     */
    public static float[] margin = new float[MAX_SPRITES];
    /**
     * Marks which slots are taken; allocate scans this for the first false entry.
     */
    private static boolean[] inUse = new boolean[MAX_SPRITES];
    /**
     * Model-view matrices, 16 floats per slot starting at idx * 16, filled by applyTransform just
     * before a GL draw.
     */
    private static float[] matrices = new float[MAX_SPRITES * 16];
    /**
     * Texture matrices, 16 floats per slot, that map the unit quad's texture coordinates onto the
     * current frame's sub-rectangle.
     */
    private static float[] textureMatrices = new float[MAX_SPRITES * 16];
    private static int[] frameIndex = new int[MAX_SPRITES];
    /**
     * Index of the slot whose position is added to this one's, or -1 for none; only one level of
     * parent is applied.
     */
    private static int[] parent = new int[MAX_SPRITES];
    /**
     * Four tween slots per sprite from GameState.textures: index 0 position, 1 scale, 2 rotation,
     * 3 color, as stepAnimation reads them.
     */
    private static int[] animIds = new int[MAX_SPRITES * 4];
    /**
     * Crop rectangle per slot as x, y, width, height in sprite pixels; x of -1 means no crop.
     */
    private static int[] crop = new int[MAX_SPRITES * 4];
    /**
     * Seven ints per slot: texture id, source x, source y, source width, source height, frame
     * count and frame columns.
     */
    private static int[] texInfo = new int[MAX_SPRITES * 7];
    /**
     * Six floats per slot: texture-coordinate origin u and v, one frame's size in texture
     * coordinates, then one frame's size in pixels.
     */
    private static float[] uvInfo = new float[MAX_SPRITES * 6];
    /**
     * Five ints per slot: first frame, last frame, play type (0 stopped), loops left and step
     * direction (+1 or -1).
     */
    private static int[] animState = new int[MAX_SPRITES * 5];
    /**
     * Two floats per slot: frames per time unit, then the fractional frame time carried between
     * steps.
     */
    private static float[] animTime = new float[MAX_SPRITES * 2];
    /**
     * Index of the next queued entry in animQueue for this slot, or -1 when nothing is queued.
     */
    private static int[] pendingAnim = new int[MAX_SPRITES];
    /**
     * Queued play requests, five ints each: start frame, end frame, type, loops and the index of
     * the following entry; start of -1 marks an empty entry.
     */
    private static int[] animQueue = new int[MAX_SPRITES * 5];
    /**
     * Speed of each queued entry, read from offset pendIdx * 2.
     */
    private static float[] animDelay = new float[MAX_SPRITES * 2];
    /**
     * Reused crop rectangle for the draw_texture call, avoiding a new array per draw.
     */
    private static int[] scratchInts = new int[4];
    private static Rect tmpRect = new Rect();
    private static RectF tmpRectF = new RectF();
    private static Matrix tmpMatrix = new Matrix();

    private static Layer quadBatch;
    private static int activeCount;
    /**
     * One past the highest slot handed out; release lowers it by only one step, and only when the
     * topmost slot is freed.
     */
    private static int highWater;

    /**
     * Takes the lowest free slot, resets its attributes and gives it four new tween slots; returns
     * -1 when every slot is taken, after logging the current slot ids.
     */
    public static int allocate() {
        int idx = 0;
        // The shared GL quad is built lazily on the first allocation.
        if (quadBatch == null) init();
        while (idx < MAX_SPRITES && inUse[idx]) idx++;
        if (idx >= MAX_SPRITES) {
            updateTextureIds();
            return -1;
        }
        if (idx + 1 > highWater) highWater = idx + 1;
        activeCount++;
        inUse[idx] = true;
        posX[idx] = 0;
        posY[idx] = 0;
        width[idx] = 0;
        height[idx] = 0;
        pivotX[idx] = 0;
        pivotY[idx] = 0;
        scaleX[idx] = 1;
        scaleY[idx] = 1;
        rotation[idx] = 0;
        red[idx] = 1;
        green[idx] = 1;
        blue[idx] = 1;
        alpha[idx] = 1;
        // Only the crop x is set to -1, since that alone marks the crop as unused.
        crop[idx * 4 + 0] = -1;
        visible[idx] = true;
        keepSize[idx] = false;
        renderMode[idx] = 1;
        blendMode[idx] = 0;
        blendFlags[idx] = 0;
        layer[idx] = 0;
        margin[idx] = 0;
        parent[idx] = -1;
        dirty[idx] = false;
        // A texture id of -1 means no texture yet, so the first initialize has nothing to unref
        // and setRegion returns early.
        texInfo[idx * 7 + 0] = -1;
        for (int a = 0; a < 4; a++) {
            animIds[idx * 4 + a] = GameState.textures.allocate();
        }
        notifyChanged(idx);
        return idx;
    }

    /**
     * In GL mode, builds one quad with corners at 0 and 1; the same corner list serves as
     * positions and texture coordinates, so every sprite is this unit square reshaped by its own
     * matrices.
     */
    public static void init() {
        if (GameState.mode == 1) {
            quadBatch = new Layer();
            quadBatch.init(4, 4, 6, 0, true);
            float[] data = new float[]{0, 0, 1, 0, 0, 1, 1, 1};
            quadBatch.setVertices(data, 0, 4, 0);
            quadBatch.setTexCoords(data, 0, 4, 0);
        }
    }

    public static int getActiveCount() {
        return activeCount;
    }

    /**
     * Frees every slot and clears parent links, queued animations and the counts. Sprite data is
     * left in place and is overwritten by the next allocate.
     */
    public static void reset() {
        Arrays.fill(inUse, false);
        activeCount = 0;
        highWater = 0;
        Arrays.fill(parent, -1);
        Arrays.fill(pendingAnim, -1);
        for (int a = 0; a < MAX_SPRITES; a++) {
            animQueue[a * 5 + 0] = -1;
        }
    }

    /**
     * Builds one number per slot from a hash of its texture's name and its source offset: hash *
     * 2048 * 2048 + x * 2048 + y, so hash 3 at x 10, y 20 gives 12603412; free slots get -1.
     */
    private static void updateTextureIds() {
        int[] ids = new int[MAX_SPRITES];
        for (int a = 0; a < MAX_SPRITES; a++) {
            int id = -1;
            if (inUse[a]) {
                int offset = texInfo[a * 7 + 1] * MAX_SPRITES + texInfo[a * 7 + 2];
                id = TextureManager2.hashName(GameState.textureStore.getName(texInfo[a * 7 + 0])) * MAX_SPRITES * MAX_SPRITES + offset;
            }
            ids[a] = id;
        }
        Codec.logSprites(ids);
    }

    public static boolean isAnimStopped(int idx) {
        return animState[idx * 5 + 2] == 0;
    }

    /**
     * Pops the head of this slot's queue, a list linked through animQueue offset 4, and starts it
     * with the stored speed; an entry whose start is -1 is treated as already used.
     */
    private static void startQueuedAnim(int idx) {
        int pendIdx = pendingAnim[idx];
        if (pendIdx != -1 && animQueue[pendIdx * 5 + 0] != -1) {
            playAnimation(idx, animQueue[pendIdx * 5 + 2], animQueue[pendIdx * 5 + 3], animDelay[pendIdx * 2 + 0], animQueue[pendIdx * 5 + 0], animQueue[pendIdx * 5 + 1]);
            pendingAnim[idx] = animQueue[pendIdx * 5 + 4];
            // Marking the entry used lets reset and later pops tell it apart from a live request.
            animQueue[pendIdx * 5 + 0] = -1;
        }
    }

    public static void stopAnim(int idx) {
        animState[idx * 5 + 2] = 0;
    }

    public static int getFrame(int idx) {
        return frameIndex[idx];
    }

    public static int getFrameCount(int idx) {
        return texInfo[idx * 7 + 5];
    }

    public static float getHeight(int idx) {
        return height[idx];
    }

    public static int getParent(int idx) {
        return parent[idx];
    }

    public static int getTexture(int idx) {
        if (idx < 0) return -1;
        return texInfo[idx * 7 + 0];
    }

    public static float getWidth(int idx) {
        return width[idx];
    }

    /**
     * Frees a taken slot, stops its frame animation, returns its four tween slots and drops its
     * texture reference; negative or already free indices are ignored, so releasing twice is
     * harmless.
     */
    public static void release(int idx) {
        if (idx >= 0 && inUse[idx]) {
            inUse[idx] = false;
            if (highWater == idx + 1) highWater--;
            activeCount--;
            animState[idx * 5 + 2] = 0;
            for (int a = 0; a < 4; a++) {
                GameState.textures.release(animIds[idx * 4 + a]);
            }
            GameState.textureStore.unref(texInfo[idx * 7 + 0]);
        }
    }

    /**
     * Fills this slot's model-view matrix; skipped when the draw will go through drawTexture, the
     * same condition drawGL checks.
     */
    private static void applyTransform(int idx) {
        if (GameState.mode == 1 && (renderMode[idx] != 0 || !GameState.pendingReset)) {
            float finalX = posX[idx];
            float finalY = posY[idx];
            int p = parent[idx];
            if (p != -1) {
                finalX += posX[p];
                finalY += posY[p];
            }
            // The pivot becomes a negative local offset so that rotation and scale turn around the
            // pivot point.
            float localX = -pivotX[idx];
            float localY = -pivotY[idx];
            float localW = width[idx];
            float localH = height[idx];
            // With a crop, the quad covers only the cropped part, moved by the crop origin and
            // sized to the crop.
            if (crop[idx * 4 + 0] != -1) {
                localX += crop[idx * 4 + 0];
                localY += crop[idx * 4 + 1];
                localW = crop[idx * 4 + 2];
                localH = crop[idx * 4 + 3];
            }
            // Pivot offsets are divided by the size because the quad is a unit square; the two
            // branches differ only in whether the size is passed on its own or folded into the
            // scale.
            if (keepSize[idx]) {
                MathUtils.buildMatrix(matrices, idx * 16, localX / localW, localY / localH, scaleX[idx], scaleY[idx], localW, localH, rotation[idx], finalX, finalY);
            } else {
                MathUtils.buildMatrix(matrices, idx * 16, localX / localW, localY / localH, scaleX[idx] * localW, scaleY[idx] * localH, rotation[idx], finalX, finalY);
            }
        }
    }

    public static void updateMatrix(int idx) {
        switch (GameState.mode) {
            case 1:
                computeMatrix(idx);
                break;
            case 2:
                noop(idx);
                break;
        }
    }

    /**
     * Places the current frame in the texture: col and row come from the frame number and column
     * count, and the translation moves to that cell. Example: frame 5 with 4 columns is col 1, row
     * 1, so with frame size 0.25 by 0.5 it adds 0.25 to u and 0.5 to v.
     */
    public static void computeMatrix(int idx) {
        float col = frameIndex[idx] % texInfo[idx * 7 + 6];
        float row = frameIndex[idx] / texInfo[idx * 7 + 6];
        float frameW = uvInfo[idx * 6 + 2];
        float frameH = uvInfo[idx * 6 + 3];
        MathUtils.setIdentity(textureMatrices, idx * 16);
        textureMatrices[idx * 16 + 12] = uvInfo[idx * 6 + 0] + col * frameW;
        textureMatrices[idx * 16 + 13] = uvInfo[idx * 6 + 1] + row * frameH;
        // Crop values are in sprite pixels, so each is divided by the sprite size and scaled by
        // the frame's texture size; width 64, crop x 16 and frame width 0.25 add 0.0625 to u.
        if (crop[idx * 4 + 0] != -1) {
            textureMatrices[idx * 16 + 12] += crop[idx * 4 + 0] / width[idx] * frameW;
            textureMatrices[idx * 16 + 13] += crop[idx * 4 + 1] / height[idx] * frameH;
            textureMatrices[idx * 16 + 0] = crop[idx * 4 + 2] / width[idx] * frameW;
            textureMatrices[idx * 16 + 5] = crop[idx * 4 + 3] / height[idx] * frameH;
        } else {
            textureMatrices[idx * 16 + 0] = uvInfo[idx * 6 + 2];
            textureMatrices[idx * 16 + 5] = uvInfo[idx * 6 + 3];
        }
    }

    public static void resetFrames(int idx) {
        for (int a = 0; a < 4; a++) {
            GameState.textures.reset(animIds[idx * 4 + a]);
        }
    }

    /**
     * Projects the box around the pivot to screen space with the renderer's scale and offset; min
     * and max make the test work when a scale is negative and the edges swap.
     */
    public static boolean isOnScreen(int idx) {
        float left = posX[idx] - pivotX[idx] * scaleX[idx];
        float screenLeft = GameState.renderer.offsetX + left * GameState.renderer.scaleX;
        float screenRight = screenLeft + width[idx] * scaleX[idx] * GameState.renderer.scaleX;
        float top = posY[idx] - pivotY[idx] * scaleY[idx];
        float screenTop = GameState.renderer.offsetY + top * GameState.renderer.scaleY;
        float screenBottom = GameState.renderer.offsetY + (posY[idx] + (height[idx] - pivotY[idx]) * scaleY[idx]) * GameState.renderer.scaleY;
        float l = Math.min(screenLeft, screenRight);
        float r = Math.max(screenLeft, screenRight);
        float t = Math.min(screenTop, screenBottom);
        float b = Math.max(screenTop, screenBottom);
        return r >= 0 && l <= GameState.surfaceWidth && b >= 0 && t <= GameState.surfaceHeight;
    }

    /**
     * Wraps the frame by the frame count, so frame 9 of 8 frames becomes 1, then refreshes the
     * texture matrix.
     */
    public static void setFrame(int idx, int frame) {
        frameIndex[idx] = frame % texInfo[idx * 7 + 5];
        updateMatrix(idx);
    }

    public static void draw(int idx) {
        switch (GameState.mode) {
            case 1:
                drawGL(idx);
                break;
            case 2:
                paint(idx, GameState.canvas);
                break;
        }
    }

    public static void setParent(int idx, int newParent) {
        parent[idx] = newParent;
    }

    /**
     * Binds the texture, sets the color and blend state, then draws either through drawTexture or
     * as the unit quad with this slot's matrices.
     */
    public static void drawGL(int idx) {
        if (!visible[idx]) return;
        GameState.gl.glEnable(GL10.GL_TEXTURE_2D);
        int texIdx = texInfo[idx * 7 + 0];
        GameState.textureStore.bindIfNeeded(texIdx);
        boolean preMul = GameState.textureStore.isFixed(texIdx);
        float alpha = SpritePool.alpha[idx];
        // Alpha above 1 is clamped for drawing only; the stored value keeps its range.
        if (alpha > 1) alpha = 1;
        // These modes multiply the color by alpha before sending it; mode 3 does so only for
        // textures that textureStore reports as fixed.
        if (blendMode[idx] == 1 || blendMode[idx] == 3 && preMul) {
            GameState.gl.glColor4f(red[idx] * alpha, green[idx] * alpha, blue[idx] * alpha, alpha);
        } else if (blendMode[idx] == 2) {
            GameState.gl.glColor4f(red[idx] * alpha, green[idx] * alpha, blue[idx] * alpha, alpha);
        } else {
            GameState.gl.glColor4f(red[idx], green[idx], blue[idx], alpha);
        }
        if (blendMode[idx] == 3) {
            GameState.renderer.setBlendMode(blendMode[idx], preMul, blendFlags[idx]);
        } else {
            // Outside mode 3, the second blend argument says whether the sprite is nearly opaque,
            // above 0.995 alpha.
            GameState.renderer.setBlendMode(blendMode[idx], alpha > 0.995f, blendFlags[idx]);
        }
        if (renderMode[idx] == 0 && GameState.pendingReset) {
            drawTexture(idx);
            return;
        }
        applyTransform(idx);
        GameState.gl.glMatrixMode(GL10.GL_TEXTURE);
        // With Flags.enabled off, both matrices are identity and the quad is drawn untransformed.
        if (Flags.enabled) {
            GameState.gl.glLoadMatrixf(textureMatrices, idx * 16);
        } else {
            GameState.gl.glLoadIdentity();
        }
        GameState.gl.glMatrixMode(GL10.GL_MODELVIEW);
        if (Flags.enabled) {
            GameState.gl.glLoadMatrixf(matrices, idx * 16);
        } else {
            GameState.gl.glLoadIdentity();
        }
        quadBatch.draw(0, 0, 2);
    }

    /**
     * Makes a new slot with the source's attributes, crop, frame and texture data; tweens and
     * frame animation are not copied, since allocate gives the new slot fresh tween slots. Returns
     * -1 for a -1 source or a full pool.
     */
    public static int copy(int src) {
        if (src == -1) return -1;
        int dst = allocate();
        if (dst == -1) return -1;
        posX[dst] = posX[src];
        posY[dst] = posY[src];
        width[dst] = width[src];
        height[dst] = height[src];
        pivotX[dst] = pivotX[src];
        pivotY[dst] = pivotY[src];
        scaleX[dst] = scaleX[src];
        scaleY[dst] = scaleY[src];
        rotation[dst] = rotation[src];
        red[dst] = red[src];
        green[dst] = green[src];
        blue[dst] = blue[src];
        alpha[dst] = alpha[src];
        for (int a = 0; a < 4; a++) {
            crop[dst * 4 + a] = crop[src * 4 + a];
        }
        visible[dst] = visible[src];
        keepSize[dst] = keepSize[src];
        renderMode[dst] = renderMode[src];
        blendMode[dst] = blendMode[src];
        blendFlags[dst] = blendFlags[src];
        layer[dst] = layer[src];
        margin[dst] = margin[src];
        parent[dst] = parent[src];
        frameIndex[dst] = frameIndex[src];
        for (int a = 0; a < 7; a++) {
            texInfo[dst * 7 + a] = texInfo[src * 7 + a];
        }
        // The copy holds its own texture reference, which its release later drops.
        GameState.textureStore.addRef(texInfo[dst * 7 + 0]);
        for (int a = 0; a < 6; a++) {
            uvInfo[dst * 6 + a] = uvInfo[src * 6 + a];
        }
        notifyChanged(dst);
        updateMatrix(dst);
        return dst;
    }

    /**
     * Scales pivot and position by a factor and rounds them to whole pixels; width and height are
     * left as they are.
     */
    public static void scaleBy(int idx, float scale) {
        pivotX[idx] = Math.round(pivotX[idx] * scale);
        pivotY[idx] = Math.round(pivotY[idx] * scale);
        posX[idx] = Math.round(posX[idx] * scale);
        posY[idx] = Math.round(posY[idx] * scale);
    }

    // Draws the sprite through the OES draw_texture extension
    private static void drawTexture(int idx) {
        // Frame col and row in the sprite sheet, as in computeMatrix.
        float col = frameIndex[idx] % texInfo[idx * 7 + 6];
        float row = frameIndex[idx] / texInfo[idx * 7 + 6];
        // Flip factors: by default the crop rectangle starts one frame height further along and
        // runs back by one frame height; a negative scale swaps start and sign on that axis to
        // mirror the frame.
        float x = 0;
        float y = 1;
        float w = 1;
        float h = 1;
        if (scaleX[idx] < 0) {
            x = 1;
            w = -1;
        }
        if (scaleY[idx] < 0) {
            y = 0;
            h = -1;
        }
        float destX = posX[idx];
        float destY = posY[idx];
        float fw = uvInfo[idx * 6 + 4];
        float fh = uvInfo[idx * 6 + 5];
        // Crop rectangle in texture pixels: source offset plus the frame cell, shifted by a whole
        // frame where a flip factor is 1.
        scratchInts[0] = (int) (texInfo[idx * 7 + 1] + (col + x) * fw);
        scratchInts[1] = (int) (texInfo[idx * 7 + 2] + (row + y) * fh);
        if (crop[idx * 4 + 0] != -1) {
            scratchInts[0] += crop[idx * 4 + 0];
            // The crop is measured from the frame's far edge, so the rows cut off below the crop
            // are subtracted as well, and the draw point moves up by the same amount.
            scratchInts[1] -= crop[idx * 4 + 1] + (fh - crop[idx * 4 + 3]);
            fw = crop[idx * 4 + 2];
            destY -= fh - crop[idx * 4 + 3];
            fh = crop[idx * 4 + 3];
        }
        scratchInts[2] = (int) (fw * w);
        scratchInts[3] = (int) (-fh * h);
        int pIdx = parent[idx];
        if (pIdx != -1) {
            destX += posX[pIdx];
            destY += posY[pIdx];
        }
        // Screen position of the quad corner that matches the crop start, taking pivot, scale and
        // view offset into account.
        float tx = destX + (x * width[idx] - pivotX[idx]) * scaleX[idx] + GameState.viewOffsetX;
        float ty = destY + (y * height[idx] - pivotY[idx]) * scaleY[idx] + GameState.viewOffsetY;
        // Without a crop, the drawn size is the sprite size; with one, it stays the cropped size.
        if (crop[idx * 4 + 0] == -1) {
            fw = width[idx];
            fh = height[idx];
        }
        fw = fw * scaleX[idx] * w * GameState.renderer.scaleX;
        fh = fh * scaleY[idx] * h * GameState.renderer.scaleY;
        tx = tx * GameState.renderer.scaleX + GameState.renderer.offsetX;
        ty = ty * GameState.renderer.scaleY + GameState.renderer.offsetY;
        // Sizes between -1 and 1 are forced to one pixel so that tiny sprites still show; a size
        // of exactly 0 skips the draw.
        if (fw > 0 && fw < 1) fw = 1;
        else if (fw < 0 && fw > -1) fw = -1;
        if (fh > 0 && fh < 1) fh = 1;
        else if (fh < 0 && fh > -1) fh = -1;
        if (fw == 0 || fh == 0) return;
        // draw_texture takes window coordinates whose y runs upward, so y is taken from
        // viewHeight.
        try {
            ((GL11) GameState.gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, scratchInts, 0);
            ((GL11Ext) GameState.gl).glDrawTexfOES(tx, GameState.viewHeight - ty, 0, fw, fh);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // After a failure, pendingReset is cleared, so drawGL takes the matrix path for these
            // sprites from then on.
            GameState.pendingReset = false;
        }
    }

    // Creates a sprite from a newly loaded texture
    public static int loadSprite(String fileName, int flags, boolean hasAlpha, float loadScale) {
        int[] dims = new int[]{0, 0};
        int tex = GameState.textureStore.loadTexture(fileName, hasAlpha, flags, loadScale, dims);
        if (tex == -1) return -1;
        int idx = allocate();
        if (idx == -1) {
            GameState.textureStore.unref(tex);
            return -1;
        }
        initialize(idx, tex, 0, 0, dims[0], dims[1], 1, 1, 1);
        // initialize took its own reference, so the one from loading is dropped and the sprite
        // keeps the texture alive.
        GameState.textureStore.unref(tex);
        return idx;
    }

    /**
     * Crop is in sprite pixels; pass x -1 to turn cropping off.
     */
    public static void setCrop(int idx, int x, int y, int width, int height) {
        crop[idx * 4 + 0] = x;
        crop[idx * 4 + 1] = y;
        crop[idx * 4 + 2] = width;
        crop[idx * 4 + 3] = height;
        updateMatrix(idx);
    }

    public static void centerPivot(int idx) {
        pivotX[idx] = width[idx] / 2;
        pivotY[idx] = height[idx] / 2;
    }

    /**
     * Splits packed ARGB into 0..1 floats: 0x80FF0000 gives alpha 128/255, about 0.502, red 1,
     * green 0, blue 0. The mask after each shift removes sign bits from the top byte.
     */
    public static void setColor(int idx, int argb) {
        alpha[idx] = ((argb >> 24) & 255) / 255.0f;
        red[idx] = ((argb >> 16) & 255) / 255.0f;
        green[idx] = ((argb >> 8) & 255) / 255.0f;
        blue[idx] = (argb & 255) / 255.0f;
    }

    /**
     * Points the slot at a region of a texture split into frames. A width or height of 0 or less
     * means the full texture size; the region is scaled, and a result of 0 becomes 1. Example: a
     * 256x128 texture with 8 frames in 4 columns has 2 rows, frames 0.25 by 0.5 in texture
     * coordinates and a sprite size of 64x64.
     */
    public static void initialize(int idx, int texId, int x, int y, int width, int height, int frameCount, int columns, float scale) {
        if (width <= 0) width = GameState.textureStore.getWidth(texId);
        if (height <= 0) height = GameState.textureStore.getHeight(texId);
        x = (int)(x * scale);
        y = (int)(y * scale);
        width = (int)(width * scale);
        height = (int)(height * scale);
        if (width == 0) width = 1;
        if (height == 0) height = 1;
        frameIndex[idx] = 0;
        int oldTex = texInfo[idx * 7 + 0];
        texInfo[idx * 7 + 0] = texId;
        texInfo[idx * 7 + 1] = x;
        texInfo[idx * 7 + 2] = y;
        texInfo[idx * 7 + 3] = width;
        texInfo[idx * 7 + 4] = height;
        texInfo[idx * 7 + 5] = frameCount;
        texInfo[idx * 7 + 6] = columns;
        // Rows round up, so 5 frames in 4 columns still take 2 rows.
        int rows = (texInfo[idx * 7 + 5] - 1) / texInfo[idx * 7 + 6] + 1;
        uvInfo[idx * 6 + 2] = width / (float) GameState.textureStore.getWidth(texId) / texInfo[idx * 7 + 6];
        uvInfo[idx * 6 + 3] = height / (float) GameState.textureStore.getHeight(texId) / rows;
        uvInfo[idx * 6 + 0] = x / (float) GameState.textureStore.getWidth(texId);
        uvInfo[idx * 6 + 1] = y / (float) GameState.textureStore.getHeight(texId);
        updateMatrix(idx);
        SpritePool.width[idx] = (float) width / columns;
        SpritePool.height[idx] = (float) height / rows;
        uvInfo[idx * 6 + 4] = SpritePool.width[idx];
        uvInfo[idx * 6 + 5] = SpritePool.height[idx];
        // The new texture is referenced before the old one is released, so reusing the same
        // texture never drops its count to zero in between.
        GameState.textureStore.addRef(texId);
        GameState.textureStore.unref(oldTex);
        notifyChanged(idx);
    }

    /**
     * Steps tweens and frames only for sprites marked dirty, which stepAnimation and updateFrame
     * keep set while anything is still moving.
     */
    public static void advance(int idx, float delta) {
        if (dirty[idx]) {
            stepAnimation(idx, delta, false);
        }
    }

    public static void drawTo(int idx, Canvas canvas) {
        paint(idx, canvas);
    }

    /**
     * Re-runs initialize on a new region of the current texture with the same frame count and
     * columns and scale 1; does nothing without a texture.
     */
    public static void setRegion(int idx, int x, int y, int width, int height) {
        if (texInfo[idx * 7 + 0] == -1) return;
        int texId = texInfo[idx * 7 + 0];
        int count = texInfo[idx * 7 + 5];
        int cols = texInfo[idx * 7 + 6];
        initialize(idx, texId, x, y, width, height, count, cols, 1);
    }

    /**
     * The channel selects the tween slot (0 to 3). With autoStart, a key at time 0 is set from the
     * current values, so the tween starts where the sprite is. end0 to end3 are the end values.
     */
    public static void setAnimation(int idx, int channel, float duration, int ease, float end0, float end1, float end2, float end3, boolean autoStart) {
        int slot = animIds[idx * 4 + channel];
        GameState.textures.setMode(slot, ease);
        if (autoStart) {
            switch (channel) {
                case 0:
                    GameState.textures.setKeys(slot, 0, posX[idx], posY[idx], 0, 0);
                    break;
                case 1:
                    GameState.textures.setKeys(slot, 0, scaleX[idx], scaleY[idx], 0, 0);
                    break;
                case 2:
                    GameState.textures.setKeys(slot, 0, rotation[idx], 0, 0, 0);
                    break;
                case 3:
                    GameState.textures.setKeys(slot, 0, red[idx], green[idx], blue[idx], alpha[idx]);
                    break;
            }
        }
        GameState.textures.setKeys(slot, duration, end0, end1, end2, end3);
        dirty[idx] = true;
        // A zero duration applies the end values at once by stepping with zero time.
        if (duration == 0) {
            stepAnimation(idx, 0, false);
        }
    }

    public static boolean isChannelActive(int idx, int channel) {
        int slot = animIds[idx * 4 + channel];
        return GameState.textures.isActive(slot);
    }

    /**
     * Advances every active tween slot and writes its values into the sprite, then steps the frame
     * animation. dirty stays set only while a tween is active or updateFrame sets it again.
     */
    public static void stepAnimation(int idx, float delta, boolean autoCall) {
        if (!dirty[idx]) return;
        dirty[idx] = false;
        boolean changed = false;
        for (int a = 0; a < 4; a++) {
            int slot = animIds[idx * 4 + a];
            if (GameState.textures.isActive(slot)) {
                dirty[idx] = true;
                GameState.textures.advance(slot, delta);
                float[] v = GameState.textures.values;
                int off = slot * 4;
                if (a == 0) {
                    posX[idx] = v[off + 0];
                    posY[idx] = v[off + 1];
                    changed = true;
                } else if (a == 1) {
                    scaleX[idx] = v[off + 0];
                    scaleY[idx] = v[off + 1];
                    changed = true;
                } else if (a == 2) {
                    rotation[idx] = v[off + 0];
                    changed = true;
                } else if (a == 3) {
                    red[idx] = v[off + 0];
                    green[idx] = v[off + 1];
                    blue[idx] = v[off + 2];
                    alpha[idx] = v[off + 3];
                }
            }
        }
        if (changed || autoCall) {
            notifyChanged(idx);
        }
        updateFrame(idx, delta);
    }

    /**
     * Starts a frame animation over frames start to end, where end -1 means the last frame. Type
     * 0, or a sprite without frames, stops it instead. Types 1, 3 and 4 start at start and step
     * forward; any other type starts at end and steps back. loops counts passes left, and 0 never
     * counts down, so it repeats without end.
     */
    public static void playAnimation(int idx, int type, int loops, float speed, int start, int end) {
        if (texInfo[idx * 7 + 5] == 0 || type == 0) {
            animState[idx * 5 + 2] = 0;
            return;
        }
        dirty[idx] = true;
        if (end == -1) end = texInfo[idx * 7 + 5] - 1;
        animState[idx * 5 + 2] = type;
        animState[idx * 5 + 0] = start;
        animState[idx * 5 + 1] = end;
        animTime[idx * 2 + 0] = speed;
        animTime[idx * 2 + 1] = 0;
        if (animState[idx * 5 + 2] == 1 || animState[idx * 5 + 2] == 4 || animState[idx * 5 + 2] == 3) {
            frameIndex[idx] = animState[idx * 5 + 0];
            animState[idx * 5 + 4] = 1;
        } else {
            frameIndex[idx] = animState[idx * 5 + 1];
            animState[idx * 5 + 4] = -1;
        }
        animState[idx * 5 + 3] = loops;
        updateMatrix(idx);
    }

    /**
     * Adds delta times speed to the frame clock, moves whole steps, and handles the end of the
     * range for each type. Example: speed 10, delta 0.25 gives 2.5, so 2 steps with 0.5 carried;
     * on frames 0 to 3 at frame 3 under type 1, cur becomes 5 and wraps to 1.
     */
    private static void updateFrame(int idx, float delta) {
        if (animState[idx * 5 + 2] == 0) return;
        int count = animState[idx * 5 + 1] - animState[idx * 5 + 0] + 1;
        // A range of one frame has nothing to step, so the sprite does not stay dirty on its
        // account.
        if (count <= 1) return;
        dirty[idx] = true;
        animTime[idx * 2 + 1] += delta * animTime[idx * 2 + 0];
        if (animTime[idx * 2 + 1] >= 1) {
            boolean looped = false;
            int steps = (int) animTime[idx * 2 + 1];
            int cur = frameIndex[idx] + animState[idx * 5 + 4] * steps;
            animTime[idx * 2 + 1] -= steps;
            cur = cur - animState[idx * 5 + 0];
            switch (animState[idx * 5 + 2]) {
                case 1:
                case 4:
                    if (cur >= count) {
                        // On the last pass, type 1 stays on the final frame and type 4 goes back
                        // to the first.
                        if (animState[idx * 5 + 3] == 1) {
                            cur = count - 1;
                            if (animState[idx * 5 + 2] == 4) cur = 0;
                        } else {
                            cur = cur % count;
                        }
                        looped = true;
                    }
                    break;
                case 2:
                    if (cur < 0) {
                        if (animState[idx * 5 + 3] == 1) {
                            cur = 0;
                        } else {
                            cur = (cur + count) % count;
                        }
                        looped = true;
                    }
                    break;
                // Type 3 bounces: reaching past the end turns it back to the second-to-last frame,
                // and passing below the start turns it forward at frame 1, which counts as one
                // loop.
                case 3:
                    if (cur < 0 && animState[idx * 5 + 4] < 0) {
                        animState[idx * 5 + 4] = 1;
                        cur = 1;
                        looped = true;
                    }
                    if (cur >= count) {
                        if (animState[idx * 5 + 4] > 0) {
                            cur = count - 2;
                            animState[idx * 5 + 4] = -1;
                        }
                    }
                    break;
            }
            frameIndex[idx] = cur + animState[idx * 5 + 0];
            updateMatrix(idx);
            // When the last counted pass ends, the animation stops and the next queued one, if
            // any, starts.
            if (looped && animState[idx * 5 + 3] != 0) {
                animState[idx * 5 + 3]--;
                if (animState[idx * 5 + 3] == 0) {
                    stopAnim(idx);
                    if (pendingAnim[idx] != -1) {
                        startQueuedAnim(idx);
                    }
                }
            }
        }
    }

    /**
     * Hit test in parent-relative space against the box around the pivot; left and top edges count
     * as inside, right and bottom do not.
     */
    public static boolean containsPoint(int idx, float x, float y) {
        float sx = posX[idx];
        float sy = posY[idx];
        int p = parent[idx];
        if (p != -1) {
            sx += posX[p];
            sy += posY[p];
        }
        float l = sx - pivotX[idx] * scaleX[idx];
        float r = sx + (width[idx] - pivotX[idx]) * scaleX[idx];
        float t = sy - pivotY[idx] * scaleY[idx];
        float b = sy + height[idx] * scaleY[idx] - pivotY[idx] * scaleY[idx];
        return l <= x && r > x && t <= y && b > y;
    }

    /**
     * Returns the position in items, not the sprite slot, of the first hit in the range start to
     * end inclusive, or -1.
     */
    public static int findHit(float x, float y, int[] items, int start, int end) {
        for (int a = start; a <= end; a++) {
            if (containsPoint(items[a], x, y)) return a;
        }
        return -1;
    }

    /**
     * Compares squared distances against the squared radius to avoid a square root; returns the
     * position in items of the last entry within the radius while scanning from start to end, or
     * -1.
     */
    public static int findNearest(float x, float y, int[] items, int start, int end, float minDist) {
        int found = -1;
        minDist = minDist * minDist;
        for (int a = start; a <= end; a++) {
            float dx = posX[items[a]] - x;
            float dy = posY[items[a]] - y;
            float dist = dx * dx + dy * dy;
            if (dist < minDist) found = a;
        }
        return found;
    }

    public static void setCollidable(int[] items, boolean flag, int start, int end) {
        for (int a = start; a <= end; a++) {
            collidable[items[a]] = flag;
        }
    }

    /**
     * Makes total / size + 1 copies. For total 100 and size 32, that is 4 strips covering 128, and
     * trim crops the last strip to 4. The size must be at least 1. When the pool runs out, only the
     * copies made so far are returned.
     */
    public static int[] splitStrips(int idx, int startX, int startY, int total, boolean vertical, boolean trim) {
        // The strip size is the sprite's width, or height when vertical, truncated to whole
        // pixels.
        int size = (int) (vertical ? height[idx] : width[idx]);
        int count = total / size + 1;
        int[] items = new int[count];
        int a = 0;
        for (int k = 0; k < count; k++) {
            items[a] = copy(idx);
            int copyIdx = items[a];
            a++;
            // On a failed copy, the -1 just stored is dropped and only the strips made so far are
            // returned.
            if (copyIdx == -1) return Arrays.copyOf(items, a - 1);
            if (vertical) {
                posX[copyIdx] = startX;
                posY[copyIdx] = startY + size * k;
            } else {
                posX[copyIdx] = startX + size * k;
                posY[copyIdx] = startY;
            }
            if (trim) {
                int excess = (k + 1) * size - total;
                if (excess > 0) {
                    // Only the strip that runs past total is cropped, keeping its full extent on
                    // the other axis.
                    crop[copyIdx * 4 + 1] = 0;
                    crop[copyIdx * 4 + 0] = 0;
                    if (vertical) {
                        crop[copyIdx * 4 + 2] = (int) width[copyIdx];
                        crop[copyIdx * 4 + 3] = size - excess;
                    } else {
                        crop[copyIdx * 4 + 2] = size - excess;
                        crop[copyIdx * 4 + 3] = (int) height[copyIdx];
                    }
                }
                // With trim on, every strip gets its matrix and change notice refreshed, cropped
                // or not.
                updateMatrix(copyIdx);
                notifyChanged(copyIdx);
            }
        }
        return items;
    }

    /**
     * Covers totalW by totalH with copies laid out row by row, so items[y * cols + x] holds the
     * copy in column x, row y. Example: a 32x32 sprite over 70x40 makes 3 columns and 2 rows; with
     * trim, the last column is cropped to 6 wide and the second row to 8 high.
     */
    public static int[] splitGrid(int idx, int startX, int startY, int totalW, int totalH, boolean trim) {
        int w = (int) width[idx];
        int h = (int) height[idx];
        int cols = totalW / w + 1;
        int rows = totalH / h + 1;
        int[] items = new int[cols * rows];
        int a = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                items[a] = copy(idx);
                int copyIdx = items[a];
                a++;
                // As in splitStrips, a failed copy ends the grid early with only the copies made
                // so far.
                if (copyIdx == -1) return Arrays.copyOf(items, a - 1);
                posX[copyIdx] = startX + w * x;
                posY[copyIdx] = startY + h * y;
                if (trim) {
                    int excessW = (x + 1) * w - totalW;
                    int excessH = (y + 1) * h - totalH;
                    if (excessW > 0 || excessH > 0) {
                        crop[copyIdx * 4 + 1] = 0;
                        crop[copyIdx * 4 + 0] = 0;
                        if (excessW > 0) {
                            crop[copyIdx * 4 + 2] = w - excessW;
                        } else {
                            crop[copyIdx * 4 + 2] = w;
                        }
                        if (excessH > 0) {
                            crop[copyIdx * 4 + 3] = h - excessH;
                        } else {
                            crop[copyIdx * 4 + 3] = h;
                        }
                    }
                    updateMatrix(copyIdx);
                    notifyChanged(copyIdx);
                }
            }
        }
        return items;
    }

    /**
     * Releases each slot and stores -1 in its place, so a second call on the same array only
     * passes -1 to release, which ignores it.
     */
    public static void releaseAll(int[] items) {
        if (items == null) return;
        for (int a = 0; a < items.length; a++) {
            release(items[a]);
            items[a] = -1;
        }
    }

    /**
     * Canvas path: picks the frame's source rectangle in texture pixels, applies crop, and draws
     * through a full matrix when there is rotation or mirroring, otherwise through a plain
     * destination rectangle.
     */
    private static void paint(int idx, Canvas canvas) {
        if (!visible[idx]) return;
        Bitmap bmp = GameState.textureStore.getBitmap(texInfo[idx * 7 + 0]);
        if (bmp == null) return;
        float alpha = SpritePool.alpha[idx];
        if (SpritePool.alpha[idx] > 1) alpha = 1;
        if (blendMode[idx] == 1) {
            // In mode 1 the paint is white, with its alpha set from the average of red, green and
            // blue times alpha.
            GameState.renderer.getPaint().setARGB((int)(255 * ((red[idx] + green[idx] + blue[idx]) * alpha) / 3), 255, 255, 255);
        } else {
            GameState.renderer.getPaint().setARGB((int) (255 * alpha), (int) (255 * red[idx]), (int) (255 * green[idx]), (int) (255 * blue[idx]));
        }
        GameState.renderer.setBlendMode(blendMode[idx], SpritePool.alpha[idx] > 0.995f, blendFlags[idx]);
        // Frame size in pixels is the region size split by columns and rows, with rows rounded up
        // as in initialize.
        int t_width = texInfo[idx * 7 + 3] / texInfo[idx * 7 + 6];
        int rows = (texInfo[idx * 7 + 5] - 1) / texInfo[idx * 7 + 6] + 1;
        int t_height = texInfo[idx * 7 + 4] / rows;
        int cur = frameIndex[idx];
        int x = cur % texInfo[idx * 7 + 6];
        int y = cur / texInfo[idx * 7 + 6];
        float w = width[idx];
        float h = height[idx];
        tmpRect.left = texInfo[idx * 7 + 1] + x * t_width;
        tmpRect.top = texInfo[idx * 7 + 2] + y * t_height;
        // right and bottom hold sizes here and become edges once the origin is added below.
        tmpRect.right = t_width;
        tmpRect.bottom = t_height;
        if (crop[idx * 4 + 0] != -1) {
            tmpRect.left += crop[idx * 4 + 0];
            tmpRect.top += crop[idx * 4 + 1];
            // The crop is limited to one frame, and the drawn size shrinks by the same fraction as
            // the source.
            tmpRect.right = Math.min(t_width, crop[idx * 4 + 2]);
            tmpRect.bottom = Math.min(t_height, crop[idx * 4 + 3]);
            w = width[idx] * tmpRect.right / t_width;
            h = height[idx] * tmpRect.bottom / t_height;
        }
        tmpRect.right += tmpRect.left;
        tmpRect.bottom += tmpRect.top;
        float finalX = posX[idx];
        float finalY = posY[idx];
        int p = parent[idx];
        if (p != -1) {
            finalX += posX[p];
            finalY += posY[p];
        }
        // The matrix path applies pivot, scale, rotation in degrees, position, then the renderer's
        // scale and offsets; save and restore put back the canvas matrix that setMatrix replaces.
        if (rotation[idx] != 0 || scaleX[idx] < 0 || scaleY[idx] < 0) {
            canvas.save();
            tmpMatrix.setTranslate(-pivotX[idx], -pivotY[idx]);
            tmpMatrix.postScale(scaleX[idx], scaleY[idx]);
            tmpMatrix.postRotate(rotation[idx]);
            tmpMatrix.postTranslate(finalX, finalY);
            tmpMatrix.postScale(GameState.renderer.scaleX, GameState.renderer.scaleY);
            tmpMatrix.postTranslate(GameState.renderer.offsetX + GameState.viewOffsetX, GameState.renderer.offsetY + GameState.viewOffsetY);
            canvas.setMatrix(tmpMatrix);
            tmpRectF.left = 0;
            tmpRectF.top = 0;
            tmpRectF.right = tmpRectF.left + w;
            tmpRectF.bottom = tmpRectF.top + h;
            canvas.drawBitmap(bmp, tmpRect, tmpRectF, GameState.renderer.getPaint());
            canvas.restore();
        } else {
            tmpRectF.left = (finalX - pivotX[idx] * scaleX[idx] + GameState.viewOffsetX) * GameState.renderer.scaleX + GameState.renderer.offsetX;
            tmpRectF.top = (finalY - pivotY[idx] * scaleY[idx] + GameState.viewOffsetY) * GameState.renderer.scaleY + GameState.renderer.offsetY;
            tmpRectF.right = tmpRectF.left + w * scaleX[idx] * GameState.renderer.scaleX;
            tmpRectF.bottom = tmpRectF.top + h * scaleY[idx] * GameState.renderer.scaleY;
            canvas.drawBitmap(bmp, tmpRect, tmpRectF, GameState.renderer.getPaint());
        }
    }

    public static void notifyChanged(int idx) { }

    private static void noop(int idx) { }
}
