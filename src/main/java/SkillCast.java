/*
 * One use of a skill that spawns Effect objects over successive frames, chosen by skillId, and
 * then marks itself dead. Casts are queued in the static casts Vector by addCast and driven by
 * updateCasts, which updates live casts and removes dead ones. The constructor sets level first,
 * then per-skill damageType, mode and stepCount. Some skills register a Buff or apply damage at
 * once. Skill ids start at 10: skillId - 10 indexes GameData.activeSkillIds and, for most skills,
 * GameMap.magicEffects.
 */
import java.util.Vector;

public final class SkillCast {
   public int skillId;
   /**
    * The learned level when the owner has animType 1, and 9 for any other owner.
    */
   private int level;
   /**
    * Number of waves (five frames each) or frames of effects a multi-step skill emits.
    */
   public int stepCount;
   private Actor owner;
   private byte direction;
   /**
    * Base sequence value passed to Effect.initFromEffect, either 0 or 1.
    */
   private int mode;
   public byte damageType;
   /**
    * Cleared by clearCasts; nothing in this class sets it.
    */
   public static boolean active;
   /**
    * Written only for skill 22 in initSkill.
    */
   public static byte pendingDamageType;
   public static byte pendingSkillId;
   /**
    * Counts update calls; the wave index is frame / 5.
    */
   public int frame;
   private int posX;
   private int posY;
   public boolean alive;
   /**
    * For burst skills 18 to 20, three waves, indexed by frame / 5, of four tile offsets scaled by
    * 16 around the cast point: diagonals one tile out, then orthogonals two tiles out, then
    * diagonals two tiles out. initMode(1) always sets stepCount to 3, so the index stays within
    * the three rows.
    */
   private static byte[][][] offsets = new byte[][][]{{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}, {{-2, 0}, {0, -2}, {2, 0}, {0, 2}}, {{-2, -2}, {2, -2}, {-2, 2}, {2, 2}}};
   public static Vector casts = new Vector(10);

   /**
    * initLevel must run before initSkill, because initSkill and initMode read level.
    */
   public SkillCast(int skillId, Actor owner, int x, int y, byte direction) {
      this.skillId = skillId;
      this.owner = owner;
      this.frame = 0;
      this.alive = true;
      this.posX = x;
      this.posY = y;
      this.direction = direction;
      this.initLevel();
      this.initSkill();
   }

   private void initLevel() {
      if(this.owner.animType == 1) {
         this.level = LearnedSkill.getLevel(GameData.activeSkillIds[this.skillId - 10]);
      } else {
         this.level = 9;
      }
   }

   /**
    * base + (level - 1) * growth from the skill's GameData tables. For example, base 20, growth 5,
    * level 3 gives 30, and level 1 gives the base alone.
    */
   public final int computeValue() {
      byte learnedSkillId = GameData.activeSkillIds[this.skillId - 10];
      int base = GameData.skillBaseValues[learnedSkillId];
      int growth = GameData.skillGrowthValues[learnedSkillId];
      return base + (this.level - 1) * growth;
   }

   /**
    * Skills 10, 14 and 12 register a Buff. Skills 15 to 17 become line bolts and 18 to 20 ring
    * bursts. Skill 21 applies damage to the player at once, using the same formula as
    * computeValue. Skill 22 stores pending statics and runs 5 waves, and skill 25 runs 12 frames.
    * Every other id is a single step with damageType 0.
    */
   private void initSkill() {
      byte learnedSkillId;
      switch(this.skillId) {
      case 10:
      case 14:
         this.damageType = 0;
         this.mode = 0;
         Buff.register(new Buff(1, this.skillId, GameData.activeSkillIds[this.skillId - 10]));
         return;
      case 11:
      case 13:
      case 23:
      case 24:
      case 26:
      case 27:
      default:
         this.damageType = 0;
         this.mode = 0;
         this.stepCount = 1;
         return;
      case 12:
         this.damageType = 11;
         this.mode = 0;
         Buff.register(new Buff(1, this.skillId, GameData.activeSkillIds[this.skillId - 10]));
         return;
      case 15:
         this.damageType = 8;
         this.mode = 0;
         this.initMode(0);
         return;
      case 16:
         this.damageType = 9;
         this.mode = 0;
         this.initMode(0);
         return;
      case 17:
         this.damageType = 10;
         this.mode = 0;
         this.initMode(0);
         return;
      case 18:
         this.damageType = 8;
         this.mode = 1;
         this.initMode(1);
         return;
      case 19:
         this.damageType = 9;
         this.mode = 1;
         this.initMode(1);
         return;
      case 20:
         this.damageType = 10;
         this.mode = 1;
         this.initMode(1);
         return;
      case 21:
         learnedSkillId = GameData.activeSkillIds[this.skillId - 10];
         int base = GameData.skillBaseValues[learnedSkillId];
         int growth = GameData.skillGrowthValues[learnedSkillId];
         GameMap.player.applyDamage(base + (this.level - 1) * growth);
         return;
      case 22:
         pendingDamageType = 10;
         pendingSkillId = GameData.activeSkillIds[this.skillId - 10];
         this.mode = 0;
         this.stepCount = 5;
         return;
      case 25:
         this.damageType = 0;
         this.mode = 0;
         this.stepCount = 12;
      }
   }

   /**
    * Kind 0 (line bolts) gives 3 steps below level 4, 4 steps below level 7, and 5 otherwise;
    * level 5, for example, gives 4 bolts. Kind 1 (bursts) gives 3 at every level.
    */
   private void initMode(int kind) {
      byte step;
      if(kind == 0) {
         if(this.level < 4) {
            step = 3;
         } else if(this.level < 7) {
            step = 4;
         } else {
            step = 5;
         }

         this.stepCount = step;
         this.mode = 0;
      } else {
         if(this.level < 4) {
            step = 3;
         } else if(this.level < 7) {
            step = 3;
         } else {
            step = 3;
         }

         this.stepCount = step;
         this.mode = 1;
      }
   }

   private void update() {
      // Skills 15 to 17: each wave spawns one bolt 16 * (wave + 1) pixels from the cast point.
      // Direction 0 adds to y, 1 subtracts from y, 2 subtracts from x, and 3 adds to x. Frame 10
      // is wave 2, so the bolt lands 48 pixels away.
      if(this.skillId != 15 && this.skillId != 16 && this.skillId != 17) {
         if(this.skillId != 18 && this.skillId != 19 && this.skillId != 20) {
            // Skills 11 and 13 add direction to mode to pick a directional effect sequence.
            if(this.skillId == 13 || this.skillId == 11) {
               if(this.frame == 0) {
                  Effect effect = new Effect(this);
                  effect.configure(this.skillId, this.direction, this.owner);
                  effect.setPosition(this.posX, this.posY);
                  effect.initFromEffect(GameMap.magicEffects[this.skillId - 10], this.mode + this.direction);
                  Effect.addEffect(effect);
               }

               this.alive = false;
            } else {
               int i;
               Effect spark;
               // Skill 22 sets the flash colour every frame and spawns 5 sparks at random view
               // positions every five frames while frame / 5 < stepCount. Frames 25 to 29 spawn
               // nothing, and at frame 30 the flash is reset and the cast ends.
               if(this.skillId == 22) {
                  GameMap.setFlashColor(0);
                  if(this.frame / 5 < this.stepCount) {
                     if(this.frame % 5 == 0) {
                        for(i = 0; i < 5; ++i) {
                           spark = new Effect(this);
                           spark.configure(this.skillId, this.direction, this.owner);
                           spark.setPosition(GameMap.getViewX() + Utils.randomInt(360), GameMap.getViewY() + Utils.randomInt(260) + 100);
                           spark.initFromEffect(GameMap.magicEffects[this.skillId - 10], this.mode);
                           Effect.addEffect(spark);
                        }
                     }
                  } else if(this.frame / 5 > this.stepCount) {
                     GameMap.resetFlash();
                     this.alive = false;
                  }
               } else if(this.skillId == 25) {
                  if(this.frame < this.stepCount) {
                     for(i = 0; i < 3; ++i) {
                        spark = new Effect(this);
                        spark.configure(this.skillId, this.direction, this.owner);
                        spark.setPosition(GameMap.getViewX() + Utils.randomInt(360), GameMap.getViewY() + Utils.randomInt(260) + 100);
                        spark.initFromEffect(GameMap.magicEffects[this.skillId - 10], this.mode);
                        Effect.addEffect(spark);
                     }
                  } else if(this.frame > this.stepCount) {
                     this.alive = false;
                  }
               } else if(this.skillId == 26) {
                  if(this.frame == 0) {
                     Effect effect = new Effect(this);
                     effect.configure(this.skillId, this.direction, this.owner);
                     effect.setPosition(this.posX, this.posY);
                     effect.initFromEffect(GameMap.magicEffects[12], this.mode);
                     Effect.addEffect(effect);
                  }

                  this.alive = false;
               } else if(this.skillId == 27) {
                  if(this.frame == 0) {
                     spark = new Effect(this);
                     spark.configure(this.skillId, this.direction, this.owner);
                     spark.setPosition(this.posX, this.posY);
                     spark.initFromEffect(GameMap.magicEffects[6], this.mode);
                     Effect.addEffect(spark);
                  }

                  this.alive = false;
               } else {
                  if(this.frame == 0) {
                     Effect effect = new Effect(this);
                     effect.configure(this.skillId, this.direction, this.owner);
                     effect.setPosition(this.posX, this.posY);
                     effect.initFromEffect(GameMap.magicEffects[this.skillId - 10], this.mode);
                     Effect.addEffect(effect);
                  }

                  this.alive = false;
               }
            }
         } else if(this.frame / 5 < this.stepCount) {
            if(this.frame % 5 == 0) {
               // Skills 18, 19 and 20 map to effect slots 5, 6 and 7.
               int effectIndex = 5 + this.skillId - 18;

               for(int i = 0; i < 4; ++i) {
                  Effect effect = new Effect(this);
                  int x = this.posX + offsets[this.frame / 5][i][0] * 16;
                  int y = this.posY + offsets[this.frame / 5][i][1] * 16;
                  effect.setPosition(x, y);
                  effect.configure(this.skillId, this.direction, this.owner);
                  effect.initFromEffect(GameMap.magicEffects[effectIndex], this.mode);
                  Effect.addEffect(effect);
               }
            }
         } else {
            this.alive = false;
         }
      } else if(this.frame / 5 < this.stepCount) {
         if(this.frame % 5 == 0) {
            Effect bolt = new Effect(this);
            bolt.configure(this.skillId, this.direction, this.owner);
            switch(this.direction) {
            case 0:
               bolt.setPosition(this.posX, this.posY + 16 * (this.frame / 5 + 1));
               break;
            case 1:
               bolt.setPosition(this.posX, this.posY - 16 * (this.frame / 5 + 1));
               break;
            case 2:
               bolt.setPosition(this.posX - 16 * (this.frame / 5 + 1), this.posY);
               break;
            case 3:
               bolt.setPosition(this.posX + 16 * (this.frame / 5 + 1), this.posY);
            }

            bolt.initFromEffect(GameMap.magicEffects[this.skillId - 10], this.mode);
            Effect.addEffect(bolt);
         }
      } else {
         this.alive = false;
      }

      // Runs even after alive is cleared; the cast is removed on the next updateCasts pass.
      ++this.frame;
   }

   /**
    * Skill 22 also switches the map flash to type 2 when queued.
    */
   public static void addCast(SkillCast cast) {
      casts.addElement(cast);
      if(cast.skillId == 22) {
         GameMap.setFlashType(2);
      }

   }

   public static void clearCasts() {
      casts.removeAllElements();
      active = false;
   }

   /**
    * Walks backward, so removeElementAt does not shift entries that have not been visited yet.
    */
   public static void updateCasts() {
      for(int index = casts.size() - 1; index >= 0; --index) {
         SkillCast cast;
         if((cast = (SkillCast)casts.elementAt(index)).alive) {
            cast.update();
         } else {
            casts.removeElementAt(index);
         }
      }

   }
}
