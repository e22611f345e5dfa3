import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays a Stage for one owner: the current sequence (mode), its frame and the frame's tick counter
 * (delay). Frames wrap to 0 after the last one; draw puts the frame's parts at the owner's foot
 * anchor (getScreenX/Y). The layer images are this animation's own copy (setPart swaps one).
 */
public final class Animation {
    public int mode;
    public int frame;
    public int frameCount;
    public int delay;
    private Stage stage;
    private Movable owner;
    private Image[] images;

    public Animation(Stage stage, Movable owner) {
        this.stage = stage;
        this.owner = owner;
        images = new Image[stage.images.length];
        System.arraycopy(stage.images, 0, images, 0, images.length);
        setSequence(0);
    }

    public final void setSequence(int sequence) {
        mode = sequence;
        frameCount = stage.delays[sequence].length;
        frame = 0;
        delay = 0;
    }

    public final void setFrame(int f) {
        frame = f;
        delay = 0;
    }

    public final void update() {
        if (++delay >= stage.delays[mode][frame]) {
            delay = 0;
            if (++frame >= frameCount) {
                frame = 0;
            }
        }
    }

    public final void draw(Graphics g) {
        int[] p = stage.parts[mode][frame];
        for (int i = 0; i < p.length; i += 5) {
            Image img = images[p[i]];
            if (img != null) {
                int[] c = stage.clips[p[i]][p[i + 1]];
                g.drawRegion(img, c[0], c[1], c[2], c[3], p[i + 4], owner.getScreenX() + p[i + 2],
                        owner.getScreenY() + p[i + 3], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** i 0 body, 1 attack: {dx, dy, w, h} from the owner's anchor in the current frame, or null. */
    public final int[] getCollisionRect(int i) {
        return stage.rects[mode][frame][i];
    }

    /** Paper-doll: layer's image becomes the image file img (e.g. "sword3"); slot is unused (0). */
    public final void setPart(String img, int layer, int slot) {
        images[layer] = ImageLoader.loadImage(img);
    }
}
