/*
 * An Item subtype that adds stat requirements for skill books and builds description text. For
 * kind 9 the constructor turns the global item id into a book index and fills requirements from
 * GameData.skillRequirements. getDescription lists those requirements.
 */
import javax.microedition.lcdui.Graphics;

public final class Skill extends Item {
    public Skill(int id, int kind, byte subType) {
        super(id, kind, subType);
        // requirements has one entry for each of three stats. Book 21 needs the same amount in all
        // three; any other book needs skillRequirements[id][1] in the stat indexed by
        // skillRequirements[id][0].
        if (kind == 9) {
            requirements = new byte[3];
            id -= GameData.categoryStarts[9];
            if (id == 21) {
                requirements[0] = GameData.skillRequirements[id][1];
                requirements[1] = GameData.skillRequirements[id][1];
                requirements[2] = GameData.skillRequirements[id][1];
            } else {
                requirements[GameData.skillRequirements[id][0]] = GameData.skillRequirements[id][1];
            }
        }
    }

    public final String getDescription() {
        StringBuffer sb = new StringBuffer("");
        // Kind 9 is checked first, so other kinds from 6 upward use consumable text, and kinds
        // below 6 yield an empty string.
        if (kind == 9) {
            int idx = itemId - GameData.categoryStarts[9];
            sb.append(GameStrings.bookDescriptions[idx]);
            sb.append("%n%");
            sb.append("学习需求：%n%");
            for (int i = 0; i < requirements.length; i++) {
                if (requirements[i] != 0) {
                    sb.append(GameData.statNames[i]);
                    sb.append("  ");
                    sb.append(requirements[i]);
                    sb.append("%n%");
                }
            }
        } else if (kind >= 6) {
            int idx = itemId - GameData.categoryStarts[6];
            sb.append(GameStrings.consumableDescriptions[idx]);
        }
        return sb.toString();
    }

    public final void setAmount(int amount) {
        count = amount;
    }

    public final void drawDetail(Graphics g, int x, int y, int w, boolean selected) {
        g.setColor(GameData.colors[1]);
        Utils.drawScrollingText(g, name, x, y, w, selected);
    }
}
