package game.mythdefense;

/**
 * The battle's purse and lives, and the popups monsters raise. MonsterManager reports escapes,
 * kills and popups here; the battle screen starts it, takes prices from and pays sales into
 * money, ages the popups each tick and draws those still showing.
 */
public class GameController {
	public static GameController instance;

	public static final int MAX_POPUPS = 16;
	/**
	 * How long a popup shows, in seconds.
	 */
	public static final float POPUP_TIME = 1.0f;

	public int money;
	public int lives;

	/**
	 * Popups in map pixels; a popup shows while its time is above 0.
	 */
	public int[] popupKind = new int[MAX_POPUPS];
	public float[] popupX = new float[MAX_POPUPS];
	public float[] popupY = new float[MAX_POPUPS];
	public float[] popupTime = new float[MAX_POPUPS];

	/**
	 * Starts a battle. Lives come from the Health upgrade and cash from the Cash upgrade
	 * (UpgradeTable.startLives and startMoney), so this runs before WaveSpawner.startLevel,
	 * which reads the same values.
	 */
	public static void start() {
		UpgradeTable.store();
		instance = new GameController();
		instance.lives = UpgradeTable.startLives;
		instance.money = UpgradeTable.startMoney;
	}

	/**
	 * A monster reached its exit: one life is lost.
	 */
	public void onMonsterEscaped(int mon) {
		if (lives > 0)
			lives--;
	}

	/**
	 * A monster died: its bounty goes into the purse, the kill and the coins earned are counted
	 * in the profile (stats[13], stats[12]), and its strength feeds the spawner's energy.
	 */
	public void onMonsterKilled(int mon) {
		money += MonsterManager.instance.sellValue[mon];
		GameManager.menu.currentSlot().stats[13]++;
		GameManager.menu.currentSlot().stats[12] += MonsterManager.instance.sellValue[mon];
		WaveSpawner.instance.addEnergy(MonsterManager.instance.monsterType[mon]);
	}

	/**
	 * Records a popup at a map position. When all are showing, the one closest to its end is
	 * replaced.
	 */
	public void showPopup(int kind, float x, float y) {
		int slot = 0;
		for (int i = 1; i < MAX_POPUPS; i++) {
			if (popupTime[i] < popupTime[slot])
				slot = i;
		}
		popupKind[slot] = kind;
		popupX[slot] = x;
		popupY[slot] = y;
		popupTime[slot] = POPUP_TIME;
	}

	public void update(float dt) {
		for (int i = 0; i < MAX_POPUPS; i++) {
			if (popupTime[i] > 0)
				popupTime[i] -= dt;
		}
	}
}
