/*
 * Controls the player character: it turns equipment into sprite part codes and stat changes, keeps
 * health and mana as hundredths, handles experience and level-ups, and turns key presses into an
 * action state stored in aiMode. Each tick advances the Animation, runs melee hit tests or delayed
 * skill spawns, resumes queued walking, then applies incoming hits, poison, regeneration and
 * movement. Walking is bounded by computeLimit, which reads the map's tile layer. Direction keys,
 * slot codes and gender are static and shared. initAnimation must run before any call that reaches
 * view, and init fills stats, which most other methods index.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene extends Actor {

    /**
     * Created in initAnimation; setPart, tick, draw, updateAnimation and the collision-rect
     * fetches all go through it, so calling them earlier throws NullPointerException.
     */
    private Animation view;

    /**
     * Slot constants index slotCodes and GameData.spriteNames; setPart only redraws slots below
     * slotAccessory, so accessory codes are stored but never sent to the view.
     */
    public static byte slotHair = 0;
    public static byte slotFace = 1;
    public static byte slotHelmet = 2;
    public static byte slotArmor = 3;
    public static byte slotBoots = 4;
    public static byte slotShield = 5;
    public static byte slotSword = 6;
    public static byte slotAttackEff = 7;
    public static byte slotAccessory = 8;
    public static byte slotShadow = 9;
    /**
     * Current part code per slot; placeEquip and unequip write a computed code here and then pass
     * it to setPart. Being static, every instance shares these codes.
     */
    public static byte[] slotCodes = new byte[]{0, 0, -1, 0, 0, -1, -1, 0, -1};
    /**
     * Picks attack action 2 (value 0) or 3 (value 1) for the next swing; it is rerolled with
     * Utils.randomInt(2) after each attack starts or ends.
     */
    private int nextAnim;
    /**
     * Set while the fire key is down; tick keeps starting new attacks while this is true and the
     * actor is idle.
     */
    private boolean fireHeld;
    /**
     * Sprite-relative attack rectangle (collision rect 1 of the current frame), refreshed every
     * attack tick.
     */
    private int[] attackBox;
    /**
     * Sprite-relative body rectangle (collision rect 0); in this class it is only fetched in
     * initAnimation.
     */
    private int[] bodyBox;
    /**
     * Reset before each hit test and set on any landed hit, which picks between the hit and miss
     * sounds.
     */
    private boolean hitAny;
    /**
     * Stored in hundredths like hp, so 1234 means 12 mana points; getMana divides by 100.
     */
    public int mana;
    public int exp;
    /**
     * Index into Item.itemList remembered by useSlot when item 66 opens dialog 33, so
     * handleSoftKey can consume that item once a destination is confirmed.
     */
    private int itemIndex;
    public long lastRegenTime;
    /**
     * True from castSpell until the cast or attack animation finishes; while set, attack ticks
     * skip melee hit detection.
     */
    private boolean castPending;
    private int pendingSkill;
    /**
     * Key number (1 to 4) of the latest direction pressed, 0 when none; facing is queuedDir minus
     * one.
     */
    private int queuedDir;
    /**
     * Key numbers map to facings 0 down, 1 up, 2 left, 3 right, and key minus one indexes
     * keysHeld.
     */
    private int downKey;
    private int upKey;
    private int leftKey;
    private int rightKey;
    public static byte gender;
    /**
     * Held flag (0 or 1) per direction key, indexed by key number minus one; resetKeys replaces
     * the whole array.
     */
    public static byte[] keysHeld = new byte[4];
    /**
     * When true, every landed melee hit also poisons the target with skill 8's base value plus its
     * growth per extra level.
     */
    public boolean skillBuffActive;
    /**
     * One entry per Equipment.kind, 0 to 5; null means nothing is worn in that slot.
     */
    public Equipment[] equipSlots;

    /**
     * Fixes the direction key numbering used by pressKey and releaseKey; stats stays null until
     * init loads it.
     */
    public GameScene() {
        nextAnim = 0;
        queuedDir = 0;
        downKey = 1;
        upKey = 2;
        leftKey = 3;
        rightKey = 4;
        walkSpeed = 5;
        name = "小不点";
        equipSlots = new Equipment[6];
    }

    /**
     * Must run before the first tick or draw: it binds the view to this actor, starts the idle
     * action facing down, and captures the body box from that first frame.
     */
    public final void initAnimation(Stage stage) {
        view = new Animation(stage, this);
        facing = 0;
        changeAction(0, facing);
        fetchBodyBox();
    }

    /**
     * The previous item in the same slot has its group cleared and its stats removed before the
     * new item's stats are added, so bonuses of both never stack.
     */
    public final void equip(Equipment item) {
        System.out.println(new StringBuffer("set equ ").append(item.kind).toString());
        if (equipSlots[item.kind] != null) {
            equipSlots[item.kind].group = 0;
            removeStats(equipSlots[item.kind]);
        }
        placeEquip(item);
        applyStats(item);
    }

    /**
     * Computes the part code as subType plus the kind's unequipped code plus one, then redraws
     * that slot on a fixed layer. For example subType 2 and a base code of 10 give 13; armor adds
     * 10 more when gender is 1, giving 23.
     */
    private void placeEquip(Equipment item) {
        int layer = 0;
        byte slot = 0;
        equipSlots[item.kind] = null;
        equipSlots[item.kind] = item;
        int value = item.subType + GameData.unequippedCodes[item.kind] + 1;
        // Kind maps to slot and draw layer; kind 5 (accessory) leaves layer 0, and setPart ignores
        // its slot anyway.
        switch (item.kind) {
            case 0:
                slot = slotSword;
                layer = 7;
                break;
            case 1:
                slot = slotShield;
                layer = 6;
                break;
            case 2:
                slot = slotHelmet;
                layer = 5;
                break;
            case 3:
                if (gender == 1) {
                    value += 10;
                }
                slot = slotArmor;
                layer = 2;
                break;
            case 4:
                slot = slotBoots;
                layer = 0;
                break;
            case 5:
                slot = slotAccessory;
                break;
        }
        slotCodes[slot] = (byte) value;

        // A failure in the view is printed and swallowed, so equip still applies the item's stats
        // afterwards.
        try {
            setPart(slot, slotCodes[slot], layer);
        } catch (Exception e) {
            System.out.println("set equ error ===");
            e.printStackTrace();
        }

    }

    /**
     * The part name is the slot's spriteNames entry followed by the code in decimal, for example
     * the entry plus 13; slots at or beyond slotAccessory change nothing.
     */
    public final void setPart(int slot, int code, int layer) {
        if (slot < slotAccessory) {
            view.setPart(new StringBuffer().append(partName(slot)).append(code).toString(), layer, 0);
        }

    }

    /**
     * statIds and payload are parallel arrays: payload[i] is added to stats[statIds[i]].
     */
    private void applyStats(Equipment item) {
        for (int i = 0; i < item.statIds.length; ++i) {
            stats[item.statIds[i]] += item.payload[i];
        }

    }

    /**
     * Reverses applyStats. When max health (id 1) or max mana (id 17) drops, re-setting the
     * current value clamps it to the new cap: hp 120 with max 150, removing +50 health, leaves max
     * 100 and health 100.
     */
    private void removeStats(Equipment item) {
        for (int i = 0; i < item.statIds.length; ++i) {
            stats[item.statIds[i]] -= item.payload[i];
            if (item.statIds[i] == 1) {
                setHealth(getHealth());
            } else if (item.statIds[i] == 17) {
                setMana(getMana());
            }
        }

    }

    /**
     * Restores the slot's unequipped code (plus 10 for gender 1 armor), redraws the bare part,
     * then removes the item's stats.
     */
    public final void unequip(Equipment item) {
        int layer = 0;
        byte slot = 0;
        item.group = 0;
        equipSlots[item.kind] = null;
        int value = GameData.unequippedCodes[item.kind];
        switch (item.kind) {
            case 0:
                slot = slotSword;
                layer = 7;
                break;
            case 1:
                slot = slotShield;
                layer = 6;
                break;
            case 2:
                slot = slotHelmet;
                layer = 5;
                break;
            case 3:
                if (gender == 1) {
                    value += 10;
                }

                slot = slotArmor;
                layer = 2;
                break;
            case 4:
                slot = slotBoots;
                layer = 0;
                break;
            case 5:
                slot = slotAccessory;
        }

        slotCodes[slot] = (byte) value;

        try {
            setPart(slot, slotCodes[slot], layer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        removeStats(item);
    }

    /**
     * unequip nulls each slot as it goes, so walking the six slots in order is unaffected by the
     * removals.
     */
    public final void unequipAll() {
        for (int i = 0; i < 6; ++i) {
            if (equipSlots[i] != null) {
                unequip(equipSlots[i]);
            }
        }

    }

    /**
     * Fixed entry 30 of the sprite name table.
     */
    public static String getSpriteName() {
        return GameData.spriteNames[30];
    }

    /**
     * Uses the slot number directly as the sprite name index.
     */
    private static String partName(int slot) {
        return GameData.spriteNames[slot];
    }

    /**
     * Revives the actor and loads stats the first time only: a second call keeps the existing
     * array and just resets flags and the idle action. Returns early, without setAction, when
     * animType has no row in monsterStats.
     */
    public final void init() {
        alive = true;
        deathTimer = 0;
        knockbackTicks = 0;
        fireHeld = false;
        if (animType - 1 >= GameData.monsterStats.length) {
            return;
        }

        // The copy length always comes from the monsterStats row, even when the values are taken
        // from GameData.maxStats.
        int length = GameData.monsterStats[animType - 1].length;
        if (stats == null) {
            stats = new int[length];
            // Trigger 0 still at state 0 selects GameData.maxStats; any later state selects this
            // actor type's monsterStats row.
            if (GameMap.scriptEngine.getTriggerState((byte) 0) == 0) {
                System.arraycopy(GameData.maxStats, 0, stats, 0, length);
            } else {
                System.arraycopy(GameData.monsterStats[animType - 1], 0, stats, 0, length);
            }

            // Fills health and mana to their maxima, then runs the level check and the hit and
            // evade derivations on the freshly loaded values.
            setHealth(stats[1]);
            setMana(stats[17]);
            addGold(stats[22]);
            addExp(0);
            computeHitPower();
            computeEvadeRate();
        }

        setAction(0, facing);
    }

    /**
     * Action 4 is the death action; clearing held keys and fire stops walking or attacking from
     * resuming after a revive.
     */
    private void die() {
        setAction(4, facing);
        resetKeys();
        knockbackTicks = 0;
        deathTimer = 0;
        alive = false;
        poisoned = false;
        fireHeld = false;
    }

    /**
     * Integer division truncates: hp 1299 reads as 12.
     */
    public final int getHealth() {
        return hp / 100;
    }

    /**
     * Stores hundredths and clamps to max health, so setHealth(500) with max 200 leaves hp 20000.
     */
    public final void setHealth(int health) {
        hp = health * 100;
        if (getHealth() > getMaxHealth()) {
            hp = getMaxHealth() * 100;
        }

    }

    /**
     * Negative damage hurts and positive heals, both in whole points. On map 26 hp stops at 0
     * without die being called, so the actor stays alive there.
     */
    public final void applyDamage(int damage) {
        hp += damage * 100;
        if (hp <= 0) {
            hp = 0;

            if (GameMap.currentMapIndex == 26) {
                return;
            }

            die();
        } else if (getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }

    }

    public final void addMaxHealth(int bonus) {
        stats[1] += bonus;
    }

    /**
     * stats[1] is max health; addStrength and levelUp raise it through addMaxHealth.
     */
    public final int getMaxHealth() {
        return stats[1];
    }

    public final int getMana() {
        return mana / 100;
    }

    public final void setMana(int mana) {
        this.mana = mana * 100;
        if (getMana() > getMaxMana()) {
            this.mana = getMaxMana() * 100;
        }

    }

    /**
     * Like applyDamage for mana, but running out only floors at 0.
     */
    public final void changeMana(int delta) {
        mana += delta * 100;
        if (mana < 0) {
            mana = 0;
        } else if (getMana() > getMaxMana()) {
            setMana(getMaxMana());
        }

    }

    public final void addMaxMana(int bonus) {
        stats[17] += bonus;
    }

    /**
     * stats[17] is max mana; addSpirit and levelUp raise it.
     */
    public final int getMaxMana() {
        return stats[17];
    }

    /**
     * stats[12] is the experience needed for the next level.
     */
    private int getExpCap() {
        return stats[12];
    }

    /**
     * Does nothing at level 30 or above. Reaching the cap resets exp, levels up (raising the cap)
     * and recurses with the leftover: exp 80, cap 100, delta 50 gives total 130, a level-up to cap
     * 130, then addExp(30) sets exp 30. A large delta can level several times; a negative delta
     * floors exp at 0.
     */
    public final void addExp(int delta) {
        if (stats[0] < 30) {
            int total;
            int cap = getExpCap();
            if ((total = exp + delta) >= cap) {
                exp = 0;
                levelUp();
                addExp(total - cap);
            } else {
                exp += delta;
                if (exp <= 0) {
                    exp = 0;
                }

            }
        }

    }

    public final int getGold() {
        return stats[22];
    }

    public final void addGold(int delta) {
        stats[22] += delta;
    }

    /**
     * Runs at most once per 4000 ms and updates lastRegenTime only when it fires, so a zero
     * lastRegenTime fires immediately. The gain is in hundredths: max health 200 with stats[20] of
     * 5 adds 100, one point; stats[21] works the same way for mana.
     */
    private void regenOverTime() {
        if (alive) {
            if (System.currentTimeMillis() - lastRegenTime > 4000L) {
                hp += getMaxHealth() * stats[20] / 10;
                if (hp > getMaxHealth() * 100) {
                    setHealth(getMaxHealth());
                }

                mana += getMaxMana() * stats[21] / 10;
                if (mana > getMaxMana() * 100) {
                    setMana(getMaxMana());
                }

                lastRegenTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Rebuilds the cap from the level-1 cap compounded 30% per level above 1, truncating each
     * step: base 100 at level 3 gives 130 then 169, the same steps levelUp takes.
     */
    public final void initExpCost() {
        stats[12] = GameData.monsterStats[0][12];

        for (int i = 0; i < stats[0] - 1; ++i) {
            stats[12] = stats[12] * 130 / 100;
        }

    }

    /**
     * Each level raises the cap by 30%, adds 3 free points and 10 each to max health and mana,
     * refills both, and plays the level-up effect, sound and message.
     */
    public final void levelUp() {
        stats[12] = stats[12] * 130 / 100;
        ++stats[0];
        addFreePoints(3);
        addMaxHealth(10);
        addMaxMana(10);
        setHealth(getMaxHealth());
        setMana(getMaxMana());
        spawnEffect(2, 0, baseX, baseY);
        GameCanvas.playSfx(1, 1);
        showLevelUp();
    }

    /**
     * Queues a scrolling level-up message.
     */
    private static void showLevelUp() {
        CreditsScroller.add(new CreditsScroller("等级提升"));
    }

    /**
     * Same limit that stops addExp.
     */
    public final boolean isMaxLevel() {
        return stats[0] >= 30;
    }

    /**
     * stats[14] counts points put into strength; every third point adds one to stats[2], with the
     * remainder carrying. Adding 1 at stats[14] = 2 gives (2+1)/3 = 1; removing 2 from 4 leaves 2
     * and subtracts (2+2)/3 = 1. Each point also changes max health by 10.
     */
    public final void addStrength(int delta) {
        int remainder;
        if (delta > 0) {
            remainder = stats[14] % 3;
            stats[2] += (remainder + delta) / 3;
            stats[14] += delta;
        } else {
            stats[14] += delta;
            remainder = stats[14] % 3;
            stats[2] -= (remainder - delta) / 3;
        }

        addMaxHealth(delta * 10);
    }

    /**
     * Each point changes stats[6] directly and every third point of stats[15] changes stats[7];
     * hit power and evade rate are then recomputed from the new values.
     */
    public final void addAgility(int delta) {
        int remainder;
        stats[6] += delta;
        if (delta > 0) {
            remainder = stats[15] % 3;
            stats[7] += (remainder + delta) / 3;
            stats[15] += delta;
        } else {
            stats[15] += delta;
            remainder = stats[15] % 3;
            stats[7] -= (remainder - delta) / 3;
        }

        computeHitPower();
        computeEvadeRate();
    }

    /**
     * Each point changes max mana by 10, and every second point of stats[16] changes stats[4],
     * with the same remainder carrying as addStrength.
     */
    public final void addSpirit(int delta) {
        int remainder;
        stats[17] += delta * 10;
        if (delta > 0) {
            remainder = stats[16] % 2;
            stats[4] += (remainder + delta) / 2;
            stats[16] += delta;
        } else {
            stats[16] += delta;
            remainder = stats[16] % 2;
            stats[4] -= (remainder - delta) / 2;
        }

    }

    /**
     * Moves all points spent on the three attributes back into the free pool stats[13], then
     * removes them; each call reads its count before that attribute is zeroed.
     */
    public final void redistributeStats() {
        stats[13] += stats[14];
        stats[13] += stats[15];
        stats[13] += stats[16];
        addStrength(-stats[14]);
        addAgility(-stats[15]);
        addSpirit(-stats[16]);
    }

    /**
     * Advances the animation, then acts on aiMode: 0 idle, 1 walk, 2 and 3 attack, 4 dead, 8 cast.
     */
    public final void tick() {
        view.update();
        if (aiMode == 0) {
            // Holding fire keeps restarting attacks: each idle tick starts action 2 or 3 and
            // rerolls the choice.
            if (fireHeld) {
                if (nextAnim == 0) {
                    setAction(2, facing);
                } else {
                    setAction(3, facing);
                }

                nextAnim = Utils.randomInt(2);
            }
        } else if (aiMode != 2 && aiMode != 3) {
            if (aiMode == 8) {
                // The cast effect spawns four frames before the end of the cast animation, and the
                // actor returns to idle on its last frame.
                if (view.frame == view.frameCount - 4) {
                    spawnSkill(pendingSkill, baseX, baseY, facing);
                } else if (view.frame >= view.frameCount - 1) {
                    castPending = false;
                    setAction(0, facing);
                }
            }
        } else {
            // Hit detection runs on every attack tick, not once per swing; it is skipped while a
            // skill launched from action 2 is pending.
            if (!castPending) {
                fetchAttackBox();
                hitAny = false;
                hitEnemies(attackRect());
            }

            // At the last frame the attack ends, castPending clears and the next attack variant is
            // rerolled.
            if (view.frame >= view.frameCount - 1) {
                setAction(0, facing);
                nextAnim = Utils.randomInt(2);
                castPending = false;
            }
        }

        // Resumes walking when the actor is idle and a direction is still held, for example after
        // an attack ends.
        tryQueuedMove();
        if (aiMode != 4) {
            handleHits();
            updatePoison();
            // Regeneration and movement pause while the script engine is busy or
            // DialogManager.menuActive is false.
            if (GameMap.scriptEngine.isIdle() && DialogManager.menuActive) {
                regenOverTime();
                moveStep();
            }
        } else {
            // deathTimer stops at 30; from the fifth tick after death the death dialog (type 32)
            // opens whenever no dialog is showing.
            if (deathTimer < 30) {
                ++deathTimer;
            }

            if (deathTimer >= 5 && DialogManager.dialog == null) {
                DialogManager.openDialog((byte) 32, null, 80, 150, 200, 60, 0);
            }
        }

    }

    /**
     * A normal hit shows float text kind 1 and effect variant 0 and starts knockback if none is
     * running; a critical hit shows kind 3 and variant 1. Knockback advances every tick either
     * way.
     */
    private void handleHits() {
        if (wasHit) {
            takeDamage();
            FloatText.addText(new FloatText(1, 1, getScreenX(), getScreenY() - 20, damageDealt, 33));
            spawnEffect(0, 0, baseX, baseY);
            if (knockbackTicks == 0) {
                ++knockbackTicks;
            }

            wasHit = false;
        } else if (wasCrit) {
            takeDamage();
            FloatText.addText(new FloatText(3, 1, getScreenX(), getScreenY() - 20, damageDealt, 33));
            spawnEffect(0, 1, baseX, baseY);
        }

        updateKnockback();
    }

    public final void draw(Graphics graphics) {
        view.draw(graphics);
    }

    /**
     * Frame-relative, so it must be refetched each tick as the frame changes.
     */
    private void fetchAttackBox() {
        attackBox = view.getCollisionRect(1);
    }

    /**
     * Converts the frame box to screen coordinates by adding the actor's screen position; returns
     * null when no box was fetched.
     */
    private int[] attackRect() {
        if (attackBox == null) {
            return null;
        } else {
            int[] rect;
            (rect = new int[4])[0] = attackBox[0] + getScreenX();
            rect[1] = attackBox[1] + getScreenY();
            rect[2] = attackBox[2];
            rect[3] = attackBox[3];
            return rect;
        }
    }

    /**
     * Skipped while dead, so a dead actor keeps its last body box.
     */
    private void fetchBodyBox() {
        if (aiMode != 4) {
            bodyBox = view.getCollisionRect(0);
        }
    }

    /**
     * Returns a new array in screen coordinates each call, with width and height each one less
     * than the stored box; callers such as talkToNpc can shift it freely.
     */
    public final int[] getBounds() {
        if (bodyBox == null) {
            System.out.println("mSprite collrect is null======");
            return null;
        } else {
            int[] rect;
            (rect = new int[4])[0] = bodyBox[0] + getScreenX();
            rect[1] = bodyBox[1] + getScreenY();
            rect[2] = bodyBox[2] - 1;
            rect[3] = bodyBox[3] - 1;
            return rect;
        }
    }

    // Scans the tiles the box enters in the given direction; -127 tiles block, other negative tiles go to GameMap.changeMap.
    public final int computeLimit(byte dir, int[] box) {
        int limit = 0;
        int col = 0;
        int span = 0;
        // Cleared on every call, so tileBlocked describes only the latest scan.
        tileBlocked = false;
        byte wallCount = 0;
        int wallIndex = 0;
        directions:
        {
            if (dir == 0) {
                lastTileY = (box[1] + box[3]) / GameMap.getTileHeight();
                if (tileY != lastTileY) {
                    lastTileX = box[0] / GameMap.getTileWidth();
                    span = (box[0] + box[2]) / GameMap.getTileWidth() - lastTileX;

                    for (col = lastTileX; col <= lastTileX + span; ++col) {
                        // A map-change tile ends the scan, but walls seen before it stay counted.
                        if (Actor.map.tileLayer[lastTileY][col] == -127) {
                            tileBlocked = true;
                            ++wallCount;
                            wallIndex = col;
                        } else if (Actor.map.tileLayer[lastTileY][col] < 0) {
                            Actor.map.changeMap(lastTileY, col);
                            break;
                        }
                    }

                    if (tileBlocked) {
                        pendingDir = -1;
                        limit = (box[1] + box[3]) % GameMap.getTileHeight() + 1;
                    }

                    // With a box spanning several columns and exactly one wall, pendingDir steers
                    // around it: wall at the first column gives 3, at the last column 2, and a
                    // middle wall gives -1.
                    if (span > 0 && wallCount == 1) {
                        if (wallIndex == lastTileX) {
                            pendingDir = 3;
                            return limit;
                        } else if (wallIndex == lastTileX + span) {
                            pendingDir = 2;
                            return limit;
                        } else {
                            pendingDir = -1;
                            return limit;
                        }
                    }

                    // Reached when the move is not blocked or the single-wall rule does not apply,
                    // and gives the same depth as the blocked case.
                    limit = (box[1] + box[3]) % GameMap.getTileHeight() + 1;
                }
            } else {
                int row;
                if (dir == 1) {
                    lastTileY = box[1] / GameMap.getTileHeight();
                    if (tileY != lastTileY) {
                        lastTileX = box[0] / GameMap.getTileWidth();
                        span = (box[0] + box[2]) / GameMap.getTileWidth() - lastTileX;

                        for (col = lastTileX; col <= lastTileX + span; ++col) {
                            if (Actor.map.tileLayer[lastTileY][col] == -127) {
                                tileBlocked = true;
                                ++wallCount;
                                wallIndex = col;
                            } else if (Actor.map.tileLayer[lastTileY][col] < 0) {
                                Actor.map.changeMap(lastTileY, col);
                                break;
                            }
                        }

                        if (tileBlocked) {
                            pendingDir = -1;
                            // Moving up measures from the top edge to the bottom of its tile: top
                            // 30 with tile height 16 gives 16 - 14 = 2.
                            limit = GameMap.getTileHeight() - box[1] % GameMap.getTileHeight();
                        }

                        if (span > 0 && wallCount == 1) {
                            if (wallIndex == lastTileX) {
                                pendingDir = 3;
                                return limit;
                            } else if (wallIndex == lastTileX + span) {
                                pendingDir = 2;
                                return limit;
                            } else {
                                pendingDir = -1;
                                return limit;
                            }
                        }

                        limit = GameMap.getTileHeight() - box[1] % GameMap.getTileHeight();
                    }
                } else if (dir == 2) {
                    lastTileX = box[0] / GameMap.getTileWidth();
                    if (tileX != lastTileX) {
                        lastTileY = box[1] / GameMap.getTileHeight();
                        span = (box[1] + box[3]) / GameMap.getTileHeight() - lastTileY;

                        for (row = lastTileY; row <= lastTileY + span; ++row) {
                            if (Actor.map.tileLayer[row][lastTileX] == -127) {
                                tileBlocked = true;
                                ++wallCount;
                                wallIndex = row;
                            } else if (Actor.map.tileLayer[row][lastTileX] < 0) {
                                Actor.map.changeMap(row, lastTileX);
                                break;
                            }
                        }

                        if (tileBlocked) {
                            pendingDir = -1;
                            limit = GameMap.getTileWidth() - box[0] % GameMap.getTileWidth();
                        }

                        // For sideways moves a single wall at the top row gives pendingDir 0 and
                        // at the bottom row 1.
                        if (span > 0 && wallCount == 1) {
                            if (wallIndex == lastTileY) {
                                pendingDir = 0;
                                return limit;
                            } else if (wallIndex == lastTileY + span) {
                                pendingDir = 1;
                                return limit;
                            } else {
                                pendingDir = -1;
                                return limit;
                            }
                        }

                        limit = GameMap.getTileWidth() - box[0] % GameMap.getTileWidth();
                    }
                } else {
                    // Any direction other than 0 to 3 skips all scanning and returns 0.
                    if (dir != 3) {
                        break directions;
                    }

                    lastTileX = (box[0] + box[2]) / GameMap.getTileWidth();
                    if (tileX != lastTileX) {
                        lastTileY = box[1] / GameMap.getTileHeight();
                        span = (box[1] + box[3]) / GameMap.getTileHeight() - lastTileY;

                        for (row = lastTileY; row <= lastTileY + span; ++row) {
                            if (Actor.map.tileLayer[row][lastTileX] == -127) {
                                tileBlocked = true;
                                ++wallCount;
                                wallIndex = row;
                            } else if (Actor.map.tileLayer[row][lastTileX] < 0) {
                                Actor.map.changeMap(row, lastTileX);
                                break;
                            }
                        }

                        if (tileBlocked) {
                            // Moving right measures like moving down, using the right edge: 33 %
                            // 16 + 1 = 2.
                            limit = (box[0] + box[2]) % GameMap.getTileWidth() + 1;
                            pendingDir = -1;
                        }

                        if (span > 0 && wallCount == 1) {
                            if (wallIndex == lastTileY) {
                                pendingDir = 0;
                                return limit;
                            } else if (wallIndex == lastTileY + span) {
                                pendingDir = 1;
                                return limit;
                            } else {
                                pendingDir = -1;
                                return limit;
                            }
                        }

                        limit = (box[0] + box[2]) % GameMap.getTileWidth() + 1;
                    }
                }
            }
        }

        return limit;
    }

    public final void changeAction(int action, int direction) {
        setAction(action, (byte) direction);
    }

    /**
     * Starts the sequence and resets frame ticks for states 0 to 3; other states keep the current
     * tick count.
     */
    private void setState(Animation animation, int state, int sequence) {
        animation.setSequence(sequence);
        switch (state) {
            case 0:
                animation.frameTicks = 0;
                break;
            case 1:
                animation.frameTicks = 0;
                break;
            case 2:
            case 3:
                animation.frameTicks = 0;
                break;
        }

        this.aiMode = state;
    }

    /**
     * The sequence is the action's first sequence plus the facing, so start 8 facing 3 plays
     * sequence 11; the death action (4) ignores direction and has one sequence.
     */
    public final void setAction(int state, byte direction) {
        int sequence = 0;
        if (state != 2 && state != 3) {
            if (state == 4) {
                sequence = GameData.actionFrameStarts[this.animState][state];
            } else {
                sequence = GameData.actionFrameStarts[this.animState][state] + direction;
            }
        } else {
            sequence = GameData.actionFrameStarts[this.animState][state] + direction;
        }

        this.setState(this.view, state, sequence);
        this.aiMode = state;
        this.facing = direction;
    }

    private void tryQueuedMove() {
        if (this.aiMode == 0 && this.queuedDir > 0) {
            this.facing = (byte) (this.queuedDir - 1);
            this.setAction(1, this.facing);
        }

    }

    /**
     * Only a fresh press counts: an already held key changes nothing, and a new press becomes
     * queuedDir.
     */
    private void pressKey(int key) {
        if (GameScene.keysHeld[key - 1] == 0) {
            ++GameScene.keysHeld[key - 1];
            this.queuedDir = key;
        }
    }

    /**
     * Releasing the queued key stops walking, but another still-held direction is not made the
     * queued one again.
     */
    private void releaseKey(int key) {
        if (GameScene.keysHeld[key - 1] == 1) {
            --GameScene.keysHeld[key - 1];
            if (key == this.queuedDir) {
                this.queuedDir = 0;
                if (this.aiMode == 1) {
                    this.setAction(0, this.facing);
                }
            }
        }

    }

    /**
     * Also clears fire through releaseKeyCode, then drops all held directions.
     */
    public final void resetKeys() {
        if (this.fireHeld) {
            this.releaseKeyCode(5);
        }

        this.queuedDir = 0;
        GameScene.keysHeld = new byte[4];
    }

    /**
     * Targets are other living actors with animType below 20 whose bounds overlap the box. Each
     * hit rolls hitPower + 60 against the target's evade, then stats[5] as the crit chance; a miss
     * shows float text kind 0. One sound plays per call: 1 if anything was hit, else 0.
     */
    private void hitEnemies(int[] box) {
        if (box != null) {
            for (int i = 0; i < GameMap.activeSprites.length; ++i) {
                Actor target;
                if (this.id != (target = GameMap.getRole(GameMap.activeSprites[i])).id && target.animType < 20 && target.alive && Utils.boxesOverlap(box, target.getBounds())) {
                    if (Actor.rollHit(this.hitPower + 60, target.evadeRate)) {
                        hitAny = true;
                        if (Actor.rollChance(this.stats[5])) {
                            target.wasCrit = true;
                        } else {
                            target.wasHit = true;
                        }

                        target.setKnockbackDir(facing);
                        // The target gets knockback in this actor's facing and damage based on
                        // stats[2].
                        target.setAttackParams((byte) 0, this.stats[2]);
                        if (skillBuffActive) {
                            target.startPoison(GameData.skillBaseValues[8] + (LearnedSkill.levels[8] - 1) * GameData.skillGrowthValues[8]);
                        }
                    } else {
                        FloatText.addText(new FloatText(0, 1, target.getScreenX(), target.getScreenY() - 20, 0, 33));
                    }
                }
            }

            if (hitAny) {
                GameCanvas.playSfx(1, 1);
            } else {
                GameCanvas.playSfx(0, 1);
            }
        }
    }

    /**
     * Shifts the body box one box-length toward the facing (0 down, 1 up, 2 left, 3 right) and
     * engages each living, visible NPC (animType 20 to 41) it overlaps.
     */
    private void talkToNpc() {
        int[] rect = this.getBounds();
        switch (this.facing) {
            case 0:
                rect[1] += rect[3];
                break;
            case 1:
                rect[1] -= rect[3];
                break;
            case 2:
                rect[0] -= rect[2];
                break;
            case 3:
                rect[0] += rect[2];
                break;
            default:
                break;
        }

        for (int i = 0; i < GameMap.activeSprites.length; ++i) {
            Actor npc;
            if (this.id != (npc = GameMap.getRole(GameMap.activeSprites[i])).id && !npc.hidden && npc.animType >= 20 && npc.animType < 42 && npc.alive && Utils.boxesOverlap(rect, npc.getBounds())) {
                npc.talking = true;
                talking = true;
                ScriptEngine.selectSprite(npc);
                GameMap.showMessage(npc.name);
                // Turns the NPC to face the player: player facing up makes it face down, left
                // makes it face right.
                if (this.facing == 1) {
                    npc.changeAction(0, 0);
                } else if (this.facing == 0) {
                    npc.changeAction(0, 1);
                } else if (this.facing == 2) {
                    npc.changeAction(0, 3);
                } else {
                    npc.changeAction(0, 2);
                }
            }
        }
    }

    /**
     * Revives in place with full health and mana, without the penalty used by the respawn path in
     * handleSoftKey.
     */
    public final void restart() {
        resetKeys();
        deathTimer = 0;
        alive = true;
        setAction(0, facing);
        setHealth(stats[1]);
        setMana(stats[17]);
    }

    /**
     * Advances the animation alone, without the state logic of tick.
     */
    public final void updateAnimation() {
        view.update();
    }

    /**
     * Registers the skill once, then puts code 1000 + id (skill 5 gives 1005) into the first slot
     * that holds that code or is empty, whichever comes first; with all slots full, no shortcut is
     * added.
     */
    public final void learnMagic(int skillId) {
        if (LearnedSkill.findById(skillId) == null) LearnedSkill.registerSkill(new LearnedSkill((byte) skillId));
        for (int i = 0; i < DialogManager.shortcutSlots.length; ++i) {
            if (DialogManager.shortcutSlots[i] == 1000 + skillId) break;
            if (DialogManager.shortcutSlots[i] == 0) {
                DialogManager.shortcutSlots[i] = 1000 + skillId;
                break;
            }
        }
        GameMap.updateMagicFlags();
    }

    /**
     * Routes a key to the open dialog by type: 32 is the death dialog opened by tick, 33 the
     * travel dialog opened by item 66, and 38 the respawn confirmation.
     */
    private void handleSoftKey(int key) {
        if (DialogManager.dialog.type == 32) {
            switch (key) {
                case 3:
                    DialogManager.openDialog((byte) 38, "你将损失%n%30%经验与金币%n%确认继续", 105, 135, 150, 90, 0);
                    DialogManager.dialog.textAnchor = 17;
                    break;
                case 7:
                    // Continuing in place costs one coin; with no coins left, chapter 5 is
                    // selected instead.
                    if (GameCanvas.coins > 0) {
                        --GameCanvas.coins;
                        this.restart();
                        DialogManager.closeDialog(false);
                    } else {
                        GameCanvas.setChapter(5);
                    }
            }
        } else if (DialogManager.dialog.type == 33) {
            // Confirming consumes the item remembered in itemIndex, drops it when used up, and
            // travels to the map chosen in the dialog.
            if (key == 7) {
                int selection = DialogManager.getDialogSelection();
                Item item;
                Item.use(item = (Item) Item.itemList.elementAt(this.itemIndex));
                if (item.count <= 0) {
                    DialogManager.clearShortcut(item.itemId);
                    Item.removeAt(this.itemIndex);
                }

                GameMap.mapName = GameStrings.mapData[selection][0];
                GameMap.scriptEngine.travelTo(GameMap.mapName, GameStrings.mapCoordinates[selection][0], GameStrings.mapCoordinates[selection][1]);
            } else {
                DialogManager.dialog.options.handleKey(key);
            }
        } else {
            if (DialogManager.dialog.type == 38) {
                switch (key) {
                    case 2:
                    case 12:
                        DialogManager.dialog.prevPage();
                        return;
                    case 3:
                        DialogManager.openDialog((byte) 32, null, 80, 150, 200, 60, 0);
                        return;
                    case 7:
                        // The penalty is 30% of the level cap, not of current exp, and 30% of
                        // gold, e.g. gold 95 loses 28 after truncation toward zero.
                        this.addExp(penaltyFor(this.getExpCap()));
                        this.addGold(penaltyFor(this.getGold()));
                        chooseStartMap();
                        return;
                    case 8:
                    case 18:
                        DialogManager.dialog.nextPage();
                        return;
                    default:
                    	break;
                }
            }

        }
    }

    /**
     * Respawn map depends on trigger 0's progress: below 10 map entry 5, below 13 entry 8,
     * otherwise entry 11.
     */
    private static void chooseStartMap() {
        int mapIndex = 0;
        byte progress;
        if ((progress = GameMap.scriptEngine.getTriggerState((byte) 0)) < 10) {
            mapIndex = 5;
        } else if (progress < 13) {
            mapIndex = 8;
        } else {
            mapIndex = 11;
        }

        GameMap.mapName = GameStrings.mapData[mapIndex][0];
        GameMap.scriptEngine.travelTo(GameMap.mapName, GameStrings.mapCoordinates[mapIndex][0], GameStrings.mapCoordinates[mapIndex][1]);
    }

    /**
     * Java integer division truncates toward zero, so the result is never below minus 30% of the
     * value.
     */
    private static int penaltyFor(int value) {
        return -value * 30 / 100;
    }

    /**
     * While a dialog is open, 5, 7 and 15 all confirm as 7 and other codes pass through. Otherwise
     * 2/12, 4/14, 6/16 and 8/18 are up, left, right and down, 5/15 is fire, and 23 to 26 use
     * shortcut slots 0 to 3.
     */
    public final void onKeyPressed(int keyCode) {
        if (DialogManager.dialogOpen) {
            switch (keyCode) {
                case 5:
                case 7:
                case 15:
                    this.handleSoftKey(7);
                    return;
                default:
                    this.handleSoftKey(keyCode);
            }
        } else {
            switch (keyCode) {
                case 2:
                case 12:
                    this.pressKey(this.upKey);
                    // The press is always recorded, but facing and walking change only when idle,
                    // or walking without knockback.
                    if (this.aiMode != 0 && (this.aiMode != 1 || this.knockbackTicks != 0)) {
                        return;
                    }

                    if (this.queuedDir > 0) {
                        this.facing = 1;
                        this.setAction(1, this.facing);
                        return;
                    }
                    break;
                case 4:
                case 14:
                    this.pressKey(this.leftKey);
                    if (this.aiMode != 0 && (this.aiMode != 1 || this.knockbackTicks != 0)) {
                        return;
                    }

                    if (this.queuedDir > 0) {
                        this.facing = 2;
                        this.setAction(1, this.facing);
                        return;
                    }
                    break;
                case 5:
                case 15:
                    // Fire first tries to talk; if talking is set the press does not attack.
                    this.talkToNpc();
                    if (this.talking) {
                        return;
                    }

                    fireHeld = true;
                    // An attack starts at once from idle or walking; in other states fireHeld lets
                    // tick start one after the actor returns to idle.
                    if (this.aiMode == 0 || this.aiMode == 1) {
                        if (nextAnim == 0) {
                            this.setAction(2, this.facing);
                            return;
                        }

                        this.setAction(3, this.facing);
                        return;
                    }
                    break;
                case 6:
                case 16:
                    this.pressKey(this.rightKey);
                    if (this.aiMode != 0 && (this.aiMode != 1 || this.knockbackTicks != 0)) {
                        return;
                    }

                    if (this.queuedDir > 0) {
                        this.facing = 3;
                        this.setAction(1, this.facing);
                        return;
                    }
                    break;
                case 8:
                case 18:
                    this.pressKey(this.downKey);
                    if (this.aiMode != 0 && (this.aiMode != 1 || this.knockbackTicks != 0)) {
                        return;
                    }

                    if (this.queuedDir > 0) {
                        this.facing = 0;
                        this.setAction(1, this.facing);
                        return;
                    }
                    break;
                case 23:
                    useSlot(0);
                    return;
                case 24:
                    useSlot(1);
                    return;
                case 25:
                    useSlot(2);
                    return;
                case 26:
                    useSlot(3);
            }
        }

    }

    /**
     * Only works while idle or walking. Codes below 1000 are item ids and codes of 1000 or more
     * are skills.
     */
    private void useSlot(int slot) {
        if (this.aiMode == 0 || this.aiMode == 1) {
            if (DialogManager.shortcutSlots[slot] != 0) {
                int index;
                if (DialogManager.shortcutSlots[slot] < 1000) {
                    if ((index = Item.findIndex(DialogManager.shortcutSlots[slot])) != -1) {
                        itemIndex = index;
                        Item item;
                        // Item 66 is not used here; it opens the travel dialog and is consumed
                        // only when a destination is confirmed.
                        if ((item = (Item) Item.itemList.elementAt(index)).itemId == 66) {
                            DialogManager.openDialog((byte) 33, null, 180, 180, 180, 160, 1);
                            return;
                        }

                        Item.use(item);
                        // Items 51 to 53 and 54 to 56 show variant 0 and 1 of effect 4.
                        if (item.itemId >= 51 && item.itemId <= 53) {
                            this.spawnEffect(4, 0, baseX, baseY);
                        } else if (item.itemId >= 54 && item.itemId <= 56) {
                            this.spawnEffect(4, 1, baseX, baseY);
                        }

                        // A used-up item loses its shortcut and is removed from the list.
                        if (item.count <= 0) {
                            DialogManager.clearShortcut(DialogManager.shortcutSlots[slot]);
                            Item.removeAt(index);
                        }
                    }
                } else if (!Resources.mapFlag && this.aiMode != 2 && this.aiMode != 3 && this.aiMode != 8) {
                    this.castSpell(DialogManager.shortcutSlots[slot] - 1000);
                }
            }

        }
    }

    /**
     * Cost is the skill's base cost plus growth per level above 1: base 10, growth 3 at level 4
     * costs 19. Without enough mana nothing is spent and a message is shown.
     */
    public final void castSpell(int spellId) {
        pendingSkill = LearnedSkill.indexOf(spellId);
        castPending = true;
        int cost = GameData.activeSkillCosts[pendingSkill] + (LearnedSkill.levels[spellId] - 1) * GameData.activeSkillCostGrowth[pendingSkill];
        if (this.getMana() < cost) {
            castPending = false;
            CreditsScroller.add(new CreditsScroller("魔法值过低"));
        } else {
            LearnedSkill.findById(spellId).addProgress(1);
            this.changeMana(-cost);
            // Flag 0 skills spawn at once during attack action 2, and castPending stays set until
            // that attack ends so it does no melee damage; other skills enter action 8 and spawn
            // later from tick.
            if (GameData.activeSkillFlags[pendingSkill] == 0) {
                this.setAction(2, this.facing);
                this.spawnSkill(pendingSkill, baseX, baseY, this.facing);
            } else {
                this.spawnEffect(1, 0, baseX, baseY);
                this.setAction(8, this.facing);
            }
        }

    }

    /**
     * Ignored while a dialog is open or for code -100. Any other release clears pendingDir;
     * releasing fire stops tick from starting further attacks.
     */
    public final void releaseKeyCode(int keyCode) {
        if (!DialogManager.dialogOpen) {
            if (keyCode != -100) {
                pendingDir = -1;
                switch (keyCode) {
                    case 2:
                    case 12:
                        this.releaseKey(this.upKey);
                        return;
                    case 4:
                    case 14:
                        this.releaseKey(this.leftKey);
                        return;
                    case 5:
                    case 15:
                        fireHeld = false;
                        return;
                    case 6:
                    case 16:
                        this.releaseKey(this.rightKey);
                        return;
                    case 8:
                    case 18:
                        this.releaseKey(this.downKey);
                        return;
                    default:
                }
            }

        }
    }
}
