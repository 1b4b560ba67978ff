/*
 * Sets the engine's display scale, loads saved data, creates the game subsystems, then registers
 * screens and picks the first one. start calls initEngine before any screen registration. When
 * GameManager.active is set, only the menu screen is registered and it is switched to directly.
 * Otherwise all four screens are registered, the option dialog is initialized, and the flow goes
 * either to the map screen with preset slot values or to the loading screen.
 */
package game.mythdefense;

// initializes game systems and registers the screens
public class GameInitializer {
	private boolean initialized = false;

	private void initEngine() {
		game.engine.GameState.scale = 1f;
		// Scale follows surface height against a 480-pixel base. A height of 720 gives 1.5,
		// reduced to 1 + 0.5 × 0.6 = 1.3, and 1080 gives 2.25, reduced to 1.75. The cap of 2 only
		// matters for heights above 1280. Heights below 480 keep a scale under 1; for example, 320
		// gives 0.667.
		game.engine.GameState.scale = game.engine.GameState.surfaceHeight / 480f;
		// heights just above 480 keep scale 1
		if(game.engine.GameState.scale > 1f && game.engine.GameState.scale < 1.25f) {
			game.engine.GameState.scale = 1f;
		}
		// diminish scale above base
		if(game.engine.GameState.scale > 1f) {
			game.engine.GameState.scale = 1f + (game.engine.GameState.scale - 1f) * 0.6f;
		}
		if(game.engine.GameState.scale > 2f) game.engine.GameState.scale = 2f;

		UpgradeTable.loadSaveData();
		MapGenerator.loadSaved();
		AnimationTimes.loadTimes();
		
		Localization.identity("fonts/mainfont.ttf");
		InformerTutorial.createInstance();
		InformerTutorial.instance.buildLabels("fonts/mainfont.ttf", "fonts/mainfont.ttf");

		LevelMap.initialize();

		UnitManager.createInstance();
		MonsterManager.initialize();
		ParticlePool.initialize();
		SlotPanel.initialize();
		SoundThrottle.init();
		WaveSpawner.init();
	}

	public boolean isStarted() {
		return initialized;
	}

	public void start() {
		initEngine();

		// In this branch the loading, game and map screens are never registered.
		if(GameManager.active) {
			initialized = true;
			GameManager.menu.currentSlot().stats[2] = 1000;
			GameManager.menu.currentSlot().stats[1] = 1;
			// The wave session is zeroed by WaveSpawner.startLevel when the battle loads.
			GameManager.resourceManager.registerScreen((byte)2, new MenuScreen());
			setScreen((byte) 2);
		}
		else {
			// register screens: loading, game, menu, extra
			initialized = true;
			GameManager.resourceManager.registerScreen((byte)0, new LoadingScreen());
			GameManager.resourceManager.registerScreen((byte)1, new GameScreen());
			GameManager.resourceManager.registerScreen((byte)2, new MenuScreen());
			GameManager.resourceManager.registerScreen((byte)3, new MapScreen());
			
			GameManager.optionDialog.initialize();

			// When running, the current slot's counters, markers and stats and three UpgradeTable
			// bytes are preset before going straight to screen 3, skipping the loading screen.
			if(GameManager.running) {
				GameManager.menu.currentSlot().counters[0] = 30;
				GameManager.menu.currentSlot().counters[2] = 28;
				GameManager.menu.currentSlot().counters[1] = 37;
				GameManager.menu.currentSlot().markers[0] = 25;
				GameManager.menu.currentSlot().markers[1] = 0;
				GameManager.menu.currentSlot().markers[2] = 4;
				GameManager.menu.currentSlot().markers[3] = 2;
				GameManager.menu.currentSlot().markers[4] = 1;
				GameManager.menu.currentSlot().markers[5] = 14;
				GameManager.menu.currentSlot().stats[2] = 200000;
				UpgradeTable.savedBytes[15] = 1;
				UpgradeTable.savedBytes[16] = 0;
				UpgradeTable.savedBytes[17] = 1;
				GameManager.resourceManager.transitionTo((byte) 3);
			}
			else GameManager.resourceManager.transitionTo((byte)0);
		}
	}

	public void setScreen(byte target) {
		GameManager.resourceManager.switchTo(target);
	}
}
