import javax.microedition.lcdui.Image;

/**
 * The loaded animation data of one sprite (StageLoader reads it, Animation plays it). Shared by
 * every actor or effect of that sprite; an Animation copies the layer images, so a paper-doll
 * swap (Animation.setPart) changes only its own copy.
 */
public final class Stage {
    /** [layer]: the layer's image (null: the layer draws nothing). */
    public Image[] images;
    /** [layer][clip] = {x, y, w, h}: a rectangle of the layer's image. */
    public int[][][] clips;
    /** [sequence][frame]: ticks the frame is shown. */
    public int[][] delays;
    /** [sequence][frame] = {layer, clip, dx, dy, transform} repeated per part, drawn in this order. */
    public int[][][] parts;
    /** [sequence][frame][0 body, 1 attack] = {dx, dy, w, h} from the foot anchor, or null. */
    public int[][][][] rects;
}
