package game.mythdefense;

import app.input.EventQueue;
import game.engine.BinXmlIo;
import game.engine.Codec;
import game.engine.GameState;
import game.engine.MathUtils;
import game.engine.SpriteManager;
import game.engine.SpritePool;

/**
 * The battle (slot 2, xml/levels/cardinal.tree): loads a map and its waves, runs monsters,
 * towers, particles and the map animation every tick, draws the map through the camera with the
 * HUD on top, and takes the player's touches: pan the map, build a tower from the build panel,
 * upgrade, sell or put a rune on a tower. The battle ends back in the menu when the last wave is
 * beaten or the last life is lost; leaving it earlier keeps it in ms.dat to be continued.
 */
public class MenuScreen extends SpriteManager {
    /** Level layout to play (levels/levelNN.dat), or GENERATED_MAP. */
    static int mapIndex = 1;
    /** mapIndex of the random map MapGenerator made (genmap.md). */
    static final int GENERATED_MAP = 0;
    /** Hardness level of the waves. */
    static int hardness = 1;
    /** Continue the battle kept in ms.dat instead of starting a new one. */
    static boolean resumeSaved = false;

    private static final String SAVE_FILE = "ms.dat";
    private static final int SAVE_VERSION = 1;
    /** version, map, hardness, wave index, wave total, money, lives (ints), timer, energy (floats) */
    private static final int SAVE_HEADER = 36;
    // Sprite of the layout that shows a popup of kind -3 (double damage)
    private static final int SPR_POPUP = 4;

    private final HudLayer hud;
    private boolean finished = true;
    /** False when the map could not be loaded; the screen then only goes back to the menu. */
    private boolean mapLoaded = false;
    private int lastLives = 0;
    /** Tower type chosen in the build panel, or -1. */
    private int selectedType = -1;
    /** A press on a build slot: releasing it over the map builds there. */
    private boolean dragBuild = false;
    private boolean deselectOnRelease = false;
    /** Rune type dragged from the rune panel, or -1. */
    private int dragRune = -1;
    /** Sprite the dragged rune follows. */
    private int dragAnchor = -1;
    private boolean runePanel = false;
    // Touch tracking in screen pixels
    private boolean pressOnMap = false;
    private boolean panning = false;
    private boolean ignoreTouch = false;
    private float downX, downY, lastX, lastY;

    public MenuScreen() {
        hud = new HudLayer(this);
    }

    /**
     * Called once per start of the activity: a new activity begins without a chosen battle.
     */
    public static void init() {
        mapIndex = 1;
        hardness = 1;
        resumeSaved = false;
    }

    /**
     * Starts a battle on a new random map, which genmap.md keeps so that the battle can be
     * continued after a restart. Random maps need the Sphere of Creation (Shop upgrade 2);
     * without it only the notice shows. The map gets one of the five themes (1, 2 and 4 have
     * pieces of their own), one to three paths, six cells of blocking pieces (each blocking piece
     * 11 adds a linked record; the generator holds 12 and the paths take up to 6) and eight
     * cells of rough ground.
     */
    static void chooseGeneratedMap() {
        if (UpgradeTable.savedBytes[2] == 0) {
            InformerTutorial.instance.showLocalized(24, GameState.surfaceWidth / 2, GameState.surfaceHeight / 3, 1);
            return;
        }
        MapGenerator.generate(MathUtils.randomInt(5), MathUtils.randomInt(3) + 1, 6, 8);
        mapIndex = GENERATED_MAP;
        resumeSaved = false;
        GameManager.resourceManager.transitionTo((byte) 2);
    }

    static boolean hasSavedBattle() {
        byte[] data = Codec.loadBytes(SAVE_FILE);
        return data != null && data.length >= SAVE_HEADER && BinXmlIo.readInt(data, 0) == SAVE_VERSION;
    }

    /** The tower a type upgrades to (the next in its chain), or -1. */
    static int upgradeOf(int type) {
        for (int t = 0; t < 25; t++) {
            if (AnimationTimes.rawTimes[t * 39 + 21] == type) {
                return t;
            }
        }
        return -1;
    }

    /**
     * 0 when the type may be built on this map, else the string id telling why not: the Elves'
     * (race 1) and Dwarves' (race 2) towers need their alliance from the Shop, and pure anti-air
     * towers are disabled on maps without flying units.
     */
    private static int buildBlocker(int type) {
        int race = AnimationTimes.rawTimes[type * 39 + 19];
        if (race == 1 && UpgradeTable.savedBytes[0] == 0) {
            return 283;
        }
        if (race == 2 && UpgradeTable.savedBytes[1] == 0) {
            return 284;
        }
        if (LevelMap.noFlyers == 1.0f && (AnimationTimes.rawTimes[type * 39 + 2] & 1) == 0) {
            return 399;
        }
        return 0;
    }

    static boolean canBuild(int type) {
        return buildBlocker(type) == 0 && GameController.instance.money >= AnimationTimes.rawTimes[type * 39 + 10];
    }

    @Override
    public void onLoaded() {
        hud.layout();
        hud.closeMenu();
        dragAnchor = SpritePool.copy(spriteIds[HudLayer.SPR_FRAME]);
        SpritePool.scaleX[dragAnchor] = 1;
        SpritePool.scaleY[dragAnchor] = 1;
        SpritePool.visible[dragAnchor] = false;

        UnitManager.instance.reset();
        UnitManager.instance.loadSprites();
        MonsterManager.instance.reset();
        MonsterManager.instance.loadLevel();
        SlotPanel.instance.resetCounts();
        SlotPanel.instance.createViews();

        byte[] saved = null;
        if (resumeSaved) {
            saved = Codec.loadBytes(SAVE_FILE);
            if (saved == null || saved.length < SAVE_HEADER || BinXmlIo.readInt(saved, 0) != SAVE_VERSION) {
                saved = null;
            }
        }
        resumeSaved = false;
        if (saved != null) {
            mapIndex = BinXmlIo.readInt(saved, 4);
            hardness = BinXmlIo.readInt(saved, 8);
        }

        mapLoaded = LevelMap.instance.loadLevel(mapIndex);
        if (!mapLoaded) {
            GameManager.resourceManager.transitionTo((byte) 1);
            return;
        }
        LevelMap.instance.resetCamera();
        GameController.start();
        WaveSpawner.instance.startLevel(hardness);
        if (saved == null || !restore(saved)) {
            LevelMap.instance.refresh();
            LevelMap.instance.computeFlowFields();
        }
        InformerTutorial.instance.checkProgress();

        selectedType = -1;
        dragBuild = false;
        dragRune = -1;
        runePanel = false;
        ignoreTouch = false;
        lastLives = GameController.instance.lives;
        finished = false;
        clampCamera();
        updateView();
    }

    @Override
    public void onIdle() {
        if (!mapLoaded) {
            return;
        }
        InformerTutorial.instance.triggerStep(6);
        if (LevelMap.noFlyers == 1.0f) {
            InformerTutorial.instance.showLocalized(399, GameState.surfaceWidth / 2, GameState.surfaceHeight / 3, 1);
        }
    }

    /**
     * Puts a kept battle back: the wave state, purse and lives, the towers, the map with its flow
     * fields, the monsters and the trails. False when the towers could not be read; the map then
     * starts afresh.
     */
    private boolean restore(byte[] data) {
        WaveSpawner.WaveState state = WaveSpawner.instance.state;
        state.waveIndex = BinXmlIo.readInt(data, 12);
        state.waveTotal = BinXmlIo.readInt(data, 16);
        GameController.instance.money = BinXmlIo.readInt(data, 20);
        GameController.instance.lives = BinXmlIo.readInt(data, 24);
        state.timer = BinXmlIo.readFloat(data, 28);
        state.energy = BinXmlIo.readFloat(data, 32);

        int ofs = SAVE_HEADER;
        if (UnitManager.instance.loadState(data, ofs) < 0) {
            UnitManager.instance.clear();
            return false;
        }
        ofs += BinXmlIo.readInt(data, ofs);
        LevelMap.instance.render();
        LevelMap.instance.computeFlowFields();
        int size = ofs + 4 <= data.length ? BinXmlIo.readInt(data, ofs) : 0;
        MonsterManager.instance.loadState(data, ofs);
        LevelMap.instance.unpackHeat(data, ofs + size);
        return true;
    }

    /**
     * Keeps the running battle in ms.dat. Nothing is written while no battle runs.
     */
    public void saveState() {
        if (!isLoaded() || finished) {
            return;
        }
        int towers = UnitManager.instance.getSaveSize();
        int monsters = MonsterManager.instance.getSaveSize();
        byte[] data = new byte[SAVE_HEADER + towers + monsters + LevelMap.instance.getSampleCount()];
        WaveSpawner.WaveState state = WaveSpawner.instance.state;
        BinXmlIo.writeInt(SAVE_VERSION, data, 0);
        BinXmlIo.writeInt(mapIndex, data, 4);
        BinXmlIo.writeInt(hardness, data, 8);
        BinXmlIo.writeInt(state.waveIndex, data, 12);
        BinXmlIo.writeInt(state.waveTotal, data, 16);
        BinXmlIo.writeInt(GameController.instance.money, data, 20);
        BinXmlIo.writeInt(GameController.instance.lives, data, 24);
        BinXmlIo.writeFloat(state.timer, data, 28);
        BinXmlIo.writeFloat(state.energy, data, 32);
        int ofs = SAVE_HEADER;
        UnitManager.instance.saveState(data, ofs);
        ofs += towers;
        MonsterManager.instance.saveState(data, ofs);
        ofs += monsters;
        LevelMap.instance.packHeat(data, ofs);
        Codec.saveBytes(data, SAVE_FILE);
    }

    /**
     * The battle is over and the kept battle is dropped. Every battle earns glory points: the
     * level's reward (WaveSpawner.estimateReward) for the share of its waves beaten, and a
     * victory at hardness 5 or more adds calcBonus. A victory counts a finished map (a random
     * one too), keeps the hardness beaten on each of the four battle maps (6 bits each) and gives
     * an artifact. Then one award is checked for, as UnlockChecker unlocks one a call: after a
     * victory trigger 0 (finished maps; the flag tells a map finished without a life lost), else
     * trigger 1 (coins and kills). Its banner shows over the battle for its 2 s before the menu
     * comes back; the menu checks for any further ones.
     */
    private void endBattle(boolean won) {
        finished = true;
        try {
            GameManager.activity.deleteFile(SAVE_FILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SaveManager.SaveSlot profile = GameManager.menu.currentSlot();
        WaveSpawner.WaveState state = WaveSpawner.instance.state;
        int beaten = won ? state.waveTotal : Math.max(state.waveIndex - 1, 0);
        // The estimate runs the level through a state of its own; the HUD keeps showing this one.
        WaveSpawner.instance.state = new WaveSpawner.WaveState();
        profile.stats[2] += (int) ((long) WaveSpawner.instance.estimateReward(hardness) * beaten / state.waveTotal);
        WaveSpawner.instance.state = state;
        if (won) {
            profile.stats[2] += WaveSpawner.calcBonus(hardness);
            profile.stats[11]++;
            if (mapIndex == GENERATED_MAP) {
                profile.stats[14]++;
            } else if (mapIndex <= 4) {
                int shift = (mapIndex - 1) * 6;
                if (hardness > (profile.stats[15] >> shift & 0x3F)) {
                    profile.stats[15] = profile.stats[15] & ~(0x3F << shift) | Math.min(hardness, 0x3F) << shift;
                }
            }
            SlotPanel.instance.levelCounts[WaveSpawner.pickLane()]++;
        }
        int perfect = GameController.instance.lives == UpgradeTable.startLives ? 1 : 0;
        int award = won ? UnlockChecker.checkTriggerWithFlag(0, true, perfect) : -1;
        if (award == -1) {
            award = UnlockChecker.checkTrigger(1, true);
        }
        GameManager.menu.saveCurrent();
        if (award == -1) {
            GameManager.resourceManager.transitionTo((byte) 1);
        } else {
            GameManager.renderer.schedule(this, new Runnable() {
                public void run() {
                    GameManager.resourceManager.transitionTo((byte) 1);
                }
            }, 2.0f);
        }
    }

    /** Leaves for the menu, keeping the battle to be continued. */
    private void leaveBattle() {
        saveState();
        finished = true;
        GameManager.resourceManager.transitionTo((byte) 1);
    }

    @Override
    public void onUpdate(float delta) {
        InformerTutorial.instance.update(delta);
        if (finished || GameManager.optionDialog.isVisible()) {
            return;
        }
        GameController.instance.update(delta);
        int result = WaveSpawner.instance.tick(delta);
        MonsterManager.instance.update(delta);
        UnitManager.instance.update(delta);
        ParticlePool.instance.update(delta);
        LevelMap.instance.updateAnimation(delta);
        SlotPanel.instance.updateDrag(delta);

        if (GameController.instance.lives < lastLives) {
            InformerTutorial.instance.triggerStep(12);
        }
        lastLives = GameController.instance.lives;

        if (result == 2) {
            endBattle(true);
        } else if (GameController.instance.lives <= 0) {
            endBattle(false);
        }
    }

    /**
     * Keeps the map covering the screen (room for the build panel is left below it); a map
     * smaller than the screen is centred.
     */
    private void clampCamera() {
        float mapW = 1196 * LevelMap.zoom;
        float mapH = 780 * LevelMap.zoom;
        float w = GameState.surfaceWidth;
        float h = GameState.surfaceHeight;
        if (mapW <= w) {
            LevelMap.cameraX = (w - mapW) / 2;
        } else {
            LevelMap.cameraX = Math.min(0, Math.max(w - mapW, LevelMap.cameraX));
        }
        if (mapH + hud.slotSize <= h) {
            LevelMap.cameraY = (h - hud.slotSize - mapH) / 2;
        } else {
            LevelMap.cameraY = Math.min(0, Math.max(h - hud.slotSize - mapH, LevelMap.cameraY));
        }
        updateView();
    }

    /** The visible part of the map, in map pixels, which monsters and surfaces are culled by. */
    private void updateView() {
        LevelMap.viewLeft = -LevelMap.cameraX / LevelMap.zoom;
        LevelMap.viewTop = -LevelMap.cameraY / LevelMap.zoom;
        LevelMap.viewRight = (GameState.surfaceWidth - LevelMap.cameraX) / LevelMap.zoom;
        LevelMap.viewBottom = (GameState.surfaceHeight - LevelMap.cameraY) / LevelMap.zoom;
    }

    /** The magnifier switches between full size and the whole map on screen, about the centre. */
    private void toggleZoom() {
        float fit = Math.min(GameState.surfaceWidth / 1196f, (GameState.surfaceHeight - hud.slotSize) / 780f);
        if (fit >= 1.0f) {
            return;
        }
        float next = LevelMap.zoom == 1.0f ? fit : 1.0f;
        float cx = (GameState.surfaceWidth / 2 - LevelMap.cameraX) / LevelMap.zoom;
        float cy = (GameState.surfaceHeight / 2 - LevelMap.cameraY) / LevelMap.zoom;
        LevelMap.zoom = next;
        LevelMap.cameraX = GameState.surfaceWidth / 2 - cx * next;
        LevelMap.cameraY = GameState.surfaceHeight / 2 - cy * next;
        clampCamera();
    }

    /**
     * Builds the selected tower on a free cell: it must be paid for, and a tower that blocks the
     * way must leave every entry a path to its exit.
     */
    private void tryBuild(int cell) {
        int type = selectedType;
        if (cell == -1 || type == -1) {
            return;
        }
        int blocker = buildBlocker(type);
        if (blocker != 0) {
            showMessage(blocker);
            return;
        }
        int price = AnimationTimes.rawTimes[type * 39 + 10];
        if (GameController.instance.money < price) {
            showMessage(282);
            return;
        }
        if (LevelMap.instance.cellKind[cell] == 0 || UnitManager.instance.towerType[cell] != -1) {
            return;
        }
        if (AnimationTimes.rawTimes[type * 39 + 38] == 0 && !LevelMap.instance.isPlacementValid(cell)) {
            return;
        }
        GameController.instance.money -= price;
        UnitManager.instance.placeTower(type, cell);
        UnitManager.instance.playBuildEffect(cell);
        LevelMap.instance.render();
        LevelMap.instance.computeFlowFields();
        hud.menuCell = cell;
        InformerTutorial.instance.triggerStepAt(3, cell);
    }

    private void upgrade(int cell) {
        int next = upgradeOf(UnitManager.instance.towerType[cell]);
        if (next == -1) {
            return;
        }
        int price = AnimationTimes.rawTimes[next * 39 + 10];
        if (GameController.instance.money < price) {
            showMessage(282);
            return;
        }
        GameController.instance.money -= price;
        UnitManager.instance.replaceTower(cell, next);
        UnitManager.instance.playBuildEffect(cell);
        LevelMap.instance.render();
        LevelMap.instance.computeFlowFields();
        hud.openMenu(cell);
    }

    /** Sells a tower for its sell value; a tower the map placed does not come back. */
    private void sell(int cell) {
        GameController.instance.money += (int) UnitManager.instance.sellValue[cell];
        LevelMap.instance.cellSlot[cell] = -1;
        UnitManager.instance.removeTower(cell);
        LevelMap.instance.render();
        LevelMap.instance.computeFlowFields();
        hud.closeMenu();
    }

    /** Shows the rune panel beside the tower menu. */
    private void openRunePanel() {
        if (SlotPanel.instance.totalRemaining == 0) {
            showMessage(31);
            return;
        }
        float x = LevelMap.cellCenterX(hud.menuCell) * LevelMap.zoom + LevelMap.cameraX;
        float y = LevelMap.cellCenterY(hud.menuCell) * LevelMap.zoom + LevelMap.cameraY;
        SlotPanel.instance.layoutSlots(x + 80 * GameState.scale, y - 60 * GameState.scale, true, 0);
        runePanel = true;
    }

    private void placeRune(int cell, int type) {
        runePanel = false;
        if (cell == -1 || UnitManager.instance.towerType[cell] == -1) {
            return;
        }
        if (!SlotPanel.instance.tryPlace(cell, type, true)) {
            showMessage(324);
        }
    }

    private void showMessage(int stringId) {
        InformerTutorial.instance.showLocalized(stringId, GameState.surfaceWidth / 2, GameState.surfaceHeight / 3, 1);
    }

    @Override
    public boolean onCommand(EventQueue.Event event) {
        // A tap on a tutorial panel only moves the tutorial on.
        if (event.type == 1) {
            ignoreTouch = InformerTutorial.instance.isRunning();
        }
        InformerTutorial.instance.onCommand(event);

        switch (event.type) {
            case 8:
                if (event.flags == 4 && !finished) {
                    SoundThrottle.instance.playSound(smpxg.mythdefense_free.R.raw.btn_press);
                    GameManager.optionDialog.show(2);
                }
                break;
            case 12:
                // Dialog 2: 0 leaves the battle, 1 goes on.
                if (event.flags == 0) {
                    leaveBattle();
                }
                break;
            case 10:
                onButton(event.flags);
                break;
            case 1:
                if (!ignoreTouch && !finished) {
                    press(event.x, event.y);
                }
                break;
            case 3:
                if (!ignoreTouch && !finished) {
                    move(event.x, event.y);
                }
                break;
            case 2:
                if (!ignoreTouch && !finished) {
                    release(event.x, event.y);
                }
                ignoreTouch = false;
                break;
        }
        return false;
    }

    private void onButton(int index) {
        if (finished) {
            return;
        }
        SoundThrottle.instance.playSound(smpxg.mythdefense_free.R.raw.btn_press);
        switch (index) {
            case HudLayer.BTN_UPGRADE:
                upgrade(hud.menuCell);
                break;
            case HudLayer.BTN_SELL:
                sell(hud.menuCell);
                break;
            case HudLayer.BTN_RUNE:
                openRunePanel();
                break;
            case HudLayer.BTN_ZOOM:
                toggleZoom();
                break;
            case HudLayer.BTN_PAUSE:
                GameManager.optionDialog.show(2);
                break;
        }
    }

    private void press(float x, float y) {
        downX = lastX = x;
        downY = lastY = y;
        panning = false;
        pressOnMap = false;
        if (runePanel) {
            int slot = SlotPanel.instance.pick(x, y);
            if (slot >= 0 && slot < 7) {
                dragRune = slot;
                SpritePool.posX[dragAnchor] = x;
                SpritePool.posY[dragAnchor] = y;
                SlotPanel.instance.beginDrag(dragAnchor, slot);
                return;
            }
            if (slot == 7) {
                return;
            }
            runePanel = false;
        }
        if (hud.isOverHud(x, y)) {
            int slot = hud.buildSlotAt(x, y);
            if (slot != -1) {
                int type = hud.buildTypes[slot];
                int blocker = buildBlocker(type);
                if (blocker != 0) {
                    showMessage(blocker);
                    return;
                }
                deselectOnRelease = type == selectedType;
                selectedType = type;
                dragBuild = true;
                hud.closeMenu();
            }
            return;
        }
        pressOnMap = true;
    }

    private void move(float x, float y) {
        if (dragRune != -1) {
            SpritePool.posX[dragAnchor] = x;
            SpritePool.posY[dragAnchor] = y;
        } else if (pressOnMap) {
            if (!panning && Math.abs(x - downX) + Math.abs(y - downY) > 12 * GameState.scale) {
                panning = true;
            }
            if (panning) {
                LevelMap.cameraX += x - lastX;
                LevelMap.cameraY += y - lastY;
                clampCamera();
            }
        }
        lastX = x;
        lastY = y;
    }

    private void release(float x, float y) {
        lastX = x;
        lastY = y;
        if (dragRune != -1) {
            int type = dragRune;
            dragRune = -1;
            SlotPanel.instance.beginDrag(-1, type);
            // A tap on a rune puts it on the tower of the menu, a drag on the tower it ends on.
            if (SlotPanel.instance.pick(x, y) == type) {
                placeRune(hud.menuCell, type);
            } else if (!hud.isOverHud(x, y)) {
                placeRune(LevelMap.instance.cellIndexAt(x, y), type);
            }
            return;
        }
        if (dragBuild) {
            dragBuild = false;
            if (!hud.isOverHud(x, y)) {
                tryBuild(LevelMap.instance.cellIndexAt(x, y));
            } else if (deselectOnRelease) {
                selectedType = -1;
            }
            return;
        }
        if (!pressOnMap || panning) {
            return;
        }
        int cell = LevelMap.instance.cellIndexAt(x, y);
        if (cell != -1 && UnitManager.instance.towerType[cell] != -1) {
            selectedType = -1;
            hud.openMenu(cell);
            InformerTutorial.instance.triggerStep(2);
            return;
        }
        if (hud.menuOpen) {
            hud.closeMenu();
            return;
        }
        tryBuild(cell);
    }

    @Override
    public void onDraw() {
        GameState.renderer.clear(0xFF000000);
        if (!mapLoaded) {
            limitFrameRate(33);
            return;
        }
        GameState.renderer.saveTransform();
        GameState.renderer.offsetX = LevelMap.cameraX;
        GameState.renderer.offsetY = LevelMap.cameraY;
        GameState.renderer.scaleX = LevelMap.zoom;
        GameState.renderer.scaleY = LevelMap.zoom;
        GameState.renderer.reapply();

        LevelMap.instance.drawVisibleSurfaces();
        if (dragBuild && !hud.isOverHud(lastX, lastY)) {
            // The tower under the finger, red where it cannot stand.
            int cell = LevelMap.instance.cellIndexAt(lastX, lastY);
            boolean free = LevelMap.instance.cellKind[cell] != 0 && UnitManager.instance.towerType[cell] == -1
                    && (AnimationTimes.rawTimes[selectedType * 39 + 38] != 0 || LevelMap.instance.isPlacementValid(cell));
            LevelMap.instance.showSelectors(cell, true);
            UnitManager.instance.drawPreview(selectedType, (cell % LevelMap.MAP_W) * 52, (cell / LevelMap.MAP_W) * 52, 1.0f, 1.0f,
                    free ? 1.0f : 0.3f, free ? 1.0f : 0.3f);
        }
        UnitManager.instance.render(false);
        UnitManager.instance.renderProjectiles();
        ParticlePool.instance.updateSystems();
        UnitManager.instance.render(true);
        LevelMap.instance.drawOverlays();
        MonsterManager.instance.drawHealthBars();
        drawPopups();
        GameState.renderer.restoreTransform();

        hud.draw(selectedType);
        if (runePanel) {
            SlotPanel.instance.renderSlots();
        }
        SlotPanel.instance.drawOverlay();
        InformerTutorial.instance.onDraw();
        limitFrameRate(33);
    }

    /** Popups rise and fade over their time, at their map position. */
    private void drawPopups() {
        GameController gc = GameController.instance;
        int sprite = spriteIds[SPR_POPUP];
        for (int i = 0; i < GameController.MAX_POPUPS; i++) {
            if (gc.popupTime[i] > 0 && gc.popupKind[i] == -3) {
                SpritePool.posX[sprite] = gc.popupX[i];
                SpritePool.posY[sprite] = gc.popupY[i] - (GameController.POPUP_TIME - gc.popupTime[i]) * 20;
                SpritePool.alpha[sprite] = Math.min(1.0f, gc.popupTime[i] * 2);
                SpritePool.draw(sprite);
            }
        }
    }

    @Override
    public void unload() {
        hud.closeMenu();
        MonsterManager.instance.removeAll();
        MonsterManager.instance.releaseSprites();
        UnitManager.instance.clear();
        UnitManager.instance.releaseTemplates();
        SlotPanel.instance.releaseResources();
        LevelMap.instance.reset();
        mapLoaded = false;
        // The random map is played only when chosen; PLAY goes back to the first map.
        if (mapIndex == GENERATED_MAP) {
            mapIndex = 1;
        }
        SpritePool.release(dragAnchor);
        dragAnchor = -1;
        finished = true;
        super.unload();
    }
}
