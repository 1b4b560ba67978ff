/*
 * Keeps every tower on the level grid, and the projectiles those towers fire, in parallel arrays:
 * tower data is indexed by cell and projectile data by one of 256 slots. Each frame update first
 * picks a target for each tower. Special tower types then act on their own cells, while the others
 * aim and fire through spawnProjectile. The pass also works out the damage lent by neighbouring
 * towers and places the link sprites, and updateProjectiles moves the shots and hands damage to
 * MonsterManager through hitTarget. Stats come from rows of 39 values per type in AnimationTimes,
 * and sprites are copied from groups of seven templates per type, so loadSprites must run before
 * any tower is placed. saveState and loadState store the towers as five bytes each.
 */
package game.mythdefense;

import android.graphics.Canvas;

import game.engine.BinXmlIo;
import game.engine.GameState;
import game.engine.MathUtils;
import game.engine.SpriteManager;
import game.engine.SpritePool;

public class UnitManager {
  /**
   * The single shared manager. createInstance sets it, and other classes and the anonymous
   * build-effect task reach tower data through it.
   */
  public static UnitManager instance;
  /**
   * Counts renderProjectiles calls and wraps to 0 past 10000000. Sprite frames and the sine pulses
   * of links and totems use it as a phase.
   */
  public static int tick;
  /**
   * When false, update skips updateProjectiles and spawnProjectile returns -1, so no shots exist.
   * Continuous-damage towers still hit directly through hitTarget.
   */
  public static boolean effectsEnabled = true;
  /**
   * firstCell and endCell bound the occupied cells as [firstCell, endCell). Placing a tower only
   * widens them, and reset and clear empty the range by setting 345 and 0.
   */
  private static int firstCell = LevelMap.MAP_CELLS;
  private static int endCell;
  /**
   * One past the highest slot spawnProjectile has used since clear, which sets it to 1.
   * updateProjectiles scans only slots below it, and only spawnProjectile raises it.
   */
  private static int projectileLimit;
  // offsets of the eight neighbour cells on the 23-column grid
  private static final int[] NEIGHBOR_OFFSETS = {-24, -23, -22, -1, 1, 22, 23, 24};

  /**
   * placeTower raises it and removeTower lowers it, so it matches the number of cells whose
   * towerType is not -1. getSaveSize depends on that match.
   */
  public int towerCount = 0;
  /**
   * -1 marks an empty cell. Every other per-cell array is meaningful only where this is not -1.
   */
  public int[] towerType = new int[LevelMap.MAP_CELLS];
  public int[] towerGem = new int[LevelMap.MAP_CELLS];
  /**
   * Types 21 and 23 count down on each monster they act on, and at zero the tower goes. The
   * upgrade bonus can add to it, and saveState stores it.
   */
  public int[] charges = new int[LevelMap.MAP_CELLS];
  private byte[] cellState = new byte[1384];
  /**
   * Per-tower stats are rebuilt by updateStats from the type row, then upgrades, then the gem.
   */
  public float[] range = new float[LevelMap.MAP_CELLS];
  public float[] damage = new float[LevelMap.MAP_CELLS];
  public float[] reloadTime = new float[LevelMap.MAP_CELLS];
  public float[] effectStrength = new float[LevelMap.MAP_CELLS];
  public float[] stunChance = new float[LevelMap.MAP_CELLS];
  /**
   * Lowered by dt each update. A tower may fire once it is at or below 0, and firing sets it back
   * to reloadTime.
   */
  public float[] cooldown = new float[LevelMap.MAP_CELLS];
  /**
   * In degrees, kept between 0 and 360 by the wrap in update.
   */
  public float[] turretAngle = new float[LevelMap.MAP_CELLS];
  public float[] sellValue = new float[LevelMap.MAP_CELLS];
  public int[] maxCharges = new int[LevelMap.MAP_CELLS];
  /**
   * Index of the chosen monster from findTargets, or -1 when nothing is in range.
   */
  public int[] target = new int[LevelMap.MAP_CELLS];
  public float[] targetAngle = new float[LevelMap.MAP_CELLS];
  /**
   * Holds the squared distance while findTargets searches and the plain distance once it finishes.
   */
  public float[] targetDistance = new float[LevelMap.MAP_CELLS];
  /**
   * Live projectiles owned by the cell. spawnProjectile raises it and a finishing projectile
   * lowers it. Beam towers fire only while it is zero.
   */
  public int[] projectileCount = new int[LevelMap.MAP_CELLS];
  /**
   * The cell this idle tower lends its damage to, or -1. update clears it for every tower and then
   * sets it in the link search, and render uses it to decide whether the link sprite shows.
   */
  public int[] supportedTower = new int[LevelMap.MAP_CELLS];
  /**
   * Sum of the damage lent by idle neighbours, added in hitTarget. Type 23 keeps a 0 to 1 pulse
   * here instead, which lifts its glow when drawn.
   */
  public float[] bonusDamage = new float[LevelMap.MAP_CELLS];
  /**
   * -1 while alive. A positive value counts down in update, and the tower is removed when it
   * reaches zero. While positive, render skips the tower and the totem draws its fading glow.
   */
  public float[] dyingTimer = new float[LevelMap.MAP_CELLS];
  /**
   * Seconds since the fire sound last played. Together with shotCounter it throttles how often
   * shots make a sound.
   */
  public float[] soundTimer = new float[LevelMap.MAP_CELLS];
  public int[] shotCounter = new int[LevelMap.MAP_CELLS];
  public int[] baseSprite = new int[LevelMap.MAP_CELLS];
  public int[] turretSprite = new int[LevelMap.MAP_CELLS];
  public int[] topSprite = new int[LevelMap.MAP_CELLS];
  public int[] linkSprite = new int[LevelMap.MAP_CELLS];
  /**
   * Particle slot for a continuous-fire tower's effect, or -1.
   */
  public int[] emitter = new int[LevelMap.MAP_CELLS];
  public float[] centerX = new float[LevelMap.MAP_CELLS];
  public float[] centerY = new float[LevelMap.MAP_CELLS];
  /**
   * Type 23 sets this to a flying monster's height stat and eases it back to 0. While it is
   * non-zero, its effect is drawn in the overlay pass.
   */
  public float[] heightOffset = new float[LevelMap.MAP_CELLS];
  /**
   * 1 draws the turret in a first pass under all rows and sets the sell value to zero.
   */
  public int[] layer = new int[LevelMap.MAP_CELLS];
  /**
   * A slot is free when projSprite holds -1. All proj arrays share the same slot index.
   */
  public int[] projSprite = new int[256];
  public int[] projTrail = new int[256];
  public int[] projOwner = new int[256];
  public int[] projTarget = new int[256];
  public int[] projEmitter = new int[256];
  /**
   * False once the shot has hit, while its hit animation plays.
   */
  public boolean[] projActive = new boolean[256];
  /**
   * A negative value is a launch delay during which the shot stays hidden. For the shock ring it
   * is the growth fraction from 0 to 1, and for beams it is the age in seconds.
   */
  public float[] projTime = new float[256];
  public int[] projBounce = new int[256];
  public int[] projMaxBounces = new int[256];
  /**
   * One byte per bounce, naming the monsters already hit so a bounce does not return to them.
   */
  public int[] projHitMask = new int[256];
  public float[] projStartLift = new float[256];
  /**
   * Multiplies flight speed. It eases back to 1 by dt per second.
   */
  public float[] projSpeedScale = new float[256];
  public float[] projX = new float[256];
  public float[] projY = new float[256];
  /**
   * Vertical offset of a lobbed shot's sprite, never above 0.
   */
  public float[] projArc = new float[256];
  public float[] projCurveX = new float[256];
  public float[] projCurveY = new float[256];
  /**
   * Weight of the sideways direction in a curving shot. It decays to 0, after which the shot flies
   * straight.
   */
  public float[] projCurve = new float[256];
  /**
   * Sprite ids from parseSprites. Indexes are type*7 plus 0 base, 1 turret, 2 top, 3 projectile, 4
   * hit, 5 link and 6 trail, going by their use here. Entry 175 is the build effect and 176 the
   * gem icon.
   */
  private int[] spriteTemplates = null;
  private int frameParity = 0;
  /**
   * Scratch space for the link search: which of the eight neighbours lent damage this frame.
   */
  private int[] neighborBuffer = new int[8];
  /**
   * When false, render draws towers but no monsters.
   */
  boolean drawMonsters = true;

  /**
   * Scales one stat of a freshly rebuilt tower by its upgrade level. The switch maps the type to
   * an upgrade index and a stat, and types 21 and 23 gain charges instead. updateStats calls it
   * after loading base values, so the bonus never compounds.
   */
  private void applyUpgradeBonus(int cell) {
    float[] stat;
    int upgrade;
    switch (towerType[cell]) {
      case 0:
      case 1:
      case 2:
        stat = this.damage;
        upgrade = 5;
        break;
      case 3:
      case 4:
        stat = this.damage;
        upgrade = 7;
        break;
      case 5:
      case 6:
      case 14:
      case 15:
      case 16:
        stat = this.damage;
        upgrade = 8;
        break;
      case 7:
      case 8:
      case 9:
      case 24:
        stat = this.damage;
        upgrade = 10;
        break;
      case 10:
      case 11:
        stat = this.damage;
        upgrade = 6;
        break;
      case 12:
      case 13:
        stat = this.damage;
        upgrade = 9;
        break;
      case 17:
      case 18:
      case 19:
      case 20:
        stat = this.effectStrength;
        upgrade = 11;
        break;
      case 21:
        charges[cell] += UpgradeTable.savedBytes[12] * UpgradeTable.rewardTable[61];
        upgrade = -1;
        stat = null;
        break;
      case 22:
        stat = this.damage;
        upgrade = 13;
        break;
      case 23:
        charges[cell] += UpgradeTable.savedBytes[14] * UpgradeTable.rewardTable[71];
        upgrade = -1;
        stat = null;
        break;
      default:
        upgrade = -1;
        stat = null;
        break;
    }
    if (stat != null) {
      // rewardTable has five entries per upgrade, with the percentage per level at offset 1. For
      // example, level 3 at 10 percent multiplies the stat by 3 * 0.1 + 1 = 1.3.
      float percent = UpgradeTable.rewardTable[upgrade * 5 + 1];
      stat[cell] *= UpgradeTable.savedBytes[upgrade] * (percent * 0.01F) + 1.0F;
    }
  }

  /**
   * reset is needed because Java fills towerType with 0, which would read as type-0 towers in
   * every cell.
   */
  public static void createInstance() {
    instance = new UnitManager();
    instance.reset();
  }

  /**
   * For each tower between firstCell and endCell, picks the monster with the smallest pathDistance
   * among those that are alive, not frozen, inside the range circle, and whose movement bits match
   * the tower's mask. target is -1 when none qualifies.
   */
  private void findTargets() {
    for (int cell = firstCell; cell < endCell; cell++) {
      if (towerType[cell] != -1) {
        float reach = range[cell];
        float negReach = -reach;
        float reachSq = reach * reach;
        float x = centerX[cell];
        float y = centerY[cell];
        // Bitmask from offset 2 of the type row. It is ANDed with offset 6 of the monster's stat
        // row, so a tower only sees the movement kinds it can hit.
        int targetMask = AnimationTimes.rawTimes[towerType[cell] * 39 + 2];
        target[cell] = -1;
        // Starts far above any path distance, so the first qualifying monster always wins.
        float best = 1E07F;
        for (int m = 0; m < MonsterManager.instance.monsterCount; m++) {
          MonsterManager monsters = MonsterManager.instance;
          if (monsters.monsterType[m] != -1 && !(monsters.health[m] <= 0.0F) && !(monsters.freezeTimer[m] > 0.0F)
              && (MonsterManager.monsterStats[monsters.monsterType[m] * 23 + 6] & targetMask) != 0) {
            float dx = x - monsters.posX[m];
            // A cheap box test comes before the square. For example, with range 100 a monster at
            // dx 60 and dy 90 passes the box, but 3600 + 8100 = 11700 is over 10000, so it is
            // rejected.
            if (!(dx > reach) && !(dx < negReach)) {
              float dy = y - monsters.posY[m];
              if (!(dy > reach) && !(dy < negReach)) {
                float distSq = dx * dx + dy * dy;
                if (!(distSq > reachSq)) {
                  if (monsters.pathDistance[m] < best) {
                    best = monsters.pathDistance[m];
                    target[cell] = m;
                    targetDistance[cell] = distSq;
                  }
                }
              }
            }
          }
        }
        if (target[cell] != -1) {
          // Only the winner's squared distance gets a square root, taken once after the loop.
          targetDistance[cell] = (float) Math.sqrt(targetDistance[cell]);
        }
      }
    }
  }

  /**
   * Releases every template sprite, so it must follow a successful loadSprites. The array itself
   * stays in place.
   */
  public void releaseTemplates() {
    for (int i = 0; i < spriteTemplates.length; i++) {
      SpritePool.release(spriteTemplates[i]);
    }
  }

  /**
   * Marks every cell empty and every projectile slot free by writing -1. Unlike clear, it releases
   * no sprites or particle slots, so it fits a fresh instance.
   */
  public void reset() {
    for (int i = 0; i < LevelMap.MAP_CELLS; i++) {
      towerType[i] = -1;
      towerGem[i] = -1;
      range[i] = 0.0F;
      projectileCount[i] = 0;
      supportedTower[i] = -1;
      bonusDamage[i] = 0.0F;
      emitter[i] = -1;
      sellValue[i] = 0.0F;
      cellState[i * 4 + 3] = 0;
      layer[i] = 0;
      heightOffset[i] = 0.0F;
    }
    for (int i = 0; i < 256; i++) {
      projSprite[i] = -1;
      projTrail[i] = -1;
      projEmitter[i] = -1;
      projCurve[i] = 0.0F;
      projCurveY[i] = 0.0F;
      projCurveX[i] = 0.0F;
    }
    firstCell = LevelMap.MAP_CELLS;
    endCell = 0;
    tick = 0;
  }

  public void loadSprites() {
    // Picks the simple or full sprite tree from the player's progress setting.
    String prefix = GameManager.menu.getProgress().simpleMode ? "xml/levels/twrsprites_simple." : "xml/levels/twrsprites.";
    try {
      spriteTemplates = SpriteManager.parseSprites(prefix + "tree");
    } catch (Exception e) {
      // On failure the exception is printed and spriteTemplates keeps its earlier value, which is
      // null on a first load.
      e.printStackTrace();
    }
  }

  /**
   * Tears down a level. removeTower returns at once for empty cells and otherwise frees sprites,
   * gem and emitter and lowers towerCount. Then every projectile sprite, trail and emitter is
   * released.
   */
  public void clear() {
    for (int i = 0; i < LevelMap.MAP_CELLS; i++) {
      removeTower(i);
    }
    for (int i = 0; i < 256; i++) {
      if (projSprite[i] != -1) {
        SpritePool.release(projSprite[i]);
      }
      if (projEmitter[i] != -1) {
        ParticlePool.instance.clearSlot(projEmitter[i]);
        projEmitter[i] = -1;
      }
      if (projTrail[i] != -1) {
        SpritePool.release(projTrail[i]);
      }
      projSprite[i] = -1;
      projTrail[i] = -1;
    }
    firstCell = LevelMap.MAP_CELLS;
    endCell = 0;
    projectileLimit = 1;
  }

  /**
   * Builds a tower in a cell and returns the cell, replacing any tower already there. Stats are
   * computed before sprites are copied, and the sprites are placed from the cell's pixel corner
   * plus per-type offsets in the stat row.
   */
  public int placeTower(int type, int cell) {
    if (towerType[cell] != -1) {
      removeTower(cell);
    }
    // Only widens the scan range. Removing towers never shrinks it until clear or reset.
    if (cell < firstCell) {
      firstCell = cell;
    }
    if (cell >= endCell) {
      endCell = cell + 1;
    }
    towerType[cell] = type;
    towerGem[cell] = -1;
    target[cell] = -1;
    // A random starting angle keeps new turrets from all facing the same way.
    turretAngle[cell] = (float) Math.random() * 360.0F;
    int stats = type * 39;
    // updateStats needs towerType set and the gem reset to -1 first, so new towers start without
    // gem bonuses.
    updateStats(cell);
    int sprites = type * 7;
    baseSprite[cell] = SpritePool.copy(spriteTemplates[sprites + 0]);
    turretSprite[cell] = SpritePool.copy(spriteTemplates[sprites + 1]);
    topSprite[cell] = SpritePool.copy(spriteTemplates[sprites + 2]);
    linkSprite[cell] = SpritePool.copy(spriteTemplates[sprites + 5]);
    // Cells are 52 pixels square. On the 23-column grid the neighbour offsets assume, cell 50 is
    // column 4 and row 2, which gives a corner at (208, 104) and a centre at (234, 130).
    int left = cell % LevelMap.MAP_W * 52;
    centerX[cell] = left + 26;
    int top = cell / LevelMap.MAP_W * 52;
    centerY[cell] = top + 26;
    if (baseSprite[cell] != -1) {
      SpritePool.posX[baseSprite[cell]] = AnimationTimes.rawTimes[stats + 31] + left;
      SpritePool.posY[baseSprite[cell]] = AnimationTimes.rawTimes[stats + 32] + top;
    }
    if (turretSprite[cell] != -1) {
      SpritePool.posX[turretSprite[cell]] = AnimationTimes.rawTimes[stats + 33] + left;
      SpritePool.posY[turretSprite[cell]] = AnimationTimes.rawTimes[stats + 34] + top;
    }
    if (topSprite[cell] != -1) {
      SpritePool.posX[topSprite[cell]] = left + AnimationTimes.rawTimes[stats + 35];
      SpritePool.posY[topSprite[cell]] = top + AnimationTimes.rawTimes[stats + 36];
    }
    if (linkSprite[cell] != -1) {
      SpritePool.posX[linkSprite[cell]] = centerX[cell];
      SpritePool.posY[linkSprite[cell]] = centerY[cell] + AnimationTimes.rawTimes[stats + 37];
    }
    // Mode 1 turrets rotate and start on a random frame, mode 3 loops an animation from placement,
    // and mode 2 plays its animation when firing in update.
    int aimMode = AnimationTimes.rawTimes[stats + 22];
    if (aimMode != 1) {
      if (aimMode == 3) {
        SpritePool.playAnimation(turretSprite[cell], AnimationTimes.rawTimes[stats + 23], 0, AnimationTimes.rawTimes[stats + 24], 0, -1);
      }
    } else if (turretSprite[cell] != -1) {
      int frames = SpritePool.getFrameCount(turretSprite[cell]);
      SpritePool.setFrame(turretSprite[cell], MathUtils.randomInt(frames));
    }
    sellValue[cell] = computeValue(type);
    // The sell value is the whole upgrade chain's price times 0.5 plus the upgrade level's
    // percentage. At level 0 a chain costing 100 sells for 50.
    sellValue[cell] *= UpgradeTable.savedBytes[21] * UpgradeTable.rewardTable[106] * 0.01F + 0.5F;
    dyingTimer[cell] = -1.0F;
    soundTimer[cell] = 1.0F;
    shotCounter[cell] = 4;
    layer[cell] = AnimationTimes.rawTimes[stats + 38];
    if (layer[cell] == 1) {
      sellValue[cell] = 0.0F;
    }
    heightOffset[cell] = 0.0F;
    towerCount++;
    return cell;
  }

  /**
   * The gem is stored before updateStats, which rebuilds from the table so gem multipliers never
   * stack on each other.
   */
  public void setGem(int cell, int gem) {
    towerGem[cell] = gem;
    updateStats(cell);
  }

  // sums the price of the tower and of every tower it was upgraded from
  private int computeValue(int type) {
    int total = AnimationTimes.rawTimes[type * 39 + 10];
    // Walks the chain through offset 21 until -1. For example, a type priced 30 whose predecessor
    // is priced 20 with no further link totals 50.
    for (int previous = AnimationTimes.rawTimes[type * 39 + 21]; previous != -1; previous = AnimationTimes.rawTimes[previous * 39 + 21]) {
      total += AnimationTimes.rawTimes[previous * 39 + 10];
    }
    return total;
  }

  /**
   * After 0.3 seconds on the renderer's schedule, moves the shared build-effect template to the
   * tower and keys three animation channels from time 0 to 0.7. update advances that template, and
   * render draws it while its channel 1 runs. Because a single template is used, a newer build
   * restarts the effect at the newer tower.
   */
  public void playBuildEffect(final int cell) {
    GameManager.renderer.schedule(this, new Runnable() {
      @Override
      public void run() {
        int sprite = UnitManager.this.spriteTemplates[175];
        SpritePool.posX[sprite] = UnitManager.this.centerX[cell];
        SpritePool.posY[sprite] = UnitManager.this.centerY[cell] + AnimationTimes.rawTimes[UnitManager.this.towerType[cell] * 39 + 37];
        SpritePool.setAnimation(sprite, 2, 0.0F, 0, 0.0F, 0.0F, 0.0F, 0.0F, false);
        SpritePool.setAnimation(sprite, 2, 0.7F, 0, 360.0F, 0.0F, 0.0F, 0.0F, false);
        SpritePool.setAnimation(sprite, 1, 0.0F, 3, 0.0F, 0.0F, 0.0F, 0.0F, false);
        SpritePool.setAnimation(sprite, 1, 0.7F, 3, 2.2F, 2.2F, 0.0F, 0.0F, false);
        SpritePool.setAnimation(sprite, 3, 0.0F, 0, 1.0F, 1.0F, 1.0F, 1.0F, false);
        SpritePool.setAnimation(sprite, 3, 0.7F, 2, 1.0F, 1.0F, 1.0F, 0.0F, false);
        SpritePool.notifyChanged(sprite);
      }
    }, 0.3F);
  }

  /**
   * Advances each occupied slot below projectileLimit. Delayed shots stay hidden, and flying shots
   * steer at their target according to the tower's projectile kind. On impact a shot calls
   * hitTarget, may spawn a bounce and swaps to a hit animation, and a finished slot is freed with
   * its owner's count lowered.
   */
  private void updateProjectiles(float dt) {
    // Distance a shot may travel this frame: speed from offset 11, times speed scale, times dt.
    float step = 0.0F;
    for (int i = 0; i < projectileLimit; i++) {
      if (projSprite[i] != -1) {
        // A negative time is the launch delay set in update for mode-2 turrets. The shot stays
        // hidden until the delay has run out.
        if (projTime[i] < 0.0F) {
          projTime[i] += dt;
          SpritePool.visible[projSprite[i]] = false;
          if (projTrail[i] != -1) {
            SpritePool.visible[projTrail[i]] = false;
          }
        } else {
          SpritePool.visible[projSprite[i]] = true;
          // The shot ends when its monster slot is empty or its owner was removed, since
          // removeTower sets projOwner to -1.
          boolean finished = !(MonsterManager.instance.monsterType[projTarget[i]] != -1 && projOwner[i] != -1);
          if (!finished) {
            int stats = towerType[projOwner[i]] * 39;
            int hitTemplate;
            if (instance.towerType[projOwner[i]] != -1) {
              step = projSpeedScale[i] * AnimationTimes.rawTimes[stats + 11] * dt;
              // Eases the scale towards 1 by dt and snaps it once within dt. A bounce starting at
              // 0.4 with dt 0.1 reaches 1 after six frames.
              if (projSpeedScale[i] != 1.0F) {
                if (projSpeedScale[i] > 1.0F) {
                  projSpeedScale[i] -= dt;
                }
                if (projSpeedScale[i] < 1.0F) {
                  projSpeedScale[i] += dt;
                }
                if (Math.abs(projSpeedScale[i] - 1.0F) <= dt) {
                  projSpeedScale[i] = 1.0F;
                }
              }
              // Template 4 of the owner type is the hit animation. -1 means the shot just
              // vanishes.
              hitTemplate = spriteTemplates[towerType[projOwner[i]] * 7 + 4];
            } else {
              finished = true;
              hitTemplate = -1;
            }
            if (!finished && projActive[i]) {
              MonsterManager monsters = MonsterManager.instance;
              float dirX = monsters.posX[projTarget[i]] - projX[i];
              // The aim point is raised by the monster's height stat at offset 13, so shots meet
              // the body rather than the ground point.
              float dirY = monsters.posY[projTarget[i]]
                  + MonsterManager.monsterStats[MonsterManager.instance.monsterType[projTarget[i]] * 23 + 13] - projY[i];
              float dist = (float) Math.sqrt(dirX * dirX + dirY * dirY);
              // Guards the division when the shot sits exactly on the target, leaving the raw zero
              // vector.
              if (dist > 0.0F) {
                dirX /= dist;
                dirY /= dist;
              }
              int kindIndex = stats + 13;
              int kind = AnimationTimes.rawTimes[kindIndex];
              handling: {
                // Kinds 0, 1, 3 and 6 fall through to the moving-shot code below this block. Beams
                // (4) and rings (5) are handled here and break out, and any other kind skips
                // movement.
                if (kind != 0 && kind != 1 && kind != 3) {
                  if (kind == 4) {
                    // beam: stretched between tower and target
                    finished |= MonsterManager.instance.health[projTarget[i]] <= 0.0F;
                    if (!finished) {
                      int sprite = projSprite[i];
                      // Stretches the beam so the part between its pivots spans the distance. For
                      // width 64 and pivot 8, the middle is 48 wide, and a distance of 96 gives
                      // 64/48 * 96/64 = 2.0.
                      SpritePool.scaleX[sprite] = SpritePool.width[sprite] / (SpritePool.width[sprite] - SpritePool.pivotX[sprite] * 2.0F)
                          * (dist / SpritePool.width[sprite]);
                      // The beam ends as soon as its tower picks a different target.
                      finished |= instance.target[projOwner[i]] != projTarget[i];
                      SpritePool.visible[projSprite[i]] = true;
                      SpritePool.setFrame(projSprite[i], tick + i);
                      // A reloading beam lives 0.3 seconds and hits once, at time 0, with full
                      // damage. A continuous beam hits every frame with dt as the rate and lasts
                      // until its target dies or changes.
                      if (reloadTime[projOwner[i]] != 0.0F) {
                        finished |= projTime[i] > 0.3F;
                      }
                      if (!finished) {
                        if (reloadTime[projOwner[i]] != 0.0F) {
                          if (projTime[i] == 0.0F) {
                            hitTarget(projOwner[i], projTarget[i], 1.0F, 1.0F);
                          }
                        } else {
                          hitTarget(projOwner[i], projTarget[i], dt, 1.0F);
                        }
                      }
                      projTime[i] += dt;
                    }
                    break handling;
                  }
                  if (kind == 5) {
                    // expanding shock wave
                    projTime[i] = projTime[i] + AnimationTimes.rawTimes[50] * dt / instance.range[projOwner[i]];
                    if (projTime[i] > 1.0F && projOwner[i] != -1) {
                      hitTarget(projOwner[i], -1, 1.0F, 1.0F);
                      finished = true;
                    } else {
                      int sprite = projSprite[i];
                      // The ring's width is 2.8 times range times time, flattened to 0.866
                      // vertically.
                      SpritePool.scaleX[sprite] = projTime[i] * 2.8F * instance.range[projOwner[i]] / SpritePool.width[sprite];
                      SpritePool.scaleY[sprite] = SpritePool.scaleX[sprite] * 0.866F;
                      // Alpha is 8t(1-t), clamped to 1. It is 1 at t 0.5, where 2 is clamped, and
                      // 0.72 at t 0.9, so the ring fades near the end.
                      SpritePool.alpha[sprite] = projTime[i] * 8.0F * (1.0F - projTime[i]);
                      if (SpritePool.alpha[sprite] > 1.0F) {
                        SpritePool.alpha[sprite] = 1.0F;
                      }
                      SpritePool.blendMode[projSprite[i]] = 1;
                      SpritePool.notifyChanged(projSprite[i]);
                    }
                    break handling;
                  }
                  if (kind != 6) {
                    break handling;
                  }
                }
                // Impact happens when this frame's step would reach the target. The damage factor
                // falls with bounces: 1, then 1/2, then 1/3.
                if (dist <= step && !finished && projActive[i]) {
                  int hitMonster = projTarget[i];
                  hitTarget(projOwner[i], projTarget[i], 1.0F, 1.0F / (projBounce[i] + 1.0F));
                  // Knockback is 1.1 * damage^0.18 - 0.5, capped at 3. Damage 100 gives about 1.1
                  // * 2.29 - 0.5 = 2.02 along the flight direction.
                  float push = (float) Math.pow(this.damage[projOwner[i]], 0.18) * 1.1F - 0.5F;
                  float knock = 3.0F;
                  if (!(push > 3.0F)) {
                    knock = push;
                  }
                  // Each monster has an x and y pair in offsets, which is overwritten rather than
                  // added to.
                  float[] knockback = MonsterManager.instance.offsets;
                  knockback[hitMonster * 2 + 0] = dirX * knock;
                  knockback[hitMonster * 2 + 1] = knock * dirY;
                  // The flight emitter is released at impact. A bounce gets a new one from
                  // spawnProjectile.
                  if (projEmitter[i] != -1) {
                    ParticlePool.instance.releaseSlot(projEmitter[i]);
                    projEmitter[i] = -1;
                  }
                  // 8100 below is 90 squared, so bounces only reach monsters within 90 pixels of
                  // the impact point.
                  if (projMaxBounces[i] > projBounce[i]) {
                    // look for the nearest monster not hit yet to bounce to
                    float bestDist = 1E07F;
                    int next = -1;
                    for (int m = 0; m < MonsterManager.instance.monsterCount; m++) {
                      MonsterManager candidates = MonsterManager.instance;
                      if (candidates.monsterType[m] != -1 && !(candidates.health[m] <= 0.0F) && m != projTarget[i]) {
                        boolean alreadyHit = false;
                        for (int b = 0; b < projBounce[i]; b++) {
                          // Checks the byte of each earlier bounce against the candidate index.
                          if ((projHitMask[i] >> b * 8 & 0xff) == m) {
                            alreadyHit = true;
                            break;
                          }
                        }
                        if (!alreadyHit) {
                          dirX = projX[i] - candidates.posX[m];
                          dirY = projY[i] - candidates.posY[m];
                          float distSq = dirX * dirX + dirY * dirY;
                          if (distSq <= 8100.0F && distSq < bestDist) {
                            next = m;
                            bestDist = distSq;
                          }
                        }
                      }
                    }
                    if (next != -1) {
                      projBounce[i]++;
                      // Records the monster just hit in the byte before the new bounce count.
                      // Bounce 1 uses bits 0-7 and bounce 2 uses bits 8-15. The loop above reads
                      // back only the bytes written so far to skip monsters already hit.
                      int mask = projHitMask[i] | (projTarget[i] & 0xff) << (projBounce[i] - 1) * 8;
                      int spawned = spawnProjectile(projOwner[i], next, projBounce[i], SpritePool.posX[projSprite[i]],
                          SpritePool.posY[projSprite[i]], mask);
                      if (spawned != -1) {
                        // A bounce starts slowly, at 0.4 speed, and eases up to full.
                        projSpeedScale[spawned] = 0.4F;
                      }
                    }
                  }
                  // The shot's sprite becomes a copy of the hit animation, and projActive goes
                  // false. The continue skips the release below, and later frames only run the
                  // animation until it stops.
                  if (hitTemplate != -1) {
                    SpritePool.release(projSprite[i]);
                    projActive[i] = false;
                    projSprite[i] = SpritePool.copy(hitTemplate);
                    SpritePool.posX[projSprite[i]] = projX[i];
                    SpritePool.posY[projSprite[i]] = projY[i];
                    SpritePool.notifyChanged(projSprite[i]);
                    SpritePool.playAnimation(projSprite[i], 1, 1, 20.0F, 0, -1);
                    continue;
                  }
                  finished = true;
                }
                if (!finished) {
                  projTime[i] += dt;
                  if (AnimationTimes.rawTimes[kindIndex] == 1) {
                    // lobbed projectile: arc height from the distance still to fly
                    MonsterManager current = MonsterManager.instance;
                    float startDx = centerX[projOwner[i]] - current.posX[projTarget[i]];
                    float startDy = centerY[projOwner[i]] - current.posY[projTarget[i]] + AnimationTimes.rawTimes[stats + 37]
                        - MonsterManager.monsterStats[MonsterManager.instance.monsterType[projTarget[i]] * 23 + 13];
                    float total = (float) Math.sqrt(startDx * startDx + startDy * startDy);
                    float remaining = dist - step;
                    // Arc height is -2r(1 - r/total), where r is the distance still to fly and
                    // total the launch distance. With total 200 and r 100 this gives -100, and it
                    // is 0 at both ends.
                    projArc[i] = remaining * -2.0F * (1.0F - remaining / total);
                    // r can exceed total when the target moves away, which would make the arc
                    // positive, so it is clamped to 0.
                    if (projArc[i] > 0.0F) {
                      projArc[i] = 0.0F;
                    }
                  }
                  float absY = Math.abs(dirY);
                  int speedIndex = stats + 11;
                  // The shot shows only once the distance flown, with its vertical part shortened
                  // by 0.866, reaches offset 14. This hides it inside the turret at launch.
                  SpritePool.visible[projSprite[i]] = AnimationTimes.rawTimes[speedIndex] * projTime[i] * (1.0F - absY + absY * 0.866F)
                      >= AnimationTimes.rawTimes[stats + 14];
                  float curve = projCurve[i];
                  // Mixes the sideways vector into the heading by the curve weight.
                  if (curve > 0.0F) {
                    float straight = 1.0F - curve;
                    projX[i] = projX[i] + (straight * dirX + projCurveX[i] * curve) * step;
                    projY[i] += (straight * dirY + projCurveY[i] * curve) * step;
                    // The weight decays with speed. At speed 200 and dt 0.05 it loses 0.15 per
                    // frame, so it straightens in about seven frames.
                    float decayed = curve - AnimationTimes.rawTimes[speedIndex] * dt * 0.015F;
                    if (decayed < 0.0F) {
                      decayed = 0.0F;
                    }
                    projCurve[i] = decayed;
                  } else {
                    projX[i] += dirX * step;
                    projY[i] += dirY * step;
                  }
                  SpritePool.posX[projSprite[i]] = projX[i];
                  SpritePool.posY[projSprite[i]] = projY[i] + projArc[i];
                  // Animation runs at 20 frames per second of flight.
                  SpritePool.setFrame(projSprite[i], (int) (projTime[i] * 20.0F));
                  if (projTrail[i] != -1) {
                    SpritePool.posX[projTrail[i]] = projX[i];
                    SpritePool.posY[projTrail[i]] = projY[i];
                    SpritePool.visible[projTrail[i]] = true;
                  }
                }
              }
              if (projEmitter[i] != -1) {
                // The flight emitter sits ahead of the sprite along the heading by offset 27.
                float offset = AnimationTimes.rawTimes[stats + 27];
                ParticlePool.instance.setSpawnPos(projEmitter[i], SpritePool.posX[projSprite[i]] + dirX * offset,
                    SpritePool.posY[projSprite[i]] + offset * dirY);
              }
              int currentKind = AnimationTimes.rawTimes[kindIndex];
              if (currentKind == 0 || currentKind == 4) {
                if (SpritePool.visible[projSprite[i]]) {
                  // acos gives 0 to 180 degrees and is mirrored for upward headings. A heading of
                  // (0, -1) gives 90, which becomes 270.
                  SpritePool.rotation[projSprite[i]] = (float) Math.acos(dirX) * 57.295776F;
                  if (dirY < 0.0F) {
                    SpritePool.rotation[projSprite[i]] = 360.0F - SpritePool.rotation[projSprite[i]];
                  }
                }
              }
            }
          }
          // Hit animations run until stopped, and only then is the slot finished.
          if (!projActive[i]) {
            if (!SpritePool.isAnimStopped(projSprite[i])) {
              SpritePool.advance(projSprite[i], dt);
              continue;
            }
            finished = true;
          }
          // Frees the slot and clears its bounce limit so a reuse starts fresh.
          if (finished) {
            SpritePool.release(projSprite[i]);
            SpritePool.release(projTrail[i]);
            if (projEmitter[i] != -1) {
              ParticlePool.instance.releaseSlot(projEmitter[i]);
              projEmitter[i] = -1;
            }
            projSprite[i] = -1;
            projMaxBounces[i] = 0;
            // A removed owner already had its count zeroed by removeTower, so the count is only
            // lowered while the owner is still set.
            if (projOwner[i] != -1) {
              projectileCount[projOwner[i]]--;
              projOwner[i] = -1;
            }
          } else {
            SpritePool.notifyChanged(projSprite[i]);
          }
        }
      }
    }
  }

  /**
   * Draws type 23's glow and aura from the shared templates 3 and 4, placed above the turret and
   * lifted by the pulse in bonusDamage and by heightOffset. Texture filtering is forced on and
   * restored afterwards.
   */
  private void drawTotemEffect(int cell) {
    if (towerType[cell] == 23) {
      boolean filter = GameState.textureFilter;
      GameState.textureFilter = true;
      int glow = spriteTemplates[towerType[cell] * 7 + 3];
      int aura = spriteTemplates[towerType[cell] * 7 + 4];
      SpritePool.posX[aura] = SpritePool.posX[glow] = SpritePool.posX[turretSprite[cell]];
      SpritePool.posY[aura] = SpritePool.posY[glow] = SpritePool.posY[turretSprite[cell]] - 10.0F - bonusDamage[cell] * 6.0F + heightOffset[cell];
      if (dyingTimer[cell] > 0.0F) {
        // Fade goes from 1 to 0 over the 0.5-second dying time, so the glow grows from 0.6 to 1.6
        // scale as it vanishes.
        float fade = dyingTimer[cell] / 0.5F;
        SpritePool.scaleX[glow] = SpritePool.scaleY[glow] = 1.6F - fade;
        SpritePool.alpha[glow] = fade;
        SpritePool.notifyChanged(glow);
        SpritePool.draw(glow);
      } else {
        SpritePool.rotation[aura] = MathUtils.sin(tick * 110) * 10.0F;
        int phase = (tick + cell * 9) * 100;
        // Cooldown is set to 0.3 on each hit, so both sprites swell briefly after a hit and settle
        // back at scale 1.
        SpritePool.scaleX[glow] = SpritePool.scaleY[glow] = cooldown[cell] * 1.0F + 1.0F;
        SpritePool.scaleX[aura] = SpritePool.scaleY[aura] = cooldown[cell] * 3.5F + 1.0F;
        SpritePool.alpha[glow] = 1.0F;
        // A flicker from sine products plus twice the cooldown. Negative results are clamped to 0.
        SpritePool.alpha[aura] = MathUtils.sin(phase * 10) * MathUtils.sin(phase * 5) + MathUtils.sin(phase * 2)
            + cooldown[cell] * 2.0F;
        if (SpritePool.alpha[aura] < 0.0F) {
          SpritePool.alpha[aura] = 0.0F;
        }
        SpritePool.notifyChanged(aura);
        SpritePool.notifyChanged(glow);
        SpritePool.draw(aura);
        SpritePool.draw(glow);
      }
      GameState.textureFilter = filter;
    }
  }

  /**
   * Four bytes for the length plus five per tower. Three towers need 19 bytes.
   */
  public int getSaveSize() {
    return towerCount * 5 + 4;
  }

  /**
   * Rebuilds a tower's stats in a fixed order: table values first, then upgrades, then gem. Every
   * call starts over, so nothing compounds.
   */
  public void updateStats(int cell) {
    int stats = towerType[cell] * 39;
    damage[cell] = AnimationTimes.rawTimes[stats + 0];
    range[cell] = AnimationTimes.rawTimes[stats + 1];
    // Reload, stun and effect read AnimationTimes.times, while damage, range and charges read
    // rawTimes at their offsets.
    reloadTime[cell] = AnimationTimes.times[stats + 12];
    stunChance[cell] = AnimationTimes.times[stats + 3];
    if (reloadTime[cell] != 0.0F) {
      // For reloading towers, the stun chance in the table is relative to the reload time.
      stunChance[cell] *= reloadTime[cell];
    }
    effectStrength[cell] = AnimationTimes.times[stats + 4];
    // Charges return to the table value here. loadState writes the saved charges after placing, so
    // they stick.
    charges[cell] = AnimationTimes.rawTimes[stats + 17];
    applyUpgradeBonus(cell);
    // The maximum is taken after the upgrade bonus, so upgraded charges count towards it.
    maxCharges[cell] = charges[cell];
    if (towerGem[cell] != -1) {
      int gem = towerGem[cell] * 7;
      // Gem percentages multiply the upgraded values. Damage 20 with a 1.3 upgrade and a 50
      // percent gem becomes 39, and reload is divided, so 1.0 with a 25 percent gem becomes 0.8.
      damage[cell] = damage[cell] * (SlotPanel.gemData[gem + 2] * 0.01F + 1.0F);
      reloadTime[cell] /= SlotPanel.gemData[gem + 3] * 0.01F + 1.0F;
      range[cell] *= SlotPanel.gemData[gem + 4] * 0.01F + 1.0F;
      stunChance[cell] *= SlotPanel.gemData[gem + 5] * 0.01F + 1.0F;
      effectStrength[cell] *= SlotPanel.gemData[gem + 6] * 0.01F + 1.0F;
    }
  }

  /**
   * removeTower clears the gem through SlotPanel.removeAt, so the gem id is kept first and placed
   * again through tryPlace on the new tower.
   */
  public void replaceTower(int cell, int type) {
    int gem = towerGem[cell];
    removeTower(cell);
    placeTower(type, cell);
    if (gem != -1) {
      SlotPanel.instance.tryPlace(cell, gem, false);
    }
  }

  /**
   * Does nothing on an empty cell. Shots of this tower lose their owner and end on the next
   * projectile update. The scan range stays as it was.
   */
  public void removeTower(int cell) {
    if (towerType[cell] == -1) {
      return;
    }
    if (towerGem[cell] != -1) {
      SlotPanel.instance.removeAt(cell);
      towerGem[cell] = -1;
    }
    towerType[cell] = -1;
    SpritePool.release(baseSprite[cell]);
    SpritePool.release(turretSprite[cell]);
    SpritePool.release(topSprite[cell]);
    SpritePool.release(linkSprite[cell]);
    if (emitter[cell] != -1) {
      ParticlePool.instance.clearSlot(emitter[cell]);
      emitter[cell] = -1;
    }
    for (int i = 0; i < 256; i++) {
      if (projSprite[i] != -1) {
        if (projOwner[i] == cell) {
          projOwner[i] = -1;
        }
      }
    }
    projectileCount[cell] = 0;
    supportedTower[cell] = -1;
    towerCount--;
  }

  /**
   * A monster of -1 is allowed for area hits centred on the tower, which the shock ring uses. Hits
   * on monsters already dead are skipped.
   */
  public void hitTarget(int cell, int monster, float dt, float factor) {
    if (monster != -1 && MonsterManager.instance.health[monster] <= 0.0F) {
      return;
    }
    int sound = AnimationTimes.rawTimes[towerType[cell] * 39 + 29];
    if (sound != -1) {
      MonsterManager monsters = MonsterManager.instance;
      // The shock ring hits with no monster, so its sound plays at the tower.
      SoundThrottle.instance.playAt(sound, monster != -1 ? monsters.posX[monster] : centerX[cell],
          monster != -1 ? monsters.posY[monster] : centerY[cell]);
    }
    // Lent damage is added before scaling. Damage 40, bonus 20 and factor 0.5 give 30.
    float amount = (damage[cell] + bonusDamage[cell]) * factor;
    int stats = towerType[cell] * 39;
    int areaIndex = stats + 8;
    // Offset 8 is 0 for a single-target hit. Otherwise it is the area size passed to damageInArea,
    // centred on the monster or, without one, on the tower.
    if (AnimationTimes.rawTimes[areaIndex] == 0) {
      if (monster != -1) {
        MonsterManager.instance.damageMonster(monster, amount, towerType[cell], AnimationTimes.rawTimes[stats + 7], AnimationTimes.times[stats + 5],
            AnimationTimes.times[stats + 6], effectStrength[cell], stunChance[cell], true, dt);
      }
    } else {
      float x = centerX[cell];
      float y = centerY[cell];
      if (monster != -1) {
        MonsterManager monsters = MonsterManager.instance;
        x = monsters.posX[monster];
        y = monsters.posY[monster];
      }
      MonsterManager.instance.damageInArea(x, y, AnimationTimes.rawTimes[areaIndex], AnimationTimes.times[stats + 9], amount, towerType[cell],
          AnimationTimes.rawTimes[stats + 7], AnimationTimes.times[stats + 5], AnimationTimes.times[stats + 6], effectStrength[cell],
          stunChance[cell], dt);
    }
  }

  /**
   * Runs in order: targets, dying timers, firing, link sprites, projectiles. The link sprites rely
   * on supportedTower being cleared in the first pass and set in the second.
   */
  public void update(float dt) {
    findTargets();
    frameParity = (frameParity + 1) % 2;
    for (int cell = firstCell; cell < endCell; cell++) {
      if (towerType[cell] != -1) {
        supportedTower[cell] = -1;
        if (dyingTimer[cell] > 0.0F) {
          dyingTimer[cell] -= dt;
          if (dyingTimer[cell] <= 0.0F) {
            // A tower removed here has towerType -1, so the later passes skip it.
            removeTower(cell);
          }
        }
      }
    }
    for (int cell = firstCell; cell < endCell; cell++) {
      if (towerType[cell] != -1) {
        cooldown[cell] -= dt;
        // Advances by GameManager.frameTime rather than dt. After 1.5 quiet seconds the counter
        // jumps to 10, so the next shot meets any count threshold up to 11 and plays its sound.
        soundTimer[cell] += GameManager.frameTime;
        if (soundTimer[cell] > 1.5F) {
          shotCounter[cell] = 10;
        }
        int stats = towerType[cell] * 39;
        // Types 21 and 23 return true and skip normal firing. Type 22 returns false and also runs
        // it.
        if (!updateSpecialTower(dt, cell)) {
          if (target[cell] != -1) {
            float dist = targetDistance[cell];
            int aimMode = AnimationTimes.rawTimes[stats + 22];
            // Stay -2 unless mode 1 computes a real heading. The continuous-fire emitter is placed
            // from them.
            float dirX = -2.0F;
            float dirY = -2.0F;
            float launchDelay = 0.0F;
            boolean ready;
            switch (aimMode) {
              case 1: {
                // rotating turret: turn towards the target, fire once aligned
                MonsterManager monsters = MonsterManager.instance;
                int aimed = target[cell];
                float dx = monsters.posX[aimed] - centerX[cell];
                float dy = monsters.posY[aimed] + MonsterManager.monsterStats[MonsterManager.instance.monsterType[aimed] * 23 + 13]
                    - centerY[cell] - AnimationTimes.rawTimes[towerType[cell] * 39 + 37];
                dirX = dx / dist;
                targetAngle[cell] = (float) Math.acos(dirX) * 57.295776F;
                dirY = dy / dist;
                if (dy < 0.0F) {
                  targetAngle[cell] = 360.0F - targetAngle[cell];
                }
                // Turns at 540 degrees per second, the long way when the gap exceeds 180, which
                // crosses the 0/360 wrap. For a target at 350 and a turret at 10 with dt 0.02, the
                // turret goes to -0.8 and wraps to 359.2. The next frame it steps down past 350,
                // snaps, and may fire.
                float diff = targetAngle[cell] - turretAngle[cell];
                float sign;
                if (diff < 0.0F) {
                  sign = -1.0F;
                } else {
                  sign = 1.0F;
                }
                float turn = 1.0F * sign * 540.0F * dt;
                if (Math.abs(diff) <= 180.0F) {
                  turretAngle[cell] += turn;
                } else {
                  turretAngle[cell] -= turn;
                }
                // Overshoot in the turning direction means alignment: the turret snaps to the
                // target, and the shot still waits for cooldown.
                if ((targetAngle[cell] - turretAngle[cell]) * sign < 0.0F) {
                  turretAngle[cell] = targetAngle[cell];
                  ready = cooldown[cell] <= 0.0F;
                } else {
                  ready = false;
                }
                if (turretAngle[cell] < 0.0F) {
                  turretAngle[cell] += 360.0F;
                }
                if (turretAngle[cell] > 360.0F) {
                  turretAngle[cell] -= 360.0F;
                }
                int frames = SpritePool.getFrameCount(turretSprite[cell]);
                // Maps the angle to a frame. With 16 frames and angle 90, (90 + 8 - 1) * 16 / 360
                // gives frame 4.
                SpritePool.setFrame(turretSprite[cell], (int) ((turretAngle[cell] + frames / 2 - 1.0F) * frames) / 360);
                break;
              }
              case 2:
                if (AnimationTimes.rawTimes[stats + 13] != 4) {
                  if (cooldown[cell] <= 0.0F) {
                    // Offset 25 is a frame count at 20 per second, so 6 delays the shot by 0.3
                    // seconds to match the turret animation.
                    launchDelay = -AnimationTimes.rawTimes[stats + 25] / 20.0F;
                    SpritePool.playAnimation(turretSprite[cell], AnimationTimes.rawTimes[stats + 23], 1, AnimationTimes.rawTimes[stats + 24], 0, -1);
                    ready = true;
                  } else {
                    ready = false;
                  }
                } else {
                  // Beam turrets loop their animation whenever it stops and are always ready, but
                  // beams only fire while none is alive.
                  if (SpritePool.isAnimStopped(turretSprite[cell])) {
                    SpritePool.playAnimation(turretSprite[cell], AnimationTimes.rawTimes[stats + 23], 1, AnimationTimes.rawTimes[stats + 24], 0, -1);
                  }
                  ready = true;
                }
                SpritePool.advance(turretSprite[cell], dt);
                break;
              case 0:
              case 3:
                ready = cooldown[cell] <= 0.0F;
                break;
              default:
                ready = false;
                break;
            }
            int kind = AnimationTimes.rawTimes[stats + 13];
            float chance;
            // 0: no shot, 1: spawn a projectile, 2: continuous damage
            int fireMode;
            if (kind != 4) {
              if (kind != 7) {
                if (ready) {
                  fireMode = 1;
                } else {
                  fireMode = 0;
                }
                chance = 1.0F;
              } else if (ready) {
                // Kind 7 needs no projectile: the target takes damage every frame with dt as the
                // rate.
                hitTarget(cell, target[cell], dt, 1.0F);
                chance = dt;
                fireMode = 2;
              } else {
                fireMode = 0;
                chance = 1.0F;
              }
            } else {
              // Beams fire only when ready and no beam of this tower is alive. A continuous beam
              // passes dt as chance, so gem rolls scale with time.
              fireMode = (ready ? 1 : 0) & (projectileCount[cell] == 0 ? 1 : 0);
              if (reloadTime[cell] == 0.0F) {
                chance = dt;
              } else {
                chance = 1.0F;
              }
            }
            int projectile;
            if (fireMode == 1) {
              // Cooldown is set before applyGemEffect, which may shorten it to 0.15.
              cooldown[cell] = reloadTime[cell];
              // Shots leave from the tower centre raised by offset 37, the same muzzle height used
              // for the link and build effects.
              projectile = spawnProjectile(cell, target[cell], 0, centerX[cell], centerY[cell] + AnimationTimes.rawTimes[stats + 37], 0);
              if (projectile != -1) {
                projTime[projectile] = launchDelay;
              }
            } else {
              projectile = -1;
            }
            if (fireMode == 2) {
              int effectIndex = stats + 26;
              if (AnimationTimes.rawTimes[effectIndex] != -1) {
                if (emitter[cell] == -1) {
                  // The emitter is allocated once and kept while the tower keeps firing, and is
                  // released once no target remains.
                  emitter[cell] = ParticlePool.instance.allocSlot(AnimationTimes.rawTimes[effectIndex]);
                }
              }
              if (emitter[cell] != -1) {
                if (!ParticlePool.instance.isActive(emitter[cell])) {
                  ParticlePool.instance.resetSlot(emitter[cell]);
                }
                ParticlePool.instance.setSpawnPos(emitter[cell], centerX[cell] + AnimationTimes.rawTimes[stats + 14] * dirX,
                    centerY[cell] + AnimationTimes.rawTimes[stats + 37] + AnimationTimes.rawTimes[stats + 14] * dirY);
                ParticlePool.instance.setSpawnTarget(emitter[cell], dirY, dirX);
              }
            }
            if (fireMode != 0) {
              int sound = AnimationTimes.rawTimes[stats + 28];
              if (sound != -1) {
                shotCounter[cell]++;
                float reload = AnimationTimes.times[stats + 12];
                // Reloading towers sound once their shot count reaches offset 30 of rawTimes.
                // Continuous towers sound once soundTimer passes offset 30 of times, in seconds.
                if (reload != 0.0F && shotCounter[cell] >= AnimationTimes.rawTimes[stats + 30]
                    || reload == 0.0F && soundTimer[cell] > AnimationTimes.times[stats + 30]) {
                  SoundThrottle.instance.playAt(sound, centerX[cell], centerY[cell]);
                  shotCounter[cell] = 0;
                  soundTimer[cell] = 0.0F;
                }
              }
              // Runs only when something fired this frame.
              applyGemEffect(cell, projectile, fireMode, target[cell], chance);
            }
            // idle towers of the same type nearby lend their damage to this one
            int links = AnimationTimes.rawTimes[stats + 17];
            bonusDamage[cell] = 0.0F;
            // Offset 17 caps how many helpers may lend damage. If the first ring of neighbours
            // leaves slots, the neighbours of the helpers found are searched too.
            if (links > 0) {
              boolean found = false;
              for (int n = 0; n < 8; n++) {
                int neighbor = NEIGHBOR_OFFSETS[n] + cell;
                neighborBuffer[n] = -1;
                // Cells off the grid, or wrapped onto the other edge, are not neighbours.
                if (neighbor < 0 || neighbor >= LevelMap.MAP_CELLS || Math.abs(neighbor % LevelMap.MAP_W - cell % LevelMap.MAP_W) > 1) {
                  continue;
                }
                if (towerType[neighbor] == towerType[cell] && target[neighbor] == -1) {
                  links--;
                  supportedTower[neighbor] = cell;
                  bonusDamage[cell] += damage[neighbor];
                  neighborBuffer[n] = neighbor;
                  // For example, with a cap of 2 and one idle neighbour of damage 15, the bonus is
                  // 15 and the second ring is searched for one more.
                  found = true;
                }
                if (links == 0) {
                  break;
                }
              }
              if (found && links > 0) {
                for (int n = 0; n < 8; n++) {
                  if (neighborBuffer[n] != -1) {
                    int near = neighborBuffer[n];
                    for (int m = 0; m < 8; m++) {
                      int far = NEIGHBOR_OFFSETS[m] + near;
                      if (far < 0 || far >= LevelMap.MAP_CELLS || Math.abs(far % LevelMap.MAP_W - near % LevelMap.MAP_W) > 1) {
                        continue;
                      }
                      // The firing tower itself never qualifies here, because its target is not -1
                      // inside this branch.
                      if (towerType[far] == towerType[near] && target[far] == -1) {
                        links--;
                        supportedTower[far] = near;
                        bonusDamage[cell] += damage[far];
                      }
                      if (links == 0) {
                        break;
                      }
                    }
                  }
                }
              }
            }
          } else {
            // A tower without a target drops its continuous-fire emitter.
            if (emitter[cell] != -1 && ParticlePool.instance.isActive(emitter[cell])) {
              ParticlePool.instance.releaseSlot(emitter[cell]);
              emitter[cell] = -1;
            }
          }
          int aimMode = AnimationTimes.rawTimes[stats + 22];
          // Mode 3 keeps looping. Mode 2 holds frame 0 once its animation stops, if there is no
          // target or cooldown is within a third of reload, and otherwise keeps playing.
          if (aimMode != 2) {
            if (aimMode == 3) {
              SpritePool.advance(turretSprite[cell], dt);
            }
          } else if (SpritePool.isAnimStopped(turretSprite[cell]) && (target[cell] == -1 || cooldown[cell] <= reloadTime[cell] / 3.0F)) {
            SpritePool.setFrame(turretSprite[cell], 0);
          } else {
            SpritePool.advance(turretSprite[cell], dt);
          }
        }
      }
    }
    for (int cell = firstCell; cell < endCell; cell++) {
      if (towerType[cell] != -1) {
        if (supportedTower[cell] != -1 && linkSprite[cell] != -1) {
          int other = supportedTower[cell];
          float dx = centerX[other] - centerX[cell];
          float dy = centerY[other] - centerY[cell];
          float length = (float) Math.sqrt(dx * dx + dy * dy);
          // The link sprite is rotated towards the supported tower and stretched like a beam to
          // span the gap.
          SpritePool.rotation[linkSprite[cell]] = (float) Math.acos(dx / length) * 57.295776F;
          if (dy < 0.0F) {
            SpritePool.rotation[linkSprite[cell]] = 360.0F - SpritePool.rotation[linkSprite[cell]];
          }
          int sprite = linkSprite[cell];
          SpritePool.scaleX[sprite] = SpritePool.width[sprite] / (SpritePool.width[sprite] - SpritePool.pivotX[sprite] * 2.0F)
              * (length / SpritePool.width[sprite]);
          SpritePool.setFrame(sprite, tick + cell);
          // Alpha flickers between 0.7 and 0.9, offset by cell so links do not pulse together.
          SpritePool.alpha[linkSprite[cell]] = MathUtils.sin((tick + cell) * 30) * 0.1F + 0.8F;
          SpritePool.notifyChanged(linkSprite[cell]);
        }
      }
    }
    if (effectsEnabled) {
      updateProjectiles(dt);
    }
    // The shared build-effect template is advanced every frame whether or not it is showing.
    SpritePool.advance(spriteTemplates[175], dt);
  }

  /**
   * Writes a length header and then five bytes per occupied cell in cell order, and returns the
   * total size. data must hold getSaveSize bytes from offset. A gem of -1 is written as 0xFF and
   * reads back as -1 because Java bytes are signed.
   */
  public int saveState(byte[] data, int offset) {
    int size = getSaveSize();
    BinXmlIo.writeInt(size, data, offset);
    int pos = offset + 4;
    // five bytes per tower: column, row, type, gem, charges
    for (int cell = 0; cell < LevelMap.MAP_CELLS; cell++) {
      if (towerType[cell] != -1) {
        data[pos++] = (byte) (cell % LevelMap.MAP_W);
        data[pos++] = (byte) (cell / LevelMap.MAP_W);
        data[pos++] = (byte) towerType[cell];
        data[pos++] = (byte) towerGem[cell];
        data[pos++] = (byte) charges[cell];
      }
    }
    return size;
  }

  /**
   * Draws type 23's glow for a preview, tinted and scaled at the turret template's position, then
   * sets its colour back to white.
   */
  private void drawPreviewGlow(int type, float x, float y, float scale, float red, float green, float blue) {
    if (type == 23) {
      int glow = spriteTemplates[type * 7 + 3];
      int turret = spriteTemplates[type * 7 + 1];
      SpritePool.posX[glow] = SpritePool.posX[turret];
      SpritePool.posY[glow] = SpritePool.posY[turret] - 10.0F - bonusDamage[type] * 6.0F;
      SpritePool.scaleY[glow] = scale;
      SpritePool.scaleX[glow] = scale;
      SpritePool.red[glow] = red;
      SpritePool.green[glow] = green;
      SpritePool.blue[glow] = blue;
      SpritePool.draw(glow);
      SpritePool.red[glow] = 1.0F;
      SpritePool.green[glow] = 1.0F;
      SpritePool.blue[glow] = 1.0F;
    }
  }

  /**
   * Extra effects of gem 6, rolled after a tower fires. Continuous fire passes dt as chance and
   * goes on with probability dt, so about once per second of firing. Each of cases 0 to 4 has a
   * one-in-ten chance, and rolls 5 to 9 do nothing.
   */
  private void applyGemEffect(int cell, int projectile, int fireMode, int monster, float chance) {
    float baseDamage = damage[cell];
    if (fireMode == 2 && Math.random() > chance) {
      return;
    }
    float strength = 1.0F;
    if (reloadTime[cell] > 0.0F) {
      // Slower towers get stronger gem effects. A reload of 2 gives 0.9 * 2 + 0.1 = 1.9.
      strength = reloadTime[cell] * 0.9F + 0.1F;
    }
    if (towerGem[cell] == 6) {
      switch (MathUtils.randomInt(10)) {
        case 0:
          if (projectile >= 0 && fireMode == 1) {
            // Adds one bounce to the shot just spawned, capped at 2.
            projMaxBounces[projectile]++;
            if (projMaxBounces[projectile] > 2) {
              projMaxBounces[projectile] = 2;
            }
          }
          break;
        case 1:
          if (monster != -1) {
            MonsterManager.instance.damageMonster(monster, baseDamage * 0.6F, -1, 2, 2.0F, 1.0F, 0.0F, 0.0F, false, chance);
          }
          break;
        case 2:
          if (monster != -1) {
            float amount = strength * 2.0F;
            MonsterManager.instance.damageMonster(monster, 0.0F, -1, 6, amount, 0.0F, amount, 0.0F, true, chance);
          }
          break;
        case 3:
          if (monster != -1) {
            MonsterManager.instance.damageMonster(monster, 0.0F, -1, 0, 0.0F, 0.0F, 0.0F, 0.3F * strength, true, chance);
          }
          break;
        case 4:
          if (fireMode != 2) {
            // Overrides the cooldown update just set, giving a quick follow-up shot. Continuous
            // fire instead rolls again for extra damage.
            cooldown[cell] = 0.15F;
          } else if (Math.random() < chance) {
            MonsterManager.instance.damageMonster(monster, baseDamage * 0.6F, -1, AnimationTimes.rawTimes[towerType[cell] * 39 + 7], 0.0F, 0.0F,
                0.0F, 0.0F, false, 1.0F);
          }
          break;
        default:
          break;
      }
    }
  }

  // towers 21-23 act on their own cell; returns true when the normal firing logic must be skipped
  private boolean updateSpecialTower(float dt, int cell) {
    int stats = towerType[cell] * 39;
    int type = towerType[cell];
    boolean triggered = false;
    boolean handled = true;
    switch (type) {
      // Type 21 counts monsters whose movement stat is not 2 as they enter its cell. lastEffect
      // stops a monster that stays in the cell from counting twice.
      case 21: {
        for (int m = 0; m < MonsterManager.instance.monsterCount; m++) {
          MonsterManager monsters = MonsterManager.instance;
          if (monsters.monsterType[m] != -1) {
            if (MonsterManager.monsterStats[monsters.monsterType[m] * 23 + 6] != 2) {
              if (monsters.gridCell[m] == cell && monsters.gridCell[m] != monsters.lastEffect[m]) {
                monsters.lastEffect[m] = monsters.gridCell[m];
                charges[cell]--;
                // Three frames show how worn the tower is. With a maximum of 6, charges 5, 3 and 1
                // give frames 0, 1 and 2.
                int frame = 2 - charges[cell] * 3 / maxCharges[cell];
                SpritePool.setFrame(turretSprite[cell], frame);
              }
            }
          }
        }
        if (charges[cell] <= 0) {
          removeTower(cell);
        }
        break;
      }
      // Type 22 blinks its top sprite, dropping alpha by 2 per second and jumping back to 1. Once
      // any monster is targeted, it deals area damage scaled by the wave and then replaces itself
      // with an explosion.
      case 22: {
        int top = topSprite[cell];
        SpritePool.alpha[top] -= 2.0F * dt;
        if (SpritePool.alpha[top] < 0.0F) {
          SpritePool.alpha[top] = 1.0F;
        }
        if (target[cell] != -1) {
          float amount = damage[cell] * WaveSpawner.instance.scale;
          MonsterManager.instance.damageInArea(centerX[cell], centerY[cell], 50.0F, AnimationTimes.times[stats + 9], amount, towerType[cell],
              AnimationTimes.rawTimes[stats + 7], AnimationTimes.times[stats + 5], AnimationTimes.times[stats + 6], 0.0F, 0.0F, 1.0F);
          // The explosion takes the first free projectile slot as an inactive shot, so
          // updateProjectiles only plays its animation. If all slots are busy, the damage is still
          // dealt but the tower stays.
          int slot = 0;
          while (slot < 256 && projSprite[slot] != -1) {
            slot++;
          }
          if (slot < 256) {
            int explosion = spriteTemplates[towerType[cell] * 7 + 4];
            if (explosion != -1) {
              projActive[slot] = false;
              projSprite[slot] = SpritePool.copy(explosion);
              SpritePool.posX[projSprite[slot]] = centerX[cell];
              SpritePool.posY[projSprite[slot]] = centerY[cell];
              SpritePool.notifyChanged(projSprite[slot]);
              SpritePool.playAnimation(projSprite[slot], 1, 1, 20.0F, 0, -1);
              LevelMap.instance.cellSlot[cell] = -1;
            }
            removeTower(cell);
            // The map is redrawn and its flow fields recomputed because the cell is free again.
            LevelMap.instance.render();
            LevelMap.instance.computeFlowFields();
            triggered = true;
            break;
          }
          triggered = true;
        }
        handled = false;
        break;
      }
      // Type 23 hits monsters entering its cell within radius offset 8, once per entry. Flying
      // monsters count only while savedBytes[19] is non-zero, and they lift the effect to their
      // height.
      case 23: {
        if (dyingTimer[cell] > 0.0F) {
          break;
        }
        float radius = AnimationTimes.rawTimes[stats + 8];
        float radiusSq = radius * radius;
        if (cooldown[cell] < 0.0F) {
          cooldown[cell] = 0.0F;
        }
        boolean hit = false;
        for (int m = 0; m < MonsterManager.instance.monsterCount; m++) {
          MonsterManager monsters = MonsterManager.instance;
          if (monsters.monsterType[m] != -1) {
            int movement = MonsterManager.monsterStats[MonsterManager.instance.monsterType[m] * 23 + 6];
            if (movement != 2 || UpgradeTable.savedBytes[19] != 0) {
              if (monsters.gridCell[m] == cell && monsters.gridCell[m] != monsters.lastEffect[m]) {
                float dx = monsters.posX[m] - centerX[cell];
                float dy = monsters.posY[m] - centerY[cell];
                if (dx * dx + dy * dy <= radiusSq) {
                  if (movement == 2) {
                    heightOffset[cell] = MonsterManager.monsterStats[MonsterManager.instance.monsterType[m] * 23 + 13];
                  } else {
                    heightOffset[cell] = 0.0F;
                  }
                  float amount = damage[cell] * WaveSpawner.instance.scale;
                  MonsterManager.instance.damageMonster(m, amount, towerType[cell], AnimationTimes.rawTimes[stats + 7], AnimationTimes.times[stats + 5],
                      AnimationTimes.times[stats + 6], 0.0F, 0.0F, false, 1.0F);
                  MonsterManager.instance.lastEffect[m] = MonsterManager.instance.gridCell[m];
                  charges[cell]--;
                  cooldown[cell] = 0.3F;
                  hit = true;
                }
              }
            }
          }
        }
        // At zero charges, the tower dies after 0.5 seconds and flow fields are recomputed at
        // once.
        if (charges[cell] <= 0) {
          dyingTimer[cell] = 0.5F;
          LevelMap.instance.computeFlowFields();
        } else {
          float pulse = MathUtils.sin((tick + cell * 11) * 180) * 0.5F + 0.5F;
          bonusDamage[cell] = pulse;
          int turret = turretSprite[cell];
          // The pulse scales the turret between 1 and 1.15 and dims it by up to 0.3.
          SpritePool.scaleX[turret] = SpritePool.scaleY[turret] = 0.15F * pulse + 1.0F;
          SpritePool.alpha[turret] = 1.0F - pulse * 0.3F;
          SpritePool.notifyChanged(turret);
          if (heightOffset[cell] < 0.0F) {
            // A negative lift eases back at 140 pixels per second, while a positive one snaps to
            // 0.
            heightOffset[cell] += 140.0F * dt;
          } else {
            heightOffset[cell] = 0.0F;
          }
        }
        triggered = hit;
        break;
      }
      default:
        return false;
    }
    // Special towers play their fire sound only on a frame when they acted.
    int sound = AnimationTimes.rawTimes[stats + 28];
    if (sound != -1 && triggered) {
      SoundThrottle.instance.playAt(sound, centerX[cell], centerY[cell]);
    }
    return handled;
  }

  /**
   * Takes the first free slot, copies the type's projectile and trail templates, and starts the
   * shot at (x, y) aimed at the monster. bounce and hitMask carry a bounce's history. It returns
   * -1 when effects are off, all 256 slots are busy, or the projectile template gives no sprite.
   */
  private int spawnProjectile(int cell, int monster, int bounce, float x, float y, int hitMask) {
    if (!effectsEnabled) {
      return -1;
    }
    int slot;
    for (slot = 0; slot < 256 && projSprite[slot] != -1; slot++) {}
    if (slot >= 256) {
      return -1;
    }
    // Raises the scan limit so updateProjectiles reaches the new slot.
    if (slot + 1 > projectileLimit) {
      projectileLimit = slot + 1;
    }
    projSprite[slot] = SpritePool.copy(spriteTemplates[towerType[cell] * 7 + 3]);
    projTrail[slot] = SpritePool.copy(spriteTemplates[towerType[cell] * 7 + 6]);
    if (projSprite[slot] == -1) {
      return -1;
    }
    SpritePool.posX[projSprite[slot]] = projX[slot] = x;
    SpritePool.posY[projSprite[slot]] = projY[slot] = y;
    SpritePool.scaleY[projSprite[slot]] = 1.0F;
    projArc[slot] = 0.0F;
    projOwner[slot] = cell;
    projTarget[slot] = monster;
    // Every shot counts against its owner, bounces included, until it finishes.
    projectileCount[cell]++;
    projTime[slot] = 0.0F;
    projActive[slot] = true;
    projBounce[slot] = bounce;
    projMaxBounces[slot] = AnimationTimes.rawTimes[towerType[cell] * 39 + 18];
    projHitMask[slot] = hitMask;
    projSpeedScale[slot] = 1.0F;
    projStartLift[slot] = 0.0F;
    int kind = AnimationTimes.rawTimes[towerType[cell] * 39 + 13];
    // Lobbed shots (kind 1) start at half speed with a lift from offset 11. Curving shots (kind 6)
    // start at 0.35 speed with a sideways push.
    if (kind != 1) {
      if (kind == 6) {
        // curving projectile: start sideways and bend towards the target
        projSpeedScale[slot] = 0.35F;
        MonsterManager monsters = MonsterManager.instance;
        float dx = monsters.posX[projTarget[slot]] - projX[slot];
        float dy = monsters.posY[projTarget[slot]]
            + MonsterManager.monsterStats[MonsterManager.instance.monsterType[projTarget[slot]] * 23 + 13] - projY[slot];
        // (-dy, dx) has the length of the distance, so dividing by it leaves a sideways vector of
        // length 1.4 to 2.8 whatever the range. The side depends on the sign of the curve left in
        // the slot, which reset sets to 0.
        float swing = (float) ((Math.random() * 0.5 + 0.5) / Math.sqrt(dx * dx + dy * dy)) * 2.8F;
        if (projCurveX[slot] < 0.0F) {
          swing *= -1.0F;
        }
        projCurveX[slot] = -dy * swing;
        projCurveY[slot] = dx * swing;
        projCurve[slot] = 1.0F;
      }
    } else {
      projStartLift[slot] = -AnimationTimes.rawTimes[towerType[cell] * 39 + 11] * 0.9F;
      projSpeedScale[slot] = 0.5F;
    }
    // Offset 26 names a particle effect that trails the shot, or -1 for none.
    int effect = AnimationTimes.rawTimes[towerType[cell] * 39 + 26];
    if (effect != -1) {
      projEmitter[slot] = ParticlePool.instance.allocSlot(effect);
      if (projEmitter[slot] != -1) {
        ParticlePool.instance.resetSlot(projEmitter[slot]);
      }
    }
    return slot;
  }

  /**
   * Rebuilds towers from saveState's layout and returns the size read, or -1 when a type is
   * outside 0 to 24 or any exception occurs. Towers placed before a failure stay. With size 19 it
   * reads three towers.
   */
  public int loadState(byte[] data, int offset) {
    try {
      int size = BinXmlIo.readInt(data, offset);
      int count = (size - 4) / 5;
      int pos = offset + 4;
      for (int n = 0; n < count; n++) {
        byte column = data[pos++];
        byte row = data[pos++];
        // The cell is rebuilt from row and column. Column 4 and row 2 on a 23-column grid give
        // cell 50.
        int cell = row * LevelMap.MAP_W + column;
        byte type = data[pos++];
        if (type < 0 || type >= 25) {
          return -1;
        }
        placeTower(type, cell);
        byte gem = data[pos++];
        // A gem is restored only for ids 0 to 6 that SlotPanel still allows. Otherwise the tower
        // stays without one.
        if (gem != -1 && gem < 7 && SlotPanel.instance.maxCounts[gem] > 0) {
          SlotPanel.instance.tryPlace(cell, gem, false);
        } else {
          towerGem[cell] = -1;
        }
        // Charges are written last so the saved count overrides the one placeTower computed.
        charges[cell] = data[pos++];
      }
      return size;
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
  }

  /**
   * Draws a type's template sprites at a preview point, with offsets and size scaled and a tint
   * applied. Scale and colour are set back to 1 afterwards because the same templates are copied
   * by placeTower and drawn elsewhere.
   */
  public void drawPreview(int type, float x, float y, float scale, float red, float green, float blue) {
    int base = spriteTemplates[type * 7 + 0];
    int turret = spriteTemplates[type * 7 + 1];
    int top = spriteTemplates[type * 7 + 2];
    int stats = type * 39;
    if (base != -1) {
      SpritePool.posX[base] = AnimationTimes.rawTimes[stats + 31] * scale + x;
      SpritePool.posY[base] = AnimationTimes.rawTimes[stats + 32] * scale + y;
      SpritePool.scaleY[base] = scale;
      SpritePool.scaleX[base] = scale;
      SpritePool.red[base] = red;
      SpritePool.green[base] = green;
      SpritePool.blue[base] = blue;
      SpritePool.draw(base);
      SpritePool.scaleY[base] = 1.0F;
      SpritePool.scaleX[base] = 1.0F;
      SpritePool.red[base] = 1.0F;
      SpritePool.green[base] = 1.0F;
      SpritePool.blue[base] = 1.0F;
    }
    if (turret != -1) {
      SpritePool.posX[turret] = AnimationTimes.rawTimes[stats + 33] * scale + x;
      SpritePool.posY[turret] = AnimationTimes.rawTimes[stats + 34] * scale + y;
      SpritePool.scaleY[turret] = scale;
      SpritePool.scaleX[turret] = scale;
      SpritePool.red[turret] = red;
      SpritePool.green[turret] = green;
      SpritePool.blue[turret] = blue;
      SpritePool.setFrame(turret, 0);
      SpritePool.draw(turret);
      SpritePool.scaleY[turret] = 1.0F;
      SpritePool.scaleX[turret] = 1.0F;
      SpritePool.red[turret] = 1.0F;
      SpritePool.green[turret] = 1.0F;
      SpritePool.blue[turret] = 1.0F;
    }
    if (top != -1) {
      SpritePool.posX[top] = AnimationTimes.rawTimes[stats + 35] * scale + x;
      SpritePool.posY[top] = AnimationTimes.rawTimes[stats + 36] * scale + y;
      SpritePool.scaleY[top] = scale;
      SpritePool.scaleX[top] = scale;
      SpritePool.red[top] = red;
      SpritePool.green[top] = green;
      SpritePool.blue[top] = blue;
      SpritePool.setFrame(top, 0);
      SpritePool.draw(top);
      SpritePool.scaleY[top] = 1.0F;
      SpritePool.scaleX[top] = 1.0F;
      SpritePool.red[top] = 1.0F;
      SpritePool.green[top] = 1.0F;
      SpritePool.blue[top] = 1.0F;
    }
    drawPreviewGlow(type, x, y, scale, red, green, blue);
  }

  // draws towers and ground monsters row by row; the overlay pass draws flying monsters on top
  public void render(boolean overlay) {
    // Only the first aliveCount entries of drawOrder are drawn.
    int visibleCount = MonsterManager.instance.aliveCount;
    if (!overlay) {
      for (int cell = 0; cell < LevelMap.MAP_CELLS; cell++) {
        // Layer-1 turrets are drawn first, beneath every row.
        if (towerType[cell] != -1 && !(dyingTimer[cell] > 0.0F) && layer[cell] == 1) {
          SpritePool.draw(turretSprite[cell]);
        }
      }
      // Towers, ground monsters in the same row, and level totem effects are drawn row by row, so
      // later rows cover earlier ones.
      for (int row = 0; row < LevelMap.MAP_H; row++) {
        int rowStart = row * LevelMap.MAP_W;
        int rowEnd = (row + 1) * LevelMap.MAP_W;
        for (int cell = rowStart; cell < rowEnd; cell++) {
          if (towerType[cell] != -1 && !(dyingTimer[cell] > 0.0F)) {
            if (layer[cell] == 0) {
              SpritePool.draw(turretSprite[cell]);
            }
            if (topSprite[cell] != -1) {
              SpritePool.draw(topSprite[cell]);
            }
            if (supportedTower[cell] != -1) {
              if (linkSprite[cell] != -1) {
                SpritePool.draw(linkSprite[cell]);
              }
            }
          }
        }
        if (drawMonsters) {
          for (int n = 0; n < visibleCount; n++) {
            MonsterManager monsters = MonsterManager.instance;
            int m = monsters.drawOrder[n];
            if (monsters.onScreen[m] && monsters.monsterType[m] != -1) {
              // sortKey % 1000 / 52 gives the monster's grid row, so ground monsters are drawn
              // between the tower rows they overlap. Keys of 1000000 and above are left for the
              // overlay pass.
              if (monsters.sortKey[m] < 1000000 && monsters.sortKey[m] % 1000 / 52 == row && !(monsters.freezeTimer[m] > 0.0F)) {
                if (monsters.backDrawSlot[m] != -1) {
                  SpritePool.draw(monsters.backDrawSlot[m]);
                }
                SpritePool.draw(MonsterManager.instance.drawSlot[m]);
                for (int e = 0; e < 7; e++) {
                  MonsterManager current = MonsterManager.instance;
                  if (current.health[m] > 0.0F) {
                    if (current.effectSlots[m * 7 + e] != -1) {
                      SpritePool.draw(current.effectSlots[m * 7 + e]);
                    }
                  }
                }
                MonsterManager current = MonsterManager.instance;
                if (current.health[m] > 0.0F) {
                  if (current.auraSlot[m] != -1) {
                    SpritePool.draw(current.auraSlot[m]);
                  }
                }
              }
            }
          }
        }
        for (int cell = rowStart; cell < rowEnd; cell++) {
          if (towerType[cell] != -1 && heightOffset[cell] == 0.0F) {
            drawTotemEffect(cell);
          }
        }
      }
      // The build effect is drawn last, and only while its channel 1 is running.
      if (SpritePool.isChannelActive(spriteTemplates[175], 1)) {
        SpritePool.draw(spriteTemplates[175]);
      }
    }
    // The overlay pass draws monsters keyed at 1000000 or above without the onScreen check, then
    // the totem effects lifted by a flying monster.
    if (overlay && drawMonsters) {
      for (int n = 0; n < visibleCount; n++) {
        MonsterManager monsters = MonsterManager.instance;
        int m = monsters.drawOrder[n];
        if (monsters.monsterType[m] != -1 && monsters.sortKey[m] >= 1000000 && !(monsters.freezeTimer[m] > 0.0F)) {
          if (monsters.backDrawSlot[m] != -1) {
            SpritePool.draw(monsters.backDrawSlot[m]);
          }
          SpritePool.draw(MonsterManager.instance.drawSlot[m]);
          for (int e = 0; e < 7; e++) {
            MonsterManager current = MonsterManager.instance;
            if (current.health[m] > 0.0F) {
              if (current.effectSlots[m * 7 + e] != -1) {
                SpritePool.draw(current.effectSlots[m * 7 + e]);
              }
            }
          }
        }
      }
      for (int cell = 0; cell < LevelMap.MAP_CELLS; cell++) {
        if (towerType[cell] != -1 && heightOffset[cell] != 0.0F) {
          drawTotemEffect(cell);
        }
      }
    }
  }

  /**
   * Draws each live shot with its trail beneath it, then advances tick, once per call.
   */
  public void renderProjectiles() {
    for (int i = 0; i < 256; i++) {
      if (projSprite[i] != -1) {
        if (projTrail[i] != -1) {
          SpritePool.draw(projTrail[i]);
        }
        SpritePool.draw(projSprite[i]);
        if (projOwner[i] != -1) {
          if (towerType[projOwner[i]] != -1 && AnimationTimes.rawTimes[towerType[projOwner[i]] * 39 + 13] == 5
              && SpritePool.getFrameCount(projSprite[i]) == 2) {
            // second, inverted ring of the shock wave
            int sprite = projSprite[i];
            // The second ring shrinks as the first grows: scale 0.5 gives 2.0, and scale 1.5 gives
            // 1.0. updateProjectiles sets the scale again on the next frame.
            SpritePool.scaleX[sprite] = 2.0F / (SpritePool.scaleX[sprite] + 0.5F);
            SpritePool.scaleY[sprite] = SpritePool.scaleX[sprite] * 0.866F;
            SpritePool.rotation[sprite] = SpritePool.rotation[sprite] * -0.7F;
            SpritePool.setFrame(sprite, 1);
            SpritePool.notifyChanged(projSprite[i]);
            SpritePool.draw(projSprite[i]);
            SpritePool.setFrame(projSprite[i], 0);
          }
        }
      }
    }
    tick++;
    if (tick > 10000000) {
      tick = 0;
    }
  }

  /**
   * Draws tower bases straight onto the canvas. A tower with a gem gets the shared gem icon at
   * (13, 9) from its centre, using the gem id as the frame.
   */
  public void draw(Canvas canvas) {
    int gemIcon = spriteTemplates[176];
    for (int cell = 0; cell < LevelMap.MAP_CELLS; cell++) {
      UnitManager manager = UnitManager.instance;
      if (manager.towerType[cell] != -1) {
        if (manager.baseSprite[cell] != -1) {
          SpritePool.drawTo(manager.baseSprite[cell], canvas);
          if (towerGem[cell] != -1) {
            SpritePool.posX[gemIcon] = centerX[cell] + 13.0F;
            SpritePool.posY[gemIcon] = centerY[cell] + 9.0F;
            SpritePool.setFrame(gemIcon, towerGem[cell]);
            SpritePool.drawTo(gemIcon, canvas);
          }
        }
      }
    }
  }
}
