/*
 * Builds a randomly rolled piece of gear and tracks its upgrades. The constructor picks a quality
 * and, from the item kind, how many leading payload slots hold base stats and which stat table
 * applies. rollStats then fills those base slots and decides how many extra attributes to grant,
 * and assignStats places them in distinct random slots. enhance adds per-level gains to the base
 * slots, and enhanceBonus recomputes the same total so getDescription can show the rolled value
 * and the upgrade apart.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Equipment extends Item {

    /**
     * Column index into extraAttributeLevels, taken from the equipment tier table when the item is
     * built.
     */
    private byte tier;
    public byte quality;
    public byte enhanceLevel;
    private byte attributeCount;
    /**
     * Ceilings for rollValue, in order for kind 0, kinds 1 to 4 and kind 5.
     */
    private static byte[] bonusBases = {2, 4, 6};
    public byte[] statIds;
    private byte statCount;
    private static byte attrSlots = 3;
    private Vector pool;

    public Equipment(int id, int itemKind, byte sub) {
        super(id, itemKind, sub);
        tier = GameData.equipmentTiers[id];
        // Quality is the roll divided by 50, so a roll of 73 gives 1.
        quality = (byte) (Utils.randomInt(100) / 50);
        // statCount leading payload slots hold base stats: two for kind 0, one for kinds 1 to 4,
        // none for kind 5.
        if (itemKind == 0) {
            statCount = 2;
            statIds = GameData.weaponStatIds;
            payload = new byte[statIds.length];
        } else if (itemKind < 5) {
            statCount = 1;
            statIds = GameData.armorStatIds;
            payload = new byte[statIds.length];
        } else if (itemKind == 5) {
            statCount = 0;
            statIds = GameData.accessoryStatIds;
            payload = new byte[statIds.length];
        } else {
            System.out.println("===This item isn't equItem====");
        }
        rollStats();
        assignStats();
    }

    private void rollStats() {
        for (int i = 0; i < statCount; i++) {
            byte baseVal = GameData.equipmentBaseStats[itemId][i];
            // The stored value is base plus a random part, so base 5 with a roll of 3 stores 8.
            payload[i] = (byte) (Utils.randomInt(baseVal) + baseVal);
        }
        if (quality > 0) {
            if (kind == 0) {
                attributeCount = (byte) rollValue(bonusBases[0]);
            } else if (kind < 5) {
                attributeCount = (byte) rollValue(bonusBases[1]);
            } else if (kind == 5) {
                attributeCount = (byte) rollValue(bonusBases[2]);
            }
        } else {
            if (kind == 5) {
                attributeCount = 1;
            } else {
                attributeCount = 0;
            }
        }
    }

    // Returns a value between 1 and ceiling; low rolls give higher values.
    private static int rollValue(int ceiling) {
        // With ceiling 4, roll 1 gives 99 * 4 / 100 + 1 = 4, and roll 100 gives 1.
        int roll = Utils.randomInt(100) + 1;
        int shortfall = 100 - roll;
        return (shortfall * ceiling) / 100 + 1;
    }

    /**
     * Requires attributeCount to be at most statIds.length - statCount.
     */
    private void assignStats() {
        pool = new Vector(11);
        int i;
        // Each pool entry pairs a payload slot index with its stat id, skipping the base stat
        // slots.
        for (i = this.statCount; i < statIds.length; i++) {
            byte[] entry = new byte[2];
            entry[0] = (byte) i;
            entry[1] = statIds[i];
            pool.addElement(entry);
        }
        int remaining = statIds.length - this.statCount;
        for (int k = 0; k < attributeCount; k++) {
            i = Utils.randomInt(remaining);
            byte[] chosen = (byte[]) pool.elementAt(i);
            byte catIdx = GameData.extraAttributeIndex[chosen[1]];
            // The base comes from the stat's category row and this item's tier column, and the
            // stored value adds a random part to it.
            byte baseVal = GameData.extraAttributeLevels[catIdx][tier];
            payload[chosen[0]] = (byte) (Utils.randomInt(baseVal + 1) + baseVal);
            // Removing the picked entry keeps each extra attribute in a different slot.
            pool.removeElementAt(i);
            remaining--;
        }
        pool.removeAllElements();
    }

    /**
     * Cumulative upgrade gain equal to the sum of what enhance adds per level: levels 1 to 3 use
     * column 0, 4 to 6 column 1, above 6 column 2. With gains 2, 3, 4, level 5 gives 3*2 + 2*3 =
     * 12.
     */
    private int enhanceBonus() {
        int gainRow = (kind == 0) ? 0 : 1;
        int total;
        if (this.enhanceLevel <= 3) {
            total = this.enhanceLevel * GameData.forgeGains[gainRow][0];
        } else if (this.enhanceLevel <= 6) {
            total = 3 * GameData.forgeGains[gainRow][0] + (this.enhanceLevel - 3) * GameData.forgeGains[gainRow][1];
        } else {
            total = 3 * GameData.forgeGains[gainRow][0] + 3 * GameData.forgeGains[gainRow][1] + (this.enhanceLevel - 6) * GameData.forgeGains[gainRow][2];
        }
        return total;
    }

    public final String getDescription() {
        StringBuffer sb = new StringBuffer();
        int bonus = enhanceBonus();
        for (int i = 0; i < payload.length; i++) {
            if (payload[i] > 0) {
                if (statIds[i] == 2) {
                    sb.append(GameData.baseAttributeNames[0]);
                } else if (statIds[i] == 4) {
                    sb.append(GameData.baseAttributeNames[1]);
                } else if (statIds[i] == 3) {
                    sb.append(GameData.baseAttributeNames[2]);
                } else {
                    byte catIdx = GameData.extraAttributeIndex[statIds[i]];
                    sb.append(GameData.extraAttributeNames[catIdx]);
                }
                sb.append("  ");
                // Base stats show the rolled value and the upgrade apart, so payload 19 with bonus
                // 9 prints 10 +9.
                if (statIds[i] == 2 || statIds[i] == 4 || statIds[i] == 3) {
                    sb.append(payload[i] - bonus);
                    if (bonus > 0) {
                        sb.append(" +");
                        sb.append(bonus);
                    }
                } else {
                    sb.append(payload[i]);
                }
                sb.append("%n%");
            }
        }
        // A fixed header string, then any stat requirements above zero from the first attrSlots
        // columns; a fixed placeholder string is appended when none is found.
        sb.append("\u9700\u6c42");
        sb.append("%n%");
        boolean hasReq = false;
        for (int i = 0; i < attrSlots; i++) {
            if (GameData.equipmentStatRequirements[itemId][i] > 0) {
                hasReq = true;
                sb.append(GameData.statNames[i]);
                sb.append("  ");
                sb.append(GameData.equipmentStatRequirements[itemId][i]);
                sb.append("%n%");
            }
        }
        if (!hasReq) {
            sb.append("\u65e0");
        }
        return sb.toString();
    }

    public final void drawDetail(Graphics gc, int x, int y, int width, boolean highlight) {
        // Quality above 2 keeps whatever colour was set before.
        if (quality == 0) {
            gc.setColor(0xFFFFFF);
        } else if (quality == 1) {
            gc.setColor(0xFF00);
        } else if (quality == 2) {
            gc.setColor(GameData.colors[1]);
        }
        StringBuffer sb = new StringBuffer(name);
        if (enhanceLevel > 0) {
            sb.append(" +");
            sb.append(enhanceLevel);
        }
        Utils.drawScrollingText(gc, sb.toString(), x, y, width, highlight);
    }

    public final void enhance() {
        // The level is raised first, so the gain comes from the band of the new level: going to
        // level 4 uses column 1.
        enhanceLevel++;
        int gainRow = (kind == 0) ? 0 : 1;
        byte gain;
        if (this.enhanceLevel <= 3) {
            gain = GameData.forgeGains[gainRow][0];
        } else if (this.enhanceLevel <= 6) {
            gain = GameData.forgeGains[gainRow][1];
        } else {
            gain = GameData.forgeGains[gainRow][2];
        }
        if (kind == 0) {
            payload[0] += gain;
            payload[1] += gain;
            // When group is 3 the player's stats get the same gain, keeping them in step with the
            // stored payload.
            if (this.group == 3) {
                GameMap.player.stats[statIds[0]] += gain;
                GameMap.player.stats[statIds[1]] += gain;
            }
        } else {
            payload[0] += gain;
            if (this.group == 3) {
                GameMap.player.stats[statIds[0]] += gain;
            }
        }
    }
}
