/*
 * Breaks text into lines using the game font and the panel width, then groups the lines into pages
 * by line height. setText handles the control codes in one pass and closes a run of text whenever
 * the line or its colour changes, so each stored line is a list of text and colour pairs. draw
 * picks one page or all lines, can centre each line, and prints the runs one after another.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 分页文本框：按 GameData.font 自动换行，按高度分页。
 * 控制码：%n% 换行；%cN% 起用颜色 GameData.colors[N]，%c% 恢复本色。
 */
public final class TextPanel {
    /** 文字颜色（只画一页时使用） */
    public int color = GameData.colors[1];
    private int width;
    private int linesPerPage = 1;
    /** 每行一个 Vector：文字片段(String)与其颜色下标(Integer，-1 为本色)交替存放 */
    private Vector lines = new Vector();

    public void setSize(int w, int h) {
        width = w;
        // Keeps at least one line per page so paging never divides by zero; height 50 with
        // lineHeight 16 gives 3.
        linesPerPage = Math.max(1, h / GameData.lineHeight);
    }

    /** 立即重新换行分页。 */
    public void setText(String text) {
        lines.removeAllElements();
        Vector line = new Vector();
        StringBuffer segment = new StringBuffer();
        int colorIndex = -1;
        int lineWidth = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '%') {
                // A % with no closing % gives an empty code, which matches neither case, so the %
                // is drawn as text; an unknown code also leaves its % as a plain character.
                int end = text.indexOf('%', i + 1);
                String code = end > i ? text.substring(i + 1, end) : "";
                if (code.equals("n")) {
                    addSegment(line, segment, colorIndex);
                    lines.addElement(line);
                    line = new Vector();
                    lineWidth = 0;
                    i = end + 1;
                    continue;
                }
                if (code.startsWith("c") && isDigits(code.substring(1))) {
                    addSegment(line, segment, colorIndex);
                    // For "%c%" the rest is empty, isDigits returns true for it, and the colour
                    // resets to -1.
                    colorIndex = code.length() > 1 ? Integer.parseInt(code.substring(1)) : -1;
                    i = end + 1;
                    continue;
                }
            }
            int charWidth = GameData.font.charWidth(c);
            // Wraps before a character that would overflow, but never on an empty line, so a
            // character wider than the panel is still placed.
            if (lineWidth > 0 && lineWidth + charWidth > width) {
                addSegment(line, segment, colorIndex);
                lines.addElement(line);
                line = new Vector();
                lineWidth = 0;
            }
            segment.append(c);
            lineWidth += charWidth;
            i++;
        }
        // The last line is always added, so empty text gives one empty line.
        addSegment(line, segment, colorIndex);
        lines.addElement(line);
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    private static void addSegment(Vector line, StringBuffer segment, int colorIndex) {
        if (segment.length() > 0) {
            line.addElement(segment.toString());
            line.addElement(new Integer(colorIndex));
            segment.setLength(0);
        }
    }

    public void clear() {
        lines.removeAllElements();
    }

    public int getPageCount() {
        // Rounds up and returns at least one page: 7 lines at 3 per page give 3 pages.
        return Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
    }

    /**
     * align 为 0/20 时左对齐，17 时每行在面板宽度内居中。
     * onePage 为 true 时只画第 page 页，用本色与颜色码；为 false 时画全部行，用 g 的当前颜色。
     */
    public void draw(Graphics g, int x, int y, int align, int page, boolean onePage) {
        int first = onePage ? page * linesPerPage : 0;
        int last = onePage ? Math.min(lines.size(), first + linesPerPage) : lines.size();
        int baseColor = onePage ? color : g.getColor();
        g.setFont(GameData.font);
        for (int row = first; row < last; row++) {
            Vector line = (Vector) lines.elementAt(row);
            int lineX = x;
            if ((align & Graphics.HCENTER) != 0) {
                int lineWidth = 0;
                for (int s = 0; s < line.size(); s += 2) {
                    lineWidth += GameData.font.stringWidth((String) line.elementAt(s));
                }
                // Offsets the line by half of the leftover panel width: with width 100 and runs 60
                // wide, the line starts at x + 20.
                lineX = x + ((width - lineWidth) >> 1);
            }
            for (int s = 0; s < line.size(); s += 2) {
                String text = (String) line.elementAt(s);
                int colorIndex = ((Integer) line.elementAt(s + 1)).intValue();
                // Colour codes apply only in one-page mode and only for valid indexes; otherwise
                // the base colour is used.
                g.setColor(onePage && colorIndex >= 0 && colorIndex < GameData.colors.length ? GameData.colors[colorIndex] : baseColor);
                g.drawString(text, lineX, y, Graphics.TOP | Graphics.LEFT);
                lineX += GameData.font.stringWidth(text);
            }
            y += GameData.lineHeight;
        }
        // Restores the base colour, so in all-lines mode g ends with the colour it had on entry.
        g.setColor(baseColor);
    }
}
