/*
 * Keeps title-screen sparks in the shared static vector particles; each spark gets a random drift
 * and life when it is made, and each paintAll call draws, moves and ages every spark once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 标题画面的火星粒子：向上飘动、逐渐变暗，寿命结束后移除。
 */
public final class Particle {
    public static Vector particles = new Vector();

    private byte type;
    private int x;
    private int y;
    private int speedX;
    private int speedY;
    private int life;
    private int maxLife;

    public Particle(byte type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
        speedX = Utils.randomInt(3) - 1;
        speedY = -1 - Utils.randomInt(3);
        maxLife = 10 + Utils.randomInt(15);
        life = maxLife;
    }

    /** 画出、移动并移除寿命已尽的粒子。 */
    public static void paintAll(Graphics g) {
        // Walks backwards so that removeElementAt does not shift sparks not yet visited.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = (Particle) particles.elementAt(i);
            if (p.life <= 0) {
                particles.removeElementAt(i);
                continue;
            }
            // The colour dims with the life left: life 12 of 24 gives (127, 63, 0).
            int fade = 255 * p.life / p.maxLife;
            g.setColor(fade, fade >> 1, 0);
            g.fillRect(p.x, p.y, 2, 2);
            p.x += p.speedX;
            p.y += p.speedY;
            p.life--;
        }
    }
}
