package game.mythdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import game.engine.Codec;
import game.engine.GameView;
import game.mythdefense.SaveManager.SaveSlot;
import local.server.GameServer;

/** Game-server exchanges through the started game: profile restore, its error paths, news, activation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GameServer server;
    private Device d;

    /** Starts the stand-in on free loopback ports with dir, points the client at it and starts the game. */
    private void start(File dir) throws Exception {
        server = new GameServer(0, 0, dir);
        System.setProperty("game.server.port", "" + server.port());
        System.setProperty("game.server.reportPort", "" + server.reportPort());
        d = new Device(800, 480).start();
    }

    /** A data directory holding two profiles for this device's player (stats[2] 500 and 900). */
    private File profiles() throws Exception {
        File dir = tmp.newFolder();
        File player = new File(dir, Codec.getPlayerName(RuntimeEnvironment.getApplication()));
        player.mkdirs();
        SaveManager records = new SaveManager();
        for (int i = 0; i < 2; i++) {
            SaveSlot s = new SaveSlot();
            s.title = i == 0 ? "advanced" : "casual";
            s.stats[2] = 500 + 400 * i;
            s.stats[12] = 3;
            s.flags[3] = (byte) (i + 1);
            byte[] b = new byte[records.sizeOf(s)];
            records.serialize(s, b, 0, false);
            Files.write(new File(player, i + ".rec").toPath(), b);
        }
        return dir;
    }

    private AlertDialog dialogSaying(int text) {
        d.runUntil(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && Localization.getString(text).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Localization.getString(text), a == null ? null : shadowOf(a).getMessage());
        return a;
    }

    @After
    public void stop() throws Exception {
        if (d != null) {
            // a start paused before the loading screen is left counts as a failed one, which main.onPause
            // ends: answer what is still shown with the button it has (a dialog holds the game) and let the menu come
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL})
                if (shown != null && shown.isShowing() && shown.getButton(button).getVisibility() == View.VISIBLE)
                    shown.getButton(button).performClick();
            d.runUntil(40, () -> GameManager.resourceManager.getCurrentLevel() == 1);
            d.stop();
            // the loader's loop and its request pool end with the activity
            assertFalse(GameManager.loaderThread.isAlive());
        }
        server.close();
    }

    @Test
    public void emptyProfileIsRestoredFromServerAndNewsIsFetched() throws Exception {
        File dir = profiles();
        Files.write(new File(dir, "news.txt").toPath(), "7\nNew maps".getBytes());
        start(dir);
        AlertDialog ask = dialogSaying(352);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(d.runUntil(10, () -> GameManager.menu.currentSlot().stats[2] == 900));
        // both downloaded, the better one (casual, slot 1) selected and applied
        assertEquals(1, GameManager.menu.getProgress().selectedSlot);
        assertEquals("advanced", GameManager.menu.getSlot(0).title);
        assertEquals(2, UpgradeTable.savedBytes[3]);
        assertTrue(d.activity.getFileStreamPath("news.dat").exists());
        assertEquals(7, Codec.readCount(StringDecoder.decodeString(322)));
    }

    @Test
    public void restoreErrorsShowTheirNotice() throws Exception {
        File dir = profiles();
        start(dir);
        AlertDialog ask = dialogSaying(352);
        // the profile is gone from the server by the time the player says yes
        for (File f : new File(dir, GameManager.playerName).listFiles())
            f.delete();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialogSaying(356);
        // no server at all
        server.close();
        GameManager.loaderThread.queueProfileDownload();
        dialogSaying(353);
        assertEquals(0, GameManager.menu.currentSlot().stats[2]);
    }

    @Test
    public void activationCodeIsRefused() throws Exception {
        start(tmp.newFolder());
        GameView.DialogRequest r = new GameView.DialogRequest();
        r.kind = 3;
        r.message = Localization.getString(343);
        Message m = Message.obtain();
        m.arg1 = 1000;
        m.obj = r;
        GameManager.gameScene.handler.sendMessage(m);
        d.idle();
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        EditText code = a.findViewById(smpxg.mythdefense_free.R.id.profilename_edit);
        code.setText("abcd-1234-efgh-5678");
        a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Field f = NetworkThread.class.getDeclaredField("stage");
        f.setAccessible(true);
        AtomicInteger stage = (AtomicInteger) f.get(GameManager.loaderThread);
        // 91: the server's refusal was read (4 would be no answer, 90 a licence written)
        assertTrue(d.runUntil(10, () -> stage.get() == 91));
    }
}
