package game.mythdefense;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import game.engine.HitArea;

/**
 * The battle (slot 2) played from the start command on an 800x480 screen. At scale 1
 * the build panel's slot i is centred at (36 + 56 i, 452); on level 1 the camera shows cell
 * (c, r) centred at (52 c + 26, 52 r - 72); the tower menu puts upgrade 40 px above its tower,
 * sell 44 px left and rune 44 px right. Long stretches of battle run through the screen's own
 * tick (onUpdate) on the game thread, so each started game stays well under a minute. The battle
 * is compared while it stands still (no monster alive, the next wave held back) or within one
 * game-thread step, whatever the machine's speed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BattleTest {
    private Device d;
    private MenuScreen battle;

    @After
    public void stop() {
        if (d != null)
            d.stop();
    }

    private static float cx(int cell) {
        return cell % 23 * 52 + 26 + LevelMap.cameraX;
    }

    private static float cy(int cell) {
        return cell / 23 * 52 + 26 + LevelMap.cameraY;
    }

    /** Ticks the battle on the game thread, 50 ms at a time, until the condition holds (at most n ticks). */
    private boolean ticks(int n, BooleanSupplier until) {
        AtomicBoolean held = new AtomicBoolean();
        d.onGame(() -> {
            for (int i = 0; i < n && !held.get(); i++) {
                battle.onUpdate(0.05f);
                held.set(until.getAsBoolean());
            }
        });
        return held.get();
    }

    /** Starts the game and waits for the menu. */
    private void toMenu() throws Exception {
        d = new Device(800, 480).start();
        assertTrue("menu", d.inScreen(1, 20));
    }

    /** Starts the game, presses PLAY in the menu and waits for the battle. */
    private void startBattle(boolean tutorial) throws Exception {
        toMenu();
        if (!tutorial)
            InformerTutorial.instance.finish();
        play();
    }

    /** Presses PLAY and waits for the battle, which stands still: its first wave held back. */
    private void play() {
        d.run(0.5);
        // the menu's button 0 is PLAY
        HitArea b = GameScreen.instance.components[0];
        d.tap(b.getX() - b.getOffsetX() + b.getWidth() / 2, b.getY() - b.getOffsetY() + b.getHeight() / 2);
        battle = (MenuScreen) GameManager.resourceManager.getScreen((byte) 2);
        assertTrue("battle", d.runUntil(10, () -> GameManager.resourceManager.getCurrentLevel() == 2 && battle.isLoaded()));
        holdStill();
        d.run(0.5);
    }

    /** Clears the field and holds the next wave back: only the player changes the battle now. */
    private void holdStill() {
        d.onGame(() -> {
            MonsterManager.instance.removeAll();
            WaveSpawner.instance.state.timer = 1000;
        });
    }

    /** Waits for the condition and for the end of the game-thread step that made it hold. */
    private void waitFor(BooleanSupplier condition) {
        assertTrue(d.runUntil(3, condition));
        d.onGame(() -> { });
    }

    /** Taps a wall of level 1 until the tutorial's panel is closed (it stays at least 0.8 s). */
    private void closeTutorial() {
        assertTrue(d.runUntil(5, () -> {
            d.tap(338, 84);
            return !InformerTutorial.instance.isRunning();
        }));
    }

    private boolean backInMenu() {
        return d.inScreen(1, 10);
    }

    @Test
    public void towersBuiltByTapKillMonstersForBountyUntilTheLevelIsLost() throws Exception {
        startBattle(true);
        UnitManager units = UnitManager.instance;
        MonsterManager monsters = MonsterManager.instance;
        assertEquals(1, LevelMap.instance.entryCount);
        assertEquals(40, GameController.instance.money);
        // taps on the tutorial's "drag a tower" panel only close it
        assertTrue(InformerTutorial.instance.isRunning());
        closeTutorial();

        // a crossbow (slot 0, 15 coins) by a tap on the panel and one on a free cell beside the path
        int cell = 6 * 23 + 3;
        d.tap(36, 452);
        d.tap(cx(cell), cy(cell));
        waitFor(() -> units.towerType[cell] == 0);
        assertEquals(25, GameController.instance.money);
        closeTutorial();
        // the crossbow stays chosen; the cell beside the only entry would cut the way to the exit:
        // refused, nothing spent
        int choke = 7 * 23 + 1;
        assertFalse(LevelMap.instance.isPlacementValid(choke));
        d.tap(cx(choke), cy(choke));
        d.run(0.5);
        assertEquals(-1, units.towerType[choke]);
        assertEquals(25, GameController.instance.money);
        // a walkable cell at the end of the row above touches the entry only across the map's
        // edge: the choke is still refused, and the way from the entry leads right (step 0)
        boolean[] valid = new boolean[1];
        int[] step = new int[1];
        d.onGame(() -> {
            LevelMap.instance.cellKind[6 * 23 + 22] = 1;
            valid[0] = LevelMap.instance.isPlacementValid(choke);
            LevelMap.instance.computeFlowFields();
            step[0] = LevelMap.instance.pathNext[0][7 * 23];
            LevelMap.instance.cellKind[6 * 23 + 22] = 0;
            LevelMap.instance.computeFlowFields();
        });
        assertFalse(valid[0]);
        assertEquals(0, step[0]);
        // a drag from the panel builds where the finger is lifted
        int second = 8 * 23 + 2;
        d.drag(36, 452, cx(second), cy(second));
        waitFor(() -> units.towerType[second] == 0);
        assertEquals(10, GameController.instance.money);

        // the first wave comes; the crossbows shoot its monster down and its bounty is paid; the
        // gap to the next wave is read in the step that cleared the field, which then stands still
        d.onGame(() -> WaveSpawner.instance.state.timer = 0);
        float[] gap = new float[1];
        assertTrue(ticks(400, () -> {
            boolean beaten = WaveSpawner.instance.state.waveIndex == 1 && monsters.aliveCount == 0;
            if (beaten) {
                gap[0] = WaveSpawner.instance.state.timer;
                WaveSpawner.instance.state.timer = 1000;
            }
            return beaten;
        }));
        int kills = GameManager.menu.currentSlot().stats[13];
        assertTrue(kills >= 1);
        assertEquals(20, GameController.instance.lives);
        assertTrue(GameController.instance.money > 10);
        assertEquals(GameController.instance.money - 10, GameManager.menu.currentSlot().stats[12]);
        // the wave's end: 3 s later the next one comes
        assertEquals(3.0f, gap[0], 0.1f);
        d.onGame(() -> WaveSpawner.instance.state.timer = gap[0]);
        assertTrue(ticks(70, () -> WaveSpawner.instance.state.waveIndex == 2));
        holdStill();
        // a hit with no status (-1) is not resisted by a type that resists none: it takes it whole
        float[] taken = new float[1];
        d.onGame(() -> {
            int mon = monsters.spawnMonster(0, 0);
            float health = monsters.health[mon];
            monsters.damageMonster(mon, 10, 0, -1, 0, 0, 0, 0, false, 1);
            taken[0] = health - monsters.health[mon];
            monsters.removeMonster(mon);
        });
        assertEquals(10, taken[0], 0.01f);
        // a monster hit again after its death pays no second bounty
        int[] paid = new int[2];
        d.onGame(() -> {
            int mon = monsters.spawnMonster(0, 0);
            monsters.updateCost(mon, 0);
            int before = GameController.instance.money;
            monsters.damageMonster(mon, 1000, 0, 0, 0, 0, 0, 0, false, 1);
            monsters.damageMonster(mon, 1000, 0, 0, 0, 0, 0, 0, false, 1);
            paid[0] = GameController.instance.money - before;
            paid[1] = monsters.sellValue[mon];
        });
        assertTrue(paid[1] > 0);
        assertEquals(paid[1], paid[0]);

        // a tap on a tower opens its menu; SELL gives half its price back
        for (int c : new int[] {cell, second}) {
            closeTutorial();
            d.tap(cx(c), cy(c));
            waitFor(() -> battle.components[HudLayer.BTN_SELL].visible);
            int money = GameController.instance.money;
            d.tap(cx(c) - 44, cy(c));
            waitFor(() -> units.towerType[c] == -1);
            assertEquals(money + 7, GameController.instance.money);
        }
        // without towers a monster walks out and takes the last life
        d.onGame(() -> {
            GameController.instance.lives = 1;
            WaveSpawner.instance.state.timer = 0;
        });
        assertTrue(ticks(1200, () -> GameController.instance.lives == 0));
        // lost: glory points for the beaten wave, no map finished, back in the menu
        assertTrue(backInMenu());
        assertEquals(0, GameManager.menu.currentSlot().stats[11]);
        assertTrue(GameManager.menu.currentSlot().stats[2] > 0);
    }

    @Test
    public void towerMenuUpgradesSellsAndTakesARuneDraggedOntoTheTower() throws Exception {
        toMenu();
        // a player with five Cash upgrades (90 coins) and one damage rune
        UpgradeTable.savedBytes[3] = 5;
        assertTrue(SlotPanel.instance.maxCounts == GameManager.menu.currentSlot().markers);
        SlotPanel.instance.maxCounts[0] = 1;
        InformerTutorial.instance.finish();
        play();
        UnitManager units = UnitManager.instance;
        assertEquals(90, GameController.instance.money);
        int cell = 6 * 23 + 3;
        d.tap(36, 452);
        d.tap(cx(cell), cy(cell));
        waitFor(() -> units.towerType[cell] == 0);

        // UP turns the crossbow into the next of its chain (30 coins); the next step (60) is too dear
        d.tap(cx(cell), cy(cell));
        waitFor(() -> battle.components[HudLayer.BTN_UPGRADE].visible);
        d.tap(cx(cell), cy(cell) - 40);
        waitFor(() -> units.towerType[cell] == 1);
        assertEquals(45, GameController.instance.money);
        d.tap(cx(cell), cy(cell) - 40);
        d.run(0.6);
        assertEquals(1, units.towerType[cell]);
        assertEquals(45, GameController.instance.money);

        // RUNE opens the rune panel beside the tower; the rune dragged from it onto the tower
        // is socketed and adds its 30 % damage
        float damage = units.damage[cell];
        d.tap(cx(cell) + 44, cy(cell));
        d.run(0.6);
        d.drag(cx(cell) + 80 + 128, cy(cell) - 60 + 28, cx(cell), cy(cell));
        waitFor(() -> units.towerGem[cell] == 0);
        assertEquals(1, SlotPanel.instance.placedCounts[0]);
        assertEquals(damage * 1.3f, units.damage[cell], 0.01f);

        // SELL gives half the chain's price (45 of 15 + 30) back and frees the rune
        d.tap(cx(cell), cy(cell));
        waitFor(() -> battle.components[HudLayer.BTN_SELL].visible);
        d.tap(cx(cell) - 44, cy(cell));
        waitFor(() -> units.towerType[cell] == -1);
        assertEquals(67, GameController.instance.money);
        assertEquals(0, SlotPanel.instance.placedCounts[0]);
    }

    /** Every wave beaten, none alive: the next tick ends the level; then whether after holds in that step. */
    private boolean winNow(BooleanSupplier after) {
        d.onGame(() -> {
            WaveSpawner.instance.state.waveIndex = WaveSpawner.instance.state.waveTotal;
            WaveSpawner.instance.state.timer = 0;
        });
        return ticks(1, after);
    }

    @Test
    public void aWonLevelPaysGloryPointsAnArtifactAndItsAwards() throws Exception {
        startBattle(false);
        SaveManager.SaveSlot profile = GameManager.menu.currentSlot();
        assertEquals(0, profile.stats[2]);
        // the "Winner" award's banner shows over the battle, then the menu comes back
        assertTrue(winNow(() -> GameManager.resourceManager.getCurrentLevel() == 2));
        assertEquals(1, UpgradeTable.savedFlags[0]);
        assertEquals(UpgradeTable.awardTable[1], profile.stats[4]);
        assertTrue(backInMenu());
        assertTrue(profile.stats[2] > 0);
        assertEquals(1, profile.stats[11]);
        // hardness 1 kept for battle map 1, one artifact
        assertEquals(1, profile.stats[15] & 0x3F);
        assertEquals(1, SlotPanel.instance.levelCounts[0] + SlotPanel.instance.levelCounts[1] + SlotPanel.instance.levelCounts[2]);

        // one award a battle: the next victory without a life lost is "Perfectionist"
        assertEquals(0, UpgradeTable.savedFlags[15]);
        int gp = profile.stats[2];
        play();
        assertTrue(winNow(() -> true));
        assertTrue(backInMenu());
        assertEquals(1, UpgradeTable.savedFlags[15]);
        assertEquals(0, UpgradeTable.savedFlags[7]);
        assertTrue(profile.stats[2] > gp);
        // the profile was saved with them
        GameManager.menu.loadAll(false);
        assertEquals(2, GameManager.menu.currentSlot().stats[11]);
        assertEquals(1, GameManager.menu.currentSlot().bits[15]);
    }

    @Test
    public void aGeneratedMapIsPlayedAndReloadedAtStart() throws Exception {
        toMenu();
        InformerTutorial.instance.finish();
        // without the Sphere of Creation no random map is made
        d.onGame(MenuScreen::chooseGeneratedMap);
        d.run(1);
        assertEquals(1, GameManager.resourceManager.getCurrentLevel());
        assertFalse(d.activity.getFileStreamPath("genmap.md").exists());

        UpgradeTable.savedBytes[2] = 1;
        d.onGame(MenuScreen::chooseGeneratedMap);
        battle = (MenuScreen) GameManager.resourceManager.getScreen((byte) 2);
        assertTrue(d.runUntil(10, () -> GameManager.resourceManager.getCurrentLevel() == 2 && battle.isLoaded()));
        int[] map = MapGenerator.getMapData();
        assertArrayEquals(map, FileIO.load("genmap.md"));
        // the battle stands on it: its entries, and monsters that walk its paths out to the exits
        int entries = LevelMap.instance.entryCount;
        assertTrue(entries >= 1 && entries <= 3);
        for (int i = 0; i < entries; i++)
            assertEquals(1, map[map.length - 345 + LevelMap.instance.entryCells[i]] / 100 % 10);
        d.onGame(() -> WaveSpawner.instance.state.timer = 0);
        assertTrue(ticks(800, () -> GameController.instance.lives < 20));
        // the level won on it counts a random map: every wave counts as beaten in the step that clears the field
        assertTrue(ticks(800, () -> {
            boolean clear = MonsterManager.instance.aliveCount == 0;
            if (clear)
                WaveSpawner.instance.state.waveIndex = WaveSpawner.instance.state.waveTotal;
            return clear;
        }));
        assertTrue(ticks(100, () -> GameManager.menu.currentSlot().stats[14] == 1));
        assertTrue(backInMenu());
        assertEquals(1, GameManager.menu.currentSlot().stats[14]);
        assertEquals(1, MenuScreen.mapIndex);

        // the next start reloads genmap.md (here holding level 2's layout)
        FileIO.save(FileIO.loadLevelData(2, null), "genmap.md");
        d.stop();
        d = new Device(800, 480).start();
        assertTrue(d.runUntil(20, () -> GameManager.resourceManager.getCurrentLevel() == 1));
        assertArrayEquals(FileIO.loadLevelData(2, null), MapGenerator.getMapData());
    }
}
