import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays a Stage for one owner: the current sequence, its frame and the frame's tick counter
 * (frameTicks). Frames wrap to 0 after the last one; draw puts the frame's parts at the owner's foot
 * anchor (getScreenX/Y). The layer images are this animation's own copy (setPart swaps one).
 */
public final class Animation {
    public int sequence;
    public int frame;
    public int frameCount;
    public int frameTicks;
    private Stage stage;
    private Movable owner;
    private Image[] images;

    public Animation(Stage stage, Movable owner) {
        this.stage = stage;
        this.owner = owner;
        // The Stage is shared by every user of the sprite, so the layer images are copied here.
        // setPart then replaces a layer for this animation only.
        images = new Image[stage.images.length];
        System.arraycopy(stage.images, 0, images, 0, images.length);
        setSequence(0);
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
        frameCount = stage.delays[sequence].length;
        frame = 0;
        frameTicks = 0;
    }

    public final void setFrame(int f) {
        frame = f;
        frameTicks = 0;
    }

    public final void update() {
        // A frame with delay d stays for d ticks. A delay of 1 or less advances every tick.
        if (++frameTicks >= stage.delays[sequence][frame]) {
            frameTicks = 0;
            if (++frame >= frameCount) {
                frame = 0;
            }
        }
    }

    public final void draw(Graphics g) {
        int[] parts = stage.parts[sequence][frame];
        // Each part takes five ints: layer, clip, dx, dy, transform.
        for (int i = 0; i < parts.length; i += 5) {
            Image img = images[parts[i]];
            // A layer without an image is skipped together with all its parts.
            if (img != null) {
                int[] clip = stage.clips[parts[i]][parts[i + 1]];
                g.drawRegion(img, clip[0], clip[1], clip[2], clip[3], parts[i + 4], owner.getScreenX() + parts[i + 2],
                        owner.getScreenY() + parts[i + 3], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** i 0 body, 1 attack: {dx, dy, w, h} from the owner's anchor in the current frame, or null. */
    public final int[] getCollisionRect(int i) {
        return stage.rects[sequence][frame][i];
    }

    /** Paper-doll: layer's image becomes the image file img (e.g. "sword3"); slot is unused (0). */
    public final void setPart(String img, int layer, int slot) {
        images[layer] = ImageLoader.loadImage(img);
    }
}
