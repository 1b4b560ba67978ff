/*
 * Drives four particle systems, one per effect group, each split into 32 slots of slotSizes[group]
 * particles. A global slot id is group*32 plus the local index, giving 128 slots that share
 * slotStates, spawnPos and spawnTargets. A caller takes a slot with allocSlot, sets its spawn
 * point and target, starts it with resetSlot and lets it fade with releaseSlot. Each frame, update
 * simulates groups 2 and 3 and frees a released slot once none of its particles is visible or
 * waiting, while updateSystems renders all four; initialize must run before instance is used.
 */
package game.mythdefense;

import game.engine.GameState;
import game.engine.ParticleSystem;

public class ParticlePool {
   public static ParticlePool instance;
   /**
    * Particles per slot in each group, so the systems hold 32, 192, 256 and 256 particles.
    */
   private static final int[] slotSizes = new int[]{1, 6, 8, 8};
   private static final int[] frameCounts = new int[]{2, 6, 2, 8};
   private ParticleSystem[] systems = new ParticleSystem[4];
   // 0 = free, 2 = allocated, 1 = emitting, 3 = released and fading out
   private int[] slotStates = new int[128];
   /**
    * Two floats (x, y) per global slot, indexed by slot*2, so 128 slots need 256 floats.
    */
   private float[] spawnPos = new float[256];
   private float[] spawnTargets = new float[256];

   public static void initialize() {
      instance = new ParticlePool();
      instance.loadSystems();
   }

   public void loadSystems() {
      for (int i = 0; i < 4; i++) {
         int texture = GameState.textureStore.loadTexture(String.format("img/psys/ps%02d.png", i), true, 1, 1.0F, null);
         this.systems[i] = new ParticleSystem();
         this.systems[i].setCapacity(32 * slotSizes[i]);
         this.systems[i].setTexture(texture, frameCounts[i], frameCounts[i], 0, 0);
         // The origin sits at the centre of one frame's width and at half the texture height; a
         // 256-pixel-wide texture with 8 frames gives an x origin of 16.
         this.systems[i].setOrigin(GameState.textureStore.getTextureWidth(texture) / frameCounts[i] / 2, GameState.textureStore.getTextureHeight(texture) / 2);

         // Each particle starts hidden in opaque white, with four color floats per particle.
         for (int p = 0; p < this.systems[i].getCount(); p++) {
            this.systems[i].visible[p] = false;
            this.systems[i].colors[p * 4 + 0] = 1.0F;
            this.systems[i].colors[p * 4 + 1] = 1.0F;
            this.systems[i].colors[p * 4 + 2] = 1.0F;
            this.systems[i].colors[p * 4 + 3] = 1.0F;
         }

         for (int s = 0; s < 32; s++) {
            this.slotStates[i * 32 + s] = 0;
         }

         this.systems[i].build();
         this.systems[i].setMode(0);
      }
   }

   public void updateSystems() {
      for (int i = 0; i < this.systems.length; i++) {
         this.systems[i].render();
      }
   }

   public int allocSlot(int effectGroup) {
      // Group g owns slots g*32 to g*32+31, for example 64 to 95 for group 2. The first free slot
      // is marked allocated, and -1 means the group is full and must not be used as a slot id.
      int from = effectGroup * 32;
      int to = from + 32;

      for (int s = from; s < to; s++) {
         if (this.slotStates[s] == 0) {
            this.slotStates[s] = 2;
            return s;
         }
      }

      return -1;
   }

   public void clearSlot(int slot) {
      this.slotStates[slot] = 0;
      int effectGroup = slot / 32;
      // Slot 70 is group 2, local index 6, so with 8 particles per slot it covers particles 48 to
      // 55.
      int offset = slot % 32 * slotSizes[effectGroup];

      for (int i = 0; i < slotSizes[effectGroup]; i++) {
         this.systems[effectGroup].visible[offset + i] = false;
         this.systems[effectGroup].life[offset + i] = 0.0F;
      }
   }

   public void resetSlot(int slot) {
      int effectGroup = slot / 32;
      int slotSize = slotSizes[effectGroup];
      int offset = (slot - effectGroup * 32) * slotSize;
      // Groups 2 and 3 stagger their particles by delays of i/slotSize, so 8 particles wait 0,
      // 0.125 and so on up to 0.875 before appearing. Group 2 leaves the delay of a still-visible
      // particle alone, and groups 0 and 1 only change state.
      switch (effectGroup) {
         case 2:
            for (int i = 0; i < slotSize; i++) {
               if (!this.systems[effectGroup].visible[offset + i]) {
                  this.systems[effectGroup].delays[offset + i] = (float)i / slotSize;
               }

               this.systems[effectGroup].life[offset + i] = 0.0F;
            }
            break;
         case 3:
            for (int i = 0; i < slotSize; i++) {
               this.systems[effectGroup].visible[offset + i] = false;
               this.systems[effectGroup].delays[offset + i] = (float)i / slotSize;
               this.systems[effectGroup].life[offset + i] = 0.0F;
            }
      }

      this.slotStates[slot] = 1;
   }

   public void releaseSlot(int slot) {
      // A free slot stays free, so the update loops, which skip state 0, never treat it as fading.
      if (this.slotStates[slot] != 0) {
         this.slotStates[slot] = 3;
      }
   }

   public boolean isActive(int slot) {
      // False both for a slot that is allocated but not yet reset and for one that is fading.
      return this.slotStates[slot] == 1;
   }

   public void setSpawnPos(int slot, float x, float y) {
      this.spawnPos[slot * 2 + 0] = x;
      this.spawnPos[slot * 2 + 1] = y;
   }

   public void setSpawnTarget(int slot, float x, float y) {
      this.spawnTargets[slot * 2 + 0] = x;
      this.spawnTargets[slot * 2 + 1] = y;
   }

   public void update(float dt) {
      // Only groups 2 and 3 get per-frame simulation here.
      this.updateSparks(dt);
      this.updateFlames(dt);
   }

   public void updateSparks(float dt) {
      ParticleSystem sys = this.systems[2];
      int slotSize = slotSizes[2];
      // A full life of 1.0 drains in about 0.32 seconds (1/3.1).
      float drain = 3.1F * dt;

      for (int s = 0; s < 32; s++) {
         int slot = 64 + s;
         if (this.slotStates[slot] != 0) {
            int start = slotSize * s;
            int end = start + slotSize - 1;
            boolean stillActive = false;
            boolean spawned = false;

            // Walks the slot's draw positions from last to first; order maps a draw position to a
            // particle index.
            for (int i = end; i >= start; i--) {
               int p = sys.order[i];
               // A waiting particle stays hidden but counts as active, so a released slot is not
               // cleared while particles are still due.
               if (sys.delays[p] > 0.0F) {
                  sys.delays[p] -= drain;
                  sys.visible[p] = false;
                  stillActive = true;
               } else {
                  sys.life[p] -= drain;
                  if (sys.life[p] < 0.0F) {
                     sys.life[p] = 0.0F;
                  }

                  // Only an emitting slot respawns, and at most one dead particle per slot per
                  // frame; other dead particles stay hidden until a later frame.
                  if (sys.life[p] <= 0.0F && this.slotStates[slot] == 1) {
                     if (!spawned) {
                        // move the respawned particle to the end of its slot's draw order
                        for (int k = i - start; k < slotSize - 1; k++) {
                           // Entries after position i shift left one place; with 8 particles and i
                           // at local 2, positions 3 to 7 move to 2 to 6, and p lands at 7.
                           sys.order[start + k] = sys.order[start + k + 1];
                        }

                        sys.order[end] = p;
                        sys.posX[p] = this.spawnPos[slot * 2 + 0];
                        sys.posY[p] = this.spawnPos[slot * 2 + 1];
                        sys.life[p] = 1.0F;
                        sys.scaleY[p] = sys.scaleX[p] = 0.4F;
                        sys.colors[p * 4 + 3] = 1.0F;
                        sys.visible[p] = true;
                        // Both offsets fall in [-0.15, 0.15) and jitter the target direction
                        // before it is scaled by 180.
                        float randomRangeY = (float)Math.random() * 0.3F - 0.15F;
                        float randomRangeX = (float)Math.random() * 0.3F - 0.15F;
                        sys.velX[p] = 180.0F * (spawnTargets[slot * 2 + 1] + randomRangeY);
                        sys.velY[p] = 180.0F * (spawnTargets[slot * 2 + 0] + randomRangeX);
                        sys.frames[p] = p % 2;
                        spawned = true;
                     } else {
                        sys.visible[p] = false;
                     }
                  } else {
                     // At dt = 1/60 the factor 8*dt*(dt-1)+1 is about 0.87, so the scale grows by
                     // about 0.072 per frame.
                     sys.scaleX[p] = sys.scaleX[p] + 1.6F * drain * (8.0F * dt * (dt - 1.0F) + 1.0F);
                     sys.scaleY[p] = sys.scaleX[p];
                     // Alpha is min(1, 4*(1-life)) times 2*life, clamped to 1: life 0.9 gives
                     // 0.4*1.8 = 0.72, life 0.5 gives 1, and life 0.25 gives 0.5, so particles
                     // fade in quickly and fade out over their last half.
                     float alpha = 1.0F - sys.life[p];
                     alpha *= 4.0F;
                     if (alpha > 1.0F) {
                        alpha = 1.0F;
                     }

                     alpha *= sys.life[p] * 2.0F;
                     if (alpha > 1.0F) {
                        alpha = 1.0F;
                     }

                     sys.colors[p * 4 + 3] = alpha;
                     sys.posX[p] = sys.posX[p] + sys.velX[p] * dt;
                     sys.posY[p] = sys.posY[p] + sys.velY[p] * dt;
                     // Velocity is divided by 1+2*dt each frame, which scales it by about 0.968 at
                     // dt = 1/60.
                     float slow = 1.0F / (dt * 2.0F + 1.0F);
                     sys.velX[p] *= slow;
                     sys.velY[p] *= slow;
                     sys.visible[p] = sys.life[p] > 0.0F;
                  }

                  stillActive |= sys.visible[p];
               }
            }

            // The slot is freed only once it has been released and nothing in it is visible or
            // waiting.
            if (!stillActive && this.slotStates[slot] == 3) {
               this.clearSlot(slot);
            }
         }
      }

      if (sys.getUpdateFlag() == 1) {
         sys.updateBuffers(true, true, true);
      }
   }

   public void updateFlames(float dt) {
      ParticleSystem sys = this.systems[3];
      int slotSize = slotSizes[3];
      // Flames drain slightly faster, lasting about 0.31 seconds, and unlike sparks they never
      // move.
      float drain = 3.2F * dt;

      for (int s = 0; s < 32; s++) {
         int slot = 96 + s;
         if (this.slotStates[slot] != 0) {
            int start = slotSize * s;
            int end = start + slotSize - 1;
            boolean stillActive = false;
            boolean spawned = false;

            for (int i = end; i >= start; i--) {
               int p = sys.order[i];
               if (sys.delays[p] > 0.0F) {
                  sys.delays[p] -= drain;
                  sys.visible[p] = false;
                  stillActive = true;
               } else {
                  sys.life[p] -= drain;
                  if (sys.life[p] < 0.0F) {
                     sys.life[p] = 0.0F;
                  }

                  if (sys.life[p] <= 0.0F && this.slotStates[slot] == 1) {
                     if (!spawned) {
                        // move the respawned particle to the end of its slot's draw order
                        for (int k = i - start; k < slotSize - 1; k++) {
                           sys.order[start + k] = sys.order[start + k + 1];
                        }

                        sys.order[end] = p;
                        sys.posX[p] = this.spawnPos[slot * 2 + 0];
                        sys.posY[p] = this.spawnPos[slot * 2 + 1];
                        sys.life[p] = 1.0F;
                        sys.scaleY[p] = sys.scaleX[p] = 0.7F;
                        sys.colors[p * 4 + 3] = 1.0F;
                        sys.visible[p] = true;
                        spawned = true;
                     } else {
                        sys.visible[p] = false;
                     }
                  } else {
                     // Scale starts at 0.7 and grows linearly with the drained life, without the
                     // sparks' dt factor.
                     sys.scaleX[p] = sys.scaleX[p] + 1.4F * drain;
                     sys.scaleY[p] = sys.scaleX[p];
                     // The frame follows age: with 8 frames, life 1 shows frame 0, life 0.5 shows
                     // frame 4 and life 0.01 shows frame 7.
                     sys.frames[p] = (int)(slotSize * (1.0F - sys.life[p]));
                     float alpha = 1.0F - sys.life[p];
                     alpha *= 4.0F;
                     if (alpha > 1.0F) {
                        alpha = 1.0F;
                     }

                     alpha *= sys.life[p] * 2.0F;
                     if (alpha > 1.0F) {
                        alpha = 1.0F;
                     }

                     sys.colors[p * 4 + 3] = alpha;
                     sys.visible[p] = sys.life[p] > 0.0F;
                  }

                  stillActive |= sys.visible[p];
               }
            }

            if (!stillActive && this.slotStates[slot] == 3) {
               this.clearSlot(slot);
            }
         }
      }

      if (sys.getUpdateFlag() == 1) {
         sys.updateBuffers(true, true, true);
      }
   }
}
