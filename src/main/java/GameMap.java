/*
 * Holds the loaded map and everything drawn on it, mostly in static fields: the tile grids, the
 * sprite vector, the view offsets, the player, and the flash, minimap, HUD-bar and message-bar
 * flags. Loading runs one step per loadMap call, chosen by GameCanvas.loadStep: roles and magic
 * flags, then grids and sprites, then tile sets, effects, the map layer and magic effects.
 * closeMap releases the same state. updateMap runs triggers, recentres the view and ticks sprites,
 * and drawMap then paints the layers in a fixed order. changeMap turns a gate value in tileLayer
 * into a text, a block, a move within the map or a scene switch.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static state is shared with other classes through the static getters. Instance fields hold the
 * grids, map layers and tile sets. The instance that runs loadMapData registers itself as
 * scriptEngine.map, and loadRoles passes it to Actor.setMap.
 */
public final class GameMap {

	public GameMap()
	{
	}

	/**
	 * These getters read the static player, so they need a player built by createSprite(1, ...).
	 * After closeMap on map index 26, player is null.
	 */
	public static int getPlayerMaxHealth()
	{
		return player.getMaxHealth();
	}

	public static int getPlayerMaxMana()
	{
		return player.getMaxMana();
	}

	public static int getPlayerHealth() {
		return player.getHealth();
	}

	public static int getPlayerMana() {
		return player.getMana();
	}

	public static int getPlayerExp() {
		return player.exp;
	}

	public static int getPlayerPosX() {
		return player.baseX;
	}

	public static int getPlayerPosY() {
		return player.baseY;
	}

	/**
	 * Sprite ids are indices into the sprites vector, because sprites are only appended and each
	 * new one takes the current spriteCount as its id.
	 */
	public static Actor getRole(int id)
	{
		return (Actor) sprites.elementAt(id);
	}

	/**
	 * A type 2 flash (60 ticks) cannot be replaced until resetFlash clears flashType. Type 1 runs
	 * for 7 ticks, and any other type keeps whatever flashTimer already holds.
	 */
	public static void setFlashType(int type)
	{
		if(flashType == 2)
			return;
		flashActive = true;
		flashType = (byte) type;
		switch(flashType)
		{
		case 1:
			flashTimer = 7;
			break;

		case 2:
			flashTimer = 60;
			break;
		}
	}

	public static void setFlashColor(int color)
	{
		flashColor = color;
	}

	/**
	 * Clearing flashType also lifts the lock that setFlashType keeps on type 2.
	 */
	public static void resetFlash()
	{
		flashType = 0;
		flashActive = false;
	}

	/**
	 * Decrements flashTimer once per call and paints the flash even on the call that resets it.
	 * After setFlashType(1), calls see timer 6 down to 1, which choose black. On the call that
	 * reaches 0, resetFlash has already set flashType to 0, so the default branch repaints the
	 * last colour.
	 */
	private static void drawFlash(Graphics g)
	{
		if(!flashActive)
			return;
		flashTimer--;
		if(flashTimer == 0)
			resetFlash();
		g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		switch(flashType)
		{
		case 1:
			if(flashTimer > 0 && flashTimer < 7)
				setFlashColor(0);
			else
				setFlashColor(0xffffff);
			// fall through

		default:
			g.setColor(flashColor);
			g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
			break;
		}
	}

	/**
	 * drawHudBar reads this actor for as long as showHudBar stays set.
	 */
	public static void setHudActor(Actor actor)
	{
		hudActor = actor;
	}

	/**
	 * Clears held keys and puts the player into action 0 with its current facing. changeMap calls
	 * this before a scene or chapter switch.
	 */
	public static void stopPlayer()
	{
		player.resetKeys();
		player.changeAction(0, player.facing);
	}

	/**
	 * Drops the references to every per-map image, grid and layer, empties the shared pickup,
	 * effect, cast and floating-text managers, and resets the view, flash and HUD state.
	 */
	public final void closeMap()
	{
		System.out.println("=======close map =======");
		if(Resources.tileSetImages != null)
			for(int i = 0; i < Resources.tileSetImages.length; i++)
				Resources.tileSetImages[i] = null;

		Resources.tileSetImages = null;
		if(Resources.mapImages != null)
			for(int i = 0; i < Resources.mapImages.length; i++)
				Resources.mapImages[i] = null;

		viewX = 0;
		viewY = 0;
		Resources.mapImages = null;
		mapObjects = null;
		tileSets = null;
		terrainLayer = null;
		foregroundLayer = null;
		spriteLayer = null;
		tileLayer = null;
		activeSprites = null;
		spriteIndexList = null;
		ItemPickup.clearAll();
		if(scriptEngine != null)
			scriptEngine.clearAll();
		if(sprites != null)
			sprites.removeAllElements();
		Effect.clearEffects();
		SkillCast.clearCasts();
		if(mapLayer != null)
		{
			mapLayer.release();
			mapLayer = null;
		}
		if(minimap != null)
		{
			minimap.release();
			minimap = null;
		}
		showHudBar = false;
		FloatText.clearTexts();
		resetFlash();
		// currentMapIndex comes from enterMap. Closing index 26 also resets player progress: slot
		// codes are restored from the appearance codes, and items, learned skills and buffs are
		// cleared. The shortcut slots are zeroed, and player becomes null so the next
		// createSprite(1, ...) builds a new one.
		if(currentMapIndex == 26)
		{
			System.out.println("=======close map \u5e8f\u7ae0=======");
			System.arraycopy(GameCanvas.appearanceCodes, 0, GameScene.slotCodes, 0, GameData.defaultSlotCodes.length);
			Item.clearAll();
			LearnedSkill.clearAll();
			Buff.clearAll();
			player = null;
			DialogManager.shortcutSlots = new int[DialogManager.shortcutSlots.length];
		}
	}

	/**
	 * gateData rows come from loadMapData with five columns each: target name or marker, start
	 * column, start row, minimum stage, and blocking text.
	 */
	public final void changeMap(int row, int col)
	{
		// gate tiles hold -100 minus the gate index
		gateIndex = -100 - tileLayer[row][col];
		// If column 0 equals this escaped marker string, the remaining columns are joined and
		// shown as script text, and no travel happens.
		if(gateData[gateIndex][0].equals("\u8DEF\u724C"))
		{
			StringBuffer stringbuffer = new StringBuffer();
			// Joining stops at the first empty column, so any text after a blank column is not
			// shown.
			for(int k = 1; k < gateData[gateIndex].length && !gateData[gateIndex][k].equals(""); k++)
				stringbuffer.append(gateData[gateIndex][k]);

			scriptEngine.startText(stringbuffer.toString());
			return;
		}
		// Column 3 holds the lowest stage of trigger 0 that may pass. Below it, the player stays
		// and column 4 is shown. A non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		if(!gateData[gateIndex][3].equals(""))
		{
			int minStage = Integer.parseInt(gateData[gateIndex][3]);
			int stage = scriptEngine.getTriggerState((byte) 0);
			if(stage < minStage)
			{
				System.out.println(gateData[gateIndex][4]);
				scriptEngine.startText(gateData[gateIndex][4]);
				return;
			}
		}
		System.out.println((new StringBuffer("change map ==== ")).append(gateIndex).toString());
		// Targets "05" and "14" also need GameCanvas.unlockedC or unlockedD. While one is locked,
		// the player stops and chapter 7 or 8 is set instead.
		if(gateData[gateIndex][0].equals("05"))
		{
			if(!GameCanvas.unlockedC)
			{
				stopPlayer();
				GameCanvas.setChapter(7);
				return;
			}
		} else
		if(gateData[gateIndex][0].equals("14"))
		{
			if(!GameCanvas.unlockedD)
			{
				stopPlayer();
				GameCanvas.setChapter(8);
				return;
			}
		}
		// Column 1 is the start tile column and column 2 the start row. loadMapData passes them to
		// createSprite(1, startY, startX).
		startX = Integer.parseInt(gateData[gateIndex][1]);
		startY = Integer.parseInt(gateData[gateIndex][2]);
		mapName = gateData[gateIndex][0];
		loading = true;
		// Target "in" moves the player inside the current map, to the tile's left edge and bottom
		// edge. For example, 16-pixel tiles and start (3, 4) give (48, 80). Any other target
		// leaves loading true for the load steps and switches to scene 11.
		if(mapName.equals("in"))
		{
			player.setX(startX * tileWidth);
			player.setY((startY + 1) * tileHeight);
			loading = false;
			return;
		} else
		{
			stopPlayer();
			GameCanvas.gameStarted = false;
			GameCanvas.sceneId = 11;
			return;
		}
	}

	/**
	 * Sets the tile that loadMapData places the player on.
	 */
	public static void setStartPosition(int x, int y)
	{
		startX = x;
		startY = y;
	}

	public static String getMapName()
	{
		return mapName;
	}

	/**
	 * Scans GameStrings.mapData from the last row down for a row whose column 0 equals mapId, and
	 * builds the info text from column 1.
	 */
	public static void enterMap(String mapId)
	{
		StringBuffer stringbuffer = new StringBuffer();
		hasMinimap = false;
		Resources.mapFlag = false;
		for(int i = GameStrings.mapData.length - 1; i >= 0; i--)
		{
			if(!mapId.equals(GameStrings.mapData[i][0]))
				continue;
			stringbuffer.append(GameStrings.mapData[i][1]);
			// Codes 00/04/07, 01/05/08, 02/06/09 and 03/10 each get one of four escaped suffixes.
			// Any other code gets none.
			if(stringbuffer.toString().equals("00") || stringbuffer.toString().equals("04") || stringbuffer.toString().equals("07"))
				stringbuffer.append("\u4E00\u5C42");
			else
			if(stringbuffer.toString().equals("01") || stringbuffer.toString().equals("05") || stringbuffer.toString().equals("08"))
				stringbuffer.append("\u4E8C\u5C42");
			else
			if(stringbuffer.toString().equals("02") || stringbuffer.toString().equals("06") || stringbuffer.toString().equals("09"))
				stringbuffer.append("\u4E09\u5C42");
			else
			if(stringbuffer.toString().equals("03") || stringbuffer.toString().equals("10"))
				stringbuffer.append("\u56DB\u5C42");
			// Only rows 1 to 13 allow the minimap. Column 5 equal to "1" sets Resources.mapFlag.
			if(i > 0 && i < 14)
				hasMinimap = true;
			if(GameStrings.mapData[i][5].equals("1"))
				Resources.mapFlag = true;
			currentMapIndex = i;
			// Column 2 is the loading suffix and column 3 the music id.
			loadingSuffix = GameStrings.mapData[i][2];
			musicId = GameStrings.mapData[i][3];
			if(!GameStrings.mapData[i][4].equals(""))
			{
				// range is written as "min-max" or a single number
				int minLevel = 0;
				int maxLevel = 0;
				int maxStart = 0;
				// Column 4 is parsed once the loop nears the end of the text. "3-7" sets min 3 at
				// the dash and max 7 from the text after it. "12" has no dash, so min stays 0 and
				// is then set equal to max, giving (12, 12).
				for(int i1 = 0; i1 < GameStrings.mapData[i][4].length(); i1++)
				{
					if(GameStrings.mapData[i][4].substring(i1, i1 + 1).equals("-"))
					{
						minLevel = Integer.parseInt(GameStrings.mapData[i][4].substring(0, i1));
						maxStart = i1 + 1;
					}
					if(i1 + 1 >= GameStrings.mapData[i][4].length() - 1)
					{
						maxLevel = Integer.parseInt(GameStrings.mapData[i][4].substring(maxStart));
						if(minLevel == 0)
							minLevel = maxLevel;
					}
				}

				Monster.setLevelRange(minLevel, maxLevel);
				// Only the first matching row is used. An empty column 4 sets the range (0, 0).
				break;
			}
			Monster.setLevelRange(0, 0);
			break;
		}

		// If no row matches, the info text is empty, and currentMapIndex, musicId and the level
		// range keep their old values.
		currentMapInfo = stringbuffer.toString();
	}

	public static String getMapInfo()
	{
		return currentMapInfo;
	}

	/**
	 * While a shop menu is open, only the menu updates and the map, triggers and sprites stay
	 * frozen.
	 */
	public final void updateMap()
	{
		if(menuOpen)
		{
			menu.update();
			return;
		}
		runScripts();
		updateView();
		// Shake is applied after updateView, so each ±2 offset lasts until the next updateView
		// recentres the view, unless flagLock stops it.
		if(shakeCount > 0)
		{
			toggleShake();
			shakeCount--;
		}
		// Every sprite refreshes its in-view state. Sprites with animType 1 (the player, ticked in
		// updateView) and hidden sprites are skipped for tick.
		for(int i = 0; i < spriteCount; i++)
		{
			Actor actor = getRole(i);
			actor.updateInView();
			if(actor.animType == 1 || actor.hidden)
				continue;
			actor.tick();
		}

		if(showMinimap && hasMinimap)
			updateMiniView();
	}

	/**
	 * Collects the indices of in-view sprites in vector order and calls updateOnScreen on each.
	 * With 5 sprites of which 0, 2 and 3 are in view, activeSprites becomes {0, 2, 3}.
	 * spriteIndexList is sized for all sprites and then trimmed by the copy.
	 */
	public final void updateSprites()
	{
		int count = 0;
		spriteIndexList = new int[spriteCount];
		for(int j = 0; j < spriteCount; j++)
		{
			Actor actor = getRole(j);
			if(actor.inView)
			{
				spriteIndexList[count] = j;
				count++;
				actor.updateOnScreen();
				continue;
			}
		}

		activeSprites = new int[count];
		System.arraycopy(spriteIndexList, 0, activeSprites, 0, count);
	}

	/**
	 * Paint order gives the layering: terrain, flash, overlays, sprites, effects, foreground
	 * tiles, texts, credits, HUD bar, buffs, script frame, minimap, message, then the menu on top.
	 * Terrain and foreground are skipped while a flash covers the screen.
	 */
	public final void drawMap(Graphics g)
	{
		if(!flashActive)
			mapLayer.paint(g, viewX, viewY);
		drawFlash(g);
		Effect.drawOverlays(g);
		drawSprites(g);
		// Cast state advances here in the draw pass, after sprites are drawn and before effects.
		SkillCast.updateCasts();
		Effect.drawEffects(g);
		if(!flashActive)
			drawTiles(g);
		FloatText.drawAll(g);
		CreditsScroller.render(g);
		if(showHudBar)
			drawHudBar(g, hudActor);
		Buff.drawAll(g);
		scriptEngine.drawFrame(g);
		// With the minimap hidden, the toggle icon shows only where a minimap is allowed and no
		// dialog is open.
		if(showMinimap)
		{
			if(hasMinimap)
				drawMinimap(g);
		} else
		if(hasMinimap && scriptEngine.dialog == null)
			g.drawImage(DialogManager.images[15], MINIMAP_TOGGLE_X, MINIMAP_TOGGLE_Y, Graphics.TOP | Graphics.RIGHT);
		// drawMinimap and drawHudBar narrow the clip, so it is reset to the full canvas before the
		// message and the menu.
		g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		drawMessage(g);
		if(menuOpen)
			menu.paint(g);
	}

	/**
	 * State 1 drops the minimap: miniY grows by minimapSpeed, and the speed falls by 2 while it is
	 * non-negative. From loadMinimap (-60, speed 18), miniY goes -42, -26, -12, 0, 10, 18. Passing
	 * 10 moves to state 2, which snaps it to 10. State 0 leaves it still.
	 */
	private void drawMinimap(Graphics g)
	{
		// the minimap drops in from above the screen
		switch(minimapState)
		{
		case 1:
			miniY += minimapSpeed;
			if(minimapSpeed >= 0)
				minimapSpeed -= 2;
			if(miniY > MINIMAP_DROP_LIMIT)
				minimapState = 2;
			minimap.setPosition(miniX, miniY);
			break;

		case 2:
			miniY = MINIMAP_DROP_LIMIT;
			minimap.setPosition(miniX, miniY);
			minimapState = 0;
			break;
		}
		// The player marker is a green square of 2x2 minimap pixels. Its row is baseY / tileHeight
		// - 1 because actors stand on the bottom edge of their tile.
		minimap.paint(g, miniViewX, miniViewY);
		g.setClip(miniX, miniY, MINIMAP_WIDTH, MINIMAP_HEIGHT);
		g.setColor(0xff00);
g.fillRect(miniX + player.baseX / tileWidth * MINIMAP_TILE_SIZE - miniViewX, miniY + (player.baseY / tileHeight - 1) * MINIMAP_TILE_SIZE - miniViewY, MINIMAP_TILE_SIZE, MINIMAP_TILE_SIZE);
// The frame is built from four clipped strips: the left and right edges come from images[11], the
// top and bottom from images[12].
g.setClip(miniX - 5, miniY - 5, 6, 70);
g.drawImage(DialogManager.images[11], miniX - 5, miniY - 5, 0);
g.setClip(miniX + MINIMAP_WIDTH - 1, miniY - 5, 6, 70);
g.drawImage(DialogManager.images[11], miniX + MINIMAP_WIDTH - 7, miniY - 5, 0);
g.setClip(miniX, miniY - 5, 58, 6);
g.drawImage(DialogManager.images[12], miniX, miniY - 5, 0);
g.setClip(miniX, miniY + MINIMAP_HEIGHT - 1, 58, 6);
g.drawImage(DialogManager.images[12], miniX, miniY + MINIMAP_HEIGHT - 7, 0);
	}

	/**
	 * Does nothing while scriptEngine.flagLock is set, so the player does not tick and the view
	 * stays where scrollView put it.
	 */
	private void updateView()
	{
		if(scriptEngine.flagLock)
			return;
		player.tick();
		// Centres on the player, then clamps to the map. With a 360-pixel screen, 16-pixel tiles
		// and 40 columns, x 100 gives -80 and clamps to 0. x 600 gives 420 and clamps to 280.
		viewX = player.baseX - (Resources.screenWidth >> 1);
		viewY = player.baseY - (Resources.screenHeight >> 1);
		mapLayer.setView(viewX, viewY);
		if(viewX < 0)
			viewX = 0;
		else
		if(viewX > mapCols * tileWidth - Resources.screenWidth)
			viewX = mapCols * tileWidth - Resources.screenWidth;
		if(viewY < 0)
			viewY = 0;
		else
		if(viewY > mapRows * tileHeight - Resources.screenHeight)
			viewY = mapRows * tileHeight - Resources.screenHeight;
		// The tile range extends one tile past the right and bottom edges, capped at the map size.
		// With viewX 280 in that example, the columns run from 17 to 41, capped at 40.
		firstTileX = viewX / tileWidth;
		lastTileX = (viewX + Resources.screenWidth) / tileWidth + 1;
		if(lastTileX > mapCols)
			lastTileX = mapCols;
		firstTileY = viewY / tileHeight;
		lastTileY = (viewY + Resources.screenHeight) / tileHeight + 1;
		if(lastTileY > mapRows)
			lastTileY = mapRows;
	}

	/**
	 * Same centring in minimap pixels: each tile is 2 pixels, and the 60-pixel window is centred
	 * by subtracting 30. Tile column 50 gives 70, which clamps to 20 on a 40-column map.
	 */
	private void updateMiniView()
	{
		miniViewX = (player.baseX / tileWidth) * MINIMAP_TILE_SIZE - MINIMAP_HALF;
		miniViewY = (player.baseY / tileHeight) * MINIMAP_TILE_SIZE - MINIMAP_HALF;
		minimap.setView(miniViewX, miniViewY);
		if(miniViewX < 0)
			miniViewX = 0;
		else
		if(miniViewX > mapCols * MINIMAP_TILE_SIZE - MINIMAP_WIDTH)
			miniViewX = mapCols * MINIMAP_TILE_SIZE - MINIMAP_WIDTH;
		if(miniViewY < 0)
			miniViewY = 0;
		else
		if(miniViewY > mapRows * MINIMAP_TILE_SIZE - MINIMAP_HEIGHT)
			miniViewY = mapRows * MINIMAP_TILE_SIZE - MINIMAP_HEIGHT;
	}

	/**
	 * Draws in two passes, so dead sprites lie under the item pickups and living sprites lie above
	 * them.
	 */
	private void drawSprites(Graphics g)
	{
		updateSprites();
		activeCount = activeSprites.length;
		for(int i = 0; i < activeCount; i++)
		{
			Actor actor = getRole(activeSprites[i]);
			if(actor.alive)
				continue;
			// Dead sprites draw every call while deathTimer is at most 30, then only on even
			// values up to 42 so they blink, and not at all above 42.
			if(actor.deathTimer <= 30)
				actor.draw(g);
			else
			if(actor.deathTimer <= 42 && actor.deathTimer % 2 == 0)
				actor.draw(g);
		}

		ItemPickup.drawAll(g);
		for(int j = 0; j < activeCount; j++)
		{
			Actor actor1 = getRole(activeSprites[j]);
			if(actor1.alive)
				actor1.draw(g);
		}

	}

	/**
	 * Paints non-zero foreground cells over the sprites. A cell value v uses tileSets[v - 1]. Rows
	 * start two above firstTileY and columns two left of firstTileX, and negative indices are
	 * skipped.
	 */
	private void drawTiles(Graphics g)
	{
		for(int i = firstTileY - 2; i < lastTileY - 1; i++)
		{
			if(i < 0)
				continue;
			for(int j = firstTileX - 2; j < lastTileX; j++)
				if(j >= 0 && foregroundLayer[i][j] != 0)
					tileSets[foregroundLayer[i][j] - 1].draw(g, j * tileWidth - viewX, i * tileHeight - viewY);

		}

	}

	/**
	 * The red bar width is hp scaled by stats[1]. For example, hp 30 of 120 with a 60-pixel gauge
	 * gives 15 pixels.
	 */
	private static void drawHudBar(Graphics g, Actor actor)
	{
		if(actor.alive)
		{
			g.setClip(GameData.titleX, 14, GameData.panelSizes[5][0], GameData.panelSizes[5][1]);
			g.drawImage(DialogManager.images[5], GameData.titleX, 14, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xb41010);
			g.fillRect(GameData.titleX + 14, 19, actor.hp * GameData.gaugeSize[0] / actor.stats[1], GameData.gaugeSize[1]);
			if(actor.nameImage == null)
				System.out.println("draw sprite name null ================== ");
			else
				g.drawImage(actor.nameImage, GameData.captionX, 14, Graphics.TOP | Graphics.LEFT);
		}
		// hudBarTimer counts down once per call even when the actor is dead. At zero or below, the
		// bar is hidden.
		if(hudBarTimer <= 0)
		{
			showHudBar = false;
			return;
		} else
		{
			hudBarTimer--;
			return;
		}
	}

	/**
	 * menuOpen makes updateMap update only the menu and drawMap paint it last.
	 * DialogManager.menuActive stays off until closeMenu.
	 */
	public static void openMenu(byte shopType)
	{
		menuOpen = true;
		DialogManager.menuActive = false;
		menu = new ShopMenu(shopType);
	}

	/**
	 * Calls into menu, so it needs a prior openMenu.
	 */
	public static void closeMenu()
	{
		menuOpen = false;
		DialogManager.menuActive = true;
		menu.clearItemRows();
	}

	/**
	 * Drops the name images not marked as used. Sprite creation marks the images it takes.
	 */
	private static void clearUnusedNameImages()
	{
		for(int i = 0; i < Resources.nameImageUsed.length; i++)
			if(!Resources.nameImageUsed[i])
				Resources.nameImages[i] = null;

	}

	/**
	 * Step 3 needs step 2's roleTypes and roleResources. Step 4 needs the imageLoader made in step
	 * 2. Step 6 needs the grid sizes read in step 3. Step 7 does nothing.
	 */
	public final void loadMap(String mapFile)
	{
		if(GameCanvas.loadStep == 2)
		{
			prepareEffects();
			showHudBar = false;
			imageLoader = new ResourceLoader();
			// magicFlags is renewed before loadRoles, so only this map's monsters and the shortcut
			// skills flag effects. clearUnusedMagic then drops every other magic effect.
			magicFlags = new boolean[magicFlags.length];
			loadRoles(mapFile);
			updateMagicFlags();
			clearUnusedMagic();
		} else
		if(GameCanvas.loadStep == 3)
		{
			loadMapData(mapFile);
			clearUnusedNameImages();
		} else
		if(GameCanvas.loadStep == 4)
			loadMapTitle(mapFile);
		else
		if(GameCanvas.loadStep == 5)
		{
			loadEffects();
			loadDropItem();
		} else
		if(GameCanvas.loadStep == 6)
		{
			loading = false;
			mapLayer = new MapLayer(CANVAS_WIDTH, CANVAS_HEIGHT, tileWidth, tileHeight, mapCols * tileWidth, mapRows * tileHeight, 0, 0);
			mapLayer.setData(terrainLayer, Resources.mapImages);
			if(showMinimap && hasMinimap)
				loadMinimap();
		} else
		if(GameCanvas.loadStep == 7);
		else
		if(GameCanvas.loadStep == 8)
			loadMagicEffects();
		// This runs on every step. On map06, map02 and map09, trigger 0 is pulled back to stage 7,
		// 11 or 16 when it is past that stage and the matching defeatedFlags entry is not 1.
		if(mapFile.equals("map06"))
		{
			if(scriptEngine.getTriggerState((byte) 0) > 7 && Monster.defeatedFlags[0] != 1)
				scriptEngine.triggers[0].stage = 7;
		} else
		if(mapFile.equals("map02"))
		{
			if(scriptEngine.getTriggerState((byte) 0) > 11 && Monster.defeatedFlags[1] != 1)
				scriptEngine.triggers[0].stage = 11;
		} else
		if(mapFile.equals("map09") && scriptEngine.getTriggerState((byte) 0) > 16 && Monster.defeatedFlags[2] != 1)
			scriptEngine.triggers[0].stage = 16;
	}

	/**
	 * Builds a layer over tileLayer with 2-pixel cells and no images, then starts the drop
	 * animation above the screen.
	 */
	private void loadMinimap()
	{
		minimap = new MapLayer(MINIMAP_WIDTH, MINIMAP_HEIGHT, MINIMAP_TILE_SIZE, MINIMAP_TILE_SIZE, mapCols * MINIMAP_TILE_SIZE, mapRows * MINIMAP_TILE_SIZE, 0, 0);
		minimap.setData(tileLayer, null);
		miniY = -MINIMAP_WIDTH;
		minimapSpeed = MINIMAP_INITIAL_SPEED;
		minimapState = 1;
		minimap.setPosition(miniX, miniY);
	}

	/**
	 * .title layout: an image count byte, a tile set count byte, the UTF image names, then each
	 * TileSet's own data. A missing resource leaves both arrays unchanged.
	 */
	private void loadMapTitle(String mapFile)
	{
		System.out.println((new StringBuffer("load map tilte : ")).append(mapFile).toString());
		InputStream input;
		if((input = getClass().getResourceAsStream((new StringBuffer("/")).append(mapFile).append(".title").toString())) == null)
			return;
		DataInputStream in = new DataInputStream(input);
		try
		{
			int imageCount = in.readByte();
			int setCount = in.readByte();
			Resources.tileSetImages = new Image[imageCount];
			for(int i1 = 0; i1 < imageCount; i1++)
				Resources.tileSetImages[i1] = imageLoader.loadImage(in.readUTF());

			tileSets = new TileSet[setCount];
			for(int j1 = 0; j1 < setCount; j1++)
			{
				tileSets[j1] = new TileSet();
				tileSets[j1].read(in);
			}

			in.close();
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}

	/**
	 * .map layout: 8 skipped bytes, then byte fields for columns, rows, tile width, tile height,
	 * image count and role count. These are followed by the image names, map objects, four bytes
	 * per cell, the script, a skipped byte, and the gate rows.
	 */
	private void loadMapData(String mapFile)
	{
		System.out.println((new StringBuffer("load map ======== ")).append(mapFile).toString());
		InputStream input = getClass().getResourceAsStream((new StringBuffer("/")).append(mapFile).append(".map").toString());
		DataInputStream in = new DataInputStream(input);
		try
		{
			in.readLong();
			mapCols = in.readByte();
			mapRows = in.readByte();
			tileWidth = in.readByte();
			tileHeight = in.readByte();
			int imageCount = in.readByte();
			roleCount = in.readByte();
			System.out.println("load map 1111");
			terrainLayer = new byte[mapRows][mapCols];
			foregroundLayer = new byte[mapRows][mapCols];
			spriteLayer = new byte[mapRows][mapCols];
			tileLayer = new byte[mapRows][mapCols];
			Resources.mapImages = new Image[imageCount];
			for(int i1 = 0; i1 < imageCount; i1++)
				Resources.mapImages[i1] = imageLoader.loadImage(in.readUTF());

			int objectCount = in.readByte();
			mapObjects = new MapObject[objectCount];
			for(int k1 = 0; k1 < objectCount; k1++)
			{
				mapObjects[k1] = new MapObject();
				mapObjects[k1].read(in);
				// With cacheMode 1, each object caches itself while the images exist. The images
				// are then released, and step 6 passes null images to the map layer.
				if(Resources.cacheMode == 1)
					mapObjects[k1].cache();
			}

			if(Resources.cacheMode == 1)
			{
				for(int l1 = 0; l1 < imageCount; l1++)
					Resources.mapImages[l1] = null;

				Resources.mapImages = null;
				System.gc();
			}
			System.out.println("load map 2222");
			spriteCount = 0;
			sprites = new Vector(roleCount);
			// Cells are stored row by row, in the byte order tile, sprite, foreground, terrain.
			for(int i2 = 0; i2 < mapRows; i2++)
			{
				for(int j2 = 0; j2 < mapCols; j2++)
				{
					tileLayer[i2][j2] = in.readByte();
					// spriteLayer was just allocated as zero, so the read byte is always stored
					// here. The other branch only keeps the stream in step.
					if(spriteLayer[i2][j2] == 0)
						spriteLayer[i2][j2] = in.readByte();
					else
						in.readByte();
					foregroundLayer[i2][j2] = in.readByte();
					terrainLayer[i2][j2] = in.readByte();
					// A positive sprite byte is a 1-based role index. The cell is then rewritten
					// to the new sprite's id plus one, so the third sprite leaves 3.
					if(spriteLayer[i2][j2] > 0)
					{
						System.out.println((new StringBuffer(String.valueOf(i2))).append(",").append(j2).append(":").append(spriteLayer[i2][j2]).toString());
						createMapSprite(spriteLayer[i2][j2], spriteCount, i2, j2);
						spriteLayer[i2][j2] = (byte)(spriteCount + 1);
						spriteCount = sprites.size();
					}
				}

			}
			
			// The player is created after all map sprites, so its id is the last index.
			createSprite(1, startY, startX);
			System.out.println((new StringBuffer("role Number : ")).append(roleCount).toString());
			System.out.println((new StringBuffer("roleIndex : ")).append(spriteCount).toString());
			scriptEngine.readScript(in);
			scriptEngine.map = this;
			in.readByte();
			int gateCount = in.readByte();
			System.out.println((new StringBuffer("gate num === : ")).append(gateCount).toString());
			// Each gate is exactly five UTF strings, matching the columns changeMap reads.
			gateData = new String[gateCount][5];
			for(int i3 = 0; i3 < gateCount; i3++)
			{
				for(int j3 = 0; j3 < gateData[i3].length; j3++)
					gateData[i3][j3] = in.readUTF();

			}

			System.out.println((new StringBuffer("loadmap free Memory 11 : ")).append(Runtime.getRuntime().freeMemory()).toString());
			// roleResources is read only by createMapSprite during this load, so it is dropped
			// afterwards.
			if(roleResources != null)
			{
				for(int k3 = 0; k3 < roleResources.length; k3++)
					roleResources[k3] = null;

				roleResources = null;
			}
			System.out.println((new StringBuffer("loadmap free Memory 22 : ")).append(Runtime.getRuntime().freeMemory()).toString());
			in.close();
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}

	/**
	 * Type 1 reuses the existing player or builds a GameScene. Types below 20 are monsters. Higher
	 * types are NPCs whose stage depends on their range.
	 */
	public final void createSprite(int type, int row, int col)
	{
		Actor actor = null;
		try
		{
			if(type == 1)
			{
				if(player == null)
				{
					actor = new GameScene();
					String label;
					currentRes = StageLoader.load(label = GameScene.getSpriteName(), label, false, ImageLoader.getInstance());
					actor.initAnimation(currentRes);
					player = (GameScene)actor;
				} else
				{
					actor = player;
				}
				// The player's name is one escaped string on map "03" and another elsewhere.
				if(getMapName().equals("03"))
					player.name = "\u53E4\u4EE3\u82F1\u96C4";
				else
					player.name = "\u5C0F\u4E0D\u70B9";
			} else
			if(type < 20)
			{
				actor = new Monster();
				StringBuffer stringbuffer;
				(stringbuffer = new StringBuffer("monster")).append(type - 2);
				currentRes = StageLoader.load(stringbuffer.toString(), stringbuffer.toString(), false, ImageLoader.getInstance());
				actor.initAnimation(currentRes);
			} else
			{
				actor = new Npc();
				if(type >= 20 && type <= 30)
				{
					// The variant suffix counts from the range start, so type 23 uses
					// spriteNames[14] plus "3".
					currentRes = StageLoader.load(GameData.spriteNames[14], (new StringBuffer(String.valueOf(GameData.spriteNames[14]))).append(type - 20).toString(), false, ImageLoader.getInstance());
				} else
				if(type >= 34 && type <= 40)
				{
					currentRes = StageLoader.load(GameData.spriteNames[31], (new StringBuffer(String.valueOf(GameData.spriteNames[31]))).append(type - 34).toString(), false, ImageLoader.getInstance());
				} else
				if(type == 41)
				{
					currentRes = StageLoader.load(GameData.spriteNames[32], (new StringBuffer(String.valueOf(GameData.spriteNames[32]))).append(type - 41).toString(), false, ImageLoader.getInstance());
				} else
				if(type >= 31 && type <= 33)
					currentRes = StageLoader.load(GameData.spriteNames[33], GameData.spriteNames[33], false, ImageLoader.getInstance());
				actor.initAnimation(currentRes);
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		// Actors stand at the horizontal centre and bottom edge of their tile. With 16-pixel
		// tiles, row 4 column 3 gives (56, 80).
		int x = col * tileWidth + (tileWidth >> 1);
		int y = (row + 1) * tileHeight;
		actor.homeX = x;
		actor.homeY = y;
		actor.setX(x);
		actor.setY(y);
		actor.setAnimType((byte)type);
		actor.init();
		actor.id = spriteCount;
		int nameIndex;
		// Name images are indexed by animType - 2, so types below 2, including the player, get
		// none.
		if((nameIndex = actor.animType - 2) >= 0 && nameIndex < Resources.nameImages.length)
		{
			actor.nameImage = Resources.nameImages[nameIndex];
			Resources.nameImageUsed[nameIndex] = true;
		}
		// sprites is null before the first loadMapData. In that case the actor is not stored, but
		// spriteCount still grows.
		if(sprites != null)
		{
			sprites.addElement(actor);
			System.out.println("create role reque =====");
			actor.reorderByY((byte)1, 1);
		}
		if(actor.poisoned)
			actor.spawnEffect(5, 0, actor.baseX, actor.baseY);
		spriteCount++;
	}

	/**
	 * role is the 1-based value from the sprite layer. Both roleTypes and roleResources are read
	 * at role - 1, so nothing is loaded from resources here.
	 */
	private void createMapSprite(int role, int id, int row, int col)
	{
		System.out.println((new StringBuffer(String.valueOf(roleTypes.length))).append("=== create map role ==== ").append(role).toString());
		byte type = roleTypes[role - 1];
		try
		{
			System.out.println((new StringBuffer("create map role ==== ")).append(type).toString());
			if(type == 1)
			{
				System.out.println((new StringBuffer("create map main role ==== ")).append(id).toString());
			}
			Actor actor;
			if(type < 20)
			{
				(actor = new Monster()).initAnimation(roleResources[role - 1]);
				// Types 13 to 15 on maps 02, 03, 06 and 09 are marked as bosses and reset
				// Actor.bossKilled.
				if((mapName.equals("02") || mapName.equals("03") || mapName.equals("06") || mapName.equals("09")) && (type == 13 || type == 14 || type == 15))
				{
					actor.isBoss = true;
					Actor.bossKilled = false;
				}
			} else
			{
				(actor = new Npc()).initAnimation(roleResources[role - 1]);
			}
			int x = col * tileWidth + (tileWidth >> 1);
			int y = (row + 1) * tileHeight;
			actor.homeX = x;
			actor.homeY = y;
			actor.setX(x);
			actor.setY(y);
			actor.setAnimType(roleTypes[role - 1]);
			actor.init();
			actor.id = id;
			scriptEngine.updateSpriteHidden(actor);
			// script_Sprite_Seq records each sprite's position in script_Sprite by type, so a
			// later sprite of the same type overwrites the entry.
			ScriptEngine.script_Sprite_Seq[roleTypes[role - 1]] = (byte)ScriptEngine.script_Sprite.size();
			ScriptEngine.script_Sprite.addElement(actor);
			int nameIndex;
			if((nameIndex = actor.animType - 2) >= 0 && nameIndex < Resources.nameImages.length)
			{
				actor.nameImage = Resources.nameImages[nameIndex];
				Resources.nameImageUsed[nameIndex] = true;
				System.out.println((new StringBuffer(String.valueOf(actor.animType))).append(" === name load ============ ").append(nameIndex).toString());
			}
			sprites.addElement(actor);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer("create spriteType :")).append(roleTypes[role - 1]).toString());
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * .bin layout: a role count byte, that many UTF role names, then an int count of roles whose
	 * stages are loaded. Each name becomes a type through spriteIdOf.
	 */
	private void loadRoles(String mapFile)
	{
		byte count = 0;
		Actor.setMap(this);
		InputStream input;
		if((input = getClass().getResourceAsStream((new StringBuffer("/")).append(mapFile).append(".bin").toString())) == null)
			return;
		DataInputStream in = new DataInputStream(input);
		try
		{
			roleNames = new String[count = in.readByte()];
			roleTypes = new byte[count];
			for(int i1 = 0; i1 < count; i1++)
			{
				roleNames[i1] = in.readUTF();
				roleTypes[i1] = spriteIdOf(roleNames[i1]);
				System.out.println((new StringBuffer("role === ")).append(roleTypes[i1]).append(" , ").append(roleNames[i1]).toString());
			}

			roleTypeCount = in.readInt();
			System.out.println((new StringBuffer(String.valueOf(count))).append(",role type num : ").append(roleTypeCount).toString());
			roleResources = new Stage[roleTypeCount];
			try
			{
				// NPC ranges use base names from GameData.spriteNames with the role name as the
				// variant. Types 31 to 33 share one fixed stage, type 1 gets none, and monsters
				// load a stage named after the role.
				for(int j1 = 0; j1 < roleTypeCount; j1++)
					if(roleTypes[j1] >= 20 && roleTypes[j1] <= 30)
						roleResources[j1] = StageLoader.load(GameData.spriteNames[14], roleNames[j1], false, ImageLoader.getInstance());
					else
					if(roleTypes[j1] >= 34 && roleTypes[j1] <= 40)
						roleResources[j1] = StageLoader.load(GameData.spriteNames[31], roleNames[j1], false, ImageLoader.getInstance());
					else
					if(roleTypes[j1] == 41)
						roleResources[j1] = StageLoader.load(GameData.spriteNames[32], roleNames[j1], false, ImageLoader.getInstance());
					else
					if(roleTypes[j1] >= 31 && roleTypes[j1] <= 33)
					{
						roleResources[j1] = StageLoader.load(GameData.spriteNames[33], GameData.spriteNames[33], false, ImageLoader.getInstance());
					} else
					if(roleTypes[j1] >= 42 && roleTypes[j1] <= 44)
					{
						roleResources[j1] = StageLoader.load(GameData.spriteNames[50], roleNames[j1], false, ImageLoader.getInstance());
					} else
					if(roleTypes[j1] != 1)
					{
						// some monsters need their magic effects preloaded
						if(roleTypes[j1] == 3)
							magicFlags[13] = true;
						else
						if(roleTypes[j1] == 11)
							magicFlags[14] = true;
						else
						if(roleTypes[j1] == 10)
							magicFlags[7] = true;
						else
						if(roleTypes[j1] == 13)
							magicFlags[5] = true;
						else
						if(roleTypes[j1] == 15)
						{
							magicFlags[16] = true;
							magicFlags[15] = true;
							effectLoaded[3] = true;
						} else
						if(roleTypes[j1] == 18)
							magicFlags[17] = true;
						roleResources[j1] = StageLoader.load(roleNames[j1], roleNames[j1], false, ImageLoader.getInstance());
					}

			}
			catch(Exception exception)
			{
				// Any failure ends the loop, leaving later roleResources entries null.
				System.out.println("load role err=======");
				exception.printStackTrace();
			}
			in.close();
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}

	/**
	 * Slots 0, 1, 2, 4 and 5 are always wanted, and loadRoles may add slot 3 later in the same
	 * step. effectSlots is created once, so wanted slots keep their loaded effects across maps.
	 */
	private void prepareEffects()
	{
		Effect.setWorld(this);
		effectLoaded = new boolean[10];
		if(effectSlots == null)
			effectSlots = new Effect[10];
		effectLoaded[0] = true;
		effectLoaded[1] = true;
		effectLoaded[2] = true;
		effectLoaded[4] = true;
		effectLoaded[5] = true;
		for(int i = 0; i < effectLoaded.length; i++)
			if(!effectLoaded[i])
				effectSlots[i] = null;

	}

	/**
	 * Loads only wanted slots that are still empty, by GameData.effectNames.
	 */
	private void loadEffects()
	{
		Effect.setWorld(this);
		for(int i = 0; i < effectLoaded.length; i++)
			if(effectLoaded[i] && effectSlots[i] == null)
				try
				{
					effectSlots[i] = new Effect(StageLoader.load(GameData.effectNames[i], GameData.effectNames[i], false, ImageLoader.getInstance()));
				}
				catch(Exception exception)
				{
					System.out.println("Error loading effect anu ");
					exception.printStackTrace();
				}

	}

	private static void loadDropItem()
	{
		try
		{
			ItemPickup.stage = StageLoader.load("box", "box", false, ImageLoader.getInstance());
		}
		catch(Exception exception)
		{
			System.out.println("Error loading dropItem anu ");
			exception.printStackTrace();
		}
	}

	/**
	 * Shortcut values of 1000 or more hold 1000 plus a skill id. 1008 gives id 8, which becomes a
	 * learned-skill index and then a magic id.
	 */
	public static void updateMagicFlags()
	{
		int i = 0;
		for(int j = 0; j < DialogManager.shortcutSlots.length; j++)
			if(DialogManager.shortcutSlots[j] >= 1000)
			{
				i = LearnedSkill.indexOf(DialogManager.shortcutSlots[j] % 1000);
				magicFlags[mapMagicId(i)] = true;
			}

	}

	private static void clearUnusedMagic()
	{
		for(int i = 0; i < magicFlags.length; i++)
			if(!magicFlags[i])
				magicEffects[i] = null;

	}

	/**
	 * Only flagged effects that are not yet loaded are loaded.
	 */
	private static void loadMagicEffects()
	{
		for(int i = 0; i < magicFlags.length; i++)
			if(magicFlags[i] && magicEffects[i] == null)
				loadMagicEffect(i);

	}

	/**
	 * Loads stage "magic" plus the mapped id, once. For example, skill index 17 maps to 6 and
	 * loads "magic6". A null stage is logged and still wrapped in an Effect.
	 */
	public static void loadMagicEffect(int skillIndex)
	{
		int magicId = mapMagicId(skillIndex);
		System.out.println((new StringBuffer("load magic effect ======== ")).append(magicId).toString());
		if(magicEffects[magicId] != null)
		{
			magicFlags[magicId] = true;
			return;
		}
		magicFlags[magicId] = true;
		StringBuffer stringbuffer;
		(stringbuffer = new StringBuffer()).append("magic");
		stringbuffer.append(magicId);
		try
		{
			Stage stage;
			if((stage = StageLoader.load(stringbuffer.toString(), stringbuffer.toString(), false, ImageLoader.getInstance())) == null)
				System.out.println((new StringBuffer("load effect is null == ")).append(magicId).toString());
			magicEffects[magicId] = new Effect(stage);
			return;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Frees the effect only when no other shortcut slot maps to the same magic id and no monster
	 * type on this map uses it.
	 */
	public static void releaseMagicEffect(int slot)
	{
		int magicId = mapMagicId(LearnedSkill.indexOf(DialogManager.shortcutSlots[slot] - 1000));
		int otherId = -1;
		boolean inUse = false;
		for(int l = DialogManager.shortcutSlots.length - 1; l >= 0; l--)
			if(l != slot && DialogManager.shortcutSlots[l] >= 1000)
			{
				otherId = mapMagicId(LearnedSkill.indexOf(DialogManager.shortcutSlots[l] % 1000));
				if(magicId == otherId)
				{
					inUse = true;
					break;
				}
			}

		if(!inUse)
		{
			for(int i1 = 0; i1 < roleTypeCount; i1++)
			{
				if(roleTypes[i1] == 3)
					otherId = 13;
				else
				if(roleTypes[i1] == 11)
					otherId = 14;
				else
				if(roleTypes[i1] == 10)
					otherId = 7;
				else
				if(roleTypes[i1] == 13)
					otherId = 5;
				else
				if(roleTypes[i1] == 15)
					otherId = 15;
				if(magicId == otherId)
				{
					inUse = true;
					break;
				}
			}

		}
		if(!inUse)
			disableMagic(magicId);
	}

	private static void disableMagic(int magicId)
	{
		magicFlags[magicId] = false;
		magicEffects[magicId] = null;
	}

	/**
	 * Indices 8, 9, 10, 16 and 17 share the effects 5, 6, 7, 12 and 6. Every other index maps to
	 * itself.
	 */
	private static int mapMagicId(int id)
	{
		if(id == 8)
			id = 5;
		else
		if(id == 9 || id == 17)
			id = 6;
		else
		if(id == 10)
			id = 7;
		else
		if(id == 16)
			id = 12;
		return id;
	}

	/**
	 * Linear lookup of the name in GameData.imageNames. An unknown name gives 0.
	 */
	private static byte spriteIdOf(String name)
	{
		byte id = 0;
		for(int i = 0; i < GameData.imageNames.length; i++)
			if(name.equals(GameData.imageNames[i]))
			{
				id = GameData.imageIds[i];
				break;
			}

		System.out.println((new StringBuffer("setSpriteID =============== ")).append(id).toString());
		return id;
	}

	/**
	 * Ignored while loading. For id 1, key code 10 toggles the minimap where allowed, loading it
	 * when shown and releasing it when hidden; otherwise a text is shown.
	 */
	public final void onKeyPressed(int id, int keyCode)
	{
		if(loading)
			return;
		if(id == 1)
		{
			player.onKeyPressed(keyCode);
			if(keyCode == 10)
				if(!hasMinimap)
				{
					scriptEngine.startText("\u82F1\u96C4\uFF0C\u8FD9\u91CC\u6CA1\u6CD5\u663E\u793A\u5C0F\u5730\u56FE\uFF01");
					return;
				} else
				{
					showMinimap = !showMinimap;
					if(!showMinimap)
					{
						minimap.release();
						return;
					} else
					{
						loadMinimap();
						return;
					}
				}
		} else
		{
			// Clears the sprite-layer cell under sprite id. A sprite at (56, 80) with 16-pixel
			// tiles clears row 5, column 3.
			spriteLayer[getRole(id).baseY / tileHeight][getRole(id).baseX / tileWidth] = 0;
			return;
		}
	}

	public static void onKeyReleased(int id, int keyCode)
	{
		if(id == 1)
			player.releaseKeyCode(keyCode);
	}

	public static int getViewX()
	{
		return viewX;
	}

	public static int getViewY()
	{
		return viewY;
	}

	public static byte getMapHeight()
	{
		return mapRows;
	}

	public static byte getMapWidth()
	{
		return mapCols;
	}

	public static byte getTileHeight()
	{
		return tileHeight;
	}

	public static byte getTileWidth()
	{
		return tileWidth;
	}

	/**
	 * updateMap uses up one count per call through toggleShake.
	 */
	public final void setShake(int frames)
	{
		shakeCount = (byte) frames;
	}

	/**
	 * Shifts the view 2 pixels on both axes, alternating direction. The first call after
	 * shakeToggle is false moves by -2.
	 */
	public final void toggleShake()
	{
		if(shakeToggle)
		{
			viewX += 2;
			viewY += 2;
			shakeToggle = false;
			return;
		} else
		{
			shakeToggle = true;
			viewX -= 2;
			viewY -= 2;
			return;
		}
	}

	/**
	 * Triggers run only when some exist and scriptEngine.flagScript is clear.
	 */
	private static void runScripts()
	{
		if(scriptEngine.triggerNum > 0 && !scriptEngine.flagScript)
			scriptEngine.runTriggers();
	}

	/**
	 * Moves the view without clamping. The next updateView overwrites it unless flagLock is set.
	 */
	public static void scrollView(int dx, int dy)
	{
		viewX += dx;
		viewY += dy;
	}

	/**
	 * One escaped name marks the message as a system message, drawn in red. Any other name is
	 * drawn in white.
	 */
	public static void showMessage(String name)
	{
		messageShown = true;
		if(messageIsSystem)
			messageIsSystem = false;
		if(name.equals("\u7CFB\u7EDF\u63D0\u793A"))
			messageIsSystem = true;
		messageText = name;
	}

	public static void hideMessage()
	{
		messageShown = false;
		messageText = null;
	}

	/**
	 * The bar is centred horizontally at y 300, and the text at y 303 is centred using
	 * GameData.font's width.
	 */
	private static void drawMessage(Graphics g)
	{
		if(messageShown)
		{
			g.drawImage(Resources.selectBar, (CANVAS_WIDTH - Resources.selectBarWidth) / 2, 300, Graphics.TOP | Graphics.LEFT);
			if(messageIsSystem)
				g.setColor(0xff0000);
			else
				g.setColor(0xffffff);
			g.drawString(messageText, (CANVAS_WIDTH - GameData.font.stringWidth(messageText)) / 2, 303, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The minimap window is 60x60 pixels at 2 pixels per tile, so it shows 30x30 tiles.
	 */
	private static final int MINIMAP_WIDTH = 60;
	private static final int MINIMAP_HEIGHT = 60;
	private static final int MINIMAP_TILE_SIZE = 2;
	private static final int MINIMAP_TOGGLE_X = 350;
	private static final int MINIMAP_TOGGLE_Y = 10;
	private static final int CANVAS_WIDTH = 360;
	private static final int CANVAS_HEIGHT = 360;
	/**
	 * The drop starts at speed 18 and is held at y 10.
	 */
	private static final int MINIMAP_INITIAL_SPEED = 18;
	private static final int MINIMAP_DROP_LIMIT = 10;
	private static final int MINIMAP_HALF = 30;
	private static int miniViewX;
	private static int miniViewY;
	/**
	 * Set by updateView and read by drawTiles.
	 */
	public int firstTileX;
	public int firstTileY;
	public int lastTileX;
	public int lastTileY;
	private MapLayer mapLayer;
	private MapLayer minimap;
	private ResourceLoader imageLoader;
	public static boolean showMinimap;
	private static boolean hasMinimap;
	/**
	 * 290 plus the 60-pixel width puts the right edge at 350, the same x the toggle icon is
	 * right-anchored at.
	 */
	private static int miniX = 290;
	private static int miniY = -MINIMAP_HEIGHT;
	private int minimapSpeed;
	/**
	 * 1 while dropping, 2 to snap into place, 0 when still.
	 */
	private byte minimapState;
	private static byte tileWidth;
	private static byte tileHeight;
	private static byte mapCols;
	private static byte mapRows;
	public static MapObject mapObjects[];
	private TileSet tileSets[];
	private static Stage currentRes;
	private Stage roleResources[];
	public static String roleNames[];
	public static byte roleTypes[];
	public static int roleTypeCount;
	public static int roleCount;
	/**
	 * Number of sprites created so far. It is also the id given to the next one.
	 */
	public static int spriteCount;
	public static int activeSprites[];
	public int spriteIndexList[];
	private int activeCount;
	public static GameScene player;
	public static Vector sprites;
	private static int viewX;
	private static int viewY;
	public static boolean menuOpen;
	public static ShopMenu menu;
	/**
	 * Grids indexed [row][col]. After loading, spriteLayer holds sprite id plus one (0 for empty),
	 * and tileLayer holds the values changeMap turns into gates.
	 */
	public byte terrainLayer[][];
	public byte foregroundLayer[][];
	public byte spriteLayer[][];
	public byte tileLayer[][];
	private String gateData[][];
	public static int currentMapIndex;
	private static String currentMapInfo;
	public static String mapName;
	public static String loadingSuffix;
	public static String musicId;
	private static int gateIndex;
	public static int startX;
	public static int startY;
	/**
	 * Set by changeMap and cleared at load step 6 or on a same-map move. It blocks onKeyPressed.
	 */
	public static boolean loading;
	public static boolean effectLoaded[];
	public static Effect effectSlots[];
	public static boolean showHudBar;
	public static int hudBarTimer;
	public static Actor hudActor;
	private static boolean flashActive;
	private static byte flashType;
	public static int flashTimer;
	private static int flashColor;
	public static ScriptEngine scriptEngine;
	public byte shakeCount;
	private boolean shakeToggle;
	/**
	 * Indexed by magic id. magicEffects is kept the same length.
	 */
	public static boolean magicFlags[] = new boolean[18];
	public static Effect magicEffects[] = new Effect[magicFlags.length];
	private static boolean messageShown;
	private static String messageText;
	private static boolean messageIsSystem;

}
