import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LearnedSkill {
    public byte skillId;
    public byte kind;
    private String[] kindLabels = {"(被动)", "(主动)"};
    private String name;
    private byte iconIndex;
    public byte slotCount;
    public int progress;
    public static Vector activeSkills = new Vector(10);
    public static byte[] levels = new byte[GameData.skillTypeFlags.length];

    public LearnedSkill(byte id) {
        skillId = id;
        name = GameData.skillNames[skillId];
        kind = GameData.skillTypeFlags[skillId];
        iconIndex = skillId;
        if (kind == 0) slotCount = 4;
        else slotCount = 5;
        levels[skillId] = 1;
        progress = 1;
    }

    public final String getTitle() {
        StringBuffer s = new StringBuffer(name);
        s.append(kindLabels[kind]);
        return s.toString();
    }

    public final String getDescription() {
        StringBuffer s = new StringBuffer();
        s.append(GameStrings.skillDescriptions[skillId]);
        s.append(GameStrings.skillSuffixes[GameStrings.skillSuffixIndex[skillId]]);
        return s.toString();
    }

    public static byte getLevel(int id) {
        return levels[id];
    }

    public static int getEffectValue(int id) {
        return GameData.skillBaseValues[id] + ((getLevel(id) - 1)
                * GameData.skillGrowthValues[id]);
    }

    public static int computeValue(int id, int level) {
        return GameData.skillBaseValues[id] + ((level - 1)
                * GameData.skillGrowthValues[id]);
    }

    public final int getMaxProgress() {
        return 25 + ((getLevel(skillId) - 1) * 50);
    }

    public final void addProgress(int n) {
        if (levels[skillId] >= 9) return;
        progress += n;
        int m = getMaxProgress();
        if (progress >= m) {
            progress %= m;
            levelUp();
        }
    }

    public static void tickPassive() {
        for (int i = activeSkills.size() - 1; i >= 0; i--) {
            LearnedSkill k = (LearnedSkill) activeSkills.elementAt(i);
            if (k.kind == 0) {
                k.addProgress(1);
            }
        }
    }

    private void applyEffect(int level) {
        if (kind != 0) return;
        if (GameMap.player == null) return;
        int n = 0;
        if (level > 0)
            n = GameData.skillBaseValues[skillId] +
                    (level - 1) * GameData.skillGrowthValues[skillId];
        else n = GameData.skillGrowthValues[skillId];
        System.out.println("setBySkillEffect===============" + n);
        switch (skillId) {
        case 0:
            GameMap.player.stats[1] += n;
            break;
        case 1:
            GameMap.player.stats[2] += n;
            break;
        case 2:
            GameMap.player.stats[3] += n;
            break;
        case 5:
            GameMap.player.stats[6] += n;
            break;
        case 6:
            GameMap.player.stats[7] += n;
            break;
        case 7:
            GameMap.player.stats[5] += n;
            break;
        case 10:
            GameMap.player.stats[17] += n;
            break;
        case 11:
            GameMap.player.stats[21] += n;
            break;
        case 12:
            GameMap.player.stats[8] += n;
            GameMap.player.stats[9] += n;
            GameMap.player.stats[10] += n;
            GameMap.player.stats[11] += n;
            break;
        default:
            break;
        }
    }

    private void levelUp() {
        levels[skillId]++;
        if (levels[skillId] == 9) progress = 0;
        applyEffect(0);
    }

    public static byte indexOf(int id) {
        int found = 0;
        for (int i = GameData.activeSkillIds.length - 1; i >= 0; i--) {
            if (id == GameData.activeSkillIds[i]) {
                found = i;
                break;
            }
        }
        return (byte) found;
    }

    public static void clearActive() {
        activeSkills.removeAllElements();
    }

    public static void registerSkill(LearnedSkill k) {
        activeSkills.addElement(k);
        k.applyEffect(getLevel(k.skillId));
    }

    public static LearnedSkill findById(int id) {
        for (int i = activeSkills.size() - 1; i >= 0; i--) {
            LearnedSkill k = (LearnedSkill) activeSkills.elementAt(i);
            if (id == k.skillId) return k;
        }
        return null;
    }

    public final void drawIcon(Graphics g, int x, int y) {
        g.drawRegion(DialogManager.images[8],
                iconIndex % 11 * GameData.slotIconSize[1],
                iconIndex / 11 * GameData.slotIconSize[1],
                GameData.slotIconSize[0],
                GameData.slotIconSize[1], 0, x, y,
                0);
    }
}
