package game.engine;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.ArrayList;

import game.mythdefense.GameManager;

/**
 * Paint text drawn into the Canvas of an OffscreenBuffer. The first line's baseline sits at
 * (x + offsetX, y + offsetY) in the buffer and the Paint's alignment anchors it there; further
 * lines follow one font spacing plus lineSpacing lower.
 */
public class Label {
    /** Text origin (anchor point, first baseline) inside the buffer. */
    public int x = 0, y = 0;
    /** Extra origin offset; TextLabel puts its anchor and top margin here. */
    public int offsetX = 0, offsetY = 0;
    /** Space kept around the text block. */
    public int padding = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private OffscreenBuffer target = null;
    /** Wrap width in pixels; 0 wraps only at line breaks. */
    private int wrapWidth = 0;
    /** At most this many lines are laid out; 0 is no limit. */
    private int maxLines = 0;
    private float lineSpacing = 0.0f;
    private int[] gradientColors = null;
    private float[] gradientPositions = null;
    private final ArrayList<String> lines = new ArrayList<String>();

    public Label() {
        paint.setColor(0xFFFFFFFF);
    }

    /**
     * Sets the typeface from a font asset; "" is the default typeface, and a null AssetManager
     * uses the activity's assets. A font that cannot be read leaves the default typeface.
     */
    public void setFont(String path, AssetManager am) {
        Typeface face = Typeface.DEFAULT;
        if (path != null && path.length() != 0) {
            if (am == null) {
                am = GameManager.activity.getAssets();
            }
            try {
                face = Typeface.createFromAsset(am, path);
            } catch (RuntimeException e) {
                face = Typeface.DEFAULT;
            }
        }
        paint.setTypeface(face);
    }

    public void loadFont(String path, AssetManager am) {
        setFont(path, am);
    }

    /** The buffer that render draws into. */
    public void setTarget(OffscreenBuffer buffer) {
        this.target = buffer;
    }

    public void attachTo(OffscreenBuffer buffer) {
        setTarget(buffer);
    }

    public void setText(String text) {
        this.text = text;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setColor(int argb) {
        paint.setColor(argb);
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
    }

    /** 0 left, 1 centre, 2 right. */
    public void setAlignment(int align) {
        paint.setTextAlign(align == 1 ? Paint.Align.CENTER : align == 2 ? Paint.Align.RIGHT : Paint.Align.LEFT);
    }

    /** The alignment in use: 0 left, 1 centre, 2 right. */
    public int getAnchor() {
        Paint.Align a = paint.getTextAlign();
        return a == Paint.Align.CENTER ? 1 : a == Paint.Align.RIGHT ? 2 : 0;
    }

    public void setWidth(int width) {
        this.wrapWidth = width;
    }

    public void setLayout(int maxLines, int padding, float lineSpacing) {
        this.maxLines = maxLines;
        this.padding = padding;
        this.lineSpacing = lineSpacing;
    }

    /**
     * A shadow of the given colour, blur size and offset (bias to the right and down); size 0
     * and bias 0 is no shadow. The padding grows to keep the shadow inside the buffer.
     */
    public void setShadow(int color, int size, float bias) {
        if (size > 0 || bias != 0.0f) {
            paint.setShadowLayer(Math.max(size, 1), bias, bias, color);
            padding = Math.max(padding, (int) Math.ceil(size + Math.abs(bias)));
        } else {
            paint.clearShadowLayer();
        }
    }

    /**
     * A vertical gradient over each line (top to bottom) replacing the colour; null colours turn
     * it off. Null positions spread the colours evenly.
     */
    public void setGradient(int[] colors, float[] positions) {
        this.gradientColors = colors;
        this.gradientPositions = positions;
    }

    /** Splits the text into lines and returns the widest line's width. */
    private float wrap() {
        lines.clear();
        float widest = 0.0f;
        String[] paragraphs = text.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            do {
                int n = rest.length();
                if (wrapWidth > 0 && n > 0) {
                    // Colour codes take no room: the fit is measured without them.
                    n = rawIndex(rest, Math.max(1, paint.breakText(stripCodes(rest), true, wrapWidth, null)));
                    // Break after the last space that fits, if the line does not fit whole.
                    if (n < rest.length()) {
                        int space = rest.lastIndexOf(' ', n);
                        if (space > 0) {
                            n = space;
                        }
                    }
                }
                String line = rest.substring(0, n);
                rest = rest.substring(n);
                // The space a line breaks at starts no line.
                if (rest.startsWith(" ")) {
                    rest = rest.substring(1);
                }
                if (maxLines > 0 && lines.size() >= maxLines) {
                    return widest;
                }
                lines.add(line);
                widest = Math.max(widest, paint.measureText(stripCodes(line)));
            } while (rest.length() > 0);
        }
        return widest;
    }

    /** '^' and eight hex digits (AARRGGBB) in the text switch the colour of the text after them. */
    private static boolean isColorCode(String s, int i) {
        if (i + 9 > s.length() || s.charAt(i) != '^') {
            return false;
        }
        for (int k = i + 1; k < i + 9; k++) {
            if (Character.digit(s.charAt(k), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** The text without its colour codes. */
    private static String stripCodes(String s) {
        if (s.indexOf('^') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (isColorCode(s, i)) {
                i += 8;
            } else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    /** Index in s after its first visible characters, counting no colour code. */
    private static int rawIndex(String s, int visible) {
        int i = 0;
        while (i < s.length() && visible > 0) {
            if (isColorCode(s, i)) {
                i += 9;
            } else {
                i++;
                visible--;
            }
        }
        return i;
    }

    private float lineHeight() {
        return paint.getFontSpacing() + lineSpacing;
    }

    /**
     * Lays the text out in lines and puts the block size (widest line, total height) in out.
     *
     * @return Line count
     */
    public int layoutLines(Point out) {
        float w = wrap();
        int count = lines.size();
        out.x = (int) Math.ceil(w);
        out.y = count == 0 ? 0 : (int) Math.ceil(count * paint.getFontSpacing() + (count - 1) * lineSpacing);
        return count;
    }

    /** Width of the widest line. */
    public float measureWidth() {
        return wrap();
    }

    /**
     * Makes (offsetX, offsetY) the top of the block at the anchor: the first baseline goes one
     * ascent below it.
     */
    public void computeOffsets() {
        x = 0;
        y = (int) Math.ceil(-paint.getFontMetrics().ascent);
    }

    /** Draws the text onto the target buffer's canvas. */
    public void render() {
        if (target == null || target.getCanvas() == null) {
            return;
        }
        Canvas canvas = target.getCanvas();
        wrap();
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseX = x + offsetX;
        float baseY = y + offsetY;
        // Lines are drawn in parts from their left end, each colour code switching the colour
        // from there on; the alignment places the whole line.
        int color = paint.getColor();
        Paint.Align align = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < lines.size(); i++) {
            float by = baseY + i * lineHeight();
            if (gradientColors != null) {
                paint.setShader(new LinearGradient(0, by + fm.ascent, 0, by + fm.descent, gradientColors, gradientPositions, Shader.TileMode.CLAMP));
            }
            String line = lines.get(i);
            float lx = baseX;
            if (align != Paint.Align.LEFT) {
                lx -= paint.measureText(stripCodes(line)) / (align == Paint.Align.CENTER ? 2 : 1);
            }
            int start = 0;
            for (int k = 0; k <= line.length(); k++) {
                if (k == line.length() || isColorCode(line, k)) {
                    String part = line.substring(start, k);
                    canvas.drawText(part, lx, by, paint);
                    lx += paint.measureText(part);
                    if (k < line.length()) {
                        paint.setColor((int) Long.parseLong(line.substring(k + 1, k + 9), 16));
                        k += 8;
                        start = k + 1;
                    }
                }
            }
        }
        paint.setShader(null);
        paint.setTextAlign(align);
        paint.setColor(color);
    }

    public void layout() {
        render();
    }
}
