package game.engine;

import android.content.res.AssetManager;
import android.graphics.Point;

public class TextLabel
{
	public boolean visible = true;
	private float x = 0.0f, y = 0.0f;

	private int width = 0, height = 0;
	private int fixedWidth = 0, fixedHeight = 0;
	private int drawMode = 0;
	private int filter = 0;
	private int color = 0XFFFFFFFF;
	private OffscreenBuffer sprite = null;

	private Label layout = new Label();
	private int lineCount = 0;
	private boolean laidOut = false;

	// Anchor the label's text box to the label's position
	private void applyLayout()
	{
		int spriteId = sprite.getBatchId();

		// Layout is only written into the pool for a sprite that holds a batch slot; -1 means
		// none, and the label's own fields stay as they were.
		if (spriteId == -1)
			return;

		// The vertical offset grows by one unit per laid-out line on top of the padding.
		layout.offsetY = layout.padding + lineCount;

		SpritePool.posY[spriteId] = this.y - layout.offsetY;
		SpritePool.setColor(spriteId, color);

		switch (layout.getAnchor())
		{
		case 0: // left
			layout.offsetX = layout.padding;
			SpritePool.posX[spriteId] = this.x - layout.offsetX;
			break;
		case 1: // center
			layout.offsetX = width / 2;
			SpritePool.posX[spriteId] = this.x - layout.offsetX;
			break;
		case 2: // right
			layout.offsetX = width - layout.padding;
			SpritePool.posX[spriteId] = this.x - layout.offsetX;
			break;
		}

		// computeOffsets may change offsetX, so the pivot is read after it. If offsetX stays put,
		// a centred 120-wide label at x ends with posX = x - 60 + 60 = x and pivot 60.
		layout.computeOffsets();

		SpritePool.pivotX[spriteId] = layout.offsetX;
		SpritePool.posX[spriteId] += SpritePool.pivotX[spriteId];

		SpritePool.notifyChanged(spriteId);
	}

	/**
	 * Returns the X position of the text box
	 */
	public float getX()
	{
		return x;
	}

	/**
	 * Returns the Y position of the text box
	 */
	public float getY()
	{
		return y;
	}

	/**
	 * Returns the sprite ID
	 */
	public int getSpriteId()
	{
		return sprite.getBatchId();
	}

	/**
	 * Returns the height of a line
	 */
	public int getLineHeight()
	{
		return layout.padding + (int) layout.getPaint().getFontSpacing();
	}

	/**
	 * Sets the filtering mode for the label
	 */
	public void setFilter(int filter)
	{
		this.filter = filter;
		if (sprite.getBatchId() != -1)
			SpritePool.blendFlags[sprite.getBatchId()] = filter;
	}

	public void show()
	{
		if (sprite.getBatchId() != -1 && visible)
			SpritePool.draw(sprite.getBatchId());
	}

	public void setColor(int color)
	{
		this.color = color;
		if (sprite.getBatchId() != -1)
			SpritePool.setColor(sprite.getBatchId(), color);
	}

	/**
	 * Returns the measured width of the text
	 */
	public float getTextWidth()
	{
		return layout.measureWidth();
	}

	/**
	 * This resets the sprite
	 */
	public void resetSprite()
	{
		sprite.release();
	}

	/**
	 * Sets the text attributes
	 * @param newSize Font size
	 * @param newColor Text colour (ARGB)
	 * @param newAlign Alignment: 0 left, 1 centre, 2 right
	 */
	public void setTextAttributes(float newSize, int newColor, int newAlign)
	{
		layout.setAlignment(newAlign);
		layout.setColor(newColor);
		layout.setTextSize(newSize);
	}

	public void setText(String newText)
	{
		setText(newText, true);
	}

	/**
	 * Sets the text of the label
	 */
	public void setText(String newText, boolean doRedraw)
	{
		Point textSize = new Point(0, 0);

		layout.setText(newText);

		// The layout already holds the empty text, but width, height, lineCount and laidOut keep
		// their old values and nothing is redrawn.
		if (newText.length() == 0)
		{
			sprite.release();
			return;
		}

		lineCount = layout.layoutLines(textSize);

		// Padding is added on both sides, and below it the one unit per line that applyLayout
		// moves the text down. A 100x20 one-line text with padding 4 gives a 108x29 sprite.
		textSize.x += layout.padding * 2;
		textSize.y += layout.padding * 2 + lineCount;

		width = textSize.x;
		height = textSize.y;
		// With doRedraw false, the new text appears only after a later refresh().
		laidOut = false;

		if (doRedraw)
			refresh();
	}

	/**
	 * Sets the wrap width in pixels (0: wrap only at line breaks)
	 */
	public void setWrapWidth(int newWidth)
	{
		layout.setWidth(newWidth);
	}

	public void refresh()
	{
		// Only setText clears laidOut. Changing the fixed size or spacing alone does not cause a
		// redraw.
		if (laidOut) return;

		int w, h;

		// A fixedWidth of 0 means sizing to the text. fixedHeight is read only when fixedWidth is
		// non-zero.
		if (fixedWidth == 0)
		{
			w = width;
			h = height;
		}
		else
		{
			w = fixedWidth;
			h = fixedHeight;
		}

		sprite.resize(w, h, true, 1.0f);
		// The batch id is read after resize, so draw mode and filter go to the slot the resized sprite
		// now holds.
		SpritePool.renderMode[sprite.getBatchId()] = drawMode;
		SpritePool.blendFlags[sprite.getBatchId()] = filter;

		applyLayout();
		// The canvas is cleared after layout and before drawText, so the old text does not show
		// through.
		sprite.clearCanvas();

		layout.render();
		sprite.uploadBitmap();

		laidOut = true;
	}

	public void setFixedSize(int newWidth, int newHeight)
	{
		fixedWidth = newWidth;
		fixedHeight = newHeight;
	}

	/**
	 * Sets the draw mode of the textbox
	 */
	public void setDrawMode(int newDrawMode)
	{
		drawMode = newDrawMode;

		if (sprite.getBatchId() != -1)
			SpritePool.renderMode[sprite.getBatchId()] = drawMode;
	}

	/**
	 * Sets the position of the label
	 */
	public void setPosition(float newX, float newY)
	{
		x = newX;
		y = newY;
		applyLayout();
	}

	/**
	 * Sets the rotation of the label
	 */
	public void setRotation(float newRotation)
	{
		if (sprite.getBatchId() != -1)
			SpritePool.rotation[sprite.getBatchId()] = newRotation;
	}

	/**
	 * Applies a vertical offset to the label's sprite
	 */
	public void setOffsetY(float newY)
	{
		int spriteId = sprite.getBatchId();

		if (spriteId != -1)
		{
			SpritePool.posY[spriteId] = this.y - layout.offsetY + newY;
			SpritePool.notifyChanged(spriteId);
		}
	}

	public void setShadowAndGradient(int shadowColor, int shadowSize, float shadowBias, int[] gradientColors, float[] gradientBands)
	{
		layout.setShadow(shadowColor, shadowSize, shadowBias);
		layout.setGradient(gradientColors, gradientBands);
	}

	/**
	 * Sets the text colour (ARGB)
	 */
	public void setTextColor(int newColor)
	{
		layout.setColor(newColor);
	}

	public void setFont(String newFont, AssetManager assetMgr)
	{
		// The sprite is created here, and most other methods use it, so setFont has to run first.
		if (sprite == null)
			sprite = new OffscreenBuffer();

		layout.loadFont(newFont, assetMgr);
		layout.setTarget(sprite);
	}

	public void clearSprite()
	{
		sprite.release();
	}
}
