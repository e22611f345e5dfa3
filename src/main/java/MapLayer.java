import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws a grid of cells into a window of the screen: the ground of the map (cells are the
 * ground bytes, v > 0 = GameMap.mapObjects[v - 1]) and the minimap (cells are the collision
 * bytes, drawn as a plan).
 * With images (Resources.mapImages) a ground cell is cut from them; without, a cell v > 0 is
 * its object's cached image (MapObject.cache) and a cell v <= 0 is a plan colour: 0 floor,
 * -127 wall, -100..-126 gate.
 */
public final class MapLayer
{
	private static final int FLOOR_COLOR = 0x8c7a5a;
	private static final int WALL_COLOR = 0x282828;
	private static final int GATE_COLOR = 0xffd200;
	private int viewW;
	private int viewH;
	private int cellW;
	private int cellH;
	private int worldW;
	private int worldH;
	private int x;
	private int y;
	private int viewX;
	private int viewY;
	private byte cells[][];
	private Image images[];

	public MapLayer(int viewW, int viewH, int cellW, int cellH, int worldW, int worldH, int x, int y)
	{
		this.viewW = viewW;
		this.viewH = viewH;
		this.cellW = cellW;
		this.cellH = cellH;
		this.worldW = worldW;
		this.worldH = worldH;
		this.x = x;
		this.y = y;
	}

	public final void setData(byte cells[][], Image images[])
	{
		this.cells = cells;
		this.images = images;
	}

	// the camera comes unclamped: keep it inside the world
	public final void setView(int vx, int vy)
	{
		if(vx > worldW - viewW)
			vx = worldW - viewW;
		if(vx < 0)
			vx = 0;
		if(vy > worldH - viewH)
			vy = worldH - viewH;
		if(vy < 0)
			vy = 0;
		viewX = vx;
		viewY = vy;
	}

	// top-left corner of the window on the screen
	public final void setPosition(int px, int py)
	{
		x = px;
		y = py;
	}

	// draws the cells seen from (vx, vy) into the window
	public final void paint(Graphics g, int vx, int vy)
	{
		if(cells == null)
			return;
		g.setClip(x, y, viewW, viewH);
		int c0 = vx < 0 ? 0 : vx / cellW;
		int r0 = vy < 0 ? 0 : vy / cellH;
		int c1 = (vx + viewW) / cellW + 1;
		int r1 = (vy + viewH) / cellH + 1;
		if(c1 > cells[0].length)
			c1 = cells[0].length;
		if(r1 > cells.length)
			r1 = cells.length;
		for(int r = r0; r < r1; r++)
		{
			for(int c = c0; c < c1; c++)
			{
				int v = cells[r][c];
				int px = x + c * cellW - vx;
				int py = y + r * cellH - vy;
				if(v > 0)
				{
					MapObject mapobject = GameMap.mapObjects[v - 1];
					if(images != null)
						g.drawRegion(images[mapobject.img], mapobject.sx, mapobject.sy, mapobject.w, mapobject.h, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
					else
						g.drawImage(mapobject.image, px, py, Graphics.TOP | Graphics.LEFT);
				} else
				if(images == null)
				{
					if(v == 0)
						g.setColor(FLOOR_COLOR);
					else
					if(v == -127)
						g.setColor(WALL_COLOR);
					else
						g.setColor(GATE_COLOR);
					g.fillRect(px, py, cellW, cellH);
				}
			}

		}

	}

	public final void release()
	{
		cells = null;
		images = null;
	}
}
