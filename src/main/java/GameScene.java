import javax.microedition.lcdui.Graphics;

public final class GameScene extends Actor {

    private View view;

    public static byte slotHelmet = 0;
    public static byte slotWeapon = 1;
    public static byte slotRing = 2;
    public static byte slotBoots = 3;
    public static byte slotAmulet = 4;
    public static byte slotGloves = 5;
    public static byte slotArmor = 6;
    public static byte slotShield = 7;
    public static byte slotPotion = 8;
    public static byte slotTotem = 9;
    public static byte[] slotCodes = new byte[]{0, 0, -1, 0, 0, -1, -1, 0, -1};
    private int nextAnim;
    private boolean fireHeld;
    private int[] attackBox;
    private int[] bodyBox;
    private boolean hitAny;
    public int mana;
    public int exp;
    private int itemIndex;
    public long lastRegenTime;
    private boolean castPending;
    private int pendingSkill;
    private int queuedDir;
    private int keyUp;
    private int keyLeft;
    private int keyRight;
    private int keyDown;
    public static byte hardMode;
    public static byte[] cooldowns = new byte[4];
    public Equipment[] equipSlots;

    public GameScene() {
        nextAnim = 0;
        queuedDir = 0;
        keyUp = 1;
        keyLeft = 2;
        keyRight = 3;
        keyDown = 4;
        int[][] arr = new int[][]{new int[2], new int[2], new int[2], new int[2]};
        randomStep = 5;
        key = "小不点";
        equipSlots = new Equipment[6];
    }

    public final void handleMessage(Stage otherPlayer) {
        view = new View(otherPlayer, this);
        zone = 0;
        moveTo(0, zone);
        fetchBodyBox();
    }

    public final void equip(Equipment item) {
        System.out.println(new StringBuffer("set equ ").append(item.enhanceLevel).toString());
        if (equipSlots[item.enhanceLevel] != null) {
            equipSlots[item.enhanceLevel].equipped = 0;
            removeStats(equipSlots[item.enhanceLevel]);
        }
        placeEquip(item);
        applyStats(item);
    }

    private void placeEquip(Equipment item) {
        int partIndex = 0;
        byte slot = 0;
        equipSlots[item.enhanceLevel] = null;
        equipSlots[item.enhanceLevel] = item;
        int value = item.quality + Resources.unlockFlags[item.enhanceLevel] + 1;
        switch (item.enhanceLevel) {
            case 0:
                slot = slotArmor;
                partIndex = 7;
                break;
            case 1:
                slot = slotGloves;
                partIndex = 6;
                break;
            case 2:
                slot = slotRing;
                partIndex = 5;
                break;
            case 3:
                if (hardMode == 1) {
                    value += 10;
                }
                slot = slotBoots;
                partIndex = 2;
                break;
            case 4:
                slot = slotAmulet;
                partIndex = 0;
                break;
            case 5:
                slot = slotPotion;
                break;
        }
        slotCodes[slot] = (byte) value;

        try {
            showLabel(slot, slotCodes[slot], partIndex);
        } catch (Exception e) {
            System.out.println("set equ error ===");
            Exception error;
            (error = e).printStackTrace();
        }

    }

    public final void showLabel(int position, int quality, int enhanceLevel) {
        if (position < slotPotion) {
            view.setPart(new StringBuffer().append(labelFor(position)).append(quality).toString(), enhanceLevel, 0);
        }

    }

    private void applyStats(Equipment item) {
        for (int i = 0; i < item.statIds.length; ++i) {
            stats[item.statIds[i]] += item.bonusBases[i];
        }

    }

    private void removeStats(Equipment item) {
        for (int i = 0; i < item.statIds.length; ++i) {
            stats[item.statIds[i]] -= item.bonusBases[i];
            if (item.statIds[i] == 1) {
                setHealth(getHealth());
            } else if (item.statIds[i] == 17) {
                setMana(getMana());
            }
        }

    }

    public final void unequip(Equipment item) {
        int partIndex = 0;
        byte slot = 0;
        item.equipped = 0;
        equipSlots[item.enhanceLevel] = null;
        int value = Resources.unlockFlags[item.enhanceLevel];
        switch (item.enhanceLevel) {
            case 0:
                slot = slotArmor;
                partIndex = 7;
                break;
            case 1:
                slot = slotGloves;
                partIndex = 6;
                break;
            case 2:
                slot = slotRing;
                partIndex = 5;
                break;
            case 3:
                if (hardMode == 1) {
                    value += 10;
                }

                slot = slotBoots;
                partIndex = 2;
                break;
            case 4:
                slot = slotAmulet;
                partIndex = 0;
                break;
            case 5:
                slot = slotPotion;
        }

        slotCodes[slot] = (byte) value;

        try {
            showLabel(slot, slotCodes[slot], partIndex);
        } catch (Exception e) {
            Exception error;
            (error = e).printStackTrace();
        }

        removeStats(item);
    }

    public final void restoreEquipped() {
        for (int i = 0; i < 6; ++i) {
            if (equipSlots[i] != null) {
                unequip(equipSlots[i]);
            }
        }

    }

    public static String getDefaultLabel() {
        return Resources.spriteNames[30];
    }

    private static String labelFor(int code) {
        return Resources.spriteNames[code];
    }

    public final void update() {
        alive = true;
        deathTimer = 0;
        phaseCount = 0;
        fireHeld = false;
        if (animType - 1 >= Resources.monsterTemplates.length) {
            return;
        }

        int length = Resources.monsterTemplates[animType - 1].length;
        if (stats == null) {
            stats = new int[length];
            if (MapUtil.engine.getRecord((byte) 0) == 0) {
                System.arraycopy(Resources.thresholds, 0, stats, 0, length);
            } else {
                System.arraycopy(Resources.monsterTemplates[animType - 1], 0, stats, 0, length);
            }

            setHealth(stats[1]);
            setMana(stats[17]);
            addGold(stats[22]);
            addExp(0);
            recalcStats();
            recalcBonuses();
        }

        setAction(0, zone);
    }

    private void die() {
        setAction(4, zone);
        resetKeys();
        phaseCount = 0;
        deathTimer = 0;
        alive = false;
        stunned = false;
        fireHeld = false;
    }

    public final int getHealth() {
        return speed / 100;
    }

    public final void setHealth(int health) {
        speed = health * 100;
        if (getHealth() > getMaxHealth()) {
            speed = getMaxHealth() * 100;
        }

    }

    public final void applyDamage(int damage) {
        speed += damage * 100;
        if (speed < 0) {
            speed = 0;

            if (MapUtil.sceneId == 26) {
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

    public final int getMaxMana() {
        return stats[17];
    }

    private int getExpCap() {
        return stats[12];
    }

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

    private void regenOverTime() {
        if (alive) {
            if (System.currentTimeMillis() - lastRegenTime > 4000L) {
                speed += getMaxHealth() * stats[20] / 10;
                if (speed > getMaxHealth() * 100) {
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

    public final void initExpCost() {
        stats[12] = Resources.monsterTemplates[0][12];

        for (int i = 0; i < stats[0] - 1; ++i) {
            stats[12] = stats[12] * 130 / 100;
        }

    }

    public final void levelUp() {
        stats[12] = stats[12] * 130 / 100;
        ++stats[0];
        applyState(3);
        addMaxHealth(10);
        addMaxMana(10);
        setHealth(getMaxHealth());
        setMana(getMaxMana());
        spawnEffect(2, 0, x, baseY);
        MapUtil.playSound(1);
        showLevelUp();
    }

    private static void showLevelUp() {
        Toast notice;
        Toast.add(notice = new Toast("等级提升"));
    }

    public final boolean isMaxLevel() {
        return stats[0] >= 30;
    }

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

    public final void addVitality(int delta) {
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

        recalcStats();
        recalcBonuses();
    }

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

    public final void redistributeStats() {
        stats[13] += stats[14];
        stats[13] += stats[15];
        stats[13] += stats[16];
        addStrength(-stats[14]);
        addVitality(-stats[15]);
        addSpirit(-stats[16]);
    }

    public final void reset() {
        view.update();
        if (currentAction == 0) {
            if (fireHeld) {
                if (nextAnim == 0) {
                    setAction(2, zone);
                } else {
                    setAction(3, zone);
                }

                nextAnim = MathUtil.randomInt(2);
            }
        } else if (currentAction != 2 && currentAction != 3) {
            if (currentAction == 8) {
                if (view.frame == view.frameCount - 4) {
                    spawnEffect(pendingSkill, x, baseY, zone);
                } else if (view.frame >= view.frameCount - 1) {
                    castPending = false;
                    setAction(0, zone);
                }
            }
        } else {
            if (!castPending) {
                fetchAttackBox();
                hitAny = false;
                hitEnemies(attackRect());
            }

            if (view.frame >= view.frameCount - 1) {
                setAction(0, zone);
                nextAnim = MathUtil.randomInt(2);
                castPending = false;
            }
        }

        tryQueuedMove();
        if (currentAction != 4) {
            handleEvents();
            collectNearby();
            if (MapUtil.engine.isRunning() && Window.menuActive) {
                regenOverTime();
                updateMotion();
            }
        } else {
            if (deathTimer < 30) {
                ++deathTimer;
            }

            if (deathTimer >= 5 && Window.dialog == null) {
                Window.openDialog((byte) 32, null, 80, 150, 200, 60, 0);
            }
        }

    }

    private void handleEvents() {
        if (wasHit) {
            cancelAction();
            FloatText text;
            FloatText.addText(text = new FloatText(1, 1, getScreenX(), getScreenY() - 20, lastDamage, 33));
            spawnEffect(0, 0, x, baseY);
            if (phaseCount == 0) {
                ++phaseCount;
            }

            wasHit = false;
        } else if (boosted) {
            cancelAction();
            FloatText text;
            FloatText.addText(text = new FloatText(3, 1, getScreenX(), getScreenY() - 20, lastDamage, 33));
            spawnEffect(0, 1, x, baseY);
        }

        updateKnockback();
    }

    public final void draw(Graphics graphics) {
        view.paint(graphics);
    }

    private void fetchAttackBox() {
        attackBox = view.getCollisionRect(1);
    }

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

    private void fetchBodyBox() {
        if (currentAction != 4) {
            bodyBox = view.getCollisionRect(0);
        }
    }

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

    // Scans the tiles the box enters in the given direction; -127 tiles block, other negative tiles are marked.
    public final int computeLimit(byte dir, int[] box) {
        int limit = 0;
        int col = 0;
        int span = 0;
        hitWall = false;
        byte wallCount = 0;
        int wallIndex = 0;
        directions:
        {
            if (dir == 0) {
                lastTileY = (box[1] + box[3]) / MapUtil.tileHeight();
                if (tileY != lastTileY) {
                    lastTileX = box[0] / MapUtil.tileWidth();
                    span = (box[0] + box[2]) / MapUtil.tileWidth() - lastTileX;

                    for (col = lastTileX; col <= lastTileX + span; ++col) {
                        if (Actor.stage.tileFlags[lastTileY][col] == -127) {
                            hitWall = true;
                            ++wallCount;
                            wallIndex = col;
                        } else if (Actor.stage.tileFlags[lastTileY][col] < 0) {
                            Actor.stage.markTile(lastTileY, col);
                            break;
                        }
                    }

                    if (hitWall) {
                        pendingDir = -1;
                        limit = (box[1] + box[3]) % MapUtil.tileHeight() + 1;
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

                    limit = (box[1] + box[3]) % MapUtil.tileHeight() + 1;
                }
            } else {
                int row;
                if (dir == 1) {
                    lastTileY = box[1] / MapUtil.tileHeight();
                    if (tileY != lastTileY) {
                        lastTileX = box[0] / MapUtil.tileWidth();
                        span = (box[0] + box[2]) / MapUtil.tileWidth() - lastTileX;

                        for (col = lastTileX; col <= lastTileX + span; ++col) {
                            if (Actor.stage.tileFlags[lastTileY][col] == -127) {
                                hitWall = true;
                                ++wallCount;
                                wallIndex = col;
                            } else if (Actor.stage.tileFlags[lastTileY][col] < 0) {
                                Actor.stage.markTile(lastTileY, col);
                                break;
                            }
                        }

                        if (hitWall) {
                            pendingDir = -1;
                            limit = MapUtil.tileHeight() - box[1] % MapUtil.tileWidth();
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

                        limit = MapUtil.tileHeight() - box[1] % MapUtil.tileWidth();
                    }
                } else if (dir == 2) {
                    lastTileX = box[0] / MapUtil.tileWidth();
                    if (tileX != lastTileX) {
                        lastTileY = box[1] / MapUtil.tileHeight();
                        span = (box[1] + box[3]) / MapUtil.tileHeight() - lastTileY;

                        for (row = lastTileY; row <= lastTileY + span; ++row) {
                            if (Actor.stage.tileFlags[row][lastTileX] == -127) {
                                hitWall = true;
                                ++wallCount;
                                wallIndex = row;
                            } else if (Actor.stage.tileFlags[row][lastTileX] < 0) {
                                Actor.stage.markTile(row, lastTileX);
                                break;
                            }
                        }

                        if (hitWall) {
                            pendingDir = -1;
                            limit = MapUtil.tileWidth() - box[0] % MapUtil.tileWidth();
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

                        limit = MapUtil.tileWidth() - box[0] % MapUtil.tileWidth();
                    }
                } else {
                    if (dir != 3) {
                        break directions;
                    }

                    lastTileX = (box[0] + box[2]) / MapUtil.tileWidth();
                    if (tileX != lastTileX) {
                        lastTileY = box[1] / MapUtil.tileHeight();
                        span = (box[1] + box[3]) / MapUtil.tileHeight() - lastTileY;

                        for (row = lastTileY; row <= lastTileY + span; ++row) {
                            if (Actor.stage.tileFlags[row][lastTileX] == -127) {
                                hitWall = true;
                                ++wallCount;
                                wallIndex = row;
                            } else if (Actor.stage.tileFlags[row][lastTileX] < 0) {
                                Actor.stage.markTile(row, lastTileX);
                                break;
                            }
                        }

                        if (hitWall) {
                            limit = (box[0] + box[2]) % MapUtil.tileWidth() + 1;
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

                        limit = (box[0] + box[2]) % MapUtil.tileWidth() + 1;
                    }
                }
            }
        }

        return limit;
    }

    public final void moveTo(int action, int direction) {
        setAction(action, (byte) direction);
    }

    private void setState(Animation wrap, int state, int frame) {
        wrap.setSequence(frame);
        switch (state) {
            case 0:
                wrap.delay = 0;
                break;
            case 1:
                wrap.delay = 0;
                break;
            case 2:
            case 3:
                wrap.delay = 0;
                break;
        }

        this.currentAction = state;
    }

    public final void setAction(int state, byte direction) {
        int frame = 0;
        if (state != 2 && state != 3) {
            if (state == 4) {
                frame = Resources.buffTypes[this.spriteId][state];
            } else {
                frame = Resources.buffTypes[this.spriteId][state] + direction;
            }
        } else {
            frame = Resources.buffTypes[this.spriteId][state] + direction;
        }

        this.setState(this.view, state, frame);
        this.currentAction = state;
        this.zone = direction;
    }

    private void tryQueuedMove() {
        if (this.currentAction == 0 && this.queuedDir > 0) {
            this.zone = (byte) (this.queuedDir - 1);
            this.setAction(1, this.zone);
        }

    }

    private void pressKey(int key) {
        if (GameScene.cooldowns[key - 1] == 0) {
            ++GameScene.cooldowns[key - 1];
            this.queuedDir = key;
        }
    }

    private void releaseKey(int key) {
        if (GameScene.cooldowns[key - 1] == 1) {
            --GameScene.cooldowns[key - 1];
            if (key == this.queuedDir) {
                this.queuedDir = 0;
                if (this.currentAction == 1) {
                    this.setAction(0, this.zone);
                }
            }
        }

    }

    public final void resetKeys() {
        if (this.fireHeld) {
            this.releaseKeyCode(5);
        }

        this.queuedDir = 0;
        GameScene.cooldowns = new byte[4];
    }

    private void hitEnemies(int[] box) {
        if (box != null) {
            for (int i = 0; i < MapUtil.activeSprites.length; ++i) {
                Actor target;
                if (this.id != (target = MapUtil.enterMap(MapUtil.activeSprites[i])).id && target.animType < 20 && target.alive && MathUtil.boxesOverlap(box, target.getBounds())) {
                    if (Actor.rollHit(this.hitPower + 60, target.evadeRate)) {
                        hitAny = true;
                        if (Actor.rollChance(this.stats[5])) {
                            target.boosted = true;
                        } else {
                            target.wasHit = true;
                        }

                        target.knockBack(zone);
                        target.takeDamage((byte) 0, this.stats[2]);
                        if (hasSkill(6)) {
                            target.startStun(Resources.skillDamage[8] + (Skill3.levels[8] - 1) * Resources.skillCooldowns[8]);
                        }
                    } else {
                        FloatText text;
                        FloatText.addText(text = new FloatText(0, 1, target.getScreenX(), target.getScreenY() - 20, 0, 33));
                    }
                }
            }

            if (hitAny) {
                Effects.playEffect(1, 1);
            } else {
                Effects.playEffect(0, 1);
            }
        }
    }

    private void attackRect2() {
        int[] rect = this.getBounds();
        switch (this.zone) {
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

        for (int i = 0; i < MapUtil.activeSprites.length; ++i) {
            Actor npc;
            if (this.id != (npc = MapUtil.enterMap(MapUtil.activeSprites[i])).id && !npc.inactive && npc.animType >= 20 && npc.animType < 42 && npc.alive && MathUtil.boxesOverlap(rect, npc.getBounds())) {
                npc.talking = true;
                talking = true;
                Conversation.begin(npc);
                MapUtil.showMessage(npc.key);
                if (this.zone == 1) {
                    npc.moveTo(0, 0);
                } else if (this.zone == 0) {
                    npc.moveTo(0, 1);
                } else if (this.zone == 2) {
                    npc.moveTo(0, 3);
                } else {
                    npc.moveTo(0, 2);
                }
            }
        }
    }

    private void restart() {
        resetKeys();
        deathTimer = 0;
        alive = true;
        setAction(0, zone);
        setHealth(stats[1]);
        setMana(stats[17]);
    }

    private void handleSoftKey(int key) {
        if (Window.dialog.type == 32) {
            switch (key) {
                case 3:
                    Window.openDialog((byte) 38, "你将损失%n%30%经验与金币%n%确认继续", 105, 135, 150, 90, 0);
                    Window.dialog.state = 17;
                    break;
                case 7:
                    if (Effects.coins > 0) {
                        --Effects.coins;
                        this.restart();
                        Window.closeDialog(false);
                    } else {
                        Effects.setChapter(5);
                    }
            }
        } else if (Window.dialog.type == 33) {
            if (key == 7) {
                int selection = Window.getDialogSelection();
                Item item;
                Item.use(item = (Item) Item.itemList.elementAt(this.itemIndex));
                if (item.count <= 0) {
                    Window.clearEquipSlot(item.itemId);
                    Item.removeAt(this.itemIndex);
                }

                MapUtil.mapName = GameStrings.mapData[selection][0];
                MapUtil.engine.loadMap(MapUtil.mapName, GameStrings.mapCoordinates[selection][0], GameStrings.mapCoordinates[selection][1]);
            } else {
                Window.dialog.handler.onKey(key);
            }
        } else {
            if (Window.dialog.type == 38) {
                switch (key) {
                    case 2:
                    case 12:
                        Window.dialog.selectPrevious();
                        return;
                    case 3:
                        Window.openDialog((byte) 32, null, 80, 150, 200, 60, 0);
                        return;
                    case 7:
                        this.addExp(penaltyFor(this.getExpCap()));
                        this.addGold(penaltyFor(this.getGold()));
                        chooseStartMap();
                        return;
                    case 8:
                    case 18:
                        Window.dialog.selectNext();
                        return;
                    default:
                    	break;
                }
            }

        }
    }

    private static void chooseStartMap() {
        int mapIndex = 0;
        byte record;
        if ((record = MapUtil.engine.getRecord((byte) 0)) < 10) {
            mapIndex = 5;
        } else if (record < 13) {
            mapIndex = 8;
        } else {
            mapIndex = 11;
        }

        MapUtil.mapName = GameStrings.mapData[mapIndex][0];
        MapUtil.engine.loadMap(MapUtil.mapName, GameStrings.mapCoordinates[mapIndex][0], GameStrings.mapCoordinates[mapIndex][1]);
    }

    private static int penaltyFor(int value) {
        return -value * 30 / 100;
    }

    public final void onKeyPressed(int keyCode) {
        if (Window.dialogOpen) {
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
                    this.pressKey(this.keyLeft);
                    if (this.currentAction != 0 && (this.currentAction != 1 || this.phaseCount != 0)) {
                        return;
                    }

                    if (this.queuedDir > 0) {
                        this.zone = 1;
                        this.setAction(1, this.zone);
                        return;
                    }
                    break;
                case 4:
                case 14:
                    this.pressKey(this.keyRight);
                    if (this.currentAction != 0 && (this.currentAction != 1 || this.phaseCount != 0)) {
                        return;
                    }

                    if (this.queuedDir > 0) {
                        this.zone = 2;
                        this.setAction(1, this.zone);
                        return;
                    }
                    break;
                case 5:
                case 15:
                    this.attackRect2();
                    if (this.talking) {
                        return;
                    }

                    fireHeld = true;
                    if (this.currentAction == 0 || this.currentAction == 1) {
                        if (nextAnim == 0) {
                            this.setAction(2, this.zone);
                            return;
                        }

                        this.setAction(3, this.zone);
                        return;
                    }
                    break;
                case 6:
                case 16:
                    this.pressKey(this.keyDown);
                    if (this.currentAction != 0 && (this.currentAction != 1 || this.phaseCount != 0)) {
                        return;
                    }

                    if (this.queuedDir > 0) {
                        this.zone = 3;
                        this.setAction(1, this.zone);
                        return;
                    }
                    break;
                case 8:
                case 18:
                    this.pressKey(this.keyUp);
                    if (this.currentAction != 0 && (this.currentAction != 1 || this.phaseCount != 0)) {
                        return;
                    }

                    if (this.queuedDir > 0) {
                        this.zone = 0;
                        this.setAction(1, this.zone);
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

    private void useSlot(int slot) {
        if (this.currentAction == 0 || this.currentAction == 1) {
            if (Window.equipSlots[slot] != 0) {
                int index;
                if (Window.equipSlots[slot] < 1000) {
                    if ((index = Item.findIndex(Window.equipSlots[slot])) != -1) {
                        itemIndex = index;
                        Item item;
                        if ((item = (Item) Item.itemList.elementAt(index)).itemId == 66) {
                            Window.openDialog((byte) 33, null, 180, 180, 180, 160, 1);
                            return;
                        }

                        Item.use(item);
                        if (item.itemId >= 51 && item.itemId <= 53) {
                            this.spawnEffect(4, 0, x, baseY);
                        } else if (item.itemId >= 54 && item.itemId <= 56) {
                            this.spawnEffect(4, 1, x, baseY);
                        }

                        if (item.count <= 0) {
                            Window.clearEquipSlot(Window.equipSlots[slot]);
                            Item.removeAt(index);
                        }
                    }
                } else if (!GameFlags.hardModeFlag && this.currentAction != 2 && this.currentAction != 3 && this.currentAction != 8) {
                    this.castSpell(Window.equipSlots[slot] - 1000);
                }
            }

        }
    }

    public final void castSpell(int spellId) {
        pendingSkill = Skill3.indexOf(spellId);
        castPending = true;
        int cost = Resources.effectDurations[pendingSkill] + (Skill3.levels[spellId] - 1) * Resources.effectIntensities[pendingSkill];
        if (this.getMana() < Resources.effectDurations[pendingSkill]) {
            Toast notice;
            Toast.add(notice = new Toast("魔法值过低"));
        } else {
            Skill3.findById(spellId).addProgress(1);
            this.changeMana(-cost);
            if (Resources.autoAttackFlags[pendingSkill] == 0) {
                this.setAction(2, this.zone);
                this.spawnEffect(pendingSkill, x, baseY, this.zone);
            } else {
                this.spawnEffect(1, 0, x, baseY);
                this.setAction(8, this.zone);
            }
        }

    }

    public final void releaseKeyCode(int keyCode) {
        if (!Window.dialogOpen) {
            if (keyCode != -100) {
                pendingDir = -1;
                switch (keyCode) {
                    case 2:
                    case 12:
                        this.releaseKey(this.keyLeft);
                        return;
                    case 4:
                    case 14:
                        this.releaseKey(this.keyRight);
                        return;
                    case 5:
                    case 15:
                        fireHeld = false;
                        return;
                    case 6:
                    case 16:
                        this.releaseKey(this.keyDown);
                        return;
                    case 8:
                    case 18:
                        this.releaseKey(this.keyUp);
                        return;
                    default:
                }
            }

        }
    }
}
