/*
 * Keeps the monsters of a level in parallel arrays of 128 slots, where a slot is free when its
 * type is -1 and monsterCount bounds the slots in use. Monsters spawn at entry cells with sprites
 * copied from templates read by loadLevel. update then moves them cell by cell along the level's
 * path tables (ground) or straight toward the exit (air), ticks status effects, stuns and fades,
 * and keeps a Y-sorted draw order. damageInArea and damageMonster apply resist and weakness,
 * effect combinations, criticals and kills; a killed monster fades for 1.5 s and may spawn another
 * type. saveState and loadState write and rebuild living monsters as 34-byte records after a
 * 4-byte size, and initialize and loadLevel must run before any spawn.
 */
package game.mythdefense;

import game.engine.BinXmlIo;
import game.engine.Codec;
import game.engine.SpriteManager;
import game.engine.SpritePool;

public class MonsterManager {
	/**
	 * Set by initialize; damageInArea and damageMonster read fields through it, so it must be the
	 * object they run on.
	 */
	public static MonsterManager instance;

	// 23 values per monster type: 0 hp, 1 speed, 2 resisted damage type, 3 weak damage type, 4 resist percent,
	// 5 type spawned on death, 6 movement kind (1 ground, 2 air), 8/10 animation speed, 9 and 12 death animation,
	// 11 animation mode, 13 effect y offset, 15 death sound, 17 boss flag
	public final static int monsterStats[] =
	{		
		48, 	75, 	 -1,   -1, 0,    -1, 	  1, 1, 16, 15, 	15, 1, 1, -5, -1, smpxg.mythdefense_free.R.raw.s400, 1, 0, 0,
		1,	100,	 0,    0, 130, 	  55, 	  5, 2,    65, 	  -1, 1, 2,    14, 14, 6, 	         1,       1,       -5, -1, smpxg.mythdefense_free.R.raw.s401, 1, 0, 1,
		2,	100,	 0,    0, 160, 	  68, 	 -1, -1,    0, 	  -1, 1, 3,    15, 16, 6,           1,       1,      -10, -1, smpxg.mythdefense_free.R.raw.s402, 1, 0, 3,
		5, 	100,	 0,    0, 80,     180,	  4, 0, 	50, 	  -1, 1, 4,    22, 18, 8, 	      1,       1,      -10, -1, smpxg.mythdefense_free.R.raw.s403, 1, 0, 9,
		6,	 90,	 0,    0, 310, 	  	65, 	  2, 5, 	40, 	   0, 1, 6,    16, 18, 1, 	      1,        3,     -10, -1, smpxg.mythdefense_free.R.raw.s404, 3, 0, 15,
		20, 52, 	 0,    90, 	65, 	  88, 	  0, 2, 	70, 	  -1, 2, 3,    24, 16, 6, 	      1,       1,      -35, -1, smpxg.mythdefense_free.R.raw.s405, 1, 0, 11,
		45, 75, 	 90,   80, 	175, 	  75, 	 -1, -1, 	 0, 	  -1, 2, 7,    15, 12, 12,          1,       1,      -40, -1, smpxg.mythdefense_free.R.raw.s406, 1, 0, 27,
		45, 60, 	 70,   85, 	170, 	  85, 	  2, -1, 	 0, 	  -1, 1, 5,    18, 20,  8,        	 1,       1,      -10, -1, smpxg.mythdefense_free.R.raw.s407, 6, 0, 16,
		40, 45, 	  0,   55, 	210, 	  82, 	 -1, -1, 	 0, 	   2, 1, 5,    25, 18,  8,        	 1,       1,      -12, -1, smpxg.mythdefense_free.R.raw.s408, 2, 0, 30,
		20, 20, 	 20,  200, 	165, 	  80, 	  6,  2, 	 0, 	  -1, 1, 4,    20, 18,  8,        	 1,       1,      -12, -1, smpxg.mythdefense_free.R.raw.s407, 4, 0, 8,
		20, 45, 	 20,   40, 	400, 	  90, 	 -1, 4, 	50, 	  -1, 1, 8,    22, 15,  6,        	 1,       1,      -5,  -1, smpxg.mythdefense_free.R.raw.s410, 1, 0, 25,
		50, 85, 	 50,   100,	500, 	  72, 	 -1, -1,     0, 	  -1, 1, 10,   14, 12,  6,  	     1,       1,      -5, -1, smpxg.mythdefense_free.R.raw.s411, 1, 0, 30,
		20, 90, 	 40,   0, 	740, 	 60, 	 -1,5,       30, 	  -1, 1, 12,   10, 14,  9, 	     3,       1,      -5,  -1, smpxg.mythdefense_free.R.raw.s412, 1, 0, 38,
		20, 75, 	 40,   20, 	480, 	 56, 	 -1, -1, 	 0, 	  -1, 2, 15,   15, 25,  1,         1,       1,      -45, -1, smpxg.mythdefense_free.R.raw.s406, 4, 0, 40,
		20, 48, 	 40,   50, 	1600, 	 58, 	  0, -1, 	70, 	  -1, 1, 20,	1,   0,   1,         1,       1,      -5, -1, smpxg.mythdefense_free.R.raw.s414, 10, 1, 100,
		100, 22, 20, 60
	};
	/**
	 * Six jitter steps cycled by tick; x and y read at different indices, so the two axes shake
	 * out of step.
	 */
	private static final float jitterOffsets[] = new float[] { -1,-1,1,1,0,0 };
	/**
	 * Type per slot, -1 for a free slot; every loop skips -1 slots, because monsterCount only
	 * trims trailing free slots.
	 */
	public int   monsterType[] = new int[128];
	public float posX[] = new float[128];
	public float posY[] = new float[128];
	public float health[] = new float[128];
	public float maxHealth[] = new float[128];
	public float fadeTimer[] = new float[128];
	/**
	 * Damage per second of each of 7 status effects, indexed mon * 7 + status; effectTime holds
	 * the seconds each one has left.
	 */
	public float effectDamage[] = new float[128 * 7]; 
	public float effectTime[] = new float[128 * 7]; 
	public float stunTimer[] = new float[128]; 
	/**
	 * Slow amount: speed is divided by 1 + 0.8 * stagger, and the value falls by 1 per second.
	 */
	public float stagger[] = new float[128]; 
	public float freezeTimer[] = new float[128]; 
	public int   sellValue[] = new int[128];
	private int   routeIndex[] = new int[128]; 
	public float speed[] = new float[128]; 
	/**
	 * x, y sprite offset pair at 2 * i, added only to the main sprite and shrunk by 30% on each
	 * update.
	 */
	public float offsets[] = new float[128 * 2]; 
	public boolean onScreen[] = new boolean[128];
	public int   lastEffect[] = new int[128];
	/**
	 * The same array object as lastEffect, so a write through either name is seen through both.
	 */
	public int   lastEffectRef[] = lastEffect;
	/**
	 * Sprite ids per slot, four per view indexed by direction (i * 4 + dir); side sprites carry
	 * the death animation.
	 */
	public int   frontSprites[] = new int[128 * 4]; 
	public int   sideSprites[] = new int[128 * 4];
	public int   backSprites[] = new int[128 * 4];
	/**
	 * drawSlot is the sprite currently shown for the monster; backDrawSlot is a second sprite
	 * placed at its position, -1 once it dies.
	 */
	public int   drawSlot[] = new int[128];
	public int   backDrawSlot[] = new int[128];
	public float animTime[] = new float[128]; 
	/**
	 * Copied effect sprite per status slot, -1 when none; created on a status hit and released
	 * when the effect runs out or the monster is removed.
	 */
	public int   effectSlots[] = new int[128 * 7]; 
	public int   auraSlot[] = new int[128]; 
	/**
	 * pathTile is the cell whose center the monster heads for (the exit for air movement),
	 * direction is 0 +x, 1 +y, 2 -x, 3 -y, and segmentProgress holds the pixels left to that
	 * center.
	 */
	private int   pathTile[] = new int[128];
	private int   direction[] = new int[128]; 
	private float segmentProgress[] = new float[128]; 
	public int   gridCell[] = new int[128]; 
	/**
	 * Ground: pixels left to the exit along the path; air: straight-line pixels to the exit.
	 */
	public float pathDistance[] = new float[128]; 
	/**
	 * Slot indices sorted by sortKey ascending and ended by -1; rebuilt after every spawn, removal
	 * and update.
	 */
	public int   drawOrder[] = new int[128]; 
	public int   sortKey[] = new int[128]; 
	public float hitFlash[] = new float[128]; 
	public int   monsterCount = 0;
	public int   aliveCount = 0;
	/**
	 * Stats column used for animation speed; readLevelTree switches it to 10 in simple mode.
	 */
	private int   animSpeedColumn = 8;
	private int   updateCount = 0;
	/**
	 * Two sprite ids drawn per health bar: a frame and a bar cropped to the health share.
	 */
	private int   healthBarSlots[] = new int[] { -1,-1 };
	private int   effectSpriteIds[] = new int[7]; 
	private int   stunSpriteIds[] = new int[1];
	/**
	 * Template sprite ids, 12 per type (front, side and back views of 4 directions each); null
	 * until readLevelTree runs.
	 */
	private int   spriteTable[] = null;
	/**
	 * Seconds until another double-damage popup may show; lowered by dt in update.
	 */
	private float cooldown = 0f;
	
	/**
	 * Sorts live slots into drawOrder by sortKey: Y plus 1000 for a living ground monster and
	 * 1000000 for an air one, so fading corpses come first, then ground monsters, then flyers.
	 * Example: a dead ground monster at y 300 gets 300, a living one at y 200 gets 1200, a flyer
	 * at y 100 gets 1000100. Equal keys keep slot order, because the scan stops only at a strictly
	 * larger key.
	 */
	private void rebuildDrawOrder(){
		for(int i = 0; i < drawOrder.length; i++){
			drawOrder[i] = -1;	
		}
		
		int added = -1, pos;
		for(int i = 0; i < monsterCount; i++){
			if(monsterType[i] == -1) continue;
			
			sortKey[ i ] = (int)posY[ i ];
			
			switch(monsterStats[monsterType[ i ] * 23 + 6]){
			case 1:
				if( health[ i ] > 0 )
					sortKey[ i ] += 1000;
				break;
				
			case 2:
				sortKey[ i ] += 1000000;
				break;
			}
			
			// insertion sort by sort key
			for(pos=0;pos<=added&&drawOrder[pos]!=-1&&sortKey[drawOrder[pos]]<=sortKey[i];pos++);
			
			// Shifts the tail one place right to open position pos; added is the index of the last
			// filled entry.
			for(int j=added;j>=pos;j--) drawOrder[j+1]=drawOrder[j];
			drawOrder[pos]=i;
			added++;
		}
		updateCount = 0;
	}
	/**
	 * Must run before instance is used; reset leaves all 128 slots free.
	 */
	public static void initialize(){
		MonsterManager.instance = new MonsterManager();
		MonsterManager.instance.reset();
	}
	/**
	 * Reads the sprite id list for the current mode: 2 health bar ids, 7 effect ids and 1 stun id,
	 * then the monster templates, so spriteTable gets refs.length - 10 entries starting at index
	 * 10.
	 */
	private void readLevelTree(){
		boolean simple = GameManager.menu.getProgress().simpleMode;
		animSpeedColumn = 8;
		String src;
		
		if(simple){
			animSpeedColumn = 10;
			src = "xml/levels/monsters_simple.";
		}
		else
			src = "xml/levels/monsters.";
		
		int[] refs = SpriteManager.parseSprites(src + "tree");
		int i = 0, sz = refs.length - 10;
		
		healthBarSlots[0] = refs[i++];
		healthBarSlots[1] = refs[i++];
		
		for(int j=0;j<7;j++) effectSpriteIds[j] = refs[i++];
		for(int j=0;j<1;j++) stunSpriteIds[j] = refs[i++];
		
		spriteTable = new int[sz];
		
		for(int j=0;j<spriteTable.length;j++) spriteTable[j] = refs[j+9+1];
		
	}
	/**
	 * Bounty is (int)(hp * 0.028 * (level^0.73 * 0.05 + 1) * speed / 100) + 1, raised 30% per
	 * state level above 1, times 1.18, truncated. Example: hp 100, speed 100, level 0, state level
	 * 1: 2.8 truncates to 2, plus 1 is 3, times 1.18 is 3.54, stored as 3. The boss flag adds
	 * 1000.
	 */
	public void updateCost(int idx, int level){
		int tpos = monsterType[idx] * 23;
		double pwr = monsterStats[tpos+0] * 0.028f;
		double growth = Math.pow(level, 0.73) * 0.05f + 1.0;
		double spd = monsterStats[tpos+1];
		float cost = (int)(pwr * growth * spd / 100.0) + 1;
		cost *= 1f + 0.3f * (WaveSpawner.instance.state.level - 1);
		cost *= 1.18f;
		sellValue[idx] = (int)cost;
		
		if(monsterStats[tpos+17] == 1) sellValue[idx] += 1000;
	}
	/**
	 * Releases the templates and shared sprites loaded by readLevelTree; returns at once if no
	 * level was read.
	 */
	public void releaseSprites(){
		if(spriteTable == null) return;

		for(int i=0;i<spriteTable.length;i++)
			SpritePool.release(spriteTable[i]);

		SpritePool.releaseAll(healthBarSlots);
		
		if(effectSpriteIds == null) return;
		
		for(int i=0;i<7;i++) SpritePool.release(effectSpriteIds[i]);
		SpritePool.release(stunSpriteIds[0]);
	}
	/**
	 * Frees all slots and marks their sprite ids -1 without releasing sprites; returns at once
	 * while Codec.isBlocked reports the activity blocked.
	 */
	public void reset(){
		if( Codec.isBlocked(GameManager.activity) ) return;
		
		monsterCount = 0;
		aliveCount = 0;
		
		for(int i=0;i<128;i++){
			monsterType[ i ] = -1;
			for(int j=0;j<4;j++){
				frontSprites[ i*4+j ] = sideSprites[ i*4+j ] = backSprites[ i*4+j ] = -1;
			}
		}
	}
	public void loadLevel(){
		if( Codec.isBlocked(GameManager.activity) ) return;
		
		readLevelTree();
	}
	/**
	 * removeMonster lowers monsterCount only for the last slot, so it is set to 0 here once all
	 * slots are freed.
	 */
	public void removeAll(){
		for(int i=0;i<128;i++)
			if( monsterType[ i ] != -1 )
				removeMonster(i);
		
		monsterCount = 0;
	}
	/**
	 * A 4-byte size header plus 34 bytes per live slot with health above zero; saveState uses the
	 * same test, so the size matches what is written.
	 */
	public int getSaveSize(){
		int count = 0;
		for(int i=0;i<monsterCount;i++){
			if(monsterType[i] != -1 && !(health[i]<=0)){
				count++;
			}
		}
		return 4 + count*34;
	}
	/**
	 * Flags monsters within 40 px of the view rectangle; update sets the same flag for each
	 * monster it moves.
	 */
	public void updateInRange(){
		for(int i=0;i<monsterCount;i++)
			if(monsterType[i] != -1){
				onScreen[i] = 	posX[i] >= LevelMap.viewLeft - 40 && posY[i] >= LevelMap.viewTop - 40 &&
								posX[i] <= LevelMap.viewRight  + 40 && posY[i] <= LevelMap.viewBottom + 40			
								;
			}
	}
	/**
	 * Cells with layer 3 drain scale * 8 health per second but never take it below 1, so they
	 * cannot kill, and a monster already at 1 or less is skipped. hitFlash keeps its health bar
	 * shown.
	 */
	private void applyTileDamage(float dt){
		for(int i=0;i<monsterCount;i++){
			if(monsterType[i] == -1)
				continue;
			
			if(gridCell[i] < 0 || gridCell[i] >= LevelMap.MAP_CELLS){
				continue;	
			}
			
			if(LevelMap.instance.cellLayer[ gridCell[i] ] == 3){
				if(health[i] <= 1)
					continue;
				
				health[i] -= WaveSpawner.instance.scale * 8 * dt; 

				if(health[i] < 1)
					health[i] = 1;
				
				hitFlash[i] = 0.5f;
			}			
		}
	}	
	/**
	 * Shrinks by a fixed 30% each call, whatever dt is; free slots below monsterCount are
	 * included.
	 */
	private void decayOffsets(float dt){
		for(int i=0;i<monsterCount;i++){
			for(int twoD=0;twoD<2;twoD++){
				offsets[ i * 2 + twoD ] *= 0.7f;
			}
		}
	}
	/**
	 * Notifies first, so the callback still sees the slot's data before it is freed.
	 */
	private void removeAndNotify(int i){
		GameController.instance.onMonsterEscaped( i );
		removeMonster(i);
	}
	/**
	 * monsterCount shrinks by one only when the last slot is freed, so holes stay inside the
	 * range. The aura sprite is released but its id kept; spawnMonster resets it to -1.
	 */
	public void removeMonster(int i){
		if(monsterType[i] == -1)
			return;
		
		if(i + 1 == monsterCount)
			monsterCount--;
		
		monsterType[i] = -1;
		aliveCount--;
		
		for(int j=0;j<4;j++){
			SpritePool.release( frontSprites[i*4+j] );
			SpritePool.release( sideSprites[i*4+j] );
			SpritePool.release( backSprites[i*4+j] );
		}
		for(int j=0;j<7;j++){
			SpritePool.release(effectSlots[i*7+j]);	
			effectSlots[i*7+j] = -1;
		}
		if(auraSlot[i] != -1)
			SpritePool.release(auraSlot[i]);
		
		rebuildDrawOrder();
	}
	/**
	 * Takes the lowest free slot, or returns -1 when all 128 are used. Position is the center of
	 * the entry cell on 52 px tiles: a cell in column 3, row 2 gives x 3 * 52 + 26 = 182 and y 2 *
	 * 52 + 26 = 130. Ground monsters start with segmentProgress 0, so the first update picks their
	 * next cell at once.
	 */
	public int spawnMonster(int type, int entry){
		int i = 0;
		for(i=0;i<128;i++)
			if(monsterType[i] == -1) break;
		
		if(i >= 128)
			return -1;
		
		if(i + 1 > monsterCount)
			monsterCount = i + 1;
		
		aliveCount++;
		
		int tpos = type * 23; 
		monsterType[i] = type;
		health[i] = maxHealth[i] = monsterStats[tpos + 0];
		speed[i] = monsterStats[tpos + 1];
		
		int tile = LevelMap.instance.entryCells[entry];		
		
		posX[i] = (tile % LevelMap.MAP_W) * 52 + 26;
		posY[i] = (tile / LevelMap.MAP_W) * 52 + 26;
		
		fadeTimer[i] = 0;
		freezeTimer[i] = 0;
		stunTimer[i] = 0;
		stagger[i] = 0;
		
		offsets[2 * i + 1] = offsets[2 * i] = 0;
		
		for(int j=0;j<7;j++){
			effectDamage[i*7+j] = 0;
			effectTime[i*7+j] = 0;
			effectSlots[i*7+j] = -1;
		}
		auraSlot[i] = -1;
		
		// Copies 4 sprites per view from the template at type * 12 + view * 4 + dir, with view 0
		// front, 1 side, 2 back.
		for(int j=0;j<4;j++){			
			frontSprites[i*4+j] = SpritePool.copy(spriteTable[type*12+0*4+j]);
			sideSprites[i*4+j] = SpritePool.copy(spriteTable[type*12+1*4+j]);
			backSprites[i*4+j] = SpritePool.copy(spriteTable[type*12+2*4+j]);
		}
		drawSlot[i] = frontSprites[ i * 4 + 0];
		backDrawSlot[i] = backSprites[ i * 4];
		
		SpritePool.posX[drawSlot[i]] = posX[i];
		SpritePool.posY[drawSlot[i]] = posY[i];
		
		animTime[i] = 0;
		segmentProgress[i] = 0;
		gridCell[i] = tile;
		pathTile[i] = tile;
		// Large value until update computes the real distance.
		pathDistance[i] = 10000.0f;
		routeIndex[i] = entry;
		
		int[] path = LevelMap.instance.pathNext[entry];
		direction[i] = path[ gridCell[i] ];
		
		// Air monsters head straight for the exit of their route; segmentProgress starts as the
		// distance to it.
		if(monsterStats[ tpos + 6 ] == 2){
			pathTile[i] = LevelMap.instance.exitCells[ routeIndex[i]];

			// start seg progress
			float tx = (pathTile[i] % LevelMap.MAP_W) * 52 + 26;
			float ty = (pathTile[i] / LevelMap.MAP_W) * 52 + 26;
			float dx = posX[i] - tx;
			float dy = posY[i] - ty;
			segmentProgress[i]  = (float)Math.sqrt(dx * dx + dy * dy); 

			if(segmentProgress[i] > 0)
				dx /= -segmentProgress[i] ;
				
			if( dx <= 0.7071f)
				direction[i] = 1;
			if( dx <= -0.7071f)
				direction[i] = 2;
		}
		
		// -1 until damageMonster marks a critical hit with 1000.
		lastEffect[i] = -1;
		rebuildDrawOrder();
		return i;
	}
	/**
	 * Per monster, in order: fade-out, freeze, effect ticks, death check, stun, then movement and
	 * animation. Tint, tile damage, offset decay and draw order follow for all monsters.
	 */
	public void update(float dt){
		final int[] monStats = monsterStats;
		final float[] monHealth = health;
		
		cooldown -= dt;
		
		// animation frame; keeps its value from the previous monster when not recomputed
		int frame = 0;
		
		for(int i=0;i<monsterCount;i++){
			int movement = 0;
			
			if(monsterType[i] == -1) continue;
			
			int tpos = monsterType[i] * 23;
			
			// A dying monster only plays its death animation and fades: alpha stays 1 for the
			// first 0.5 s of the 1.5 s and then falls to 0, and the slot is freed when the timer
			// runs out.
			if(fadeTimer[i] > 0.0f){
				fadeTimer[i] -= dt;
				
				if(fadeTimer[i] <= 0.0f){
					removeMonster( i );
					fadeTimer[i] = 0.0f;
				}
				
				SpritePool.advance(drawSlot[i], dt);
				
				SpritePool.alpha[drawSlot[i]] = Math.min(1.0f, fadeTimer[i]);
				
				continue;
			}
			
			// A frozen monster skips everything else this update, including effect damage and
			// hitFlash decay.
			if(freezeTimer[i] > 0.0f){
				freezeTimer[i] -= dt;
								
				if(freezeTimer[i] < 0.0f)
					freezeTimer[i] = 0;
				
				continue;
			}
			
			hitFlash[i] -= dt;
			
			movement = monStats[tpos + 6];
			
			// Each active effect drains effectDamage per second even without a sprite; its sprite
			// eases toward scale 1 (up 2 per second, down 2.8 per second), follows the monster at
			// its effect height and fades over the last half second.
			for(int j=0;j<7;j++){
				int slotIdx = i * 7 + j; 
								
				if(effectTime[slotIdx] <= 0)
					continue;
				
				monHealth[i] -= effectDamage[slotIdx] * dt;
				effectTime[slotIdx] -= dt;
				
				if(effectSlots[slotIdx] == -1)
					continue;
				
				if(effectTime[slotIdx] <= 0 && effectSlots[slotIdx] != -1){
					SpritePool.release(effectSlots[slotIdx]);
					effectSlots[slotIdx] = -1;	
					continue;
				}
								
				if(SpritePool.scaleX[effectSlots[slotIdx]]<1){
					SpritePool.scaleX[effectSlots[slotIdx]] += dt * 2.0f; 
					
					if(SpritePool.scaleX[effectSlots[slotIdx]]>1)
						SpritePool.scaleX[effectSlots[slotIdx]] = 1;
								
				}
				else if(SpritePool.scaleX[effectSlots[slotIdx]]>1){
					SpritePool.scaleX[effectSlots[slotIdx]] -= 2.8f * dt; 	
				}
				
				SpritePool.scaleY[effectSlots[slotIdx]] = SpritePool.scaleX[effectSlots[slotIdx]];
				SpritePool.posX[effectSlots[slotIdx]] = posX[i];
				SpritePool.posY[effectSlots[slotIdx]] = posY[i] + monsterStats[tpos + 13];
				
				SpritePool.alpha[effectSlots[slotIdx]] = Math.min(1.0f, effectTime[slotIdx] * 2.0f);
				SpritePool.setFrame(effectSlots[slotIdx], UnitManager.tick + i);
			}
			
			// Checked after effect damage, so an effect can kill.
			if(monHealth[i] <= 0.0f){
				killMonster(i);
				continue;
			}
			
			// A stunned monster does not move. Its sprite jitters by at most 1 px on each axis
			// around its position.
			if(stunTimer[i] > 0){
				stunTimer[i] -= dt;
				
				SpritePool.posX[ drawSlot[i] ] = posX[i] + jitterOffsets[ (UnitManager.tick + i  ) % jitterOffsets.length ];
				SpritePool.posY[ drawSlot[i] ] = posY[i] + jitterOffsets[ (UnitManager.tick + i * 7) % jitterOffsets.length ];
								
				if(auraSlot[i] != -1){
					if(stunTimer[i] <= 0){
						SpritePool.release(auraSlot[i]);
						auraSlot[i] = -1;
					}
					else{
						SpritePool.posX[ auraSlot[i] ] = posX[i];
						SpritePool.posY[ auraSlot[i] ] = posY[i] + monStats[tpos + 13];
						SpritePool.alpha[ auraSlot[i] ] = Math.min(1.0f, stunTimer[i] * 2.0f);
						SpritePool.setFrame(auraSlot[i], i + UnitManager.tick/2);
					}
				}
				
				continue;
			}
		
			// Cell index is column + row * MAP_W from the pixel position on 52 px tiles.
			gridCell[i] = ((int)posX[i] / 52) % LevelMap.MAP_W + ((int)posY[i] / 52) * LevelMap.MAP_W;
			int dir = 0;
			
			// ground effect
			if(GameSettings.trailsEnabled && movement == 1){
				switch(direction[i]){
				case 0:
				case 2:
					dir = posX[i] - (gridCell[i] % LevelMap.MAP_W) * 52 < 26 ? 2:0;
					break;
					
				case 1:
				case 3:
					dir = posY[i] - (gridCell[i] / LevelMap.MAP_W) * 52 < 26 ? 1:3;
					break;
				}				
				
				float[] dirHeat = LevelMap.instance.directionHeat;
				
				dirHeat[gridCell[i]*4+dir] += (1.2f - dirHeat[gridCell[i]*4+dir]) * 0.065f * dt * LevelMap.instance.cellSpeed[gridCell[i]];
			}
						
			// speed 
			speed[i] = monStats[tpos + 1];
			
			// Recomputed from the base each update, so slows do not pile up across frames. Tower
			// type 21 on the cell cuts ground speed to 30%.
			if(UnitManager.instance.towerType[ gridCell[i] ] == 21 && movement == 1) speed[i] *= 0.30f;
			
			// Example: stagger 1 divides speed by 1.8.
			speed[i] *= (1f / (1f + stagger[i] * 0.8f));
			stagger[i] -= dt;
			
			if(stagger[i] < 0)
				stagger[i] = 0;
			
			// cellKind above 1 slows ground movement: kind 2 divides speed by 1.6, kind 3 by 2.2.
			if(movement == 1 && LevelMap.instance.cellKind[gridCell[i]] != 0 && LevelMap.instance.cellKind[gridCell[i]] > 1)
				speed[i] /= (0.4f + 0.6f * LevelMap.instance.cellKind[gridCell[i]]);

			segmentProgress[i] -= speed[i] * dt;
			
			if(movement == 1)
				pathDistance[i] = segmentProgress[i] + LevelMap.instance.pathCost[ routeIndex[i] ][ gridCell[i]] * 52;
						
			try{
			if(direction[i] != -1)
				drawSlot[i] = frontSprites[ i*4+direction[i] ];
			}catch(Exception ex){
				String i_str = "i = " + i;
			}
			int frames = SpritePool.getFrameCount(drawSlot[i]);
	    
			// animSpeedColumn is 8, or 10 in simple mode.
			animTime[i] += monStats[monsterType[i] * 23 + animSpeedColumn] * dt; 

		    if(monStats[monsterType[i] * 23 + 11] == 1){
		    	frame = (int)animTime[i] % frames;
		    }
		    else if(monStats[monsterType[i] * 23 + 11] == 3 && frames >= 2){
		    	// ping-pong: forward through the frames, then back
		    	int period = (frames - 1) * 2;
		    	int a = (int)animTime[i] % period;
		    	int b = a / frames;
		    	// Example with 4 frames: period 6, a runs 0 to 5, b is 1 only for a 4 and 5,
		    	// giving frames 0, 1, 2, 3, 2, 1.
		    	frame = (1 - b * 2) * a + b * period; 
		    }
		    
		    // A unit with layer 0 on the target tile ends the segment early, so direction is
		    // re-evaluated at once.
		    boolean routeBlock =  UnitManager.instance.towerType[ pathTile[i]] != -1 && UnitManager.instance.layer[ pathTile[i]] == 0;
		    
			// At the end of a segment, reaching the exit cell removes the monster and notifies the
			// controller.
			if(segmentProgress[i] <= 0 || routeBlock){
				if(gridCell[i] == LevelMap.instance.exitCells[ routeIndex[i]]){
					removeAndNotify(i);
					continue;
				}

				// Overshoot past the center is dropped. A ground monster then takes the next
				// direction from pathNext (kept when it is -1), adds one 52 px segment and steps
				// gridCell one cell: 0 +1, 1 +MAP_W, 2 -1, 3 -MAP_W. Air monsters keep their exit
				// target.
				segmentProgress[i] = 0;
				
				// get next direction
				int[] path = LevelMap.instance.pathNext[ routeIndex[i] ];

				switch(movement){
				case 1:
					if(path[gridCell[i]] != -1)						
						direction[i] = path[gridCell[i]];
					
					segmentProgress[i] += 52;
				
					switch(direction[i]){
					case 0: gridCell[i]++; break;
					case 1: gridCell[i] += LevelMap.MAP_W; break;
					case 2: gridCell[i]--; break;
					case 3: gridCell[i] -=LevelMap.MAP_W; break;
					}
					
					pathTile[i] = gridCell[i];
					
					break;
				}
			}
			
			float px = (pathTile[i] % LevelMap.MAP_W)*52 + 26;
			float py = (pathTile[i] / LevelMap.MAP_W)*52 + 26;
			
			switch(movement){
			case 1:
				// Ground position is the target center moved back along the direction by the
				// remaining distance; direction 0 with 20 px left puts x 20 px left of the center.
				posX[i] = px;
				posY[i] = py;
				
				switch(direction[i]	){
				case 0:
					posX[i] -= segmentProgress[i];
					break;
				case 1:
					posY[i] -= segmentProgress[i];
					break;
				case 2:
					posX[i] += segmentProgress[i];
					break;
				case 3:
					posY[i] += segmentProgress[i];
					break;
				}

				break;
				
			case 2:
				// Air: moves straight toward the target, with speed weighted by direction, so a
				// purely vertical move multiplies speed by tileRatio and a horizontal one keeps
				// it.
				float dstX = px - posX[i];
				float dstY = py - posY[i];
				float dist = (float)Math.sqrt(dstX * dstX + dstY * dstY);
				pathDistance[i] = dist;
				segmentProgress[i] = dist;
				dstX /= dist;
				dstY /= dist;
				speed[i] *= (dstX * dstX + LevelMap.tileRatio * dstY * dstY);
				posX[i] += dstX * speed[i] * dt;
				posY[i] += dstY * speed[i] * dt;
				break;
			}
			
			if(direction[i] != -1)
				backDrawSlot[i] = backSprites[ i*4+direction[i] ];
			
			// Offsets move only the main sprite; the back sprite stays at the true position.
			SpritePool.posX[drawSlot[i]] = posX[i] + offsets[ i * 2 + 0];
			SpritePool.posY[drawSlot[i]] = posY[i] + offsets[ i * 2 + 1];
			SpritePool.setFrame(drawSlot[i], frame);
			SpritePool.notifyChanged(drawSlot[i]);
			
			if(backDrawSlot[i] != -1){
				SpritePool.posX[backDrawSlot[i]] = posX[i];
				SpritePool.posY[backDrawSlot[i]] = posY[i];
				SpritePool.notifyChanged(backDrawSlot[i]);
			}
			
			onScreen[i] = 	posX[i] >= LevelMap.viewLeft  - 40 && posY[i] >= LevelMap.viewTop - 40 &&
							posX[i] <= LevelMap.viewRight + 40 && posY[i] <= LevelMap.viewBottom + 40			
							;
		}
		
		// Run after all movement: tint, tile damage, offset decay, then the draw order from the
		// new positions.
		updateTint(dt);
		applyTileDamage(dt);
		decayOffsets(dt);
		
		rebuildDrawOrder();
		updateCount++;
	}
	/**
	 * Stagger s gives red 1 / (1 + 0.8s) and green 1 / (1 + 0.25s); status 2 with t seconds left
	 * gives blue 1 / (1 + 0.9t) and green 1 / (1 + 0.35t), overriding the stagger green. Example:
	 * s 1 and t 1 give red 0.56, green 0.74, blue 0.53. Dead monsters are drawn untinted.
	 */
	private void updateTint(float dt){
		float r, g, b;
		int slot = 0;
		
		r = g = b = 1;
		
		for(int i=0;i<monsterCount;i++){
			
			if(monsterType[i] == -1)
				continue;
			
			if(health[i] > 0){
			
				if(stagger[i] > 0){
					r = 1f / (1f + stagger[i] * 0.8f);
					g = 1f / (1f + stagger[i] * 0.25f);
				}
				else
					r = g = 1f;
 			
				slot = i * 7;
 				
				if(effectTime[slot + 2] > 0){
					b = 1f / (1f + effectTime[slot + 2] * 0.90f);
					g = 1f / (1f + effectTime[slot + 2] * 0.35f);
				}
				else
					b = 1f;
			}
			else
				r = g = b = 1;
			
			slot = drawSlot[i];			
			SpritePool.red[slot] = r;
			SpritePool.green[slot] = g;
			SpritePool.blue[slot] = b;
		}
	}
	/**
	 * Column 5 names a type that appears where this one died, on its route and aimed at its target
	 * cell, with health scaled by the spawner intensity. The dead monster keeps its slot for the
	 * 1.5 s fade, showing the side sprite of its direction (front if none) with the death
	 * animation from columns 12 and 9, and plays the sound from column 15.
	 */
	private void killMonster(int mon){
		int tpos = monsterType[mon] * 23; 
		
		if(monsterStats[tpos + 5] != -1){
			int spawned = spawnMonster(monsterStats[tpos + 5], 0);
			// Nothing spawns when all 128 slots are taken.
			if(spawned != -1){
				health[spawned] *= WaveSpawner.instance.getIntensity();
				maxHealth[spawned] = health[spawned];
				posX[spawned] = posX[mon];
				posY[spawned] = posY[mon];
				gridCell[spawned] = gridCell[mon];
				routeIndex[spawned] = routeIndex[mon];
				pathTile[spawned] = pathTile[mon];
				// Its bounty is that of the wave being fought.
				updateCost(spawned, Math.max(WaveSpawner.instance.state.waveIndex - 1, 0));
			}
		}
		
		health[mon] = 0;
		GameController.instance.onMonsterKilled(mon);
		fadeTimer[mon] = 1.5f;
		drawSlot[mon] = sideSprites[ mon*4+direction[mon]];
		backDrawSlot[mon] = -1;
		
		if(drawSlot[mon] == -1)
			drawSlot[mon] = frontSprites[ mon*4+direction[mon]];
		
		SpritePool.posX[ drawSlot[mon] ] = posX[mon];
		SpritePool.posY[ drawSlot[mon] ] = posY[mon];
		SpritePool.notifyChanged(drawSlot[mon]);
		SpritePool.playAnimation(drawSlot[mon], 1, monsterStats[monsterType[mon] * 23 + 12], monsterStats[monsterType[mon] * 23 + 9], 0, -1);

		if(monsterStats[tpos + 15] != -1)
			SoundThrottle.instance.playAt(monsterStats[tpos + 15], posX[mon], posY[mon]);
	}
	/**
	 * Writes the size header, then per living monster: type and route bytes, sellValue as an int,
	 * then position, health, max health, stun, stagger and freeze as floats. Returns the size,
	 * which counts the header; effect timers are not stored.
	 */
	public int saveState(byte[] out, int ofs){
		int size = getSaveSize();
		BinXmlIo.writeInt(size, out, ofs);
		ofs += 4;
		
		for(int i=0;i<monsterCount;i++){
			if(monsterType[i] != -1 && !(health[i]<=0)){
				out[ofs++] = (byte)monsterType[i];
				out[ofs++] = (byte)routeIndex[i];
				BinXmlIo.writeInt(sellValue[i], out, ofs);
				ofs += 4;
				BinXmlIo.writeFloat(posX[i], out, ofs);
				ofs += 4;
				BinXmlIo.writeFloat(posY[i], out, ofs);
				ofs += 4;
				BinXmlIo.writeFloat(health[i], out, ofs);
				ofs += 4;
				BinXmlIo.writeFloat(maxHealth[i], out, ofs);
				ofs += 4;
				BinXmlIo.writeFloat(stunTimer[i], out, ofs);
				ofs += 4;
				BinXmlIo.writeFloat(stagger[i], out, ofs);
				ofs += 4;
				BinXmlIo.writeFloat(freezeTimer[i], out, ofs);
				// total 2 + 8 * 4 = 34 bytes per monster
				ofs += 4;
			}
		}
		
		return size;
	}
	/**
	 * Hits each living, unfrozen monster within range of (x, y). The target mask is ANDed with the
	 * movement kind, so a mask of 1 reaches only ground monsters, 2 only air and 3 both. The
	 * square box test rejects far monsters before the distance is computed.
	 */
	public void damageInArea(float x, float y, float range, float minDamage, float power, int damageType, int status, float duration, float overTimeShare, float slowdown, float stunChance, float factor){
		float sqRange = range * range;
		float minRange = -range;
		int targetMask = AnimationTimes.rawTimes[damageType * 39 + 2];
		
		for(int i=0;i<monsterCount;i++){
			if(monsterType[i] == -1) continue;
			
			if(health[i] <= 0 || freezeTimer[i] > 0) continue;
			
			if((targetMask & monsterStats[ MonsterManager.instance.monsterType[ i ] * 23 + 6]) == 0) continue;
									
			float dx = posX[i] - x;
			
			if(dx > range || dx < minRange ) continue;
			
			float dy = posY[i] - y;
			
			if(dy > range || dy < minRange ) continue;
			
			float dstSq = dx*dx+dy*dy;
			
			if(!(dstSq <= sqRange)) continue;
			
			float dst = (float)Math.sqrt(dstSq);
			// Falloff from 1 at the center to minDamage at the edge, e.g. minDamage 0.5 at half
			// range gives 0.75. Stagger and effect chance scale the same way; overTimeShare and duration do not.
			float mod = minDamage + (1.0f - minDamage) * (1.0f - dst / range);

			damageMonster(i, power * mod, damageType, status, duration, overTimeShare, slowdown * mod, stunChance * mod, true, factor);
		}
	}
	/**
	 * Steps run in order: resist or weakness, moving a share into damage over time, creating the
	 * effect sprite, status combos, the factor, double damage on layer 4 cells, a lethal critical,
	 * then the kill or the lasting effects, which a killed monster skips.
	 */
	public void damageMonster(int mon, float damage, int damageType, int status, float duration, float overTimeShare, float slowdown, float stunChance, boolean withStatus, float factor){
		// A dead monster is not hit again, so it is not killed twice.
		if(health[mon] <= 0) return;
		
		// Type 9 never takes stagger or a stun chance.
		if(monsterType[mon] == 9){
			slowdown = 0;
			stunChance = 0;
		}
		
		int tpos = monsterType[mon] * 23;
		int armorType = monsterStats[tpos + 2];
		int weakType = monsterStats[tpos + 3];
		// Resist percent as a factor. Example: resist 80 makes a resisted status deal 0.8 times
		// and a weak one 1.2 times the damage.
		float resistFactor = monsterStats[tpos+4] * 0.01f;
				
		// A matching resisted type with no stagger and a resist of 0 deals nothing and only shows
		// a tutorial hint. A hit with no status (-1) is neither resisted nor weak.
		if(status != -1 && armorType == status && slowdown == 0.0f && resistFactor == 0.0f){
			if(onScreen[mon])
				InformerTutorial.instance.triggerStepAt(13, mon);
			
			return;
		}
						
		if(status != -1 && armorType == status)
			damage *= resistFactor;
		else if(status != -1 && weakType == status)
			damage *= (2.0f-resistFactor);
		
		float combustDamage = 0.0f;	
		
		if(duration > 0 && overTimeShare > 0){
			// Fraction overTimeShare of the hit is moved out of the immediate damage into the effect's damage
			// over time.
			combustDamage = overTimeShare * damage; 
			damage -= combustDamage;
		}
					
		int effectSlot = mon * 7 + status;
		
		if(status != -1 && duration > 0 && effectSlots[effectSlot] == -1){
			effectSlots[effectSlot] = SpritePool.copy(effectSpriteIds[status]);
		}
		
		// applyStatus runs only when withStatus is true. Its own follow-up hit passes false, which
		// stops the recursion.
		float finalDamage = (withStatus == true ? damage * applyStatus(mon, damage, damageType, status) : damage) * factor;
		combustDamage *= factor;
		float effectPower = stunChance * factor;
		
		// Cells with layer 4 double the damage; the popup shows at most once per 0.6 s across all
		// monsters.
		if(LevelMap.instance.cellLayer[gridCell[mon]] == 4){
			finalDamage *= 2 ;
			
			if(cooldown <= 0){
				GameController.instance.showPopup( -3, Math.round(posX[mon]), MonsterManager.instance.posY[mon] );
				cooldown = 0.6f;
			}
		}
		
		// A critical multiplies damage by savedBytes[18] + 2 and happens, with 2% chance, only
		// when that product would kill; lastEffect is marked 1000.
		float criticalChance = 0.02f;
		float newDmg = (UpgradeTable.savedBytes[18] + 2) * finalDamage; 
		
		if(health[mon] <= newDmg && Math.random() < criticalChance){
			MonsterManager.instance.lastEffectRef[mon] = 1000;
			finalDamage = newDmg;
		}
		
		health[mon] -= finalDamage;
								
		if(health[mon] <= 0){
			killMonster(mon);
			return;
		}
		
		if(status != -1 && duration > 0){
			// Leftover effect damage is spread over the new duration. Example: rate 10 with 1 s
			// left, new duration 2, combust 4 gives 4 + 10 * 1 / 2 = 9 per second for 2 s.
			effectDamage[ effectSlot ] = combustDamage + effectDamage[ effectSlot ] * effectTime[ effectSlot ] / duration;
			effectTime[ effectSlot ] = duration;
		}
		
		// Stagger takes the larger of its current value and the new slowdown, so a weaker hit does
		// not shorten it.
		if(stagger[mon] < slowdown) stagger[mon] = slowdown;
		
		// Chance effectPower stuns for 1.5 s; the stun sprite is copied only when none is
		// attached.
		if(effectPower > 0.0f && (float)Math.random() < effectPower){
			stunTimer[mon] = 1.5f;
			if(auraSlot[mon] == -1)
				auraSlot[mon] = SpritePool.copy(stunSpriteIds[0]);
		}
		
		// Keeps the health bar shown for 1.5 s.
		hitFlash[mon] = 1.5f;
	}
	/**
	 * Returns the damage multiplier for status combinations. Status 2 on an active effect 1 gives
	 * 1.5 and pops the status 2 sprite to 1.8; it also ends an active effect 6 almost at once and
	 * sets stagger to the value saved in the effect 1 case, 0 if that case did not run. Type 9
	 * gets 0.8 more for status 2. Status 6 ends an active status 2. Combos show tutorial step 14
	 * when on screen.
	 */
	private float applyStatus(int mon, float damage, int damageType, int status){
		float bonus = 1.0f;
		boolean comboTriggered = false;
		float stunBonus = 0.0f;
		
		switch(status){
		case 2:
			if(effectTime[mon * 7 + 1] > 0.0f){
				bonus = 1.5f;
				int slot = effectSlots[mon * 7 + status];
				if(slot != -1)
					SpritePool.scaleY[slot] = SpritePool.scaleX[slot] = 1.8f;
				comboTriggered = true;
				stunBonus = stagger[mon];
			}				
			if(effectTime[mon * 7 + 6] > 0.0f){
				effectTime[mon * 7 + 6] = 0.01f;
				comboTriggered = true;
				stagger[mon] = stunBonus;
			}
			if(monsterType[mon] == 9)
				bonus += 0.8f;
			
			break;
		case 6:
			if(effectTime[mon * 7 + 2] > 0){
				effectTime[mon * 7 + 2] = 0.01f;
				comboTriggered = true;
			}
			break;
		}
		
		if(comboTriggered == true && onScreen[mon])
			InformerTutorial.instance.triggerStepAt(14, mon);
		
		// Damage types 7, 8, 9 and 16 on an active effect 1 add a status 2 hit of half the damage,
		// all of it as damage over time for 1.8 s, cut effect 1 to 0.4 s and pop the status 2
		// sprite to 1.6. Example: a 20 hit adds 10 per second of status 2 damage for 1.8 s, plus
		// any leftover spread by damageMonster.
		if(damageType == 7 || damageType == 8 ||  damageType == 9 || damageType == 16){
			if(effectTime[mon * 7 + 1] > 0){
				damageMonster(mon, damage / 2.0f, -1, 2, 1.8f, 1.0f, 0, 0, false, 1.0f);
				effectTime[mon * 7 + 1] = 0.4f;
				int slot = effectSlots[mon * 7 + 2];
				
				if(slot != -1)
					SpritePool.scaleY[slot] = SpritePool.scaleX[slot] = 1.6f;
			}
		}
		return bonus;
	}
	/**
	 * Draws bars only for living, damaged, unfrozen, on-screen monsters hit recently (hitFlash not
	 * below 0). The bar is 20 px wide at full health and at least 1 px: 30 of 100 health gives 6
	 * px.
	 */
	public void drawHealthBars(){
		int w;
		
		for(int i=0;i<monsterCount;i++){
			if(monsterType[i] == -1 || health[i] <= 0)
				continue;
			
			if(health[i] == maxHealth[i] || freezeTimer[i] > 0)
				continue;
							
			if(!onScreen[i] || hitFlash[i] < 0 )
				continue;
			
			// Both sprites sit 12 px left of and 16 px above the monster, shifted by its effect
			// height.
			SpritePool.posX[ healthBarSlots[0] ] = SpritePool.posX[ healthBarSlots[1] ] = posX[i] + -12;
			SpritePool.posY[ healthBarSlots[0] ] = SpritePool.posY[ healthBarSlots[1] ] = posY[i] + -16 + monsterStats[ monsterType[i] * 23 + 13 ];
			
			w = (int)(health[i] * 20 / maxHealth[i]);
			
			if(health[i] > 0 && w == 0)
				w = 1;
			
			SpritePool.setCrop(healthBarSlots[1], 0, 0, w, 3);
			
			SpritePool.draw(healthBarSlots[0]);
			SpritePool.draw(healthBarSlots[1]);
		}
	}
	/**
	 * Returns 0 when the buffer is too short, -1 on a bad record or any exception, otherwise the
	 * size read. Each valid record spawns a monster at its route's entry and then overwrites its
	 * fields; records with a type outside 0 to 14 or a route outside 0 to 2 are skipped.
	 */
	public int loadState(byte[] in, int ofs){
		if( in.length < ofs + 4){
			return 0;
		}
		
		int size = BinXmlIo.readInt(in, ofs);
		int type, route;
		
		ofs += 4;
		
		if( in.length < ofs + size){
			return 0;
		}
		
		try{
			int count = (size - 4) / 34;
			
			for(int i=0;i<count;i++){
				// Type and route are read as signed bytes.
				type = in[ofs]; ofs++;
				route = in[ofs]; ofs++;
				
				if(type < 0 || type >= 15 || route < 0 || route >= 3){
					// Skips the record's eight 4-byte fields.
					ofs += 32;
					continue;
				}
				
				// With all slots taken this returns -1 and the next array write throws, which the
				// catch turns into a return of -1.
				int mon = spawnMonster(type, route);
								
				sellValue[mon] = BinXmlIo.readInt(in, ofs);
				ofs += 4;
				posX[mon] = BinXmlIo.readFloat(in, ofs);
				ofs += 4;
				posY[mon] = BinXmlIo.readFloat(in, ofs);
				ofs += 4;
				health[mon] = BinXmlIo.readFloat(in, ofs);
				ofs += 4;
				maxHealth[mon] = BinXmlIo.readFloat(in, ofs);
				ofs += 4;
				stunTimer[mon] = BinXmlIo.readFloat(in, ofs);
				ofs += 4;
				stagger[mon] = BinXmlIo.readFloat(in, ofs);
				ofs += 4;
				freezeTimer[mon] = BinXmlIo.readFloat(in, ofs);
				ofs += 4;
				
				// A position outside 0 to 1196 by 0 to 780 or a sellValue outside 0 to 100000
				// discards every monster, including those loaded before, and fails.
				if( 	posX[mon] > 1196 || posX[mon] < 0 || 
						posY[mon] > 780  || posY[mon] < 0 ||
						sellValue[mon] < 0 || sellValue[mon] > 100000
						){
					
					removeAll();
					return -1;
				}
				
				// Ground: the target becomes the cell under the saved position with 0 px left, so
				// the next update picks the next cell from there. Air: update recomputes
				// segmentProgress anyway.
				switch( monsterStats[ monsterType[mon] * 23 + 6] ){
				case 1:
					pathTile[mon] = ((int)posX[mon] / 52) % LevelMap.MAP_W + ((int)posY[mon] / 52) * LevelMap.MAP_W;
					segmentProgress[mon] = 0f;
					break;
					
				case 2:
					segmentProgress[mon] = 1.0f; 
					break;
				}									
				
				if(health[mon] <= 0)
					fadeTimer[mon] = 0.5f;
				
				// Runs a full update for all monsters after each record, which for a monster that
				// is neither frozen nor stunned places its sprites at the loaded position.
				update(0.01f);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return -1;
		}
		
		return size;
	}
}
