/*
 * Runs one enemy's behaviour on each game tick. tick() advances the animation and, while the
 * monster is alive, picks an AI routine by animState. That routine decides facing, walking, alert
 * and attack timing through shared flags and timers, then handles incoming hits and lets the
 * inherited moveStep move the actor. changeAction maps an (animState, mode) pair to an animation
 * sequence and reloads the body box, so initAnimation must run before any other call. Death awards
 * experience, advances kill quests and rolls loot; after a 300-tick wait the monster returns home,
 * rerolls its stats through init, and comes back once no other enemy blocks the spot.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor {

    /**
     * Created in initAnimation; changeAction, draw and tick all dereference it, so a monster used
     * before initAnimation throws.
     */
    private Animation animator;

    /**
     * Equals the level (stats[0]) divided by 6, capped at 4; it indexes the per-tier drop tables
     * and the ItemPickup. Example: level 17 gives tier 2, and level 30 gives 5, which is capped to
     * 4.
     */
    public byte tier;

    /**
     * Shared by every Monster; init rolls each level as minLevel plus Utils.randomInt(maxLevel -
     * minLevel), so setLevelRange has to run before monsters are initialised or respawned.
     */
    private static int minLevel;

    private static int maxLevel;

    /**
     * Offsets of the current frame's attack box (animator rect index 1), relative to the screen
     * position; it may be null on frames without one.
     */
    private int[] attackRect;

    /**
     * Offsets of the body box (animator rect index 0); loadCollisionRect leaves it unchanged
     * during the death mode, so a corpse keeps its last living box.
     */
    private int[] collisionRect;

    /**
     * Tile column and row of the edge that computeLimit last probed.
     */
    private int edgeTileX;

    private int edgeTileY;

    /**
     * Monster base position minus player base position; a negative deltaX makes the AI face 3, a
     * negative deltaY makes it face 0.
     */
    private int deltaX;

    private int deltaY;

    /**
     * Set while the player is inside this monster's attack zone; while it is set the AI counts
     * actionTimer toward the next attack instead of chasing or wandering.
     */
    private boolean attackReady;

    /**
     * True while a wander step, chase or dash is in progress; public, so code outside this class
     * can read or clear it.
     */
    public boolean walking;

    /**
     * Ticks spent standing still; idle starts a wander when idleTimer % 40 equals idleInterval.
     */
    private int idleTimer;

    /**
     * Random phase in the 40-tick wander cycle, so monsters created together do not all start
     * walking on the same tick.
     */
    private int idleInterval;

    /**
     * Distance budget of a wander step; finishMove adds walkSpeed to moveTimer each tick until
     * moveTimer reaches this value.
     */
    private int moveDuration;

    private int moveTimer;

    /**
     * Skill handed to spawnSkill; ranged AI sets it by animType, startSkill sets it to type - 10,
     * and the boss AI uses 16 or 15.
     */
    private byte skillId;

    /**
     * Set per animState by setAttackRanges; the AI compares it against the distance to the player
     * on each axis.
     */
    private int attackRange;

    /**
     * Tick counter toward the next attack; its cycle length and trigger value differ between AI
     * routines.
     */
    private int actionTimer;

    /**
     * Used two ways: the boss AI attacks when actionTimer equals it, and the charger AI uses it as
     * the number of dash animation loops left.
     */
    private byte nextActionDelay;

    /**
     * Ticks spent in the boss wind-up mode 7; the strike cannot fire before it reaches 10.
     */
    private byte castTimer;

    /**
     * Player position captured when a boss strike is marked; the strike lands there even if the
     * player moves.
     */
    private int strikeX;

    private int strikeY;

    /**
     * True for the charger while it dashes (mode 6); it is cleared on the first AI tick after the
     * mode changes away from 6.
     */
    private boolean dashing;

    /**
     * Player position captured when a ranged attack is triggered; the projectile is aimed at this
     * point.
     */
    private int skillTargetX;

    private int skillTargetY;

    /**
     * Half-width of the square zone that turns an idle monster into a chaser; animState 1 never
     * sets it, and the ranged AI never reads it.
     */
    private int alertRange;

    private boolean alerted;

    private boolean retreating;

    /**
     * One flag per boss type 13, 14 and 15 (index animType - 13), set to 1 when the boss version
     * of that type dies; shared across all monsters.
     */
    public static byte[] defeatedFlags = new byte[3];

    public Monster() {
        // Base speed; the charger raises it to 4 for a dash and sets it back to 3 afterwards.
        this.walkSpeed = 3;
        this.idleInterval = Utils.randomInt(20);
        // The boss AI fires when actionTimer reaches this value, so the first boss attack waits at
        // least 30 ticks.
        this.nextActionDelay = (byte) (Utils.randomInt(30) + 30);
    }

    /**
     * Must be called once, after animState is set and before tick or any changeAction; it starts
     * the monster in idle mode 0 facing 0.
     */
    public final void initAnimation(Stage stage) {
        this.animator = new Animation(stage, this);
        this.facing = 0;
        this.changeAction(0, this.facing);
    }

    /**
     * Looks up the first animation sequence for the mode in
     * GameData.actionFrameStarts[animState][mode]. It adds the facing only where that row is
     * directional, restarts frame timing, records the mode in aiMode and reloads the body box.
     * Mode 4 is death and clears alive. Example: animState 0, mode 1, dir 3 gives
     * actionFrameStarts[0][1] + 3.
     */
    public final void changeAction(int mode, int dir) {
        int sequence = 0;
        switch (this.animState) {
            // States 0, 9, 2 and 3 have four directional sequences for modes 0 to 3; for these
            // states a mode above 4 leaves sequence 0, except state 3, which handles it further
            // down.
            case 0:  
            case 9:  
                if (mode < 4) {
                    sequence = GameData.actionFrameStarts[this.animState][mode] + dir;
                    break;
                }
                if (mode == 4) {
                    sequence = GameData.actionFrameStarts[this.animState][mode];
                    this.alive = false;
                }
                break;
            // State 1 (ranged) has one sequence per mode, whatever the direction.
            case 1:  
                sequence = GameData.actionFrameStarts[this.animState][mode];
                if (mode == 4) {
                    this.alive = false;
                }
                break;
            case 2:  
                if (mode < 4) {
                    sequence = GameData.actionFrameStarts[this.animState][mode] + dir;
                    break;
                }
                if (mode == 4) {
                    sequence = GameData.actionFrameStarts[this.animState][mode];
                    this.alive = false;
                }
                break;
            case 3:  
                if (mode < 4) {
                    sequence = GameData.actionFrameStarts[this.animState][mode] + dir;
                    break;
                }
                if (mode == 4) {
                    sequence = GameData.actionFrameStarts[this.animState][mode];
                    this.alive = false;
                    break;
                }
                // Charger modes 5 (wind-up) and 6 (dash) use a single sequence each.
                sequence = GameData.actionFrameStarts[this.animState][mode];
                break;
            // The boss state 4 also reaches rows 7, 8 and 9 from updateBossAi, without direction.
            case 4:  
                sequence = GameData.actionFrameStarts[this.animState][mode];
                if (mode == 4) {
                    this.alive = false;
                }
                break;
            case 8:  
                sequence = GameData.actionFrameStarts[this.animState][mode];
                if (mode == 4) {
                    this.alive = false;
                }
                break;
        }
        // Any animState not listed here falls back to sequence 0.
        this.animator.setSequence(sequence);
        this.animator.frameTicks = 0;
        this.aiMode = mode;
        // Reloaded on every mode change because the body box depends on the current frame set.
        this.loadCollisionRect();
    }

    private void loadAttackRect() {
        this.attackRect = this.animator.getCollisionRect(1);
    }

    /**
     * Returns a new array translated to screen coordinates, so the cached offsets are never
     * changed. It returns null when the frame has no attack box, and attackPlayer treats that as
     * no hit.
     */
    private int[] getAttackRect() {
        if (attackRect == null)
            return null;
        int[] rect = new int[4];
        rect[0] = this.attackRect[0] + this.getScreenX();
        rect[1] = this.attackRect[1] + this.getScreenY();
        rect[2] = this.attackRect[2];
        rect[3] = this.attackRect[3];
        return rect;
    }

    private void loadCollisionRect() {
        // Skipped during the death mode, so a corpse keeps the box of its last living frame for
        // the respawn overlap test.
        if (aiMode != 4) {
            this.collisionRect = this.animator.getCollisionRect(0);
        }
        if (this.collisionRect == null) {
            System.out.println(" enemy collision rect is null ===");
        }
    }

    /**
     * Translates the body box to screen space and shrinks width and height by one. Example:
     * offsets {-8, -16, 16, 16} at screen (100, 50) give {92, 34, 15, 15}. It throws if
     * collisionRect was never loaded.
     */
    public final int[] getBounds() {
        int[] rect = new int[4];
        rect[0] = this.collisionRect[0] + this.getScreenX();
        rect[1] = this.collisionRect[1] + this.getScreenY();
        rect[2] = this.collisionRect[2] - 1;
        rect[3] = this.collisionRect[3] - 1;
        return rect;
    }

    public final byte getFacing() {
        return this.facing;
    }

    // Returns how far the rect reaches into a blocking tile on the given side, or 0.
    public final int computeLimit(byte side, int[] rect) {
        // Sides 0 and 1 probe the tile row at the bottom or top edge across every column the rect
        // spans; sides 2 and 3 probe the tile column at the left or right edge across every row it
        // spans.
        int result = 0;
        int spanX = 0;
        int spanY = 0;
        // Cleared on every call, so tileBlocked only reflects the most recent probe; idle and
        // finishRetreat read it.
        this.tileBlocked = false;
        if (side == 0) {
            this.edgeTileX = rect[0] / GameMap.getTileWidth();
            this.edgeTileY = (rect[1] + rect[3]) / GameMap.getTileHeight();
            spanX = (rect[0] + rect[2]) / GameMap.getTileWidth() - this.edgeTileX;
            // The row is tested only when the edge lies in a different row from the actor's
            // current tileY, so a rect still inside its own tile row never reports a block.
            if (this.tileY != this.edgeTileY) {
                for (int ei = edgeTileX; ei <= this.edgeTileX + spanX; ei++) {
                    // A negative tile value counts as blocking.
                    if (Actor.map.tileLayer[this.edgeTileY][ei] < 0) {
                        this.tileBlocked = true;
                        // Depth of the bottom edge into the blocking row. Example: tile height 16,
                        // y 40 and height 10 put the edge at 50, in row 3, and give 50 % 16 + 1 =
                        // 3.
                        result = (rect[1] + rect[3]) % GameMap.getTileHeight() + 1;
                        break;
                    }
                }
            }
        } else if (side == 1) {
            this.edgeTileX = rect[0] / GameMap.getTileWidth();
            this.edgeTileY = rect[1] / GameMap.getTileHeight();
            spanX = (rect[0] + rect[2]) / GameMap.getTileWidth() - this.edgeTileX;
            if (this.tileY != this.edgeTileY) {
                for (int ei = edgeTileX; ei <= this.edgeTileX + spanX; ei++) {
                    if (Actor.map.tileLayer[this.edgeTileY][ei] < 0) {
                        this.tileBlocked = true;
                        // Distance from the top edge to the end of its tile. Example: y 30 with
                        // tile height 16 gives 16 - 14 = 2.
                        result = GameMap.getTileHeight() - rect[1] % GameMap.getTileHeight();
                        break;
                    }
                }
            }
        } else if (side == 2) {
            this.edgeTileX = rect[0] / GameMap.getTileWidth();
            this.edgeTileY = rect[1] / GameMap.getTileHeight();
            spanY = (rect[1] + rect[3]) / GameMap.getTileHeight() - this.edgeTileY;
            if (this.tileX != this.edgeTileX) {
                for (int ej = edgeTileY; ej <= this.edgeTileY + spanY; ej++) {
                    if (Actor.map.tileLayer[ej][this.edgeTileX] < 0) {
                        this.tileBlocked = true;
                        // Same measure as side 1, taken on the x axis for the left edge.
                        result = GameMap.getTileWidth() - rect[0] % GameMap.getTileWidth();
                        break;
                    }
                }
            }
        } else if (side == 3) {
            this.edgeTileX = (rect[0] + rect[2]) / GameMap.getTileWidth();
            this.edgeTileY = rect[1] / GameMap.getTileHeight();
            spanY = (rect[1] + rect[3]) / GameMap.getTileHeight() - this.edgeTileY;
            if (this.tileX != this.edgeTileX) {
                for (int ej = edgeTileY; ej <= this.edgeTileY + spanY; ej++) {
                    if (Actor.map.tileLayer[ej][this.edgeTileX] < 0) {
                        this.tileBlocked = true;
                        // Same measure as side 0, taken on the x axis for the right edge.
                        result = (rect[0] + rect[2]) % GameMap.getTileWidth() + 1;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds stats from the base row for animType (animType is 1-based) and rolls a level between
     * the static bounds. It scales stats 1 onward by growth rates, then derives hp, hit power,
     * evade, tier and attack ranges. If no row exists it only sets alive and returns, so stats
     * keep their previous contents. resetState calls it again on each respawn, so every respawn
     * rerolls the level.
     */
    public final void init() {
        this.alive = true;
        if (this.animType - 1 >= GameData.monsterStats.length) {
            return;
        }
        int length = GameData.monsterStats[this.animType - 1].length;
        this.stats = new int[length];
        System.arraycopy(GameData.monsterStats[this.animType - 1], 0, this.stats, 0, length);
        // A boss gets three times the base stats[1] before growth is applied; setHp uses stats[1]
        // as starting hp.
        if (this.isBoss) {
            this.stats[1] *= 3;
        }
        this.stats[0] = minLevel + Utils.randomInt(maxLevel - minLevel);
        for (int i = 0; i < GameData.monsterGrowthRates.length; i++) {
            // Integer growth: each stat adds (level - 1) * base * rate / 100. Example: base 100,
            // rate 10, level 5 gives 100 + 4 * 100 * 10 / 100 = 140. A level-1 monster keeps its
            // base values.
            this.stats[i + 1] += (this.stats[0] - 1) * this.stats[i + 1] * GameData.monsterGrowthRates[i] / 100;
        }
        this.setHp(this.stats[1]);
        this.computeHitPower();
        this.computeEvadeRate();
        // Computed after growth, so tier follows the rolled level only.
        this.tier = (byte) (this.stats[0] / 6);
        if (this.tier > 4) {
            this.tier = 4;
        }
        this.resetPushStep();
        this.setAttackRanges();
        // These four types can poison the player, through the check in attackPlayer.
        if (this.animType == 3 || this.animType == 6 || this.animType == 9 || this.animType == 11) {
            this.poisonous = true;
        }
        if (this.animType == 19) {
            this.attackElement = 8;
        }
        // Types 13, 14 and 15 get fixed display names; the returns only skip the remaining name
        // checks.
        if (this.animType == 15) {
            this.name = "诅咒面具";
            return;
        }
        if (this.animType == 13) {
            this.name = "血法师";
            return;
        }
        if (this.animType == 14) {
            this.name = "地狱咆哮";
        }
    }

    /**
     * Static, so the range applies to every monster initialised or respawned afterwards.
     */
    public static void setLevelRange(int min, int max) {
        minLevel = min;
        maxLevel = max;
    }

    
    /**
     * Sets attack and alert ranges for the AI family chosen by animState. State 8 sets neither,
     * and state 1 sets only attackRange.
     */
    private void setAttackRanges() {
        if (this.animState == 0) {
            this.attackRange = 28;
            this.alertRange = 50;
            return;
        }
        if (this.animState == 1) {
            this.attackRange = 70;
            return;
        }
        if (this.animState == 2) {
            this.attackRange = 40;
            this.alertRange = 50;
            return;
        }
        if (this.animState == 3) {
            this.attackRange = 38;
            this.alertRange = 50;
            return;
        }
        if (this.animState == 4) {
            this.attackRange = 300;
            this.alertRange = 300;
            return;
        }
        if (this.animState == 9) {
            this.attackRange = 70;
            this.alertRange = 80;
        }
    }

    /**
     * Both the on-screen message and addExp call this, so the displayed amount always matches the
     * exp granted.
     */
    private int getExpReward() {
        if (GameCanvas.unlockedA)
            return this.stats[12] * 2;
        return this.stats[12];
    }

    private void setHp(int hp) {
        this.hp = hp;
    }

    /**
     * Adds a signed change, so damage arrives as a negative amount, and hp is clamped at 0. On map
     * 26 the monster is never killed: it stays alive with 0 hp.
     */
    public final void applyDamage(int amount) {
        this.hp += amount;
        if (this.hp <= 0) {
            this.hp = 0;
            if (GameMap.currentMapIndex == 26)
                return;
            this.die();
        }
    }

    public final void draw(Graphics graphics) {
        this.animator.draw(graphics);
    }

    /**
     * Per-frame update. Everything, the animation included, freezes while a dialog is open. AI and
     * poison run only while the script engine is idle and the player lives. Hits are handled every
     * tick. moveStep comes last, so it uses the facing and walking state set in the same tick.
     */
    public final void tick() {
        if (DialogManager.dialogOpen) {
            return;
        }
        this.animator.update();
        if (this.alive) {
            if (GameMap.scriptEngine.isIdle() && GameMap.player.alive) {
                this.updateAi();
                this.updatePoison();
            } else if (!GameMap.player.alive && this.aiMode != 0) {
                this.changeAction(0, this.facing);
            }
            this.handleHits();
            // A scripted dialog forces the monster to idle while it plays.
            if (GameMap.scriptEngine.dialog != null && this.aiMode != 0) {
                this.changeAction(0, this.facing);
            }
            this.moveStep();
            return;
        }
        // Holds a dead monster on the last frame of its death animation.
        if (this.animator.frame >= this.animator.frameCount - 1) {
            this.animator.setFrame(this.animator.frameCount - 1);
        }
        // The respawn countdown pauses during scripts and while the player is dead.
        if (GameMap.scriptEngine.isIdle() && GameMap.player.alive) {
            this.deathTimer++;
        }
        // Respawn after 300 ticks, retried every 30 ticks until the spot is free.
        if (this.deathTimer >= 300) {
            // On the first respawn tick the monster moves home, and reorderByY gets a flag that
            // depends on whether it moves down (baseY < homeY) or up.
            if (this.deathTimer == 300) {
                this.setX(this.homeX);
                if (this.baseY < this.homeY) {
                    this.setY(this.homeY);
                    this.reorderByY((byte) 0, 1);
                } else {
                    this.setY(this.homeY);
                    this.reorderByY((byte) 1, 1);
                }
            }
            // The first attempt runs on tick 300 itself (300 % 30 == 0), then every 30 ticks until
            // the spot is clear; bosses never pass this test, so they stay dead.
            if (this.deathTimer % 30 == 0 && !this.isBoss) {
                this.hitSomething = this.overlapsOtherEnemy(this.getBounds());
                System.out.println("Relive false === " + this.hitSomething);
                if (!this.hitSomething) {
                    this.resetState();
                }
            }
        }
    }

    
    /**
     * Scans every entry of GameMap.sprites as an Actor, skipping itself by id and any actor in
     * death mode 4. Returns true on the first body box that overlaps rect.
     */
    private boolean overlapsOtherEnemy(int[] rect) {
        int i = GameMap.sprites.size();
        while (--i >= 0) {
            Actor actor = (Actor) GameMap.sprites.elementAt(i);
            if (this.id != actor.id && actor.aiMode != 4 &&
                    Utils.boxesOverlap(rect, actor.getBounds())) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Brings a dead monster back: idle animation facing 0, death timer and AI flags cleared, and
     * init rerolls level and stats and sets alive again.
     */
    private void resetState() {
        this.changeAction(0, 0);
        this.loadCollisionRect();
        this.deathTimer = 0;
        this.dashing = false;
        this.attackReady = false;
        this.walking = false;
        this.alerted = false;
        this.init();
    }

    /**
     * animState selects the AI family; any other state, such as 8, gets no AI and only moves and
     * takes hits.
     */
    private void updateAi() {
        if (this.animState == 0) {
            this.updateBruteAi();
            return;
        }
        if (this.animState == 1) {
            this.updateRangedAi();
            return;
        }
        if (this.animState == 2) {
            this.updateCasterAi();
            return;
        }
        if (this.animState == 3) {
            this.updateChargerAi();
            return;
        }
        if (this.animState == 4) {
            this.updateBossAi();
            return;
        }
        if (this.animState == 9) {
            this.updateChaseAi();
        }
    }

    
    /**
     * Same logic as updateBruteAi, run for animState 9 with its larger ranges (attack 70, alert
     * 80).
     */
    private void updateChaseAi() {
        this.deltaX = this.baseX - GameMap.player.baseX;
        this.deltaY = this.baseY - GameMap.player.baseY;
        int xDist = Math.abs(this.deltaX);
        int yDist = Math.abs(this.deltaY);
        if (xDist <= this.attackRange && yDist < 14) {
            this.attackReady = true;
            this.walking = false;
            this.alerted = false;
            if (this.deltaX < 0) {
                this.facing = 3;
            } else {
                this.facing = 2;
            }
            if (this.aiMode == 1) {
                this.changeAction(0, this.facing);
            }
        } else if (yDist <= this.attackRange && xDist < 14) {
            this.attackReady = true;
            this.walking = false;
            this.alerted = false;
            if (this.deltaY < 0) {
                this.facing = 0;
            } else {
                this.facing = 1;
            }
            if (this.aiMode == 1) {
                this.changeAction(0, this.facing);
            }
        } else {
            this.attackReady = false;
            this.actionTimer = 0;
            if (!this.onScreen) {
                if (this.aiMode != 0) {
                    this.changeAction(0, this.facing);
                }
                return;
            }
            if (!this.walking) {
                this.idleTimer++;
            }
            if (xDist <= this.alertRange && yDist <= this.alertRange) {
                this.startAlert();
            } else {
                this.idle();
            }
        }
        if (this.alerted) {
            this.chaseTarget(8, xDist, yDist);
        } else if (this.walking) {
            this.finishMove();
        } else if (this.attackReady) {
            this.actionTimer++;
            if (this.actionTimer > 30) {
                this.actionTimer = 0;
            }
            if (this.actionTimer % 30 == 5) {
                this.triggerAction(2);
            }
        }
        if (this.aiMode == 2) {
            if (this.animator.frame >= this.animator.frameCount - 1) {
                this.changeAction(0, this.facing);
            }
            this.loadAttackRect();
            this.attackPlayer(this.getAttackRect());
        }
    }

    
    /**
     * Melee AI. The monster attacks when the player is in line with it: along x within attackRange
     * and less than 14 px off in y, or the other way round. Otherwise it chases inside alertRange
     * or wanders. Only one of chase, wander step or attack countdown runs per tick.
     */
    private void updateBruteAi() {
        this.deltaX = this.baseX - GameMap.player.baseX;
        this.deltaY = this.baseY - GameMap.player.baseY;
        int xDist = Math.abs(this.deltaX);
        int yDist = Math.abs(this.deltaY);
        if (xDist <= this.attackRange && yDist < 14) {
            // In range: stop walking and chasing, face the player along the x axis, and cancel a
            // walk animation back to idle.
            this.attackReady = true;
            this.walking = false;
            this.alerted = false;
            if (this.deltaX < 0) {
                this.facing = 3;
            } else {
                this.facing = 2;
            }
            if (this.aiMode == 1) {
                this.changeAction(0, this.facing);
            }
        } else if (yDist <= this.attackRange && xDist < 14) {
            this.attackReady = true;
            this.walking = false;
            this.alerted = false;
            if (this.deltaY < 0) {
                this.facing = 0;
            } else {
                this.facing = 1;
            }
            if (this.aiMode == 1) {
                this.changeAction(0, this.facing);
            }
        } else {
            this.attackReady = false;
            this.actionTimer = 0;
            // Off screen the monster stops and does nothing further this tick, so off-screen
            // enemies neither wander nor chase.
            if (!this.onScreen) {
                if (this.aiMode != 0) {
                    this.changeAction(0, this.facing);
                }
                return;
            }
            if (!this.walking) {
                this.idleTimer++;
            }
            if (xDist <= this.alertRange && yDist <= this.alertRange) {
                this.startAlert();
            } else {
                this.idle();
            }
        }
        if (this.alerted) {
            this.chaseTarget(8, xDist, yDist);
        } else if (this.walking) {
            this.finishMove();
        } else if (this.attackReady) {
            // actionTimer cycles 0 to 30, 31 ticks in all; the attack fires when it reaches 5, so
            // the first blow comes 5 ticks after the player enters range and then every 31 ticks.
            this.actionTimer++;
            if (this.actionTimer > 30) {
                this.actionTimer = 0;
            }
            if (this.actionTimer % 30 == 5) {
                this.triggerAction(2);
            }
        }
        // The attack box is retested on every tick of attack mode 2, not just once; on the last
        // frame the monster returns to idle.
        if (this.aiMode == 2) {
            if (this.animator.frame >= this.animator.frameCount - 1) {
                this.changeAction(0, this.facing);
            }
            this.loadAttackRect();
            this.attackPlayer(this.getAttackRect());
        }
    }

    /**
     * Ranged AI for animState 1: it never moves, and fires at the player whenever both axis
     * distances are below attackRange.
     */
    private void updateRangedAi() {
        this.deltaX = this.baseX - GameMap.player.baseX;
        this.deltaY = this.baseY - GameMap.player.baseY;
        int xDist = Math.abs(this.deltaX);
        int yDist = Math.abs(this.deltaY);
        if (xDist < this.attackRange && yDist < this.attackRange) {
            this.attackReady = true;
        } else {
            this.attackReady = false;
        }
        if (this.attackReady) {
            // The counter is not reset when the player leaves range, so the next shot comes on the
            // next multiple of 10 after re-entry.
            this.actionTimer++;
            if (this.actionTimer % 10 == 0) {
                this.triggerAction(2);
                // Only types 3, 11 and 18 choose a projectile; any other type keeps its previous
                // skillId.
                if (this.animType == 3) {
                    this.skillId = 13;
                } else {
                    if (this.animType == 11) {
                        this.skillId = 14;
                    } else if (this.animType == 18) {
                        this.skillId = 17;
                    }
                }
                // The aim point is taken when the attack starts, so the projectile goes where the
                // player stood at that moment.
                this.skillTargetX = GameMap.player.baseX;
                this.skillTargetY = GameMap.player.baseY;
            }
        }
        if (this.aiMode == 2) {
            // The projectile is spawned when the attack animation shows frame 5; the last frame
            // returns to idle and restarts the count.
            if (this.animator.frame == 5) {
                this.spawnSkill(this.skillId, this.skillTargetX, this.skillTargetY, this.facing);
            } else if (this.animator.frame >= this.animator.frameCount - 1) {
                this.changeAction(0, this.facing);
                this.actionTimer = 0;
            }
        }
    }

    /**
     * Caster AI: it attacks when the player is inside a square of attackRange and otherwise chases
     * inside alertRange, which a boss widens by 200. Its skills are launched from its own
     * position.
     */
    private void updateCasterAi() {
        this.deltaX = this.baseX - GameMap.player.baseX;
        this.deltaY = this.baseY - GameMap.player.baseY;
        int xDist = Math.abs(this.deltaX);
        int yDist = Math.abs(this.deltaY);
        if (xDist < this.attackRange && yDist < this.attackRange) {
            this.attackReady = true;
            this.walking = false;
            this.alerted = false;
            if (!this.retreating) {
                // Faces along whichever axis separates it most from the player; a tie picks the x
                // axis.
                if (xDist < yDist) {
                    if (this.deltaY > 0) {
                        this.facing = 1;
                    } else {
                        this.facing = 0;
                    }
                } else if (this.deltaX > 0) {
                    this.facing = 2;
                } else {
                    this.facing = 3;
                }
                if (this.aiMode == 1) {
                    this.walking = false;
                    this.changeAction(0, this.facing);
                }
            }
        } else {
            this.attackReady = false;
            this.actionTimer = 0;
            if (!this.onScreen) {
                if (this.aiMode != 0) {
                    this.changeAction(0, this.facing);
                }
                return;
            }
            if (!this.walking) {
                this.idleTimer++;
            }
            int range = this.alertRange;
            if (this.isBoss) {
                range += 200;
            }
            if (xDist <= range && yDist <= range) {
                this.startAlert();
            } else {
                this.idle();
            }
        }
        if (this.alerted) {
            // Chases with attackRange as the turn distance, so it changes axis once it is roughly
            // in casting range.
            this.chaseTarget(this.attackRange, xDist, yDist);
        } else if (this.walking) {
            if (this.retreating) {
                this.finishRetreat();
            } else {
                this.finishMove();
            }
        } else if (this.attackReady) {
            // actionTimer cycles 0 to 35 (36 ticks) and casts when it reaches 10.
            this.actionTimer++;
            if (this.actionTimer > 35) {
                this.actionTimer = 0;
            }
            if (this.actionTimer % 35 == 10) {
                int skillType;
                if (this.animType == 10) {
                    // When the player is off both axes by 14 px or more, only the skill 20 (type
                    // 10) or 18 is used; when the player is nearly in line, it is a 50/50 pick
                    // between 20 and 17, or 18 and 15.
                    if (xDist >= 14 && yDist >= 14) {
                        skillType = 20;
                    } else {
                        skillType = Utils.randomInt(2);
                        if (skillType == 0) {
                            skillType = 20;
                        } else {
                            skillType = 17;
                        }
                    }
                } else {
                    if (xDist >= 14 && yDist >= 14) {
                        skillType = 18;
                    } else {
                        skillType = Utils.randomInt(2);
                        if (skillType == 0) {
                            skillType = 18;
                        } else {
                            skillType = 15;
                        }
                    }
                }
                this.startSkill(skillType);
            }
        }
        if (this.aiMode == 2 || this.aiMode == 3) {
            // The skill is released four frames before the end of the animation; for example frame
            // 6 when frameCount is 10.
            if (this.animator.frame == this.animator.frameCount - 4) {
                this.spawnSkill(this.skillId, this.baseX, this.baseY, this.facing);
            } else if (this.animator.frame >= this.animator.frameCount - 1) {
                this.changeAction(0, this.facing);
            }
        }
    }

    /**
     * Charger AI for animState 3: melee like the brute, but with an 18 px line tolerance and a
     * random choice between a plain attack and a wind-up followed by a dash that steers toward the
     * player.
     */
    private void updateChargerAi() {
        this.deltaX = this.baseX - GameMap.player.baseX;
        this.deltaY = this.baseY - GameMap.player.baseY;
        int xDist = Math.abs(this.deltaX);
        int yDist = Math.abs(this.deltaY);
        // While dashing, range checks are skipped; the dash ends once aiMode has left 6.
        if (this.dashing) {
            this.attackReady = false;
            this.alerted = false;
            if (this.aiMode != 6) {
                this.dashing = false;
            }
        } else if (xDist <= this.attackRange && yDist < 18) {
            this.attackReady = true;
            this.walking = false;
            this.alerted = false;
            if (this.deltaX < 0) {
                this.facing = 3;
            } else {
                this.facing = 2;
            }
            if (this.aiMode == 1) {
                this.changeAction(0, this.facing);
            }
        } else if (yDist <= this.attackRange && xDist < 18) {
            this.attackReady = true;
            this.walking = false;
            this.alerted = false;
            if (this.deltaY < 0) {
                this.facing = 0;
            } else {
                this.facing = 1;
            }
            if (this.aiMode == 1) {
                this.changeAction(0, this.facing);
            }
        } else {
            this.attackReady = false;
            this.actionTimer = 0;
            if (!this.onScreen) {
                if (this.aiMode != 0) {
                    this.changeAction(0, this.facing);
                }
                return;
            }
            if (!this.walking) {
                this.idleTimer++;
            }
            int range = this.alertRange;
            if (this.isBoss) {
                range += 200;
            }
            if (xDist <= range && yDist <= range) {
                this.startAlert();
            } else {
                this.idle();
            }
        }
        if (this.dashing) {
            this.steerTarget(8, xDist, yDist);
        } else if (this.alerted) {
            this.chaseTarget(8, xDist, yDist);
        } else if (this.walking) {
            this.finishMove();
        } else if (this.attackReady) {
            // The attack is chosen once, when the counter reaches exactly 12. The counter resets
            // only when an attack or dash ends or the player leaves range.
            this.actionTimer++;
            if (this.actionTimer == 12) {
                int round = Utils.randomInt(2);
                // Half the time the screen shakes and the wind-up mode 5 starts; otherwise it uses
                // a plain attack, but only from idle or walking.
                if (round == 0) {
                    Actor.map.setShake(14);
                    this.changeAction(5, this.facing);
                } else if (this.aiMode == 0 || this.aiMode == 1) {
                    this.changeAction(2, this.facing);
                }
            }
        }
        if (this.aiMode == 2) {
            if (this.animator.frame >= this.animator.frameCount - 1) {
                this.changeAction(0, this.facing);
                this.actionTimer = 0;
            }
            this.loadAttackRect();
            this.attackPlayer(this.getAttackRect());
            return;
        }
        // At the end of the wind-up the dash begins at speed 4 and lasts 8 loops of the dash
        // animation.
        if (this.aiMode == 5) {
            if (this.animator.frame >= this.animator.frameCount - 1) {
                this.actionTimer = 0;
                this.nextActionDelay = 8;
                this.dashing = true;
                this.walking = false;
                this.alerted = false;
                this.walkSpeed = 4;
                this.changeAction(6, this.facing);
                return;
            }
        } else if (this.aiMode == 6) {
            // Each finished dash loop uses up one of the 8; the last one restores speed 3 and
            // idles, which makes dashing false on the next tick.
            if (this.animator.frame >= this.animator.frameCount - 1) {
                this.nextActionDelay--;
                if (this.nextActionDelay == 0) {
                    this.walkSpeed = 3;
                    this.changeAction(0, this.facing);
                } else {
                    this.actionTimer = 0;
                }
            }
            this.loadAttackRect();
            this.attackPlayer(this.getAttackRect());
        }
    }

    /**
     * Boss AI for animState 4: no distance checks. It attacks each time actionTimer reaches
     * nextActionDelay, and the parity of the newly rolled delay chooses the attack.
     */
    private void updateBossAi() {
        this.actionTimer++;
        if (nextActionDelay == this.actionTimer) {
            this.attackReady = true;
        } else {
            this.attackReady = false;
        }
        if (this.attackReady) {
            this.nextActionDelay = (byte) (Utils.randomInt(30) + 30);
            // Even: a targeted strike. The player's spot is recorded, marked with an overlay
            // effect, and hit by skill 16 after the wind-up. Odd: mode 9, which ends with skill 15
            // at the boss's own position.
            if (this.nextActionDelay % 2 == 0) {
                this.castTimer = 0;
                this.changeAction(7, this.facing);
                this.strikeX = GameMap.player.baseX;
                this.strikeY = GameMap.player.baseY;
                Actor.spawnOverlayEffect(3, 0, this.strikeX, this.strikeY);
                this.skillId = 16;
            } else {
                this.changeAction(9, this.facing);
            }
            this.attackReady = false;
            this.actionTimer = 0;
        }
        if (this.aiMode == 7) {
            this.castTimer++;
            // The strike needs both the wind-up animation to finish and at least 10 ticks in mode
            // 7, which guarantees the player a warning period.
            if (this.animator.frame >= this.animator.frameCount - 1 && this.castTimer >= 10) {
                this.changeAction(8, this.facing);
                this.spawnSkill(this.skillId, this.strikeX, this.strikeY, this.facing);
            }
        } else if (this.aiMode == 8) {
            if (this.animator.frame >= this.animator.frameCount - 1) {
                changeAction(0, this.facing);
            }
        } else if (this.aiMode == 9) {
            if (this.animator.frame >= this.animator.frameCount - 1) {
                this.changeAction(0, this.facing);
                Actor.map.setShake(5);
                this.skillId = 15;
                this.spawnSkill(this.skillId, this.baseX, this.baseY, this.facing);
            }
        }
    }

    /**
     * Only an idle monster (mode 0) becomes alerted, so a wandering one finishes its step before
     * it starts to chase.
     */
    private void startAlert() {
        if (this.aiMode != 0) {
            return;
        }
        if (!this.alerted) {
            this.alerted = true;
            this.walking = false;
        }
    }

    // Walks toward the player, turning once the distance on the current axis is within turnDistance.
    private void chaseTarget(int turnDistance, int xDist, int yDist) {
        // An idle monster is switched to the walk animation at once.
        if (this.aiMode == 0) {
            this.changeAction(1, this.facing);
        }
        // On the first chase tick it heads along the axis with the larger gap to the player.
        if (!this.walking) {
            if (xDist > yDist) {
                if (this.deltaX < 0) {
                    this.facing = 3;
                } else {
                    this.facing = 2;
                }
            } else {
                if (this.deltaY < 0) {
                    this.facing = 0;
                } else {
                    this.facing = 1;
                }
            }
            this.walking = true;
            if (!this.dashing) {
                this.changeAction(1, this.facing);
            }
        }
        // Once the gap on the current axis falls within turnDistance, it turns onto the other axis
        // toward the player. Example: facing 2 with turnDistance 8, when deltaX drops to 8 it
        // turns to 1 if deltaY > 0, otherwise to 0.
        switch (this.facing) {
            case 0:
                if (this.deltaY >= -turnDistance) {
                    if (this.deltaX > 0) {
                        this.facing = 2;
                    } else {
                        this.facing = 3;
                    }
                    this.changeAction(1, this.facing);
                    return;
                }
                return;
            case 1:
                if (this.deltaY <= turnDistance) {
                    if (this.deltaX > 0) {
                        this.facing = 2;
                    } else {
                        this.facing = 3;
                    }
                    this.changeAction(1, this.facing);
                    return;
                }
                return;
            case 2:
                if (this.deltaX <= turnDistance) {
                    if (this.deltaY > 0) {
                        this.facing = 1;
                    } else {
                        this.facing = 0;
                    }
                    this.changeAction(1, this.facing);
                    return;
                }
                return;
            case 3:
                if (this.deltaX >= -turnDistance) {
                    if (this.deltaY > 0) {
                        this.facing = 1;
                    } else {
                        this.facing = 0;
                    }
                    this.changeAction(1, this.facing);
                    return;
                }
            default:
                return;
        }
    }

    // Same turning as chaseTarget, but only changes the facing, not the animation.
    private void steerTarget(int turnDistance, int xDist, int yDist) {
        if (!this.walking) {
            if (xDist > yDist) {
                if (this.deltaX < 0) {
                    this.facing = 3;
                } else {
                    this.facing = 2;
                }
            } else {
                if (this.deltaY < 0) {
                    this.facing = 0;
                } else {
                    this.facing = 1;
                }
            }
            this.walking = true;
        }
        switch (this.facing) {
            case 0:
                if (this.deltaY >= -turnDistance) {
                    if (this.deltaX > 0) {
                        this.facing = 2;
                        return;
                    } else {
                        this.facing = 3;
                        return;
                    }
                }
                return;
            case 1:
                if (this.deltaY <= turnDistance) {
                    if (this.deltaX > 0) {
                        this.facing = 2;
                        return;
                    } else {
                        this.facing = 3;
                        return;
                    }
                }
                return;
            case 2:
                if (this.deltaX <= turnDistance) {
                    if (this.deltaY > 0) {
                        this.facing = 1;
                        return;
                    } else {
                        this.facing = 0;
                        return;
                    }
                }
                return;
            case 3:
                if (this.deltaX >= -turnDistance) {
                    if (this.deltaY > 0) {
                        this.facing = 1;
                        return;
                    } else {
                        this.facing = 0;
                        return;
                    }
                }
            default:
                return;
        }
    }

    /**
     * Wander logic for a monster that is not chasing: it stops on a blocked tile or a collision.
     */
    private void idle() {
        this.alerted = false;
        if (this.tileBlocked || this.hitSomething) {
            this.walking = false;
            if (this.aiMode != 0) {
                this.changeAction(0, this.facing);
            }
        }
        // Starts a random step when the 40-tick phase matches. Example: with moveDuration 30 and
        // walkSpeed 3, finishMove ends the step after 10 ticks.
        if (this.idleTimer % 40 == this.idleInterval &&
                this.aiMode == 0) {
            this.idleInterval = Utils.randomInt(40);
            this.walking = true;
            this.facing = (byte) Utils.randomInt(4);
            this.changeAction(1, this.facing);
            this.moveDuration = Utils.randomInt(32) + 16;
            this.moveTimer = 0;
            this.idleTimer = 0;
        }
    }

    private void finishMove() {
        this.moveTimer += this.walkSpeed;
        if (this.moveTimer >= this.moveDuration) {
            this.walking = false;
            this.idleTimer = 0;
            // An attack or skill animation (mode 2 or 3) is not cut short when the step ends.
            if (this.aiMode != 2 && this.aiMode != 3) {
                this.changeAction(0, this.facing);
            }
        }
    }

    private void finishRetreat() {
        if (this.tileBlocked || this.hitSomething) {
            this.retreating = false;
            this.changeAction(0, this.facing);
        }
        this.moveTimer += this.walkSpeed;
        if (this.moveTimer >= this.moveDuration) {
            this.retreating = false;
            this.walking = false;
            this.idleTimer = 0;
            this.changeAction(0, this.facing);
        }
    }

    /**
     * Applies the hit flags set by the player's attacks. A normal hit shows style-1 damage text
     * and starts knockback, while a critical hit shows style-3 text without knockback. The HP bar
     * appears only if the monster survives.
     */
    private void handleHits() {
        if (this.wasHit) {
            this.takeDamage();

            FloatText.addText(new FloatText(1, 1, this.getScreenX(), 
                    this.getScreenY() - 20, this.damageDealt, 33));
            this.spawnEffect(0, 0, this.baseX, this.baseY);
            if (this.alive) {
                startKnockback();
                showHpBar();
            }
            this.wasHit = false;
        } else if (this.wasCrit) {
            this.takeDamage();
            FloatText.addText(new FloatText(
                    3, 1, 
                    this.getScreenX(), this.getScreenY() - 20, 
                    this.damageDealt, 33));
            this.spawnEffect(0, 1, this.baseX, this.baseY);
            if (this.alive) {
                showHpBar();
            }
        }
        // These two run every tick, hit or not.
        fullAttackEffect();
        updateKnockback();
    }

    private void startKnockback() {
        // Knockback starts only if none is running, so repeated hits do not restart it.
        if (this.knockbackTicks == 0) {
            this.knockbackTicks++;
        }
    }

    /**
     * While SkillCast.active holds, every on-screen monster takes damage each tick from the
     * player's stats[4] plus the learned skill's effect value.
     */
    private void fullAttackEffect() {
        if (SkillCast.active && onScreen) {
            System.out.println("full atk ========== " + GameData.skillBaseValues[GameData.activeSkillIds[SkillCast.pendingSkillId - 10]]);
            this.setAttackParams(SkillCast.pendingDamageType, GameMap.player.stats[4] + LearnedSkill.getEffectValue(SkillCast.pendingSkillId));
            this.takeDamage();
            FloatText.addText(new FloatText(
                    1, 1, this.getScreenX(), 
                    this.getScreenY() - 20, this.damageDealt, 33));

            this.spawnEffect(0, 0, this.baseX, this.baseY);
        }
    }

    /**
     * For type 15 the death animation does not play; Actor.bossKilled is set instead. The hit
     * flags are cleared so handleHits cannot damage the corpse, and then come exp, quest progress,
     * loot and the passive-skill tick, in that order.
     */
    private void die() {
        System.out.println("enemy ANIM_DIE ===="+this.deathTimer);
        if (this.animType != 15) {
            this.changeAction(4, 0);
        } else {
            Actor.bossKilled = true;
        }
        if (this.isBoss) {
            if (this.animType == 13 || this.animType == 14 || this.animType == 15) {
                // Types 13 to 15 map to indices 0 to 2.
                defeatedFlags[this.animType - 13] = 1;
            }
        }
        this.alive = false;
        this.wasHit = false;
        this.wasCrit = false;
        this.poisoned = false;
        this.setHp(0);
        this.actionTimer = 0;
        this.idleTimer = 0;
        this.showExpMessage();
        GameMap.player.addExp(this.getExpReward());
        updateQuest();
        this.dropLoot();
        LearnedSkill.tickPassive();
    }

    /**
     * Each quest-linked animType advances one quest, and only while that quest is in state 1. The
     * pairs of animType to quest id and kill-target index are 16→0/0, 15→7/3, 2→10/4, 7→12/5 and
     * 8→13/6. Reaching the target sets state 2 and the completion hint, and every counted kill
     * posts the hint as a scrolling message.
     */
    private void updateQuest() {
        Quest quest;
        if (this.animType == 16) {
            quest = Quest.find((byte) 0);
            if (quest != null) {
                if (quest.state == 1) {
                    // Quest 0 counts kills only once script trigger 0 is at state 4 or higher; the
                    // completion check and the message still run either way.
                    byte questState = GameMap.scriptEngine.getTriggerState((byte) 0);
                    if (questState >= 4) {
                        if (quest.state != 2) {
                            quest.addCount();
                            quest.collected++;
                        }
                        quest.label = "%c0%未完成%c%：" + quest.collected + "/" + GameData.killTargets[0] + GameStrings.questMonsterNames[0];
                        quest.hint = "已杀死" + quest.collected + "/" + GameData.killTargets[0] + GameStrings.questMonsterNames[0];
                    }
                    if (quest.count >= GameData.killTargets[0]) {
                        quest.state = 2;
                        quest.label = "%c1%已完成%c%：" + quest.collected + "/" + GameData.killTargets[0] + GameStrings.questMonsterNames[0];
                        quest.hint = quest.title + "完成";
                    }
                    CreditsScroller.add(new CreditsScroller(quest.hint));
                    return;
                }
                return;
            }
            return;
        }
        if (this.animType == 15) {
            quest = Quest.find((byte) 7);
            if (quest != null && quest.state == 1) {
                if (quest.state != 2) {
                    quest.addCount();
                    quest.collected++;
                }
                quest.hint = "已杀死" + quest.collected + "/" + GameData.killTargets[3] + GameStrings.questMonsterNames[3];
                quest.label = "%c0%未完成%c%：" + quest.collected + "/" + GameData.killTargets[3] + GameStrings.questMonsterNames[3];
                if (quest.count >= GameData.killTargets[3]) {
                    quest.state = 2;
                    quest.label = "%c1%已完成%c%：" + quest.collected + "/" + GameData.killTargets[3] + GameStrings.questMonsterNames[3];
                    quest.hint = quest.title + "完成";
                }
                CreditsScroller.add(new CreditsScroller(quest.hint));
                return;
            }
            return;
        }
        if (this.animType == 2) {
            quest = Quest.find((byte) 10);
            if (quest != null && quest.state == 1) {
                if (quest.state != 2) {
                    quest.addCount();
                    quest.collected++;
                }
                quest.hint = "已杀死" + quest.collected + "/" + GameData.killTargets[4] + GameStrings.questMonsterNames[4];
                quest.label = "%c0%未完成%c%：" + quest.collected + "/" + GameData.killTargets[4] + GameStrings.questMonsterNames[4];
                if (quest.count >= GameData.killTargets[4]) {
                    quest.state = 2;
                    quest.label = "%c1%已完成%c%：" + quest.collected + "/" + GameData.killTargets[4] + GameStrings.questMonsterNames[4];
                    quest.hint = quest.title + "完成";
                }
                CreditsScroller.add(new CreditsScroller(quest.hint));
                return;
            }
            return;
        }
        if (this.animType == 7) {
            quest = Quest.find((byte) 12);
            if (quest != null && quest.state == 1) {
                if (quest.state != 2) {
                    quest.addCount();
                    quest.collected++;
                }
                quest.hint = "已杀死" + quest.collected + "/" + GameData.killTargets[5] + GameStrings.questMonsterNames[5];
                quest.label = "%c0%未完成%c%：" + quest.collected + "/" + GameData.killTargets[5] + GameStrings.questMonsterNames[5];
                if (quest.count >= GameData.killTargets[5]) {
                    quest.state = 2;
                    quest.label = "%c1%已完成%c%：" + quest.collected + "/" + GameData.killTargets[5] + GameStrings.questMonsterNames[5];
                    quest.hint = quest.title + "完成";
                }
                CreditsScroller.add(new CreditsScroller(quest.hint));
                return;
            }
            return;
        }
        if (this.animType == 8) {
            quest = Quest.find((byte) 13);
            if (quest != null && quest.state == 1) {
                if (quest.state != 2) {
                    quest.addCount();
                    quest.collected++;
                }
                quest.hint = "已杀死" + quest.collected + "/" + GameData.killTargets[6] + GameStrings.questMonsterNames[6];
                quest.label = "%c0%未完成%c%：" + quest.collected + "/" + GameData.killTargets[6] + GameStrings.questMonsterNames[6];
                if (quest.count >= GameData.killTargets[6]) {
                    quest.state = 2;
                    quest.label = "%c1%已完成%c%：" + quest.collected + "/" + GameData.killTargets[6] + GameStrings.questMonsterNames[6];
                    quest.hint = quest.title + "完成";
                }
                CreditsScroller.add(new CreditsScroller(quest.hint));
            }
        }
    }

    
    /**
     * animState 8 never drops loot. Otherwise it rolls every drop category independently, from the
     * last one to the first, against the boss or normal chance row, so one kill can add several
     * items to a single pickup. The pickup is registered only if something was added.
     */
    private void dropLoot() {
        if (this.animState == 8) {
            return;
        }
        System.out.println("drop item ========");
        ItemPickup chest = new ItemPickup(this.tier);

        int targetId = -1;
        boolean boss = this.isBoss;
        boolean drop = false;
        int i = GameData.dropChances[boss ? 1 : 0].length - 1;
        while (i >= 0) {
            // A fresh roll per category, on a 1000 scale, compared with that category's threshold.
            int chance = Utils.randomInt(1000);
            if (chance <= GameData.dropChances[boss ? 1 : 0][i]) {
                switch (i) {
                    case 0:
                        // Category 0 gives equipment and category 1 a consumable, each picked at
                        // random from the monster's tier list.
                        targetId = GameData.equipmentByTier[this.tier][Utils.randomInt(GameData.equipmentByTier[this.tier].length)];
                        drop = true;
                        break;
                    case 1:
                        targetId = GameData.consumablesByTier[this.tier][Utils.randomInt(GameData.consumablesByTier[this.tier].length)];
                        drop = true;
                        break;
                    case 2:
                        // Category 2 gives a quest material and may yield nothing (-1).
                        targetId = this.pickDropId();
                        if (targetId >= 0) {
                            drop = true;
                        }
                        break;
                    case 3:
                        targetId = GameData.oreStart + 3;
                        drop = true;
                        break;
                    case 4:
                        // Category 4 picks one of 21 consecutive ids from recordStart.
                        targetId = Utils.randomInt(21) + GameData.recordStart;
                        drop = true;
                        break;
                    case 5:
                        targetId = GameData.oresByTier[this.tier][Utils.randomInt(GameData.oresByTier[this.tier].length)];
                        drop = true;
                        break;
                }
                if (targetId >= 0) {
                    chest.addItem(Item.create(targetId, 1));
                }
            }
            i--;
        }
        if (drop) {
            chest.setOrigin(this.baseX, this.baseY);
            chest.start();

            ItemPickup.register(chest);
        }
    }

    /**
     * Returns the quest material this kill can drop, or -1. The item must belong to an active
     * quest (state 1), the player must hold fewer than the collect target, and some items also
     * require a particular map. A second roll out of 100 must not exceed that material's drop
     * rate.
     */
    private int pickDropId() {
        int targetId = -1;
        int chance = Utils.randomInt(100);
        if (this.animType == 12) {
            if (Quest.find((byte) 6) != null && Quest.find((byte) 6).state == 1 &&
                    Item.getTaskCount(74) < GameData.collectTargets[0][0] && GameMap.mapName.equals("14")) {
                targetId = 74;
            }
        } else if (this.animType != 4 && this.animType != 5) {
            if (this.animType == 11) {
                if (Quest.find((byte) 15) != null && Quest.find((byte) 15).state == 1 &&
                        Item.getTaskCount(76) < GameData.collectTargets[2][0] && GameMap.mapName.equals("14")) {
                    targetId = 76;
                }
            } else if (this.animType == 9) {
                if (Quest.find((byte) 16) != null && Quest.find((byte) 16).state == 1 &&
                        Item.getTaskCount(73) < GameData.collectTargets[3][0] && (GameMap.mapName.equals("00") || GameMap.mapName.equals("01"))) {
                    targetId = 73;
                }
            } else if (this.animType == 10) {
                if (Quest.find((byte) 16) != null && Quest.find((byte) 16).state == 1 &&
                        Item.getTaskCount(75) < GameData.collectTargets[3][1] && (GameMap.mapName.equals("00") || GameMap.mapName.equals("01"))) {
                    targetId = 75;
                }
            } else if (this.animType == 13) {
                if (Quest.find((byte) 1) != null && Quest.find((byte) 1).state == 1 &&
                        Item.getTaskCount(78) < GameData.collectTargets[4][0]) {
                    targetId = 78;
                }
            } else if (this.animType == 14) {
                if (Quest.find((byte) 4) != null && Quest.find((byte) 4).state == 1 &&
                        Item.getTaskCount(81) < GameData.collectTargets[5][0]) {
                    targetId = 81;
                }
            }
        } else if (Quest.find((byte) 11) != null && Quest.find((byte) 11).state == 1 &&
                Item.getTaskCount(83) < GameData.collectTargets[1][0] && (GameMap.mapName.equals("04") || GameMap.mapName.equals("05"))) {
            targetId = 83;
        }
        // The material drop rate is indexed by targetId - materialStart.
        if (targetId != -1 && chance > GameData.materialDropRates[targetId - GameData.materialStart]) {
            targetId = -1;
        }
        return targetId;
    }

    private void showExpMessage() {
        StringBuffer text = new StringBuffer("获得经验");
        text.append(getExpReward());
        text.append("点");
        CreditsScroller.add(new CreditsScroller(text.toString()));
    }

    /**
     * Points the HUD health bar at this monster with an 80-tick timer.
     */
    private void showHpBar() {
        GameMap.showHudBar = true;
        GameMap.setHudActor(this);
        GameMap.hudBarTimer = 80;
    }

    /**
     * If the attack box overlaps the player, it rolls hit against evade and then crit with
     * stats[5], setting the player's hit flags for the player's own update to apply. A miss shows
     * a 0 float text. Knockback direction and attack params are set on the player whether or not
     * the blow lands.
     */
    private void attackPlayer(int[] rect) {
        if (rect == null) {
            return;
        }
        Actor player;
        if (Utils.boxesOverlap(rect, (player = GameMap.player).getBounds())) {
            if (Actor.rollHit(this.hitPower, player.evadeRate)) {
                if (Actor.rollChance(this.stats[5])) {
                    player.wasCrit = true;
                } else {
                    player.wasHit = true;
                }
                System.out.println(this.animType + " type enemy pois ======== " + this.poisonous);
                // Poison uses stats[4] as its strength when rollIfEnabled(6) passes.
                if (rollIfEnabled(6)) {
                    player.startPoison(this.stats[4]);
                }
            } else {
                FloatText.addText(new FloatText(
                        0, 1,
                        player.getScreenX(), player.getScreenY() - 20, 0, 33));
            }
            player.setKnockbackDir(this.facing);
            player.setAttackParams(this.attackElement, this.stats[2]);
        }
    }

    /**
     * Action 1 starts walking unless an attack is playing; actions 2 and 3 start attack mode 2
     * only if no attack (mode 2 or 3) is already playing, so repeated triggers never restart one.
     */
    private void triggerAction(int action) {
        switch (action) {
            case 1:
                if (this.aiMode == 2 || this.aiMode == 3) {
                    return;
                }
                this.changeAction(1, this.facing);
                return;
            case 2:
            case 3:
                if (this.aiMode != 2 && this.aiMode != 3) {
                    this.changeAction(2, this.facing);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Skills 18 and 20 use mode 3, skills 15 and 17 use mode 2, and any other type uses idle mode
     * 0. skillId becomes type - 10, so 18 becomes 8, and a cast effect plays at the monster's own
     * position.
     */
    private void startSkill(int type) {
        int mode;
        if (type == 18 || type == 20) {
            mode = 3;
        } else {
            if (type == 15 || type == 17) {
                mode = 2;
            } else {
                mode = 0;
            }
        }
        this.skillId = (byte) (type - 10);
        this.spawnEffect(1, 0, this.baseX, this.baseY);
        this.changeAction(mode, this.facing);
    }
}
