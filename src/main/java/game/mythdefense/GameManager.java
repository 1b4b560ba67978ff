package game.mythdefense;

import android.app.ProgressDialog;
import android.util.Log;

import java.lang.ref.WeakReference;

import app.input.GameContext;
import game.engine.DefaultScreen;
import game.engine.GameView;
import game.engine.LevelManager;
import game.engine.Screen;
import game.engine.ViewportStore;

/**
 * Static facade of the running game: the activity, the engine objects and the shared flags and
 * timers every part of the game reads. All members are static; init(main) is called once per
 * activity from main.onCreate.
 */
public class GameManager {

    private static final String TAG = "GameManager";

    /** Called after every texture upload to the GL context. */
    public interface TextureListener {
        void onTextureUploaded();
    }

    public static main activity;
    public static SaveManager menu;
    public static ViewportStore viewport;
    public static LevelManager resourceManager;
    public static GameInitializer initializer;
    public static Screen renderer;
    public static Screen updater;
    public static GameView gameScene;
    public static DefaultScreen scene;
    public static NetworkThread loaderThread;
    public static OptionDialog optionDialog;
    public static SoundManager soundManager;
    public static ProgressDialog loadingDialog;
    public static WeakReference<TextureListener> textureListener;
    public static Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public static String playerName;
    public static String playerKey;

    /** NetworkThread polls while this is set. */
    public static boolean keepAlive;
    public static boolean active;
    public static boolean canPlay;
    public static boolean switchingLevel;
    public static boolean dirty;
    public static boolean gameOver;
    public static boolean gamePaused;
    public static boolean hasSave;
    public static boolean inGame;
    public static boolean initialized;
    public static boolean menuOpen;
    public static boolean needsReset;
    public static boolean running;
    public static boolean showHud;
    public static boolean started;
    public static boolean fixedView;

    /** Smoothed frame time in seconds (0..0.1). */
    public static float frameTime;
    /** Measured frames per second. */
    public static float fps;
    /** Weight of the previous frame time when the frame time is smoothed. */
    public static float frameTimeWeight = 0.5f;
    /** Milliseconds each touch event is held back on the UI thread. */
    public static long touchDelay = 16L;
    public static long lastTime;
    public static long startTime;
    /** Display density in dpi. */
    public static int densityDpi;

    /** Last state reported by the sign-in check (65 action needed, 66 refused, 70 signed in). */
    private static int authState;

    public static void init(main a) {
        activity = a;
        viewport = new ViewportStore();
        soundManager = new SoundManager(a.getApplicationContext());
        optionDialog = new OptionDialog();
        keepAlive = true;
    }

    public static void setMenu(SaveManager m) {
        menu = m;
    }

    public static void setLoaderThread(NetworkThread t) {
        loaderThread = t;
    }

    public static void setScene(DefaultScreen s) {
        scene = s;
    }

    public static void setLevelManager(LevelManager m) {
        resourceManager = m;
    }

    public static void setInitializer(GameInitializer g) {
        initializer = g;
    }

    /** The scheduler is both the renderer's delayed-task queue and the per-frame updater. */
    public static void setRenderer(Screen s) {
        renderer = s;
        updater = s;
    }

    public static void setGameScene(GameView v) {
        gameScene = v;
    }

    /**
     * Full-build flag. This build is the free one (package smpxg.mythdefense_free), so it is
     * false: the free file names, record versions and restrictions apply.
     */
    public static boolean isBusy() {
        return false;
    }

    /** Connects the sign-in session; the request itself is sent by submitStore. */
    public static void initStore() {
        PlayerSession session = PlayerSession.getInstance();
        if (session != null) {
            session.connect();
        }
    }

    /** Sends the sign-in (licence) request; the answer reaches the session's listener later. */
    public static void submitStore() {
        PlayerSession session = PlayerSession.getInstance();
        if (session != null) {
            session.requestSignIn();
        }
    }

    /** Records the state of the sign-in check (AuthResultHandler hands it on to the screens). */
    public static void setLevel(int code) {
        authState = code;
        Log.i(TAG, "sign-in state " + authState);
    }

    public static void onPause() {
        gamePaused = true;
        if (gameScene != null && gameScene.init() != null) {
            gameScene.init().pause();
        }
        if (soundManager != null) {
            soundManager.pauseAll();
        }
    }

    public static void onResume() {
        gamePaused = false;
        if (gameScene != null && gameScene.init() != null) {
            gameScene.init().resume();
        }
        if (soundManager != null) {
            soundManager.resumeAll();
        }
    }

    /** Restarts the frame clock after long work so the next frame does not see the delay. */
    public static void resetTimers() {
        startTime = GameContext.now();
        lastTime = startTime;
        frameTime = 0.0f;
    }

    /** Saves and finishes the activity. */
    public static void exit() {
        if (menu != null) {
            menu.autoSave();
        }
        if (activity != null) {
            activity.finish();
        }
    }

    /** Ends the activity and stops the game's threads; the process itself is left running. */
    public static void shutdown() {
        waitForLoader();
        if (soundManager != null) {
            soundManager.stopMusic(true);
            soundManager.stopSounds();
        }
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Ends the loader's loop and its request pool and waits until the thread has finished. */
    public static void waitForLoader() {
        keepAlive = false;
        NetworkThread t = loaderThread;
        if (t == null) {
            return;
        }
        t.cancelAll();
        if (Thread.currentThread() != t) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** Graphics had to be reloaded (out of memory or a failed restore). */
    public static void refreshHud() {
        Log.w(TAG, "Graphics memory is low; textures were reloaded.");
    }

    /** Called on every frame the level fader is drawn; the menu has nothing of its own to redraw. */
    public static void refreshMenu() {
    }

    public static void showMessage(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "Exception", e);
    }
}
