package game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

/**
 * A bitmap with its own Canvas, registered as a texture in GameState.textureStore and drawn as a quad
 * through a SpritePool batch.
 */
public class OffscreenBuffer {

	
	private int width = 0;
	private int height = 0;
	private Bitmap bitmap = null;
	private Canvas canvas = null;
	private Paint paint = null;
	
	// Handles
	private int textureId = -1;
	private int batchId = -1;
	
	/**
	 * Resize buffer for new dimensions. 
	 * Create required structures if they previously were not created.
	 * @param width - new width
	 * @param height - new height
	 * @param alpha - If true buffer will have alpha blending
	 * @param opacity - initial opacity for buffer
	 */
	public void resize(int width, int height, boolean alpha, float opacity) {
		
		// Save requested new width and height
		this.width = width;
		// The fields keep the requested size. In GL mode the locals below become the texture size,
		// which may differ, while the sprite is set up with the requested size.
		this.height = height;
		
		// Texture size for GL mode
		if (GameState.mode == 1) {
			width = MathUtils.toTextureSize(width);
			height = MathUtils.toTextureSize(height);
		}
		 
		// RGB_565 has no alpha channel, so alpha selects ARGB_8888 instead.
		Bitmap.Config config = Bitmap.Config.RGB_565;
		if (alpha) {
			config = Bitmap.Config.ARGB_8888;
		}
		
		// Create bitmap, canvas and texture
		if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height || bitmap.getConfig() != config) {
			// Rebuilt only when the size or format changes; otherwise the existing bitmap, texture
			// and batch are reused and just cleared. The old texture and batch are released first.
			release();
			
			bitmap = Bitmap.createBitmap(width, height, config);
			canvas = new Canvas(bitmap);
			textureId = GameState.textureStore.addBitmap(bitmap, false);
			GameState.textureStore.setCallback(textureId, this);
			batchId = SpritePool.allocate();
			
			paint = new Paint();
	        paint.setXfermode(null);
	        paint.setAntiAlias(true);
	        paint.setStyle(Paint.Style.FILL);
		}
		
		// Setup display parameters for buffer
		SpritePool.initialize(batchId, textureId, 0, 0, this.width, this.height, 1, 1, opacity);
		// SRC mode replaces every pixel with transparent black instead of blending over the old
		// contents.
		canvas.drawColor(0, PorterDuff.Mode.SRC);
		
		// Alpha buffers draw with blend mode 3, opaque ones with mode 0.
		if (alpha) {
			SpritePool.blendMode[batchId] = 3;
		} else {
			SpritePool.blendMode[batchId] = 0;
		}
	}
	
	public void release() {
		bitmap = null;
	
		SpritePool.release(batchId);
		batchId = -1;
		if (textureId != -1) {
			// The callback is cleared before the texture reference is dropped.
			GameState.textureStore.setCallback(textureId, null);
			GameState.textureStore.unref(textureId);
			textureId = -1;
		}
		paint = null;
		canvas = null;
	}

	/**
	 * Draw buffer's quad
	 */
	public void draw() {
		SpritePool.draw(batchId);
	}
	
	public Bitmap getBitmap() {
		return this.bitmap;
	}
	
	public Canvas getCanvas() {
		return this.canvas;
	}
	
	public int getBatchId() {
		return this.batchId;
	}
	
	public int getTextureId() {
		return this.textureId;
	}

	public void uploadBitmap() {
		// Drawing on the canvas changes only the bitmap; this call pushes it to the texture.
		GameState.textureStore.setBitmap(textureId, bitmap);
	}
	
	public void clearCanvas() {
		canvas.drawColor(0, PorterDuff.Mode.SRC);
	}
}
