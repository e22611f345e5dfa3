/*
 * Abstract base for every moving map entity, holding its logical and drawn position, combat stats,
 * poison and knockback state. Each tick, moveStep picks one step: a pending crit push, a slide
 * along pendingDir, or a walk in the facing direction. It moves the actor, then pulls it back by
 * the overlap found against other actors (findBlockDistance) and against tiles (the subclass's
 * computeLimit), and calls reorderByY so GameMap.sprites stays ordered by baseY. takeDamage and
 * updatePoison pass negative amounts to the subclass's applyDamage. Direction codes 0, 1, 2 and 3
 * mean +y, -y, -x and +x throughout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor implements Movable {
    public static GameMap map;
    public Image nameImage;
    public byte animType;
    public byte attackElement;
    /**
     * Derived from animType by updateAnimType; states 1, 4 and 8 keep moveStep from moving the
     * actor, and states 1 and 4 also get a push step of 0.
     */
    public byte animState;
    public int id;
    public boolean isBoss;
    public String name;
    /**
     * baseX/baseY are the logical world position; drawX/drawY equal them after setX/setY, but
     * updateKnockback shifts only the drawn pair.
     */
    public int baseX;
    public int baseY;
    public int drawX;
    public int drawY;
    public int homeX;
    public int homeY;
    /**
     * Tile under the leading edge of the bounds, recomputed by every moveStep and compared with
     * lastTileX/lastTileY to end a slide.
     */
    public int tileX;
    public int tileY;
    public int lastTileX;
    public int lastTileY;
    public int hp;
    public boolean inView;
    public boolean alive;
    public byte pendingDir;
    /**
     * Pixels moved per tick while pendingDir holds a direction, shared by all actors.
     */
    private static byte slideSpeed = 2;
    /**
     * Distance of a crit push, and also the largest overlap findBlockDistance will report.
     */
    public byte pushStep = 6;
    public boolean wasHit;
    public byte damageType;
    public int damage;
    public int damageDealt;
    public boolean wasCrit;
    public int hitPower;
    public int evadeRate;
    /**
     * knockbackTicks above zero means a knockback animation is running; it also freezes moveStep
     * and setKnockbackDir.
     */
    public byte knockbackDir;
    public int knockbackDistance;
    public int knockbackTicks;
    public byte walkSpeed;
    public int aiMode;
    public byte facing;
    /**
     * Set by findBlockDistance when the moved box overlapped another live, visible actor.
     */
    public boolean hitSomething;
    private int actorLimit;
    public boolean tileBlocked;
    private int tileLimit;
    /**
     * Replaced on each loop pass by the other actor's getBounds result, which is then shifted into
     * world coordinates.
     */
    private int[] cachedBox = new int[4];
    /**
     * Indices used here: 0 adds to 6 and 7 for hit and evade, 3 is physical defence, damageType
     * indexes magic defence, 11 is the percent cut to poison, 13 holds free points.
     */
    public int[] stats;
    public boolean poisonous;
    public boolean poisoned;
    public int poisonDamage;
    public int poisonTicks;
    public int deathTimer;
    public boolean onScreen;
    public boolean talking;
    public boolean stationary;
    public static boolean bossKilled;
    public boolean hidden;

    public static void setMap(GameMap gameMap) {
        map = gameMap;
    }

    public static void clearMap() {
        map = null;
    }

    public final void setAnimType(byte type) {
        animType = type;
        updateAnimType();
    }

    public final void updateAnimType() {
        // Types below 20 index the table at animType - 1 (type 5 reads entry 4); 31 to 33 share
        // entry 3; 41 maps to state 5; every other type maps to state 6.
        if (animType < 20)
            animState = GameData.monsterAnimationTypes[animType - 1];
        else if (animType >= 31 && animType <= 33) animState = GameData.monsterAnimationTypes[3];
        else if (animType == 41) animState = 5;
        else animState = 6;
        System.out.println(animType + " === setAnimType ==== " + animState);
    }

    public final void resetPushStep() {
        // Actors in states 1 and 4 get a zero push, so their findBlockDistance always returns 0.
        if (animState != 1 && animState != 4) pushStep = 6;
        else pushStep = 0;
    }

    public final void computeHitPower() {
        // Example: stats[6] = 12 and stats[0] = 5 give hitPower 17; computeEvadeRate pairs
        // stats[7] with the same stats[0].
        hitPower = stats[6] + stats[0];
    }

    public final void computeEvadeRate() {
        evadeRate = stats[7] + stats[0];
    }

    public final int getScreenX() {
        // World coordinate minus the view origin; updateInView and updateOnScreen test against
        // these screen values.
        return drawX - GameMap.getViewX();
    }

    public final int getScreenY() {
        return drawY - GameMap.getViewY();
    }

    public final void setX(int x) {
        // Writing the base value also resets the drawn value, discarding any knockback offset.
        baseX = x;
        drawX = baseX;
    }

    public final void setY(int y) {
        baseY = y;
        drawY = baseY;
    }

    public final void setKnockbackDir(byte dir) {
        // A second hit during a running knockback keeps the first direction.
        if (knockbackTicks == 0) {
            knockbackDir = dir;
        }
    }

    public final void spawnEffect(int effectType, int instance, int x, int y) {
        Effect effect = new Effect();
        effect.setPosition(x, y);
        // Type 5, which startPoison spawns, is configured with this actor's facing and the actor
        // itself; other types only record the type. The effect is then built from the template in
        // GameMap.effectSlots.
        if (effectType == 5)
            effect.configure(effectType, facing, this);
        else effect.type = effectType;
        effect.initFromEffect(GameMap.effectSlots[effectType], instance);
        Effect.addEffect(effect);
    }

    public static void spawnOverlayEffect(int effectType, int instance, int x, int y) {
        Effect effect = new Effect();
        effect.setPosition(x, y);
        effect.type = effectType;
        effect.initFromEffect(GameMap.effectSlots[effectType], instance);
        // Same construction as spawnEffect, but queued in the overlay list and with no owner.
        Effect.addOverlay(effect);
    }

    public final void spawnSkill(int skillIndex, int x, int y, byte dir) {
        // Skill indices are shifted by 10 before the cast is created.
        skillIndex += 10;
        SkillCast.addCast(new SkillCast(skillIndex, this, x, y, dir));
    }

    public final boolean updateInView() {
        // Inclusive margins around the screen: x from -30 to 385 and y from -15 to 390.
        if (getScreenX() >= -30 && getScreenX() <= 385 &&
                getScreenY() >= -15 && getScreenY() <= 390)
            inView = true;
        else inView = false;
        return inView;
    }

    public final void updateOnScreen() {
        // Bosses always count as on screen; others use a tighter, exclusive window.
        if (isBoss) {
            onScreen = true;
            return;
        }
        if (getScreenX() > -10 && getScreenX() < 355 &&
                getScreenY() > 5 && getScreenY() < 370)
            onScreen = true;
        else onScreen = false;
    }

    public final void moveStep() {
        // No walking while a knockback animation runs.
        if (knockbackTicks != 0) return;
        int deltaX = 0;
        int deltaY = 0;
        // getBounds is screen-relative; adding the view origin turns the box into world
        // coordinates for the tile and actor tests.
        int[] bounds = getBounds();
        bounds[0] += GameMap.getViewX();
        bounds[1] += GameMap.getViewY();
        tileX = bounds[0] / GameMap.getTileWidth();
        tileY = bounds[1] / GameMap.getTileHeight();
        int direction = -1;
        // Actors in states 1, 4 and 8 do not move; a pending crit flag is still cleared in the
        // else branch so it cannot fire later.
        if (animState != 1 && animState != 4 && animState != 8) {
            // A crit pushes the actor pushStep pixels in knockbackDir, once, then clears the flag.
            if (wasCrit) {
                if (knockbackDir == 0)
                    deltaY = pushStep;
                else if (knockbackDir == 1)
                    deltaY = -pushStep;
                else if (knockbackDir == 2)
                    deltaX = -pushStep;
                else if (knockbackDir == 3) deltaX = pushStep;
                wasCrit = false;
            } else if (aiMode == 1 || aiMode == 6) {
                if (pendingDir != -1) {
                    if (pendingDir == 0)
                        deltaY = slideSpeed;
                    else if (pendingDir == 1)
                        deltaY = -slideSpeed;
                    else if (pendingDir == 2)
                        deltaX = -slideSpeed;
                    else if (pendingDir == 3)
                        deltaX = slideSpeed;
                } else {
                    if (getFacing() == 0)
                        deltaY = walkSpeed;
                    else if (getFacing() == 1)
                        deltaY = -walkSpeed;
                    if (getFacing() == 2)
                        deltaX = -walkSpeed;
                    else if (getFacing() == 3)
                        deltaX = walkSpeed;
                }
            }
        } else if (wasCrit) {
            wasCrit = false;
        }
        // Horizontal deltas are tested first. Moving right or down, the leading tile is taken from
        // the far edge: x = 100, width 20 and tile width 16 give tileX 120 / 16 = 7, not 6.
        if (deltaX < 0) {
            direction = 2;
        } else if (deltaX > 0) {
            direction = 3;
            tileX = (bounds[0] + bounds[2]) / GameMap.getTileWidth();
        } else if (deltaY < 0) {
            direction = 1;
        } else if (deltaY > 0) {
            direction = 0;
            tileY = (bounds[1] + bounds[3]) / GameMap.getTileHeight();
        }
        // A zero step needs no collision work.
        if (direction == -1) return;
        // Map edges: a downward step stops when baseY is within deltaY of the map height, and the
        // other three stop 10 pixels from their edge.
        if (direction == 0) {
            if (baseY >= GameMap.getMapHeight() *
                    GameMap.getTileHeight() - deltaY) return;
        } else if (direction == 1) {
            if (baseY <= 10) return;
        } else if (direction == 2) {
            if (baseX <= 10) return;
        } else if (direction == 3) {
            if (baseX >= GameMap.getMapWidth() *
                    GameMap.getTileWidth() - 10) return;
        }
        // The step is applied first; the collision checks below measure overlap on the moved box
        // and move the actor back by it.
        setX(baseX + deltaX);
        setY(baseY + deltaY);
        bounds[0] += deltaX;
        bounds[1] += deltaY;
        actorLimit = findBlockDistance((byte) direction, bounds);
        // If an actor is hit during a slide, the slide ends and only the actor overlap is undone;
        // tiles are not checked.
        if (hitSomething) {
            if (pendingDir != -1) {
                pendingDir = -1;
                switch (direction) {
                case 0:
                    setY(baseY - actorLimit);
                    reorderByY((byte) direction, actorLimit);
                    break;
                case 1:
                    setY(baseY + actorLimit);
                    reorderByY((byte) direction, actorLimit);
                    break;
                case 2:
                    setX(baseX + actorLimit);
                    break;
                case 3:
                    setX(baseX - actorLimit);
                    break;
                }
                return;
            }
            // Otherwise tiles are checked too; if both block, the larger overlap is undone so
            // neither stays overlapped (tile 3 and actor 5 means a 5 pixel retreat).
            tileLimit = computeLimit((byte) direction, bounds);
            if (tileBlocked) {
                switch (direction) {
                case 0: {
                    int step = Math.max(tileLimit, actorLimit);
                    setY(baseY - step);
                    reorderByY((byte) direction, step);
                    break;
                }
                case 1: {
                    int step = Math.max(tileLimit, actorLimit);
                    setY(baseY + step);
                    reorderByY((byte) direction, step);
                    break;
                }
                case 2: {
                    int step = Math.max(tileLimit, actorLimit);
                    setX(baseX + step);
                    break;
                }
                case 3: {
                    int step = Math.max(tileLimit, actorLimit);
                    setX(baseX - step);
                    break;
                }
                }
                return;
            }
            // Only actors block, so only their overlap is undone; vertical moves reorder by the
            // distance actually kept.
            switch (direction) {
            case 0:
                setY(baseY - actorLimit);
                reorderByY((byte) direction, actorLimit);
                break;
            case 1:
                setY(baseY + actorLimit);
                reorderByY((byte) direction, actorLimit);
                break;
            case 2:
                setX(baseX + actorLimit);
                break;
            case 3:
                setX(baseX - actorLimit);
                break;
            }
        } else {
            // No actor in the way, so only tiles can stop the step.
            tileLimit = computeLimit((byte) direction, bounds);
            if (tileBlocked) {
                switch (direction) {
                case 0:
                    setY(baseY - tileLimit);
                    reorderByY((byte) direction, tileLimit);
                    break;
                case 1:
                    setY(baseY + tileLimit);
                    reorderByY((byte) direction, tileLimit);
                    break;
                case 2:
                    setX(baseX + tileLimit);
                    break;
                case 3:
                    setX(baseX - tileLimit);
                    break;
                }
                return;
            }
            // Free step: a slide ends, stepping back tileLimit, once the leading tile differs from
            // the recorded last tile. Only vertical moves reorder the sprite list, since only they
            // change baseY.
            switch (direction) {
            case 0:
                if (tileY != lastTileY && pendingDir != -1) {
                    setY(baseY - tileLimit);
                    pendingDir = -1;
                    reorderByY((byte) direction, tileLimit);
                } else {
                    reorderByY((byte) direction, deltaY);
                }
                break;
            case 1:
                if (tileY != lastTileY && pendingDir != -1) {
                    setY(baseY + tileLimit);
                    pendingDir = -1;
                    reorderByY((byte) direction, tileLimit);
                } else {
                    reorderByY((byte) direction, deltaY);
                }
                break;
            case 2:
                if (tileX != lastTileX && pendingDir != -1) {
                    setX(baseX + tileLimit);
                    pendingDir = -1;
                }
                break;
            case 3:
                if (tileX != lastTileX && pendingDir != -1) {
                    setX(baseX - tileLimit);
                    pendingDir = -1;
                }
                break;
            }
        }
    }

    /**
     * Scans active sprites from last to first, skipping itself (same id), hidden or dead actors
     * and animType above 41. For each overlapping box it measures penetration along the direction
     * and keeps the minimum, starting from pushStep. Example moving down: box y 100, height 20,
     * other y 115 gives |120 - 115| = 5, and min(6, 5) = 5. An AI-mode-1 actor that hits something
     * switches to action 0, keeping its facing.
     */
    public final int findBlockDistance(byte direction, int[] box) {
        int result = pushStep;
        hitSomething = false;
        for (int i = GameMap.activeSprites.length - 1; i >= 0; i--) {
            Actor other = GameMap.getRole(GameMap.activeSprites[i]);
            if (id == other.id) continue;
            if (other.hidden || !other.alive) continue;
            cachedBox = other.getBounds();
            cachedBox[0] += GameMap.getViewX();
            cachedBox[1] += GameMap.getViewY();
            if (other.animType > 41) continue;
            if (!Utils.boxesOverlap(box, cachedBox)) continue;
            switch (direction) {
            case 0:
                result = Math.min(result, Math.abs(
                        box[1] + box[3] - cachedBox[1]));
                break;
            case 1:
                result = Math.min(result, Math.abs(
                        box[1] - (cachedBox[1] + cachedBox[3])));
                break;
            case 2:
                result = Math.min(result, Math.abs(
                        box[0] - (cachedBox[0] + cachedBox[2])));
                break;
            case 3:
                result = Math.min(result, Math.abs(
                        box[0] + box[2] - cachedBox[0]));
                break;
            }
            hitSomething = true;
        }
        if (hitSomething && aiMode == 1) {
            changeAction(0, facing);
        }
        return result;
    }

    // keeps the sprite list sorted by y after a vertical move
    public final void reorderByY(byte direction, int distance) {
        // A zero distance means no vertical change, so order is kept. Moving up, it counts earlier
        // neighbours with larger baseY and moves that many slots earlier. Example: index 5 at y 40
        // with neighbours at 60, 50 and 30 moves to index 3.
        if (distance == 0) return;
        if (direction == 1) {
            int target = 0;
            int idx = GameMap.sprites.indexOf(this);
            for (int i = idx - 1; i >= 0; i--) {
                if (baseY < GameMap.getRole(i).baseY)
                    target++;
                else break;
            }
            if (target != 0)
                Utils.moveElement(GameMap.sprites, idx, idx - target);
        } else if (direction == 0) {
            int target = 0;
            int idx = GameMap.sprites.indexOf(this);
            // The downward walk mirrors it, counting later neighbours with smaller baseY up to
            // spriteCount.
            for (int i = idx + 1; i < GameMap.spriteCount; i++) {
                if (baseY > GameMap.getRole(i).baseY)
                    target++;
                else break;
            }
            if (target != 0)
                Utils.moveElement(GameMap.sprites, idx, idx + target);
        }
    }

    /**
     * Shifts only the drawn position by knockbackDistance, then sets the next distance by tick: 3
     * after tick 1, -5 after tick 2, 2 after tick 3. Starting at tick 1 with distance d, the total
     * shift is d + 3 - 5 + 2 = d, and tick 4 ends the animation.
     */
    public final void updateKnockback() {
        if (knockbackTicks > 0) {
            switch (knockbackDir) {
            case 0:
                drawY += knockbackDistance;
                break;
            case 1:
                drawY -= knockbackDistance;
                break;
            case 2:
                drawX -= knockbackDistance;
                break;
            case 3:
                drawX += knockbackDistance;
                break;
            }
            if (knockbackTicks == 1) {
                knockbackDistance = 3;
            } else if (knockbackTicks == 2) {
                knockbackDistance = -5;
            } else if (knockbackTicks == 3) {
                knockbackDistance = 2;
            } else if (knockbackTicks == 4) {
                knockbackTicks = 0;
                knockbackDistance = 0;
                return;
            }
            knockbackTicks++;
        }
    }

    public abstract void init();

    public abstract void applyDamage(int amount);

    public final void setAttackParams(byte damageType, int damage) {
        this.damageType = damageType;
        this.damage = damage;
    }

    /**
     * randomInt(100) gives 0 to 99, tested with <=: chance 80 and penalty 30 succeed on rolls 0 to
     * 50, 51 of 100.
     */
    public static boolean rollHit(int chance, int penalty) {
        if (Utils.randomInt(100) <=
                (chance - penalty)) return true;
        return false;
    }

    public static boolean rollChance(int chance) {
        if (Utils.randomInt(100) <=
                chance) return true;
        return false;
    }

    /**
     * Actors with poisonous false never succeed, whatever the chance.
     */
    public final boolean rollIfEnabled(int chance) {
        if (!poisonous) return false;
        if (Utils.randomInt(100) <=
                chance) return true;
        return false;
    }

    public final void startPoison(int amount) {
        // The effect is spawned only on the first dose; a repeat dose just resets the damage and
        // the 300-tick timer.
        if (!poisoned) {
            spawnEffect(5, 0, baseX, baseY);
        }
        poisoned = true;
        // Resistance in stats[11] is a percentage with integer division: amount 40 at 25 percent
        // gives 40 - 10 = 30.
        poisonDamage = amount - (amount * stats[11] / 100);
        poisonTicks = 300;
    }

    public final void updatePoison() {
        if (!poisoned) return;
        if (poisonTicks > 0) {
            // Damage lands whenever the remaining tick count is a multiple of 30: at 300, 270 and
            // so on down to 30, ten hits in all.
            if ((poisonTicks % 30) == 0) {
                applyDamage(-poisonDamage);
                FloatText.addText(new FloatText(2, 1, getScreenX(),
                        getScreenY() - 20, poisonDamage, 33));
            }
            poisonTicks--;
        } else {
            // Poison clears on the first update after the counter reaches zero.
            poisoned = false;
        }
    }

    /**
     * Physical hits (type 0) subtract stats[3]; other types subtract the stat at index damageType.
     * Beyond defence the hit is diff + randomInt(diff), so damage 30 against 10 gives 20 to 39.
     * Otherwise it is 1, and a crit doubles the result.
     */
    public final void takeDamage() {
        damageDealt = 0;
        if (damageType == 0) {
            if (damage > stats[3])
                damageDealt = Utils.randomInt(damage - stats[3]) +
                        (damage - stats[3]);
            else damageDealt = 1;
        } else {
            System.out.println("magic attack : " + damage);
            if (damage > stats[damageType])
                damageDealt = Utils.randomInt(damage -
                        stats[damageType]) + (damage - stats[damageType]);
            else damageDealt = 1;
        }
        if (wasCrit) damageDealt *= 2;
        applyDamage(-damageDealt);
    }

    public final void addFreePoints(int amount) {
        // Free points live in stats[13] only when the stats array is long enough; shorter arrays
        // ignore adds and report 0.
        if (13 < stats.length)
            stats[13] += amount;
    }

    public final int getFreePoints() {
        if (13 < stats.length)
            return stats[13];
        return 0;
    }

    public abstract int computeLimit(byte direction, int[] box);

    public abstract void initAnimation(Stage stage);

    public abstract void changeAction(int action, int dir);

    public abstract void tick();

    public abstract void draw(Graphics g);

    /**
     * Overridable; moveStep walks in the direction this returns.
     */
    public byte getFacing() {
        return facing;
    }

    public abstract int[] getBounds();
}
