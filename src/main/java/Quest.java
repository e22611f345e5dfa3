/*
 * Tracks the player's quests in a shared list, with a per-type index into that list. slots,
 * indexed by quest type, holds each quest's 1-based position in quests, with 0 meaning absent. The
 * constructor, insertFirst and removeFrom keep the two in step, and find reads them. updateLabel
 * builds a progress line from the kill or collect counters and, while a quest is unfinished,
 * points one of the script engine's triggers at it. draw renders an icon chosen by state that
 * drifts upward over time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Quest {
    public int typeIndex;
    public String title;
    public int count;
    /**
     * Ordered quest list: position i holds the quest whose slots entry is i + 1.
     */
    public static Vector quests;
    /**
     * Has 20 entries, so quest types must run 0–19; positions are stored as bytes.
     */
    public static byte[] slots;

    /**
     * A value of 2 selects the completed label text, and state also picks the icon frame in draw.
     */
    public byte state;
    public int collected;
    public int secondCollected;
    public String label;
    public String hint;

    private int posX;
    private int posY;
    /**
     * Starts at 0, so the first draw moves the icon at once.
     */
    private long lastMoveTime;

    public Quest(int type) {
        lastMoveTime = 0;
        label = "";
        hint = "";
        typeIndex = type;
        title = GameStrings.questTitles[type];
        // 记录该Quest在列表中的位置（1-based索引）
        slots[type] = (byte)(quests.size() + 1);
        // Assumes the caller appends this quest next; insertFirst overwrites the slot with 1
        // instead.
        updateLabel(type);
    }

    // ========================================================================
    // updateLabel - 更新Quest显示标签
    // ========================================================================

    public final void updateLabel(int type) {
        // Types 0–8 use trigger 0, and types 9–16 use triggers 1–8 in order. Types 2, 3, 5, 7, 9
        // and 14 only set the trigger and leave label unchanged. Type 0 ignores state. Any other
        // type with state 2 gets the %c1% completed text and no trigger.
        switch (type) {
            case 0:
                label = "%c0%" + "未完成" + "%c%"
                        + "：" + collected + "/" + GameData.killTargets[0] + GameStrings.questMonsterNames[0];
                GameMap.scriptEngine.triggers[0].quest = this;
                break;
            case 1:
                if(state == 2) {
                    label = "%c1%" + "已完成" + "%c%"
                            + "：" + "已收集" + collected + "/" + GameData.collectTargets[4][0] + GameStrings.questItemNames[5];
                } else {
                    label = "%c0%" + "未完成" + "%c%"
                            + "：" + "已收集" + collected + "/" + GameData.collectTargets[4][0] + GameStrings.questItemNames[5];
                    GameMap.scriptEngine.triggers[0].quest = this;
                }
                break;
            case 2:
                GameMap.scriptEngine.triggers[0].quest = this;
                break;
            case 3:
                GameMap.scriptEngine.triggers[0].quest = this;
                break;
            case 4:
                if(state == 2) {
                    label = "%c1%" + "已完成" + "%c%"
                            + "：" + "已收集" + collected + "/" + GameData.collectTargets[5][0] + GameStrings.questItemNames[6];
                } else {
                    label = "%c0%" + "未完成" + "%c%"
                            + "：" + "已收集" + collected + "/" + GameData.collectTargets[5][0] + GameStrings.questItemNames[6];
                    GameMap.scriptEngine.triggers[0].quest = this;
                }
                break;
            case 5:
                GameMap.scriptEngine.triggers[0].quest = this;
                break;
            case 6:
                if(state == 2) {
                    label = "%c1%" + "已完成" + "%c%"
                            + "：" + "已收集" + collected + "/" + GameData.collectTargets[0][0] + GameStrings.questItemNames[0];
                } else {
                    GameMap.scriptEngine.triggers[0].quest = this;
                    label = "%c0%" + "未完成" + "%c%"
                            + "：" + "已收集" + collected + "/" + GameData.collectTargets[0][0] + GameStrings.questItemNames[0];
                }
                break;
            case 7:
                GameMap.scriptEngine.triggers[0].quest = this;
                break;
            case 8:
                if(state == 2) {
                    label = "%c1%" + "已完成" + "%c%"
                            + "：" + collected + "/" + GameData.killTargets[3] + GameStrings.questMonsterNames[3];
                } else {
                    label = "%c0%" + "未完成" + "%c%"
                            + "：" + collected + "/" + GameData.killTargets[3] + GameStrings.questMonsterNames[3];
                    GameMap.scriptEngine.triggers[0].quest = this;
                }
                break;
            case 9:
                GameMap.scriptEngine.triggers[1].quest = this;
                break;
            case 10:
                if(state == 2) {
                    label = "%c1%" + "已完成" + "%c%"
                            + "：" + collected + "/" + GameData.killTargets[4] + GameStrings.questMonsterNames[4];
                } else {
                    label = "%c0%" + "未完成" + "%c%"
                            + "：" + collected + "/" + GameData.killTargets[4] + GameStrings.questMonsterNames[4];
                    GameMap.scriptEngine.triggers[2].quest = this;
                }
                break;
            case 11:
                if(state == 2) {
                    label = "%c1%" + "已完成" + "%c%"
                            + "：" + "已收集" + collected + "/" + GameData.collectTargets[1][0] + GameStrings.questItemNames[1];
                } else {
                    GameMap.scriptEngine.triggers[3].quest = this;
                    label = "%c0%" + "未完成" + "%c%"
                            + "：" + "已收集" + collected + "/" + GameData.collectTargets[1][0] + GameStrings.questItemNames[1];
                }
                break;
            case 12:
                if(state == 2) {
                    label = "%c1%" + "已完成" + "%c%"
                            + "：" + collected + "/" + GameData.killTargets[5] + GameStrings.questMonsterNames[5];
                } else {
                    label = "%c0%" + "未完成" + "%c%"
                            + "：" + collected + "/" + GameData.killTargets[5] + GameStrings.questMonsterNames[5];
                    GameMap.scriptEngine.triggers[4].quest = this;
                }
                break;
            case 13:
                if(state == 2) {
                    label = "%c1%" + "已完成" + "%c%"
                            + "：" + collected + "/" + GameData.killTargets[6] + GameStrings.questMonsterNames[6];
                } else {
                    label = "%c0%" + "未完成" + "%c%"
                            + "：" + collected + "/" + GameData.killTargets[6] + GameStrings.questMonsterNames[6];
                    GameMap.scriptEngine.triggers[5].quest = this;
                }
                break;
            case 14:
                GameMap.scriptEngine.triggers[6].quest = this;
                break;
            case 15:
                if(state == 2) {
                    label = "%c1%" + "已完成" + "%c%"
                            + "：" + "已收集" + collected + "/" + GameData.collectTargets[2][0] + GameStrings.questItemNames[2];
                } else {
                    label = "%c0%" + "未完成" + "%c%"
                            + "：" + "已收集" + collected + "/" + GameData.collectTargets[2][0] + GameStrings.questItemNames[2];
                    GameMap.scriptEngine.triggers[7].quest = this;
                }
                break;
            case 16:
                if(state == 2) {
                    // Type 16 tracks two items: collected against collectTargets[3][0] and
                    // secondCollected against collectTargets[3][1].
                    label = "%c1%" + "已完成" + "%c%"
                            + "：" + "已收集" + collected + "/" + GameData.collectTargets[3][0] + GameStrings.questItemNames[3]
                            + "         已收集" + secondCollected + "/"+GameData.collectTargets[3][1] + GameStrings.questItemNames[4];
                } else {
                    label = "%c0%" + "未完成" + "%c%"
                            + "：" + "已收集" + collected + "/" + GameData.collectTargets[3][0] + GameStrings.questItemNames[3]
                            + "         已收集" + secondCollected + "/"+GameData.collectTargets[3][1] + GameStrings.questItemNames[4];
                    GameMap.scriptEngine.triggers[8].quest = this;
                }
                break;
            default:
                break;
        }
    }

    // ========================================================================
    // 静态管理方法
    // ========================================================================

    /**
     * 清空Quest列表。
     */
    public static void clearAll() {
        quests.removeAllElements();
    }

    /**
     * 将Quest插入到列表首位，并更新slots索引。
     */
    public static void insertFirst(Quest quest) {
        // Every existing quest moves back one position, so each nonzero slot is bumped before this
        // type's slot is set to 1. Example: A at 1 and B at 2; inserting C gives C 1, A 2, B 3.
        quests.insertElementAt(quest, 0);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != 0) {
                slots[i]++;
            }
        }
        slots[quest.typeIndex] = 1;
    }

    /**
     * 删除指定类型的Quest，并更新后续Quest的索引。
     */
    public static void removeFrom(int type) {
        // slots[type] must be nonzero, because 0 would remove element -1 and throw. Quests after
        // the removed one lose one position. Example: with three quests, removing the one at
        // position 2 turns position 3 into 2, then element 1 is removed.
        int count = quests.size();
        if (slots[type] < count) {
            for (int i = slots[type]; i < count; i++) {
                Quest q = (Quest) Quest.quests.elementAt(i);
                slots[q.typeIndex]--;
                System.out.println("script_Sprite.getType() ====" + q.typeIndex);
                System.out.println("script_Sprite.state ====" + q.state);
                System.out.println("script_Sprite_Seq[script_Sprite.getType()] ====" + slots[q.typeIndex]);
            }
        }
        quests.removeElementAt(slots[type] - 1);
        slots[type] = 0;
    }

    /**
     * Bumps count, a counter separate from the collected and secondCollected values that
     * updateLabel reads.
     */
    public final void addCount() {
        count++;
    }

    /**
     * 根据type查找Quest。
     *
     * @return 找到返回Quest对象，否则返回null
     */
    public static Quest find(byte type) {
        Quest quest = null;
        int count = quests.size();
        // Returns null when the type has no slot, the slot lies beyond the list, or the list is
        // empty.
        if (slots[type] > 0 && slots[type] <= count && count != 0) {
            quest = (Quest) quests.elementAt(slots[type] - 1);
        }
        return quest;
    }

    // ========================================================================
    // 绘制
    // ========================================================================

    /**
     * 绘制Quest的图标，图标随时间向上移动。
     */
    public final void draw(Graphics g) {
        // 每500ms向上移动3像素
        long now = System.currentTimeMillis();
        // Movement depends on elapsed milliseconds, not on how often draw is called.
        if (now - lastMoveTime > 500) {
            posY -= 3;
            lastMoveTime = System.currentTimeMillis();
        }

        g.setClip(posX, posY, Resources.missionFrameWidth, Resources.missionFrameHeight);
        // The sheet holds frames side by side, so shifting left by state frame widths shows frame
        // state through the clip; for example, state 2 shows the third frame.
        g.drawImage(Resources.missionImage, posX - state * Resources.missionFrameWidth, posY, 0);
        // Resets the clip to a fixed 360x360 area for later drawing.
        g.setClip(0, 0, 360, 360);
    }

    // ========================================================================
    // 位置设置
    // ========================================================================

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    // ========================================================================
    // static - 静态初始化
    // ========================================================================

    static {
        quests = new Vector();
        slots = new byte[20];
    }
}
