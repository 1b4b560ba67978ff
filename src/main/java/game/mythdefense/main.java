/*
 * Android activity that boots the game and relays its lifecycle. onCreate sets up the window,
 * input, crash handling, player identity and session, then calls startGame, which builds the
 * engine, save manager, scenes and loader only once per activity instance. Pause, resume, start,
 * stop and destroy are forwarded to ActivityHub, the game scene, sound and analytics, and
 * onSaveInstanceState autosaves progress. On API 23 and above, storage permissions are asked at
 * run time with request code 200; onRequestPermissionsResult then either offers to ask again or
 * open app settings, or reloads the saves once access is granted.
 */
package game.mythdefense;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import app.input.DialogHelper;
import app.input.EventQueue;
import app.input.GameContext;
import game.engine.ActivityHub;
import game.engine.Codec;
import game.engine.CompactScreen;
import game.engine.DefaultScreen;
import game.engine.GameState;
import game.engine.GameView;
import game.engine.LevelManager;

public class main extends AppCompatActivity {


    /**
     * Guards startGame so its setup block runs once per instance; ActivityHub.attach still runs on
     * every call.
     */
    private boolean started = false;

    /**
     * A message code above 64 is taken as a level id; code 11 submits the store and shows a
     * loading dialog that cannot be cancelled.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what > 64) {
                GameManager.setLevel(message.what);
            }
            if (message.what == 11) {
                GameManager.submitStore();
                GameManager.loadingDialog = ProgressDialog.show(GameManager.activity, "", StringDecoder.decodeString(23), false, false);
            }
        }
    };

    /**
     * prompt forces the request even when both permissions are held; the code 200 is matched in
     * onRequestPermissionsResult.
     */
    @TargetApi(23)
    private void requestStoragePermission(boolean prompt) {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        if (!hasStoragePermissions() || prompt) {
            requestPermissions(permissions, 200);
        }
    }

    /**
     * Both permissions must be granted; 0 is PackageManager.PERMISSION_GRANTED.
     */
    @TargetApi(23)
    private boolean hasStoragePermissions() {
        return checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == 0 && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0;
    }

    /**
     * Does nothing below API 23, where permissions are granted at install.
     */
    public void requestPermissionsIfNeeded() {
        if (needsRuntimePermission()) {
            requestStoragePermission(false);
        }
    }

    protected void openAppSettings() {
        openAppSettingsFor(getPackageName());
    }

    /**
     * Any exception in the boot sequence is logged and passed to the saved default handler, or
     * logged as fatal when none was saved. Progress must be loaded before the language and
     * renderMode are read from it.
     */
    public void startGame() {
        GameManager.initStore();
        try {
            if (!this.started) {
                this.started = true;
                GameState.init();
                GameManager.setLoaderThread(new NetworkThread());
                GameView.applyDeviceQuirks();
                int runMode = Codec.getMode();
                // Codec mode 1 or 2 selects CompactScreen; every other mode gets DefaultScreen.
                if (runMode == 1 || runMode == 2) {
                    GameManager.setScene(new CompactScreen());
                } else {
                    GameManager.setScene(new DefaultScreen());
                }
                GameManager.setMenu(new SaveManager());
                // The language field is filled from the detected language only when no saved progress
                // could be loaded.
                if (!GameManager.menu.loadProgress()) {
                    GameManager.menu.getProgress().language = Localization.detectLanguage();
                }
                Codec.prepare();
                GameManager.loaderThread.queueQuery(GameManager.playerName);
                int repval = GameView.readSavedState();
                Codec.logInfo("main.repval = " + repval);
                // Any saved-state value other than 2 stores the flag byte 1.
                if (repval != 2) {
                    GameView.saveFlag((byte) 1);
                }
                GameState.mode = GameManager.menu.getProgress().renderMode;
                // A renderMode of 0 counts as unset, is replaced by 1 and written back to the
                // progress.
                if (GameState.mode == 0) {
                    GameState.mode = 1;
                    GameManager.menu.getProgress().renderMode = GameState.mode;
                }
                GameManager.loaderThread.queueSaveNews(Codec.readCount(StringDecoder.decodeString(322)), (byte) GameManager.menu.getProgress().language, (byte) 107);
                GameManager.setLevelManager(new LevelManager());
                GameManager.submitStore();
                // The facade is assembled in a fixed order: initializer, renderer, loader, saves
                // and language, then the game view is created, started, activated and shown.
                GameFacade.setInitializer(GameFacade.newInitializer());
                GameFacade.setRenderer(GameFacade.newScreen());
                GameFacade.startLoader();
                GameFacade.loadSaves();
                GameFacade.setLanguage(GameFacade.getLanguage());
                GameFacade.setGameScene(GameFacade.newGameView());
                GameFacade.startGame();
                GameFacade.activateGame();
                GameFacade.refresh();
                // Asked once the saves are set up, since a grant restarts or reloads them.
                if (!hasStoragePermission()) {
                    requestPermissionsIfNeeded();
                }
            }
        } catch (Exception e) {
            String ex = Codec.stackTraceOf(e);
            Codec.logError("Main thread exception:\n" + ex);
            if (GameManager.defaultExceptionHandler != null) {
                GameManager.defaultExceptionHandler.uncaughtException(Thread.currentThread(), e);
            } else {
                Codec.logFatal("Main thread exception:\n" + ex);
            }
        }
        // Runs even after a failed or repeated start, so the hub always gets this activity.
        ActivityHub.attach(this);
    }

    /**
     * Does nothing until a game scene exists; otherwise makes it the content view and gives it
     * focus.
     */
    public void refresh() {
        if (GameManager.gameScene != null) {
            setContentView(GameManager.gameScene);
            GameManager.gameScene.requestFocus();
        }
    }

    /**
     * onCreate installs this before startGame, whose catch block forwards to the same saved
     * handler. The new handler logs the trace through Codec, analytics and GameManager, ignoring
     * any error raised while logging, then passes the exception to the previous handler, or shuts
     * the game down when there was none.
     */
    public void installCrashHandler() {
        Codec.clearCrashLog();
        try {
            GameManager.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    try {
                        ex.printStackTrace();
                        String stackTrace = Codec.stackTraceOf(ex);
                        Codec.logError("Uncaught exception:\n" + stackTrace);
                        AnalyticsTracker.logError(ex);
                        GameManager.logError("\n\nuncaughtException:\n-----------------\n" + stackTrace);
                    } catch (Throwable th) {
                    }
                    if (GameManager.defaultExceptionHandler != null) {
                        GameManager.defaultExceptionHandler.uncaughtException(thread, ex);
                    } else {
                        GameManager.shutdown();
                    }
                }
            });
        } catch (Exception ex) {
            Codec.logError("Handler was not installed:\n" + Codec.stackTraceOf(ex));
        }
    }

    /**
     * Below API 23 access is granted at install, so the answer is true.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT > 22) {
            return hasStoragePermissions();
        }
        return true;
    }

    /**
     * True on API 23 and above, where permissions are asked at run time.
     */
    protected boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT > 22;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityHub gets first claim on the back key; the default behaviour runs only when it
        // declines.
        if (ActivityHub.getInstance().handleBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 128 is WindowManager's keep-screen-on flag.
        getWindow().addFlags(128);
        super.onCreate(savedInstanceState);
        // 3 is AudioManager's music stream, so the volume keys adjust the game's audio.
        setVolumeControlStream(3);
        GameContext.prepare();
        GameContext.attach(this);
        EventQueue.initialize();
        CryptoUtil.init();
        GameManager.init(this);
        GameManager.playerName = Codec.getPlayerName(this);
        GameManager.playerKey = Codec.getDeviceKey(this);
        // Installed after the player name and key are read and before the remaining setup and
        // startGame.
        installCrashHandler();
        FileIO.init();
        MenuScreen.init();
        PlayerSession.init(getPackageName(), GameManager.playerName, Codec.getDeviceKey((Context) this));
        PlayerSession.getInstance().setListener(new AuthResultHandler());
        PlayerSession.getInstance().setUserToken(Codec.buildToken(GameManager.activity.getPackageName(), GameManager.playerName, Codec.getDeviceKey((Context) GameManager.activity)), false);
        PlayerSession.getInstance().onStatus(StringDecoder.decodeString(319));
        // On a device Codec.isEmulator reports as an emulator, startGame is not called from here.
        if (!Codec.isEmulator(this)) {
            startGame();
        }
        AnalyticsTracker.init(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHub.getInstance().detach(this);
        if (GameManager.soundManager != null) {
            GameManager.soundManager.pauseAll();
        }
        if (GameManager.gameScene != null) {
            GameManager.gameScene.stopRenderer();
        }
        // The loader is waited for before GameManager.shutdown runs.
        GameManager.waitForLoader();
        GameManager.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityHub.getInstance().pause(this);
        if (GameManager.gameScene != null) {
            GameManager.gameScene.onPause();
        }
        if (GameManager.soundManager != null) {
            GameManager.soundManager.pauseAll();
        }
        // The saved state is read before the pause work; a value of 1 halts the process afterwards
        // through Runtime.halt, which skips shutdown hooks.
        int action = GameView.readSavedState();
        AnalyticsTracker.stopGameSession();
        GameManager.onPause();
        if (action == 1) {
            Runtime.getRuntime().halt(0);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A null menu yields false, so no menu is shown.
        if (menu == null) {
            return false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only request code 200 is handled. The game scene is resumed first whenever the resource
     * manager, activity and menu all exist. The request counts as refused when fewer than two
     * results arrive or both are nonzero, so one grant is enough to take the granted path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        GameManager.showMessage("onRequestPermissionsResult " + requestCode);
        if (requestCode == 200) {
            if (!(GameManager.resourceManager == null || GameManager.activity == null || GameManager.menu == null)) {
                if (GameManager.gameScene != null) {
                    GameManager.gameScene.init().resume();
                }
            }
            if (grantResults.length < 2 || (grantResults[0] != 0 && grantResults[1] != 0)) {
                // The re-ask dialog is offered only while the marker at 16 in reaskpermissions.mem
                // is unset, and a byte 1 is written to that file first.
                if (!GameContext.hasFlag("reaskpermissions.mem", 16)) {
                    Codec.writeBytes("reaskpermissions.mem", new byte[]{1}, 16, 1);
                    if (GameManager.gameScene != null && GameManager.renderer != null) {
                        GameManager.renderer.postWithDelay(this, new Runnable() {
                            @Override
                            public void run() {
                                // Choice 0 asks again and stops there; any choice other than 2
                                // also sets the marker, and a second dialog then opens app
                                // settings on choice 0.
                                int choice = DialogHelper.showChoiceDialog("Myth Defense", Localization.getString(436), Localization.getString(336), Localization.getString(337), Localization.getString(439), true);
                                if (choice == 0) {
                                    main.this.requestPermissionsIfNeeded();
                                    return;
                                }
                                if (choice != 2) {
                                    GameContext.setFlag("reaskpermissions.mem", 16);
                                }
                                if (DialogHelper.showChoiceDialog("Myth Defense", Localization.getString(438), Localization.getString(336), Localization.getString(337), "", true) == 0) {
                                    main.this.openAppSettings();
                                }
                            }
                        }, 0.1f);
                    }
                }
            } else if (Build.VERSION.SDK_INT > 26) {
                Codec.showNotice(Localization.getString(434), false);
            } else {
                Codec.waitMillis(1000);
                if (!(GameManager.resourceManager == null || GameManager.activity == null || GameManager.menu == null || GameManager.gameScene == null)) {
                    GameManager.renderer.postWithDelay(GameManager.resourceManager, new Runnable() {
                        @Override
                        public void run() {
                            GameManager.menu.loadProgress();
                            GameManager.menu.loadAll(false);
                        }
                    }, 0.1f);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHub.getInstance().resume(this);
        // Level switching is cleared before the scene and sound resume.
        GameManager.switchingLevel = false;
        if (GameManager.gameScene != null) {
            GameManager.gameScene.onResume();
        }
        GameManager.onResume();
        if (GameManager.soundManager != null) {
            GameManager.soundManager.resumeAll();
        }
        AnalyticsTracker.startGameSession();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The game is paused first; the autosave runs only when a menu exists and
        // GameManager.dirty is false.
        GameManager.onPause();
        if (GameManager.menu != null && !GameManager.dirty) {
            System.currentTimeMillis();
            GameManager.menu.autoSave();
            System.currentTimeMillis();
        }
        super.onSaveInstanceState(outState);
        // After the state is saved, a game that is paused and playable is exited.
        if (GameManager.gamePaused && GameManager.canPlay) {
            GameManager.exit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHub.getInstance().start(this);
        AnalyticsTracker.startFlurrySession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHub.getInstance().stop(this);
        if (GameManager.soundManager != null) {
            GameManager.soundManager.pauseAll();
        }
        AnalyticsTracker.closeSession();
    }

    /**
     * Feeds a double refusal (-1 is PERMISSION_DENIED) into onRequestPermissionsResult on API 23
     * and above, running its refusal branch, including the re-ask dialog while the marker is
     * unset.
     */
    public void requestPermissionsFallback() {
        if (needsRuntimePermission()) {
            onRequestPermissionsResult(200, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, new int[]{-1, -1});
        }
    }

    /**
     * Opens the system's application details screen for the package; any failure, such as no
     * activity to handle the intent, is logged instead of thrown.
     */
    protected void openAppSettingsFor(String packageName) {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", packageName, null));
            startActivityForResult(intent, 125);
        } catch (Exception e) {
            GameManager.logException(e);
        }
    }

    /**
     * Returns false, so no menu item is ever consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
