/*
 * Tracks how many gems of each of seven types the current save allows and how many sit on towers,
 * and draws a column of slot sprites, one per type that still has gems left, which the player
 * hovers, picks and drags from. initialize builds the single shared instance and loads the limits;
 * createViews must then build the offscreen label views and sprite copies before layoutSlots,
 * renderSlots, pick or releaseResources touch them. tryPlace and removeAt keep placedCounts in
 * step with each tower's gem through UnitManager. A placement with show set starts a fly-to-tower
 * animation on the overlay sprite, which updateDrag then advances each frame. The remaining count
 * per type, maxCounts minus placedCounts, decides which slots appear and what their count labels
 * read.
 */
package game.mythdefense;

import android.graphics.Paint;

import game.engine.GameState;
import game.engine.Label;
import game.engine.MathUtils;
import game.engine.OffscreenBuffer;
import game.engine.SpriteManager;
import game.engine.SpritePool;

public class SlotPanel {
    /**
     * Per-type gem limits indexed by type 0..6, typed char but only ever read as numbers.
     */
    public char[] maxCounts;
    /**
     * Sum of all limits, set only by resetCounts; placing or removing gems does not change it.
     */
    public int totalRemaining;
    /**
     * placedCounts holds, for each type, how many towers currently carry that gem.
     */
    public int[] levelCounts, placedCounts;

    public SlotPanel() {
        maxCounts = new char[7];
        levelCounts = new int[3];
        placedCounts = new int[7];
        totalRemaining = 0;
        treeSprites = null;
        // slotSprites has one extra entry: index 7 is a panel sprite drawn and picked alongside the
        // seven slots.
        slotSprites = new int[8];
        iconSprites = new int[7];
        overlaySprite = -1;
        DragIdx = -1;
        Views = new OffscreenBuffer[7];
        Labels = new Label[2];
        HoverIdx = -1;
    }

    /**
     * Shared instance, created by initialize; every other member is reached through it.
     */
    public static SlotPanel instance;

    public static void initialize() {
        instance = new SlotPanel();
        instance.loadLimits();
    }
    private int[] treeSprites;
    private int[] slotSprites;
    private int[] iconSprites;
    private int overlaySprite;
    private int DragIdx;
    private OffscreenBuffer[] Views;
    private Label[] Labels;
    /**
     * Count-label color for each gem type, indexed by type in drawSlot.
     */
    private static final int[] typeColors = new int[]{-48091, -4827, -10223835, -700673, -14565633, -1, -1};
    /**
     * x,y pairs, one per label, scaled by GameState.scale: label 0 sits at (36,27) and label 1 at
     * (131,24) inside a slot view.
     */
    private static final int[] labelOffsets = new int[]{36, 27, 131, 24};
    /**
     * Unscaled text sizes for label 0 (the count) and label 1 (the name).
     */
    private static final float[] labelSizes = new float[]{26.0f, 20.0f};

    /**
     * Entry 0 of the parsed tree also serves as the template for the icons in createViews, entry 1
     * for the slot backgrounds, and entry 2 is used directly as the panel sprite.
     */
    private void loadTree() {
        treeSprites = SpriteManager.parseSprites("xml/levels/gems.tree");
        overlaySprite = SpritePool.copy(treeSprites[0]);
    }

    /**
     * Returns false when slotType is above 6 or every gem of that type is already placed.
     * Otherwise the tower's previous gem, if any, is handed back before the new count rises, so
     * switching a tower from one type to another keeps each count equal to the towers holding it.
     * Example: with maxCounts[2] = 3 and placedCounts[2] = 3 the call is rejected; with
     * placedCounts[2] = 2 it succeeds and leaves 3.
     */
    public boolean tryPlace(int unitId, int slotType, boolean show) {
        if (slotType > 6 || placedCounts[slotType] >= maxCounts[slotType]) {
            return false;
        }
        if (UnitManager.instance.towerGem[unitId] != -1) {
            placedCounts[UnitManager.instance.towerGem[unitId]] = placedCounts[UnitManager.instance.towerGem[unitId]] - 1;
        }
        placedCounts[slotType] = placedCounts[slotType] + 1;
        UnitManager.instance.setGem(unitId, slotType);
        SpritePool.visible[overlaySprite] = show;
        // The overlay moves over 0.3 seconds from the type's icon to the tower's screen point (map
        // coordinates times LevelMap.zoom plus the camera offset), while channel 3 goes from
        // (1,1,1,1) to (1,1,1,0) over the same time; updateDrag hides it once channel 0 ends.
        if (show) {
            SpritePool.setFrame(overlaySprite, slotType);
            SpritePool.setAnimation(overlaySprite, 0, 0.0f, 0, SpritePool.posX[iconSprites[slotType]], SpritePool.posY[iconSprites[slotType]], 0.0f, 0.0f, false);
            SpritePool.setAnimation(overlaySprite, 0, 0.3f, 1, (UnitManager.instance.centerX[unitId] * LevelMap.zoom) + LevelMap.cameraX, (UnitManager.instance.centerY[unitId] * LevelMap.zoom) + LevelMap.cameraY, 0.0f, 0.0f, false);
            SpritePool.setAnimation(overlaySprite, 3, 0.0f, 0, 1.0f, 1.0f, 1.0f, 1.0f, false);
            SpritePool.setAnimation(overlaySprite, 3, 0.3f, 2, 1.0f, 1.0f, 1.0f, 0.0f, false);
            UnitManager.instance.playBuildEffect(unitId);
        }
        return true;
    }

    /**
     * A tower without a gem (-1) is left untouched, so a second call for the same tower cannot
     * push a count below zero.
     */
    public void removeAt(int unitId) {
        if (UnitManager.instance.towerGem[unitId] != -1) {
            placedCounts[UnitManager.instance.towerGem[unitId]] = placedCounts[UnitManager.instance.towerGem[unitId]] - 1;
            UnitManager.instance.setGem(unitId, -1);
        }
    }

    /**
     * Types with no gems left are skipped entirely; the panel sprite at index 7 is drawn on every
     * call, whatever the counts.
     */
    public void renderSlots() {
        for (int i = 0; i < 7; i++) {
            if (maxCounts[i] - placedCounts[i] > 0) {
                SpritePool.draw(slotSprites[i]);
                SpritePool.draw(iconSprites[i]);
                Views[i].draw();
            }
        }
        SpritePool.draw(slotSprites[7]);
    }

    /**
     * Shares the save slot's arrays. It must run before createViews, because loadTree fills
     * treeSprites.
     */
    public void loadLimits() {
        maxCounts = GameManager.menu.currentSlot().markers;
        levelCounts = GameManager.menu.currentSlot().counters;
        resetCounts();
        loadTree();
    }

    /**
     * createViews must have run, or Views[i].release fails on null. slotSprites[7] is left alone;
     * it holds treeSprites[2] directly rather than a SpritePool copy, and the overlay and tree
     * sprites are kept.
     */
    public void releaseResources() {
        int i;
        for (i = 0; i < 7; i++) {
            Views[i].release();
            Views[i] = null;
            SpritePool.release(slotSprites[i]);
            SpritePool.release(iconSprites[i]);
            slotSprites[i] = -1;
        }
        for (i = 0; i < 2; i++) {
            Labels[i] = null;
        }
    }

    /**
     * Example: limits {2,1,0,0,0,0,3} give totalRemaining 6 and all placed counts 0.
     */
    public void resetCounts() {
        totalRemaining = 0;
        int i = 0;
        while (i < 7) {
            placedCounts[i] = 0;
            totalRemaining += maxCounts[i];
            i++;
        }
    }

    public void drawOverlay() {
        SpritePool.draw(overlaySprite);
    }

    /**
     * Re-checks the slot that pick last lit. If the touch has left it, its alpha falls back to
     * 0.75 and -1 is returned, while HoverIdx keeps its value.
     */
    public int hitTestHover(float touchX, float touchY) {
        if (HoverIdx == -1) {
            return -1;
        }
        if (SpritePool.containsPoint(slotSprites[HoverIdx], touchX, touchY)) {
            return HoverIdx;
        }
        SpritePool.alpha[slotSprites[HoverIdx]] = 0.75f;
        return -1;
    }

    /**
     * Needs treeSprites from loadLimits. Each of the seven views is a 192x32 buffer scaled by
     * GameState.scale, paired with its own copies of the slot background and icon sprites.
     */
    public void createViews() {
        int i;
        for (i = 0; i < 7; i++) {
            Views[i] = new OffscreenBuffer();
            Views[i].resize(MathUtils.roundToInt(GameState.scale * 192.0f), MathUtils.roundToInt(GameState.scale * 32.0f), true, 1.0f);
            SpritePool.renderMode[Views[i].getBatchId()] = 0;
            slotSprites[i] = SpritePool.copy(treeSprites[1]);
            iconSprites[i] = SpritePool.copy(treeSprites[0]);
        }
        for (i = 0; i < 2; i++) {
            Labels[i] = new Label();
            Localization.identity("fonts/mainfont.ttf");
            Labels[i].loadFont("fonts/mainfont.ttf", GameManager.activity.getAssets());
            Labels[i].setShadow(-1610612736, (int) (GameState.scale * 3.0f), 0.0f);
            Labels[i].setTextSize(labelSizes[i] * GameState.scale);
            // Centered alignment makes each label's x offset mark the middle of its text.
            Labels[i].getPaint().setTextAlign(Paint.Align.CENTER);
        }
        slotSprites[7] = treeSprites[2];
    }

    /**
     * While a drag is active the overlay copies the position and scale of sprite DragIdx every
     * frame. Otherwise a visible overlay keeps running the animation from tryPlace and is hidden
     * once channel 0, its movement, is no longer active.
     */
    public void updateDrag(float deltaTime) {
        if (DragIdx != -1) {
            SpritePool.posX[overlaySprite] = SpritePool.posX[DragIdx];
            SpritePool.posY[overlaySprite] = SpritePool.posY[DragIdx];
            SpritePool.scaleX[overlaySprite] = SpritePool.scaleX[DragIdx];
            SpritePool.scaleY[overlaySprite] = SpritePool.scaleY[DragIdx];
            SpritePool.notifyChanged(overlaySprite);
        } else if (SpritePool.visible[overlaySprite]) {
            SpritePool.advance(overlaySprite, deltaTime);
            if (!SpritePool.isChannelActive(overlaySprite, 0)) {
                SpritePool.visible[overlaySprite] = false;
            }
        }
    }

    /**
     * Passing -1 ends the drag and hides the overlay; any other index shows it at full alpha with
     * frame slotType.
     */
    public void beginDrag(int slotIdx, int slotType) {
        DragIdx = slotIdx;
        SpritePool.resetFrames(overlaySprite);
        SpritePool.alpha[overlaySprite] = 1.0f;
        SpritePool.visible[overlaySprite] = slotIdx != -1;
        SpritePool.setFrame(overlaySprite, slotType);
    }

    /**
     * Label 0 shows "*" and the remaining count in the type's color, label 1 the localized name
     * with string id slotType + 122. Example: type 3 with limit 5 and 2 placed reads "*3". The
     * icon is then placed 34 and 32 scaled pixels inside the slot sprite, so the slot must already
     * be positioned, as layoutSlots does before calling this.
     */
    public void drawSlot(int slotType) {
        Labels[0].setColor(typeColors[slotType]);
        Labels[0].setText("*" + (maxCounts[slotType] - placedCounts[slotType]));
        Labels[1].setColor(-2039584);
        Labels[1].setText(Localization.getString(slotType + 122));
        Views[slotType].clearCanvas();
        for (int j = 0; j < 2; j++) {
            Labels[j].attachTo(Views[slotType]);
            Labels[j].offsetX = Math.round(labelOffsets[j * 2] * GameState.scale);
            Labels[j].offsetY = Math.round(labelOffsets[(j * 2) + 1] * GameState.scale);
            Labels[j].layout();
        }
        SpritePool.setFrame(iconSprites[slotType], slotType);
        SpritePool.posX[iconSprites[slotType]] = Math.round(SpritePool.posX[slotSprites[slotType]] + (34.0f * GameState.scale));
        SpritePool.posY[iconSprites[slotType]] = Math.round(SpritePool.posY[slotSprites[slotType]] + (32.0f * GameState.scale));
        Views[slotType].uploadBitmap();
    }

    /**
     * Stacks the visible slots downward from (startX, startY), each row 4 scaled pixels shorter
     * than the sprite so rows overlap slightly. If the column would pass the bottom edge it moves
     * up by the overflow, and if it would pass the right edge it flips to the left of startX.
     * Example: surfaceHeight 720, five visible rows of 60 and startY 500 give overflowY = 720 -
     * 300 - 500 = -80, so startY becomes 420.
     */
    public void layoutSlots(float startX, float startY, boolean showPanel, float ignored) {
        int j;
        int visibleCount = 0;
        for (int i = 0; i < 7; i++) {
            SpritePool.visible[slotSprites[i]] = maxCounts[i] - placedCounts[i] > 0;
            if (SpritePool.visible[slotSprites[i]]) {
                visibleCount++;
            }
        }
        float slotWidth = SpritePool.getWidth(slotSprites[0]);
        float slotHeight = Math.round(SpritePool.getHeight(slotSprites[0]) - (4.0f * GameState.scale));
        float overflowY = (GameState.surfaceHeight - (visibleCount * slotHeight)) - startY;
        if (overflowY < 0.0f) {
            startY += overflowY;
        }
        if (slotWidth + startX > GameState.surfaceWidth && visibleCount > 0) {
            startX -= slotWidth;
        }
        // The panel sprite sits just left of the column, at the column's top.
        SpritePool.posX[slotSprites[7]] = Math.round(startX - SpritePool.width[slotSprites[7]]);
        SpritePool.posY[slotSprites[7]] = startY;
        SpritePool.visible[slotSprites[7]] = showPanel;
        int rowOffset = 0;
        for (j = 0; j < 7; j++) {
            if (SpritePool.visible[slotSprites[j]]) {
                int batchId = Views[j].getBatchId();
                SpritePool.posX[slotSprites[j]] = startX;
                SpritePool.posY[slotSprites[j]] = (rowOffset * slotHeight) + startY;
                // The label view sits 60 scaled pixels right of and 15 below its slot's top-left
                // corner.
                SpritePool.posX[batchId] = Math.round(startX + (60.0f * GameState.scale));
                SpritePool.posY[batchId] = Math.round(SpritePool.posY[slotSprites[j]] + (15.0f * GameState.scale));
                drawSlot(j);
                SpritePool.alpha[slotSprites[j]] = 1.0f;
                rowOffset++;
            }
        }
    }

    /**
     * Dims slots 0..6 to 0.75, then checks all eight sprites, the panel included, in index order;
     * the first visible one under the touch is lit, stored as HoverIdx and returned. With no hit
     * the result is -1 and HoverIdx keeps its old value.
     */
    public int pick(float touchX, float touchY) {
        int j;
        for (j = 0; j < 7; j++) {
            SpritePool.alpha[slotSprites[j]] = 0.75f;
        }
        for (j = 0; j < 8; j++) {
            if (SpritePool.visible[slotSprites[j]] && SpritePool.containsPoint(slotSprites[j], touchX, touchY)) {
                SpritePool.alpha[slotSprites[j]] = 1.0f;
                HoverIdx = j;
                return j;
            }
        }
        return -1;
    }
    private int HoverIdx;
    public final static int[] gemData = new int[]{30101, 1500, 30, 0, 0, 0, 0, 10301, 1500, 0, 30, 0, 0, 0, 10202, 1500, 0, 0, 20, 0, 0, 50002, 2000, 0, 0, 0, 100, 0, 403, 2000, 0, 0, 0, 0, 20, 101010, 5000, 50, 50, 25, 0, 0, 80910, 4000, 0, 0, 0, 0, 0};
}
