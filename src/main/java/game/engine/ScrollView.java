/*
 * Shows a long vertical list using only a fixed ring of on-screen rows, keeping each item's sprite
 * and label settings in flat arrays. When the offset crosses an item boundary, scrollBy rotates
 * ringStart and repaints only the rows that came into view from that data. Setup must call
 * addSprite and addLabel, then init, then addItem and the setters, then setBounds and initLayout,
 * which builds the rows and sizes the scroller. Each frame, update advances the TouchMover, may
 * glide to a boundary, and feeds the offset to scrollBy; onTouch reports hits through public
 * fields.
 */
package game.engine;

import game.mythdefense.GameManager;

/**
 * Vertical list that keeps only visibleItems rows of sprites and label buffers and recycles them
 * as a ring. Per-item state lives in slotProperties as 4 ints per slot (color, visible flag, frame,
 * layer), with sprite slots first and label slots after them.
 */
public class ScrollView {

    /**
     * Used as the y coordinate of the view's bottom edge: touches below it are ignored, and the
     * visible span is viewHeight - originY.
     */
    private int viewHeight = 0;
    public int originX = 0;
    public int originY = 0;
    private int itemWidth;
    private int itemHeight;
    /**
     * Scroll position in pixels from the top of the list; scrollBy clamps it, or wraps it in
     * circular mode, and splits it into firstVisible and pixelShift.
     */
    private float scrollOffset;
    TouchMover scroller = new TouchMover();
    /**
     * Zero or negative; moves every row up by how far the offset has scrolled into the first
     * visible item.
     */
    private int pixelShift;
    private boolean circular;
    private int labelCount;
    private int itemCount;
    private int visibleItems;
    /**
     * Y distance below originY of the point whose item is reported when a scroll comes to rest.
     */
    private float baseY;
    private int spritesPerItem;
    /**
     * Sprites plus labels per item, which is the number of 4-int property slots each item owns in
     * slotProperties.
     */
    private int slotsPerItem;
    /**
     * Template sprites copied by addSprite, with room for 16. Slot 0 also sets row height and
     * width and is the only sprite findItemAt tests.
     */
    private int[] spriteIds = new int[16];
    /**
     * One renderer per label column, shared by all rows and pointed at each row's buffer in
     * showItem.
     */
    private Label[] labelViews = new Label[16];
    /**
     * Per-row text buffers, labelCount per ring slot, indexed label + slot * labelCount.
     */
    private OffscreenBuffer[] items;
    /**
     * Per label: box x, box y, width and height in scaled pixels relative to the row origin,
     * filled by addLabel.
     */
    private int[] itemBounds = new int[64];
    /**
     * Index of the item shown in the top screen row.
     */
    private int firstVisible;
    /**
     * Maps an item to its storage row in slotProperties and labels.
     */
    private int[] slotIds = new int[64];
    /**
     * Ring slot holding the top screen row; screen row i uses slot (ringStart + i) % visibleItems.
     */
    private int ringStart;
    private int[] itemSprites;
    private int[] slotProperties = null;
    private String[] labels = null;
    /**
     * Results read by the caller: touching means the last event had code 1, 2 or 3 inside the
     * view. dragAction holds that code when a row part was hit, or 1000 when a scroll came to
     * rest, and eventId names the item.
     */
    public boolean touching = false;
    public int eventId = 0;
    public int dragAction = 0;
    /**
     * 0 when a sprite slot was hit, 1 when a label was; hitIndex gives the slot or label number.
     */
    public int hitType = 0;
    public int hitIndex = 0;
    private boolean autoSnap;
    private int snapOrigin;
    /**
     * True from the first moving tick in auto-snap mode until the glide lands on its target.
     */
    private boolean snapping;
    /**
     * Direction the scroller was moving when the snap took over; its sign picks which way the snap
     * rounds.
     */
    private float savedVelocity;

    /**
     * Every template slot starts empty at -1, before any addSprite.
     */
    public ScrollView() {
        for (int i = 0; i < spriteIds.length; i++) {
            spriteIds[i] = -1;
        }
        scroller.setMaxSpeed(900);
    }

    /**
     * Keeps slotProperties and labels in step with slotIds: 4 * slotsPerItem ints and labelCount
     * strings per slot.
     */
    private void growArrays() {
        slotIds = ArrayUtil.growInts(slotIds, 64);
        slotProperties = ArrayUtil.growInts(slotProperties, 64 * slotsPerItem * 4);
        labels = ArrayUtil.growStrings(labels, 64 * labelCount);
    }

    /**
     * Sizes per-item storage for slotIds.length items from the current slotsPerItem and
     * labelCount, so every addSprite and addLabel must come first; e.g. 64 items with 2 sprites
     * and 1 label give 768 ints and 64 strings.
     */
    private void allocate() {
        int cap = slotIds.length;

        slotProperties = new int[cap * 4 * slotsPerItem];
        labels = new String[cap * labelCount];
    }

    /**
     * Screen row i is drawn from ring slot (ringStart + i) % visibleItems at originY + i * pitch +
     * pixelShift. Sprite copies are offset by their template's position and label buffers by their
     * box corner. With 9 rows and ringStart 3, screen row 0 uses slot 3 and screen row 6 uses slot
     * 0.
     */
    private void updatePositions() {
        // Row pitch comes from the first template sprite's height.
        int offset = (int) SpritePool.getHeight(spriteIds[0]);
        for (int i = 0; i < visibleItems; i++) {
            int item = (ringStart + i) % visibleItems;
            for (int j = 0; j < spritesPerItem; j++) {
                int spriteId = itemSprites[j + item * spritesPerItem];
                SpritePool.posX[spriteId] = originX + SpritePool.posX[spriteIds[j]];
                SpritePool.posY[spriteId] = originY + SpritePool.posY[spriteIds[j]] + i * offset + pixelShift;
                SpritePool.notifyChanged(spriteId);
            }

            for (int j = 0; j < labelCount; j++) {
                OffscreenBuffer view = items[j + item * labelCount];
                int spriteId = view.getBatchId();
                SpritePool.posX[spriteId] = originX + itemBounds[j * 4 + 0];
                SpritePool.posY[spriteId] = originY + itemBounds[j * 4 + 1] + i * offset + pixelShift;
                SpritePool.notifyChanged(spriteId);
            }
        }
    }

    /**
     * Circular lists wrap the offset and item indices instead of clamping. Set this before
     * initLayout, which picks the scroller bounds from it.
     */
    public void setCircular(boolean circular) {
        scroller.setFrozen(circular);
        this.circular = circular;
    }

    /**
     * Releases every row's sprite copies and text buffers and forgets all items, but keeps
     * templates, label renderers and property arrays. initLayout must run again before drawing,
     * since itemSprites becomes null.
     */
    public void clearItems() {
        for (int j = 0; j < itemSprites.length; j++) {
            SpritePool.release(itemSprites[j]);
        }

        for (int i = 0; i < visibleItems; i++) {
            for (int j = 0; j < labelCount; j++) {
                int index = i * labelCount + j;
                items[index].release();
                items[index] = null;
            }
        }

        itemSprites = null;
        itemCount = 0;
    }

    public void setBaseY(float y) {
        baseY = y;
    }

    public void setScrollFriction(float friction) {
        scroller.setFriction(friction);
    }

    /**
     * Tears down rows, then templates and label renderers, and drops per-item storage; init must
     * run again before addItem.
     */
    public void release() {
        clearItems();
        for (int i = 0; i < spritesPerItem; i++) {
            SpritePool.release(spriteIds[i]);
        }

        clearLabels();
        slotProperties = null;
        labels = null;
    }

    /**
     * Draws rows in screen order. A non-circular list stops at the first row past the last item; a
     * circular one draws every row.
     */
    public void drawItems() {

        for (int i = 0; i < visibleItems; i++) {
            if (circular || firstVisible + i < itemCount) {
                int item = (ringStart + i) % visibleItems;
                for (int j = 0; j < spritesPerItem; j++) {
                    int spriteId = itemSprites[j + item * spritesPerItem];
                    SpritePool.draw(spriteId);
                }

                for (int j = 0; j < labelCount; j++) {
                    SpritePool.draw(items[j + item * labelCount].getBatchId());
                }
            } else {
                return;
            }
        }
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Releases the template sprites and drops the label renderers, resetting both counts to zero
     * so columns can be defined again.
     */
    public void clearLabels() {
        for (int i = 0; i < spriteIds.length; i++) {
            SpritePool.release(spriteIds[i]);
            spriteIds[i] = -1;
        }
        for (int i = 0; i < labelViews.length; i++) {
            labelViews[i] = null;
        }

        labelCount = 0;
        spritesPerItem = 0;
    }

    public void init() {
        allocate();
    }

    /**
     * Writes one of a slot's four ints (0 colour, 1 visible flag, 2 frame, 3 layer) and repaints
     * the item's sprites if it is on screen, without redoing its labels. With slotsPerItem 3, item
     * 5 and slot 2, the slot row is 17, so ints 68 to 71.
     */
    private void writeSlotProperty(int item, int slot, int index, int value) {
        int i = slotsPerItem * slotIds[item] + slot;
        slotProperties[i * 4 + index] = value;
        if (circular || (item >= firstVisible && item < firstVisible + visibleItems)) {
            showItem(item, false);
        }
    }

    /**
     * Builds the row ring once templates, bounds and items exist. E.g. viewHeight 800, originY 100
     * and 100-pixel rows give 7 + 2 = 9 rows; the two spare rows cover rows partly scrolled in at
     * the top and bottom.
     */
    public void initLayout() {
        itemHeight = (int) SpritePool.getHeight(spriteIds[0]);
        itemWidth = (int) SpritePool.getWidth(spriteIds[0]);
        visibleItems = (viewHeight - originY) / itemHeight + 2;

        items = new OffscreenBuffer[visibleItems * labelCount];
        itemSprites = new int[visibleItems * spritesPerItem];
        for (int i = 0; i < visibleItems; i++) {
            createItem(i);
            showItem(i, true);
        }
        updatePositions();

        // The non-circular range ends where the last item's bottom meets the bottom edge; e.g. 20
        // items of 100 pixels, originY 100 and viewHeight 800 give 1300. Circular lists get a
        // fixed large pair of bounds and rely on scrollBy's wrapping.
        if (!circular) {
            scroller.setBounds(0, originY + itemHeight * itemCount - viewHeight);
        } else {
            scroller.setBounds(1000000, 1000000);
        }

    }

    /**
     * snapOrigin is the scroll position that counts as a boundary; snap targets are snapOrigin
     * plus whole multiples of itemHeight.
     */
    public void setAutoSnap(boolean autoSnap, int snapOrigin) {
        this.autoSnap = autoSnap;
        this.snapOrigin = snapOrigin;
    }

    /**
     * Appends an item with default properties and returns its index; init must have run first.
     * Storage grows when the count passes slotIds.length, and since items are never reordered,
     * slotIds maps each item to itself.
     */
    public int addItem() {
        int id = itemCount++;
        if (itemCount > slotIds.length) {
            growArrays();
        }
        slotIds[id] = id;
        initItem(id);
        return id;
    }

    /**
     * Gives ring slot itemIndex - firstVisible its own copies of the template sprites, plus one
     * text buffer per label sized from that label's box.
     */
    private void createItem(int itemIndex) {
        int pos = itemIndex - firstVisible;
        if (pos < 0) {
            return;
        }

        for (int i = 0; i < spritesPerItem; i++) {
            itemSprites[i + pos * spritesPerItem] = SpritePool.copy(spriteIds[i]);
        }

        for (int i = 0; i < labelCount; i++) {
            int index = i + pos * labelCount;
            items[index] = new OffscreenBuffer();
            items[index].resize(itemBounds[i * 4 + 2], itemBounds[i * 4 + 3], true, 1.0f);
        }

    }


    /**
     * Advances the scroller by dt and applies its position. In auto-snap mode, once speed drops
     * below 42 * scale, the scroller is stopped and the list glides itself to a boundary; the stop
     * is reported when the glide lands.
     */
    public void update(float dt) {
        float prev = scroller.dy;
        scroller.update(dt);
        // A scroll that has just come to rest on its own counts as a stop, unless a snap is in
        // progress.
        boolean autoScrollStop = scroller.dy == 0 && prev != 0 && !snapping;
        if (scroller.dy != 0 || (autoSnap && snapping)) {
            float scrollPos = scroller.y;
            if (autoSnap) {
                // Set on every moving tick, so while auto-snap is on the natural-stop check above
                // never fires; the landing below reports instead.
                snapping = true;
                float snapThreshold = 42.0f * GameState.scale;
                // once the fling slows down, glide to the nearest item boundary
                if (scroller.getSpeed() < snapThreshold) {
                        // Keeps the last motion's direction and takes over from the scroller;
                        // after this dy is zero, and the snapping flag keeps this branch running.
                        if (scroller.getDirY() != 0) {
                            savedVelocity = scroller.getDirY();
                            scroller.stop();
                        }
                        int direction = scrollPos < 0 ? -1 : 1;
                        // Rounding is biased toward the last motion. With itemHeight 100,
                        // snapOrigin 0 and scrollPos 230, forward motion adds 87 and lands on 300,
                        // while backward motion adds 37 and lands on 200.
                        int snapPixels = (5 + 2 * direction) * itemHeight / 8;
                        if (savedVelocity < 0) {
                            snapPixels = (5 - 2 * direction) * itemHeight / 8;
                        }
                        int offset = (int) (scrollPos - snapOrigin + direction * snapPixels);
                        int steps = offset / itemHeight;
                        float targetY = snapOrigin + itemHeight * steps;
                        float delta = targetY - scrollPos;
                        // Each tick covers 5 * dt of the remaining gap, about 8% at 60 ticks per
                        // second.
                        float speed = 5 * delta;
                        scrollPos += speed * dt;
                        // Lands when within 3 * scale pixels or when this step would pass the
                        // target, then sets the position exactly on it.
                        if (Math.abs(delta) < 3.0f * GameState.scale ||
                                (scroller.y < targetY && scrollPos >= targetY) ||
                                (scroller.y > targetY && scrollPos <= targetY)) {
                            snapping = false;
                            savedVelocity = 0;
                            scrollPos = targetY;
                            autoScrollStop = true;
                        }
                    scroller.y = scrollPos;
                }
            }

            setScrollOffset(scrollPos);

            // Reports the rest position as an event: the item under a point 3 pixels in from the
            // left edge and baseY below the top becomes eventId, with dragAction 1000.
            if (autoScrollStop) {
                touching = true;
                dragAction = 1000;
                eventId = findItemAt(originX + 3, baseY + originY);
                String sc = "EVENT_AUTOSCROLL_STOP, eventNod\u0435Id = " + eventId;
            }
        }
        scroller.saveAnchor();
    }

    /**
     * Label slots follow the sprite slots, so label 0 is slot spritesPerItem.
     */
    public void setLabelProperty(int item, int label, int index, int value) {
        writeSlotProperty(item, label + spritesPerItem, index, value);
    }

    public Label getLabel(int i) {
        if (i < labelCount) {
            return labelViews[i];
        }

        return null;
    }

    /**
     * If the item is on screen, its labels are laid out and uploaded again.
     */
    public void setItemText(int item, int label, String s) {
        labels[slotIds[item] * labelCount + label] = s;
        if (circular || (item >= firstVisible && item < firstVisible + visibleItems)) {
            showItem(item, true);
        }
    }


    /**
     * Jumps to an absolute offset; scrollBy(0) then applies the same clamping or wrapping and row
     * updates as a relative scroll.
     */
    public void setScrollOffset(float pixels) {
        this.scrollOffset = pixels;
        scrollBy(0);
    }

    /**
     * Every slot starts with colour -1, visible, frame 0 and layer 0, and each label gets
     * placeholder text built from the item and label numbers.
     */
    private void initItem(int item) {
        for (int i = 0; i < slotsPerItem; i++) {
            int index = (slotsPerItem * slotIds[item] + i) * 4;
            slotProperties[index + 0] = -1;
            slotProperties[index + 1] = 1;
            slotProperties[index + 2] = 0;
            slotProperties[index + 3] = 0;
        }

        for (int i = 0; i < labelCount; i++) {
            labels[slotIds[item] * labelCount + i] = "Itemtxt " + item + "#" + i;
        }
    }

    public void setSpriteProperty(int item, int slot, int index, int value) {
        writeSlotProperty(item, slot, index, value);
    }


    /**
     * Adds a label column to every item, with room for 16. Inputs are unscaled and are multiplied
     * by GameState.scale; then a box is fitted around the text and the label is placed inside it.
     * E.g. at scale 1, posX 100, posY 50, padding 4, size 20, width 200 and align 1, the box
     * corner is (-4, 31) and the text sits at (104, 19) within it.
     */
    public int addLabel(String fontName, float size, int posX, int posY, int width, int height, int align,
                        int maxLines, int padding, float lineSpacing) {

        size *= GameState.scale;
        posX = (int) (posX * GameState.scale);
        posY = (int) (posY * GameState.scale);
        width = (int) (width * GameState.scale);
        height = (int) (height * GameState.scale);

        // The compound assignment truncates the scaled padding back to an int.
        padding *= GameState.scale;
        lineSpacing *= GameState.scale;
        int index = labelCount;

        labelViews[index] = new Label();
        labelViews[index].setFont(fontName, GameManager.activity.getAssets());
        labelViews[index].x = posX;
        labelViews[index].y = posY;
        labelViews[index].setLayout(maxLines, padding, lineSpacing);
        labelViews[index].setTextSize(size);
        labelViews[index].setAlignment(align);

        int boxX = posX - padding;
        int boxY = posY - padding;
        // Negative line spacing widens the box up and to the left by that amount.
        if (lineSpacing < 0) {
            boxX += lineSpacing;
            boxY += lineSpacing;
        }

        boxY = (int) (boxY - size * 0.75f);

        // Align 1 moves the box left by half its width and align 2 by its full width; any other
        // value keeps the padded posX as the left edge.
        switch (align) {
            case 1:
                boxX -= width / 2;
                break;
            case 2:
                boxX -= width;
                break;
        }

        // Label coordinates become relative to the box, since the text is drawn into a buffer the
        // size of the box.
        labelViews[index].x -= boxX;
        labelViews[index].y -= boxY;
        itemBounds[index * 4 + 0] = boxX;
        itemBounds[index * 4 + 1] = boxY;
        itemBounds[index * 4 + 2] = width;
        itemBounds[index * 4 + 3] = height;

        // init sizes storage from slotsPerItem, so every column must exist before init.
        labelCount++;
        slotsPerItem = labelCount + spritesPerItem;
        return index;
    }


    /**
     * Copies the given pooled sprite as a template. Its position acts as the offset within each
     * row, and the returned index is the slot used by setSpriteProperty.
     */
    public int addSprite(int spriteIndex) {
        int id = spritesPerItem++;
        spriteIds[id] = SpritePool.copy(spriteIndex);
        slotsPerItem = labelCount + spritesPerItem;
        return id;
    }


    public void setBounds(int origin, int height) {
        originY = origin;
        viewHeight = height;
    }

    /**
     * Copies an item's stored properties onto the row that shows it, and with updateLabels also
     * renders its text; items off screen are skipped. In circular mode the distance wraps: with 20
     * items and firstVisible 18, item 2 gives ((-16 % 20) + 20) % 20 = 4 rows below the top.
     */
    private void showItem(int item, boolean updateLabels) {
        if (item >= itemCount) {
            return;
        }

        int id = slotIds[item];
        int index = item - firstVisible;
        if (circular) {
            index = (index % itemCount + itemCount) % itemCount;
        }

        if (index < 0 || index >= visibleItems) {
            return;
        }

        index = (ringStart + index) % visibleItems;
        for (int i = 0; i < spritesPerItem; i++) {
            int pos = (slotsPerItem * id + i) * 4;
            int sprite = itemSprites[i + index * spritesPerItem];
            SpritePool.setColor(sprite, slotProperties[pos + 0]);
            SpritePool.setFrame(sprite, slotProperties[pos + 2]);
            SpritePool.visible[sprite] = slotProperties[pos + 1] == 1;
            SpritePool.layer[sprite] = slotProperties[pos + 3];
        }

        // Property writes pass false, so label text is laid out and uploaded again only when text or
        // layout changes.
        if (!updateLabels) {
            return;
        }

        // Each shared renderer is pointed at this row's buffer before layout, and the buffer is
        // cleared first and uploaded after.
        for (int i = 0; i < labelCount; i++) {
            int bufferIndex = i + index * labelCount;
                int pos = (slotsPerItem * id + i + spritesPerItem) * 4;

                labelViews[i].setColor(slotProperties[pos + 0]);
                labelViews[i].setWidth(itemBounds[i * 4 + 2]);
                labelViews[i].setTarget(items[bufferIndex]);
                labelViews[i].setText(labels[labelCount * item + i]);
            items[bufferIndex].clearCanvas();
                labelViews[i].layout();
            items[bufferIndex].uploadBitmap();
        }
    }

    /**
     * Forwards touches inside the view to the scroller. For codes 1, 2 and 3 it then finds the row
     * part under the point; other codes, and touches outside, clear touching.
     */
    public void onTouch(int code, float x, float y) {
        if (x >= originX && x <= originX + itemWidth && y >= originY && y <= viewHeight) {
            scroller.onTouch(code, x, y);
        }

        // Each event starts with no touch and no drag, so a touch that misses every part leaves
        // dragAction 0 while touching stays true.
        touching = false;
        dragAction = 0;
        if (code == 1 || code == 2 || code == 3) {
            touching = true;
            if (x < originX || x > originX + itemWidth || y < originY || y > viewHeight) {
                touching = false;
                return;
            }

            int hitSprite = -1;
            for (int i = 0; i < visibleItems; i++) {
                int index = firstVisible + i;
                if (circular) {
                    index = index % itemCount;
                }

                if (index < itemCount) {
                    index = (ringStart + i) % visibleItems;
                    // Starts at slot 1, so a row's first sprite is never a hit here. Later matches
                    // overwrite earlier ones, so a label beats a sprite in the same row.
                    for (int j = 1; j < spritesPerItem; j++) {
                        int sprite = itemSprites[j + index * spritesPerItem];
                        if (SpritePool.containsPoint(sprite, x, y)) {
                            hitType = 0;
                            hitIndex = j;
                            hitSprite = sprite;
                        }
                    }

                    for (int j = 0; j < labelCount; j++) {
                        int sprite = items[j + index * labelCount].getBatchId();
                        if (SpritePool.containsPoint(sprite, x, y)) {
                            hitType = 1;
                            hitIndex = j;
                            hitSprite = sprite;
                        }
                    }

                    if (hitSprite != -1) {
                        // The first row with a hit wins and the scan stops.
                        eventId = firstVisible + i;
                        break;
                    }

                } else {
                    break;
                }
            }

            if (hitSprite == -1) {
                return;
            }
            dragAction = code;
            float spriteX = SpritePool.posX[hitSprite];
            float spriteY = SpritePool.posY[hitSprite];
            return;
        }

        touching = false;
        return;
    }

    /**
     * Returns the item whose row's first sprite contains the point, wrapped in circular mode, or
     * -1 when none does or the list ends first.
     */
    private int findItemAt(float x, float y) {
        for (int i = 0; i < visibleItems; i++) {
            int index = firstVisible + i;
            if (circular) {
                index = index % itemCount;
            }

            if (index < itemCount) {
                int slot = (ringStart + i) % visibleItems;
                int sprite = itemSprites[slot * spritesPerItem];
                if (SpritePool.containsPoint(sprite, x, y)) {
                    return index;
                }

            } else {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Moves by a relative amount and redoes the row mapping; needs itemHeight from initLayout.
     * E.g. offset 250 with 100-pixel rows gives firstVisible 2 and pixelShift -50.
     */
    public void scrollBy(float pixels) {
        scrollOffset += pixels;
        int totalHeight = itemHeight * itemCount;
        if (circular) {
            // Circular offsets wrap into [0, totalHeight); otherwise they clamp to the content
            // height minus the view height and then to 0, so a list shorter than the view stays
            // at 0.
            scrollOffset = ((scrollOffset % totalHeight) + totalHeight) % totalHeight;
        } else {
            if (scrollOffset > totalHeight - (viewHeight - originY)) {
                scrollOffset = totalHeight - (viewHeight - originY);
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }

        int offsetVal = (int) scrollOffset;
        int newFirst = offsetVal / itemHeight;
        pixelShift = -(offsetVal % itemHeight);
        if (newFirst == firstVisible) {
            updatePositions();
            return;
        }

        // Scrolling up rotates ringStart back so rows leaving the bottom are reused at the top,
        // and only the movedUp new rows are repainted. A jump of a full ring or more resets the
        // ring and repaints every row.
        if (firstVisible > newFirst) {
            int movedUp = firstVisible - newFirst;
            firstVisible = newFirst;
            if (movedUp < visibleItems) {
                ringStart = (ringStart + visibleItems - movedUp) % visibleItems;
            } else {
                movedUp = visibleItems;
                ringStart = 0;
            }

            for (int i = 0; i < movedUp; i++) {
                if (firstVisible + i < itemCount) {
                    showItem(firstVisible + i, true);
                }

            }
        } else {
            // Scrolling down rotates ringStart forward. With 9 rows, going from firstVisible 2 to
            // 3 turns ringStart 0 into 1, and slot 0, which held item 2, now shows item 11 as the
            // bottom row.
            int movedDown = newFirst - firstVisible;
            firstVisible = newFirst;
            if (movedDown < visibleItems) {
                ringStart = (ringStart + movedDown) % visibleItems;
            } else {
                movedDown = visibleItems;
                ringStart = 0;
            }

            if (!circular) {
                for (int i = visibleItems - movedDown; i < visibleItems; i++) {
                    int index = firstVisible + i;
                    if (index < itemCount) {
                        showItem(index, true);
                    }

                }
            } else {
                // Circular indices wrap past the last item back to the start.
                for (int i = visibleItems - movedDown; i < visibleItems; i++) {
                    int index = (firstVisible + i) % itemCount;
                    showItem(index, true);
                }
            }
        }

        updatePositions();
    }

    public void reset() {
    }
}
