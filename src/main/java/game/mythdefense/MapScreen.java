/*
 * Runs a paged reference screen with eleven modes chosen by selectedTab, each showing content in a
 * left area and text in a right panel panelWidth units wide. onLoaded cuts the frame and
 * background sprites into strips, centers the three slot groups, lays out a fifteen-entry list in
 * rows of three and sets the scroller's range, then opens mode 0 through refreshPanel. Each frame,
 * onUpdate copies the scroller position into scrollOffset, and drawScreen draws the background,
 * the current mode's content, the panel and then the frame on top. handleEvent turns taps into
 * selectItem calls in group modes or layoutPanel calls in the list mode, and navigation events
 * step the mode with wrap-around and call refreshPanel. unload releases the strip sprites that
 * onLoaded created.
 */
package game.mythdefense;

import android.graphics.Paint;
import android.graphics.Rect;
import app.input.EventQueue;
import game.engine.Codec;
import game.engine.GameState;
import game.engine.OffscreenBuffer;
import game.engine.SpritePool;
import game.engine.SpriteManager;
import game.engine.TimedButton;
import game.engine.TouchMover;

/**
 * Reference screen with paged tabs, a scrollable item list and item details.
 */
public class MapScreen extends SpriteManager {
	/**
	 * Width of the right panel in unscaled units. Panel x positions are written as surfaceWidth -
	 * (panelWidth - k) * scale, which puts a point k scaled units right of the panel's left edge:
	 * at surfaceWidth 800 and scale 1.5 the panel starts at 378.5, and k = 142 lands at 591.5.
	 */
	private static int panelWidth = 281;
	
	/**
	 * Modes 1 to 3 show slot groups 0 to 2 of groupSlots and groupDots, mode 5 shows the
	 * scrollable list, and mode 10 shows the stat markers over its page image.
	 */
	private static int modeFirst = 1;
	private static int modeSecond = 2;
	private static int modeThird = 3;
	private static int modeDetail = 5;
	private static int modeStats = 10;
	
	/**
	 * Mode numbers run from 0 to modeCount - 1, and both navigation directions in handleEvent wrap
	 * at these ends.
	 */
	private static int modeCount = 11;
	
	/**
	 * Eighteen x/y pairs, unscaled, relative to sprite slot 72's position and multiplied by the
	 * fitted page scale in drawSelection.
	 */
	private static final int[] statPositions = { 433, 220, 356, 190, 272, 231, 204, 224, 211, 160, 135, 180, 114, 233, 35, 221, 46, 175, 39, 119, 103, 55, 184, 42, 241, 58, 310, 89, 381, 38, 384, 103, 448, 60, 462, 133 };
	/**
	 * Sprite slots of the 22 group entries, indexed by the entry id in the first column of the row
	 * layouts.
	 */
	private static final int[] slotIds = { 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62 };
	/**
	 * Per mode, the sprite slot of the page image, or -1 for modes 1, 2, 3 and 5, which have no
	 * image and no label text.
	 */
	private static int[] tabIconIds = { 17, -1, -1, -1, 18, -1, 20, 16, 19, 15, 72 };
	
	/**
	 * Three string ids per mode (title, body, optional third line), so mode m reads entries m*3 to
	 * m*3+2. A -1 in the third column hides texts[2]. Rows for modes without an image are not
	 * read.
	 */
	private static int[] tabLabelIds = {
		232, 233, -1,
		-1, -1, -1,
		-1, -1, -1,
		-1, -1, -1,
		238, 239, 240,
		-1, -1, -1,
		241, 242, 243,
		244, 245, 246,
		247, 248, 249,
		250, 251, -1,
		252, 253, -1
	};
	
	/**
	 * Each row layout is a run of (entry id, x, y) triples in unscaled units. A holds 9 entries, B
	 * holds 9 and C holds 4, so together they cover ids 0 to 21 once each.
	 */
	private static final int[] rowLayoutC = { 20, 89, 332, 19, 89, 206, 18, 225, 81, 17, 89, 80 };
	private static final int[] rowLayoutB = { 16, 281, 71, 13, 24, 319, 12, 109, 319, 11, 68, 207, 10, 152, 71, 9, 194, 319, 8, 280, 319, 7, 236, 207, 21, 194, 430 };
	private static final int[] rowLayoutA = { 15, 145, 255, 14, 36, 255, 6, 145, 373, 5, 36, 373, 4, 269, 135, 3, 160, 135, 2, 269, 21, 1, 160, 21, 0, 36, 81 };
	/**
	 * Triples of (x, y, angle in degrees) for sprite 68, which drawSelection draws rotated by
	 * angle - 90 and shifted by the group's offset.
	 */
	private static final int[] dotLayoutA = { 74, 146, 90, 74, 286, 90, 64, 289, 0, 64, 408, 0, 174, 55, 0, 174, 169, 0, 100, 126, -45, 84, 106, 45 };
	private static final int[] dotLayoutB = { 163, 104, 0, 82, 240, 90, 130, 240, 90, 251, 240, 90, 298, 240, 90, 175, 129, 45, 180, 136, 135, 251, 350, 90 };
	private static final int[] dotLayoutC = { 134, 112, 0, 128, 117, 90, 128, 239, 90 };
	/**
	 * Index 0, 1 and 2 here belong to modes 1, 2 and 3. A slot group and its dot group share the
	 * same centering offset.
	 */
	private static final int[][] groupSlots = { rowLayoutA, rowLayoutB, rowLayoutC };
	private static final int[][] groupDots = { dotLayoutA, dotLayoutB, dotLayoutC };
	/**
	 * Sprite slots of the list entries. layoutPanel and entryAt also use these values as the
	 * entry index into the stats and string tables.
	 */
	private static final int[] slotIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
	// Per group x/y offsets that center the group in the free area
	private static int[] groupOffsets = null;
	
	/**
	 * Fitted scale of the mode 10 page image, set by refreshPanel, so the stat markers keep their
	 * place on the scaled image.
	 */
	private float scale = 1.0f;
	/**
	 * The seven layer arrays hold sprite ids made by SpritePool.splitGrid or splitStrips in
	 * onLoaded. They are drawn every frame and released and nulled in unload, so drawScreen and
	 * unload need onLoaded to have run first.
	 */
	private int[] backgroundLayers = null;
	private int[] sideLayers = null;
	private int[] topLayers = null;
	private int[] bottomLayers = null;
	private int[] leftLayers = null;
	private int[] rightLayers = null;
	private int[] edgeLayers = null;
	private int selectedTab = 0;
	/**
	 * Shared scratch rectangle for every hit test in this class; each test overwrites all four
	 * edges before reading it.
	 */
	private Rect hitRect = new Rect();
	/**
	 * Y of the last type 1 event in mode 5. A type 2 event counts as a tap only if it ends within
	 * 30 pixels of this.
	 */
	private int dragStartY = 0;
	/**
	 * Current vertical scroll of the list in pixels. drawSelection draws the list with a renderer
	 * offset of -scrollOffset, and entryAt subtracts it from its hit rectangles.
	 */
	private int scrollOffset = 0;
	/**
	 * Largest scroll offset, computed in onLoaded from the list's height, and passed to the
	 * scroller as its upper bound.
	 */
	private int maxScroll = 0;
	private TouchMover scroller = new TouchMover();
	/**
	 * Added to the panel's y positions and subtracted twice from the height available to the page
	 * image.
	 */
	private int topMargin = 0;
	/**
	 * Subtracted from the width available to the page image when refreshPanel fits it.
	 */
	private int panelOffset = 0;
	private Paint strokePaint = new Paint();
	
	public MapScreen() {
		new OffscreenBuffer();
		return;
	}
	
	/**
	 * Returns the uniform factor that fits sprite slot index inside targetWidth by targetHeight.
	 * It first fits the width, and if the scaled height is then too tall it fits the height
	 * instead. The result is capped at 1.2 times GameState.scale. Example: a 400x300 sprite in
	 * 500x300 gives 1.25, the height check lowers that to 1.0, and with GameState.scale 0.75 the
	 * cap gives 0.9.
	 */
	private float fitScale(int index, float targetWidth, float targetHeight) {
		float scaleWidth = targetWidth / SpritePool.width[this.spriteIds[index]];
		
		if (SpritePool.height[this.spriteIds[index]] * scaleWidth > targetHeight) {
			scaleWidth = targetHeight / SpritePool.height[this.spriteIds[index]];
		}
		
		if (scaleWidth > GameState.scale * 1.2f) {
			scaleWidth = GameState.scale * 1.2f;
		}
		
		return scaleWidth;
	}
	
	@Override
	public boolean onCommand(EventQueue.Event event) {
		return handleEvent(event);
	}
	
	/**
	 * Fills the right panel for list entry entry (0 to 14) in mode 5, or shows a placeholder for
	 * -1. It first hides sprites 22 to 33, texts 3 to 12 and sprites 21 and 70, so nothing from
	 * selectItem or from an earlier entry stays visible.
	 */
	public void layoutPanel(int entry) {
		for (int i = 22; i <= 33; i++) {
			SpritePool.visible[this.spriteIds[i]] = false;
		}
		
		texts[0].show();
		
		for (int i = 3; i <= 12; i++) {
			texts[i].visible = false;
		}
		
		setSpriteVisible(21, false);
		setSpriteVisible(70, false);
		
		if (entry == -1) {
			texts[0].setPosition(GameState.surfaceWidth - (panelWidth - 142) * GameState.scale, 167.0f * GameState.scale);
			texts[0].setText(Localization.getString(271));
			
			// Below scale 1.5 the placeholder gets string 272 appended to string 271.
			if (GameState.scale < 1.5f) {
				texts[0].setText(Localization.getString(271) + Localization.getString(272));
			}
			
			return;
		}
		
		// Sprite 70 is moved 23 by 35 scaled units up and left of the entry's sprite. Because
		// slotIndices is 0 to 14, entry also serves as that sprite's slot.
		SpritePool.visible[this.spriteIds[70]] = true;
		int spriteId = this.spriteIds[entry + 0];
		moveSprite(70, (int)(SpritePool.posX[spriteId] - (23.0f * GameState.scale)), (int)(SpritePool.posY[spriteId] - (35.0f * GameState.scale)));
		texts[0].setPosition(GameState.surfaceWidth - (panelWidth - 142) * GameState.scale, 38.0f * GameState.scale + topMargin);
		// Each entry owns two consecutive strings starting at 82, so entry 3 uses 88 for the title
		// and 89 for the body.
		texts[0].setText(Localization.getString((entry * 2) + 82));
		texts[3].setTextAttributes(20.0f * GameState.scale, -16777216, 0);
		texts[3].setPosition(GameState.surfaceWidth - (panelWidth - 22) * GameState.scale, 80.0f * GameState.scale + topMargin);
		texts[3].visible = true;
		texts[3].setText(Localization.getString((entry * 2) + 82 + 1));
		moveSprite(21, GameState.surfaceWidth - (panelWidth - 63) * GameState.scale, (int)(155.0f * GameState.scale) + topMargin);
		setSpriteVisible(21, true);
		boolean showHeal = false;
		
		// monsterStats holds 23 ints per entry. Field 0 is shown as a count, field 1 picks the
		// hint, and field 6 equal to 2 selects sprite 22 with string 275, while any other value
		// selects sprite 26 with string 276.
		if (MonsterManager.monsterStats[(entry * 23) + 6] == 2) {
			showHeal = true;
		}
		
		int count = MonsterManager.monsterStats[(entry * 23) + 0];
		int level = MonsterManager.monsterStats[(entry * 23) + 1];
		int descriptionId = 275;
		int iconId = 22;
		
		if (!showHeal) {
			descriptionId = 276;
			iconId = 26;
		}
		
		setSpriteVisible(22, showHeal);
		setSpriteVisible(26, !showHeal);
		
		int hintId;
		// Hint by level: 60 or less gives 277, 61 to 100 gives 278, and 101 or more gives 279.
		if (level > 100) hintId = 279;
		else if (level > 60 && level <= 100) hintId = 278;
		else hintId = 277;
		
		texts[4].setTextAttributes(20.0f * GameState.scale, -7468544, 0);
		texts[4].setPosition(GameState.surfaceWidth - (panelWidth - 22) * GameState.scale, (int)(198.0f * GameState.scale) + topMargin);
		texts[4].visible = true;
		texts[4].setText(String.format(Localization.getString(273), Integer.valueOf(count)));
		// Here the wrap width of texts[5] is set to 92, whereas selectItem sets it to 0. Each
		// caller sets it before use, because the two panels share this text.
		texts[5].setWrapWidth(92);
		texts[5].setPosition(GameState.surfaceWidth - (panelWidth - 22) * GameState.scale, (int)(230.0f * GameState.scale) + topMargin);
		texts[5].visible = true;
		texts[5].setText(Localization.getString(274));
		texts[6].setPosition(GameState.surfaceWidth - (panelWidth - 121) * GameState.scale, (int)(230.0f * GameState.scale) + topMargin);
		texts[6].visible = true;
		texts[6].setText(Localization.getString(descriptionId));
		moveSprite(iconId, GameState.surfaceWidth - (panelWidth - 82) * GameState.scale, (int)(210.0f * GameState.scale) + topMargin);
		texts[10].setPosition(GameState.surfaceWidth - (panelWidth - 22) * GameState.scale, (int)(262.0f * GameState.scale) + topMargin);
		texts[10].visible = true;
		texts[10].setText(Localization.getString(hintId));
		return;
	}
	
	/**
	 * Dispatches one input event by type and flags; several branches can apply to the same event.
	 * Nothing sets handled, so the method returns false for every event.
	 */
	public boolean handleEvent(EventQueue.Event event) {
		if (event.type == 8 && event.flags == 4) {
			SoundThrottle.instance.playSound(smpxg.mythdefense_free.R.raw.btn_press);
			GameManager.optionDialog.show(1);
		}
		
		// Event type 12 with flag 1 pauses the game and releases the codec; with flag 0 it clears
		// GameScreen.lastSelectedMode and switches to screen 1.
		if (event.type == 12 && event.flags == 1) {
			GameManager.onPause();
			Codec.release();
		}
		
		if (event.type == 12 && event.flags == 0) {
			GameScreen.lastSelectedMode = -1;
			GameManager.initializer.setScreen((byte)1);
		}
		
		boolean handled = false;
		
		if (event.type == 2) {
			// These x thresholds match the button positions set in drawScreen: offset 208 for
			// components[2], and 25 to 112 for components[1].
			if (event.x > GameState.surfaceWidth - (panelWidth - 208) * GameState.scale && event.y > GameState.surfaceHeight - 125.0f * GameState.scale) {
				((TimedButton)this.components[2]).press();
			}
			
			if (event.x > GameState.surfaceWidth - (panelWidth - 25) * GameState.scale && event.x < GameState.surfaceWidth - (panelWidth - 112) * GameState.scale && event.y > GameState.surfaceHeight - 125.0f * GameState.scale) {
				((TimedButton)this.components[1]).press();
			}
		}
		
		// In group modes a type 1 event on a slot selects it. In mode 5 it only records where a
		// possible drag began.
		if (event.type == 1) {
			if (selectedTab == modeFirst || selectedTab == modeSecond || selectedTab == modeThird) {
				int groupSlot = findGroupSlot(event.x, event.y);
				
				if (groupSlot != -1) {
					SoundThrottle.instance.playSound(smpxg.mythdefense_free.R.raw.btn_press);
					selectItem(groupSlot);
				}
			}
			
			if (selectedTab == modeDetail) {
				dragStartY = event.y;
			}
		}
		
		// In mode 5, every event inside the left content area goes to the scroller, the area being
		// the free space inset by 11 scaled units. At 800x480 and scale 1 that is x 11 to 519 and
		// y 11 to 469.
		if (selectedTab == modeDetail) {
			int touchWidth = (int)(GameState.surfaceWidth - (panelWidth + 11) * GameState.scale);
			float touchHeight = GameState.surfaceHeight;
			hitRect.left = (int)(11.0f * GameState.scale);
			hitRect.right = (int)(11.0f * GameState.scale + touchWidth);
			hitRect.top = (int)(11.0f * GameState.scale);
			hitRect.bottom = (int)(11.0f * GameState.scale) + (int)(touchHeight - 11.0f * GameState.scale * 2.0f);
			if (hitRect.contains(event.x, event.y)) {
				scroller.onTouch(event.type, event.x, event.y);
			}
		}
		
		// A type 2 event counts as a tap on the list only when it ends less than 30 raw pixels
		// from dragStartY, so a scroll gesture does not also select an entry.
		if (event.type == 2 && selectedTab == modeDetail && Math.abs(event.y - dragStartY) < 30) {
			int entry = entryAt(event.x, event.y);
			
			if (entry != -1) {
				SoundThrottle.instance.playSound(smpxg.mythdefense_free.R.raw.btn_press);
				layoutPanel(entry);
			}
		}
		
		// Type 10 is navigation. Flag 0 leaves for screen 1, flag 1 goes to the previous mode and
		// flag 2 to the next. Mode 0 backs up to 10 and mode 10 advances to 0, and both directions
		// rebuild the panel and log the page.
		if (event.type == 10) {
			SoundThrottle.instance.playSound(smpxg.mythdefense_free.R.raw.btn_press);
			
			if (event.flags == 0) {
				GameManager.initializer.setScreen((byte)1);
			}
			
			if (event.flags == 1) {
				if (selectedTab > 0) selectedTab--;
				else selectedTab = modeCount - 1;
				
				refreshPanel();
				AnalyticsTracker.logHelpPage();
			}
			
			if (event.flags == 2) {
				if (selectedTab < modeCount - 1) selectedTab++;
				else selectedTab = 0;
				
				refreshPanel();
				AnalyticsTracker.logHelpPage();
			}
		}
		
		return handled;
	}
	
	/**
	 * Draw order sets what overlaps what: background and panel base first, then the mode content,
	 * then the panel bar and panel text, then the frame strips and corners, and the three buttons
	 * last so nothing covers them.
	 */
	public void drawScreen() {
		int i;
		
		for (i = 0; i < backgroundLayers.length; i++) {
			SpritePool.draw(backgroundLayers[i]);
		}
		
		for (i = 0; i < sideLayers.length; i++) {
			SpritePool.draw(sideLayers[i]);
		}
		
		drawSelection();
		// Sprite 39 is stretched horizontally to exactly the panel width. For a 200-pixel sprite
		// at scale 1.5 the x factor is 421.5 / 200.
		setSpriteScale(39, (panelWidth * GameState.scale) / SpritePool.width[this.spriteIds[39]], 1.0f);
		placeSprite(39, GameState.surfaceWidth - (panelWidth - 7) * GameState.scale, GameState.surfaceHeight - 121.0f * GameState.scale);
		placeSprite(35, GameState.surfaceWidth - (panelWidth - 7) * GameState.scale, GameState.surfaceHeight - 96.0f * GameState.scale);
		drawPanel();
		
		for (i = 0; i < this.rightLayers.length; i++) {
			SpritePool.draw(this.rightLayers[i]);
		}
		
		for (i = 0; i < this.topLayers.length; i++) {
			SpritePool.draw(this.topLayers[i]);
		}
		
		for (i = 0; i < bottomLayers.length; i++) {
			SpritePool.draw(bottomLayers[i]);
		}
		
		for (i = 0; i < this.leftLayers.length; i++) {
			SpritePool.draw(this.leftLayers[i]);
		}
		
		for (i = 0; i < edgeLayers.length; i++) {
			SpritePool.draw(edgeLayers[i]);
		}
		
		// Sprite 63 is used as four corner pieces by switching frames before each placement:
		// frames 0 and 1 along the top edge, frames 2 and 3 along the bottom edge 24 scaled units
		// up.
		SpritePool.setFrame(spriteIds[63], 0);
		placeSprite(63, 0.0f, -2.0f * GameState.scale);
		placeSprite(63, GameState.surfaceWidth - (panelWidth - 2) * GameState.scale, -2.0f * GameState.scale);
		SpritePool.setFrame(spriteIds[63], 1);
		placeSprite(63, GameState.surfaceWidth - (panelWidth - 233) * GameState.scale, -2.0f * GameState.scale);
		SpritePool.setFrame(spriteIds[63], 2);
		placeSprite(63, 0.0f, GameState.surfaceHeight - GameState.scale * 24.0f);
		placeSprite(63, GameState.surfaceWidth - (panelWidth - 2) * GameState.scale, GameState.surfaceHeight - GameState.scale * 24.0f);
		SpritePool.setFrame(spriteIds[63], 3);
		placeSprite(63, GameState.surfaceWidth - (panelWidth - 233) * GameState.scale, GameState.surfaceHeight - GameState.scale * 24.0f);
		// Button positions are recomputed each frame from the surface size. They must stay in step
		// with the x and y thresholds that handleEvent tests.
		SpritePool.posX[components[1].getIndex()] = GameState.surfaceWidth - (panelWidth - 25) * GameState.scale;
		SpritePool.posY[components[1].getIndex()] = GameState.surfaceHeight - 79.0f * GameState.scale;
		SpritePool.posX[components[2].getIndex()] = GameState.surfaceWidth - (panelWidth - 208) * GameState.scale;
		SpritePool.posY[components[2].getIndex()] = GameState.surfaceHeight - 79.0f * GameState.scale;
		SpritePool.posX[components[0].getIndex()] = GameState.surfaceWidth - (panelWidth - 112) * GameState.scale;
		SpritePool.posY[components[0].getIndex()] = GameState.surfaceHeight - 81.0f * GameState.scale;
		components[0].draw();
		components[1].draw();
		components[2].draw();
		return;
	}
	
	/**
	 * Draws the left-area content of the current mode: the page image when one exists, the group's
	 * dots and slots in modes 1 to 3, the scrolled list in mode 5, and the stat markers in mode
	 * 10.
	 */
	public void drawSelection() {
		int i;
		
		if (tabIconIds[selectedTab] != -1) {
			SpritePool.draw(this.spriteIds[tabIconIds[selectedTab]]);
		}
		
		if (selectedTab == modeFirst || selectedTab == modeSecond || selectedTab == modeThird) {
			int groupIndex = -1;
			
			if (selectedTab == modeFirst) groupIndex = 0;
			if (selectedTab == modeSecond) groupIndex = 1;
			if (selectedTab == modeThird) groupIndex = 2;
			
			// The dot sprite is rotated by angle - 90. An angle of 90 shifts it left by the
			// sprite's width, and an angle of 0 shifts it down by that width, using width for the
			// rotated extent.
			for (i = 0; i < groupDots[groupIndex].length / 3; i++) {
				setSpriteRotation(68, groupDots[groupIndex][(i * 3) + 2] - 90);
				
				int offsetX = 0;
				int offsetY = 0;
				
				if (groupDots[groupIndex][(i * 3) + 2] == 90) offsetX = -(int)SpritePool.width[this.spriteIds[68]];
				if (groupDots[groupIndex][(i * 3) + 2] == 0) offsetY = (int)SpritePool.width[this.spriteIds[68]];
				
				moveSprite(68,
					groupDots[groupIndex][(i * 3) + 0] * GameState.scale + groupOffsets[groupIndex * 2] + offsetX,
					groupDots[groupIndex][(i * 3) + 1] * GameState.scale + groupOffsets[groupIndex * 2 + 1] + offsetY);
				
				SpritePool.draw(this.spriteIds[68]);
			}
			
			// The selection marker placed by selectItem is drawn before the slots, so the slots
			// draw over it.
			SpritePool.draw(this.spriteIds[69]);
			
			// Sprite 40 is placed 8 scaled units up and left of each slot before the slot sprite
			// is drawn.
			for (i = 0; i < groupSlots[groupIndex].length / 3; i++) {
				int slotSpriteId = this.spriteIds[slotIds[groupSlots[groupIndex][(i * 3) + 0]]];
				placeSprite(40,
					(int)(SpritePool.posX[slotSpriteId] - 8.0f * GameState.scale),
					(int)(SpritePool.posY[slotSpriteId] - 8.0f * GameState.scale));
				
				SpritePool.draw(slotSpriteId);
			}
		}
		
		if (selectedTab == modeDetail) {
			// The save/restore pair confines the scroll offset to the list, so the panel and frame
			// drawn afterward do not move.
			GameState.renderer.saveTransform();
			GameState.renderer.offsetY = -scrollOffset;
			GameState.renderer.reapply();
			SpritePool.draw(this.spriteIds[70]);
			
			for (i = 0; i < slotIndices.length; i++) {
				int slotSpriteId = this.spriteIds[slotIndices[i] + 0];
				placeSprite(34,
					(int)(SpritePool.posX[slotSpriteId] - 16.0f * GameState.scale),
					(int)(SpritePool.posY[slotSpriteId] - 28.0f * GameState.scale));
				
				SpritePool.draw(slotSpriteId);
			}
			
			GameState.renderer.restoreTransform();
		}
		
		if (selectedTab == modeStats) {
			// Markers 0 to 8 use sprite slot 73, marker 9 uses 75, and markers 10 to 17 use 74.
			for (i = 0; i < statPositions.length / 2; i++) {
				int statFrame = 73;
				if (i > 9) statFrame = 74;
				if (i == 9) statFrame = 75;
				
				placeSprite(statFrame,
					(int)(SpritePool.posX[this.spriteIds[72]] + statPositions[i * 2] * scale),
					(int)(SpritePool.posY[this.spriteIds[72]] + statPositions[i * 2 + 1] * scale));
			}
		}
		
		return;
	}
	
	/**
	 * Draws the panel content of the current mode. Which sprites and texts appear there, and
	 * where, is set earlier by refreshPanel, selectItem or layoutPanel.
	 */
	public void drawPanel() {
		int i;
		
		if (tabIconIds[selectedTab] != -1) {
			texts[0].show();
			texts[1].show();
			if (tabLabelIds[selectedTab * 3 + 2] != -1) {
				texts[2].show();
			}
			SpritePool.draw(this.spriteIds[21]);
		}
		
		if (selectedTab == modeFirst || selectedTab == modeSecond || selectedTab == modeThird) {
			for (i = 22; i <= 33; i++) {
				SpritePool.draw(this.spriteIds[i]);
			}
			
			texts[0].show();
			
			for (i = 3; i <= 12; i++) {
				texts[i].show();
			}
			
			SpritePool.draw(this.spriteIds[21]);
		}
		
		if (selectedTab == modeDetail) {
			SpritePool.draw(this.spriteIds[22]);
			SpritePool.draw(this.spriteIds[26]);
			texts[0].show();
			
			for (i = 3; i <= 10; i++) {
				texts[i].show();
			}
			
			SpritePool.draw(this.spriteIds[21]);
		}
		
		return;
	}
	
	/**
	 * Rebuilds the panel and left area after a mode change. It is called from onLoaded and from
	 * navigation in handleEvent.
	 */
	public void refreshPanel() {
		int nextY;
		
		if (tabIconIds[selectedTab] != -1) {
			texts[0].setPosition(GameState.surfaceWidth - (panelWidth - 142) * GameState.scale, 38.0f * GameState.scale + topMargin);
			texts[0].setText(Localization.getString(tabLabelIds[selectedTab * 3]));
			texts[1].setPosition(GameState.surfaceWidth - (panelWidth - 25) * GameState.scale, 75.0f * GameState.scale + topMargin);
			texts[1].setText(Localization.getString(tabLabelIds[selectedTab * 3 + 1]));
			// The separator (sprite 21) goes 10 scaled units below the bottom of the body text, so
			// it follows however many lines the body wraps to.
			nextY = (int)((int)SpritePool.posY[texts[1].getSpriteId()] + (int)SpritePool.height[texts[1].getSpriteId()] + 10.0f * GameState.scale);
			setSpriteVisible(21, true);
			moveSprite(21, GameState.surfaceWidth - (panelWidth - 63) * GameState.scale, nextY);
			
			if (tabLabelIds[selectedTab * 3 + 2] != -1) {
				nextY = (int)(nextY + SpritePool.height[this.spriteIds[21]] + 6.0f * GameState.scale);
				texts[2].setText(Localization.getString(tabLabelIds[selectedTab * 3 + 2]));
				// The third line is first set at the origin so its line height can be read, and
				// that height is then added to its final y.
				texts[2].setPosition(0.0f, 0.0f);
				int lineHeight = texts[2].getLineHeight();
				texts[2].setPosition(GameState.surfaceWidth - (panelWidth - 25) * GameState.scale, nextY + lineHeight + topMargin);
			}
			
			int availW = (int)(GameState.surfaceWidth - (panelWidth + 11) * GameState.scale);
			int availH = (int)(GameState.surfaceHeight - 11.0f * GameState.scale * 2.0f);
			// The page image is fitted into the free left area and centered there. Example: availW
			// 508 with a 400-wide draw gives x = 11 * scale + 54.
			float iconScale = fitScale(tabIconIds[selectedTab], availW - panelOffset, availH - topMargin * 2);
			int drawW = (int)(SpritePool.width[this.spriteIds[tabIconIds[selectedTab]]] * iconScale);
			int drawH = (int)(SpritePool.height[this.spriteIds[tabIconIds[selectedTab]]] * iconScale);
			setSpriteScale(tabIconIds[selectedTab], iconScale, iconScale);
			moveSprite(tabIconIds[selectedTab], 11.0f * GameState.scale + (availW - drawW) / 2, (availH - drawH) / 2 + 11);
			
			if (selectedTab == modeStats) {
				this.scale = iconScale;
			}
		}
		
		// In group modes no slot is selected after a mode change, so selectItem(-1) puts up the
		// placeholder text.
		if (selectedTab == modeFirst || selectedTab == modeSecond || selectedTab == modeThird) {
			selectItem(-1);
		}
		
		// Mode 5 starts at the top of the list with the scroller reset and the placeholder panel.
		if (selectedTab == modeDetail) {
			scrollOffset = 0;
			scroller.reset();
			layoutPanel(-1);
		}
		
		return;
	}

	@Override
	public void onUpdate(float deltaTime) {
		scroller.update(deltaTime);
		
		// scrollOffset is copied only while the scroller reports movement. saveAnchor runs after
		// the read, so the next update measures from this frame.
		if (scroller.dy != 0.0f) {
			scrollOffset = (int)scroller.y;
		}
		
		scroller.saveAnchor();
	}
	
	@Override
	public void onDraw() {
		drawScreen();
		// drawScreen runs first, then limitFrameRate(40) is called.
		limitFrameRate(40);
	}
	
	@Override
	public void onLoaded() {
		// The background fills the free area left of the panel, and sprite 67 fills the panel. The
		// strips are placed along the top (3 scaled units above the edge), the bottom (11 scaled
		// units above it), the left edge, the panel's left edge and 11 scaled units in from the
		// right edge.
		backgroundLayers = SpritePool.splitGrid(this.spriteIds[71], 0, 0, GameState.surfaceWidth - (int)(panelWidth * GameState.scale), GameState.surfaceHeight, false);
		sideLayers = SpritePool.splitGrid(this.spriteIds[67], GameState.surfaceWidth - (int)(panelWidth * GameState.scale), 0, (int)(panelWidth * GameState.scale), GameState.surfaceHeight, false);
		topLayers = SpritePool.splitStrips(this.spriteIds[64], 0, (int)(-3.0f * GameState.scale), GameState.surfaceWidth, false, false);
		bottomLayers = SpritePool.splitStrips(this.spriteIds[64], 0, GameState.surfaceHeight - (int)(11.0f * GameState.scale), GameState.surfaceWidth, false, false);
		leftLayers = SpritePool.splitStrips(this.spriteIds[65], (int)(-2.0f * GameState.scale), 0, GameState.surfaceHeight, true, false);
		rightLayers = SpritePool.splitStrips(this.spriteIds[66], GameState.surfaceWidth - (int)(panelWidth * GameState.scale), 0, GameState.surfaceHeight, true, false);
		edgeLayers = SpritePool.splitStrips(this.spriteIds[66], GameState.surfaceWidth - (int)(11.0f * GameState.scale), 0, GameState.surfaceHeight, true, false);
		strokePaint.setColor(-16711936);
		strokePaint.setStyle(Paint.Style.STROKE);
		groupOffsets = new int[6];
		
		// The free area is the surface minus the panel and an 11-scaled-unit margin on the left,
		// top and bottom.
		int availW = (int)(GameState.surfaceWidth - (panelWidth + 11) * GameState.scale);
		int availH = (int)(GameState.surfaceHeight - 11.0f * GameState.scale * 2.0f);
		
		// For each group, this finds the bounding box of its scaled slot positions plus sprite
		// sizes and stores the x/y shift that centers that box in the free area. Example at scale
		// 1: minX 36, maxX 400 and availW 508 give (508 - 364) / 2 + 11 - 36 = 47. The 10000 and
		// -1 starts assume coordinates fall between them.
		for (int group = 0; group < groupSlots.length; group++) {
			int maxX = -1;
			int minX = 10000;
			int maxY = -1;
			int minY = 10000;
			
			for (int slot = 0; slot < groupSlots[group].length / 3; slot++) {
				int spriteId = this.spriteIds[slotIds[groupSlots[group][(slot * 3) + 0]]];
				
				if (groupSlots[group][(slot * 3) + 1] * GameState.scale < minX) {
					minX = (int)(groupSlots[group][(slot * 3) + 1] * GameState.scale);
				}
				
				if (groupSlots[group][(slot * 3) + 1] * GameState.scale + SpritePool.width[spriteId] > maxX) {
					maxX = (int)(groupSlots[group][(slot * 3) + 1] * GameState.scale + SpritePool.width[spriteId]);
				}
				
				if (groupSlots[group][(slot * 3) + 2] * GameState.scale < minY) {
					minY = (int)(groupSlots[group][(slot * 3) + 2] * GameState.scale);
				}
				
				if (groupSlots[group][(slot * 3) + 2] * GameState.scale + SpritePool.height[spriteId] > maxY) {
					maxY = (int)(groupSlots[group][(slot * 3) + 2] * GameState.scale + (int)SpritePool.height[spriteId]);
				}
			}
			
			groupOffsets[group * 2 + 0] = (availW - (maxX - minX)) / 2 + (int)(11.0f * GameState.scale) - minX;
			groupOffsets[group * 2 + 1] = (availH - (maxY - minY)) / 2 + (int)(11.0f * GameState.scale) - minY;
			
			for (int i = 0; i < groupSlots[group].length / 3; i++) {
				moveSprite(slotIds[groupSlots[group][(i * 3) + 0]],
					groupSlots[group][(i * 3) + 1] * GameState.scale + groupOffsets[group * 2 + 0],
					groupSlots[group][(i * 3) + 2] * GameState.scale + groupOffsets[group * 2 + 1]);
			}
		}
		
		// List cells use sprite 34's width as column width and sprite 70's height as row height.
		int slotW = (int)SpritePool.width[this.spriteIds[34]];
		int slotH = (int)SpritePool.height[this.spriteIds[70]];
		int contentW = (int)(availW - 18.0f * GameState.scale);
		// The gap between the three columns is capped at 60 pixels, and startX centers the three
		// columns and two gaps, plus 20 scaled units. Example at scale 1 with slotW 100: contentW
		// 490, gap 60, startX 35 + 20 = 55. If the columns don't fit, the centering term clamps at
		// 0.
		int horizGap = Math.min((contentW - 3 * slotW) / 2, 60);
		int startX = (int)(Math.max(0, (contentW - (horizGap * 2 + 3 * slotW)) / 2) + 20.0f * GameState.scale);
		int startY = (int)(31.0f * GameState.scale);
		int row = -1;
		int col = 0;
		
		// Lay out the list in rows of three
		for (int i = 0; i < slotIndices.length; i++) {
			if (i % 3 == 0) {
				row++;
				col = 0;
			}
			
			moveSprite(slotIndices[i] + 0, startX + col + 16.0f * GameState.scale, row * slotH + startY + 35.0f * GameState.scale);
			col += slotW + horizGap;
		}
		
		scrollOffset = 0;
		// The scroll range is how far the last row's bottom passes availH, or 0 if it doesn't.
		// With 15 entries there are five rows; startY 31, slotH 120 and availH 458 give 31 + 600 -
		// 458 = 173.
		maxScroll = (int)Math.max(startY + slotH * (row + 1.0f) - availH, 0.0f);
		scroller.reset();
		scroller.setBounds(0.0f, maxScroll);
		scroller.setFriction(0.5f);
		selectedTab = 0;
		refreshPanel();
		GameState.textureStore.reset();
		SoundThrottle.instance.startLoop(smpxg.mythdefense_free.R.raw.smus_t1, true);
	}
	
	/**
	 * Returns the entry id of the first slot, in layout order, whose rectangle padded by 8 pixels
	 * on each side holds the point. It returns -1 outside modes 1 to 3 or when no slot is hit, and
	 * where padded slots overlap, the earlier triple wins.
	 */
	private int findGroupSlot(int x, int y) {
		int groupIndex = -1;
		if (selectedTab == modeFirst) groupIndex = 0;
		if (selectedTab == modeSecond) groupIndex = 1;
		if (selectedTab == modeThird) groupIndex = 2;
		
		if (groupIndex == -1) {
			return -1;
		} else {
			for (int slot = 0; slot < groupSlots[groupIndex].length / 3; slot++) {
				int spriteId = this.spriteIds[slotIds[groupSlots[groupIndex][(slot * 3) + 0]]];
				hitRect.left = (int)(SpritePool.posX[spriteId] - 8.0f);
				hitRect.right = (int)(SpritePool.posX[spriteId] + SpritePool.width[spriteId] + 8.0f);
				hitRect.top = (int)(SpritePool.posY[spriteId] - 8.0f);
				hitRect.bottom = (int)(SpritePool.posY[spriteId] + SpritePool.height[spriteId] + 8.0f);
				
				if (hitRect.contains(x, y)) {
					return groupSlots[groupIndex][(slot * 3) + 0];
				}
			}
			
			return -1;
		}
	}
	
	/**
	 * Returns the list entry under the point, or -1. The list sprites keep their unscrolled
	 * positions, so each hit rectangle, padded 16 pixels sideways and 28 vertically, is moved up
	 * by scrollOffset to match what is drawn.
	 */
	private int entryAt(int x, int y) {
		SpritePool.draw(this.spriteIds[70]);
		
		for (int slot = 0; slot < slotIndices.length; slot++) {
			int spriteId = this.spriteIds[slotIndices[slot] + 0];
			hitRect.left = (int)(SpritePool.posX[spriteId] - 16.0f);
			hitRect.right = (int)(SpritePool.posX[spriteId] + SpritePool.width[spriteId] + 16.0f);
			hitRect.top = (int)(SpritePool.posY[spriteId] - 28.0f) - scrollOffset;
			hitRect.bottom = (int)(SpritePool.posY[spriteId] + SpritePool.height[spriteId] + 28.0f) - scrollOffset;
			if (hitRect.contains(x, y)) {
				return slotIndices[slot];
			}
		}
		
		return -1;
	}
	
	/**
	 * Fills the right panel for group entry slotIndex (0 to 21), or shows placeholder string 254
	 * for -1. It hides sprites 22 to 33, texts 3 to 12 and the markers first, then shows only what
	 * this entry needs.
	 */
	public void selectItem(int slotIndex) {
		// Entries above 20 skip three rows in the stats and text tables
		int textOffset = slotIndex;
		// Only entry 21 is shifted. It becomes row 24 and uses strings 80 and 81, while entry 5
		// uses row 5 and strings 42 and 43.
		if (slotIndex > 20) textOffset = slotIndex + 3;
		
		for (int i = 22; i <= 33; i++) {
			SpritePool.visible[this.spriteIds[i]] = false;
		}
		
		texts[0].show();
		
		for (int i = 3; i <= 12; i++) {
			texts[i].visible = false;
		}
		
		setSpriteVisible(21, false);
		setSpriteVisible(69, false);
		
		if (textOffset == -1) {
			texts[0].setPosition(GameState.surfaceWidth - (panelWidth - 142) * GameState.scale, 187.0f * GameState.scale);
			texts[0].setText(Localization.getString(254));
		} else {
			SpritePool.visible[this.spriteIds[69]] = true;
			int spriteId;
			// Shifted rows undo the shift of 3 to find their slot, so row 24 maps back to
			// slotIds[21].
			if (textOffset > 20) {
				spriteId = this.spriteIds[slotIds[textOffset - 3]];
			} else {
				spriteId = this.spriteIds[slotIds[textOffset]];
			}
			
			moveSprite(69, (int)(SpritePool.posX[spriteId] - 15.0f * GameState.scale), (int)(SpritePool.posY[spriteId] - 15.0f * GameState.scale));
			texts[0].setPosition(GameState.surfaceWidth - (panelWidth - 142) * GameState.scale, 38.0f * GameState.scale + topMargin);
			texts[0].setText(Localization.getString(textOffset * 2 + 32));
			texts[3].setTextAttributes(19.0f * GameState.scale, -16777216, 1);
			texts[3].setPosition(GameState.surfaceWidth - (panelWidth - 142) * GameState.scale, 62.0f * GameState.scale + topMargin);
			texts[3].visible = true;
			texts[3].setText(Localization.getString(textOffset * 2 + 32 + 1));
			
			int currentY = (int)(5.0f * GameState.scale) + topMargin;
			int iconId = 24;
			// AnimationTimes.rawTimes holds 39 ints per row. When field 0 is positive it is shown
			// through string 255 with icon 24. When it is zero, icon 32 is used and field 4 is
			// shown through string 256 divided by 100, so 250 becomes 2.5.
			if (AnimationTimes.rawTimes[textOffset * 39 + 0] == 0) iconId = 32;
			moveSprite(iconId, GameState.surfaceWidth - (panelWidth - 26) * GameState.scale, currentY + 112.0f * GameState.scale);
			setSpriteVisible(iconId, true);
			moveSprite(33, GameState.surfaceWidth - (panelWidth - 26) * GameState.scale, currentY + 142.0f * GameState.scale);
			setSpriteVisible(33, true);
			moveSprite(30, GameState.surfaceWidth - (panelWidth - 26) * GameState.scale, currentY + 172.0f * GameState.scale);
			setSpriteVisible(30, true);
			
			if (AnimationTimes.rawTimes[textOffset * 39 + 0] > 0) {
				texts[4].setTextAttributes(19.0f * GameState.scale, -7468544, 0);
			} else {
				texts[4].setTextAttributes(19.0f * GameState.scale, -16760946, 0);
			}
			
			texts[4].setPosition(GameState.surfaceWidth - (panelWidth - 60) * GameState.scale, currentY + 133.0f * GameState.scale);
			texts[4].visible = true;
			
			if (AnimationTimes.rawTimes[textOffset * 39 + 0] > 0) {
				texts[4].setText(String.format(Localization.getString(255), Integer.valueOf(AnimationTimes.rawTimes[textOffset * 39 + 0])));
			} else {
				texts[4].setText(String.format(Localization.getString(256), Float.valueOf(AnimationTimes.rawTimes[textOffset * 39 + 4] / 100.0f)));
			}
			
			texts[5].setWrapWidth(0);
			texts[5].setPosition(GameState.surfaceWidth - (panelWidth - 60) * GameState.scale, currentY + 165.0f * GameState.scale);
			texts[5].visible = true;
			
			// The rate is 6000 divided by field 12 in integer math, so 40 gives 150. Zero or a
			// negative value shows string 267 instead, which also keeps the division away from
			// zero.
			if (AnimationTimes.rawTimes[textOffset * 39 + 12] > 0) {
				int attackRate = 6000 / AnimationTimes.rawTimes[textOffset * 39 + 12];
				texts[5].setText(String.format(Localization.getString(257), Integer.valueOf(attackRate)));
			} else {
				texts[5].setText(Localization.getString(267));
			}
			
			texts[6].setPosition(GameState.surfaceWidth - (panelWidth - 60) * GameState.scale, currentY + 192.0f * GameState.scale);
			texts[6].visible = true;
			// Field 1 is shown divided by 5 in integer math, so 1000 becomes 200.
			int maxHealth = AnimationTimes.rawTimes[textOffset * 39 + 1] / 5;
			texts[6].setText(String.format(Localization.getString(258), Integer.valueOf(maxHealth)));
			// Field 2 sets both flags: 1 gives the area type only, 2 gives the ranged type only, 3
			// gives both, and 0 or any other value gives neither.
			boolean rangedAttack = AnimationTimes.rawTimes[textOffset * 39 + 2] == 2 || AnimationTimes.rawTimes[textOffset * 39 + 2] == 3;
			boolean aoeAttack = AnimationTimes.rawTimes[textOffset * 39 + 2] == 1 || AnimationTimes.rawTimes[textOffset * 39 + 2] == 3;
			String attackTypeText;
			int attackIconId;
			if (rangedAttack) {
				attackTypeText = Localization.getString(260);
				attackIconId = 22;
			} else {
				attackIconId = 28;
				attackTypeText = Localization.getString(259);
			}
			
			String targetTypeText;
			int targetIconId;
			if (aoeAttack) {
				targetTypeText = Localization.getString(262);
				targetIconId = 26;
			} else {
				targetIconId = 29;
				targetTypeText = Localization.getString(261);
			}
			
			moveSprite(attackIconId, GameState.surfaceWidth - (panelWidth - 26) * GameState.scale, currentY + 208.0f * GameState.scale);
			setSpriteVisible(attackIconId, true);
			moveSprite(targetIconId, GameState.surfaceWidth - (panelWidth - 30 - 26) * GameState.scale, currentY + 208.0f * GameState.scale);
			setSpriteVisible(targetIconId, true);
			texts[8].setPosition(GameState.surfaceWidth - (panelWidth - 65 - 26) * GameState.scale, currentY + 221.0f * GameState.scale);
			texts[8].visible = true;
			texts[8].setText(attackTypeText);
			texts[9].setPosition(GameState.surfaceWidth - (panelWidth - 65 - 26) * GameState.scale, currentY + 240.0f * GameState.scale);
			texts[9].visible = true;
			texts[9].setText(targetTypeText);
			moveSprite(21, GameState.surfaceWidth - (panelWidth - 63) * GameState.scale, currentY + 253.0f * GameState.scale);
			setSpriteVisible(21, true);
			boolean needsSlow = AnimationTimes.rawTimes[textOffset * 39 + 7] == 2 && AnimationTimes.rawTimes[textOffset * 39 + 5] > 0;
			// The four abilities are field 3 positive, field 18 positive, field 7 equal to 2 with
			// field 5 positive, and field 17 positive. Each one present stacks 30 scaled units
			// below the last, starting at 266. Only texts 10 to 12 are used, so at most three are
			// shown, and with all four set the last is left out.
			boolean[] abilityFlags = {
				AnimationTimes.rawTimes[textOffset * 39 + 3] > 0,
				AnimationTimes.rawTimes[textOffset * 39 + 18] > 0,
				needsSlow,
				AnimationTimes.rawTimes[textOffset * 39 + 17] > 0
			};
			int[] abilityNameIds = {263, 264, 265, 266};
			int[] abilityIconIds = {31, 23, 25, 27};
			int abilityY = 0;
			int currentTextIndex = 10;
			
			for (int i = 0; i < abilityFlags.length; i++) {
				if (currentTextIndex <= 12 && abilityFlags[i]) {
					moveSprite(abilityIconIds[i], GameState.surfaceWidth - (panelWidth - 26) * GameState.scale, currentY + (abilityY + 266) * GameState.scale);
					setSpriteVisible(abilityIconIds[i], true);
					texts[currentTextIndex].setPosition(GameState.surfaceWidth - (panelWidth - 60) * GameState.scale, currentY + (abilityY + 266 + 22) * GameState.scale);
					texts[currentTextIndex].visible = true;
					texts[currentTextIndex].setText(Localization.getString(abilityNameIds[i]));
					abilityY += 30;
					currentTextIndex++;
				}
			}
			
			texts[7].setPosition(GameState.surfaceWidth - (panelWidth - 22) * GameState.scale, currentY + 104.0f * GameState.scale);
			texts[7].visible = true;
			// Field 19 values 0, 1 and 2 select strings 270, 268 and 269. Any other value passes 0
			// to Localization.getString.
			int quoteId = 0;
			if (AnimationTimes.rawTimes[textOffset * 39 + 19] == 0) quoteId = 270;
			if (AnimationTimes.rawTimes[textOffset * 39 + 19] == 1) quoteId = 268;
			if (AnimationTimes.rawTimes[textOffset * 39 + 19] == 2) quoteId = 269;
			texts[7].setText(Localization.getString(quoteId));
		}
		
		return;
	}

	@Override
	public void unload() {
		int i;
		
		for (i = 0; i < backgroundLayers.length; i++) {
			SpritePool.release(backgroundLayers[i]);
		}
		
		for (i = 0; i < sideLayers.length; i++) {
			SpritePool.release(sideLayers[i]);
		}
		
		for (i = 0; i < this.rightLayers.length; i++) {
			SpritePool.release(this.rightLayers[i]);
		}
		
		for (i = 0; i < this.topLayers.length; i++) {
			SpritePool.release(this.topLayers[i]);
		}
		
		for (i = 0; i < bottomLayers.length; i++) {
			SpritePool.release(bottomLayers[i]);
		}
		
		for (i = 0; i < this.leftLayers.length; i++) {
			SpritePool.release(this.leftLayers[i]);
		}
		
		for (i = 0; i < edgeLayers.length; i++) {
			SpritePool.release(edgeLayers[i]);
		}
		
		backgroundLayers = null;
		sideLayers = null;
		this.leftLayers = null;
		this.rightLayers = null;
		edgeLayers = null;
		this.topLayers = null;
		bottomLayers = null;
		super.unload();
	}
}
