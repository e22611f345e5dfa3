/*
 * Record of one learned skill, with a static list of learned skills and a static level table
 * indexed by skill id shared by all instances. The constructor sets its skill to level 1.
 * registerSkill lists it and applies its stat effect at the current level. tickPassive adds one
 * progress point to each kind 0 skill. On reaching the threshold, addProgress levels it up, and
 * levelUp adds one growth step to the player's stats.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LearnedSkill {
    public byte skillId;
    public byte kind;
    private String[] kindLabels = {"(被动)", "(主动)"};
    private String name;
    private byte iconIndex;
    public byte menuGroup;
    public int progress;
    public static Vector learnedSkills = new Vector(10);
    /**
     * Static and indexed by skill id, so levels survive clearAll; building a LearnedSkill resets
     * its entry to 1.
     */
    public static byte[] levels = new byte[GameData.skillTypeFlags.length];

    public LearnedSkill(byte id) {
        skillId = id;
        name = GameData.skillNames[skillId];
        kind = GameData.skillTypeFlags[skillId];
        iconIndex = skillId;
        // Kind 0 skills go to menu group 4, all others to group 5.
        if (kind == 0) menuGroup = 4;
        else menuGroup = 5;
        levels[skillId] = 1;
        progress = 1;
    }

    public final String getTitle() {
        StringBuffer sb = new StringBuffer(name);
        sb.append(kindLabels[kind]);
        return sb.toString();
    }

    public final String getDescription() {
        StringBuffer sb = new StringBuffer();
        sb.append(GameStrings.skillDescriptions[skillId]);
        sb.append(GameStrings.skillSuffixes[GameStrings.skillSuffixIndex[skillId]]);
        return sb.toString();
    }

    public static byte getLevel(int id) {
        return levels[id];
    }

    public static int getEffectValue(int id) {
        // Example: base 10, growth 3 at level 4 gives 10 + 3 * 3 = 19; computeValue does the same
        // for a given level.
        return GameData.skillBaseValues[id] + ((getLevel(id) - 1)
                * GameData.skillGrowthValues[id]);
    }

    public static int computeValue(int id, int level) {
        return GameData.skillBaseValues[id] + ((level - 1)
                * GameData.skillGrowthValues[id]);
    }

    public final int getMaxProgress() {
        // The threshold grows 50 per level: 25 at level 1, 75 at level 2, 125 at level 3.
        return 25 + ((getLevel(skillId) - 1) * 50);
    }

    public final void addProgress(int amount) {
        // Level 9 is the cap; no progress is added there.
        if (levels[skillId] >= 9) return;
        progress += amount;
        int max = getMaxProgress();
        if (progress >= max) {
            // Leftover progress carries over (80 against 75 keeps 5), but a single call gains at
            // most one level.
            progress %= max;
            levelUp();
        }
    }

    public static void tickPassive() {
        for (int i = learnedSkills.size() - 1; i >= 0; i--) {
            LearnedSkill skill = (LearnedSkill) learnedSkills.elementAt(i);
            if (skill.kind == 0) {
                skill.addProgress(1);
            }
        }
    }

    private void applyEffect(int level) {
        // Only kind 0 skills change stats, and only once a player exists.
        if (kind != 0) return;
        if (GameMap.player == null) return;
        int value = 0;
        // A positive level applies the full value; 0, passed by levelUp, adds one growth step.
        // With base 10 and growth 3, registering at level 1 adds 10 and a level-up adds 3, giving
        // 13 = computeValue(id, 2).
        if (level > 0)
            value = GameData.skillBaseValues[skillId] +
                    (level - 1) * GameData.skillGrowthValues[skillId];
        else value = GameData.skillGrowthValues[skillId];
        System.out.println("setBySkillEffect===============" + value);
        // Each skill id raises one player stat, skill 12 raises stats 8 to 11 together, and other
        // ids change nothing.
        switch (skillId) {
        case 0:
            GameMap.player.stats[1] += value;
            break;
        case 1:
            GameMap.player.stats[2] += value;
            break;
        case 2:
            GameMap.player.stats[3] += value;
            break;
        case 5:
            GameMap.player.stats[6] += value;
            break;
        case 6:
            GameMap.player.stats[7] += value;
            break;
        case 7:
            GameMap.player.stats[5] += value;
            break;
        case 10:
            GameMap.player.stats[17] += value;
            break;
        case 11:
            GameMap.player.stats[21] += value;
            break;
        case 12:
            GameMap.player.stats[8] += value;
            GameMap.player.stats[9] += value;
            GameMap.player.stats[10] += value;
            GameMap.player.stats[11] += value;
            break;
        default:
            break;
        }
    }

    private void levelUp() {
        levels[skillId]++;
        // Progress is zeroed on reaching the level 9 cap.
        if (levels[skillId] == 9) progress = 0;
        applyEffect(0);
    }

    public static byte indexOf(int id) {
        int found = 0;
        // Returns 0 both when the id sits at position 0 and when it is absent.
        for (int i = GameData.activeSkillIds.length - 1; i >= 0; i--) {
            if (id == GameData.activeSkillIds[i]) {
                found = i;
                break;
            }
        }
        return (byte) found;
    }

    public static void clearAll() {
        learnedSkills.removeAllElements();
    }

    public static void registerSkill(LearnedSkill skill) {
        learnedSkills.addElement(skill);
        skill.applyEffect(getLevel(skill.skillId));
    }

    public static LearnedSkill findById(int id) {
        for (int i = learnedSkills.size() - 1; i >= 0; i--) {
            LearnedSkill skill = (LearnedSkill) learnedSkills.elementAt(i);
            if (id == skill.skillId) return skill;
        }
        return null;
    }

    public final void drawIcon(Graphics g, int x, int y) {
        // Icons sit in an 11-column grid, and both offsets step by slotIconSize[1]: icon 13 is
        // column 2, row 1.
        g.drawRegion(DialogManager.images[8],
                iconIndex % 11 * GameData.slotIconSize[1],
                iconIndex / 11 * GameData.slotIconSize[1],
                GameData.slotIconSize[0],
                GameData.slotIconSize[1], 0, x, y,
                0);
    }
}
