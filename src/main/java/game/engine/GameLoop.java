/*
 * Runs the game frame by frame. The first run() calls init, which loads the system font, the
 * common sprite tree and a 128x32 centred text banner. If GameManager.needsReset is false, run()
 * stops there. Otherwise it forwards a few event types to the resource manager, then sleeps while
 * the loop, its surface or the renderer is not ready. Once ready, it smooths the frame time and
 * either only draws (paused, state 5) or drains the event queue, updates and advances the FPS
 * counter (running, state 4). tick counts the frames drawn, and updateFps turns that count into an
 * FPS value and HUD text once per second.
 */
package game.engine;

import android.content.Context;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import java.util.Arrays;
import app.input.EventLock;
import app.input.EventQueue;
import app.input.GameContext;
import game.mythdefense.GameManager;
import game.mythdefense.Localization;

// 主游戏循环，负责渲染和模拟推进
public class GameLoop implements Runnable {
	// 创建队列锁，防止线程冲突
	private EventLock lock;
	// 游戏锁定状态（正常，暂停等）
	private int state;
	public boolean ready = false;
	public boolean active = false;

	private int[] levelNodes;
	private OffscreenBuffer sceneMap;
	Label textPainter;
	private long lastFpsTime;
	private int frameCount;
	private char[] fpsBuffer;
	private char[] statusBuffer;
	private char[] freeMemBuffer;
	private char[] totalMemBuffer;
	private char[] numBuffer;
	private char[] digitBuffer;
	private Text font;
	private boolean hudDirty;
	private char[] hudBuffer;
	private int hudLength;

	private boolean initialized;
	private boolean started;

	private int[] keyCodes;
	private char[] keyChars;
	private EventQueue.Event keyEvent;

	public GameLoop(SurfaceHolder holder, Context context) {
		this.lock = new EventLock();
		this.state = 0;
		this.levelNodes = null;
		this.sceneMap = null;
		this.textPainter = new Label();
		this.lastFpsTime = 0L;
		this.frameCount = 0;
		// Each HUD buffer holds its prefix (5, 2, 6 and 6 chars) and room for the digits that
		// updateHud writes after it.
		this.fpsBuffer = Arrays.copyOf("FPS: ".toCharArray(), 24);
		this.statusBuffer = Arrays.copyOf(" |".toCharArray(), 32);
		this.freeMemBuffer = Arrays.copyOf(" free:".toCharArray(), 24);
		this.totalMemBuffer = Arrays.copyOf(" tot: ".toCharArray(), 24);
		this.numBuffer = new char[20];
		this.digitBuffer = new char[20];
		this.font = null;
		this.hudDirty = false;
		this.hudBuffer = new char[200];
		this.hudLength = 0;
		this.initialized = false;
		this.started = false;
		this.keyCodes = new int[0];
		this.keyChars = new char[0];
		this.keyEvent = new EventQueue.Event();
		GameManager.hasSave = false;
	}

	private void updateFps() {
		GameManager.resourceManager.advance(GameManager.frameTime);
		GameManager.updater.advance(GameManager.frameTime);
		long now = GameManager.lastTime;
		long last = this.lastFpsTime;
		if (now - last >= 1000L) {
			// This is frames counted since the last sample divided by the elapsed milliseconds,
			// scaled to per second. For example, 60 frames over 1000 ms gives 60.0. While
			// frameTime is zero (just started or paused), it reports 0.
			GameManager.fps = ((GameManager.frameTime > 0.0f) ? (1000.0f * ((float) this.frameCount / (GameManager.lastTime - last))) : 0.0f);
			this.lastFpsTime = GameManager.lastTime;
			if (GameManager.showHud) {
				try {
					this.updateHud();
				} catch (Exception ex) {}
			}
			// The frame counter restarts only when a sample is taken, so the count spans the whole
			// interval of at least 1000 ms.
			this.frameCount = 0;
		}
	}

	private void init() {
		GameManager.frameTime = 0.0f;
		GameManager.startTime =
			GameContext.now();
		GameManager.lastTime = GameManager.startTime;
		this.loadResources();
		GameState.renderer.resetTransform();
		if (!GameManager.initializer.isStarted()) {
			GameManager.initializer.start();
		}
		// Entering state 4 is what lets pause() switch to the paused state 5. started keeps run()
		// from repeating this setup.
		this.state = 4;
		this.started = true;
	}

	private void updateHud() {
		// FPS is scaled by 100 so its last two digits become decimals. A returned length n of 4
		// writes two digits, a dot and two digits after the "FPS: " prefix, for a length of
		// 5+4+1=10.
		int fpsInt = Codec.toChars((int) (GameManager.fps * 100.0f), this.numBuffer);
		int fpsLength = 0;
		if (fpsInt >= 3) {
			for (int i = 5; i < 5 + fpsInt - 2; ++i) {
				this.fpsBuffer[i] = this.numBuffer[i - 5];
			}
			this.fpsBuffer[5 + fpsInt - 2] = '.';
			this.fpsBuffer[5 + fpsInt - 2 + 1] = this.numBuffer[fpsInt - 2];
			this.fpsBuffer[5 + fpsInt - 2 + 2] = this.numBuffer[fpsInt - 1];
			fpsLength = 5 + fpsInt + 1;
		} else {
			// With fewer than three digits there is no room to split off decimals, so the field
			// shows a single 0.
			this.fpsBuffer[5] = '0';
			fpsLength = 6;
		}
		int hpInt = Codec.toChars(GameManager.menu.currentSlot().stats[1], this.numBuffer);
		Codec.toChars(0, this.digitBuffer);
		for (int j = 2; j < 2 + hpInt; ++j) {
			this.statusBuffer[j] = this.numBuffer[j - 2];
		}
		// The status section reads " |" + value + "/" + one digit + "|H|" + value. That adds 7
		// fixed characters, which is where the 7 in statusLength comes from.
		this.statusBuffer[2 + hpInt] = '/';
		this.statusBuffer[2 + hpInt + 1] = this.digitBuffer[0];
		this.statusBuffer[2 + hpInt + 1 + 1] = '|';
		this.statusBuffer[2 + hpInt + 1 + 2] = 'H';
		this.statusBuffer[2 + hpInt + 1 + 2 + 1] = '|';
		int scoreInt = Codec.toChars(GameManager.menu.currentSlot().stats[1], this.numBuffer);
		for (int k = 0; k < scoreInt; ++k) {
			this.statusBuffer[2 + hpInt + 1 + 2 + 1 + 1 + k] = this.numBuffer[k];
		}
		int statusLength = 2 + hpInt + 1 + 1 + 1 + 1 + 1 + scoreInt;
		int freeInt = Codec.toChars((int) Runtime.getRuntime().freeMemory(), this.numBuffer);
		for (int l = 6; l < 6 + freeInt; ++l) {
			this.freeMemBuffer[l] = this.numBuffer[l - 6];
		}
		int memInt = Codec.toChars((int) Runtime.getRuntime().totalMemory(), this.numBuffer);
		for (int m = 6; m < 6 + memInt; ++m) {
			this.totalMemBuffer[m] = this.numBuffer[m - 6];
		}
		// The four sections are joined into hudBuffer in order: FPS, status, free memory, then
		// total memory.
		for (int i = 0; i < fpsLength; ++i) {
			this.hudBuffer[i] = this.fpsBuffer[i];
		}
		for (int j = 0; j < statusLength; ++j) {
			this.hudBuffer[fpsLength + j] = this.statusBuffer[j];
		}
		for (int k = 0; k < 6 + freeInt; ++k) {
			this.hudBuffer[fpsLength + statusLength + k] = this.freeMemBuffer[k];
		}
		for (int l = 0; l < 6 + memInt; ++l) {
			this.hudBuffer[fpsLength + statusLength + (6 + freeInt) + l] = this.totalMemBuffer[l];
		}
		this.hudLength = fpsLength + statusLength + (6 + freeInt) + (6 + memInt);
		// Everything from hudLength to index 49 is padded with spaces, so the 50 characters handed
		// to the font do not show leftovers from a longer earlier refresh.
		for (int i = this.hudLength; i < 50; ++i) {
			this.hudBuffer[i] = ' ';
		}
		if (this.initialized && this.font != null) {
			// The third argument is true only on the first upload after loading. hudDirty records
			// that the upload has happened.
			this.font.setChars(this.hudBuffer, 50, !this.hudDirty);
			this.hudDirty = true;
			this.font.update(false, false, true);
		}
	}

	public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
		// Type code 9 marks a key press and 8 a release. run() builds the same code 9 for
		// characters of a text event.
		return EventQueue.instance.onKeyEvent(keyCode, keyEvent, 9);
	}

	public boolean onKeyUp(final int keyCode, final KeyEvent keyEvent) {
		return EventQueue.instance.onKeyEvent(keyCode, keyEvent, 8);
	}

	protected void loadResources() {
		GameState.textureStore.clear();
		this.font = new Text();
		this.font.load("xml/fonts/fontsys.xml", 3);
		this.font.prepare();
		this.font.setStyle(0);
		this.levelNodes = SpriteManager.parseSprites("xml/levels/common.tree");
		this.initialized = true;
		(this.sceneMap = new OffscreenBuffer())
			.resize(128, 32, true, 1.0f);
		SpritePool.posX[this.sceneMap.getBatchId()] = (GameState.surfaceWidth - SpritePool.width[this.sceneMap.getBatchId()]) / 2.0f;
		SpritePool.posY[this.sceneMap.getBatchId()] = (GameState.surfaceHeight - SpritePool.height[this.sceneMap.getBatchId()]) / 2.0f;
		SpritePool.notifyChanged(this.sceneMap.getBatchId());
		this.textPainter.setFont("", null);
		this.textPainter.setColor(-3080384);
		this.textPainter.setTextSize(12.0f);
		this.textPainter.getPaint().setTextAlign(Paint.Align.CENTER);
		this.textPainter.setTarget(this.sceneMap);
		// With centre alignment, x=64 is the horizontal middle of the 128-wide bitmap, and y=31
		// puts the baseline on its bottom row.
		this.textPainter.x = 64;
		this.textPainter.y = 31;
		this.textPainter.setText(Localization.getString(341));
		this.textPainter.render();
		this.sceneMap.uploadBitmap();
	}

	public boolean isPaused() {
		return this.state == 5;
	}

	public void centerSprites() {
		// The method needs levelNodes, which loadResources sets, so it does nothing before
		// loading.
		if (!this.initialized)
			return;
		// Node 0 is stretched to fill the surface, and both nodes are placed at its centre.
		SpritePool.width[this.levelNodes[0]] = GameState.surfaceWidth;
		SpritePool.height[this.levelNodes[0]] = GameState.surfaceHeight;
		SpritePool.centerPivot(this.levelNodes[0]);
		final float[] posX = SpritePool.posX;
		final float centerX = GameState.surfaceWidth / 2;
		posX[this.levelNodes[1]] = centerX;
		posX[this.levelNodes[0]] = centerX;
		final float[] posY = SpritePool.posY;
		final float centerY = GameState.surfaceHeight / 2;
		posY[this.levelNodes[1]] = centerY;
		posY[this.levelNodes[0]] = centerY;
		SpritePool.notifyChanged(this.levelNodes[0]);
		SpritePool.notifyChanged(this.levelNodes[1]);
	}

	public void pause() {
		this.lock.acquire();
		try {
			// Only a running loop becomes paused. The frame time is still zeroed and the resource
			// manager paused in any state.
			if (this.state == 4)
				this.state = 5;
			GameManager.frameTime = 0.0f;
			GameManager.resourceManager.setPaused(true);
		} finally {
			this.lock.release();
		}
	}

	public void resume() {
		this.lock.acquire();
		try {
			if (this.state == 5) {
				this.state = 4;
				// Resetting both timestamps keeps the time spent paused out of the first frame
				// delta after resuming.
				GameManager.startTime = GameContext.now();
				GameManager.lastTime = GameManager.startTime;
				GameManager.frameTime = 0.0f;
			}
		} finally {
			this.lock.release();
		}
	}

	@Override
	public void run() {
		if (!this.started) {
			this.init();
		}
		if (!GameManager.needsReset)
			return;
		// These event types go to the resource manager on every call, even while the loop is not
		// ready. Each one is flagged in the queue rather than removed.
		for (int i = 0; i < EventQueue.instance.size(); ++i) {
      EventQueue.Event eve = null;
      try {
        eve = EventQueue.instance.peek(i);
      } catch (Exception e) {
        e.printStackTrace();
      }

			if (eve != null) {
				switch (eve.type) {
					case 16:
					case 17:
					case 14:
					case 20:
					case 21: {
						GameManager.resourceManager.handleEvent(eve);
						EventQueue.instance.setEventFlag(i, true);
						break;
					}
				}
			}
		}
		// The loop idles in 50 ms sleeps until it is flagged ready and active and the renderer is
		// ready.
		if ((!this.ready || !this.active) || !GameState.renderer.isReady()) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException ignored) {
			}
			return;
		}
		GameManager.lastTime = GameContext.now();
		// This is an exponential moving average of the frame delta in seconds. For example, with a
		// weight of 0.9, a previous 0.016 and a new 0.033 it gives 0.0144+0.0033=0.0177.
		GameManager.frameTime = GameManager.frameTime * GameManager.frameTimeWeight
			+ ((float) (GameManager.lastTime - GameManager.startTime) / 1000.0f) * (1.0f - GameManager.frameTimeWeight);
		if (GameManager.frameTime < 0.0f)
			GameManager.frameTime = 0.0f;
		// The clamp to 0..0.1 s keeps a long stall from producing one huge simulation step.
		if (GameManager.frameTime > 0.1f)
			GameManager.frameTime = 0.1f;
		GameManager.startTime = GameManager.lastTime;
		// While paused, the loop only draws and sleeps 100 ms. No events are consumed and nothing
		// is simulated.
		if (this.state == 5) {
			this.tick();
			try {
				Thread.sleep(100L);
			} catch (Exception ignored) {
			}
		} else {
      EventQueue.instance.resetMoveCount(GameManager.frameTime);
			while (true) {
        EventQueue.Event event = EventQueue.instance.poll();
				if (event == null)
					break;
				if (event.type == 0)
					continue;
				// Each character of a text event is looked up in keyChars and sent as a key press
				// with the matching code. With the empty tables set in the constructor, no
				// character matches and nothing is sent.
				if (event.type == 13) {
          String str = EventQueue.instance.takeText();
					for (int j = 0; j < str.length(); ++j) {
						this.keyEvent.type = 9;
						int k;
						for (k = 0; k < this.keyChars.length; ++k) {
							if (this.keyChars[k] == str.charAt(j)) {
								break;
							}
						}
						if (k < this.keyChars.length) {
							this.keyEvent.flags = this.keyCodes[k];
							GameManager.resourceManager.handleEvent(this.keyEvent);
						}
					}
				} else {
					GameManager.resourceManager.handleEvent(event);
				}
			}
			GameManager.resourceManager.update();
			this.updateFps();
		}
	}

	public void enqueueText(final int dialogId, final String str) {
		EventQueue.instance.pushText(str, dialogId);
	}

	public void release() {
		// Before loadResources has run there is no banner to restore, so the method returns.
		if (this.sceneMap == null)
			return;
		// The banner texture is reloaded and its bitmap uploaded again before the cleared screen
		// shows only the banner.
		GameState.textureStore.reloadTexture(this.sceneMap.getTextureId());
		this.sceneMap.uploadBitmap();
		GameState.renderer.clear(0);
		SpritePool.draw(this.sceneMap.getBatchId());
	}

	public void tick() {
		if (!this.initialized)
			return;
		GameManager.resourceManager.draw();
		if (GameManager.showHud && this.font != null) {
			GameState.renderer.saveTransform();
			GameState.renderer.resetTransform();
			this.font.draw();
			GameState.renderer.restoreTransform();
		}
		++this.frameCount;
	}

	public void updateZoom(final float factor) {
		// A factor of zero or below is ignored, which leaves both nodes unchanged.
		if (factor <= 0.0f)
			return;
		SpritePool.alpha[this.levelNodes[1]] = factor;
		if (GameState.mode == 1) {
			// In mode 1, node 1 zooms in from large: factor 1 gives scale 1 and factor 0.5 gives
			// 3.
			SpritePool.scaleX[this.levelNodes[1]] = 5.0f - 4.0f * factor;
		} else {
			SpritePool.scaleX[this.levelNodes[1]] = 1.0f;
		}
		SpritePool.scaleY[this.levelNodes[1]] = SpritePool.scaleX[this.levelNodes[1]];
		SpritePool.notifyChanged(this.levelNodes[1]);
		SpritePool.alpha[this.levelNodes[0]] = factor;
		// Node 0 grows slightly with the factor, to 1.1 at factor 1.
		SpritePool.scaleY[this.levelNodes[0]] = (SpritePool.scaleX[this.levelNodes[0]] = factor * 0.1f + 1.0f);
		SpritePool.draw(this.levelNodes[0]);
		SpritePool.draw(this.levelNodes[1]);
	}
}
