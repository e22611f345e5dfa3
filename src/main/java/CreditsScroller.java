/*
 * Scrolls credit lines up through a strip at the bottom of a 360-wide screen. Each instance is one
 * line in the shared static list. render, called once per frame, walks that list, moves and draws
 * each line, and drops a line once its life runs out or it rises about a line above the clip.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CreditsScroller
{
	private String text;
	private static boolean scrolling;
	private static int scrollSpeed = 4;
	private byte life = 100;
	private static final int lineSpacing = GameData.fontHeight;
	private static final int bottomOffset = lineSpacing * 3 + 5;
	
	public static Vector lines = new Vector(10);
	
	private int y;
	
	public CreditsScroller(String text)
	{
		this.text = text;
		scrolling = true;
		
		// Stacks below the newest line in the list. The constructor does not add itself, so call
		// add after it for the next line to stack under this one.
		if (lines.size() > 0)
			y = ((CreditsScroller)lines.elementAt(lines.size() - 1)).y + lineSpacing;
		else
			y = 315;
	}
	
	public static void add(CreditsScroller line)
	{
		lines.addElement(line);
	}
	
	private static void removeAt(int index)
	{
		lines.removeElementAt(index);
	}
	
	public static void clear()
	{
		lines.removeAllElements();
	}
	
	private void tick()
	{
		life--;
		
		if (scrolling)
			y -= scrollSpeed;
	}
	
	public static void render(Graphics g)
	{
		g.setClip(0, 315 - bottomOffset, 360, 315);
		g.setColor(0xff0000);
		
		int size = lines.size();
		// Walks backwards so that removeAt(i) only shifts entries already visited.
		for (int i = size - 1; i >= 0; i--)
		{
			CreditsScroller line = (CreditsScroller)lines.elementAt(i);
			
			// Stop scrolling once the last line has reached its place
			if (i == size - 1)
			{
				if (line.y <= 315 - GameData.fontHeight)
					scrolling = false;
			}
				
			if (line.life > 0 && line.y > 315 - bottomOffset - lineSpacing + 5)
			{
				line.tick();
				Utils.drawOutlinedText(g, line.text, 5, line.y, 0, 0x000000, 0xff0000);
			}
			else
				removeAt(i);
		}
	}
}
