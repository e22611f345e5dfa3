import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A foreground object of the .title file, drawn over the sprites: a rectangle of one of the
 * .title's images (Resources.tileSetImages). A foreground byte n > 0 of the map grid draws
 * object n - 1 with its top-left corner at the top-left of that cell (so it reaches right and
 * down from its cell; GameMap.drawTiles looks 2 cells left and up of the view for them).
 *
 * Record (DataInputStream, big-endian), nSets of them after the .title's image names:
 *   byte  img   index into the .title's image names (Resources.tileSetImages)
 *   short sx    left of the rectangle in that image
 *   short sy    top of the rectangle
 *   short w     width
 *   short h     height
 */
public final class TileSet
{
	public byte img;
	public short sx;
	public short sy;
	public short w;
	public short h;

	public final void read(DataInputStream in) throws IOException
	{
		img = in.readByte();
		sx = in.readShort();
		sy = in.readShort();
		w = in.readShort();
		h = in.readShort();
	}

	public final void draw(Graphics g, int x, int y)
	{
		g.drawRegion(Resources.tileSetImages[img], sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
