import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A ground tile of the .map file: a rectangle of one of the map's images (Resources.mapImages).
 * A ground byte v > 0 of the map grid is GameMap.mapObjects[v - 1]; 0 is empty.
 *
 * Record (DataInputStream, big-endian), one per object after the .map's `byte nObj`:
 *   byte  img   index into the .map's image names (Resources.mapImages)
 *   short sx    left of the rectangle in that image
 *   short sy    top of the rectangle
 *   short w     width
 *   short h     height
 */
public final class MapObject
{
	public byte img;
	public short sx;
	public short sy;
	public short w;
	public short h;
	/** the rectangle as an image of its own, made by cache() (Resources.cacheMode 1) */
	public Image image;

	public final void read(DataInputStream in) throws IOException
	{
		img = in.readByte();
		sx = in.readShort();
		sy = in.readShort();
		w = in.readShort();
		h = in.readShort();
	}

	// the map images are dropped after loading when Resources.cacheMode is 1
	public final void cache()
	{
		image = Image.createImage(Resources.mapImages[img], sx, sy, w, h, Sprite.TRANS_NONE);
	}
}
