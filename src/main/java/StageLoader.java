import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a sprite file "/<sprite>.anu" from the jar into a Stage; the layer images come from
 * ImageLoader.loadImages(sprite, image, layer)[0]: layer 0 = "<image>", layer 1 = "shadow0" for
 * ordinary sprites (attackEff/attackEff1 only have layer 0); for "player" the nine paper-doll
 * layers 0 boots, 1 shadow, 2 armor, 3 face, 4 hair, 5 helmet, 6 shield, 7 sword, 8 attackEff
 * (their codes from GameScene.slotCodes; code -1 names no image file, so the layer stays empty).
 *
 * File (DataInputStream, big-endian):
 *   byte  layerCount
 *   per layer:    short clipCount; per clip: short x, y, w, h     (rectangles of the layer's image)
 *   short sequenceCount
 *   per sequence: short frameCount
 *     per frame:  short delay                                     (ticks shown, >= 1)
 *                 byte  partCount; per part: byte layer, short clip, short dx, short dy, byte transform
 *                 short bx, by, bw, bh                            (body rect; bw or bh 0 = none)
 *                 short ax, ay, aw, ah                            (attack rect; aw or ah 0 = none)
 * dx, dy, bx, by, ax, ay are offsets from the owner's foot anchor (bottom centre of the feet,
 * Movable.getScreenX/Y); a part's (dx, dy) is the top-left of the drawn clip. transform is a
 * javax.microedition.lcdui.game.Sprite TRANS_* value (0 none, 2 mirror left/right, 1 flip up/down).
 * Parts are drawn in the listed order (e.g. shadow first). Each clip must lie inside its layer's
 * image, and every image swapped into a layer (sword0..sword9, armor1..armor19 ...) has its size.
 *
 * Generator (a script beside the data; Python):
 *   from struct import pack
 *   def anu(layers, seqs):   # layers: [[(x,y,w,h), ...] per layer]
 *       # seqs: [[(delay, [(layer,clip,dx,dy,transform), ...], body or None, attack or None), ...] per sequence]
 *       b = pack('>b', len(layers))
 *       for clips in layers:
 *           b += pack('>h', len(clips)) + b''.join(pack('>4h', *c) for c in clips)
 *       b += pack('>h', len(seqs))
 *       for frames in seqs:
 *           b += pack('>h', len(frames))
 *           for delay, parts, body, attack in frames:
 *               b += pack('>hb', delay, len(parts))
 *               b += b''.join(pack('>bhhhb', *p) for p in parts)
 *               b += pack('>4h', *(body or (0, 0, 0, 0))) + pack('>4h', *(attack or (0, 0, 0, 0)))
 *       return b
 *
 * What the game needs from the data:
 * - Sequence numbers are GameData.actionFrameStarts[animState][action] (+ direction 0 down, 1 up,
 *   2 left, 3 right where the code adds it). Counts per animState: player 7: 21 (idle 0-3, walk 4-7,
 *   attack 8-11, attack2 12-15, cast 16-19, die 20); npc/child/animal 6: 8; smith 5: 5 (idle 0-3,
 *   hammer 4); monster 0 and 9: 13 (die 12); 1: 3; 2: 17; 3: 15; 4 (boss): 4; 8: 2.
 *   Effects: effect5 2 (hit, crit), effect6 2 (HP, MP), effect4 2 (bubble, then loop), box 2
 *   (plain, equipment), the others at least 1.
 * - Every actor frame has a body rect (a feet box smaller than a tile; collisions and talking use it).
 * - The code acts on some frames every tick they are shown, so give them delay 1: frames with an
 *   attack rect, the cast frame frameCount-4 of cast sequences. Frames held by setFrame(frameCount-1)
 *   (the last frame of monster deaths and of box) need delay >= 2; effects end at their last frame.
 *
 * The boolean argument is unused (every caller passes false). Returns null when the file is absent.
 */
public final class StageLoader {

    /**
     * Returns null when the file is absent. A file cut short throws EOFException.
     */
    public static Stage load(String sprite, String image, boolean unused, ImageLoader loader) throws IOException {
        InputStream is = StageLoader.class.getResourceAsStream("/" + sprite + ".anu");
        if (is == null) {
            System.out.println("Error loading anu " + sprite);
            return null;
        }
        DataInputStream in = new DataInputStream(is);
        Stage stage = new Stage();
        // A signed byte, so at most 127 layers.
        int layers = in.readByte();
        stage.images = new Image[layers];
        stage.clips = new int[layers][][];
        for (int l = 0; l < layers; l++) {
            // Each layer's image is element 0 of what the loader returns. A null leaves the layer
            // blank.
            stage.images[l] = loader.loadImages(sprite, image, l)[0];
            stage.clips[l] = new int[in.readShort()][];
            for (int c = 0; c < stage.clips[l].length; c++) {
                stage.clips[l][c] = readRect(in);
            }
        }
        // Counts are signed shorts, so at most 32767.
        int sequences = in.readShort();
        stage.delays = new int[sequences][];
        stage.parts = new int[sequences][][];
        stage.rects = new int[sequences][][][];
        for (int q = 0; q < sequences; q++) {
            int frames = in.readShort();
            stage.delays[q] = new int[frames];
            stage.parts[q] = new int[frames][];
            // Two rect slots per frame, body then attack, left null unless filled below.
            stage.rects[q] = new int[frames][2][];
            for (int f = 0; f < frames; f++) {
                // Delays are stored as read. Animation advances every tick when the delay is 1 or
                // less.
                stage.delays[q][f] = in.readShort();
                // Flattened to five ints per part in file order, the layout Animation.draw walks.
                // partCount is a signed byte, so at most 127 parts.
                int[] frameParts = stage.parts[q][f] = new int[in.readByte() * 5];
                for (int i = 0; i < frameParts.length; i += 5) {
                    // Layer and transform are signed bytes, and clip, dx and dy are signed shorts,
                    // so offsets may be negative.
                    frameParts[i] = in.readByte();
                    frameParts[i + 1] = in.readShort();
                    frameParts[i + 2] = in.readShort();
                    frameParts[i + 3] = in.readShort();
                    frameParts[i + 4] = in.readByte();
                }
                for (int r = 0; r < 2; r++) {
                    int[] rect = readRect(in);
                    // A width or height of 0 or below means none and keeps the slot null, which
                    // getCollisionRect then returns.
                    if (rect[2] > 0 && rect[3] > 0) {
                        stage.rects[q][f][r] = rect;
                    }
                }
            }
        }
        in.close();
        return stage;
    }

    private static int[] readRect(DataInputStream in) throws IOException {
        return new int[]{in.readShort(), in.readShort(), in.readShort(), in.readShort()};
    }
}
