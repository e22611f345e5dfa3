/*
 * Draws numbers from a one-row strip of equal glyph cells. The start point is shifted for the
 * anchor, then each character is drawn left to right.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 位图数字：从数字图 shuzi&lt;font&gt;（Resources.digitImages[font]）中切字绘制。
 * 数字图为一行，每格 glyphW x glyphH，从左到右依次为 "0123456789/"。
 */
public final class SpriteDrawer {

    /** 按锚点（Graphics 的锚点位，作用于整串数字）绘制一串数字。 */
    public static void drawNumber(Graphics g, byte font, int x, int y, int glyphW, int glyphH, String digits, int anchor) {
        int width = digits.length() * glyphW;
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centring moves the start left by half the total width: three digits of width 8 start
            // 12 pixels left of x.
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphH >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= glyphH;
        }
        for (int i = 0; i < digits.length(); i++) {
            drawGlyph(g, font, digits.charAt(i), x + i * glyphW, y, glyphW, glyphH);
        }
    }

    /** 在 (x, y)（左上角）绘制一个字：'0'..'9' 或 '/'。 */
    public static void drawGlyph(Graphics g, int font, char c, int x, int y, int glyphW, int glyphH) {
        // '/' uses cell 10 and a digit uses cell c - '0', so '7' is cut starting at 7 * glyphW.
        int index = c == '/' ? 10 : c - '0';
        g.drawRegion(Resources.digitImages[font], index * glyphW, 0, glyphW, glyphH, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
