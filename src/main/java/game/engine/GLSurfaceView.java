/*
 * A SurfaceView whose own render thread draws each frame either through EGL and OpenGL ES or, when
 * EGL cannot be set up or is not requested, through a Canvas locked on the holder. The view's
 * SurfaceHolder callbacks and lifecycle methods forward to GLThread, which keeps the pause, focus,
 * surface and size state that its loops read on every pass. GLThread.guardedRun picks a path from
 * GameState.mode, sets the mode to match, and runs runGlLoop or runNoGlLoop until
 * GameManager.needsReset turns false. Width, height and sizeChanged cross threads under
 * renderLock, and a static semaphore makes a second GLThread wait while one is inside guardedRun.
 * setRenderer must be called before the surface is created, because surfaceCreated uses
 * renderThread without a null check.
 */
package game.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import game.mythdefense.GameManager;
import game.mythdefense.OnAlarmReceiver;

public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	public interface Renderer
	{
		public void onSurfaceCreated(GL10 gl, EGLConfig config);
		public void onSurfaceChanged(GL10 gl, int width, int height);
		public void drawFrame(GL10 gl, Canvas canvas);
		public void finishGl(GL10 gl);
	}
	
	public interface GLWrapper
	{
		public GL wrap(GL gl);
	}

    /**
     * Single-slot out-array reused by every getConfigAttrib call; each query overwrites it, so the
     * value is read right after the call that filled it.
     */
    private static int[] valueBuffer_ = new int[1];
    /**
     * One permit: GLThread.run takes it before guardedRun and gives it back in its finally block,
     * so a second thread's run waits in acquire until then.
     */
    private static final Semaphore eglSemaphore = new Semaphore(1);
    /**
     * Holds the full config list from the most recent chooseEglConfig call.
     */
    private static EGLConfig[] configs;
    /**
     * Guards width, height and sizeChanged between onWindowResize on the caller's thread and the
     * snapshot each render loop takes.
     */
    private Lock renderLock = new ReentrantLock();
    private boolean sizeChanged = true;
    private SurfaceHolder holder = null;
    private GLThread renderThread = null;
    private GLWrapper glWrapper = null;
    private boolean hasSurface = false;
    
	static
	{
		int[][] possCfg = new int[][] 
		{
			{ EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE, EGL10.EGL_NONE },
			{ EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE, EGL10.EGL_NONE },
			{ EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_CONFIG_CAVEAT, -1, EGL10.EGL_NONE },
			{ EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_CONFIG_CAVEAT, -1, EGL10.EGL_NONE }
		};
	}

	/**
	 * Owns the EGL display, context and window surface of one render thread: start creates the
	 * display and context, createSurface binds a window surface, swap presents a frame, and finish
	 * releases everything in reverse order.
	 */
	private class EglHelper
	{
		EGL10 egl;
		EGLDisplay eglDisplay;
		EGLSurface eglSurface;
		javax.microedition.khronos.egl.EGLContext eglContext;

		public EglHelper()
		{
		}

		public boolean start(boolean forGl, boolean singleTry)
		{
			// A host without EGL throws here; the failure is reported as false like the others, so
			// guardedRun falls back to the canvas path.
			try
			{
				egl = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
			}
			catch (Throwable t)
			{
				Log.w("MYTHDEF", "EGL unavailable: " + t);
				return false;
			}
			// With singleTry only one attempt is made; otherwise up to three, pausing with
			// Codec.sleep(400) after each attempt that finds no config.
			int maxTries = singleTry ? 1 : 3;
			// Saved because the loop overwrites GameManager.initialized, which enumConfig reads to
			// decide whether slow configs qualify.
			boolean oldInit = GameManager.initialized;
			boolean rc = false;
			int i = 0;
			// Starts by asking for a 16-bit depth buffer; after a failed context creation later
			// attempts score configs against depth 0 instead.
			boolean wantDepth = true;
			
			while (!rc && i < maxTries)
			{
				// On the third attempt without singleTry, initialized is forced true so enumConfig
				// also accepts slow configs. The previous value is restored after the loop.
				GameManager.initialized = oldInit || (!singleTry && i == 2);
				try
				{
					eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
					eglConfig = chooseEglConfig(egl, eglDisplay, wantDepth);
				}
				catch (Throwable t)
				{
					// Counts as finding no config
					eglConfig = null;
				}
				// rc here only says a config was found; a failing eglCreateContext below can still
				// set it back to false.
				if (eglConfig != null)
					rc = true;
				else
					rc = false;
				// Counted before the sleep, so with three tries a failure on the last attempt ends
				// the loop after one more 400 ms pause.
				i++;

				if (!rc)
				{
					Codec.sleep(400);
					continue;
				}
				
				try
				{
					eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
				}
				catch (Exception e)
				{
					String stack = Codec.getStackTrace(e);
					String txt = "";
					if (egl == null)
						txt += ", mEgl = null";
					if (eglDisplay == null)
						txt += ", mEglDisplay = null";
					if (eglConfig == null)
						txt += ", mEglConfig = null";
					
					// The message names which EGL inputs were null when context creation threw,
					// followed by the stack trace.
					Log.w("MYTHDEF", "eglCreateContext exception("+txt+"):\n"+stack);
					rc = false;
					// Retry without a depth buffer
					wantDepth = false;
				}
			}
			
			// Restores the caller's flag whatever the attempts changed; eglSurface is cleared so
			// the next createSurface has no old surface to release.
			GameManager.initialized = oldInit;
	        eglSurface = null;
			Codec.sleep(100);
			return rc;
		}

		public EGL10 getEgl()
		{
			return egl;
		}

		/**
		 * Returns false only for EGL_CONTEXT_LOST; every other error, including a bad surface or
		 * native window, counts as success, so only context loss makes runGlLoop tear EGL down.
		 */
		public boolean swap()
		{
			egl.eglSwapBuffers(eglDisplay, eglSurface);
			int err = egl.eglGetError();
			switch (err)
			{
			case EGL11.EGL_CONTEXT_LOST:
				return false;
			case EGL10.EGL_SUCCESS:
				return true;
				
			case EGL10.EGL_BAD_CURRENT_SURFACE:
			case EGL10.EGL_BAD_NATIVE_WINDOW:
			default:
				return true;
			}
		}

		public GL createSurface(SurfaceHolder holder)
		{
			// A surface from an earlier call is unbound from the context and destroyed before its
			// replacement is created for the holder.
			if (eglSurface != null)
			{
				egl.eglMakeCurrent(eglDisplay,
						EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(eglDisplay, eglSurface);
			}

			eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder, null);
			// Makes the context current on the calling thread, so createSurface and later GL calls
			// must run on the render thread.
			egl.eglMakeCurrent(eglDisplay,
					eglSurface,
					eglSurface,
					eglContext);

			GL g = eglContext.getGL();
			if (glWrapper != null)
				g = glWrapper.wrap(g);
			return g;
		}
		
		
		/**
		 * Each handle is nulled after release, so a second finish skips all three releases and
		 * only logs.
		 */
		public void finish()
		{
			Codec.log("guardedRunGl: mEglHelper.finish()..");
			if (eglSurface != null)
			{
				egl.eglMakeCurrent(eglDisplay,
						EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(eglDisplay, eglSurface);
				eglSurface = null;
			}
			Codec.log("finish(): mEglSurface destroyed");
			
			if (eglContext != null)
			{
				egl.eglDestroyContext(eglDisplay, eglContext);
				eglContext = null;
			}
			Codec.log("finish(): mEglContext destroyed");
			if (eglDisplay != null)
			{
				egl.eglTerminate(eglDisplay);
				eglDisplay = null;
			}
			Codec.log("..done finish()");
		}
	}

	class GLThread extends Thread
	{
		/**
		 * run clears this at the start of each pass, so guardedRun runs once unless it is set back
		 * to true meanwhile.
		 */
		private boolean running = true;
		/**
		 * Time of the last pass that either rendered or waited with a save present; basis for the
		 * five-minute halt in both loops.
		 */
		private long lastTickMillis = 0;
		/**
		 * Consecutive frames whose swap reported context loss; a good swap resets it to zero.
		 */
		private int stuckCount = 0;
		private boolean paused = false;
		private boolean hasFocus = false;
		private boolean surfaceAlive = false;
		private boolean contextLost = false;
		private int width = 0;
		private int height = 0;
		private Renderer renderer = null;
		private Runnable pendingEvent = null;
		private EglHelper eglHelper = null;
		
		public int frameCount = 0;
		public int lostCount = 0;

		/**
		 * Setting needsReset true is what keeps both render loops running; the size is zeroed
		 * under renderLock to match onWindowResize.
		 */
		GLThread(Renderer r)
		{
			GameManager.needsReset = true;
			renderLock.lock();
			try
			{
				width = 0;
				height = 0;
				sizeChanged = false;
			}
			finally
			{
				renderLock.unlock();
			}
			renderer = r;
			setName("GLThread");
		}

		
		/**
		 * Canvas path: each pass waits if needed, snapshots the size, runs the pending event,
		 * leaves if the mode became 1, tells the renderer about a new size, then locks, draws and
		 * posts a canvas.
		 */
		private void runNoGlLoop()
		{
			boolean resized, waiting, first, exit;
			int w = 0, h = 0;
			Canvas canvas;
			
			first = true;
			resized = false;
			lastTickMillis = System.currentTimeMillis();
			while (GameManager.needsReset)
			{
				waiting = shouldWait();
				if (waiting)
				{
					Codec.sleep(200);
					if (!GameManager.hasSave)
					{
						// Give up after five minutes of waiting
						if (System.currentTimeMillis() - lastTickMillis > 5*60*1000)
							Runtime.getRuntime().halt(0);
						continue;
					}
					lastTickMillis = System.currentTimeMillis();
					continue;
				}
				lastTickMillis = System.currentTimeMillis();
				
				exit = false;
				
				// needsReset can be cleared by requestExit on another thread after the loop
				// condition was checked.
				if (!GameManager.needsReset)
				{
					waiting = false;
					exit = true;
				}
				else
				{
					// The size is taken and its flag cleared under the lock onWindowResize holds,
					// so a resize in between is neither lost nor seen half-done.
					renderLock.lock();
					try
					{
						// resized holds whether the size changed since the last pass.
						resized = sizeChanged;
						w = width;
						h = height;
						if (!waiting)
							sizeChanged = false;
					}
					finally
					{
						renderLock.unlock();
					}
				}
				
				if (waiting)
				{
					Codec.sleep(200);
					continue;
				}
				
				if (exit)
					break;
				
				// Read into a local so a concurrent queueEvent cannot swap it between the null
				// check and the call; the event is not cleared, so it runs on every pass.
				Runnable event = pendingEvent;
				if (event != null)
				{
					event.run();
				}
				
				// Mode 1 means the GL path, so this loop ends and guardedRun returns.
				exit |= GameState.mode == 1;
				if (exit)
					break;
				
				if (resized)
					first = true;
				// first starts true, so onSurfaceChanged runs on the first pass even while the
				// size is still 0 by 0.
				if (first)
				{
					renderer.onSurfaceChanged(null, w, h);
					first = false;
				}
				
				// Drawing is skipped until a positive size arrives, though onSurfaceChanged has
				// already been told about the zero size.
				if (w <= 0 || h <= 0)
					continue;
				
				canvas = null;
				try
				{
					canvas = holder.lockCanvas(null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// A failed or refused lockCanvas skips the frame; the next pass tries again.
				if (canvas == null)
					continue;
				
				// Drawing holds the holder's monitor, excluding any other code that synchronizes
				// on the same holder.
				synchronized (holder)
				{
					renderer.drawFrame(null, canvas);	
				}
				holder.unlockCanvasAndPost(canvas);
			}
		}
		
		
		/**
		 * GL path driven by four flags: startEgl restarts EGL, resized builds a new window
		 * surface, first triggers onSurfaceCreated and notifySize triggers onSurfaceChanged; all
		 * start true so the first active pass does every step.
		 */
		private void runGlLoop() throws InterruptedException
		{
			boolean exit, waiting, first, resized, startEgl, gotSurf, notifySize;
			int w = 0, h = 0;
			GL10 gl = null;
			
			lostCount = frameCount = stuckCount = 0;
			// From here on enumConfig accepts slow configs, with its penalty, whenever EGL is
			// restarted.
			GameManager.initialized = true;
			first = resized = startEgl = notifySize = true;
			gotSurf = false;
			
			lastTickMillis = System.currentTimeMillis();
			while (GameManager.needsReset)
			{
				// Teardown after a lost context happens before the wait check, so EGL is released
				// even while paused; startEgl stays true, preventing a second finish.
				if (contextLost && !startEgl)
				{
					Codec.log("mPaused || mContextLost");
					eglHelper.finish();
					startEgl = true;
				}
				
				waiting = shouldWait();
				if (waiting)
				{
					Codec.sleep(200);
					if (!GameManager.hasSave)
					{
						// Give up after five minutes of waiting
						if (System.currentTimeMillis() - lastTickMillis > 5*60*1000)
							Runtime.getRuntime().halt(0);
						continue;
					}
					
					lastTickMillis = System.currentTimeMillis();
					continue;
				}
				lastTickMillis = System.currentTimeMillis();

				exit = false;
				if (!GameManager.needsReset)
				{
					resized = false;
					exit = true;
				}
				else
				{
					renderLock.lock();
					try
					{
						resized = sizeChanged;
						w = width;
						h = height;
						if (!waiting)
							sizeChanged = false;
					}
					finally
					{
						renderLock.unlock();
					}
				}
				
				// The surface has to be created again before events may run
				if (startEgl || resized)
					gotSurf = false;
				
				Runnable event = pendingEvent;
				if (event != null && gotSurf && !contextLost && !paused)
					event.run();
				
				// Mode 2 means the canvas path, so the GL loop ends and EGL is finished below.
				exit |= GameState.mode == 2;
				if (exit)
					break;

				if (startEgl)
				{
					eglHelper.start(hasSurface, false);
					lostCount = 0;
					contextLost = false;
					startEgl = false;
					first = true;
					// A fresh context needs a window surface, so resizing is forced and both
					// renderer callbacks run.
					resized = true;
				}

				if (resized)
				{
					gl = (GL10) eglHelper.createSurface(holder);
					if (gl != null)
					{
						Codec.log("mEglHelper.createSurface() OK");
						gotSurf = true;
					}
					notifySize = true;
				}

				if (first)
				{
					renderer.onSurfaceCreated(gl, null);
					first = false;
				}

				if (notifySize)
				{
					renderer.onSurfaceChanged(gl, w, h);
					notifySize = false;
				}

				// A loading dialog lets frames be drawn without window focus; the positive size
				// check keeps drawing off until onWindowResize has reported one.
				if (!paused && (hasFocus || GameManager.loadingDialog != null) && surfaceAlive && w > 0 && h > 0)
				{
					renderer.drawFrame(gl, null);
					
					// A false swap marks the context lost, and the next pass tears EGL down at the
					// contextLost check and restarts it.
					contextLost = !eglHelper.swap();
					++frameCount;
					if (contextLost)
						++lostCount;
					
					if (contextLost)
						++stuckCount;
					else
						stuckCount = 0;
					
					// The third lost swap in a row gives stuckCount 3: a broadcast to
					// OnAlarmReceiver is set for 3000 ms of elapsed realtime later, then the game
					// shuts down.
					if (stuckCount > 2)
					{
						// Context keeps getting lost: schedule a relaunch and shut down
						System.gc();
						Intent intent = new Intent(GameManager.activity, OnAlarmReceiver.class);
						AlarmManager am = (AlarmManager) GameManager.activity.getSystemService(Context.ALARM_SERVICE);
						PendingIntent pi = PendingIntent.getBroadcast(GameManager.activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
						am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pi);
						
						GameManager.showMessage("Exit for relaunch");
						GameManager.shutdown();
					}
				}
			}
			// finishGl only runs if a GL was ever obtained; finish releases the EGL objects either
			// way.
			if (gl != null)
				renderer.finishGl(gl);
			eglHelper.finish();
		}
		
		/**
		 * Only mode 1 tries EGL here, with a single attempt; any failure or another mode switches
		 * the holder to a normal surface, sets mode 2 and uses the canvas loop.
		 */
		private void guardedRun() throws InterruptedException
		{
			boolean rc;
			if (GameState.mode == 1)
				rc = true;
			else
				rc = false;
			
			if (rc)
			{
				setSurfaceType(rc);
				eglHelper = new EglHelper();
				rc = eglHelper.start(hasSurface, true);
			}
			if (!rc)
			{
				setSurfaceType(false);
			}
			
			if (rc)
			{
				GameState.mode = 1;
				runGlLoop();
			}
			else
			{
				GameState.mode = 2;
				runNoGlLoop();
			}
		}
		
		public int getGlError()
		{
			return eglHelper.getEgl().eglGetError();
		}
		
		/**
		 * With a loading dialog, waiting happens only while paused or the surface is gone, so
		 * focus is not needed; without one, the thread waits unless it is unpaused, focused and
		 * the surface is alive. Once needsReset is false it never waits, so the loops reach their
		 * exit check.
		 */
		public boolean shouldWait()
		{
			ProgressDialog dialog = GameManager.loadingDialog;
			return (dialog != null ?
					(paused || !surfaceAlive) :
					!(!paused && hasFocus && surfaceAlive))
					&& GameManager.needsReset;
		}
		
		public void requestExit()
		{
			// Ends both render loops, as requestExitAndWait does, without waiting for the thread.
			GameManager.needsReset = false;
		}
		
		public void pause()
		{
			paused = true;
		}
		
		public void unpause()
		{
			paused = false;
		}
		
		/**
		 * An interrupt during join is restored on the calling thread and the method returns
		 * without further waiting.
		 */
		public void requestExitAndWait()
		{
			// don't call this from GLThread thread or it is a guaranteed
			// deadlock!
			GameManager.needsReset = false;
			try
			{
				join();
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}
		}


		public void onSurfaceCreated()
		{
			Codec.log("surfaceCreated():");
			surfaceAlive = true;
		}
		
		public void onSurfaceDestroyed()
		{
			Codec.log("surfaceDestroyed():\n");
			surfaceAlive = false;
		}

		/**
		 * In GL mode this updates contextLost from the swap; in canvas mode it only counts the
		 * frame, and the loss count follows whatever contextLost already holds.
		 */
		public void swapBuffers()
		{
			if (GameState.mode == 1)
				contextLost = !eglHelper.swap();
			++frameCount;
			if (contextLost)
				++lostCount;
		}

		@Override
		public void run()
		{
			while (running)
			{
				running = false;
				try
				{
					try
					{
						eglSemaphore.acquire();
					}
					catch (InterruptedException e1)
					{
						return;
					}
					
					guardedRun();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
					String txt = Codec.getStackTrace(t);
					Codec.logError("Draw thread exception:\n"+txt);

					if (GameManager.defaultExceptionHandler != null)
						GameManager.defaultExceptionHandler.uncaughtException(Thread.currentThread(), t);
					else
						Codec.reportError(txt);						
				}
				finally
				{
					eglSemaphore.release();
				}
			}
		}

		public void onWindowFocusChanged(boolean hasFocus)
		{
			GameManager.showMessage("onWindowFocusChanged: "+hasFocus);
			this.hasFocus = hasFocus;
		}
		
		/**
		 * Called from surfaceChanged; setting sizeChanged under the lock makes the next loop pass
		 * pick up both dimensions together.
		 */
		public void onWindowResize(int w, int h)
		{
			renderLock.lock();
			try
			{
				width = w;
				height = h;
				sizeChanged = true;
			}
			finally
			{
				renderLock.unlock();
			}
		}


		/**
		 * Only one event is held: a new call replaces the previous runnable, and the loops never
		 * clear it.
		 */
		public void queueEvent(Runnable task)
		{
			pendingEvent = task;
		}
	}
	
	/**
	 * Static, so every view shares it: start sets it and createSurface builds window surfaces from
	 * it.
	 */
	private static EGLConfig eglConfig = null;
	/**
	 * Asks EGL for the config count first, then fills an array of that size; a count of zero or
	 * less returns null, which start treats as finding no config.
	 */
	private static EGLConfig chooseEglConfig(EGL10 egl, EGLDisplay eglDisplay, boolean wantDepth)
	{
		egl.eglInitialize(eglDisplay, new int[2]);

		int[] num = new int[1];
		int depthSize = wantDepth ? 16 : 0;
		
		egl.eglGetConfigs(eglDisplay, null, 0, num);
		int numConfigs = num[0];
		if (numConfigs <= 0)
			return null;
		configs = new EGLConfig[numConfigs];
		egl.eglGetConfigs(eglDisplay, configs, numConfigs, num);
		
		return enumConfig(egl, eglDisplay, depthSize, configs);
	}
	
	/**
	 * Return the config closest to RGB565 with the given depth size and no
	 * alpha or stencil. Slow configs are accepted only once the game has
	 * been initialized, and then with a penalty.
	 */
	public static EGLConfig enumConfig(EGL10 egl, EGLDisplay display, int depthSize, EGLConfig[] configs) 
	{
		EGLConfig best_cfg = null;
		// Any config that passes the caveat test scores well below 10000, so the first eligible
		// one is always taken; ties keep the earlier config because the test is strict.
		int best_score = 10000;
		
		// Reading the error clears any pending EGL error before the attribute queries.
		egl.eglGetError();

		/* Iterate over all the supplied configurations. */
		for (EGLConfig eachConfig : configs) 
		{
			int red = getConfigAttrib(egl, display, eachConfig, EGL10.EGL_RED_SIZE, 0);
			int green = getConfigAttrib(egl, display, eachConfig, EGL10.EGL_GREEN_SIZE, 0);
			int blue = getConfigAttrib(egl, display, eachConfig, EGL10.EGL_BLUE_SIZE, 0);
			int alpha = getConfigAttrib(egl, display, eachConfig, EGL10.EGL_ALPHA_SIZE, 0);
			int depth = getConfigAttrib(egl, display, eachConfig, EGL10.EGL_DEPTH_SIZE, 0);
			int stencil = getConfigAttrib(egl, display, eachConfig, EGL10.EGL_STENCIL_SIZE, 0);
			// If the caveat cannot be read it defaults to EGL_SLOW_CONFIG, so such a config is
			// treated as slow.
			int caveat = getConfigAttrib(egl, display, eachConfig, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_SLOW_CONFIG);

			// Colour differences count fully, the rest a quarter
			int score = Math.abs(red - 5) + Math.abs(green - 6) + Math.abs(blue - 5)
					+ (Math.abs(alpha - 0) + Math.abs(depth - depthSize) + Math.abs(stencil - 0)) / 4;
			// Example with depthSize 16: an RGB565 config with 16-bit depth and no alpha or
			// stencil scores 0; RGBA8888 with depth 24 and stencil 8 scores 3+2+3 plus (8+8+8)/4,
			// which is 14, or 114 if it is slow and initialized. Integer division drops small
			// extras, so a difference of 1 in alpha adds 0.
			if (caveat == EGL10.EGL_SLOW_CONFIG && GameManager.initialized)
				score += 100;

			// Caveats other than none, -1 or an accepted slow config are never chosen; if nothing
			// qualifies the method returns null.
			if (score < best_score
					&& (caveat == EGL10.EGL_SLOW_CONFIG && GameManager.initialized || caveat == EGL10.EGL_NONE || caveat == -1))
			{
				best_cfg = eachConfig;
				best_score = score;
			}
		}
		return best_cfg;
	}
	
	private static int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
	{
		if (egl.eglGetConfigAttrib(display, config, attribute, valueBuffer_))
			return valueBuffer_[0];
		return defaultValue;
	}

    /**
     * Standard View constructor. In order to render something, you
     * must call {@link #setRenderer} to register a renderer.
     * @param context
     */
    public GLSurfaceView(Context context)
    {
        super(context);
    	init();
    }

    /**
     * Standard View constructor. In order to render something, you
     * must call {@link #setRenderer} to register a renderer.
     * @param context
     * @param attrs
     */
    public GLSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    /**
     * Removing before adding keeps this view registered only once as the holder's callback.
     */
    private void init()
    {
    	holder = getHolder();
    	holder.removeCallback(this);
    	holder.addCallback(this);
    }


    /**
	 * Stops the rendering thread and waits for it to finish.
	 */
    @Override
    protected void onDetachedFromWindow() {
        Codec.log("onDetachedFromWindow():");
        super.onDetachedFromWindow();
        // Blocks the calling thread until the render thread ends, and needs setRenderer to have
        // been called first.
        renderThread.requestExitAndWait();
    }
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
        super.onWindowFocusChanged(hasFocus);
        GLThread thread = renderThread;
        if (thread != null)
        {
        	thread.onWindowFocusChanged(hasFocus);
        }
	}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
    	GLThread thread = renderThread;
        if (thread != null)
        	thread.onWindowResize(w, h);
	}

    @Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		renderThread.onSurfaceCreated();
	}

    @Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		GLThread thread = renderThread;
        if (thread != null)
        	thread.onSurfaceDestroyed();
	}

    /**
     * Resume the rendering thread.
     */
    public void onResume()
    {
    	GLThread thread = renderThread;
    	if (thread != null)
    		thread.unpause();
    }

    /**
     * Pause the rendering thread.
     */
    public void onPause()
    {
    	GLThread thread = renderThread;
    	if (thread != null)
    		thread.pause();
    }
    
    private void setSurfaceType(boolean useGl)
    {
		if (useGl)
			holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		else
			holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    /**
     * Set the renderer associated with this view. Also starts the thread that
     * will call the renderer, which in turn causes the rendering to start.
     * @param renderer the renderer to use to perform drawing.
     */
    public void setRenderer(Renderer renderer)
    {
    	// Each call starts a new GLThread; its constructor sets needsReset true, which also keeps
    	// any earlier thread's loop running.
    	renderThread = new GLThread(renderer);
    	renderThread.start();
    }

    /**
     * Get the rendering thread.
     * @return the rendering thread, or null if no renderer has been set.
     */
    public GLThread getRenderThread()
    {
    	return renderThread;
    }
    
    /**
     * Set the runnable that the rendering thread runs on each pass of its
     * loop. Must not be called before a renderer has been set.
     * @param r the runnable to be run on the rendering thread.
     */
    public void queueEvent(Runnable r)
    {
        renderThread.queueEvent(r);
    }
}
