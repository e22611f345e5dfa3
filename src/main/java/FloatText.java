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
    private byte life;
    public int color;
    private static Vector texts = new Vector(10);

    public FloatText(int type, int mode, int x, int y, int text, int color) {
        this.type = (byte) type;
        this.mode = (byte) mode;
        age = 0;
        life = 4;
        this.x = x;
        this.y = y;
        this.text = String.valueOf(text);
        this.color = color;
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
            y -= life;
            break;
        case 2:
            x += 3;
            break;
        }
        if ((age % 2) == 0 && life > 1)
            life--;
        age++;
    }

    public static void drawAll(Graphics g) {
        g.setClip(0, 0, 360, 360);
        for (int i = texts.size() - 1; i >= 0; i--) {
            FloatText k = (FloatText) texts.elementAt(i);
            if (k.age == 10) {
                removeAt(i);
                continue;
            }
            k.tick();
            if (k.type == 0)
                g.drawImage(DialogManager.images[10], k.x, k.y, k.color);
            else
                SpriteDrawer.drawNumber(g, k.kind,
                        k.x, k.y,
                        GameData.numberCellSizes[k.kind][0],
                        GameData.numberCellSizes[k.kind][1], k.text, k.color);
        }
    }
}
