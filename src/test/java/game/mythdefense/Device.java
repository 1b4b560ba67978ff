package game.mythdefense;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowEnvironment;

import game.engine.GLSurfaceView;
import game.engine.GameView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for running the game under Robolectric, used by the launcher and the tests:
 * it builds the real main activity, gives the game view a display surface (a SurfaceHolder whose
 * canvas draws into a Bitmap), delivers surface creation, size and window focus the way a device
 * does, idles the main looper while the game's threads run, and sends touches and keys.
 */
public class Device {
    public final int width;
    public final int height;
    public ActivityController<main> controller;
    public main activity;
    public GameView view;
    private final Display display;

    public Device(int width, int height) {
        this.width = width;
        this.height = height;
        display = new Display(width, height);
    }

    /** Starts the activity through its own code and gives its game view the display. */
    public Device start() throws Exception {
        // the shared storage is mounted, as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(main.class).setup();
        activity = controller.get();
        idle();
        view = GameManager.gameScene;
        if (view == null)
            return this;
        Field f = GLSurfaceView.class.getDeclaredField("holder");
        f.setAccessible(true);
        f.set(view, display);
        view.surfaceCreated(display);
        view.surfaceChanged(display, PixelFormat.RGB_565, width, height);
        controller.windowFocusChanged(true);
        idle();
        return this;
    }

    /** Runs the main looper's due messages. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the main looper going for the given time while the game's own threads run. */
    public void run(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            idle();
            SystemClock.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Waits for the screen in a LevelManager slot, loaded and its switch over (no input reaches the
     * game during one, and the load drops older input), and for the end of the step that loaded it.
     */
    public boolean inScreen(int slot, double seconds) {
        boolean in = runUntil(seconds, () -> GameManager.resourceManager != null
                && GameManager.resourceManager.getCurrentLevel() == slot
                && GameManager.resourceManager.getScreen((byte) slot).isLoaded() && !GameManager.switchingLevel);
        onGame(() -> { });
        return in;
    }

    /** Runs until the condition holds or the time is out; returns whether it holds. */
    public boolean runUntil(double seconds, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            run(0.02);
        }
        return true;
    }

    /**
     * Runs r on the game thread between two frames and waits for it. What the game thread wrote
     * before is then seen whole: a step that made a condition hold has ended.
     */
    public void onGame(Runnable r) {
        AtomicBoolean done = new AtomicBoolean();
        GameManager.renderer.schedule(r, () -> {
            try {
                r.run();
            } finally {
                done.set(true);
            }
        }, 0);
        if (!runUntil(20, done::get))
            throw new AssertionError("the game thread did not run");
    }

    /** Runs r while the game can start no frame (it draws holding the display), so it takes no input meanwhile. */
    public void holdingFrames(Runnable r) {
        synchronized (display) {
            r.run();
        }
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger down and up at one point, as a touch screen sends it. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(0.1);
        touch(MotionEvent.ACTION_UP, x, y);
        run(0.05);
    }

    /** A finger pressed at one point, moved in steps to another and lifted. */
    public void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        run(0.05);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            run(0.03);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        run(0.05);
    }

    /** A key pressed and released, delivered through the activity's window. */
    public void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        run(0.05);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        run(0.05);
    }

    /** Saves the last frame the game drew as a PNG. */
    public void shot(String file) throws Exception {
        Bitmap copy = display.lastFrame();
        try (FileOutputStream out = new FileOutputStream(file)) {
            copy.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Pauses, stops and destroys the activity the way the system does when the user leaves. */
    public void stop() {
        controller.pause().stop().destroy();
        idle();
    }

    /**
     * The user leaves with Home and the system later ends the app: pause, stop, the instance state
     * saved (Android 9 on calls onSaveInstanceState after onStop), then destroy.
     */
    public void leave() {
        controller.pause().stop().saveInstanceState(new Bundle()).destroy();
        idle();
    }

    /**
     * The display surface: the game draws each frame into a Bitmap; the last posted frame is kept.
     * Two bitmaps take turns. Robolectric's legacy graphics record every draw as text on the
     * bitmap, so that record is cleared before each frame instead of growing without end.
     */
    static class Display implements SurfaceHolder {
        private Bitmap back;
        private Bitmap front;
        private final Rect frame;

        Display(int w, int h) {
            back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            front = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            frame = new Rect(0, 0, w, h);
        }

        synchronized Bitmap lastFrame() {
            return front.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override public Canvas lockCanvas() { return lockCanvas(null); }
        @Override public synchronized Canvas lockCanvas(Rect dirty) {
            try {
                ((ShadowBitmap) Shadow.extract(back)).setDescription("");
            } catch (RuntimeException nativeGraphics) {
                // real pixels keep no record
            }
            return new Canvas(back);
        }
        @Override public synchronized void unlockCanvasAndPost(Canvas canvas) {
            Bitmap shown = back;
            back = front;
            front = shown;
        }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Surface getSurface() { return null; }
        @Override public Rect getSurfaceFrame() { return frame; }
    }
}
