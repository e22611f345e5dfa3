/*
 * Static helpers for the game: bounded random numbers, box and point hit tests, shadowed text, a
 * scrollbar, moving a list element, a pulsing arrow and marquee text. drawScrollingText keeps its
 * position in one shared offset, which resetScroll sets back to 10.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Utils {
    private static int scrollOffset;

    public static int randomInt(int maxValue) {
        if (maxValue <= 0) return 0;
        // Result lies in 0 to maxValue - 1; a zero or negative bound returns 0.
        return Math.abs(GameCanvas.random.nextInt() % maxValue);
    }

    public static boolean boxesOverlap(int[] box1, int[] box2) {
        if (box1 == null || box2 == null) return false;
        // Boxes are {x, y, width, height}; comparing doubled centre distances with summed sizes
        // avoids division. x 0 and x 9 with widths 10 give 18 < 20, so they overlap; x 10 gives
        // 20, so edges that only touch do not.
        if (Math.abs((((box1[0] - box2[0]) << 1) +
                box1[2]) - box2[2]) < (box1[2] + box2[2]) &&
                Math.abs(((box1[1] - box2[1]) << 1) +
                        box1[3] - box2[3]) < box1[3] + box2[3])
            return true;
        return false;
    }

    public static boolean pointInRect(int x, int y, int[] rect) {
        return pointInRectangle(x, y, rect[0], rect[1], rect[2], rect[3]);
    }

    public static boolean pointInRectangle(int x, int y, int rx, int ry,
                                           int rw, int rh) {
        // Both edges are inclusive, so a width-w rect accepts w + 1 columns.
        if (x >= rx && x <= rx + rw &&
                y >= ry && y <= ry + rh)
            return true;
        return false;
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y,
                                        int anchor, int shadowColor, int textColor) {
        // The shadow is drawn one pixel right and one pixel down, and the text is drawn on top.
        g.setColor(shadowColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    public static void drawBar(Graphics g, int x, int y, int width, int height,
                               int index, int count, boolean showBar) {
        g.setColor(GameData.colors[2]);
        g.fillRect(x, y, width, height);
        g.setColor(GameData.colors[0]);
        g.drawRect(x, y, width, height);
        // A count of 0 leaves only the empty track and avoids dividing by zero.
        if (count == 0) return;
        int innerWidth = width - 3;
        int segmentHeight = (height - 4) / count;
        if (showBar) {
            g.setColor(GameData.colors[1]);
            // The thumb is (height - 4) / count tall at index * (height - 4) / count: height 104,
            // count 5, index 2 puts it 42 pixels down and 20 tall.
            g.fillRect(x + 2,
                    y + 2 + index * (height - 4) / count,
                    innerWidth, segmentHeight);
        }
    }

    public static void moveElement(Vector v, int from, int to) {
        // The element is removed before it is inserted, so to counts positions in the shortened
        // list.
        Object element = v.elementAt(from);
        v.removeElementAt(from);
        v.insertElementAt(element, to);
    }

    public static void drawArrow(Graphics g, int x, int y,
                                       byte type) {
        switch (type) {
        case 1:
            // frameCounter & 7 cycles 0 to 7, and lines run from |4 - f| to below 9 - |4 - f|: f =
            // 4 draws 0 to 8, f = 0 draws none. This makes the arrow pulse; types 1 and 2 point
            // sideways, 3 and 4 up or down.
            for (int i = Math.abs(4 -
                    (GameCanvas.frameCounter & 7));
                    i < 9 - Math.abs(4 -
                            (GameCanvas.frameCounter & 7)); i++)
                g.drawLine(x, y + 4, x + 6, y + i);
            break;
        case 2:
            for (int i = Math.abs(4 -
                    (GameCanvas.frameCounter & 7));
                    i < 9 - Math.abs(4 -
                            (GameCanvas.frameCounter & 7)); i++)
                g.drawLine(x, y + i, x + 6, y + 4);
            break;
        case 3:
            for (int i = Math.abs(4 -
                    GameCanvas.frameCounter % 8);
                    i < 9 - Math.abs(4 -
                            GameCanvas.frameCounter % 8); i++)
                g.drawLine(x + 4, y, x + i, y + 4);
            break;
        case 4:
            for (int i = Math.abs(4 -
                    GameCanvas.frameCounter % 8);
                    i < 9 - Math.abs(4 -
                            GameCanvas.frameCounter % 8); i++)
                g.drawLine(x + 4, y + 4, x + i, y);
            break;
        default:
            break;
        }
    }

    public static void resetScroll() {
        scrollOffset = 10;
    }

    public static void drawScrollingText(Graphics g, String text, int x, int y,
                                         int width, boolean selected) {
        int textWidth = GameData.font.stringWidth(text);
        g.setClip(x, y, width, GameData.fontHeight);
        // Text that fits, or is not selected, is drawn still at x.
        if (!selected || textWidth <= width) {
            g.drawString(text, x, y, 0);
        } else {
            // Scrolls 2 pixels per call. Past -(textWidth + 50) it jumps forward by textWidth +
            // 50, and the second copy drawn that far behind makes the loop seamless with a
            // 50-pixel gap.
            scrollOffset = scrollOffset - 2 < -textWidth - 50 ?
                    scrollOffset + textWidth + 50 : scrollOffset - 2;
            g.drawString(text, x + scrollOffset, y,
                    0);
            g.drawString(text, x + scrollOffset + textWidth + 50, y,
                    0);
        }
        // The clip is put back to the full 360 by 360 area.
        g.setClip(0, 0, 360, 360);
    }
}
