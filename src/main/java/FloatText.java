/*
 * Short-lived floating numbers or one icon, queued in a static list and advanced and drawn by
 * drawAll each frame. Mode 1 rises with slowing speed, mode 2 drifts right 3 pixels a tick. A text
 * is ticked ten times and removed on the following call, without being drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FloatText {
    private byte kind;
    private String text;
    private byte type;
    private byte mode;
    private int x;
    private int y;
    public int age;
    private byte speed;
    public int anchor;
    private static Vector texts = new Vector(10);

    public FloatText(int type, int mode, int x, int y, int value, int anchor) {
        this.type = (byte) type;
        this.mode = (byte) mode;
        age = 0;
        speed = 4;
        this.x = x;
        this.y = y;
        this.text = String.valueOf(value);
        this.anchor = anchor;
        // Types 1, 2 and 3 select digit styles 0, 1 and 2; any other type keeps style 0, and type
        // 0 draws an image instead.
        if (this.type == 1) kind = 0;
        else if (this.type == 2) kind = 1;
        else if (this.type == 3) kind = 2;
    }

    public static void addText(FloatText f) {
        texts.addElement(f);
    }

    private static void removeAt(int index) {
        texts.removeElementAt(index);
    }

    public static void clearTexts() {
        texts.removeAllElements();
    }

    private void tick() {
        switch (mode) {
        case 1:
            y -= speed;
            break;
        case 2:
            x += 3;
            break;
        }
        // Speed drops every other tick down to 1, so a rising text moves 4, 3, 3, 2, 2, then 1
        // pixel per tick.
        if ((age % 2) == 0 && speed > 1)
            speed--;
        age++;
    }

    public static void drawAll(Graphics g) {
        g.setClip(0, 0, 360, 360);
        // Walking backwards lets removeAt drop the current entry without skipping the next one.
        for (int i = texts.size() - 1; i >= 0; i--) {
            FloatText floatText = (FloatText) texts.elementAt(i);
            if (floatText.age == 10) {
                removeAt(i);
                continue;
            }
            floatText.tick();
            if (floatText.type == 0)
                g.drawImage(DialogManager.images[10], floatText.x, floatText.y, floatText.anchor);
            else
                SpriteDrawer.drawNumber(g, floatText.kind,
                        floatText.x, floatText.y,
                        GameData.numberCellSizes[floatText.kind][0],
                        GameData.numberCellSizes[floatText.kind][1], floatText.text, floatText.anchor);
        }
    }
}
