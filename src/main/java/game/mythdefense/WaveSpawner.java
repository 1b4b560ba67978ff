/*
 * Plans and releases the enemy waves of a level. startLevel must run first: it resets the shared
 * WaveState, sets the wave total and the difficulty scales. After that, tick spawns the next wave
 * only once no monster is alive and the timer has run out. Each wave goes through spawnWave, which
 * sets intensity from the level and the accumulated energy, computes the wave's HP budget and
 * passes it to buildWave. buildWave picks monster types, splits the budget into counts per type
 * and, when asked, spawns them with staggered delays; estimateReward replays every wave without
 * spawning to price the level.
 */
package game.mythdefense;

import android.util.Log;
import game.engine.ArrayUtil;
import game.engine.MathUtils;

public class WaveSpawner {
	
	public static WaveSpawner instance;
	
	/**
	 * Doubles each wave's HP budget and makes buildWave use up to five monster types instead of a
	 * random number.
	 */
	public static boolean hardMode;
	
	public static class WaveState {
		public int level = 1, waveTotal = 0, waveIndex = 0;
		public float timer = 0, energy = 0;
	}
	
	public WaveState state = new WaveState();
			
	/**
	 * Set by updateIntensity from intensity before the speed scale is applied, so speedScale never
	 * affects it.
	 */
	public float scale = 1.0f;
	
	/**
	 * Each spawned monster's health is multiplied by this, so it is the final per-wave strength
	 * factor.
	 */
	private float intensity = 1.0f;
	
	private static float speedScale = 1.0f, armorScale = 1.0f, attackScale = 1.0f;
	
	/**
	 * For world 2 and level 9, k is (2 + 0.5) / 6, about 0.4167; slot 1 gives int(6.5) = 6, and
	 * any other slot gives int(11.5) = 11. World 0 with level 0 is forced to 1.
	 */
	public static int calcLevelFactor(int world, int level) {
		float k = (world + level / 18.0f) / 6.0f;
		int LEVEL_MAX = (GameManager.menu.getProgress().selectedSlot == 1) ? (int) (12 * k + 1.5f) : (int) (24 * k + 1.5f);
		if (world == 0 && level == 0) LEVEL_MAX = 1;
		return LEVEL_MAX;
	}
	
	/**
	 * Holds a type that spawned alone in the last wave; buildWave excludes it from the next wave
	 * and then clears it.
	 */
	private int skipIndex = -1;
	
	public static int pickLane() {
		// Chooses the lane with the smallest levelCounts entry, taking the first lane on a tie; in
		// 15% of calls this is replaced by a random lane.
		int lane = 0; float minCount = 1000000.0f;
		for (int i = 0; i < 3; i++) {
			if (minCount > SlotPanel.instance.levelCounts[i]) {
				minCount = SlotPanel.instance.levelCounts[i];
				lane = i;
			}
		}
		//cause random spawns
		if ((float) Math.random() < 0.15f) lane = MathUtils.randomInt(3);
		return lane;
	}
	
	public static void init() {
		instance = new WaveSpawner();
		buildSpawnOrder();
	}
	
	private static int[] spawnOrder;
	
	// orders monster types by ascending hit points * speed, skipping types with no cost
	private static void buildSpawnOrder() {
		int MAX_CODES_COUNT = 15;
		int[] src = new int[MAX_CODES_COUNT], dest = new int[MAX_CODES_COUNT];
		for (int i = 0; i < MAX_CODES_COUNT; i++) {
			src[i] = i;
			dest[i] = -1;
		}
		boolean isFull = false;
		int mCount = 0;
		while (!isFull) {
			int mIndex = -1, minCost = 100000;
			for (int i = 0; i < src.length; i++) {
				if (src[i] != -1) {
					int hitsCount = 
							MonsterManager.monsterStats[i*23+0], 
							speed = 
							MonsterManager.monsterStats[i*23+1];
					int cost = hitsCount * speed;
					// The strict comparison keeps the lower index first when costs tie, and a zero
					// or negative product drops the type from spawnOrder.
					if (cost > 0 && cost < minCost) {
						minCost = cost;
						mIndex = i;
					}
				}
			}
			if (mIndex != -1) {
				dest[mCount++] = mIndex;
				src[mIndex] = -1;
			}
			else {
				isFull = true;
				break;
			}
		}
		spawnOrder = ArrayUtil.copyOf(dest, mCount);
	}
	
	public static int pickWaveCode(int level) {
		// Level 0 gives a target of 10. The result packs the chosen gem index below 1000 and the
		// cost times 1000 above it, so 3005 means index 3 with cost 5. Once minCost drops to 8 or
		// less, no later gem can replace the pick.
		int targCost = (int) ((Math.pow(level + 1, 1.17) - 1) * 6.0) + 10;
		int resIndex = 0; //min difference
		int itemIndex = (int) (Math.random() * 4096) % 7;
		int minCost = 100;
		for (int i = 0; i < 7; i++) {
			itemIndex++;
			itemIndex %= 7;
			int gemIdCode = SlotPanel.gemData[itemIndex*7+0];
			int fieldSum = (gemIdCode / 10000) + ((gemIdCode / 100) % 100) + (gemIdCode % 100);
			int discCost = (targCost + fieldSum / 4) / fieldSum;
			if (discCost > 0 &&
				minCost > discCost && minCost > 8) { resIndex = itemIndex; minCost = discCost; }
		}
		return resIndex + 1000 * ((minCost != 100) ? minCost : 1);
	}
	
	public static int waveCount(int level) {
		//interpolation
		float x = level;
		// Level 1 gives 70.2 / 10, which truncates to 7 and becomes 70. Level 10 gives 182.2 / 10,
		// which becomes 180, so counts always come in steps of 10.
		return ((int) ((x*(x/4.5+10)+60) / 10)) * 10;
	}
	
	private float calcWaveHp(int level) {
		// The last factor grows toward 1 with the wave index: wave 0 gets about 1 - 1/1.06 = 0.057
		// of 920, about 52 at level 1, and late waves approach 920 times the level term.
		return (float) Math.pow(1 + (level + (state.level - 1) * 0.05f) * 0.045f, 0.3f) * 920 * (1 - (float) Math.pow(1.06f, -level - 1));
	}
	
	/**
	 * Returns 0 while waiting, 1 when a wave was spawned, and 2 once every wave has been spawned
	 * and cleared; the timer only counts down while no monster is alive.
	 */
	public int tick(float dtMillis) {
		if (MonsterManager.instance.aliveCount == 0) {
			state.timer -= dtMillis;
			if (state.timer > 0) return 0; //wait until timer is ticking
			if (state.waveIndex == state.waveTotal) return 2; //ok
			else {
				spawnWave(state.waveIndex, true);
				state.waveIndex++;
				if (state.waveIndex == state.waveTotal) {
					// This overrides the 3.0 delay that buildWave just set, so the finish is
					// reported as soon as the last wave is cleared.
					state.timer = 0;
				}
				return 1; //wave spawnded
			}
		}
		else return 0; //continue waiting
	}
	
	public void addEnergy(int monType) {
		// A type with stat 0 of 200 and stat 1 of 50 adds 0.01 * 10000 / 100 = 1.0 energy.
		state.energy += 0.01f * MonsterManager.monsterStats[monType*23+0] * MonsterManager.monsterStats[monType*23+1] / 100; 
	}
	
	public void startLevel(int level) {
		speedScale = 1.0f;
		attackScale = 1.0f;
		armorScale = 1.0f;
		if (GameManager.menu.getProgress().selectedSlot == 1) {
			speedScale = 0.72f;
			armorScale = 0.95f;
			attackScale = 0.8f;
		}
		state.waveIndex = 0;
		state.level = level;
		//also calc wave count
		state.waveTotal = waveCount(level);
		// A larger starting money gives a longer wait before the first wave.
		state.timer = 6.0f + UpgradeTable.startMoney * 0.11f; //+lag to init spawner
		state.energy = LevelMap.startEnergy;
		// Level 5 scales heat by 0.003, and each further level adds a quarter of that.
		if (level >= 5) GameSettings.heatScale = ((level - 5) * 0.25f + 1.0f) * 0.003f;
		else GameSettings.heatScale = 0.0f;
	}
	
	public void updateIntensity(int waveNum) {
		// Starts near 1 / (1 + 0.3 * pathSpread), grows with stored energy, and is capped at 1.
		float base = 1.0f / (1.0f + 0.30f * LevelMap.pathSpread) + state.energy / (36.0f + 10.0f * LevelMap.pathSpread);
		if (base > 1.0f) base = 1.0f;
		float wantedVal = (0.82f + 0.172f * (state.level - 1) * (((state.level > 5) ? 1.0f / (1.0f + 0.012f * (state.level - 5)) : 1.0f) * attackScale)) * LevelMap.waveStrength * base;
		float accel = (0.0011f * (state.level - 1) + 1.08f) * (armorScale + 1.0f) * 0.5f;
		intensity = 0.1f * (state.level - 1) + 0.52f + (float) Math.pow(state.energy, accel) * 0.01155f;
		intensity *= wantedVal;
		scale = (0.20f + 0.9f * intensity);
		intensity *= speedScale;
	}
	
	public void spawnWave(int waveIndex, boolean spawn) {
		updateIntensity(waveIndex);
		float waveHp = calcWaveHp(waveIndex);
		if (hardMode) waveHp *= 2.0f;
		buildWave(waveHp, waveIndex, spawn);
	}
	
	private float smoothCurve(float x, float xStart, float xRange, float yMax, float coef) {
		if (x < xStart) return 0;
		// Returns 0 before xStart and climbs toward yMax as x grows; coef bends the rise, and
		// xRange sets how fast the curve reaches yMax.
		return yMax * (1 - (float) Math.pow(2, -Math.pow(1.0f / (xRange * (coef + 1)) * (x - xStart + 1.0f), coef + 1)));
	}
	
	private int[] monsterCounts = new int[15];
	private float[] hpShares = new float[15]; 
	
	private void buildWave(float waveHp, int iWave, boolean spawn) {
		// The last wave is the boss wave: it gets 1.3 times the HP, 1.2 times the intensity, and
		// always the extra multiplier below.
		boolean isBoss = (iWave == (state.waveTotal - 1)); 
		if (isBoss) {
			waveHp *= 1.3f;
			intensity *= 1.2f;
		}
		if (iWave > 16 || isBoss) { 
			float rnd = (float) Math.random();
			if (rnd < 0.07f || isBoss) waveHp *= (1.5f * (1 + state.level * 0.02f));
			else if (rnd > 0.93f) waveHp *= 0.5f; 
		}
		float spawnDelay = 0.0f;
		//collect monster types available for this wave
		int monsters_count = 0;
		float hpSum = 0.0f;
		for (int i = 0; i < 15; i++) {
			hpShares[i] = 0.0f;
			// A type is offered only once unlocked for this level, if it is not flying on a map
			// with noFlyers at 1, not skipped from the last wave, has a chance above zero, and its stat
			// 0 does not exceed the wave HP.
			if (MonsterManager.monsterStats[i*23+16] <= state.level) {
				boolean isFlying = (MonsterManager.monsterStats[i*23+6] == 2);
				if (isFlying && LevelMap.noFlyers == 1.0f) continue;
				if (i == skipIndex) continue;
				int xStart = MonsterManager.monsterStats[i*23+18];
				float xSpread = MonsterManager.monsterStats[i*23+19];
				float yDelta = MonsterManager.monsterStats[i*23+20] * 0.01f + MonsterManager.monsterStats[i*23+22] * 0.01f * state.level;
				yDelta = (yDelta > 1.0f) ? 1.0f : yDelta;
				float asym = 0.01f * MonsterManager.monsterStats[i*23+21];
				float startHp = MonsterManager.monsterStats[i*23+0];
				float chance = smoothCurve(iWave, xStart, xSpread, yDelta, asym);
				if (chance <= 0) continue;
				if (!(waveHp < startHp)) {
					monsterCounts[monsters_count] = i; //monsterPickList
					monsters_count++;
					// hpShares holds a running total, so a type found later gets a larger share
					// than one found earlier.
					hpSum += chance;
					hpShares[i] = hpSum;
				}
			}
		}
		skipIndex = -1;
		if (monsters_count == 0) { //no monsters found
			// No type spawns: the counts of an earlier wave are not left behind.
			for (int k = 0; k < monsterCounts.length; k++) monsterCounts[k] = 0;
			Log.w("MythDef", "Empty wave: mons not avail! totHp = " + waveHp); return;
		}
		// With 8 types available this gives 7 % 6 + 1 = 2, so one or two types are picked at
		// random.
		int monstersVariety = ((monsters_count - 1) % 6) + 1;
		int targetCount = ((int) (Math.random() * 4096) % monstersVariety) + 1;
		if (targetCount > 4) targetCount = 4;
		if (targetCount == 1 && waveHp / 100.0f >= 10.0f) targetCount = 2;
		if (hardMode) {
			if (monsters_count > 5) targetCount = 5;
			else targetCount = monsters_count;
		}
		double targetRatio = targetCount * 1.0 / monsters_count;
		int remaining = targetCount;
		float pickedSum = 0;
		for (int i = 0; i < monsters_count; i++) {
			boolean rnd = (Math.random() < targetRatio);
			// This forces a pick whenever the picks still needed are at least the types left, so
			// exactly targetCount types are chosen.
			rnd |= (remaining >= monsters_count - i);
			if (rnd && remaining > 0) { 
				pickedSum += hpShares[monsterCounts[i]]; remaining--; 
				if (targetCount == 1) {
					// A wave of only one type with an index above 2 bars that type from the next
					// wave.
					if (monsterCounts[i] > 2) skipIndex = monsterCounts[i];
				}
			}
			else hpShares[monsterCounts[i]] = 0;
		}
		//gen waves
		int spawnedCount = 0;
		// Dividing by the sum of the picked shares makes those shares add up to 1 before they
		// split the HP budget.
		float scale = 1.0f / pickedSum;
		for (int k = 0; k < monsterCounts.length; k++) monsterCounts[k] = 0;
		float fraction = 0;
		// Walks from the highest hits*speed down, carrying the rounding remainder in fraction to
		// the next type. Types missing from spawnOrder never spawn.
		for (int i1 = spawnOrder.length - 1; i1 >= 0; --i1) {
			int i = spawnOrder[i1];
			if (hpShares[i] == 0) continue; 
			hpShares[i] *= scale;
			float coinMul = 100.0f / MonsterManager.monsterStats[i*23+1];
			if (MonsterManager.monsterStats[i*23+6] == 2) 
				coinMul *= (1.0f - LevelMap.noFlyers) *		
						   0.26f * 2.0f *
					       (0.6f + 0.4f * speedScale);
			// With a share of 0.5, a budget of 1000, a stat 1 of 50 (coinMul 2) and a stat 0 of
			// 100, the count is 1000 / 100 = 10, and the fraction carried to the next type is 500
			// - 1000 / 2 = 0.
			int count = (int) ((hpShares[i] * waveHp + fraction) * coinMul) / MonsterManager.monsterStats[i*23+0];
			fraction = hpShares[i] * waveHp + fraction - (count * MonsterManager.monsterStats[i*23+0]) / coinMul;
			monsterCounts[i] = count; 
			if (count == 0) continue;
			spawnedCount += count; //cost
		}
		if (spawnedCount == 0) {
			Log.w("MythDef", "Empty wave! totHp = " + waveHp); return;
		}
		if (!spawn) return;
		int pathCount = LevelMap.instance.entryCount;
		boolean unspawned = true;
		while (unspawned) {
			unspawned = false;
			// Each pass spawns at most one monster of every type, so types interleave. The loop
			// stops when a pass leaves no type with monsters still to spawn.
			for (int i = 0; i < 15; i++) { 
				if (monsterCounts[i] == 0) continue;
				int entryPoint = (int) (Math.random() * 4096) % pathCount;
				int mIndex = MonsterManager.instance.spawnMonster(i, entryPoint);
				if (mIndex != -1) {
					MonsterManager.instance.freezeTimer[mIndex] = spawnDelay;
					float speed = MonsterManager.monsterStats[i*23+1];
					//stagger the start of the following monsters
					spawnDelay += (0.6f * (1 + 0.10f * (float) Math.pow(MonsterManager.instance.health[mIndex], 0.40f))) * 52.0f / speed;
					MonsterManager.instance.health[mIndex] *= intensity;
					MonsterManager.instance.maxHealth[mIndex] = MonsterManager.instance.health[mIndex];
					MonsterManager.instance.updateCost(mIndex, iWave);
					monsterCounts[i]--;
					unspawned |= (monsterCounts[i] > 0);
				}
			}
		}
		//at least 3 sec after last spawned
		state.timer = 3.0f; 
	}
	
	public float getIntensity() {
		return intensity;
	}
	
	/**
	 * Dry run that overwrites the level state, entry count and scroll speed, and adds reward /
	 * 1000 to stats[16]. Monster slot 0 is borrowed for the cost formula and then restored.
	 */
	public int estimateReward(int level) {
		LevelMap.instance.entryCount = 1;
		SaveManager.SaveSlot p = GameManager.menu.currentSlot();
		startLevel(level);
		float moneyEst = 0.0f;
		int slotType = MonsterManager.instance.monsterType[0], slotValue = MonsterManager.instance.sellValue[0];
		for (int i = 0; i < state.waveTotal; i++) {
			spawnWave(i, false);
			for (int j = 0; j < 15; j++) { 
				if (monsterCounts[j] == 0) continue;
				MonsterManager.instance.monsterType[0] = j;
				MonsterManager.instance.updateCost(0, i);
				moneyEst += MonsterManager.instance.sellValue[0] * monsterCounts[j] * 1.1f;
			}
		}
		MonsterManager.instance.monsterType[0] = slotType;
		MonsterManager.instance.sellValue[0] = slotValue;
		// stats[4] adds a percentage bonus; a value of 20 raises the estimate by 20%.
		int reward = (int) (float) (moneyEst * (1.0 + p.stats[4] * 0.01));
		p.stats[16] += reward / 1000;
		return reward;
	}
	
	public static int calcBonus(int startLevel) {
		if (startLevel < 5) return 0;
		// Level 5 gives 30000, level 7 gives (7 - 6 + 1) * 50000 + 30000 = 130000, and levels
		// below 5 give 0.
		return (startLevel - 6 + 1) * 50000 + 30000;
	}
	
}
