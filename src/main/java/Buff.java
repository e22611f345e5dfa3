import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Buff {
    public static Vector instances;
    private boolean active;
    private int elapsed;
    private int duration;
    private int kind;
    private int category;
    private byte costIndex;
    private int tier;
    private int param;

    public Buff(int category, int kind, int param) {
        this.category = category;
        this.kind = kind;
        this.param = param;
        active = true;
        apply();
    }

    private void apply() {
        elapsed = 0;
        int bonus;
        int cost;
        if (category == 0) {
            duration = 3000;
            switch (kind) {
                case 7:
                case 8:
                case 9:
                    cost = GameData.consumableValues[kind];
                    GameMap.player.stats[2] += cost;
                    tier = 1;
                    break;
                case 10:
                case 11:
                case 12:
                    cost = GameData.consumableValues[kind];
                    GameMap.player.stats[4] += cost;
                    tier = 2;
                    break;
                case 13:
                case 14:
                case 15:
                    cost = GameData.consumableValues[kind];
                    GameMap.player.stats[6] += cost;
                    GameMap.player.stats[7] += cost;
                    tier = 3;
                    break;
                default:
                    break;
            }
        } else if (category == 1) {
            int skillIndex = param;
            costIndex = LearnedSkill.getLevel(skillIndex);
            switch (kind) {
                case 10:
                    duration = 900;
                    bonus = skillIndex;
                    int value = LearnedSkill.getEffectValue(bonus);
                    GameMap.player.stats[5] += value;
                    tier = 4;
                    break;
                case 12:
                    duration = 600;
                    GameMap.player.skillBuffActive = true;
                    tier = 5;
                    break;
                case 14:
                    duration = 900;
                    bonus = skillIndex;
                    cost = LearnedSkill.getEffectValue(bonus);
                    GameMap.player.stats[3] += cost;
                    break;
                default:
                    break;
            }
        }
        revertMatching(category, tier);
    }

    public static void register(Buff b) {
        instances.addElement(b);
    }

    private static void removeAt(int index) {
        instances.removeElementAt(index);
    }

    private static void revertMatching(int category, int tier) {
        for (int i = instances.size() - 1; i >= 0; i--) {
            Buff b = (Buff) instances.elementAt(i);
            if (category == b.category && tier == b.tier) {
                b.revert();
                removeAt(i);
                return;
            }
        }
    }

    private void revert() {
        if (category == 0) {
            switch (kind) {
                case 7:
                    GameMap.player.stats[2] -= 10;
                    break;
                case 8:
                    GameMap.player.stats[2] -= 20;
                    break;
                case 9:
                    GameMap.player.stats[2] -= 30;
                    break;
                case 10:
                    GameMap.player.stats[4] -= 10;
                    break;
                case 11:
                    GameMap.player.stats[4] -= 20;
                    break;
                case 12:
                    GameMap.player.stats[4] -= 30;
                    break;
                case 13:
                    GameMap.player.stats[6] -= 5;
                    GameMap.player.stats[7] -= 5;
                    break;
                case 14:
                    GameMap.player.stats[6] -= 10;
                    GameMap.player.stats[7] -= 10;
                    break;
                case 15:
                    GameMap.player.stats[6] -= 15;
                    GameMap.player.stats[7] -= 15;
                    break;
                default:
                    break;
            }
        } else if (category == 1) {
            int skillIndex = param;
            switch (kind) {
                case 10:
                    int value = LearnedSkill.computeValue(skillIndex, costIndex);
                    GameMap.player.stats[5] -= value;
                    break;
                case 12:
                    GameMap.player.skillBuffActive = false;
                    break;
                case 14:
                    int value2 = LearnedSkill.computeValue(skillIndex, costIndex);
                    GameMap.player.stats[3] -= value2;
                    break;
                default:
                    break;
            }
        }
    }

    public static void clearAll() {
        instances.removeAllElements();
    }

    private void tick() {
        if (GameMap.dialog.isIdle()) {
            elapsed++;
        }
        if (elapsed >= duration) {
            active = false;
        }
    }

    public static void drawAll(Graphics g) {
        g.setClip(0, 0, 100, 150);
        Buff b = null;
        for (int i = instances.size() - 1; i >= 0; i--) {
            b = (Buff) instances.elementAt(i);
            b.tick();
            if (!b.active) {
                b.revert();
                removeAt(i);
            } else {
                b.drawBar(g, i);
            }
        }
    }

    private void drawBar(Graphics g, int index) {
        int img;
        if (category == 0) {
            img = 9;
            int srcX = param % 7 * GameData.slotIconSize[0];
            int srcY = param / 7 * GameData.slotIconSize[1];
            g.drawRegion(DialogManager.images[img], srcX, srcY,
                    GameData.slotIconSize[0], GameData.slotIconSize[1],
                    0, 8, 8 + index * 20, 0);
        } else if (category == 1) {
            img = 8;
            int srcX = param % 11 * GameData.slotIconSize[0];
            int srcY = param / 11 * GameData.slotIconSize[1];
            g.drawRegion(DialogManager.images[img], srcX, srcY,
                    GameData.slotIconSize[0], GameData.slotIconSize[1],
                    0, 8, 8 + index * 20, 0);
        }

        g.setColor(0x000000);
        g.fillRect(29, 14 + index * 20, 32, 4);
        g.setColor(0x612000);
        g.fillRect(30, 15 + index * 20, 30, 2);

        // 剩余时间进度条
        g.setColor(0xFFEA00);
        g.fillRect(30, 15 + index * 20, (duration - elapsed) * 30 / duration, 2);
    }

    static {
        instances = new Vector(6);
    }
}
