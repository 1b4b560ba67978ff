package game.mythdefense;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import game.engine.BinXmlIo;
import game.engine.GameView;
import game.engine.HitArea;

/**
 * Saving through the started game: settings and the two profiles kept over leaving and
 * restarting the app, damaged saves read from their copies, the last battle continued.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SaveTest {
    private Device d;

    /** Starts the app and waits for the main menu (the sign-in refusal stops the game ~60 s on). */
    private void start() throws Exception {
        d = new Device(800, 480).start();
        assertTrue("menu", d.inScreen(1, 25));
    }

    /** The user leaves with Home and the system ends the app. */
    private void leave() {
        d.leave();
        d = null;
    }

    @After
    public void stop() {
        if (d != null) {
            // a start paused before the loading screen is left counts as a failed one (main.onPause)
            d.runUntil(20, () -> GameView.readSavedState() == 2);
            d.stop();
        }
    }

    private File file(String name) {
        return new File(GameManager.activity.getFilesDir(), name);
    }

    /** The copy on the shared storage, in the one folder the game keeps under ExampleStudio/saves/. */
    private File external(String name) {
        File[] game = new File(Environment.getExternalStorageDirectory(), "ExampleStudio/saves").listFiles();
        assertEquals(1, game.length);
        return new File(game[0], name);
    }

    private void tapButton(HitArea b) {
        d.tap(b.getX() - b.getOffsetX() + b.getWidth() / 2, b.getY() - b.getOffsetY() + b.getHeight() / 2);
    }

    @Test
    public void progressAndSettingsSurviveLeavingAndRestarting() throws Exception {
        start();
        // a new player's profile is named after the player and starts with one of each first rune
        assertEquals(GameManager.playerName, GameManager.menu.currentSlot().title);
        GameManager.menu.currentSlot().stats[2] += 500;
        UpgradeTable.savedBytes[3] = 2;
        GameManager.menu.getProgress().musicOn = false;
        // more coins than a byte holds, and the Software drawing mode
        GameManager.menu.getProgress().coins = 200;
        GameManager.menu.getProgress().renderMode = 2;
        leave();
        // the free build's file names, each with its copy on the shared storage
        for (String f : new String[] {"main.dat", ".dat"})
            assertTrue(f, file(f).exists() && external(f).exists());
        assertFalse(file("mainf.dat").exists());

        start();
        assertEquals(500, GameManager.menu.currentSlot().stats[2]);
        assertEquals(2, UpgradeTable.savedBytes[3]);
        assertEquals(1, SlotPanel.instance.maxCounts[0]);
        assertFalse(GameManager.menu.getProgress().musicOn);
        assertEquals(200, GameManager.menu.getProgress().coins);
        assertEquals(2, GameManager.menu.getProgress().renderMode);
    }

    @Test
    public void eachProfileKeepsItsOwnProgress() throws Exception {
        start();
        GameManager.menu.currentSlot().stats[2] = 700;
        // switching saves the profile being left and binds the other one's upgrades
        assertTrue(GameManager.menu.selectSlot(1));
        assertFalse(GameManager.menu.selectSlot(1));
        GameManager.menu.currentSlot().stats[2] = 300;
        UpgradeTable.savedBytes[5] = 1;
        leave();
        assertTrue(file("c.dat").exists());

        start();
        assertEquals(1, GameManager.menu.getProgress().selectedSlot);
        assertEquals(300, GameManager.menu.currentSlot().stats[2]);
        assertEquals(1, UpgradeTable.savedBytes[5]);
        assertEquals(700, GameManager.menu.getSlot(0).stats[2]);
        assertEquals(0, GameManager.menu.getSlot(0).flags[5]);
    }

    @Test
    public void damagedSavesAreReadFromTheirCopiesAndWrittenBack() throws Exception {
        start();
        GameManager.menu.currentSlot().stats[2] = 100;
        GameManager.menu.getProgress().musicOn = false;
        GameManager.menu.saveCurrent();
        GameManager.menu.saveProgress();
        GameManager.menu.currentSlot().stats[2] = 200;
        GameManager.menu.getProgress().musicOn = true;
        // an upgrade only the full version has, in the casual profile
        GameManager.menu.getSlot(1).flags[10] = 1;
        GameManager.menu.saveSlot(1);
        leave();
        byte[] junk = "damaged".getBytes();
        Files.write(file(".dat").toPath(), junk);
        Files.write(file("main.dat").toPath(), junk);

        // the profile comes from the external copy, the settings from main.bk0; both written back
        start();
        assertEquals(200, GameManager.menu.currentSlot().stats[2]);
        assertArrayEquals(Files.readAllBytes(external(".dat").toPath()), Files.readAllBytes(file(".dat").toPath()));
        assertFalse(GameManager.menu.getProgress().musicOn);
        assertArrayEquals(Files.readAllBytes(file("main.bk0").toPath()), Files.readAllBytes(file("main.dat").toPath()));
        // the free build wipes the casual profile
        assertEquals(0, GameManager.menu.getSlot(1).flags[10]);
        GameManager.menu.currentSlot().stats[2] = 300;
        leave();
        Files.write(file(".dat").toPath(), junk);
        Files.write(external(".dat").toPath(), junk);

        // both copies of the main file damaged: the backup (what the last start wrote back)
        start();
        assertEquals(200, GameManager.menu.currentSlot().stats[2]);
        assertArrayEquals(Files.readAllBytes(file(".bk0").toPath()), Files.readAllBytes(file(".dat").toPath()));
    }

    @Test
    public void battleKeptOnLeavingIsContinuedFromTheMenu() throws Exception {
        start();
        assertFalse(GameScreen.instance.components[1].visible);
        // a player with over 30 battles won, whom the tutorial leaves alone
        GameManager.menu.currentSlot().stats[11] = 31;
        tapButton(GameScreen.instance.components[0]);
        MenuScreen battle = (MenuScreen) GameManager.resourceManager.getScreen((byte) 2);
        assertTrue("battle", d.runUntil(15, () -> GameManager.resourceManager.getCurrentLevel() == 2 && battle.isLoaded()));
        // the first wave held back: the kept battle stands still
        d.onGame(() -> WaveSpawner.instance.state.timer = 1000);
        d.run(1);
        // build a tower the way the player does: a build slot, then a free cell of the map
        Field f = MenuScreen.class.getDeclaredField("hud");
        f.setAccessible(true);
        HudLayer hud = (HudLayer) f.get(battle);
        int slot = 0;
        while (!MenuScreen.canBuild(hud.buildTypes[slot]))
            slot++;
        float x0 = 0, y0 = 480 - hud.slotSize / 2;
        while (hud.buildSlotAt(x0, y0) != slot)
            x0++;
        d.tap(x0 + hud.slotSize / 2, y0);
        int cell = 0;
        while (true) {
            float x = LevelMap.cellCenterX(cell) * LevelMap.zoom + LevelMap.cameraX;
            float y = LevelMap.cellCenterY(cell) * LevelMap.zoom + LevelMap.cameraY;
            if (x > 60 && x < 740 && y > 60 && y < 480 - hud.slotSize - 30 && LevelMap.instance.cellKind[cell] != 0
                    && UnitManager.instance.towerType[cell] == -1 && LevelMap.instance.isPlacementValid(cell)) {
                d.tap(x, y);
                break;
            }
            cell++;
        }
        int built = cell;
        assertTrue("tower", d.runUntil(5, () -> UnitManager.instance.towerType[built] != -1));
        int type = UnitManager.instance.towerType[built];
        d.run(2);
        leave();
        int money = BinXmlIo.readInt(Files.readAllBytes(file("ms.dat").toPath()), 20);

        start();
        assertTrue(GameScreen.instance.components[1].visible);
        tapButton(GameScreen.instance.components[1]);
        MenuScreen again = (MenuScreen) GameManager.resourceManager.getScreen((byte) 2);
        assertTrue("continued", d.runUntil(15, () -> GameManager.resourceManager.getCurrentLevel() == 2 && again.isLoaded()));
        d.onGame(() -> { });
        assertEquals(type, UnitManager.instance.towerType[built]);
        assertEquals(money, GameController.instance.money);
        // choosing the other profile drops the kept battle
        GameManager.menu.selectSlot(1);
        assertFalse(MenuScreen.hasSavedBattle());
    }
}
