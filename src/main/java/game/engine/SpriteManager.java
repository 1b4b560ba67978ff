package game.engine;

import android.util.Log;

import game.mythdefense.GameManager;
import game.mythdefense.Localization;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads textures, sprites, texts, and raster labels for a screen.
 */
public abstract class SpriteManager {

    protected boolean loaded = false;
    private app.input.EventQueue.Event[] commands = new app.input.EventQueue.Event[8];
    private int commandCount = 0;
    private String name = "";

    /** Buttons of the layout. */
    public HitArea[] components = null;

    /**
     * Sprite pool ids of the layout's sprites.
     */
    public int[] spriteIds = null;

    /**
     * Texts of the layout.
     */
    public Text[] fontTexts = null;

    /**
     * Raster texts of the layout, with shadows and gradients.
     */
    public TextLabel[] texts = null;

    private int[] handles = null;
    private long lastTime = 0;
    private app.input.EventLock loadLock = new app.input.EventLock();
    public boolean enabled = true;

    private int spriteCount = 0;
    private int buttonCount = 0;
    private int textCount = 0;
    private int rasterTextCount = 0;
    private int handleCount = 0;

    /** Predefined filter modes for sprite creation. */
    public static final String[] FILTER_MODES = { "FLT_POINT", "FLT_LINEAR", "FLT_LINEAR_FORCED" };
    /** Named pixel blending operations for sprite rendering. */
    public static final String[] BLEND_MODES = { "BM_COPY", "BM_ADD", "BM_MODULATE", "BM_ALPHA" };

    /**
     * Starting with no buttons lets update and dispatchCommand run before any layout is loaded.
     */
    public SpriteManager() {
        components = new HitArea[0];
        // The events are allocated once here and reused. addCommand only overwrites their fields,
        // so queuing allocates nothing.
        for (int i = 0; i < commands.length; i++)
            commands[i] = new app.input.EventQueue.Event();
    }

    /**
     * Adds upcoming command to queue.
     * <p>
     *
     * @param type Command type
     * @param flags Command arg
     */
    private void addCommand(int type, int flags) {
        // The queue holds commands.length (8) entries per frame. Any further command is dropped
        // until flushCommands resets the count.
        if (commandCount > commands.length - 1)
            return;
        commands[commandCount].flags = flags;
        commands[commandCount++].type = type;

    }

    /**
     * Creates every sprite listed in a binary layout file.
     * <p>
     *
     * @param path Layout file
     * @return Sprite pool ids or null
     */
    public static int[] parseSprites(String path) {
        BinaryTable container = new BinaryTable(0, 0, 0, 0, 0, 0);
        int root = BinXmlIo.readFile(path, container, 4);

        // Only tag 0 roots are accepted. Otherwise null is returned.
        if (root >= 0 && container.tags[root] == 0) {
            // File paths
            container.select(root, (byte) 4, 0);
            String[] files = new String[container.count(0)];
            char key = container.first(0);
            int index = 0;

            while (key != '\uffff') {
                files[index++] = container.getString(key);
                key = container.next(0);
            }

            // Sprite entries
            container.select(root, (byte) 1, 0);
            // Only sprite entries (tag 1) are created here. An entry with an out-of-range file
            // index gets an empty path and therefore -1.
            int[] result = new int[container.count(0)];
            key = container.first(0);
            index = 0;

            while (key != '\uffff') {
                int fileEntry = container.getInt(container.child(key, (byte) 4), -1);

                String texturePath;
                if (fileEntry >= 0 && fileEntry < files.length)
                	texturePath = files[fileEntry];
                else 
                	texturePath = "";

                result[index++] = parseBinarySprite(container, texturePath, key);

                key = container.next(0);
            }

            return result;
        }

        return null;
    }

    /**
     * Finds index of a keyword in a keyword list for sprite filtering modes.
     */
    private static int filterIndex(String keyword) {
        // The search starts at 1 because 0 (FLT_POINT) is also the result for an unknown or empty
        // keyword.
        for (int i = 1; i < FILTER_MODES.length; i++) {
            if (keyword.equals(FILTER_MODES[i]))
                return i;
        }

        return 0;
    }

    /**
     * Clears upcoming commands.
     */
    private void resetCommands() {
        commandCount = 0;
    }

    /**
     * Passes an input event to the buttons, queues a command for each button that reports it on release,
     * then hands the event to {@link #onCommand}.
     */
    public boolean dispatchCommand(app.input.EventQueue.Event event) {
        // Notify buttons about screen input
        for (int i = 0; i < components.length; i++) {
        	// A press on a button is only queued on event type 1, as command 11 with the button
        	// index in flags. Queued commands run on the next update, after the raw event below.
        	if ( components[i].onTouch(event) &&  event.type == 1 )
                addCommand(11, i);
           
        }

        return onCommand(event);
    }

    public void advanceSprites(float elapsed) {
        for (int i = 0; i < spriteIds.length; i++) {
            // Negative ids come from entries without a texture path and are skipped.
            if (spriteIds[i] >= 0)
                SpritePool.advance(spriteIds[i], elapsed);
        }
    }

    /**
     * Gets whether loading and initialization is complete.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Creates a text and adds it as an independent component.
     * <p>
     * This version is used for binary files.
     *
     * @param container Layout data
     * @param path Font path
     * @param key Table index of the layout entry @return Index to text in array
     */
    private int buildText(BinaryTable container, String path, int key) {
        // Binary texts read the same keys as sprites for position (7, 8), pivot (5, 6) and scale
        // (26, 27).
        int px = container.getInt(container.child(key, (byte) 7), 0);
        int py = container.getInt(container.child(key, (byte) 8), 0);
        int disp_x = container.getInt(container.child(key, (byte) 5), 0);
        int disp_y = container.getInt(container.child(key, (byte) 6), 0);
        int scale_x = container.getInt(container.child(key, (byte) 26), 1);
        int scale_y = container.getInt(container.child(key, (byte) 27), 1);

        int drawMode = container.getInt(container.child(key, (byte) 14), 0);
        int flags = container.getInt(container.child(key, (byte) 3), 0);

        int text_align = container.getInt(container.child(key, (byte) 18), 0);

        return addText(px, py, disp_x, disp_y, scale_x, scale_y, drawMode, text_align, path, flags);
    }

    /**
     * Sleeps so that at least the given time passes between calls.
     * <p>
     *
     * @param length Minimum time between calls in milliseconds
     */
    public void limitFrameRate(int length) {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTime;
        lastTime = now;

        // No sleep happens on the first call, since the gap from 0 is huge, or when the clock went
        // backwards (gap <= 0). With length 33 and 20 ms since the last call, it sleeps 13 ms.
        if (elapsed > 0 && elapsed < length) {
            try {
                Thread.sleep(length - elapsed);
            } catch (InterruptedException e) {
            }
        }

        // The timestamp is taken again after sleeping. This measures the next gap from the wake-up
        // rather than from the start of this call.
        lastTime = System.currentTimeMillis();
    }

    /**
     * Executes previously cached commands.
     * <p>
     *
     * @see #addCommand.
     */
    public void flushCommands() {
        for (int i = 0; i < commandCount; i++)
            onCommand(commands[i]);

        resetCommands();
    }

    /**
     * Updates the buttons, runs queued commands and then the subclass update.
     * <p>
     *
     * @param elapsed Frame delay
     */
    public void update(float elapsed) {
        // With no buttons the queue is not flushed. Buttons are the only source of queued
        // commands.
        if (components.length > 0) {
            // Do updates
            for (int i = 0; i < components.length; i++) {
                if (components[i] instanceof TimedButton) {
                    TimedButton button = (TimedButton) components[i];
                    button.tick(elapsed);
                    // A ready TimedButton queues command 10 with its index. The queue is flushed
                    // before onUpdate, so the subclass sees button commands first.
                    if (button.consumeReady())
                        addCommand(10, i);
                }
            }

            // Run post-update commands
            flushCommands();
        }

        onUpdate(elapsed);

    }

    public void placeSprite(int index, float x, float y) {
        // The sprite is positioned and then drawn immediately.
        moveSprite(index, x, y);
        SpritePool.draw(spriteIds[index]);
    }

    /**
     * Gets string integer or default value if operation fails.
     * <p>
     *
     * @param src Attribute value @param fallback Default substitute @return A value or fallback
     */
    private static int parseIntOr(String src, int fallback) {
        // Null, empty and non-numeric values such as "12px" all yield the fallback.
        if (src != null && src.length() != 0) {
            try {
                return Integer.parseInt(src);
            } catch (Exception e) {
            }
        }
        return fallback;
    }

    /**
     * Gets a hexadecimal string as long or default value if it fails.
     *
     * @param src Attribute value @param fallback Default substitute @return A value or fallback
     */
    private static long parseHexLongOr(String src, long fallback) {
        if (src != null && src.length() != 0) {
            try {
                return Long.parseLong(src, 16);
            } catch (Exception e) {
            }
        }
        return fallback;
    }

    /**
     * Loads sprite layout from .xml and registers touch areas.
     */
    public void loadXml(String filename) throws XmlPullParserException {
        NodeList items = Codec.parseDocument(filename).getDocumentElement().getChildNodes();
        // The arrays are sized exactly from the counts, so counting must come before any
        // parseElement call. handles gets one slot per counted element.
        countElements(items);

        for (int i = 0; i < items.getLength(); i++) {
            if (!(items.item(i) instanceof Element))
                continue;
            int entry = parseElement((Element) items.item(i));

            if (entry != 0)
                handles[handleCount++] = entry;
        }
    }

    /**
     * Finds the number of registered xml-parsed elements and allocates arrays. @param list Node list to count
     */
    private void countElements(NodeList list) {
        int sCount = 0;
        int hCount = 0;
        int tCount = 0;
        int rtCount = 0;

        for (int i = 0; i < list.getLength(); i++) {
            if (!(list.item(i) instanceof Element))
                continue;
            Element item = (Element) list.item(i);

            if (item.getNodeName().equals("sprite"))
                sCount++;
            else {
                if (item.getNodeName().equals("button")) {
                    hCount++;
                }
                if (item.getNodeName().equals("text")) {
                    tCount++;
                }
                if (item.getNodeName().equals("rastertext")) {
                    rtCount++;
                }

            }
        }

        spriteIds = new int[sCount];
        fontTexts = new Text[tCount];
        texts = new TextLabel[rtCount];
        components = new HitArea[hCount];
        // A button without a path adds no handle. Because of that, handles may end up only partly
        // filled; handleCount marks the used part.
        handles = new int[sCount + tCount + hCount + rtCount];
        spriteCount = 0;
        buttonCount = 0;
        textCount = 0;
        rasterTextCount = 0;
        handleCount = 0;
    }

    /**
     * Loads sprite layout from a binary file.
     * <p>
     * Also registers touch areas.
     * <p>
     *
     * @param filename File to load @return True if loaded
     */
    public boolean loadBinary(String filename) {
        BinaryTable container = new BinaryTable(0, 0, 0, 0, 0, 0);

        int root = BinXmlIo.readFile(filename, container, 4);

        if (root < 0)
            return false;

        if (container.tags[root] != 0)
            return false;

        // Allocate arrays from the item counts
        readCounts(container, root);

        container.select(root, (byte) 4, 0);
        String[] files = new String[container.count(0)];

        char key = container.first(0);
        int index = 0;

        // Gather file paths
        while (key != '\uffff') {
            files[index++] = container.getString(key);

            key = container.next(0);
        }

        for (int entry = container.firstEntry(root); entry != 65535; entry = container.nextEntry(root, entry)) {
            char node = container.entryNode(root, entry);

            if (node == '\uffff')
                continue;
            if (container.nodeTypes[node] == 6) {
                int handle = buildEntry(container, files, node);
                if (handle != 0)
                    handles[handleCount++] = handle;
            }
        }
        return true;
    }

    /**
     * Creates a text from xml attributes.
     * <p>
     *
     * @param src Attributes
     * @return Index to text in array
     */
    private int parseText(Element src) {
        int px = parseIntOr(src.getAttribute("pos_x"), 0);
        int py = parseIntOr(src.getAttribute("pos_y"), 0);
        int disp_x = parseIntOr(src.getAttribute("pivot_x"), 0);
        int disp_y = parseIntOr(src.getAttribute("pivot_y"), 0);
        int scale_x = parseIntOr(src.getAttribute("scale_x"), 1);
        int scale_y = parseIntOr(src.getAttribute("scale_y"), 1);

        String mode = src.getAttribute("draw_mode");
        // Only "DM_FULL" gives draw mode 1. Every other value gives 0.
        int drawMode = mode.equals("DM_FULL") ? 1 : 0;

        int flags = filterIndex(src.getAttribute("filter"));

        String path = src.getAttribute("path");
        String align = src.getAttribute("text_align");
        // CENTER maps to 1, RIGHT to 2, and anything else to 0 (left).
        int text_align = align.equals("CENTER") ? 1 : align.equals("RIGHT") ? 2 : 0;

        return addText(px, py, disp_x, disp_y, scale_x, scale_y, drawMode, text_align, path, flags);
    }

    /**
     * Creates a sprite from xml attributes and loads its texture from path.
     * <p>
     *
     * @param src Attributes
     * @return Sprite pool id or -1
     */
    public static int parseSprite(Element src) {
        // Texture path
        String path = src.getAttribute("path");
        // A sprite without a texture path is not created. -1 is returned and no pool slot is used.
        if (path == null || path.length() == 0)
            return -1;

        int px = parseIntOr(src.getAttribute("pos_x"), 0);
        int py = parseIntOr(src.getAttribute("pos_y"), 0);
        int disp_x = parseIntOr(src.getAttribute("pivot_x"), 0);
        int disp_y = parseIntOr(src.getAttribute("pivot_y"), 0);
        int scale_x = parseIntOr(src.getAttribute("scale_x"), 1);
        int scale_y = parseIntOr(src.getAttribute("scale_y"), 1);
        int per_line = parseIntOr(src.getAttribute("frames_per_line"), 1);
        int frameCount = parseIntOr(src.getAttribute("frames_total"), 1);
        int width = parseIntOr(src.getAttribute("w"), -1);
        int height = parseIntOr(src.getAttribute("h"), -1);
        String mode = src.getAttribute("draw_mode");
        int drawMode = mode.equals("DM_FULL") ? 1 : 0;
        boolean autoCenter = src.getAttribute("center_pivot").equals("true");
        float hdScale = src.getAttribute("resample").equals("true") ? GameState.scale : 1.0f;
        // Texture rectangle
        String spriteRect = src.getAttribute("texture_location");
        int uvSize[] = (spriteRect != null && spriteRect.length() != 0) ? Codec.parseIntList(src.getAttribute("texture_location"), false) : new int[] { 0, 0, 0,
            0 };

        boolean flipY = (src.getAttribute("unpremult_alpha").length() != 0 && src.getAttribute("unpremult_alpha").equals("true"));
        mode = src.getAttribute("tex_storage");

        // STORAGE_BITMAP gives 2, STORAGE_BOTH gives 3, and anything else gives 1.
        int texFlags = mode.equals("STORAGE_BITMAP") ? 2 : 1;
        texFlags = mode.equals("STORAGE_BOTH") ? 3 : texFlags;

        int color = -1;
        // The value is parsed as a long so that 8-digit ARGB values above 0x7FFFFFFF still parse.
        // The cast to int keeps their bits.
        if (src.getAttribute("color") != null)
            color = (int) parseHexLongOr(src.getAttribute("color"), -1);

        // Filtering mode
        int filter = filterIndex(src.getAttribute("filter"));

        // An unknown or missing blend_mode maps to 0 (BM_COPY).
        int blendMode = 0;
        mode = src.getAttribute("blend_mode");
        for (int i = 0; i < BLEND_MODES.length; i++) {
            if (mode.equals(BLEND_MODES[i])) {
                blendMode = i;
                break;
            }
        }

        return createSprite(px, py, disp_x, disp_y, scale_x, scale_y, per_line, frameCount, width, height, drawMode, autoCenter, hdScale, uvSize,
                flipY, texFlags, color, blendMode, filter, path);
    }

    /**
     * Gets the number of registered binary-parsed elements and allocates arrays.
     * <p>
     *
     * @param container Layout data
     * @param spr_dat Root node
     */
    private void readCounts(BinaryTable container, int spr_dat) {
        // Total counts
        container.select(spr_dat, (byte) 1, 0);
        int sCount = container.count(0);
        container.select(spr_dat, (byte) 39, 0);
        int hCount = container.count(0);
        container.select(spr_dat, (byte) 17, 0);
        int tCount = container.count(0);
        container.select(spr_dat, (byte) 40, 0);
        int rtCount = container.count(0);

        spriteIds = new int[sCount];
        fontTexts = new Text[tCount];
        texts = new TextLabel[rtCount];
        components = new HitArea[hCount];
        handles = new int[sCount + tCount + hCount + rtCount];
        spriteCount = 0;
        buttonCount = 0;
        textCount = 0;
        rasterTextCount = 0;
        handleCount = 0;
    }

    /**
     * Creates a sprite object from a binary container.
     *
     * @param container Layout data @param path Texture path
     * @param key Table index of the layout entry @return Sprite pool id or -1
     */
    public static int parseBinarySprite(BinaryTable container, String path, int key) {
        float hdScale = 1;
        int scale_x, scale_y, posx, posy, disp_x, disp_y;
        int per_line, frameCount, width, height, drawMode;
        boolean autoCenter;
        int[] uvSize = new int[4];
        int blendMode, color, texFlags, filter;
        boolean flipY;

        // An empty path means no texture. -1 is returned before any pool slot is allocated.
        if (path == null || path.length() == 0)
            return -1;

        // Layout origin
        posx = container.getInt(container.child(key, (byte) 7), 0);
        posy = container.getInt(container.child(key, (byte) 8), 0);
        disp_x = container.getInt(container.child(key, (byte) 5), 0);
        disp_y = container.getInt(container.child(key, (byte) 6), 0);

        scale_x = container.getInt(container.child(key, (byte) 26), 1);
        scale_y = container.getInt(container.child(key, (byte) 27), 1);
        per_line = container.getInt(container.child(key, (byte) 11), 1);
        frameCount = container.getInt(container.child(key, (byte) 12), 1);
        width = container.getInt(container.child(key, (byte) 16), -1);
        height = container.getInt(container.child(key, (byte) 15), -1);

        drawMode = container.getInt(container.child(key, (byte) 14), 0);

        autoCenter = container.getBool(container.child(key, (byte) 28), false);
        hdScale = container.getBool(container.child(key, (byte) 9), false) ? GameState.scale : 1.0f;

        container.select(key, (byte) 10, 1);
        int substCount = container.count(1);

        // The texture rectangle is only taken when exactly four values are present. Otherwise it
        // stays 0, 0, 0, 0.
        if (substCount == 4) { // texture rectangle
            char virtKey = container.first(1);
            int index = 0;

            while (virtKey != '\uffff') {
                uvSize[index++] = container.intValue(virtKey);
                virtKey = container.next(1);
            }
        }

        flipY = container.getBool(container.child(key, (byte) 29), false);
        texFlags = container.getInt(container.child(key, (byte) 13), 1);
        color = container.getInt(container.child(key, (byte) 30), -1);
        blendMode = container.getInt(container.child(key, (byte) 2), 0);
        filter = container.getInt(container.child(key, (byte) 3), 0);

        return createSprite(posx, posy, disp_x, disp_y, scale_x, scale_y, per_line, frameCount, width, height, drawMode, autoCenter, hdScale, uvSize,
                flipY, texFlags, color, blendMode, filter, path);
    }

    /**
     * Loads a layout from an .xml or binary file.
     * <p>
     *
     * @param path Layout file @return True if successful
     */
    public boolean load(String path) {
        // Every load opens a scene update that only unload closes with endUpdate. Loads and
        // unloads must therefore alternate.
        GameState.textureStore.beginUpdate();
        GameState.textureStore.markAll();

        // A path without a dot yields the whole path as extension. Anything other than "xml" (case
        // ignored) is read as binary.
        String ext = path.substring(path.lastIndexOf('.') + 1);
        name = Codec.getFileName(path);

        Log.w("GAME_SPRITES", "<" + name + "> before load() >> sprites:" + SpritePool.getActiveCount() + " / tex:" + GameState.textureStore.getTextureCount() + "(size="
                + GameState.textureStore.getMemorySize() + ")");

        // Held while the layout loads
        loadLock.acquire();
        boolean ok = false;
        // Empty until the layout is read, so a missing file leaves a screen without items.
        spriteIds = new int[0];
        fontTexts = new Text[0];
        texts = new TextLabel[0];
        components = new HitArea[0];
        buttonCount = 0;

        // Any exception while reading xml is swallowed and turns into a false result.
        if (ext.equalsIgnoreCase("xml")) {
            try {
                loadXml(path);
                ok = true;
            } catch (Exception e) {
            }
        } else {
            ok = loadBinary(path);
        }
        // Buttons without a path create no component, so the array keeps only those created.
        components = java.util.Arrays.copyOf(components, buttonCount);

        // onLoaded runs and loaded becomes true even when loading failed. Only the return value
        // reports failure.
        onLoaded();

        loaded = true;
        loadLock.release();
        System.gc();

        return ok;
    }

    /**
     * Tears down sprites and textures between screen loads.
     * <p>
     */
    public void unload() {
        // Components, texts, sprites and raster texts are released before removing this screen
        // from the renderer. releaseUnused then runs inside the update opened by load.
        for (int i = 0; i < components.length; i++)
            components[i].destroy();
        for (int i = 0; i < fontTexts.length; i++)
            fontTexts[i].release();
        for (int i = 0; i < spriteIds.length; i++)
            SpritePool.release(spriteIds[i]);
        for (int i = 0; i < texts.length; i++)
            texts[i].clearSprite();

        GameManager.renderer.remove(this);
        loaded = false;

        Log.w("GAME_SPRITES", "<" + name + "> after done() >> sprites:" + SpritePool.getActiveCount() + " / tex:" + GameState.textureStore.getTextureCount()
                + "(size=" + GameState.textureStore.getMemorySize() + ")");

        GameState.textureStore.releaseUnused();
        GameState.textureStore.endUpdate();
    }

    /**
     * Supplies layout data for a rasterfont and adds it as an independent component. <br>
     * <br>
     * This version is used for xml files.
     *
     * @param src Attributes @return Index to text in array
     */
    private int parseRasterText(Element src) {
        int px = parseIntOr(src.getAttribute("pos_x"), 0);
        int py = parseIntOr(src.getAttribute("pos_y"), 0);
        float hdScale = src.getAttribute("resample").equals("true") ? GameState.scale : 1.0f;

        String mode = src.getAttribute("draw_mode");
        int drawMode = mode.equals("DM_FULL") ? 1 : 0;
        float fontSize = parseIntOr(src.getAttribute("font_size"), 0);
        int fontColor = (int) parseHexLongOr(src.getAttribute("font_color"), 0);
        int shadowColor = (int) parseHexLongOr(src.getAttribute("shadow_color"), 0);
        int shadowSize = parseIntOr(src.getAttribute("shadow_size"), 0);
        int shadowBias = parseIntOr(src.getAttribute("shadow_bias"), 0);

        String align = src.getAttribute("align");
        int alignment = align.equals("CENTER") ? 1 : align.equals("RIGHT") ? 2 : 0;

        int gradient[] = Codec.parseIntList(src.getAttribute("gradient"), true);
        int flags = filterIndex(src.getAttribute("filter"));
        return createText(px, py, hdScale, fontSize, drawMode, fontColor, shadowColor, shadowSize, shadowBias, alignment, src.getAttribute("font"), gradient, flags, parseIntOr(src
                .getAttribute("max_width"), 0));
    }

    /**
     * Creates the layout item of a binary entry.
     * <p>
     * This version is used for binary files.
     * @param container Layout data
     * @param files File paths of the layout
     * @param key Table index of the layout entry
     * @return Handle (kind * 65536 + index) or 0
     */

    public int buildEntry(BinaryTable container, String[] files, int key) {
        int slot = 0;

        if (container.nodeTypes[key] == 6) {
            if (container.tags[key] == 1 || container.tags[key] == 40 || container.tags[key] == 39
                    || container.tags[key] == 17) {

                String path = "";
                int fileIndex = container.child(key, (byte) 4);
                fileIndex = container.getInt(fileIndex, -1);

                // The path comes from file index child 4 and falls back to child 32. It stays
                // empty when both are out of range.
                if (fileIndex >= 0 && fileIndex < files.length)
                    path = files[fileIndex];
                else {
                    fileIndex = container.child(key, (byte) 32);
                    fileIndex = container.getInt(fileIndex, -1);
                    if (fileIndex >= 0 && fileIndex < files.length)
                        path = files[fileIndex];
                }

                // Sprite entries always take a spriteIds slot, even with -1 for an empty path.
                // advanceSprites skips those.
                int sprite = -1;
                if (container.tags[key] == 1 || container.tags[key] == 39)
                    sprite = parseBinarySprite(container, path, key);

                if (container.tags[key] == 1) {
                    spriteIds[spriteCount] = sprite;
                    slot = 65536 + spriteCount++;
                }
                // A button entry is only registered when it has a texture path. Without one it
                // returns handle 0 and no component is created.
                if (container.tags[key] == 39 && path.length() > 0) {
                    components[buttonCount] = new TimedButton(sprite);
                    slot = 65536 * 5 + buttonCount++;
                }
                if (container.tags[key] == 17) {
                    slot = 65536 * 2 + buildText(container, path, key);
                }
                if (container.tags[key] == 40) {
                    slot = 65536 * 4 + buildRasterText(container, path, key);
                }

            }
        }
        return slot;
    }

    /**
     * Sets a sprite's scale at once (animation channel 1).
     * <p>
     *
     * @param comp Sprite comp
     * @param x Scale x
     * @param y Scale y
     */
    public void setSpriteScale(int comp, float x, float y) {
        SpritePool.setAnimation(spriteIds[comp], 1, 0.0f, 0, x, y, 0, 0, true);
    }

    /**
     * Moves sprite to position at once (animation channel 0).
     * @param comp Sprite comp
     * @param x Sprite x
     * @param y Sprite y
     */
    public void moveSprite(int comp, float x, float y) {
        SpritePool.setAnimation(spriteIds[comp], 0, 0.0f, 0, x, y, 0, 0, true);
    }

    /**
     * Tweens sprite's scale over a duration (animation channel 1).
     * @param comp Sprite comp
     * @param x Scale x
     * @param y Scale y
     * @param duration Tween duration
     * @param ease Tween easing
     */
    public void tweenSpriteScale(int comp, float x, float y, float duration, int ease) {
        SpritePool.setAnimation(spriteIds[comp], 1, duration, ease, x, y, 0, 0, true);
    }

    /**
     * Creates a rasterfont and adds it as an independent component.
     * <p>
     * @param container Layout data
     * @param path Font path
     * @param key Table index of the layout entry
     * @return Index to text in array
     */
    private int buildRasterText(BinaryTable container, String path, int key) {
        int sx, sy, drawMode, filter, fontSize, color, shadowColor, shadowSize, shadowBias, align;
        float hdScale = 1;

        sx = container.getInt(container.child(key, (byte) 7), 0);
        sy = container.getInt(container.child(key, (byte) 8), 0);

        hdScale = container.getBool(container.child(key, (byte) 9), false) ? GameState.scale : 1.0f;
        drawMode = container.getInt(container.child(key, (byte) 14), 0);
        filter = container.getInt(container.child(key, (byte) 3), 0);
        fontSize = container.getInt(container.child(key, (byte) 19), 0);
        color = container.getInt(container.child(key, (byte) 20), 0);
        shadowColor = container.getInt(container.child(key, (byte) 21), 0);
        shadowSize = container.getInt(container.child(key, (byte) 22), 0);
        shadowBias = container.getInt(container.child(key, (byte) 23), 0);
        align = container.getInt(container.child(key, (byte) 24), 0);
        int maxWidth = container.getInt(container.child(key, (byte) 41), 0);

        container.select(key, (byte) 25, 0);
        int size = container.count(0);
        int[] gradient = new int[size];
        int offset = 0;

        if (size > 0) {
            char gradientKey = container.first(0);

            while (gradientKey != '\uffff') {
                gradient[offset++] = container.intValue(gradientKey);
                gradientKey = container.next(0);
            }
        }

        return createText(sx, sy, hdScale, fontSize, drawMode, color, shadowColor, shadowSize, shadowBias, align, path, gradient, filter, maxWidth);
    }

    /**
     * Creates the layout item of an xml element.
     * <p>
     *
     * @param src Attributes
     * @return Handle (kind * 65536 + index) or 0
     */

    public int parseElement(Element src) throws XmlPullParserException {
        String path = null;
        int slot = 0, sprite = -1;

        if (src.getTagName().equals("sprite") || src.getTagName().equals("button") || src.getTagName().equals("text")
                || src.getTagName().equals("rastertext")) {
            path = src.getAttribute("path");
            if (src.getTagName().equals("sprite") || src.getTagName().equals("button"))
                sprite = parseSprite(src);
            if (src.getTagName().equals("sprite")) {
                spriteIds[spriteCount] = sprite;
                slot = 65536 + spriteCount++;
            }
            // As with binary entries, a button needs a non-empty path to be registered.
            if (src.getTagName().equals("button") && path.length() > 0) {
                components[buttonCount] = new TimedButton(sprite);
                slot = buttonCount++ + 65536 * 5;
            }
            if (src.getTagName().equals("text")) {
                slot = 65536 * 2 + parseText(src);
            }

            if (src.getTagName().equals("rastertext")) {
                slot = 65536 * 4 + parseRasterText(src);
            }
        }

        return slot;
    }

    /**
     * Creates a rasterfont and registers it as an individual component.
     * <p>
     * @param x Origin
     * @param y Origin
     * @param hdScale Layout scale
     * @param fontSize Font size
     * @param drawMode Draw mode
     * @param color Font color
     * @param shadowColor Shadow color
     * @param shadowSize Shadow size
     * @param shadowBias Shadow offset
     * @param align Text alignment
     * @param fontPath Font path
     * @param gradient Pairs of band position (0-255) and color
     * @param filter Filtering mode
     * @param maxWidth Maximum width
     * @return Index in raster text array
     */

    private int createText(int x, int y, float hdScale, float fontSize, int drawMode, int color, int shadowColor, int shadowSize, int shadowBias, int align,
            String fontPath, int[] gradient, int filter, int maxWidth) {
        float[] gradientBands = null;
        int[] gradientColors = null;
        int size = 0;

        // The gradient is read as (band position 0-255, color) pairs. A trailing odd value is
        // ignored, and a single pair gives no gradient. {0, c1, 255, c2} gives bands 0.0 and 1.0.
        size = gradient.length / 2;
        if (size > 1) {
            gradientColors = new int[size];
            gradientBands = new float[size];

            for (int i = 0; i < gradientBands.length; i++) {
                gradientColors[i] = gradient[i * 2 + 1];
                gradientBands[i] = gradient[i * 2] / 255.0f;
            }
        }

        TextLabel sprite = new TextLabel();

        Localization.identity(fontPath);
        sprite.setFont(fontPath, GameManager.activity.getAssets());

        // Font size, position, shadow size and max width are scaled by hdScale. Position is
        // rounded, while shadow size and max width are truncated.
        sprite.setTextAttributes(fontSize * hdScale, color, align);
        sprite.setPosition(Math.round(x * hdScale), Math.round(y * hdScale));
        sprite.setShadowAndGradient(shadowColor, (int) (shadowSize * hdScale), shadowBias, gradientColors, gradientBands);

        texts[rasterTextCount] = sprite;
        sprite.setDrawMode(drawMode);
        sprite.setFilter(filter);
        sprite.setWrapWidth((int) (maxWidth * hdScale));
        return rasterTextCount++;
    }

    /**
     * Creates a text and adds it as an independent component.
     *
     * @param x Position
     * @param y Position
     * @param pivotX Pivot
     * @param pivotY Pivot
     * @param scaleX Scale
     * @param scaleY Scale
     * @param drawMode Draw mode
     * @param align Text alignment
     * @param fontPath Font path
     * @param filter Filtering mode
     * @return Index to text in array
     */
    private int addText(int x, int y, int pivotX, int pivotY, int scaleX, int scaleY, int drawMode, int align, String fontPath, int filter) {
        Text sprite = new Text();

        sprite.load(fontPath, 1);

        // Base layout
        sprite.x = x;
        sprite.y = y;
        sprite.scaleX = scaleX;
        sprite.scaleY = scaleY;
        sprite.setPivot(pivotX, pivotY);
        // Text alignment
        sprite.setAlign(align);

        fontTexts[textCount] = sprite;

        sprite.setDrawMode(drawMode);
        sprite.setFilter(filter);
        sprite.build();
        return textCount++;
    }

    /**
     * Sprite ids from here go into spriteIds and become handles (kind * 65536 + index) in
     * buildEntry and parseElement. The kinds are 1 sprite, 2 text, 4 raster text and 5 button, so
     * the third sprite gives 65536 + 2 = 65538. A result of 0 means nothing was created and is not
     * stored in handles.
     */
    public static int createSprite( int posx, int posy, int disp_x, int disp_y, float scale_x, float scale_y, 
    		                        int per_line, int frameCount, int width, int height, int drawMode, boolean autoCenter,
    		                        float hdScale, int[] uvSize, boolean flipY, int texFlags, int color, int mode, int filter, String filename ) {
    	
        int slot = SpritePool.allocate();
        String path = filename;

        // If the path does not exist, the current language subfolder is tried first, then the
        // language code subfolder. If neither exists, the last candidate is still passed to
        // loadTexture.
        if (!Codec.exists(filename)) {
            // Try language variant
            String dir = Codec.getDirectory(filename);
            String name = Codec.getFileName(filename);

            // Language-specific override
            path = dir + '/' + Localization.getCurrentCode() + '/' + name;
            if ( ! Codec.exists(path) )
                path = dir + '/' + Localization.getLanguageCode() + '/' + name;
        }

        // Textures are not loaded above scale 1; force filtering instead
        float hdFactor = hdScale;
        // Textures are never loaded above factor 1. For hdScale 1.5 the texture loads at 1 and
        // filtering is forced to 1 (FLT_LINEAR), so the enlarged sprite is smoothed.
        if ( hdScale > 1 ) {
            hdFactor = 1;
            filter = 1;
        }

        int texture = GameState.textureStore.loadTexture(path, flipY, texFlags, hdFactor, null);
        
        // Prepare data for sprite in pool
        SpritePool.initialize( slot, texture, uvSize[0], uvSize[1], uvSize[2], uvSize[3], frameCount, per_line, hdFactor);
        GameState.textureStore.dropLoadRef(texture);

        // Layout color (ARGB)
        SpritePool.alpha[slot] = ((color >> 24) & 0xFF) / 255.0f;
        SpritePool.red[slot] = ((color >> 16) & 0xFF) / 255.0f;
        SpritePool.green[slot] = ((color >> 8) & 0xFF) / 255.0f;
        SpritePool.blue[slot] = ((color >> 0) & 0xFF) / 255.0f;

        // Position, pivot, scale and draw mode
        SpritePool.posX[slot] = posx;
        SpritePool.posY[slot] = posy;
        SpritePool.pivotX[slot] = disp_x;
        SpritePool.pivotY[slot] = disp_y;
        SpritePool.scaleX[slot] = scale_x;
        SpritePool.scaleY[slot] = scale_y;
        SpritePool.renderMode[slot] = drawMode; 

        // This only differs when the texture was loaded at factor 1 above. Its size is then scaled
        // up, so a 100 x 40 frame with hdScale 1.5 becomes 150 x 60.
        if (hdScale != hdFactor) {
            SpritePool.width[slot] = MathUtils.round(SpritePool.width[slot] * hdScale);
            SpritePool.height[slot] = MathUtils.round(SpritePool.height[slot] * hdScale);
            filter = 1;
        }
        // Overwrite w/h
        if ( width > 0)
            SpritePool.width[slot] = Math.round(width * hdScale);
        
        if ( height > 0)
            SpritePool.height[slot] = Math.round(height * hdScale);

        SpritePool.scaleBy(slot, hdScale);
        SpritePool.blendFlags[slot] = filter;
        SpritePool.blendMode[slot] = mode;

        // Center the pivot while keeping the sprite in place
        if (autoCenter) {
            int halfWidth = (int) (SpritePool.width[slot] / 2.0f);
            int halfHeight = (int) (SpritePool.height[slot] / 2.0f);

            int pivotX = (int) SpritePool.pivotX[slot];
            int pivotY = (int) SpritePool.pivotY[slot];

            // Pivot centered on natural width/height (round)
            SpritePool.pivotX[slot] = halfWidth;
            SpritePool.pivotY[slot] = halfHeight;

            // Offset by the pivot change
            SpritePool.posX[slot] += halfWidth - pivotX;
            SpritePool.posY[slot] += halfHeight - pivotY;
        }

        SpritePool.notifyChanged(slot);

        return slot;
    	
    }

    /**
     * Shows or hides a sprite.
     * <p>
     * @param comp Sprite comp
     */
    public void setSpriteVisible(int comp, boolean val) {
        SpritePool.visible[spriteIds[comp]] = val;
    }

    /**
     * Tweens sprite to position over a duration (animation channel 0).
     * <p>
     * @param comp Sprite comp
     * @param x Sprite x
     * @param y Sprite y
     * @param duration Tween duration
     * @param ease Tween easing
     */
    public void tweenSpritePosition(int comp, float x, float y, float duration, int ease) {
        SpritePool.setAnimation(spriteIds[comp], 0, duration, ease, x, y, 0, 0, true);
    }

    public void setSpriteRotation(int comp, float rotation) {
        // Mode 2 takes the rotation in the x argument.
        SpritePool.setAnimation(spriteIds[comp], 2, 0, 0, rotation, 0, 0, 0, true);
    }

    public void tweenSpriteScaleLinear(int comp, float x, float y, float duration) {
        // The scale is eased linearly (ease 0) on animation channel 1.
        SpritePool.setAnimation(spriteIds[comp], 1, duration, 0, x, y, 0, 0, true);
    }

    /* ---------- Subclass hooks ---------- */

    /** Called after the layout has been loaded. */
    public abstract void onLoaded();

    /** Called from {@link #update(float)} every frame. */
    public abstract void onUpdate(float elapsedSeconds);

    /**
     * Hook; does nothing by default.
     *
     * @param active Active state
     */
    public void onActiveChanged(boolean active) {}

    /**
     * Handles an input event or a queued button command.
     * 
     * @param ev Event to process
     * @return Result returned by {@link #dispatchCommand}
     */
    public abstract boolean onCommand(app.input.EventQueue.Event ev);

    /**
     * Hook; does nothing by default.
     */
    public void onIdle() {}

    /**
     * Draw hook for subclasses: LevelManager.draw calls it each frame while this screen is current
     * and loaded.
     */
    public abstract void onDraw();

    public void setSpriteColor(int comp, float red, float green, float blue, float alpha) {
        // Channel 3 takes red, green, blue and alpha, set at once.
        SpritePool.setAnimation(spriteIds[comp], 3, 0, 0, red, green, blue, alpha, true);
    }

    /** Fades the colour (red, green, blue, alpha) from the current one over duration seconds. */
    public void fadeSpriteColor(int comp, float red, float green, float blue, float alpha, float duration) {
        SpritePool.setAnimation(spriteIds[comp], 3, duration, 0, red, green, blue, alpha, true);
    }
}
