/*
 * Plays full-screen transitions on a 360-by-360 area, chosen by type. The constructor prepares a
 * 16-by-16 ARGB tile, and each paint call draws one frame and moves a phase counter forward until
 * finished is set. Wipes cover the screen with that tile and change its alpha byte through
 * shiftPixels each frame. Text fades instead set the colour TextPanel draws with, using the alpha
 * field as a grey level. Callers read finished, fadingIn and fadedOut between frames; type 6 also
 * shows two pictures with rising text, each held for eight seconds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
	/**
	 * ARGB copy of the wipe tile. shiftPixels edits its alpha byte in place, and each wipe frame
	 * builds a new Image from it.
	 */
	private int[] pixels;
	private int pixelCount;
	
	private Image buffer;
	
	/**
	 * The last pixel as it would be after one more shiftPixels step; see shiftPixels.
	 */
	private int shift;
	/**
	 * Grey level 0..255 for the text fades and the fade to black in paintFadeOut, not a pixel
	 * alpha.
	 */
	private int alpha;
	/**
	 * Step within the current type's sequence; it starts at 0 and is only ever moved forward.
	 */
	private byte phase;
	
	private int width;
	private int height;
	/**
	 * With width and height both 23, the wipe draws 23 by 23 tiles of 16 pixels, 368 pixels
	 * square, which covers the 360-pixel screen.
	 */
	private int area;

	public byte type;
	public boolean finished;
	/**
	 * Set on the frame a black wipe reaches its peak, and cleared by the next paint call, so
	 * callers see it between those two frames only.
	 */
	public boolean fadingIn;
	public boolean fadedOut;
	
	private TextPanel textPanel;
	private int textX, textY;
	
	private Image picture;
	private int pictureX, pictureY;
	
	/**
	 * Start of a hold phase, in milliseconds; paintIntro phases 1 and 4 wait 8000 ms past it.
	 */
	private long phaseStart;
	
	/**
	 * Counts frames in the text fades so alpha changes only on every second frame; it is reset to
	 * 0 past 3000 to stay bounded.
	 */
	private int frameCount = 0;
	
	public SplashScreen(byte type)
	{
		// Create text panel
		textPanel = new TextPanel();
		textPanel.setSize(315, 330);
		textX = 20;
		textY = 20;
		
		this.type = type;
		
		switch (type)
		{
			case 1:
			{
				// Opaque white tile with alpha 0xff, which paintWipe fades out.
				buffer = Image.createImage(16, 16);
				Graphics bufferG = buffer.getGraphics();
				bufferG.setColor(0xffffff);
				bufferG.fillRect(0, 0, 16, 16);
				pixels = new int[16 * 16];
				pixelCount = pixels.length;
				buffer.getRGB(pixels, 0, 16, 0, 0, 16, 16);
				
				width = 23;
				height = 23;
				area = width * height;
				
				break;
			}
			
			case 2:
			{
				buffer = Image.createImage(16, 16);
				Graphics bufferG = buffer.getGraphics();
				
				pixels = new int[16 * 16];
				pixelCount = pixels.length;
				// The tile is read here, before the fill below, so the fill does not change
				// pixels.
				buffer.getRGB(pixels, 0, 16, 0, 0, 16, 16);
				
				width = 23;
				height = 23;
				area = width * height;
				
				bufferG.setColor(0xffffff);
				bufferG.fillRect(0, 0, 16, 16);
				
				// 256 << 24 overflows to 0, so this adds nothing and only sets shift to the last
				// pixel's value.
				shiftPixels(pixels, 256);
				
				break;
			}
			
			case 3:
			{
				alpha = 0xff;
				break;
			}
			
			case 4:
			{
				pixels = new int[16 * 16];
				pixelCount = pixels.length;
				
				width = 23;
				height = 23;
				area = width * height;
				
				// Every pixel starts at 0x80000000, half-transparent black; shift becomes 0 by
				// overflow.
				shiftPixels(pixels, 128);
				
				break;
			}
			
			case 5:
			{
				pixels = new int[16 * 16];
				pixelCount = pixels.length;
				
				width = 23;
				height = 23;
				area = width * height;
				
				// Same start as type 4; paintFadeIn darkens from here before it shows text.
				shiftPixels(pixels, 128);
				
				break;
			}
			
			case 6:
			{
				// Load picture
				picture = ImageLoader.loadImage("cg0");
				// Centres the picture across the 360-pixel width.
				pictureX = (360 - picture.getWidth()) / 2;
				pictureY = 20;
				
				// Set text position below picture
				textY = pictureY + picture.getHeight() + 40;
				
				// Opaque black tile, so the intro opens fully covered and phase 0 fades the cover
				// away.
				buffer = Image.createImage(16, 16);
				Graphics bufferG = buffer.getGraphics();
				bufferG.setColor(0x000000);
				bufferG.fillRect(0, 0, 16, 16);
				pixels = new int[16 * 16];
				pixelCount = pixels.length;
				buffer.getRGB(pixels, 0, 16, 0, 0, 16, 16);
				
				width = 23;
				height = 23;
				area = width * height;
				
				break;
			}
		}
	}
	
	public final void paint(Graphics g)
	{
		// There is no branch for type 3, so paint draws nothing for it.
		switch (type)
		{
			case 1:
				paintWipe(g);
				break;
				
			case 2:
				paintFadeOut(g);
				break;
				
			case 4:
				paintFlash(g);
				break;
				
			case 5:
				paintFadeIn(g);
				break;
				
			case 6:
				paintIntro(g);
				break;
		}
	}
	
	private void paintIntro(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 360, 360);
		
		switch (phase)
		{
			case 0:
			{
				g.drawImage(picture, pictureX, pictureY, Graphics.TOP | Graphics.LEFT);
				
				// Draw panel, clipping to cut off bottom
				g.setClip(0, pictureY + picture.getHeight() + 30, 360, 360);
				// The text rises one pixel per frame in every phase; the clip starts 30 pixels
				// below the picture, so text vanishes as it scrolls up into that edge.
				textY--;
				textPanel.draw(g, textX, textY, 0, 0, false);
				g.setClip(0, 0, 360, 360);
				
				// Wipe
				int x, y;
				// Tiles are drawn last so they cover the picture and text. The Image is built
				// before the shift, so each frame shows the previous alpha.
				Image wipe = Image.createRGBImage(pixels, 16, 16, true);
				for (int i = 0; i < area; i++)
				{
					x = (i % height) * 16;
					y = (i / height) * 16;
					g.drawImage(wipe, x, y, Graphics.TOP | Graphics.LEFT);
				}
				
				// From 0xff the alpha falls by 10 per frame and drops below 0x80 on the 13th
				// frame. The checks stop it at 0x05 on the 25th frame, since one more step would
				// wrap to 0xfb.
				shiftPixels(pixels, -10);
				
				if (pixels[pixelCount - 1] >> 24 >= 0)
				{
					if (shift < 0)
					{
						// Start drawing text
						phase = 1;
						phaseStart = System.currentTimeMillis();
					}
				}
				
				break;
			}
			
			case 1:
			{
				g.drawImage(picture, pictureX, pictureY, Graphics.TOP | Graphics.LEFT);
				
				// Draw panel, clipping to cut off bottom
				g.setClip(0, pictureY + picture.getHeight() + 30, 360, 360);
				textY--;
				textPanel.draw(g, textX, textY, 0, 0, false);
				g.setClip(0, 0, 360, 360);
				
				// Holds the picture and text for eight seconds before covering them again.
				if (System.currentTimeMillis() - phaseStart > 8000L)
					phase = 2;
					
				break;
			}
			
			case 2:
			{
				g.drawImage(picture, pictureX, pictureY, Graphics.TOP | Graphics.LEFT);
				
				// Draw panel, clipping to cut off bottom
				g.setClip(0, pictureY + picture.getHeight() + 30, 360, 360);
				textY--;
				textPanel.draw(g, textX, textY, 0, 0, false);
				g.setClip(0, 0, 360, 360);
				
				// Wipe
				int x, y;
				Image wipe = Image.createRGBImage(pixels, 16, 16, true);
				for (int i = 0; i < area; i++)
				{
					x = (i % height) * 16;
					y = (i / height) * 16;
					g.drawImage(wipe, x, y, Graphics.TOP | Graphics.LEFT);
				}
				
				// Rises from 0x05 back to 0xff in 25 frames; the checks stop there because the
				// next step would carry past 0xff.
				shiftPixels(pixels, 10);
				
				if (pixels[pixelCount - 1] >> 24 <= 0)
				{
					// The screen is fully black here, so the picture swap and the new text happen
					// out of sight.
					if (shift > 0)
					{
						// Load picture
						picture = ImageLoader.loadImage("cg1");
						
						// Set text position below picture
						textY = pictureY + picture.getHeight() + 40;
						
						// Show next text
						showText("\u4e00\u4f4d\u70ed\u5fc3\u7684\u65c5\u884c\u5546\u4eba\u628a\u4f60\u5e26\u51fa\u4e86\u4f24\u5fc3\u4e4b\u5730\uff0c\u5e76\u5c06\u4f60\u6258\u4ed8\u7ed9\u4ed6\u7684\u670b\u53cb\uff0c\u8001\u5175\u5934-\u970d\u7279.\u514b\u96f7\u6469\u5c14\uff0c\u65b0\u751f\u6d3b\u7531\u6b64\u5f00\u59cb\u3002 \u547d\u8fd0\u6b63\u662f\u5982\u6b64\u5fae\u5999\uff0c\u800c\u8fd9\u4e9b\u7ecf\u5386\u90fd\u5c06\u6563\u5e03\u5728\u5bd3\u8a00\u4e2d\u7684\u67d0\u4e2a\u89d2\u843d\u3002", false);
						
						// Phase 3 fades the new scene in, following the same trace as phase 0.
						phase++;
					}
				}
				
				break;
			}
			
			case 3:
			{
				g.drawImage(picture, pictureX, pictureY, Graphics.TOP | Graphics.LEFT);
				
				// Draw panel, clipping to cut off bottom
				g.setClip(0, pictureY + picture.getHeight() + 30, 360, 360);
				textY--;
				textPanel.draw(g, textX, textY, 0, 0, false);
				g.setClip(0, 0, 360, 360);
				
				// Wipe
				int x, y;
				Image wipe = Image.createRGBImage(pixels, 16, 16, true);
				for (int i = 0; i < area; i++)
				{
					x = (i % height) * 16;
					y = (i / height) * 16;
					g.drawImage(wipe, x, y, Graphics.TOP | Graphics.LEFT);
				}
				
				shiftPixels(pixels, -10);
				
				if (pixels[pixelCount - 1] >> 24 >= 0)
				{
					if (shift < 0)
					{
						// Start drawing text
						phase = 4;
						phaseStart = System.currentTimeMillis();
					}
				}
				
				break;
			}
			
			case 4:
			{
				g.drawImage(picture, pictureX, pictureY, Graphics.TOP | Graphics.LEFT);
				
				// Draw panel, clipping to cut off bottom
				g.setClip(0, pictureY + picture.getHeight() + 30, 360, 360);
				textY--;
				textPanel.draw(g, textX, textY, 0, 0, false);
				g.setClip(0, 0, 360, 360);
				
				if (System.currentTimeMillis() - phaseStart > 8000L)
					phase = 5;
					
				break;
			}
			
			case 5:
			{
				g.drawImage(picture, pictureX, pictureY, Graphics.TOP | Graphics.LEFT);
				
				// Draw panel, clipping to cut off bottom
				g.setClip(0, pictureY + picture.getHeight() + 30, 360, 360);
				textY--;
				textPanel.draw(g, textX, textY, 0, 0, false);
				g.setClip(0, 0, 360, 360);
				
				// Wipe
				int x, y;
				Image wipe = Image.createRGBImage(pixels, 16, 16, true);
				for (int i = 0; i < area; i++)
				{
					x = (i % height) * 16;
					y = (i / height) * 16;
					g.drawImage(wipe, x, y, Graphics.TOP | Graphics.LEFT);
				}
				
				shiftPixels(pixels, 10);
				
				if (pixels[pixelCount - 1] >> 24 <= 0)
				{
					if (shift > 0)
					{
						// Only finished is set, so the final frame stays fully covered in black.
						finished = true;
					}
				}
				
				break;
			}
		}
	}
	
	private void paintFadeIn(Graphics g)
	{
		switch (phase)
		{
			// Wipe
			case 0:
			{
				int x, y;
				Image wipe = Image.createRGBImage(pixels, 16, 16, true);
				for (int i = 0; i < area; i++)
				{
					x = (i % height) * 16;
					y = (i / height) * 16;
					g.drawImage(wipe, x, y, Graphics.TOP | Graphics.LEFT);
				}
				
				// From 0x80000000 the alpha reaches 0xf8 after 12 frames; the checks stop there
				// because the next step would wrap to 0x02.
				shiftPixels(pixels, 10);
				
				if (pixels[pixelCount - 1] >> 24 <= 0)
				{
					if (shift > 0)
					{
						fadingIn = true;
						phase = 1;
					}
				}
				
				break;
			}
			
			case 1:
			{
				// Using alpha so reset
				if (fadingIn)
					fadingIn = false;
					
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 360, 360);

				if (frameCount > 3000)
					frameCount = 0;

				frameCount++;
				
				// alpha starts at 0 for this type, so +5 on even frames reaches 255 after 51
				// steps, about 102 frames.
				if (frameCount % 2 == 0)
					alpha += 5;
					
				if (alpha >= 255)
				{
					alpha = 255;
					phase = 2;
				}
				
				g.setColor(alpha, alpha, alpha);
				textPanel.draw(g, textX, textY, 0, 0, false);
				break;
			}
			
			case 2:
			{
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 360, 360);

				if (frameCount > 3000)
					frameCount = 0;

				frameCount++;
				
				if (frameCount % 2 == 0)
					alpha -= 5;

				if (alpha <= 0)
				{
					alpha = 0;
					phase = 3;
					// Signals the caller before the closing wipe starts.
					fadedOut = true;
				}
					
				g.setColor(alpha, alpha, alpha);
				textPanel.draw(g, textX, textY, 0, 0, false);
				break;
			}
			
			// Wipe again
			case 3:
			{
				int x, y;
				Image wipe = Image.createRGBImage(pixels, 16, 16, true);
				for (int i = 0; i < area; i++)
				{
					x = (i % height) * 16;
					y = (i / height) * 16;
					g.drawImage(wipe, x, y, Graphics.TOP | Graphics.LEFT);
				}
				
				// Continues from 0xf8 and stops at 0x08, one step before it would wrap, after 24
				// frames.
				shiftPixels(pixels, -10);
				
				if (pixels[pixelCount - 1] >> 24 >= 0)
				{
					if (shift < 0)
					{
						finished = true;
					}
				}
				
				break;
			}
		}
	}
	
	private void paintFlash(Graphics g)
	{
		switch (phase)
		{
			// Wipe
			case 0:
			{
				int x, y;
				Image wipe = Image.createRGBImage(pixels, 16, 16, true);
				for (int i = 0; i < area; i++)
				{
					x = (i % height) * 16;
					y = (i / height) * 16;
					g.drawImage(wipe, x, y, Graphics.TOP | Graphics.LEFT);
				}
				
				// Same darkening as paintFadeIn phase 0: half-transparent black rising to 0xf8 in
				// 12 frames.
				shiftPixels(pixels, 10);
				
				if (pixels[pixelCount - 1] >> 24 <= 0)
				{
					if (shift > 0)
					{
						fadingIn = true;
						phase = 1;
					}
				}
				
				break;
			}
			
			// Wipe again
			case 1:
			{
				// Using alpha so reset
				if (fadingIn)
					fadingIn = false;
				
				int x, y;
				Image wipe = Image.createRGBImage(pixels, 16, 16, true);
				for (int i = 0; i < area; i++)
				{
					x = (i % height) * 16;
					y = (i / height) * 16;
					g.drawImage(wipe, x, y, Graphics.TOP | Graphics.LEFT);
				}
				
				// Fades back from 0xf8 to 0x08 in 24 frames, so the whole effect takes 36 paint
				// calls.
				shiftPixels(pixels, -10);
				
				if (pixels[pixelCount - 1] >> 24 >= 0)
				{
					if (shift < 0)
					{
						finished = true;
					}
				}
				
				break;
			}
		}
	}
	
	private void paintFadeOut(Graphics g)
	{
		switch (phase)
		{
			case 0:
			{
				int x, y;
				Image wipe = Image.createRGBImage(pixels, 16, 16, true);
				for (int i = 0; i < area; i++)
				{
					x = (i % height) * 16;
					y = (i / height) * 16;
					g.drawImage(wipe, x, y, Graphics.TOP | Graphics.LEFT);
				}
				
				// Unlike the other wipes, this is tested before the shift and uses shift >= 0. It
				// fires when the alpha, read as a signed byte, is at most 0 and one more +10 step
				// would leave the sign bit clear.
				if (pixels[pixelCount - 1] >> 24 <= 0)
				{
					if (shift >= 0)
					{
						// Ends the wipe on a white frame, which phase 1 then darkens.
						g.setColor(0xffffff);
						g.fillRect(0, 0, 360, 360);
						
						phase = 1;
						alpha = 255;
					}
				}
				
				shiftPixels(pixels, 10);
				
				break;
			}
			
			case 1:
			{
				// Grey falls from 255 by 10 per frame and reaches the 0 clamp after 26 frames.
				alpha -= 10;
				
				if (alpha <= 0)
				{
					alpha = 0;
					phase = 2;
				}
				
				g.setColor(alpha, alpha, alpha);
				g.fillRect(0, 0, 360, 360);
				
				break;
			}

			case 2:
			{
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 360, 360);
				
				if (frameCount > 3000)
					frameCount = 0;

				frameCount++;
				
				// Phase 1 left alpha at 0, so the text brightens to 255 over about 102 frames.
				if (frameCount % 2 == 0)
					alpha += 5;
					
				if (alpha >= 255)
				{
					alpha = 255;
					phase = 3;
				}
				
				g.setColor(alpha, alpha, alpha);
				textPanel.draw(g, textX, textY, 0, 0, false);
				break;
			}
			
			case 3:
			{
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 360, 360);

				if (frameCount > 3000)
					frameCount = 0;

				frameCount++;
				
				if (frameCount % 2 == 0)
					alpha -= 5;
					
				if (alpha <= 0)
				{
					alpha = 0;
					// Only finished is set; phase stays 3, so further calls keep drawing at grey
					// 0.
					finished = true;
				}
				
				g.setColor(alpha, alpha, alpha);
				textPanel.draw(g, textX, textY, 0, 0, false);
				break;
			}
		}
	}
	
	private void paintWipe(Graphics g)
	{
		int x, y;
		Image wipe = Image.createRGBImage(pixels, 16, 16, true);
		for (int i = 0; i < area; i++)
		{
			x = (i % height) * 16;
			y = (i / height) * 16;
			g.drawImage(wipe, x, y, Graphics.TOP | Graphics.LEFT);
		}
		
		// With type 1's white tile this fades from 0xff to 0x05 over 25 frames, as traced in
		// paintIntro.
		shiftPixels(pixels, -10);
		
		if (pixels[pixelCount - 1] >> 24 >= 0)
		{
			if (shift < 0)
			{
				finished = true;
			}
		}
	}
	
	/**
	 * paintIntro calls this to change text mid-sequence; with clearFirst false the old panel text
	 * is not cleared before setText.
	 */
	public final void showText(String text, boolean clearFirst)
	{
		// Clear old text
		if (clearFirst)
			textPanel.clear();
		
		textPanel.setText(text);
	}

	// Adds the step to the alpha byte of every pixel
	private void shiftPixels(int[] pixels, int step)
	{
		// Moves step into the top byte: -10 becomes 0xf6000000, so 0xffffffff turns into
		// 0xf5ffffff. The colour bytes never change, and the alpha wraps modulo 256.
		step <<= 24;
		for (int i = 0; i < pixelCount; i++)
			pixels[i] += step;
		
		// Because alpha is the int's sign byte, callers pair pixels >> 24, the current alpha read
		// as a signed byte, with the sign of shift to stop one step before the alpha would wrap.
		shift = pixels[pixelCount - 1] + step;
	}
	
	public final void release()
	{
		// Paint paths that draw text read textPanel, so call this only once painting has ended.
		textPanel = null;
		buffer = null;
	}
}
