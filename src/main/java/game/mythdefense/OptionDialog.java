package game.mythdefense;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.input.EventQueue;
import game.engine.GameState;
import game.engine.OffscreenBuffer;
import game.engine.SpritePool;
import game.engine.TextLabel;

/**
 * Modal question panel with two touchable choices, drawn over the current screen. A chosen index
 * is returned once by update, and LevelManager hands it to the screen as event 12 with the
 * choice in flags. The back key closes the panel without a choice.
 */
public class OptionDialog {
    /**
     * Per dialog id: question, choice 0 and choice 1 string ids. Dialog 1 (help and menu): "Exit"
     * with "No" (0, back to the menu) and "Yes" (1, quit). Dialog 2 (battle): "game paused" with
     * "Exit" (0, leave the battle) and "Cancel" (1, resume).
     */
    private static final int[][] DIALOG_TEXTS = { null, { 338, 337, 336 }, { 286, 329, 335 } };

    private static final String FONT = "fonts/mainfont.ttf";

    private boolean visible = false;
    // Choice waiting for update, or -1
    private int choice = -1;
    // Choice under a press that has not been released yet, or -1
    private int pressed = -1;

    private OffscreenBuffer panel = null;
    private TextLabel questionLabel = null;
    private TextLabel[] choiceLabels = null;
    private Paint paint = new Paint();

    // Panel and choice boxes in screen pixels: left, top, width, height
    private float panelX, panelY, panelW, panelH;
    private RectF[] choiceRects = { new RectF(), new RectF() };

    public void initialize() {
        questionLabel = new TextLabel();
        questionLabel.setFont(FONT, null);
        questionLabel.setTextAttributes(30 * GameState.scale, 0xFFFFFFFF, 1);
        questionLabel.setShadowAndGradient(0xFF000000, (int) (3 * GameState.scale), 1.0f, null, null);

        choiceLabels = new TextLabel[2];
        for (int i = 0; i < 2; i++) {
            choiceLabels[i] = new TextLabel();
            choiceLabels[i].setFont(FONT, null);
            choiceLabels[i].setTextAttributes(24 * GameState.scale, 0xFFFFFFFF, 1);
            choiceLabels[i].setShadowAndGradient(0xFF000000, (int) (2 * GameState.scale), 1.0f, null, null);
        }
        paint.setAntiAlias(true);
    }

    /**
     * Opens dialog id in the middle of the screen. An id without texts is ignored.
     */
    public void show(int id) {
        if (id < 0 || id >= DIALOG_TEXTS.length || DIALOG_TEXTS[id] == null) {
            return;
        }
        if (questionLabel == null) {
            initialize();
        }
        choice = -1;
        pressed = -1;

        float s = GameState.scale;
        panelW = Math.round(340 * s);
        panelH = Math.round(170 * s);
        panelX = Math.round((GameState.surfaceWidth - panelW) / 2);
        panelY = Math.round((GameState.surfaceHeight - panelH) / 2);
        for (int i = 0; i < 2; i++) {
            float left = panelX + panelW / 2 + (i == 0 ? -145 : 15) * s;
            float top = panelY + panelH - 72 * s;
            choiceRects[i].set(left, top, left + 130 * s, top + 48 * s);
        }

        if (panel == null) {
            panel = new OffscreenBuffer();
        }
        panel.resize((int) panelW, (int) panelH, true, 1.0f);
        redrawPanel();

        questionLabel.setText(Localization.getString(DIALOG_TEXTS[id][0]));
        questionLabel.setPosition(panelX + panelW / 2, panelY + 24 * s);
        for (int i = 0; i < 2; i++) {
            choiceLabels[i].setText(Localization.getString(DIALOG_TEXTS[id][i + 1]));
            // Centred in its box; a label's position is the top of its text.
            float textH = 0;
            if (choiceLabels[i].getSpriteId() != -1) {
                textH = SpritePool.height[choiceLabels[i].getSpriteId()];
            }
            choiceLabels[i].setPosition(choiceRects[i].centerX(), choiceRects[i].centerY() - textH / 2);
        }
        visible = true;
    }

    /**
     * Fills the panel buffer: background, border and the two choice boxes, the pressed one
     * lighter.
     */
    private void redrawPanel() {
        Canvas canvas = panel.getCanvas();
        if (canvas == null) {
            return;
        }
        float s = GameState.scale;
        panel.clearCanvas();
        RectF r = new RectF(0, 0, panelW, panelH);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xE0202840);
        canvas.drawRoundRect(r, 10 * s, 10 * s, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * s);
        paint.setColor(0xFF82BBF7);
        r.inset(1.5f * s, 1.5f * s);
        canvas.drawRoundRect(r, 10 * s, 10 * s, paint);
        for (int i = 0; i < 2; i++) {
            RectF b = new RectF(choiceRects[i]);
            b.offset(-panelX, -panelY);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i == pressed ? 0xFF5D74B8 : 0xFF3A4A7A);
            canvas.drawRoundRect(b, 6 * s, 6 * s, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * s);
            paint.setColor(0xFF82BBF7);
            canvas.drawRoundRect(b, 6 * s, 6 * s, paint);
        }
        panel.uploadBitmap();
        int id = panel.getBatchId();
        SpritePool.posX[id] = panelX;
        SpritePool.posY[id] = panelY;
        SpritePool.notifyChanged(id);
    }

    private void hide() {
        visible = false;
        pressed = -1;
        if (panel != null) {
            panel.release();
        }
        questionLabel.clearSprite();
        choiceLabels[0].clearSprite();
        choiceLabels[1].clearSprite();
    }

    private int choiceAt(int x, int y) {
        for (int i = 0; i < 2; i++) {
            if (choiceRects[i].contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the choice made since the last call, once, or -1.
     */
    public int update(float delta) {
        int result = choice;
        choice = -1;
        return result;
    }

    public void draw() {
        if (!visible) {
            return;
        }
        panel.draw();
        questionLabel.show();
        choiceLabels[0].show();
        choiceLabels[1].show();
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * While open the dialog takes every touch and key. A release on the choice that was pressed
     * selects it; the back key (key code 4) closes the dialog.
     */
    public boolean handleInput(EventQueue.Event event) {
        if (!visible) {
            return false;
        }
        switch (event.type) {
            case 8:
                if (event.flags == 4) {
                    hide();
                }
                return true;
            case 9:
            case 3:
            case 5:
                return true;
            case 1:
                pressed = choiceAt(event.x, event.y);
                redrawPanel();
                return true;
            case 2:
                int hit = choiceAt(event.x, event.y);
                if (hit != -1 && hit == pressed) {
                    choice = hit;
                    hide();
                } else {
                    pressed = -1;
                    redrawPanel();
                }
                return true;
        }
        return false;
    }
}
