package game.mythdefense;

import game.engine.GameState;
import game.engine.HitArea;
import game.engine.SpritePool;

/**
 * The battle's head-up display, laid out over the battle screen's layout (xml/levels/cardinal.tree):
 * money, lives and the wave counter along the top, the magnifier and pause buttons at the top right,
 * the build panel of tower icons along the bottom, and the tower menu (upgrade, sell, rune) around
 * the selected tower. It also tells the tutorial where these parts are.
 */
public class HudLayer {
    public static HudLayer instance;

    // Sprites of the battle layout
    static final int SPR_COIN = 0;
    static final int SPR_HEART = 1;
    static final int SPR_SLOT = 2;
    static final int SPR_FRAME = 3;
    // Buttons of the battle layout
    static final int BTN_UPGRADE = 0;
    static final int BTN_SELL = 1;
    static final int BTN_RUNE = 2;
    static final int BTN_ZOOM = 3;
    static final int BTN_PAUSE = 4;
    // Raster texts of the battle layout
    static final int TXT_MONEY = 0;
    static final int TXT_LIVES = 1;
    static final int TXT_WAVE = 2;

    private final MenuScreen screen;

    /** Tower types offered in the build panel: the first tower of each upgrade chain. */
    int[] buildTypes = new int[0];
    /** Side of a build panel slot, which is also the panel's height. */
    float slotSize = 56;
    private float panelX = 0;
    private float panelY = 0;
    /** Cell whose tower the tower menu belongs to (also the last tower built), or -1. */
    int menuCell = -1;
    /** Whether the tower menu is shown around menuCell. */
    boolean menuOpen = false;

    private int shownMoney = -1;
    private int shownLives = -1;
    private int shownWave = -1;

    HudLayer(MenuScreen screen) {
        this.screen = screen;
        instance = this;
    }

    /**
     * Places the HUD for the current surface size; runs after the layout is loaded.
     */
    void layout() {
        float s = GameState.scale;
        int count = 0;
        int[] types = new int[25];
        for (int t = 0; t < 25; t++) {
            if (AnimationTimes.rawTimes[t * 39 + 21] == -1) {
                types[count++] = t;
            }
        }
        buildTypes = new int[count];
        System.arraycopy(types, 0, buildTypes, 0, count);

        slotSize = Math.min(Math.round(56 * s), GameState.surfaceWidth / Math.max(count, 1));
        panelX = Math.round((GameState.surfaceWidth - slotSize * count) / 2);
        panelY = GameState.surfaceHeight - slotSize;

        for (int i = SPR_SLOT; i <= SPR_FRAME; i++) {
            int id = screen.spriteIds[i];
            if (id != -1 && SpritePool.width[id] > 0) {
                SpritePool.pivotX[id] = 0;
                SpritePool.pivotY[id] = 0;
                SpritePool.scaleX[id] = slotSize / SpritePool.width[id];
                SpritePool.scaleY[id] = slotSize / SpritePool.height[id];
            }
        }

        placeSprite(SPR_COIN, 10 * s, 8 * s);
        placeSprite(SPR_HEART, 150 * s, 8 * s);
        placeButton(BTN_PAUSE, GameState.surfaceWidth - 30 * s, 30 * s);
        placeButton(BTN_ZOOM, GameState.surfaceWidth - 90 * s, 30 * s);
        menuOpen = false;
        menuCell = -1;
        shownMoney = shownLives = shownWave = -1;
    }

    private void placeSprite(int comp, float x, float y) {
        int id = screen.spriteIds[comp];
        SpritePool.posX[id] = x + SpritePool.pivotX[id];
        SpritePool.posY[id] = y + SpritePool.pivotY[id];
        SpritePool.notifyChanged(id);
    }

    /** Puts the centre of a button at (x, y). */
    private void placeButton(int comp, float x, float y) {
        HitArea b = screen.components[comp];
        int id = b.getIndex();
        SpritePool.posX[id] = x - b.getWidth() / 2 + b.getOffsetX();
        SpritePool.posY[id] = y - b.getHeight() / 2 + b.getOffsetY();
        SpritePool.notifyChanged(id);
    }

    /** Screen position of a cell's centre. */
    private static float screenX(int cell) {
        return LevelMap.cellCenterX(cell) * LevelMap.zoom + LevelMap.cameraX;
    }

    private static float screenY(int cell) {
        return LevelMap.cellCenterY(cell) * LevelMap.zoom + LevelMap.cameraY;
    }

    /**
     * Opens the tower menu around the tower on cell: upgrade above it (hidden at the end of the
     * upgrade chain), sell to the left and rune to the right.
     */
    void openMenu(int cell) {
        menuCell = cell;
        menuOpen = true;
        screen.components[BTN_UPGRADE].visible = MenuScreen.upgradeOf(UnitManager.instance.towerType[cell]) != -1;
        screen.components[BTN_SELL].visible = true;
        screen.components[BTN_RUNE].visible = true;
        placeMenu();
    }

    void closeMenu() {
        menuOpen = false;
        screen.components[BTN_UPGRADE].visible = false;
        screen.components[BTN_SELL].visible = false;
        screen.components[BTN_RUNE].visible = false;
    }

    /** Keeps the tower menu on its tower while the camera moves. */
    void placeMenu() {
        if (!menuOpen) {
            return;
        }
        float s = GameState.scale;
        float x = screenX(menuCell);
        float y = screenY(menuCell);
        placeButton(BTN_UPGRADE, x, y - 40 * s);
        placeButton(BTN_SELL, x - 44 * s, y);
        placeButton(BTN_RUNE, x + 44 * s, y);
    }

    /**
     * Index of the build panel slot under (x, y), or -1.
     */
    int buildSlotAt(float x, float y) {
        if (y < panelY || x < panelX) {
            return -1;
        }
        int i = (int) ((x - panelX) / slotSize);
        return i < buildTypes.length ? i : -1;
    }

    /** True for a point on the build panel or a visible HUD button. */
    boolean isOverHud(float x, float y) {
        if (buildSlotAt(x, y) != -1) {
            return true;
        }
        for (int i = 0; i < screen.components.length; i++) {
            HitArea b = screen.components[i];
            float left = b.getX() - b.getOffsetX();
            float top = b.getY() - b.getOffsetY();
            if (b.visible && x >= left && x < left + b.getWidth() && y >= top && y < top + b.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the top bar, the build panel (a tower that cannot be built now is dimmed; the selected
     * one is framed) and the buttons.
     */
    void draw(int selectedType) {
        float s = GameState.scale;
        GameController gc = GameController.instance;
        if (gc.money != shownMoney) {
            shownMoney = gc.money;
            screen.texts[TXT_MONEY].setText(Integer.toString(shownMoney));
            screen.texts[TXT_MONEY].setPosition(44 * s, 12 * s);
        }
        if (gc.lives != shownLives) {
            shownLives = gc.lives;
            screen.texts[TXT_LIVES].setText(Integer.toString(shownLives));
            screen.texts[TXT_LIVES].setPosition(184 * s, 12 * s);
        }
        int wave = WaveSpawner.instance.state.waveIndex;
        if (wave != shownWave) {
            shownWave = wave;
            screen.texts[TXT_WAVE].setText(String.format(Localization.getString(285), wave, WaveSpawner.instance.state.waveTotal));
            screen.texts[TXT_WAVE].setPosition(GameState.surfaceWidth / 2 - 60 * s, 12 * s);
        }
        SpritePool.draw(screen.spriteIds[SPR_COIN]);
        SpritePool.draw(screen.spriteIds[SPR_HEART]);
        for (int i = TXT_MONEY; i <= TXT_WAVE; i++) {
            screen.texts[i].show();
        }

        int slot = screen.spriteIds[SPR_SLOT];
        int frame = screen.spriteIds[SPR_FRAME];
        float previewScale = slotSize / 52f;
        for (int i = 0; i < buildTypes.length; i++) {
            float x = panelX + i * slotSize;
            SpritePool.posX[slot] = x;
            SpritePool.posY[slot] = panelY;
            SpritePool.draw(slot);
            float c = MenuScreen.canBuild(buildTypes[i]) ? 1.0f : 0.4f;
            UnitManager.instance.drawPreview(buildTypes[i], x, panelY, previewScale, c, c, c);
            if (buildTypes[i] == selectedType) {
                SpritePool.posX[frame] = x;
                SpritePool.posY[frame] = panelY;
                SpritePool.draw(frame);
            }
        }

        placeMenu();
        for (int i = 0; i < screen.components.length; i++) {
            screen.components[i].draw();
        }
    }

    /**
     * Screen position of a HUD part for the tutorial: 0 the build panel's middle, 1 the tower
     * menu (the selected or last built tower), 5 the base (the first exit, in map pixels;
     * mapToScreen turns it into screen pixels), 6 the hearts, 7 the magnifier.
     */
    public void getAnchor(int anchor, float[] out) {
        float s = GameState.scale;
        switch (anchor) {
            case 0:
                out[0] = panelX + slotSize * buildTypes.length / 2;
                out[1] = panelY;
                break;
            case 1:
                out[0] = menuCell != -1 ? screenX(menuCell) : GameState.surfaceWidth / 2;
                out[1] = menuCell != -1 ? screenY(menuCell) : GameState.surfaceHeight / 2;
                break;
            case 5:
                int exit = LevelMap.instance.exitCells[0];
                out[0] = exit != -1 ? LevelMap.cellCenterX(exit) : 0;
                out[1] = exit != -1 ? LevelMap.cellCenterY(exit) : 0;
                break;
            case 6:
                out[0] = 150 * s + SpritePool.width[screen.spriteIds[SPR_HEART]] / 2;
                out[1] = 8 * s + SpritePool.height[screen.spriteIds[SPR_HEART]];
                break;
            case 7:
                HitArea b = screen.components[BTN_ZOOM];
                out[0] = b.getX() - b.getOffsetX() + b.getWidth() / 2;
                out[1] = b.getY() - b.getOffsetY() + b.getHeight();
                break;
            default:
                out[0] = GameState.surfaceWidth / 2;
                out[1] = GameState.surfaceHeight / 2;
                break;
        }
    }

    /**
     * Turns a map position into a screen position through the camera.
     */
    public void mapToScreen(float x, float y, float[] out) {
        out[0] = x * LevelMap.zoom + LevelMap.cameraX;
        out[1] = y * LevelMap.zoom + LevelMap.cameraY;
    }
}
