package game.mythdefense;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.gameanalytics.android.GameAnalytics;
import com.gameanalytics.android.ReferralReceiver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.input.EventQueue;
import game.engine.Codec;
import game.engine.GameView;
import game.engine.LevelManager;
import smpxg.mythdefense_free.R;

/** System behaviour through the started game: sign-in, permissions, dialogs, language, analytics, crashes, relaunch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SystemTest {
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private Device d;

    private void startToMenu() throws Exception {
        d = new Device(800, 480).start();
        assertTrue("menu", d.inScreen(1, 20));
    }

    @After
    public void stop() {
        if (d != null)
            d.stop();
    }

    private AlertDialog dialogSaying(String text) {
        d.runUntil(5, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text, a == null ? null : shadowOf(a).getMessage().toString());
        return a;
    }

    /** The sign-in service refuses; the game records it, runs out its grace time, then stops. */
    @Test
    public void refusedSignInStopsTheGameAfterItsGrace() throws Exception {
        startToMenu();
        assertFalse(PlayerSession.getInstance().isLoggedIn());
        assertEquals(66, Codec.authState);
        // within the grace the menu takes input: back opens the option dialog and closes it
        d.key(KeyEvent.KEYCODE_BACK);
        assertTrue(d.runUntil(3, () -> GameManager.optionDialog.isVisible()));
        d.key(KeyEvent.KEYCODE_BACK);
        assertTrue(d.runUntil(3, () -> !GameManager.optionDialog.isVisible()));
        // the grace runs out (shortened the way the licence dialog's Retry moves it) at the next frame
        GameManager.resourceManager.adjust(-60f);
        Field active = LevelManager.class.getDeclaredField("active");
        active.setAccessible(true);
        assertTrue(d.runUntil(3, () -> {
            try {
                return !active.getBoolean(GameManager.resourceManager);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        d.key(KeyEvent.KEYCODE_BACK);
        d.run(1);
        assertFalse(GameManager.optionDialog.isVisible());
        // asking again (message 11) shows the wait dialog until the answer, again a refusal
        d.activity.messageHandler.sendEmptyMessage(11);
        assertTrue(d.runUntil(3, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing()));
        assertNull(GameManager.loadingDialog);
    }

    /** Storage is asked for at start; a denial is explained once; each choice acts; once granted, nothing is asked. */
    @Test
    public void storageDenialIsExplainedOnceAndCanOpenTheSettings() throws Exception {
        startToMenu();
        ShadowActivity.PermissionsRequest asked = shadowOf(d.activity).getLastRequestedPermission();
        assertEquals(200, asked.requestCode);
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        d.activity.onRequestPermissionsResult(200, STORAGE, new int[]{-1, -1});
        // "Yes": the permissions are asked for again
        dialogSaying(Localization.getString(436)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(d.runUntil(3, () -> shadowOf(d.activity).getLastRequestedPermission() != asked));
        assertEquals(200, shadowOf(d.activity).getLastRequestedPermission().requestCode);
        // a second denial is not explained again
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        d.activity.onRequestPermissionsResult(200, STORAGE, new int[]{-1, -1});
        d.run(1);
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
        // without the marker: "Never ask again", then the offer to open the app's settings
        d.activity.deleteFile("reaskpermissions.mem");
        d.activity.onRequestPermissionsResult(200, STORAGE, new int[]{-1, -1});
        dialogSaying(Localization.getString(436)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialogSaying(Localization.getString(438)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("app settings", d.runUntil(3, () -> {
            Intent i = shadowOf(d.activity).getNextStartedActivity();
            return i != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction())
                    && ("package:" + d.activity.getPackageName()).equals(i.getDataString());
        }));
        // granted: the game asks for a restart, and the next start asks nothing
        d.activity.onRequestPermissionsResult(200, STORAGE, new int[]{0, 0});
        dialogSaying(Localization.getString(434));
        d.leave();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        startToMenu();
        assertNull(shadowOf(d.activity).getLastRequestedPermission());
    }

    /** The game view's dialogs pause the game while they show; each answer comes back as a text event. */
    @Test
    public void gameViewDialogAnswersComeBackThroughTheEventQueue() throws Exception {
        startToMenu();
        // each answer is read while the game can start no frame, before the game takes it
        Codec.showNotice(353, true);
        AlertDialog notice = dialogSaying(Localization.getString(353));
        assertTrue(GameManager.gameScene.init().isPaused() && GameManager.hasSave);
        d.holdingFrames(() -> {
            notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            d.idle();
            assertAnswer(0);
            assertFalse(GameManager.gameScene.init().isPaused() || GameManager.hasSave);
        });
        // text entry: at most 12 characters, no '^'; the text comes with the answer
        AlertDialog entry = request(2, 7);
        EditText field = entry.findViewById(R.id.profilename_edit);
        field.setText("abcdefghijklmnop");
        assertEquals("abcdefghijkl", field.getText().toString());
        field.setText("ab^cd");
        d.holdingFrames(() -> {
            entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            d.idle();
            assertAnswer(7);
            assertEquals("abcd", EventQueue.instance.takeComposition());
        });
        // a licence notice with code 10 shows nothing
        Codec.postEvent("", 10);
        d.idle();
        assertEquals(entry, ShadowAlertDialog.getLatestAlertDialog());
        // the exit prompt's Quit ends the activity
        request(4, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.idle();
        assertTrue(d.activity.isFinishing());
    }

    /** Posts a dialog request to the game view as Codec does and returns the dialog it shows. */
    private AlertDialog request(int kind, int code) {
        GameView.DialogRequest r = new GameView.DialogRequest();
        r.kind = kind;
        r.code = code;
        Message m = Message.obtain(GameManager.gameScene.handler);
        m.arg1 = 1000;
        m.obj = r;
        m.sendToTarget();
        d.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertAnswer(int code) {
        EventQueue.Event e = EventQueue.instance.peek(EventQueue.instance.size() - 1);
        assertEquals(14, e.type);
        assertEquals(code, e.flags);
    }

    /** The system language picks the text table at the first start, the saved choice after. */
    @Test
    @Config(qualifiers = "de-w800dp-h480dp-land-mdpi")
    public void systemLanguageAtFirstStartSavedChoiceAfter() throws Exception {
        startToMenu();
        assertEquals("ger", Localization.getCurrentCode());
        d.leave();
        Locale.setDefault(Locale.FRENCH);
        startToMenu();
        assertEquals("ger", Localization.getCurrentCode());
    }

    /** With the sign-in refused no user is identified, so nothing is sent; the referrer is received. */
    @Test
    public void analyticsStaySilentWhileRefusedAndTheReferrerIsReceived() throws Exception {
        startToMenu();
        d.stop();
        d = null;
        assertFalse(FlurryAgent.isSessionActive());
        assertFalse(GameAnalytics.isSessionStarted());
        assertTrue(FlurryAgent.getEvents().isEmpty());
        assertTrue(GameAnalytics.getEvents().isEmpty());
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("utm_source=shop", ReferralReceiver.referrer);
    }

    /** An uncaught exception is logged and handed to the previous handler; without one the activity ends. */
    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            startToMenu();
            RuntimeException boom = new RuntimeException("boom");
            Thread t = new Thread(() -> { throw boom; });
            t.start();
            t.join();
            assertEquals(List.of(boom), handedOn);
            assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Uncaught exception") && l.msg.contains("boom")));
            assertFalse(d.activity.isFinishing());
            // no user is identified while the sign-in is refused: the error is not sent
            assertTrue(FlurryAgent.getEvents().isEmpty());
            // with no previous handler the activity ends, not the process
            GameManager.defaultExceptionHandler = null;
            t = new Thread(() -> { throw boom; });
            t.start();
            t.join();
            assertTrue(d.activity.isFinishing());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** The relaunch alarm's broadcast starts the game's activity again. */
    @Test
    public void relaunchAlarmStartsTheGameAgain() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, OnAlarmReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
