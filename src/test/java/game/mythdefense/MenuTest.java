package game.mythdefense;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import game.engine.ScrollView;
import game.engine.SpritePool;
import game.engine.TouchMover;
import smpxg.mythdefense_free.R;

/**
 * The menu, help, sound and tutorial runs from the start command on an 800x480 screen (scale 1).
 * Main menu: PLAY (400, 176), CONTINUE (400, 240), HELP (400, 304), RANDOM (684, 376), CITADEL
 * (684, 440), PROFILE (96, 444); on the Citadel's pages BACK (76, 442) and the buildings SHOP
 * (272, 240), LAB (400, 240), FAME (528, 240). Help: PREV (572, 423), BACK (663, 423), NEXT
 * (755, 423). The exit dialog's choices: No (320, 277), Yes (480, 277).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MenuTest {
    private Device d;

    @After
    public void stop() {
        if (d != null)
            d.stop();
    }

    private void startToMenu() throws Exception {
        d = new Device(800, 480).start();
        assertTrue("menu", d.inScreen(1, 20));
    }

    /** A tap that waits for the button's 0.3 s press to end. */
    private void press(float x, float y) {
        d.tap(x, y);
        d.run(0.4);
    }

    /** Waits for the condition and for the end of the game-thread step that made it hold. */
    private void waitFor(BooleanSupplier condition) {
        assertTrue(d.runUntil(3, condition));
        d.onGame(() -> { });
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void menuLeadsToTheBattleAndToHelpWhoseTabsCycleAndWhoseCreatureListScrolls() throws Exception {
        startToMenu();
        InformerTutorial.instance.finish();
        // PLAY opens the battle; leaving it through its dialog keeps it, and the menu offers to continue
        press(400, 176);
        assertTrue("battle", d.inScreen(2, 10));
        d.key(KeyEvent.KEYCODE_BACK);
        waitFor(() -> GameManager.optionDialog.isVisible());
        d.tap(320, 277);
        assertTrue("menu again", d.inScreen(1, 10));
        assertTrue(GameScreen.instance.components[1].visible);

        press(400, 304);
        assertTrue("help", d.inScreen(3, 10));
        MapScreen help = (MapScreen) GameManager.resourceManager.getScreen((byte) 3);
        // NEXT, PREV twice (round to the last tab), NEXT six times: the creatures' tab
        int[] buttons = {755, 572, 572, 755, 755, 755, 755, 755, 755};
        int[] tabs = {1, 0, 10, 0, 1, 2, 3, 4, 5};
        for (int i = 0; i < tabs.length; i++) {
            int tab = tabs[i];
            d.tap(buttons[i], 423);
            waitFor(() -> (int) field(help, "selectedTab") == tab);
        }

        // the creature list slides up and comes to rest; a tap on a moved entry shows its details, the marker on it
        d.drag(250, 400, 250, 150);
        TouchMover scroller = field(help, "scroller");
        waitFor(() -> (int) field(help, "scrollOffset") > 0 && scroller.getSpeed() == 0);
        int scrolled = field(help, "scrollOffset");
        int entry = help.spriteIds[3];
        float x = SpritePool.posX[entry] + SpritePool.width[entry] / 2;
        float y = SpritePool.posY[entry] - scrolled + SpritePool.height[entry] / 2;
        d.tap(x, y);
        int marker = help.spriteIds[70];
        waitFor(() -> SpritePool.visible[marker] && help.texts[3].visible && help.texts[4].visible);
        assertEquals(SpritePool.posY[entry] - 35, SpritePool.posY[marker], 1);

        press(663, 423);
        assertTrue("back in the menu", d.inScreen(1, 10));
    }

    @Test
    public void aListShorterThanItsViewScrollsWithoutLeavingItsTop() throws Exception {
        startToMenu();
        List<Throwable> failed = new ArrayList<>();
        d.onGame(() -> {
            int row = -1;
            for (int id : GameScreen.instance.spriteIds)
                if (id >= 0 && SpritePool.height[id] > 0 && SpritePool.height[id] < 200)
                    row = id;
            ScrollView list = new ScrollView();
            list.setBounds(0, 480);
            list.addSprite(row);
            list.init();
            list.addItem();
            try {
                list.initLayout();
                list.scrollBy(30);
            } catch (Throwable t) {
                failed.add(t);
            }
            list.release();
        });
        assertEquals(List.of(), failed);
    }

    @Test
    public void backKeyOpensTheExitDialogWhoseChoicesAct() throws Exception {
        startToMenu();
        // in the menu: No stays
        d.key(KeyEvent.KEYCODE_BACK);
        waitFor(() -> GameManager.optionDialog.isVisible());
        d.tap(320, 277);
        waitFor(() -> !GameManager.optionDialog.isVisible());
        assertEquals(1, GameManager.resourceManager.getCurrentLevel());

        // in help: No goes back to the menu; the back key only closes the dialog
        press(400, 304);
        assertTrue(d.inScreen(3, 10));
        d.key(KeyEvent.KEYCODE_BACK);
        waitFor(() -> GameManager.optionDialog.isVisible());
        d.tap(320, 277);
        assertTrue(d.inScreen(1, 10));
        assertEquals(-1, GameScreen.lastSelectedMode);
        d.key(KeyEvent.KEYCODE_BACK);
        waitFor(() -> GameManager.optionDialog.isVisible());
        d.key(KeyEvent.KEYCODE_BACK);
        waitFor(() -> !GameManager.optionDialog.isVisible());
        assertFalse(d.activity.isFinishing());

        // a press that slides off its choice chooses nothing; Yes quits
        d.key(KeyEvent.KEYCODE_BACK);
        waitFor(() -> GameManager.optionDialog.isVisible());
        d.drag(480, 277, 480, 400);
        d.run(0.3);
        assertTrue(GameManager.optionDialog.isVisible());
        d.tap(480, 277);
        assertTrue("quit", d.runUntil(5, () -> d.activity.isFinishing()));
    }

    @Test
    public void musicLoopsWithTheAppAndEffectsAreThrottled() throws Exception {
        // the res/raw sounds are placeholders: every data source plays for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startToMenu();
        MediaPlayer music = players.get(players.size() - 1);
        assertTrue(music.isPlaying() && music.isLooping());
        d.controller.pause();
        assertFalse(music.isPlaying());
        d.controller.resume();
        d.run(0.3);
        assertTrue(music.isPlaying());

        // a button's click plays once its sample is loaded
        press(684, 440);
        waitFor(() -> field(GameManager.soundManager, "pool") != null);
        SoundPool pool = field(GameManager.soundManager, "pool");
        shadowOf(pool).notifyResourceLoaded(R.raw.btn_press, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.btn_press));
        // a positional sound right after the same one is held back until the frames let the limiter recover
        d.onGame(() -> {
            SoundThrottle.instance.playAt(R.raw.s400, 200, 200);
            shadowOf(pool).notifyResourceLoaded(R.raw.s400, true);
            SoundThrottle.instance.playAt(R.raw.s400, 200, 200);
        });
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.s400).size());
        // tried again from frame to frame, it plays once
        assertTrue(d.runUntil(5, () -> {
            d.onGame(() -> SoundThrottle.instance.playAt(R.raw.s400, 200, 200));
            return shadowOf(pool).getResourcePlaybacks(R.raw.s400).size() > 1;
        }));
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.s400).size());

        d.stop();
        d = null;
        assertSame(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void aTutorialStepPointsAtTheBuildingsIsKeptAndIsNotShownAgainAfterARestart() throws Exception {
        startToMenu();
        press(684, 440);
        waitFor(() -> InformerTutorial.instance.isRunning());
        assertEquals(0, GameScreen.lastSelectedMode);
        // step 7: three pointers at the tops of the three buildings, 128 apart
        int[] pointers = field(InformerTutorial.instance, "spawned");
        assertEquals(3, pointers.length);
        for (int i = 0; i < 3; i++)
            assertEquals(272 + 128 * i, SpritePool.posX[pointers[i]], 1);
        assertEquals(180 - 18, SpritePool.posY[pointers[1]], 1);
        File kept = new File(d.activity.getFilesDir(), "infht.dat");
        byte[] steps = Files.readAllBytes(kept.toPath());
        assertEquals(22, steps.length);
        assertEquals(1, steps[7]);

        d.stop();
        d = null;
        startToMenu();
        press(684, 440);
        waitFor(() -> GameScreen.lastSelectedMode == 0);
        d.run(1);
        assertFalse(InformerTutorial.instance.isRunning());
        assertArrayEquals(steps, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void aTapClosesATutorialStepWhoseFollowingStepsWereShown() throws Exception {
        startToMenu();
        // the lab's step 8 is pending again, the steps 9 to 11 it chains into were shown
        d.onGame(() -> {
            InformerTutorial.instance.setAllSteps((byte) 1);
            InformerTutorial.instance.markPending(8);
        });
        press(684, 440);
        press(400, 240);
        waitFor(() -> InformerTutorial.instance.isRunning() && (float) field(InformerTutorial.instance, "idleTimer") <= 0);
        d.tap(400, 60);
        waitFor(() -> !InformerTutorial.instance.isRunning() && (int) field(InformerTutorial.instance, "currentStep") == -1);
    }

    @Test
    public void awardsUpgradesBoughtWithGloryPointsAndTheTwoProfiles() throws Exception {
        startToMenu();
        SaveManager.SaveSlot advanced = GameManager.menu.currentSlot();
        // a won map and glory points, as a battle leaves them; the next menu shows the award
        advanced.stats[11] = 1;
        advanced.stats[2] = 50000;
        press(400, 304);
        assertTrue(d.inScreen(3, 10));
        press(663, 423);
        assertTrue(d.inScreen(1, 10));
        waitFor(() -> UpgradeTable.savedFlags[0] == 1 && InformerTutorial.instance.isBusy());
        assertEquals(1, advanced.stats[4]);

        press(684, 440);
        waitFor(() -> GameScreen.lastSelectedMode == 0);
        press(272, 240);
        waitFor(() -> GameScreen.lastSelectedMode == 1);
        // rows 22 apart from y 100, in columns of 13 at x 32 and 416: the Sphere of Creation is
        // refused, the free build's profiles may not hold it; the Elves' alliance (one level,
        // 10000), then again: bought out, nothing spent; Grow Cash level 1 (6000) raises the
        // starting cash; Glory Rate (1000000) is too dear
        d.tap(80, 155);
        d.tap(80, 111);
        d.tap(80, 111);
        d.tap(80, 177);
        d.tap(480, 265);
        d.key(KeyEvent.KEYCODE_BACK);
        waitFor(() -> GameScreen.lastSelectedMode == 0);
        assertEquals(0, UpgradeTable.savedBytes[2]);
        assertEquals(1, UpgradeTable.savedBytes[0]);
        assertEquals(1, UpgradeTable.savedBytes[3]);
        assertEquals(0, UpgradeTable.savedBytes[20]);
        assertEquals(34000, advanced.stats[2]);
        assertEquals(50, UpgradeTable.startMoney);

        // back to the main page; PROFILE switches to the casual profile and back, each with its own upgrades
        d.key(KeyEvent.KEYCODE_BACK);
        waitFor(() -> GameScreen.lastSelectedMode == -1);
        press(96, 444);
        waitFor(() -> GameManager.menu.getProgress().selectedSlot == 1);
        assertSame(GameManager.menu.getSlot(1).flags, UpgradeTable.savedBytes);
        assertEquals(0, UpgradeTable.savedBytes[0]);
        assertEquals(40, UpgradeTable.startMoney);
        press(96, 444);
        waitFor(() -> GameManager.menu.getProgress().selectedSlot == 0);
        assertSame(advanced, GameManager.menu.currentSlot());
        assertEquals(1, UpgradeTable.savedBytes[3]);
        // the saved profile loads back whole, as at the next start (the free build's load keeps it)
        d.onGame(() -> GameManager.menu.loadAll(false));
        assertEquals(34000, advanced.stats[2]);
        assertEquals(1, advanced.flags[0]);
        assertEquals(1, advanced.flags[3]);
    }
}
