/*
 * An NPC actor that plays an animation, takes a name from its type and the current map, and
 * wanders at random near its home point while the script engine is idle. Each frame, tick advances
 * the animation. It then puts type 41 into action mode 2, or calls wander and then moveStep.
 * Wandering counts idle frames, starts a walk in one of four directions, and ends it on a blocked
 * tile, a hit, the distance walked, or leaving the wander range. computeLimit probes map tiles at
 * the leading edge of a box and sets the tileBlocked flag that the idle logic reads. initAnimation
 * must run before changeAction, getBounds, draw or tick, since all of them use the animator.
 */
import javax.microedition.lcdui.Graphics;

public final class Npc extends Actor {
   /**
    * Built by initAnimation and null until then.
    */
   private Animation animator;
   /**
    * Collision rectangle of frame 0 as {x offset, y offset, width, height}, cached by refreshRect
    * and read by getBounds.
    */
   private int[] collisionRect;
   /**
    * Tile column and row of the leading edge last probed by computeLimit.
    */
   private int edgeTileX;
   private int edgeTileY;
   /**
    * True while a random walk is under way. updateIdle sets it; updateIdle, updateWander or
    * checkWanderRange clear it.
    */
   public boolean wandering;
   /**
    * Frames counted while standing; updateIdle compares it modulo 80 with nextWanderTime.
    */
   private int idleTimer;
   private int nextWanderTime;
   /**
    * Length of the current walk, drawn as Utils.randomInt(32) + 16 and measured in the same units
    * as walkSpeed.
    */
   private int wanderDistance;
   /**
    * Sum of walkSpeed over the frames of the current walk.
    */
   private int wanderProgress;
   /**
    * Largest offset from the home point along the walking axis, set to 40 in the static block.
    */
   private static int wanderRange;

   /**
    * Walk speed is 2 per frame. A random first wander time gives each NPC its own start frame.
    */
   public Npc() {
      this.walkSpeed = 2;
      this.nextWanderTime = Utils.randomInt(80);
      this.alive = true;
   }

   /**
    * Maps types 20 to 41 to a row of GameStrings.speakerNames. For several types the column
    * depends on the current map name: type 23 on map "7" takes [3][0] and on map "10" takes
    * [3][1]. Types 34 and 35, any other value, and a listed type on an unlisted map leave name
    * unchanged. Rows 14 and 15 are never used.
    */
   private void setNameByType(byte npcType) {
      switch(npcType) {
      case 20:
         this.name = GameStrings.speakerNames[0][0];
         return;
      case 21:
         this.name = GameStrings.speakerNames[1][0];
         return;
      case 22:
         this.name = GameStrings.speakerNames[2][0];
         return;
      case 23:
         if(GameMap.getMapName().equals("7")) {
            this.name = GameStrings.speakerNames[3][0];
            return;
         }

         if(GameMap.getMapName().equals("10")) {
            this.name = GameStrings.speakerNames[3][1];
            return;
         }
         break;
      case 24:
         if(GameMap.getMapName().equals("13")) {
            this.name = GameStrings.speakerNames[4][0];
            return;
         }

         if(GameMap.getMapName().equals("19")) {
            this.name = GameStrings.speakerNames[4][1];
            return;
         }

         if(GameMap.getMapName().equals("2")) {
            this.name = GameStrings.speakerNames[4][2];
            return;
         }

         if(GameMap.getMapName().equals("17")) {
            this.name = GameStrings.speakerNames[4][3];
            return;
         }
         break;
      case 25:
         this.name = GameStrings.speakerNames[5][0];
         return;
      case 26:
         if(GameMap.getMapName().equals("7")) {
            this.name = GameStrings.speakerNames[6][0];
            return;
         }

         if(GameMap.getMapName().equals("10")) {
            this.name = GameStrings.speakerNames[6][1];
            return;
         }

         if(GameMap.getMapName().equals("13")) {
            this.name = GameStrings.speakerNames[6][2];
            return;
         }

         if(GameMap.getMapName().equals("20")) {
            this.name = GameStrings.speakerNames[6][3];
            return;
         }

         if(GameMap.getMapName().equals("21")) {
            this.name = GameStrings.speakerNames[6][4];
            return;
         }
         break;
      case 27:
         if(GameMap.getMapName().equals("7")) {
            this.name = GameStrings.speakerNames[7][0];
            return;
         }

         if(GameMap.getMapName().equals("18")) {
            this.name = GameStrings.speakerNames[7][1];
            return;
         }

         if(GameMap.getMapName().equals("21")) {
            this.name = GameStrings.speakerNames[7][2];
            return;
         }

         if(GameMap.getMapName().equals("23")) {
            this.name = GameStrings.speakerNames[7][3];
            return;
         }
         break;
      case 28:
         if(GameMap.getMapName().equals("7")) {
            this.name = GameStrings.speakerNames[8][0];
            return;
         }

         // Maps "17" and "8" share the same name column.
         if(GameMap.getMapName().equals("17") || GameMap.getMapName().equals("8")) {
            this.name = GameStrings.speakerNames[8][1];
            return;
         }

         if(GameMap.getMapName().equals("10")) {
            this.name = GameStrings.speakerNames[8][2];
            return;
         }

         if(GameMap.getMapName().equals("13")) {
            this.name = GameStrings.speakerNames[8][3];
            return;
         }

         if(GameMap.getMapName().equals("20")) {
            this.name = GameStrings.speakerNames[8][4];
            return;
         }

         if(GameMap.getMapName().equals("24")) {
            this.name = GameStrings.speakerNames[8][5];
            return;
         }

         if(GameMap.getMapName().equals("2")) {
            this.name = GameStrings.speakerNames[8][6];
            return;
         }
         break;
      case 29:
         if(GameMap.getMapName().equals("13")) {
            this.name = GameStrings.speakerNames[9][0];
            return;
         }

         if(GameMap.getMapName().equals("20")) {
            this.name = GameStrings.speakerNames[9][1];
            return;
         }
         break;
      case 30:
         this.name = GameStrings.speakerNames[10][0];
         return;
      case 31:
         this.name = GameStrings.speakerNames[11][0];
         return;
      case 32:
         this.name = GameStrings.speakerNames[12][0];
         return;
      case 33:
         this.name = GameStrings.speakerNames[13][0];
         return;
      // Types 34 and 35 fall through with the default case and assign no name.
      case 34:
      case 35:
      default:
         break;
      case 36:
         this.name = GameStrings.speakerNames[16][0];
         return;
      case 37:
         if(GameMap.getMapName().equals("7")) {
            this.name = GameStrings.speakerNames[17][0];
            return;
         }

         if(GameMap.getMapName().equals("13")) {
            this.name = GameStrings.speakerNames[17][1];
            return;
         }

         if(GameMap.getMapName().equals("2")) {
            this.name = GameStrings.speakerNames[17][2];
            return;
         }
         break;
      case 38:
         if(GameMap.getMapName().equals("7")) {
            this.name = GameStrings.speakerNames[18][0];
            return;
         }

         if(GameMap.getMapName().equals("5")) {
            this.name = GameStrings.speakerNames[18][1];
            return;
         }

         if(GameMap.getMapName().equals("22")) {
            this.name = GameStrings.speakerNames[18][2];
            return;
         }
         break;
      case 39:
         this.name = GameStrings.speakerNames[19][0];
         return;
      case 40:
         this.name = GameStrings.speakerNames[20][0];
         return;
      case 41:
         this.name = GameStrings.speakerNames[21][0];
      }

   }

   /**
    * Starts facing direction 0 in action mode 0. refreshRect reads from the animator, so it must
    * come after the animator is created.
    */
   public final void initAnimation(Stage stage) {
      this.animator = new Animation(stage, this);
      this.facing = 0;
      this.changeAction(0, this.facing);
      this.refreshRect();
   }

   /**
    * Picks the sequence from GameData.actionFrameStarts[animState][mode] and adds dir for
    * directional actions. For example, animState 1, mode 1, dir 3 gives actionFrameStarts[1][1] +
    * 3. For animState 5, only mode 0 (directional) and mode 2 (one sequence) look up a start;
    * other modes play sequence 0. For animState 0, mode 4 plays one sequence and marks the actor
    * dead, while modes above 4 play sequence 0. The frame and tick counter are reset so the new
    * action starts from its first frame.
    */
   public final void changeAction(int mode, int dir) {
      int animId = 0;
      if(this.animState == 5) {
         if(mode != 0) {
            if(mode == 2) {
               animId = GameData.actionFrameStarts[this.animState][mode];
            }
         } else {
            animId = GameData.actionFrameStarts[this.animState][mode] + dir;
         }
      } else if(this.animState == 0 && mode >= 4) {
         if(mode == 4) {
            animId = GameData.actionFrameStarts[this.animState][mode];
            this.alive = false;
         }
      } else {
         animId = GameData.actionFrameStarts[this.animState][mode] + dir;
      }

      this.facing = (byte)dir;
      this.animator.setSequence(animId);
      this.animator.frameTicks = 0;
      this.animator.setFrame(0);
      this.aiMode = mode;
   }

   /**
    * Caches the animator's frame-0 collision rectangle; a null result is only logged.
    */
   private void refreshRect() {
      this.collisionRect = this.animator.getCollisionRect(0);
      if(this.collisionRect == null) {
         System.out.println("npc collision rect is null ===");
      }

   }

   /**
    * Returns a new array in screen coordinates, with the offsets added to getScreenX/getScreenY
    * and the size unchanged. For example, rect {-8, -16, 16, 16} at screen (100, 50) gives {92,
    * 34, 16, 16}.
    */
   public final int[] getBounds() {
      return new int[]{this.collisionRect[0] + this.getScreenX(), this.collisionRect[1] + this.getScreenY(), this.collisionRect[2], this.collisionRect[3]};
   }

   /**
    * Needs animType to be set and the current map loaded, because setNameByType reads both.
    */
   public final void init() {
      this.setNameByType(this.animType);
   }

   /**
    * NPCs ignore damage.
    */
   public final void applyDamage(int amount) {
   }

   public final byte getFacing() {
      return this.facing;
   }

   /**
    * Direction 0 probes the tile row at the box bottom (moving down), 1 the top row (up), 2 the
    * left column (left), and 3 the right column (right). A negative tile value blocks. On a block
    * it sets tileBlocked and returns a pixel offset. Otherwise it returns 0, and it also returns 0
    * when the edge tile equals the actor's own tileX/tileY. Example for direction 0 with 16-pixel
    * tiles and box y=10, h=20: the bottom is 30, the edge row is 1, and a block returns 30 % 16 +
    * 1 = 15.
    */
   public final int computeLimit(byte direction, int[] box) {
      int limit = 0;
      this.tileBlocked = false;
      int spanX = 0;
      int spanY = 0;
      if(direction == 0) {
         this.edgeTileX = box[0] / GameMap.getTileWidth();
         this.edgeTileY = (box[1] + box[3]) / GameMap.getTileHeight();
         // Number of extra tile columns the box spans past edgeTileX, so every column under the
         // edge is probed.
         spanX = (box[0] + box[2]) / GameMap.getTileWidth() - this.edgeTileX;
         if(this.tileY != this.edgeTileY) {
            for(int x = this.edgeTileX; x <= this.edgeTileX + spanX; ++x) {
               if(Actor.map.tileLayer[this.edgeTileY][x] < 0) {
                  this.tileBlocked = true;
                  limit = (box[1] + box[3]) % GameMap.getTileHeight() + 1;
                  return limit;
               }
            }
         }
      } else {
         int y;
         if(direction == 1) {
            this.edgeTileX = box[0] / GameMap.getTileWidth();
            this.edgeTileY = box[1] / GameMap.getTileHeight();
            spanX = (box[0] + box[2]) / GameMap.getTileWidth() - this.edgeTileX;
            if(this.tileY != this.edgeTileY) {
               for(y = this.edgeTileX; y <= this.edgeTileX + spanX; ++y) {
                  if(Actor.map.tileLayer[this.edgeTileY][y] < 0) {
                     this.tileBlocked = true;
                     // Example for direction 1 with 16-pixel tiles and box y=20: row 1 is probed,
                     // and a block returns 16 - 20 % 16 = 12.
                     limit = GameMap.getTileHeight() - box[1] % GameMap.getTileHeight();
                     return limit;
                  }
               }
            }
         } else if(direction == 2) {
            this.edgeTileX = box[0] / GameMap.getTileWidth();
            this.edgeTileY = box[1] / GameMap.getTileHeight();
            spanY = (box[1] + box[3]) / GameMap.getTileHeight() - this.edgeTileY;
            if(this.tileX != this.edgeTileX) {
               for(y = this.edgeTileY; y <= this.edgeTileY + spanY; ++y) {
                  if(Actor.map.tileLayer[y][this.edgeTileX] < 0) {
                     this.tileBlocked = true;
                     limit = GameMap.getTileWidth() - box[0] % GameMap.getTileWidth();
                     return limit;
                  }
               }
            }
         } else if(direction == 3) {
            this.edgeTileX = (box[0] + box[2]) / GameMap.getTileWidth();
            this.edgeTileY = box[1] / GameMap.getTileHeight();
            spanY = (box[1] + box[3]) / GameMap.getTileHeight() - this.edgeTileY;
            if(this.tileX != this.edgeTileX) {
               for(y = this.edgeTileY; y <= this.edgeTileY + spanY; ++y) {
                  if(Actor.map.tileLayer[y][this.edgeTileX] < 0) {
                     this.tileBlocked = true;
                     limit = (box[0] + box[2]) % GameMap.getTileWidth() + 1;
                     return limit;
                  }
               }
            }
         }
      }

      return limit;
   }

   /**
    * Hidden NPCs are not drawn.
    */
   public final void draw(Graphics g) {
      if(!this.hidden) {
         this.animator.draw(g);
      }

   }

   /**
    * Hidden NPCs neither animate nor move. Type 41 switches to mode 2 once scripts are idle and it
    * is not talking, and it never calls moveStep. Other types wander only when scripts are idle,
    * they are inView, and they are not stationary; otherwise they drop back to mode 0.
    */
   public final void tick() {
      if(!this.hidden) {
         this.animator.update();
         if(this.animType == 41) {
            if(GameMap.scriptEngine.isIdle() && !this.talking && this.aiMode != 2) {
               this.changeAction(2, 0);
            }
         } else {
            if(GameMap.scriptEngine.isIdle()) {
               if(this.inView && !this.stationary) {
                  this.wander();
               } else if(this.aiMode != 0) {
                  this.changeAction(0, this.facing);
               }
            }

            // An open dialog forces the standing action even in the middle of a walk.
            if(GameMap.scriptEngine.dialog != null && this.aiMode != 0) {
               this.changeAction(0, this.facing);
            }

            // Runs every frame for types other than 41, whether or not the NPC is wandering.
            this.moveStep();
         }
      }
   }

   /**
    * Off-screen NPCs stand in mode 0. An NPC with the name compared below never wanders. idleTimer
    * only counts while standing.
    */
   private void wander() {
      if(!this.onScreen) {
         if(this.aiMode != 0) {
            this.changeAction(0, this.facing);
         }
      } else {
         if(this.name != null && this.name.equals("詹姆斯先生")) {
            return;
         }

         if(!this.wandering) {
            ++this.idleTimer;
         }

         this.updateIdle();
         if(this.wandering) {
            this.updateWander();
         }

      }
   }

   /**
    * A blocked tile or hit from the last movement cancels the walk. A new walk starts when
    * idleTimer % 80 equals nextWanderTime and the NPC is standing. Example: with nextWanderTime
    * 25, the walk starts on the 25th idle frame, picks a random direction from randomInt(4),
    * switches to mode 1, and resets the timer and progress.
    */
   private void updateIdle() {
      // Non-short-circuit OR of two booleans; either flag stops the walk.
      if(this.tileBlocked | this.hitSomething) {
         this.wandering = false;
         if(this.aiMode != 0) {
            this.changeAction(0, this.facing);
         }
      }

      if(this.idleTimer % 80 == this.nextWanderTime && this.aiMode == 0) {
         this.nextWanderTime = Utils.randomInt(80);
         this.wandering = true;
         this.facing = (byte)Utils.randomInt(4);
         this.changeAction(1, this.facing);
         this.wanderDistance = Utils.randomInt(32) + 16;
         this.wanderProgress = 0;
         this.idleTimer = 0;
      }

   }

   /**
    * Progress grows by walkSpeed each frame, so a distance of 40 at speed 2 ends after 20 frames
    * unless the range check stops it first. Ending a walk resets idleTimer and returns to mode 0.
    */
   private void updateWander() {
      this.wanderProgress += this.walkSpeed;
      this.checkWanderRange(wanderRange);
      if(this.wanderProgress >= this.wanderDistance) {
         this.wandering = false;
      }

      if(!this.wandering) {
         this.idleTimer = 0;
         this.changeAction(0, this.facing);
      }

   }

   /**
    * Ends the walk once the NPC is range pixels past home along its facing axis only. For example,
    * facing 3 with homeX 100 stops at baseX 140 or more.
    */
   private void checkWanderRange(int range) {
      if(this.facing == 0) {
         if(this.baseY >= this.homeY + range) {
            this.wandering = false;
         }
      } else if(this.facing == 1) {
         if(this.baseY <= this.homeY - range) {
            this.wandering = false;
         }
      } else if(this.facing == 2) {
         if(this.baseX <= this.homeX - range) {
            this.wandering = false;
         }
      } else if(this.facing == 3 && this.baseX >= this.homeX + range) {
         this.wandering = false;
      }

   }

   static {
      wanderRange = 40;
   }
}
