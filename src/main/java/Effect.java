/*
 * Runs short-lived skill animations kept in two static lists, effects and overlays, which
 * drawEffects and drawOverlays walk once per call. Each entry is added with state 1, and on every
 * pass its animation advances and draws before update() runs the logic for its type: following the
 * player or a poisoned actor, testing its collision box against targets through checkHits, or
 * toggling the skill flag. An entry whose animation reaches its last frame, or whose logic sets
 * state to 0, is removed on the next pass. The static world map must be set through setWorld
 * before any blocked-tile check runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Effect implements Movable {

    public static GameMap world;
    public SkillCast owner;
    /**
     * 1 means animated and updated on each pass; 0 means the draw loops remove the entry on their
     * next pass.
     */
    public int state;
    public int type;
    private Actor source;
    public byte direction;
    /**
     * Collision rectangle of animation frame 0, relative to the effect position; null until
     * refreshBounds runs.
     */
    private int[] bounds;
    public Animation animation;
    public int posX;
    public int posY;
    public Stage stage;
    public static Vector overlays = new Vector(2);
    public static Vector effects = new Vector(15);

    public Effect() {
    }

    public Effect(SkillCast skillRef) {
        owner = skillRef;
    }

    public Effect(Stage spriteStage) {
        stage = spriteStage;
        animation = new Animation(stage, this);
        if (animation == null) {
            System.out.println("new effect is null == ");
        }
    }

    public final void configure(int effectType, byte effectDirection, Actor effectSource) {
        type = effectType;
        direction = effectDirection;
        source = effectSource;
    }

    /**
     * Shares the other effect's stage but builds a new animation, starting at frame 0 of sequence
     * animMode with the tick counter reset.
     */
    public final void initFromEffect(Effect other, int animMode) {
        stage = other.stage;
        animation = new Animation(stage, this);
        animation.setSequence(animMode);
        animation.setFrame(0);
        animation.frameTicks = 0;
    }

    /**
     * State 1 is needed because the draw loops only animate entries in state 1.
     */
    public static void addEffect(Effect eff) {
        eff.state = 1;
        effects.addElement(eff);
    }

    public static void addOverlay(Effect eff) {
        eff.state = 1;
        overlays.addElement(eff);
    }

    private static void removeEffect(int idx) {
        effects.removeElementAt(idx);
    }

    private static void removeOverlay(int idx) {
        overlays.removeElementAt(idx);
    }

    public static void clearEffects() {
        effects.removeAllElements();
    }

    public static void setWorld(GameMap map) {
        world = map;
    }

    public final int getScreenX() {
        return posX - GameMap.getViewX();
    }

    public final int getScreenY() {
        return posY - GameMap.getViewY();
    }

    private void refreshBounds() {
        bounds = animation.getCollisionRect(0);
    }

    /**
     * Offsets the first two entries by the screen position and subtracts one from the last two, in
     * a new array so bounds keeps its relative values.
     */
    private int[] calcBounds() {
        if (bounds == null) {
            return null;
        }
        int[] shifted = new int[4];
        shifted[0] = bounds[0] + getScreenX();
        shifted[1] = bounds[1] + getScreenY();
        shifted[2] = bounds[2] - 1;
        shifted[3] = bounds[3] - 1;
        return shifted;
    }

    /**
     * The source decides the side: with animType 1 it strikes every living active sprite whose
     * animType is not 1, rolling crits on the player's stat 5 and adding the player's stat 2 or 4
     * to the skill value; otherwise it strikes only the player, using the source's own stats.
     */
    private void checkHits(int[] hitbox) {
        if (hitbox == null) {
            return;
        }
        if (source.animType == 1) {
            Actor target;
            for (int i = 0; i < GameMap.activeSprites.length; i++) {
                target = GameMap.getRole(GameMap.activeSprites[i]);
                if (target.animType != 1 && target.alive && Utils.boxesOverlap(hitbox, target.getBounds())) {
                    if (Actor.rollChance(GameMap.player.stats[5])) {
                        target.wasCrit = true;
                    } else {
                        target.wasHit = true;
                    }
                    target.setKnockbackDir(direction);
                    if (owner.damageType == 0) {
                        target.setAttackParams(owner.damageType, GameMap.player.stats[2] + owner.computeValue());
                    } else {
                        target.setAttackParams(owner.damageType, GameMap.player.stats[4] + owner.computeValue());
                    }
                }
            }
            return;
        }
        if (!GameMap.player.alive || !Utils.boxesOverlap(hitbox, GameMap.player.getBounds())) {
            return;
        }
        if (Actor.rollChance(source.stats[5])) {
            GameMap.player.wasCrit = true;
        } else {
            GameMap.player.wasHit = true;
        }
        GameMap.player.setKnockbackDir(direction);
        if (owner.damageType == 0) {
            // Needs type of at least 10, since type - 10 indexes the active skill id table; type
            // 15 reads entry 5.
            int dmg = source.stats[2] + GameData.skillBaseValues[GameData.activeSkillIds[type - 10]];
            GameMap.player.setAttackParams(owner.damageType, dmg);
            // A physical hit may also poison the player, with strength taken from the source's
            // stat 4.
            if (source.rollIfEnabled(6)) {
                GameMap.player.startPoison(source.stats[4]);
            }
        } else {
            System.out.println(new StringBuffer("msprite by effect attack ========== ").append(source.stats[4]).toString());
            GameMap.player.setAttackParams(owner.damageType, source.stats[4]);
        }
    }

    // Off-map positions and tiles marked -127 count as blocked.
    private boolean isBlocked() {
        int gridX = posX / GameMap.getTileWidth();
        int gridY = posY / GameMap.getTileHeight();
        // The OR of the two coordinates is negative when either one is, catching posX = -5, which
        // the division alone would put in column 0.
        if ((posX | posY) < 0 || gridX >= GameMap.getMapWidth() || gridY >= GameMap.getMapHeight()) {
            return true;
        }
        return world.tileLayer[gridY][gridX] == -127;
    }

    public final void setPosition(int px, int py) {
        posX = px;
        posY = py;
    }

    public final byte getFacing() {
        return direction;
    }

    private void update() {
        if (type == 15 || type == 16 || type == 17) {
            // Types 15 to 17 end their owning skill on a blocked tile but still deal hits on this
            // pass.
            if (isBlocked()) {
                owner.alive = false;
            }
            refreshBounds();
            checkHits(calcBounds());
        } else if (type == 18 || type == 19 || type == 20) {
            refreshBounds();
            checkHits(calcBounds());
        } else if (type == 5) {
            // Type 5 follows its source and ends once the source is no longer poisoned.
            if (source == null) {
                System.out.println("effect sprite is null ==============");
            } else {
                if (!source.poisoned) {
                    state = 0;
                }
                setPosition(source.baseX, source.baseY);
            }
        } else if (type == 2 || type == 4 || type == 10 || type == 14 || type == 21) {
            setPosition(GameMap.getPlayerPosX(), GameMap.getPlayerPosY());
        } else if (type == 22) {
            // Cleared on each pass and set only on the third-from-last frame, frame 7 of 10,
            // together with the white flash.
            SkillCast.active = false;
            if (animation.frame == animation.frameCount - 3) {
                SkillCast.active = true;
                GameMap.setFlashColor(0xFFFFFF);
            }
        } else if (type == 13 || type == 11 || type == 23 || type == 24 || type == 27) {
            refreshBounds();
            checkHits(calcBounds());
        } else if (type == 25 || type == 26) {
            refreshBounds();
            checkHits(calcBounds());
        }
        // Type 5 at its last frame switches sequence 0 to 1, and sequence 1 keeps playing until
        // the poison check clears state; every other type ends here.
        if (animation.frame >= animation.frameCount - 1) {
            if (type == 5) {
                if (animation.sequence == 0) {
                    animation.setSequence(1);
                    return;
                }
            } else {
                state = 0;
            }
        }
    }

    public static void drawEffects(Graphics gc) {
        Effect eff;
        // Walks backwards so that removing index i leaves the lower, unvisited indices in place.
        for (int i = effects.size() - 1; i >= 0; i--) {
            eff = (Effect) effects.elementAt(i);
            if (eff.state == 0) {
                removeEffect(i);
            } else if (eff.state == 1) {
                eff.animation.update();
                eff.animation.draw(gc);
                eff.update();
                // Type 2 draws an image centred horizontally with its top 70 pixels above the
                // effect, clipped to a 60 by 24 box around that point.
                if (eff.type == 2) {
                    gc.setClip(eff.getScreenX() - 30, eff.getScreenY() - 70, 60, 24);
                    gc.drawImage(DialogManager.images[14], eff.getScreenX(), eff.getScreenY() - 70, 17);
                }
            }
        }
    }

    /**
     * Same pass as drawEffects, over the overlay list and without the type 2 image.
     */
    public static void drawOverlays(Graphics gc) {
        Effect eff;
        for (int i = overlays.size() - 1; i >= 0; i--) {
            eff = (Effect) overlays.elementAt(i);
            if (eff.state == 0) {
                removeOverlay(i);
            } else if (eff.state == 1) {
                eff.animation.update();
                eff.animation.draw(gc);
                eff.update();
            }
        }
    }
}
