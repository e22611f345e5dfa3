/*
 * Draws a logo image centred in a width by height area; halving each size gives the centre point,
 * so 240 by 320 centres at (120, 160).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 厂商标志画面：把标志图画在 width x height 区域的中央。
 */
public final class Background {
    private int width;
    private int height;

    public Background(int w, int h) {
        width = w;
        height = h;
    }

    public void draw(Graphics g, Image logo) {
        g.drawImage(logo, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
}
