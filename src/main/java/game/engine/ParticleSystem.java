package game.engine;

/**
 * A fixed set of particles held in parallel arrays and drawn from one texture sheet of frames.
 * The owner simulates the public arrays; updateBuffers copies them into the draw buffers that
 * render reads, so a frame is drawn from the last state handed over. Each particle is drawn
 * through one SpritePool sprite set up on the sheet, so GL and Canvas modes both work.
 */
public class ParticleSystem {
    public boolean[] visible;
    /**
     * Four floats per particle: red, green, blue, alpha.
     */
    public float[] colors;
    public float[] delays;
    public float[] life;
    /**
     * Draw order: a permutation of the particle indices, drawn first to last.
     */
    public int[] order;
    public float[] posX;
    public float[] posY;
    public float[] scaleX;
    public float[] scaleY;
    public float[] velX;
    public float[] velY;
    public int[] frames;

    private int count;
    private int texture = -1;
    private int columns = 1;
    private int rows = 1;
    private int regionX;
    private int regionY;
    private float originX;
    private float originY;
    private int mode;
    private int sprite = -1;
    private int updateFlag;

    private boolean[] drawVisible;
    private float[] drawColors;
    private int[] drawOrder;
    private float[] drawX;
    private float[] drawY;
    private float[] drawScaleX;
    private float[] drawScaleY;
    private int[] drawFrames;

    public void setCapacity(int n) {
        count = n;
        visible = new boolean[n];
        colors = new float[n * 4];
        delays = new float[n];
        life = new float[n];
        order = new int[n];
        posX = new float[n];
        posY = new float[n];
        scaleX = new float[n];
        scaleY = new float[n];
        velX = new float[n];
        velY = new float[n];
        frames = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
            scaleX[i] = scaleY[i] = 1.0f;
        }
        drawVisible = new boolean[n];
        drawColors = new float[n * 4];
        drawOrder = new int[n];
        drawX = new float[n];
        drawY = new float[n];
        drawScaleX = new float[n];
        drawScaleY = new float[n];
        drawFrames = new int[n];
    }

    /**
     * The sheet holds cols x rows frames starting at pixel (x, y) of the texture.
     */
    public void setTexture(int tex, int cols, int rows, int x, int y) {
        texture = tex;
        columns = cols;
        this.rows = rows;
        regionX = x;
        regionY = y;
    }

    /**
     * The point of a frame, in pixels from its top left, that sits on the particle position.
     */
    public void setOrigin(float x, float y) {
        originX = x;
        originY = y;
    }

    public int getCount() {
        return count;
    }

    /**
     * Sets up the drawing sprite on the sheet and hands the current state to the draw buffers.
     */
    public void build() {
        if (sprite == -1 && texture != -1) {
            sprite = SpritePool.allocate();
        }
        if (sprite != -1) {
            int w = GameState.textureStore.getWidth(texture) - regionX;
            int h = GameState.textureStore.getHeight(texture) - regionY;
            SpritePool.initialize(sprite, texture, regionX, regionY, w, h, columns * rows, columns, 1.0f);
            SpritePool.pivotX[sprite] = originX;
            SpritePool.pivotY[sprite] = originY;
            SpritePool.blendMode[sprite] = mode;
        }
        updateFlag = 1;
        updateBuffers(true, true, true);
    }

    /**
     * The blend mode the particles are drawn with, as in SpritePool.blendMode.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (sprite != -1) {
            SpritePool.blendMode[sprite] = mode;
        }
    }

    /**
     * 1 once build has made the draw buffers, so updateBuffers has somewhere to copy to.
     */
    public int getUpdateFlag() {
        return updateFlag;
    }

    /**
     * Copies the simulated state into the draw buffers: positions (with visibility, draw order and
     * scale), colours and frames.
     */
    public void updateBuffers(boolean positions, boolean colours, boolean frameIds) {
        if (positions) {
            System.arraycopy(visible, 0, drawVisible, 0, count);
            System.arraycopy(order, 0, drawOrder, 0, count);
            System.arraycopy(posX, 0, drawX, 0, count);
            System.arraycopy(posY, 0, drawY, 0, count);
            System.arraycopy(scaleX, 0, drawScaleX, 0, count);
            System.arraycopy(scaleY, 0, drawScaleY, 0, count);
        }
        if (colours) {
            System.arraycopy(colors, 0, drawColors, 0, count * 4);
        }
        if (frameIds) {
            System.arraycopy(frames, 0, drawFrames, 0, count);
        }
    }

    public void render() {
        if (sprite == -1) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int p = drawOrder[i];
            if (!drawVisible[p]) {
                continue;
            }
            SpritePool.posX[sprite] = drawX[p];
            SpritePool.posY[sprite] = drawY[p];
            SpritePool.scaleX[sprite] = drawScaleX[p];
            SpritePool.scaleY[sprite] = drawScaleY[p];
            SpritePool.red[sprite] = drawColors[p * 4 + 0];
            SpritePool.green[sprite] = drawColors[p * 4 + 1];
            SpritePool.blue[sprite] = drawColors[p * 4 + 2];
            SpritePool.alpha[sprite] = drawColors[p * 4 + 3];
            SpritePool.setFrame(sprite, drawFrames[p]);
            SpritePool.draw(sprite);
        }
    }
}
