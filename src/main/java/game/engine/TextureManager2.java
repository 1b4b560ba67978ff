package game.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import game.mythdefense.GameManager;
import game.mythdefense.OnAlarmReceiver;

/**
 * Keeps up to 256 textures in parallel arrays indexed by slot id. Slot 0 is the void texture
 * handed out when a load fails. Mode 1 uploads to GL; mode 2 keeps only bitmaps.
 */
public class TextureManager2 {
	
	private static final byte[] jpegHeader = new byte[] {-1,-40,-1,-32};
	private static final byte[] pngHeader = new byte[] {-119,80,78,71};
	
	
	private String[] texNames = new String[256];
	private OffscreenBuffer[] callbacks = new OffscreenBuffer[256];
	/**
	 * Five ints per slot, so slot n starts at n*5. The load scale is stored as an int, e.g. 0.5
	 * becomes 500000.
	 */
	private int[] texInfo = new int[256 * 5]; //#0 = width; #1=height; #2=isFixed; #3=load scale (x1000000); #4=refCount
	private int texCount=0; //last texture id used + 1
	private int loadedCount=0; //number of loaded textures
	private int[] texFlags = new int[256]; //stored until restore: 1=upload to GL; 2=store bitmap; 0x40=keep alpha
	private int[] glIds = new int[256]; 
	private Bitmap[] bitmaps = new Bitmap[256];
	private byte[] decodeBuffer = null;

	private int[] dirtyFlags = new int[256];
	private int dirtyCount=0;
	private boolean tracking=false;

	/**
	 * A glIds entry of -1 marks a slot as free for addBitmap and for the memory count.
	 */
	TextureManager2() {
		for (int i = 0; i < texFlags.length; i++) {
			glIds[i] = -1;
			callbacks[i] = null;
			bitmaps[i] = null;
			texFlags[i] = 0;
		}

	}
	
	/**
	 * Adds each char plus i/9, so chars from index 9 on add one more each; "ab" gives 97+98 = 195.
	 * The result is taken mod 500.
	 */
	public static int hashName(String name) {
		int accum=0;
		for (int i=0; i < name.length(); i++) {
			accum += name.charAt(i)+(i/9);
		}
		
		return accum % 500;
	}
	
	/**
	 * In a new store slot 0 ends with two references: the create method sets 1 and addRef adds
	 * one. A single unref therefore never frees it. A reload, for a new surface or mode, keeps the
	 * references slot 0 already holds (failed loads hand it out) and the slots in use, so textures
	 * loaded before are still found.
	 */
	private void init() {
		int voidRefs = texInfo[0*5+4];
		switch (GameState.mode) {
		case 1: // GL mode
			createDefaultTexture();
			break;
		case 2: // bitmap mode
			createDefaultBitmap();
			break;
		}
		
		if (texCount < 1) texCount=1;
		
		texNames[0] = "_void_";
		if (voidRefs > 0) texInfo[0*5+4] = voidRefs; else addRef(0);
	}

	private void createDefaultBitmap() {
		bitmaps[0] = Bitmap.createBitmap(16, 16, Bitmap.Config.RGB_565);
		// In GL mode slot 0 keeps the texture id createDefaultTexture generated.
		if (GameState.mode != 1) glIds[0] = 0;
		for (int y=0;y<16;y++) {
			for (int x=0;x<16;x++) {
				// Odd rows get -1 (all bits set) and even rows get 0, which gives horizontal
				// stripes.
				bitmaps[0].setPixel(x, y, ((y%2)*-1));
			}
		}
		
		texInfo[0*5+0] = 16;
		texInfo[0*5+1] = 16;
		texInfo[0*5+2] = 1; //fixed!
		texInfo[0*5+4] = 1; //refCount
	}

	private void createDefaultTexture() {
		//creates a void texture
		texFlags[0] = 3;

		GameState.gl.glGenTextures(1, glIds, 0);
		GameState.gl.glBindTexture(GL10.GL_TEXTURE_2D, glIds[0]);
		GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		// Set modes.
		GameState.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);

		ByteBuffer texBuffer = ByteBuffer.allocateDirect(16*16*4);
		int value=0;
		byte[] row = new byte[4];
		for (int i=0;i<256;i++) {
			// The value flips every 2 texels and also every 32 texels (2 rows), giving 2x2 checker
			// cells. Alpha is always 255.
			value = (byte) (255 * (((i/2)+(i/2)/16)%2) );
			row[0] = (byte) value;
			row[1] = (byte) value;
			row[2] = (byte) value;
			row[3] = (byte) -1;
			texBuffer.position(i*4);
			texBuffer.put(row);
		}
		texBuffer.position(0);

		GameState.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, 16,
				16, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
				texBuffer);		

		texBuffer.clear();

		texInfo[0*5+0] = 16;
		texInfo[0*5+1] = 16;
		texInfo[0*5+2] = 1; //fixed!
		texInfo[0*5+4] = 1; //refCount
		
		// Slot 0 gets a bitmap as well as its GL texture.
		createDefaultBitmap();
	}


	/**
	 * Rebuilds every GL texture after the context is lost. Slot 0 is rebuilt first and keeps its
	 * reference count. Callback textures are redrawn by their callback, kept bitmaps are
	 * re-uploaded, and everything else is read again from file with its stored flags and scale.
	 */
	private void reloadAll() {
		int voidRefs = texInfo[0*5+4];
		createDefaultTexture();
		texInfo[0*5+4] = voidRefs;

		for (int i=1;i<texNames.length;i++) {
			if (texNames[i] != null) {
				String texName = texNames[i];
				
				
				if (texName.charAt(0) == '#' && callbacks[i] != null) {
					createGlTexture(callbacks[i].getBitmap(), false, i);
					callbacks[i].uploadBitmap();
					continue;
				}
				
				if ((texFlags[i] & 0x2) != 0 && bitmaps[i] != null) {

					createGlTexture(bitmaps[i], ((texFlags[i] & 0x40) != 0), i);
					
				} else {

					loadFromFile(texNames[i], (texInfo[i*5+2] == 0), i, texFlags[i], (texInfo[i*5+3]/1000000f),null);

				}
			}
		}
	}
	
	/**
	 * texCount only shrinks when the top slot is freed, so gaps below it remain. A negative glId
	 * was never uploaded, so it is not deleted. A kept bitmap is recycled.
	 */
	private void release(int ref) {
		if (glIds[ref] >= 0) {
			GameState.gl.glDeleteTextures(1, glIds,ref);	
		}
		glIds[ref] = -1;
		texNames[ref] = null;
		if (bitmaps[ref] != null) {
			bitmaps[ref].recycle();
		}
		bitmaps[ref] = null;
		if (ref == (texCount - 1)) {
			texCount--;
		}
	}
	
    public void setCallback(int ref, OffscreenBuffer cb) {
    	callbacks[ref] = cb;
    }
	
	public String getName(int id) {
		return texNames[id];
	}
	public int getHeight(int id) {
		return texInfo[(id*5)+1];
	}
    public int getWidth(int id) {
    	return texInfo[(id*5)+0];
	}
    public int getTextureWidth(int id) {
    	return getWidth(id);
    }
    public int getTextureHeight(int id) {
    	return getHeight(id);
    }
    public int getTextureCount() {
    	return loadedCount;
    }
    public int getMemorySize() {
    	
    	int total=0;
    	
    	for (int i=0;i<glIds.length;i++) {
    		if (glIds[i] != -1) {
    			total += (texInfo[(i*5)+0] * texInfo[i*5+1]);
    		}
    	}
    	
    	return total;    	
    }
	
	public void reload() {
		init();
	}
	
	public void clear() {
		reload();
	}
	
	public void reloadTexture(int ref) {
		//reload texture
		if (GameState.mode == 1) {
			createGlTexture(callbacks[ref].getBitmap(), false, ref);
		}
	}
	
	public void bindIfNeeded(int textureRef) {
		if (GameState.mode == 1) {
			bind(textureRef);
		}
	}
	
	/**
	 * Also records the id in Codec.lastTexRef.
	 */
	public int addRef(int texId) {
		Codec.lastTexRef=texId;
		texInfo[(texId*5)+4]++;
		return texInfo[(texId*5)+4];
	}
	
	public void pauseTracking() {
		tracking = false;
	}
	
	public void endUpdate() {
		tracking = false;
	}
	
	/**
	 * Opens a layout load: from here on stored textures are marked and freed ones unmarked, until
	 * endUpdate.
	 */
	public void beginUpdate() {
		tracking = true;
	}
	
	/**
	 * Marks every texture present now (slot 0 excepted), so releaseUnused also looks at textures
	 * loaded before this update.
	 */
	public void markAll() {
		dirtyCount = 0;
		for (int i = 1; i < texNames.length; i++) {
			dirtyFlags[i] = (texNames[i] != null) ? 1 : 0;
			dirtyCount += dirtyFlags[i];
		}
	}
	
	/**
	 * Clears every mark.
	 */
	public void reset() {
		for (int i = 0; i < dirtyFlags.length; i++) {
			dirtyFlags[i] = 0;
		}
		dirtyCount = 0;
	}
	
	/**
	 * Frees each marked slot that still holds a name but no reference, such as a slot whose
	 * bitmap could not be scaled, and clears its mark.
	 */
	public void releaseUnused() {
		for (int i = 1; i < texNames.length; i++) {
			if (dirtyFlags[i] > 0 && texNames[i] != null && texInfo[(i*5)+4] <= 0) {
				if (GameState.mode == 1) {
					release(i);
				} else {
					releaseBitmap(i);
				}
				dirtyFlags[i] = 0;
				dirtyCount--;
			}
		}
	}
	
	/**
	 * A layout texture holds one reference from loadTexture and one from each sprite set up on it
	 * (SpritePool.initialize). Dropping the load's reference here leaves the sprites as the only
	 * owners, so the texture is freed when the last of them is released.
	 */
	public void dropLoadRef(int ref) {
		unref(ref);
	}
	
	public void onLowMemory() {
		decodeBuffer = null;
		GameManager.collectGarbage();
	}
	
	public boolean isFixed(int texId) {
		return (texInfo[(texId*5)+2] == 1);
	}
	

	/**
	 * Ignores -1 and counts already at zero, so the count never goes below zero. When the count
	 * reaches zero the slot is freed in the way the current mode needs.
	 */
	public void unref(int ref) {
		//get reference count
		if (ref == -1) { return; }
		if (texInfo[(ref*5)+4] == 0) { return; }
		
		texInfo[(ref*5)+4] --;

		if (texInfo[(ref*5)+4] <= 0) {
			loadedCount--;
			clearDirty(ref);
			
			switch (GameState.mode) {
			case 1:
				release(ref);
				break;
			case 2:
				releaseBitmap(ref);
				break;
			}			
		}
	}
	
	private void checkGlError() {
		int glError = GameState.gl.glGetError(); 
		if (glError != GL10.GL_NO_ERROR) {
			Log.e("GmTexManager", "Gl error occured: " + glError);
		}
		
	}
	
    public void onPause() {
    }
    
    public void onResume() {
    }
    
	/**
	 * If reloading throws anything while the menu is open, a relaunch is scheduled 3000 ms ahead
	 * and the game shuts down. Otherwise the error is logged and the HUD is refreshed.
	 */
	public void restore() {
		if (GameState.mode != 1) { return; }
		
		try {
			reloadAll();
		} catch (final Throwable e) {
			if (GameManager.menuOpen) {
				System.gc();

				// schedule a relaunch, then exit
				Intent intent = new Intent(GameManager.activity, OnAlarmReceiver.class);
				AlarmManager mgr = (AlarmManager) GameManager.activity.getSystemService(Context.ALARM_SERVICE);
				
				PendingIntent pendingIntent = PendingIntent.getBroadcast(GameManager.activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
				mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000 , pendingIntent);
				
				Codec.log("Exit for relaunch" + Codec.getStatus());
				GameManager.shutdown();
				
	
			} else {
				Codec.log("Texture reload failed:\n" + Codec.describeError(e));
				GameManager.refreshHud();
			}
		} 
	}
	public Bitmap getBitmap(int ref) {
		return bitmaps[ref]; 
	}
	
	/**
	 * The old bitmap is recycled, so any reference obtained earlier through getBitmap must not be
	 * used afterwards.
	 */
	public void prepareTexture(int ref) {
		if (bitmaps[ref] != null && !bitmaps[ref].isMutable()) {
			Bitmap mutableBitmap = bitmaps[ref].copy(bitmaps[ref].getConfig(), true);
			bitmaps[ref].recycle();
			bitmaps[ref] = mutableBitmap;
		}
	}

	
	private void uploadBitmap(int ref, Bitmap bitmap) {
		GameState.gl.glBindTexture(GL10.GL_TEXTURE_2D, glIds[ref]);
		GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		GameState.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);

		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		checkGlError();
	}
	
	/**
	 * A name already loaded only gains a reference. On failure the caller gets slot 0, with a
	 * reference added so that its later unref stays balanced.
	 */
	public int loadTexture(String fileName, boolean hasAlpha, int flags, float loadScale, int[] info) {
	
	    int textureRef;
	    
	    textureRef = findTexture(fileName);
	    
	    //if texture already exists
	    if (textureRef != -1) {
	    	addRef(textureRef);
	    	
		    if (info != null) {
		    	info[0] = texInfo[textureRef*5+0];
		    	info[1] = texInfo[textureRef*5+1];
		    }
	    	
	    	return textureRef;
	    }
	    
	    //find first empty texture slot
	    for (textureRef=0; textureRef < 256 && texNames[textureRef] != null; textureRef++) { }
	    
	    if (textureRef >= 256) {
	    	Log.e("GmTexManager", "Textures array is full!");
	    	return -1;
	    }
	    
		// The name is set before loading so the slot counts as taken; a failed load frees it again.
		texNames[textureRef] = fileName;
		int slot = textureRef;
        
	    textureRef = loadFromFile(fileName, hasAlpha, textureRef, flags,loadScale,info);

	    if (textureRef == -1) {
	    	Log.e("GmTexManager", "ERROR on loadTextureFromFile(" + fileName + ")");
	    	texNames[slot] = null;
	    	addRef(0);
	    	return 0;
	    }
	    

	    loadedCount++;
	    
	    //this keeps track of HIGHEST PROCESSED OBJECT
	    textureRef++;
	    
	    if (textureRef > texCount) {
	    	texCount = textureRef;
	    }
	    
	    // textureRef was raised by one for the texCount update, so the real slot is textureRef-1.
	    addRef(textureRef-1);
	    
	    return textureRef-1;    
	}

	/**
	 * Unit 0 is made active before binding.
	 */
	public void bind(int textureRef) {
		    	GameState.gl.glActiveTexture(GL10.GL_TEXTURE0);	  
		    	GameState.gl.glBindTexture(GL10.GL_TEXTURE_2D, glIds[textureRef]);
	}
	
	private void markDirty(int textureRef) {
		if (tracking) {
			dirtyFlags[textureRef] = 1;
			dirtyCount++;
		}
	}
	
	private void releaseBitmap(int ref) {
		glIds[ref] = -1;
		texNames[ref] = null;

		if (bitmaps[ref] != null) {
			bitmaps[ref].recycle();
		}
		bitmaps[ref] = null;
		if (ref == (texCount - 1)) {
			
			texCount--;
		}
	}
	
	private void uploadRgbPixels(Bitmap bitmap) {
		int numBytes, width, height;

		width = bitmap.getWidth();
		height = bitmap.getHeight();

		ByteBuffer texBuffer = null;
		
		int[] pixBuff;
		
		if (!bitmap.hasAlpha()) {
			numBytes = 3;
		} else {
			numBytes = 4;
		}

		pixBuff = new int[width * height];
		texBuffer = ByteBuffer.allocateDirect(width * height * numBytes);

		long argb;
		bitmap.getPixels(pixBuff, 0, width, 0, 0, width, height);
		byte[] mpixel = new byte[numBytes];
		
		if (numBytes == 4) {
			for (int n = 0; n < width * height; n++) {
				
				
				// ARGB ints are reordered to RGBA bytes; 0x80FF2010 becomes FF 20 10 80.
				argb = (pixBuff[n] & 0xFFFFFFFFL);
				
				mpixel[0] = (byte) ((argb >> 16) & 255);
				mpixel[1] = (byte) ((argb >> 8) & 255);
				mpixel[2] = (byte) (argb & 255);
				mpixel[3] = (byte) ((argb >> 24) & 255);
		
				texBuffer.position(n * 4);
				texBuffer.put(mpixel);
			}
		} else {
			for (int n = 0; n < width * height; n++) {
				argb = (pixBuff[n] & 0xFFFFFFFFL); 
				
				mpixel[0] = (byte) ((argb >> 16) & 255);
				mpixel[1] = (byte) ((argb >> 8) & 255);
				mpixel[2] = (byte) (argb & 255);

				texBuffer.position(n * 3);
				texBuffer.put(mpixel);
			}
		}

		texBuffer.position(0);
		

		if (numBytes == 4) {
			GameState.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0,
					GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA,
					GL10.GL_UNSIGNED_BYTE, texBuffer);
		} else {
			GameState.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB,
					width, height, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5,
					texBuffer);
		}
	}
	
	public int addBitmap(Bitmap bitmap, boolean hasAlpha) {
      	int texId = 0;
      	
		// Free slots are found by glIds here, whereas loadTexture finds them by texNames.
		while (glIds[texId] != -1) {
			texId++;
			if (texId >= 256) {
				Log.e("GmTexManager", "Textures array is full!");
				return -1;
			}
		}
		

		addRef(texId);
        
        // The '#' prefix lets reloadAll redraw this slot through its callback.
        texNames[texId] = "#bmptex_" + texId;
        
        if (texId+1 > texCount) {
        	texCount = texId+1;
        }

        switch (GameState.mode) {
        case 1:
    		if (!MathUtils.isPowerOfTwo(bitmap.getWidth()) || !MathUtils.isPowerOfTwo(bitmap.getHeight()))
    		{
    			// Non-power-of-two sizes are padded up, e.g. 100x60 becomes 128x64.
    			bitmap = resizeBitmap(bitmap,1f, true);
    			
    		}
            
            texFlags[texId] = 1;

            // Only alpha bitmaps are kept (flag 3) for re-upload; others get flag 1.
            if (!hasAlpha) {
    			bitmaps[texId] = null;
            } else {
            	bitmaps[texId] = bitmap;
            	texFlags[texId] = 3;
            }
    		
            createGlTexture(bitmap, false, texId);
        	
        	break;
        case 2:

        	bitmaps[texId] = bitmap;
        	
        	// In bitmap mode glIds holds the slot id, which marks the slot as occupied.
        	glIds[texId] = texId;
            texFlags[texId] = 2;
                    
        	break;
        }
		
		texInfo[(texId*5)+0] = bitmap.getWidth();
		texInfo[(texId*5)+1] = bitmap.getHeight();

		texInfo[(texId*5)+2] = 0; //not fixed
        
        loadedCount++;

	    markDirty(texId);

        return texId;
	}

	
	private void clearDirty(int textureRef) {
		if (tracking) {
			dirtyFlags[textureRef]--;
		}
	}
	
	public void setBitmap(int textureRef, Bitmap bitmap) {
		switch (GameState.mode) {
		case 1:
			uploadBitmap(textureRef, bitmap);
			break;
		default:
		
			break;
		}
	}
	
	// derives the 4-byte decoding key from file name and extension
	private static byte[] makeKey(String fileName, String ext) {
		byte[] bbuf = (fileName + ext).getBytes();
		int sum = Codec.checksum(bbuf, bbuf.length);
		
		// With sum 0x1234, b1=18, b2=52, b3=18+26=44 and b4=52+6=58. b1 and b2 are 0..255, and a
		// b3 or b4 above 127 drops by 256, the same result as the byte cast.
		int b1 = (sum&0xFF00)>>8;
		int b2 = (sum&0xFF);
		
		byte key[] = new byte[4];
		
		key[0] = (byte) b1;
		key[1] = (byte) b2;
		
		int b3 = b1 + (b2/2);
		int b4 = b2 + (b1/3);
		
		if (b3 < -128) { b3+=129;b3+=127;}
		if (b3 > 127) { b3-=128;b3-=128;}
		
		if (b4 < -128) { b4+=129;b4+=127;}
		if (b4 > 127) { b4-=128;b4-=128;}
		
		key[2] = (byte) b3;
		key[3] = (byte) b4;
		
		return key;
	}
	
	/**
	 * opaque is true for every extension except png. It selects RGB_565 decoding and the
	 * ".sgo" packed name; png uses ".sgt". The plain file is tried first in assets, then through
	 * Codec.openFile.
	 */
	private int loadFromFile (String f, boolean hasAlpha, int textureRef, int flags, float loadScale, int[] info) {
        //if information was specified, stores texture size (after scaling) into provided array

		Bitmap bitmap = null;
		InputStream in = null;
		boolean opaque = false; 
		
		//< get requested file extension>
		String baseName = f;
		String extension = "";
		
		int i = f.lastIndexOf('.');
		
		if (i > -1) {
			extension = f.substring(i + 1);
			baseName = f.substring(0,i); //this lacks extension!
		}

		opaque = (!extension.equalsIgnoreCase("png")); 

		Resources r = GameManager.activity.getResources();
        AssetManager am = r.getAssets();
    	
    	//< try to load uncompressed file >
        
		try {
			in = am.open(f);		
			
		} catch (Exception e) {
			in = Codec.openFile(f);
		}
		
		
	    if (in != null) {
			bitmap = decodeStream(in,opaque,null, 1.0f);  
	    }

    	//if uncompressed didn't load, load the packed file (SGT/SGO)
		if (in == null) {
			String packedName = baseName + "." + (opaque ? "sgo" : "sgt");
			
			try {
				in = am.open(packedName);
			} catch (Exception e) {
				in = Codec.openFile(packedName);
				
				if (in == null) {
					return -1;
				}
			}
			

			if (in != null) {
				
				int bAvail = 0;
				try {
					bAvail = in.available();
					
				} catch (IOException e) {
				}
				
				// The 4-byte header read uses up the stream, so the file is opened again before
				// decoding.
				byte[] buff4 = new byte[4];
				int rb = -1;
				
				try {
					rb = in.read(buff4);
					try {
						in.close();
					} catch (Exception ioe) {
						
					}
				} catch (Exception readException) {
				}

				
				//< now open the file for content loading >
				try {
					in = am.open(packedName);
				} catch (Exception e) {
					in = Codec.openFile(packedName);
				}			
				
				
				if (rb != -1) { //first read was successful
					
					// Only files under 145 KB are checked for headers and key decoding; larger
					// ones decode directly.
					if (bAvail < (145 * 1024)) {
					    if (buff4[0] == jpegHeader[0] && buff4[1] == jpegHeader[1] && buff4[2] == jpegHeader[2]) {
					    	//JPG 
							bitmap = decodeStream(in,opaque,null,1.0f);
							
					    } else
					    if (buff4[0] == pngHeader[0] && buff4[1] == pngHeader[1] && buff4[2] == pngHeader[2] && buff4[3] == pngHeader[3]) {
					    	
							bitmap = decodeStream(in,opaque,null,1.0f);
					    	
					    } else { //encoded file
							
					    	// The key uses the name without folders or extension, plus the
					    	// requested extension.
					    	int lastSlash = baseName.lastIndexOf('/');
					    	
					    	String fileName = lastSlash != -1 ? baseName.substring(lastSlash + 1) : baseName;
					    	
					    	byte[] keyHash = makeKey(fileName, extension);
							
							bitmap = decodeStream(in,opaque, keyHash,1.0f);
					    }
					} else {
						bitmap = decodeStream(in,opaque,null,1.0f);
					}
				}
			}
		}
		
		return storeBitmap(bitmap, hasAlpha, textureRef, flags, loadScale,info);
	}

	
	/**
	 * Returns null on out-of-memory after three tries (after one when the stream cannot be read
	 * again), and ends the process on any other null result.
	 */
	private Bitmap decodeStream(InputStream in, boolean opaque, byte[] keyHash, float scale) {
		if (in == null) {
			return null;
		}
		
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		boolean outOfMemoryException = false;
		
		if (opaque)
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		else {
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
	    
		if (keyHash != null) {
			int bAvail = 0;
			
			try {
				bAvail = in.available();
				
			} catch (IOException e1) {
			}
				
			if (bAvail > 0) {
				
				// The buffer is reused, grows only when needed, holds at least 148480 bytes and is
				// dropped by onLowMemory.
				if (decodeBuffer != null) {
					if (bAvail > decodeBuffer.length) {
						decodeBuffer = new byte[bAvail];
					}
				} else {
					if (bAvail > (145 * 1024)) {
						decodeBuffer = new byte[bAvail];
					} else {
						decodeBuffer = new byte[(145 * 1024)];
					}
				}
				int bpos=0;
				boolean readFailed = false;
				int bytesRead = bpos;
				//READ WHOLE FILE BEFORE LOADING HEAVY BITMAP
		    	if (keyHash != null) {
		    			readFailed = true;
		    			try {
		    				bytesRead += in.read(decodeBuffer,bpos,Math.min(bAvail-bytesRead,256));
		    				// Only the first read, at most 256 bytes, is passed to Codec.decrypt;
		    				// the rest is read raw in 4 KB chunks.
		    				Codec.decrypt(decodeBuffer,keyHash,bytesRead);//only first 256 bytes
		    				readFailed = false;
		    			} catch (Exception e1) {
		    			}
		    	}
				
			    while (bytesRead < bAvail && !readFailed) {
			    	try {
			    		bytesRead += in.read(decodeBuffer,bytesRead,Math.min(bAvail-bytesRead,1024*4));
			    	} catch (Exception e2) {
			    		readFailed = true;
			    	}

			    }
			    
			    if (readFailed) {
			    	//failed to load buffer
			    	return null;
			    }
			    
				// Up to three decode tries, with a GC and a 100 ms pause after each null result.
				for (int i=0;i<3;i++) {
					try {
						bitmap = BitmapFactory.decodeByteArray(decodeBuffer, 0, bAvail, options);
					} catch (Exception e) {
						Log.w("TEXMNGR", "BitmapFactory.decodeStream exception!");
						
					} catch (OutOfMemoryError oomError) {
						Log.w("TEXMNGR", "BitmapFactory.decodeStream OutOfMemoryError!");
						
						if (i == 2) {
							//Dump memory stack!
							Codec.describeError(oomError);
							outOfMemoryException = true;
						}
	
						
					} 
						
						if (bitmap == null) {
							Runtime r = Runtime.getRuntime();
							r.gc();
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						} else break;
						
					}
			}
		    
		} else {
			// Each try reads the stream from its start.
			in.mark(Integer.MAX_VALUE);
			for (int i=0;i<3;i++) {
				try {
					bitmap = BitmapFactory.decodeStream(in, null, options);
				} catch (Exception e) {
					Log.w("TEXMNGR", "BitmapFactory.decodeStream exception!");
					
				} catch (OutOfMemoryError oomError) {
					Log.w("TEXMNGR", "BitmapFactory.decodeStream OutOfMemoryError!");
					
					if (i == 2) {
						//Dump memory stack!
						Codec.describeError(oomError);
						outOfMemoryException = true;
					}
					// A stream that cannot go back to its start cannot be read again.
					try { in.reset(); } catch (IOException e) { outOfMemoryException = true; break; }

					
				} 
					
					if (bitmap == null) {
						Runtime r = Runtime.getRuntime();
						r.gc();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					} else break;
					
				}
				
		}

		//done loading, now close the stream
	    try { in.close(); } catch (IOException e) { }
	    
	    if (outOfMemoryException) {
	    	GameManager.refreshHud();
		    return null;
	    } else if (bitmap == null) {
	    	//report error
	    	GameManager.logError("!! Halted on decodeStream: bitmap == null");
	    	Codec.log("Halted on decodeStream " + Codec.getStatus());
	    	Runtime.getRuntime().halt(0);
	    }
	    	
	    return bitmap;
	}
	
	/**
	 * flags bit 1 uploads to GL and bit 2 keeps the bitmap; hasAlpha adds 0x40. info receives the
	 * scaled size from before any power-of-two padding.
	 */
	private int storeBitmap(Bitmap bitmap, boolean hasAlpha, int textureRef,int flags,float loadScale,int[] info) {
       
		texFlags[textureRef] = flags;
		
		if (hasAlpha)	    			
			texFlags[textureRef] |= 0x40;

		if (bitmap == null) {
			return -1;
		}
		
		if (info != null) {
			info[0] = Math.round(bitmap.getWidth() * loadScale);
			info[1] = Math.round(bitmap.getHeight() * loadScale);
		}
		
	    // Resizes for any scale other than 1, and in GL mode also pads non-power-of-two sizes
	    // unless flags is exactly 2.
	    if (loadScale != 1.0f || (GameState.mode == 1 && flags != 2 && (!MathUtils.isPowerOfTwo(bitmap.getWidth()) || !MathUtils.isPowerOfTwo(bitmap.getHeight())))) 
	    {
	    	bitmap = resizeBitmap(bitmap, loadScale, (GameState.mode == 1));
	    	
	    	if (bitmap == null) {
	    		// Returning 0 maps this slot's result to the void slot id.
	    		return 0;
	    	}
	    }

		texInfo[textureRef*5+3] = (int)(loadScale * 1000000);

		texInfo[(textureRef*5)+0] = bitmap.getWidth();
		texInfo[(textureRef*5)+1] = bitmap.getHeight();
		// Only a bitmap that has alpha and was loaded with hasAlpha is marked not fixed.
		if (bitmap.hasAlpha() && hasAlpha) {
			texInfo[(textureRef*5)+2] = 0; //is not fixed
			
		} else {
			texInfo[(textureRef*5)+2] = 1; //is fixed (cannot be unloaded)
		}			
		
		switch (GameState.mode) {
		case 1:
			if ((flags & 0x1) != 0) {
				createGlTexture(bitmap, hasAlpha, textureRef);
				GameManager.textureListener.get().onTextureUploaded();
			} else {
				//not uploaded to GL
				glIds[textureRef] = -1000 - textureRef;
			}
            if ((flags & 0x2) == 0) {
        		bitmap.recycle();
        		bitmaps[textureRef] = null;
            } else {
            	bitmaps[textureRef] = bitmap;
            }
            break;
		case 2:
			glIds[textureRef] = textureRef;
			bitmaps[textureRef] = bitmap;
			break;
		}
		  
		markDirty(textureRef);

		return textureRef;		
	}
	

	/**
	 * Recycles the source, so callers must use only the returned bitmap. Padding keeps the image
	 * at the top left: 300x200 at 0.5 becomes 150x100 inside 256x128.
	 */
	private Bitmap resizeBitmap (Bitmap bitmap, float scale, boolean forcePowerOfTwo) {

 	    int width = Math.round(bitmap.getWidth() * scale);

 	    int height = Math.round(bitmap.getHeight() * scale);

 	    int texWidth = width;
 	    int texHeight = height;
 	    
 	    if (forcePowerOfTwo) {
 	    	texWidth = MathUtils.nextPowerOfTwo(width);

 	    	texHeight = MathUtils.nextPowerOfTwo(height);
 	    	
 	    }

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        
        Bitmap newBitmap = null;
        
        try {
        	newBitmap = Bitmap.createBitmap(texWidth, texHeight, bitmap.getConfig());
        } catch (OutOfMemoryError oom) {
        	Log.w("TEXMNGR", "resizeBitmap() OutOfMemoryError!");
        	oom.printStackTrace();
        
        	Codec.log("TEXMNGR resizeBitmap() error:\n" + Codec.describeError(oom));
        	
		    GameManager.refreshHud();
        	Codec.delay(300);        	
        	
        	return null;
        }
        
        Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Rect targetRect = new Rect(0, 0, width, height);

        	
        Canvas canvas = new Canvas(newBitmap);
        
        canvas.drawBitmap(bitmap, sourceRect, targetRect, paint);

        bitmap.recycle();

        return newBitmap;
	}
	
	/**
	 * Searches only below texCount.
	 */
	private int findTexture(String fileName) {
	    int i=0;
		while (i<texCount && 
			   (texNames[i]==null || !texNames[i].equals(fileName))) 
			i++;
			   
	    if (i < texCount) {
	    	return i;
	    }
	    
	    return -1;
	}

	private int createGlTexture(Bitmap bitmap, boolean hasAlpha, int textureRef) {
		
		// The new id is written straight into glIds[textureRef]. A duplicate id is only logged.
		GameState.gl.glGenTextures(1, glIds, textureRef);
		
		GameState.gl.glBindTexture(GL10.GL_TEXTURE_2D,
				glIds[textureRef]);
		
		for (int i=0;i<glIds.length;i++) {
			if (i != textureRef && glIds[i] != -1 && glIds[i] == glIds[textureRef]) {
		    	Log.e("TexMng", "glGenTextures(): duplicate gltexId: " + texNames[i] + " and " + texNames[textureRef]);
			}
		}

		GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		// Set modes.
		GameState.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);
		
		// The byte conversion runs only when the bitmap has alpha and alpha was requested.
		if (!bitmap.hasAlpha() || !hasAlpha) {
			uploadToGl(bitmap);
		} else {
			uploadRgbPixels(bitmap);
		}
		return glIds[textureRef];
		
	}

	private void uploadToGl(Bitmap bitmap) {
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		
		checkGlError();
		
	}

}
