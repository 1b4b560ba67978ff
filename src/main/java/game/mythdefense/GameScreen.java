package game.mythdefense;

import app.input.EventQueue;
import game.engine.Codec;
import game.engine.GameState;
import game.engine.HitArea;
import game.engine.SpriteManager;
import game.engine.SpritePool;

/**
 * Main menu (slot 1, xml/levels/menu.tree): a background picture and the buttons that lead into
 * a new battle, on to the last battle when one is saved, into a battle on a random map, to the
 * Citadel and to the help screen, with the choice between the advanced and the casual profile.
 * The Citadel's three buildings are pages of the menu: the Shop sells upgrade levels for glory
 * points, the Alchemy Lab counts the runes and artifacts, the Hall of Fame shows which awards are
 * won. The back key asks whether to quit on the main page and goes up one page elsewhere. The
 * tutorial's steps and hints are shown over it.
 */
public class GameScreen extends SpriteManager {
    public static GameScreen instance;
    /** The menu page to reopen on return: -1 the main page, 0 the Citadel, 1-3 its buildings. */
    public static int lastSelectedMode = -1;

    // Layout: sprite 0 is the background; buttons 0 battle, 1 continue the last battle, 2 help,
    // 3 Citadel, 4 profile, 5 back, 6-8 the Shop, the Alchemy Lab and the Hall of Fame, 9 random map
    private static final int BTN_PLAY = 0;
    private static final int BTN_CONTINUE = 1;
    private static final int BTN_HELP = 2;
    private static final int BTN_CITADEL = 3;
    private static final int BTN_PROFILE = 4;
    private static final int BTN_BACK = 5;
    private static final int BTN_SHOP = 6;
    private static final int BTN_RANDOM = 9;
    /** The main page's column, top to bottom. */
    private static final int[] COLUMN = { BTN_PLAY, BTN_CONTINUE, BTN_HELP };
    // Texts: 0 profile, 1 page title, 2 page line, 3-5 building names, 6-30 list rows
    private static final int TXT_PROFILE = 0;
    private static final int TXT_TITLE = 1;
    private static final int TXT_LINE = 2;
    private static final int TXT_NAMES = 3;
    private static final int TXT_ROWS = 6;
    private static final int ROWS = 25;
    /** Title string of each page 0-3; the buildings' names are 1-3. */
    private static final int[] PAGE_TITLES = { 250, 357, 359, 358 };
    /** Tutorial trigger of each page 0-3. */
    private static final int[] PAGE_STEPS = { 9, 8, 7, 10 };
    /** List rows in the first column; the rest are in the second. */
    private static final int COLUMN_ROWS = 13;

    private int page = -1;
    /** List origin (first column), the second column's x and the row pitch, in screen pixels. */
    private float listX, listY, secondColumnX, rowPitch;
    /** Shop row under the press, or -1. */
    private int pressedRow = -1;

    public GameScreen() {
        instance = this;
        // A new start of the game opens the main page.
        lastSelectedMode = -1;
    }

    @Override
    public void onLoaded() {
        // The background covers the screen, keeping its aspect, centred.
        int bg = spriteIds[0];
        float cover = Math.max(GameState.surfaceWidth / SpritePool.width[bg], GameState.surfaceHeight / SpritePool.height[bg]);
        SpritePool.pivotX[bg] = 0;
        SpritePool.pivotY[bg] = 0;
        SpritePool.scaleX[bg] = cover;
        SpritePool.scaleY[bg] = cover;
        SpritePool.posX[bg] = Math.round((GameState.surfaceWidth - SpritePool.width[bg] * cover) / 2);
        SpritePool.posY[bg] = Math.round((GameState.surfaceHeight - SpritePool.height[bg] * cover) / 2);
        SpritePool.notifyChanged(bg);

        float s = GameState.scale;
        // The profile button and the back button share the bottom left corner; the Citadel's
        // button is in the bottom right one, the random map's above it.
        place(BTN_PROFILE, 16 * s, GameState.surfaceHeight - 16 * s - components[BTN_PROFILE].getHeight());
        place(BTN_CITADEL, GameState.surfaceWidth - 16 * s - components[BTN_CITADEL].getWidth(),
                GameState.surfaceHeight - 16 * s - components[BTN_CITADEL].getHeight());
        place(BTN_RANDOM, GameState.surfaceWidth - 16 * s - components[BTN_RANDOM].getWidth(),
                GameState.surfaceHeight - 32 * s - components[BTN_CITADEL].getHeight() - components[BTN_RANDOM].getHeight());
        place(BTN_BACK, 16 * s, GameState.surfaceHeight - 16 * s - components[BTN_BACK].getHeight());
        texts[TXT_PROFILE].setPosition(32 * s + components[BTN_PROFILE].getWidth(),
                GameState.surfaceHeight - 16 * s - components[BTN_PROFILE].getHeight() / 2 - texts[TXT_PROFILE].getLineHeight() / 2);
        // The three buildings stand in a row 128 apart (the tutorial points at each), their names below.
        for (int i = 0; i < 3; i++) {
            HitArea b = components[BTN_SHOP + i];
            float x = GameState.surfaceWidth / 2 + (i - 1) * 128 * s - b.getWidth() / 2;
            float y = (GameState.surfaceHeight - b.getHeight()) / 2;
            place(BTN_SHOP + i, x, y);
            texts[TXT_NAMES + i].setText(Localization.getString(PAGE_TITLES[i + 1]));
            texts[TXT_NAMES + i].setPosition(x + b.getWidth() / 2, y + b.getHeight() + 8 * s);
        }
        texts[TXT_TITLE].setPosition(GameState.surfaceWidth / 2, 20 * s);
        texts[TXT_LINE].setPosition(GameState.surfaceWidth / 2, 62 * s);
        listX = 32 * s;
        listY = 100 * s;
        secondColumnX = GameState.surfaceWidth / 2 + 16 * s;
        rowPitch = 22 * s;
        for (int i = 0; i < ROWS; i++) {
            texts[TXT_ROWS + i].setPosition(i < COLUMN_ROWS ? listX : secondColumnX, listY + i % COLUMN_ROWS * rowPitch);
        }
        SoundThrottle.instance.startLoop(smpxg.mythdefense_free.R.raw.smus_t1, true);
    }

    /** Puts a button's top left corner at (x, y). */
    private void place(int button, float x, float y) {
        HitArea b = components[button];
        SpritePool.posX[b.getIndex()] = x + b.getOffsetX();
        SpritePool.posY[b.getIndex()] = y + b.getOffsetY();
        SpritePool.notifyChanged(b.getIndex());
    }

    @Override
    public void onIdle() {
        showPage(lastSelectedMode);
        // Awards won since the menu was last shown: one banner at a time.
        if (UnlockChecker.checkTrigger(0, true) == -1) {
            UnlockChecker.checkTrigger(1, true);
        }
    }

    /** Shows page -1 (main), 0 (Citadel) or 1-3 (its buildings) with the profile's current numbers. */
    private void showPage(int mode) {
        page = mode;
        lastSelectedMode = mode;
        pressedRow = -1;
        for (int i = 0; i < components.length; i++) {
            components[i].visible = false;
        }
        for (int i = 0; i < texts.length; i++) {
            texts[i].visible = false;
        }
        if (mode == -1) {
            showMain();
            return;
        }
        components[BTN_BACK].visible = true;
        texts[TXT_TITLE].visible = true;
        texts[TXT_TITLE].setText(Localization.getString(PAGE_TITLES[mode]));
        SaveManager.SaveSlot slot = GameManager.menu.currentSlot();
        if (mode == 0) {
            for (int i = 0; i < 3; i++) {
                components[BTN_SHOP + i].visible = true;
                texts[TXT_NAMES + i].visible = true;
            }
        } else if (mode == 1) {
            showLine(Localization.getString(14) + " " + slot.stats[2]);
            for (int type = 0; type < 23; type++) {
                int level = UpgradeTable.savedBytes[type];
                int max = UpgradeTable.rewardTable[type * 5];
                int cost = UpgradeTable.calculateUpgradeCost(type, level + 1);
                // Bought out grey, affordable white, too dear red
                String colour = level >= max ? "^ff8a8a8a" : cost <= slot.stats[2] ? "^ffffffff" : "^ffff8a8a";
                showRow(type, colour + Localization.getString(136 + type * 2) + "  " + level + "/" + max + (level >= max ? "" : "  " + cost));
            }
        } else if (mode == 2) {
            // The runes in the first column, the artifacts and the glory points in the second
            for (int i = 0; i < 7; i++) {
                showRow(i, Localization.getString(115 + i) + ": " + (int) SlotPanel.instance.maxCounts[i]);
            }
            for (int i = 0; i < 3; i++) {
                showRow(COLUMN_ROWS + i, Localization.getString(112 + i) + ": " + SlotPanel.instance.levelCounts[i]);
            }
            showRow(COLUMN_ROWS + 3, Localization.getString(14) + ": " + slot.stats[2]);
        } else {
            showLine(String.format(Localization.getString(15), slot.stats[4]));
            for (int i = 0; i < 25; i++) {
                showRow(i, (UpgradeTable.savedFlags[i] != 0 ? "^ffffd040" : "^ff8a8a8a") + Localization.getString(182 + i * 2));
            }
        }
        InformerTutorial.instance.triggerStep(PAGE_STEPS[mode]);
    }

    private void showMain() {
        // Continue is offered only while a battle is saved.
        boolean saved = MenuScreen.hasSavedBattle();
        // The buttons stand in a column in the middle of the screen, continue's place kept.
        float gap = 16 * GameState.scale;
        float total = -gap;
        for (int i = 0; i < COLUMN.length; i++) {
            total += components[COLUMN[i]].getHeight() + gap;
        }
        float y = (GameState.surfaceHeight - total) / 2;
        for (int i = 0; i < COLUMN.length; i++) {
            HitArea b = components[COLUMN[i]];
            b.visible = COLUMN[i] != BTN_CONTINUE || saved;
            place(COLUMN[i], (GameState.surfaceWidth - b.getWidth()) / 2, y);
            y += b.getHeight() + gap;
        }
        components[BTN_CITADEL].visible = true;
        components[BTN_RANDOM].visible = true;
        components[BTN_PROFILE].visible = true;
        texts[TXT_PROFILE].visible = true;
        texts[TXT_PROFILE].setText(Localization.getString(413) + ": "
                + Localization.getString(GameManager.menu.getProgress().selectedSlot == 1 ? 406 : 405));
        InformerTutorial.instance.triggerStep(5);
        if (saved) {
            InformerTutorial.instance.triggerStep(16);
        }
    }

    private void showLine(String line) {
        texts[TXT_LINE].visible = true;
        texts[TXT_LINE].setText(line);
    }

    private void showRow(int row, String text) {
        texts[TXT_ROWS + row].visible = true;
        texts[TXT_ROWS + row].setText(text);
    }

    /** The Shop row (upgrade type) at a screen point, or -1. */
    private int shopRowAt(int x, int y) {
        int row = (int) Math.floor((y - listY) / rowPitch);
        int type = x < listX ? -1 : x < secondColumnX ? row : row + COLUMN_ROWS;
        if (row < 0 || row >= COLUMN_ROWS || type < 0 || type >= 23) {
            return -1;
        }
        return type;
    }

    /** Buys the next level of an upgrade with glory points. */
    private void buy(int type) {
        int[] stats = GameManager.menu.currentSlot().stats;
        int level = UpgradeTable.savedBytes[type];
        int cost = UpgradeTable.calculateUpgradeCost(type, level + 1);
        if (level >= UpgradeTable.rewardTable[type * 5]) {
            return;
        }
        // The free build's load wipes a profile that holds more than its upgrades may (sanitizeFlags).
        if (!GameManager.isBusy()) {
            SaveManager.SaveSlot trial = new SaveManager.SaveSlot();
            GameManager.menu.copy(trial, GameManager.menu.currentSlot());
            trial.flags[type]++;
            if (GameManager.menu.sanitizeFlags(trial)) {
                InformerTutorial.instance.showLocalized(23, GameState.surfaceWidth / 2, GameState.surfaceHeight / 2, 1);
                return;
            }
        }
        if (stats[2] < cost) {
            InformerTutorial.instance.showLocalized(323, GameState.surfaceWidth / 2, GameState.surfaceHeight / 2, 1);
            return;
        }
        stats[2] -= cost;
        UpgradeTable.savedBytes[type]++;
        UpgradeTable.store();
        GameManager.menu.saveCurrent();
        AnalyticsTracker.logPurchase(type, stats[8]);
        SoundThrottle.instance.playSound(smpxg.mythdefense_free.R.raw.btn_press);
        showPage(1);
    }

    @Override
    public void onUpdate(float delta) {
        InformerTutorial.instance.update(delta);
    }

    @Override
    public boolean onCommand(EventQueue.Event event) {
        InformerTutorial.instance.onCommand(event);

        if (event.type == 8 && event.flags == 4) {
            SoundThrottle.instance.playSound(smpxg.mythdefense_free.R.raw.btn_press);
            if (page == -1) {
                GameManager.optionDialog.show(1);
            } else {
                showPage(page == 0 ? -1 : 0);
            }
        }

        // Dialog 1: 0 stays in the menu, 1 quits.
        if (event.type == 12 && event.flags == 1) {
            GameManager.onPause();
            Codec.release();
        }

        // Answer 5001: the profiles were restored from the server; the page shows the one now chosen.
        if (event.type == 14 && event.flags == 5001) {
            showPage(page);
        }

        // A Shop row is bought by a tap: press and release on the same row.
        if (page == 1 && event.type == 1) {
            pressedRow = shopRowAt(event.x, event.y);
        }
        if (page == 1 && event.type == 2) {
            int row = shopRowAt(event.x, event.y);
            if (row != -1 && row == pressedRow) {
                buy(row);
            }
            pressedRow = -1;
        }

        // Only a button of the page on show acts.
        if (event.type == 10 && components[event.flags].visible) {
            SoundThrottle.instance.playSound(smpxg.mythdefense_free.R.raw.btn_press);
            if (event.flags == BTN_PLAY || event.flags == BTN_CONTINUE) {
                MenuScreen.resumeSaved = event.flags == BTN_CONTINUE;
                GameManager.resourceManager.transitionTo((byte) 2);
            }
            if (event.flags == BTN_HELP) {
                AnalyticsTracker.logHelp();
                GameManager.resourceManager.transitionTo((byte) 3);
            }
            if (event.flags == BTN_RANDOM) {
                // It starts the battle itself, or tells that the Sphere of Creation is needed.
                MenuScreen.chooseGeneratedMap();
            }
            if (event.flags == BTN_CITADEL) {
                showPage(0);
            }
            if (event.flags == BTN_PROFILE) {
                // The other profile: it brings its own upgrades, awards, runes and artifacts.
                GameManager.menu.selectSlot(1 - GameManager.menu.getProgress().selectedSlot);
                UpgradeTable.store();
                showPage(-1);
            }
            if (event.flags == BTN_BACK) {
                showPage(page == 0 ? -1 : 0);
            }
            if (event.flags >= BTN_SHOP && event.flags < BTN_SHOP + 3) {
                showPage(event.flags - BTN_SHOP + 1);
            }
        }
        return false;
    }

    @Override
    public void onDraw() {
        GameState.renderer.clear(0xFF000000);
        SpritePool.draw(spriteIds[0]);
        for (int i = 0; i < components.length; i++) {
            components[i].draw();
        }
        for (int i = 0; i < texts.length; i++) {
            texts[i].show();
        }
        InformerTutorial.instance.onDraw();
        limitFrameRate(40);
    }

    /**
     * Screen position of a menu part for the tutorial: 2 the Citadel button (its left middle),
     * 3 the first building (its top middle; the next ones are 128 to the right), 9 the continue
     * button (its bottom middle), 10 the awards list, 11 the artifacts, 12 the runes of the
     * Alchemy Lab (the top left of their lists). The code has no rune create/split, so 4 points
     * at the foot of the rune list, where the runes it would make are counted.
     */
    public void getAnchorPosition(int anchor, float[] out) {
        HitArea b;
        switch (anchor) {
            case 2:
                b = components[BTN_CITADEL];
                out[0] = b.getX() - b.getOffsetX();
                out[1] = b.getY() - b.getOffsetY() + b.getHeight() / 2;
                return;
            case 3:
                b = components[BTN_SHOP];
                out[0] = b.getX() - b.getOffsetX() + b.getWidth() / 2;
                out[1] = b.getY() - b.getOffsetY();
                return;
            case 9:
                b = components[BTN_CONTINUE];
                out[0] = b.getX() - b.getOffsetX() + b.getWidth() / 2;
                out[1] = b.getY() - b.getOffsetY() + b.getHeight();
                return;
            case 4:
                out[0] = listX;
                out[1] = listY + 7 * rowPitch;
                return;
            case 11:
                out[0] = secondColumnX;
                out[1] = listY;
                return;
            case 10:
            case 12:
                out[0] = listX;
                out[1] = listY;
                return;
        }
        out[0] = GameState.surfaceWidth / 2;
        out[1] = GameState.surfaceHeight / 2;
    }
}
