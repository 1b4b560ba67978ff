package game.engine;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;

/**
 * One line of bitmap-font text: one pool sprite per character, cut from the font's page
 * texture. The font file (xml/fonts/*.xml) is an xml description of the page and its glyphs:
 * <pre>
 * &lt;font&gt;
 *   &lt;page file="fontsys.png"/&gt;   (path relative to the xml file)
 *   &lt;char id="65" x="0" y="0" width="9" height="14" xoffset="0" yoffset="2" xadvance="10"/&gt;
 *   ...
 * &lt;/font&gt;
 * </pre>
 * x, y is the top-left of the line (minus the pivot), glyph sizes are multiplied by scaleX and
 * scaleY.
 */
public class Text {
    public float x = 0.0f, y = 0.0f;
    public float scaleX = 1.0f, scaleY = 1.0f;

    private int pivotX = 0, pivotY = 0;
    /** 0 left, 1 centre, 2 right. */
    private int align = 0;
    private int drawMode = 0;
    private int filter = 0;
    /** Blend mode of the glyphs (SpritePool.blendMode: 0 copy, 1 add, 2 modulate, 3 alpha). */
    private int style = 3;

    private int texture = -1;
    /** Per character: x, y, width, height, xoffset, yoffset, xadvance. */
    private final HashMap<Character, int[]> glyphs = new HashMap<Character, int[]>();

    private char[] chars = new char[0];
    private int length = 0;
    private int[] sprites = new int[0];

    /**
     * Reads the font description and loads its page texture with the given storage flags (1 GL,
     * 2 bitmap, 3 both). A font that cannot be read has no glyphs and draws nothing.
     */
    public void load(String fontDesc, int mode) {
        release();
        glyphs.clear();
        try {
            Document doc = Codec.parseDocument(fontDesc);
            NodeList pages = doc.getElementsByTagName("page");
            if (pages.getLength() == 0) {
                return;
            }
            String file = ((Element) pages.item(0)).getAttribute("file");
            NodeList list = doc.getElementsByTagName("char");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                glyphs.put((char) intAttr(e, "id"), new int[] { intAttr(e, "x"), intAttr(e, "y"), intAttr(e, "width"), intAttr(e, "height"),
                        intAttr(e, "xoffset"), intAttr(e, "yoffset"), intAttr(e, "xadvance") });
            }
            texture = GameState.textureStore.loadTexture(Codec.getDirectory(fontDesc) + '/' + file, false, mode, 1.0f, null);
        } catch (Exception e) {
            glyphs.clear();
            texture = -1;
        }
    }

    private static int intAttr(Element e, String name) {
        String v = e.getAttribute(name);
        if (v == null || v.length() == 0) {
            return 0;
        }
        return Integer.parseInt(v.trim());
    }

    public void setPivot(int px, int py) {
        pivotX = px;
        pivotY = py;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public void setDrawMode(int drawMode) {
        this.drawMode = drawMode;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Sets the characters shown (the first len of buf). With renew, the glyph sprites are made
     * anew; otherwise the present ones are reused, and only missing ones are added.
     */
    public void setChars(char[] buf, int len, boolean renew) {
        if (chars.length < len) {
            chars = new char[len];
        }
        System.arraycopy(buf, 0, chars, 0, len);
        length = len;
        if (texture < 0) {
            return;
        }
        if (renew) {
            SpritePool.releaseAll(sprites);
            sprites = new int[0];
        }
        if (sprites.length < len) {
            int[] grown = java.util.Arrays.copyOf(sprites, len);
            for (int i = sprites.length; i < len; i++) {
                grown[i] = SpritePool.allocate();
                if (grown[i] != -1) {
                    applyStyle(grown[i]);
                }
            }
            sprites = grown;
        }
    }

    private void applyStyle(int s) {
        SpritePool.renderMode[s] = drawMode;
        SpritePool.blendFlags[s] = filter;
        SpritePool.blendMode[s] = style;
    }

    /**
     * Pushes the text into its sprites: position (x, y, pivot, scale, align), style (draw mode,
     * filter, blend) and glyphs (the characters' texture cuts). New glyphs also lay the line out
     * again, since advances differ.
     */
    public void update(boolean position, boolean style, boolean letters) {
        if (texture < 0) {
            return;
        }
        int count = Math.min(length, sprites.length);
        if (style) {
            for (int i = 0; i < count; i++) {
                if (sprites[i] != -1) {
                    applyStyle(sprites[i]);
                }
            }
        }
        if (letters) {
            for (int i = 0; i < count; i++) {
                int s = sprites[i];
                if (s == -1) {
                    continue;
                }
                int[] g = glyphs.get(chars[i]);
                // Glyphs without a cut (spaces, unknown characters) draw nothing.
                SpritePool.visible[s] = g != null && g[2] > 0 && g[3] > 0;
                if (SpritePool.visible[s]) {
                    SpritePool.initialize(s, texture, g[0], g[1], g[2], g[3], 1, 1, 1.0f);
                }
            }
        }
        if (position || letters) {
            float lineWidth = 0.0f;
            for (int i = 0; i < length; i++) {
                int[] g = glyphs.get(chars[i]);
                if (g != null) {
                    lineWidth += g[6];
                }
            }
            float pen = align == 1 ? -lineWidth / 2.0f : align == 2 ? -lineWidth : 0.0f;
            for (int i = 0; i < count; i++) {
                int[] g = glyphs.get(chars[i]);
                int s = sprites[i];
                if (g == null) {
                    continue;
                }
                if (s != -1) {
                    SpritePool.posX[s] = x + (pen + g[4] - pivotX) * scaleX;
                    SpritePool.posY[s] = y + (g[5] - pivotY) * scaleY;
                    SpritePool.scaleX[s] = scaleX;
                    SpritePool.scaleY[s] = scaleY;
                    SpritePool.notifyChanged(s);
                }
                pen += g[6];
            }
        }
    }

    /** Applies every setting to the glyph sprites. */
    public void build() {
        update(true, true, true);
    }

    public void prepare() {
        build();
    }

    public void draw() {
        int count = Math.min(length, sprites.length);
        for (int i = 0; i < count; i++) {
            if (sprites[i] != -1) {
                SpritePool.draw(sprites[i]);
            }
        }
    }

    /** Frees the glyph sprites and the font texture. */
    public void release() {
        SpritePool.releaseAll(sprites);
        sprites = new int[0];
        length = 0;
        if (texture >= 0) {
            GameState.textureStore.unref(texture);
            texture = -1;
        }
    }
}
