/*
 * Keeps a list of timed player stat bonuses. Constructing a buff adds its bonus to GameMap.player
 * at once, and the caller then registers it in the shared instances vector. Before that, the new
 * buff reverts and drops the newest registered buff of the same category and group, so buffs in
 * one group replace each other rather than stack. drawAll runs once per frame: it advances each
 * buff's timer, reverts and removes expired buffs, and draws the rest as rows of an icon plus a
 * bar.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Buff {
    /**
     * Registered buffs in insertion order; a buff's position in the list is also its on-screen row
     * in drawBar.
     */
    public static Vector instances;
    private boolean active;
    private int elapsed;
    /**
     * Lifetime in ticks: 3000 for category 0, and 900 or 600 for the skill kinds handled. It stays
     * 0 otherwise, which makes the buff expire on its first tick.
     */
    private int duration;
    private int kind;
    private int category;
    /**
     * Skill level captured in apply, so revert recomputes the bonus for that level rather than the
     * current one.
     */
    private byte level;
    /**
     * Replacement key, used together with category; it stays 0 for skill kind 14 and for unhandled
     * kinds.
     */
    private int group;
    private int iconIndex;

    public Buff(int category, int kind, int iconIndex) {
        this.category = category;
        this.kind = kind;
        this.iconIndex = iconIndex;
        active = true;
        apply();
    }

    /**
     * The buff is not yet in instances here, so the revertMatching call at the end cannot evict
     * the buff itself as long as register comes after construction.
     */
    private void apply() {
        elapsed = 0;
        int amount;
        if (category == 0) {
            duration = 3000;
            switch (kind) {
                case 7:
                case 8:
                case 9:
                    amount = GameData.consumableValues[kind];
                    // Example: kind 8 adds consumableValues[8] to stats[2]. Kinds 7–9 share group
                    // 1, so a kind 9 buff evicts an active kind 7 buff.
                    GameMap.player.stats[2] += amount;
                    group = 1;
                    break;
                case 10:
                case 11:
                case 12:
                    amount = GameData.consumableValues[kind];
                    GameMap.player.stats[4] += amount;
                    group = 2;
                    break;
                case 13:
                case 14:
                case 15:
                    amount = GameData.consumableValues[kind];
                    GameMap.player.stats[6] += amount;
                    GameMap.player.stats[7] += amount;
                    group = 3;
                    break;
                default:
                    break;
            }
        } else if (category == 1) {
            int skillIndex = iconIndex;
            level = LearnedSkill.getLevel(skillIndex);
            switch (kind) {
                case 10:
                    duration = 900;
                    int value = LearnedSkill.getEffectValue(skillIndex);
                    GameMap.player.stats[5] += value;
                    group = 4;
                    break;
                case 12:
                    duration = 600;
                    GameMap.player.skillBuffActive = true;
                    group = 5;
                    break;
                case 14:
                    duration = 900;
                    amount = LearnedSkill.getEffectValue(skillIndex);
                    GameMap.player.stats[3] += amount;
                    break;
                default:
                    break;
            }
        }
        revertMatching(category, group);
    }

    public static void register(Buff b) {
        instances.addElement(b);
    }

    private static void removeAt(int index) {
        instances.removeElementAt(index);
    }

    private static void revertMatching(int category, int group) {
        // Scans from the newest entry and stops at the first match, so at most one older buff is
        // reverted per call.
        for (int i = instances.size() - 1; i >= 0; i--) {
            Buff b = (Buff) instances.elementAt(i);
            if (category == b.category && group == b.group) {
                b.revert();
                removeAt(i);
                return;
            }
        }
    }

    /**
     * For consumables, undoes the bonus with fixed amounts per kind (10/20/30 for kinds 7–9 and
     * 10–12; 5/10/15 on both stats for kinds 13–15) instead of rereading consumableValues.
     */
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
            int skillIndex = iconIndex;
            switch (kind) {
                case 10:
                    int value = LearnedSkill.computeValue(skillIndex, level);
                    GameMap.player.stats[5] -= value;
                    break;
                case 12:
                    GameMap.player.skillBuffActive = false;
                    break;
                case 14:
                    int value2 = LearnedSkill.computeValue(skillIndex, level);
                    GameMap.player.stats[3] -= value2;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empties the list without calling revert, so bonuses already added to the player remain.
     */
    public static void clearAll() {
        instances.removeAllElements();
    }

    private void tick() {
        // The timer advances only while the script engine is idle, so buffs pause while it is
        // busy.
        if (GameMap.scriptEngine.isIdle()) {
            elapsed++;
        }
        if (elapsed >= duration) {
            active = false;
        }
    }

    public static void drawAll(Graphics g) {
        g.setClip(0, 0, 100, 150);
        Buff b = null;
        // Walks backwards so that removeAt does not shift entries still to be visited. Buffs
        // behind a removed one move up a row on the next frame.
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
        if (category == 0) {
            // Icons come from a sheet with 7 columns: iconIndex 9 gives column 2, row 1. Each icon
            // is drawn untransformed at x 8, y 8 + index*20; skill icons use an 11-column sheet.
            int srcX = iconIndex % 7 * GameData.slotIconSize[0];
            int srcY = iconIndex / 7 * GameData.slotIconSize[1];
            g.drawRegion(DialogManager.images[9], srcX, srcY,
                    GameData.slotIconSize[0], GameData.slotIconSize[1],
                    0, 8, 8 + index * 20, 0);
        } else if (category == 1) {
            int srcX = iconIndex % 11 * GameData.slotIconSize[0];
            int srcY = iconIndex / 11 * GameData.slotIconSize[1];
            g.drawRegion(DialogManager.images[8], srcX, srcY,
                    GameData.slotIconSize[0], GameData.slotIconSize[1],
                    0, 8, 8 + index * 20, 0);
        }

        g.setColor(0x000000);
        g.fillRect(29, 14 + index * 20, 32, 4);
        g.setColor(0x612000);
        g.fillRect(30, 15 + index * 20, 30, 2);

        // 剩余时间进度条
        g.setColor(0xFFEA00);
        // Scales the remaining time to 30 px: with duration 3000 and elapsed 1500, the fill is
        // 1500*30/3000 = 15.
        g.fillRect(30, 15 + index * 20, (duration - elapsed) * 30 / duration, 2);
    }

    static {
        instances = new Vector(6);
    }
}
