/*
 * Runs the in-game screens on a 360x360 canvas as a small state machine. targetState holds the
 * requested state and currentState the running one: state 41 updates and paints the map with its
 * HUD, state 12 is a tabbed pause menu of stat, equipment, bag, skill, task and option pages, and
 * state 13 is a list dialog over the map. leaveState must run before enterTargetState, because
 * enterTargetState makes the two equal and leaveState then does nothing; tick, paint, keyPressed
 * and keyReleased all dispatch on currentState. Menu pages stack Frame selectors by menuDepth, and
 * one static SpeechBubble overlays everything, with its key handling chosen by bubble type.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogManager {
    /**
     * Owning canvas; supplies the menu panel size, hint flags and popups.
     */
    public GameCanvas canvas;
    /**
     * Map created once in the constructor, then loaded, updated and drawn by the map state and
     * closed by shutdown.
     */
    public GameMap world;

    /**
     * State requested by key handlers, startState or setTargetState; it takes effect only when
     * enterTargetState runs.
     */
    public static int targetState;
    /**
     * State currently running; -1 means none, so tick, paint and key dispatch all fall to their
     * default do-nothing branch.
     */
    public static int currentState;
    /**
     * When true, map updates and map key handling stop; suspend sets it and resumeGame and
     * startState clear it.
     */
    public static boolean paused;
    /**
     * HUD and shortcut images by index; this class reads indices 0 to 4, 8, 9 and 16.
     */
    public static Image[] images;

    /**
     * Animation counter wrapped at 5000; drives the soft-key blink (mod 15) and the stat-arrow
     * frames (mod 3), and is reset when the game menu opens.
     */
    private static int frameTick;
    /**
     * Stamped with the current time when a save is loaded through dialog type 26.
     */
    public static long lastActionTime;

    /**
     * Row height of the task page, the font height plus 4 pixels.
     */
    private int rowHeight;
    /**
     * Row count handed to the page's first selector by layoutMenu.
     */
    private int itemCount;
    /**
     * Rows shown at once; layoutMenu sets it per page, and openEquipList and initMessageMenu reuse
     * it for their own lists.
     */
    private int visibleCount;
    /**
     * Tab count while the game menu is open, option count in the message menu.
     */
    public static int menuLength;
    /**
     * Tab selector; its 1-based selection maps through GameData.pageNumbers to pendingState.
     */
    private Frame tabCursor;
    /**
     * Selector stack of three levels: index 0 is the page list and menuDepth points at the level
     * that receives keys.
     */
    private Frame[] selectors;
    /**
     * Depth of the active selector in selectors; each overlay pushes one level and closing it pops
     * one.
     */
    private int menuDepth;

    /**
     * Index into selectorSlots for the item action popup.
     */
    private static byte SLOT_OPERA = 0;
    /**
     * Index into selectorSlots for the shortcut-slot picker.
     */
    private static byte SLOT_SHORTCUT = 1;
    /**
     * Index into selectorSlots for the equipment list opened from the item page.
     */
    private static byte SLOT_EQUIP_LIST = 2;
    /**
     * Records at which depth each overlay selector was pushed, so painters can find it even when
     * menuDepth has moved.
     */
    private byte[] selectorSlots = new byte[3];
    /**
     * Page currently laid out; -1 forces layoutMenu to rebuild on the next refresh, and painting
     * dispatches on this value.
     */
    private byte loadedState;
    /**
     * Page requested by the tab cursor; layoutMenu catches loadedState up to it.
     */
    private byte pendingState;
    /**
     * Row count of the bag and skill panels, counted in lines of GameData.lineHeight.
     */
    public byte visibleRows;
    /**
     * True while the equipment list is open on the item page; it also turns on the stat-difference
     * arrows in paintStats.
     */
    private boolean subListOpen;
    /**
     * True while the action popup is open; menu keys go to it before the page.
     */
    private boolean operaOpen;
    /**
     * Row of GameData.itemMenuOptionSets used by the action popup; taken from the selected item's
     * group or skill's menuGroup.
     */
    private byte menuGroup;
    /**
     * Number of options in the current action popup.
     */
    private byte operaCount;
    /**
     * Index into Item.itemList or LearnedSkill.learnedSkills of the row under the cursor, or a
     * quest's typeIndex on the task page; -1 while a drop or shortcut pick has just started.
     */
    private int selectedIndex;
    /**
     * True while a drop is waiting for confirmation in the dialog.
     */
    private boolean confirmingDrop;
    /**
     * True while the shortcut-slot picker dialog has the keys.
     */
    private boolean pickingShortcut;
    /**
     * Four shortcut slots: 0 is empty, values below 1000 are item ids and values from 1000 up hold
     * skill ids.
     */
    public static int[] shortcutSlots = new int[4];
    /**
     * Item objects parallel to shortcutSlots, read to draw the stack count on a slot.
     */
    public static Item[] shortcutItems;
    /**
     * True while the speech bubble owns menu keys; updateDialog drops the bubble once this turns
     * false.
     */
    public static boolean dialogOpen;
    /**
     * The one active speech bubble; openDialog replaces it and closeDialog or updateDialog clears
     * it.
     */
    public static SpeechBubble dialog;
    /**
     * Ticks since the current bubble was opened; openDialog resets it to 0.
     */
    public static int dialogTicks;
    /**
     * Map key input is forwarded to the world only while this is true; suspend clears it.
     */
    public static boolean menuActive;
    /**
     * Player sprite held while the game menu is open; closeGameMenu sets it back to null.
     */
    public static GameScene player;
    /**
     * Facing saved on menu entry and restored on exit, since the menu turns the sprite for its
     * preview.
     */
    public byte savedFacing;
    /**
     * Map position saved on menu entry, because the menu moves the sprite to its preview spot.
     */
    public int savedX;
    public int savedY;
    /**
     * Equipment under the cursor in the equipment list, recomputed on every paint of that list.
     */
    private Equipment selectedEquipment;
    /**
     * Maps a stat row to an index in an equipment's payload; a negative entry means that row has
     * no stat.
     */
    private byte[] statSlotMap;
    /**
     * True after a free point has been spent and before the change is kept or reverted.
     */
    private boolean attrEditing;
    /**
     * Snapshot of player.stats[13] to stats[16] taken before the first point is spent.
     */
    private int[] savedAttrs;

    /**
     * Starts with no state running and no page loaded, and requests state 41 so the first
     * enterTargetState resumes the map.
     */
    public DialogManager(GameCanvas owner) {
        canvas = owner;
        world = new GameMap();
        currentState = -1;
        loadedState = -1;
        setTargetState(41);
    }

    /**
     * Closes the loaded map, then clears the actor map.
     */
    public final void shutdown() {
        if (world != null) {
            world.closeMap();
        }
        Actor.clearMap();
    }

    private static void setTargetState(int newState) {
        targetState = newState;
    }

    /**
     * Runs teardown for the state being left; only states 12 and 13 have any, and a matching
     * target means nothing changes.
     */
    public final void leaveState() {
        if (targetState == currentState) {
            return;
        }

        switch (currentState) {
            case 12:
                closeGameMenu();
                return;
            case 13:
                exitMessageMenu();
                break;
            case 41:
                break;
            default: {
                return;
            }
        }
    }

    /**
     * Runs setup for targetState and marks it current; setup happens before currentState is
     * updated so it can still see the old value.
     */
    public final void enterTargetState() {
        if (targetState == currentState) {
            return;
        }

        switch (targetState) {
            case 12:
                initGameMenu();
                break;
            case 13:
                initMessageMenu();
                break;
            case 41:
                resumeGame();
        }

        currentState = targetState;
    }

    /**
     * Advances one frame; only the game menu and the map do work per tick.
     */
    public final void tick() {
        frameTick++;
        // Wraps the counter before it grows large; the blink and arrow phases jump once at the
        // wrap.
        if (frameTick > 5000) {
            frameTick = 0;
        }
        switch (currentState) {
            case 12:
                refresh();
                break;
            case 41:
                tickMap();
                break;
            default: {
                return;
            }
        }
    }

    /**
     * Paints the running state; state 13 paints the map underneath its dialog.
     */
    public final void paint(Graphics g) {
        try {
            switch (currentState) {
                case 12:
                    paintGameMenu(g);
                    return;
                case 13:
                    paintMap(g);
                    break;
                case 41:
                    paintMap(g);
                    return;
                default: {
                    return;
                }
            }

        } catch (Exception e) {
            System.out.println((new StringBuffer("game paint err : ")).append(currentState).toString());
            e.printStackTrace();
        }
    }

    /**
     * Sends a key to the handler of the running state; other states ignore keys.
     */
    public final void keyPressed(int code) {
        switch (currentState) {
            case 12:
                handleMenuKey(code);
                return;
            case 13:
                handleConfirmKey(code);
                break;
            case 41:
                handleMapKey(code);
                return;
            default: {
                return;
            }
        }
    }

    /**
     * Only the map state reacts to key releases.
     */
    public final void keyReleased(int code) {
        switch (currentState) {
            case 41:
                handleMapKeyRelease(code);
                break;
            default: {
                return;
            }
        }
    }

    /**
     * Setup for state 41: clears hints, unpauses and re-enables map input.
     */
    private void resumeGame() {
        canvas.clearHints();
        paused = false;
        menuActive = true;
    }

    /**
     * Builds the map resource name from GameMap.mapName; for example mapName "03" loads "map03".
     */
    public final void loadMap() {
        world.loadMap((new StringBuffer("map")).append(GameMap.mapName).toString());
    }

    /**
     * Updates the world unless paused.
     */
    private void tickMap() {
        if (paused) {
            return;
        } else {
            world.updateMap();
            return;
        }
    }

    /**
     * Clears the whole screen to black, draws the world, then the HUD unless the script's scene
     * effect is of type 6.
     */
    private void paintMap(Graphics g) {
        g.setClip(0, 0, 360, 360);
        g.setColor(0);
        g.fillRect(0, 0, 360, 360);
        world.drawMap(g);
        if (GameMap.scriptEngine.sceneEffect != null && GameMap.scriptEngine.sceneEffect.type == 6) {
            return;
        }

        paintHud(g);
    }

    /**
     * Draws the bottom 40-pixel strip: two HUD background tiles, the exp bar, the shortcut boxes,
     * two gauges and the soft keys.
     */
    private void paintHud(Graphics g) {
        g.setClip(0, 320, 360, 40);
        g.drawImage(images[0], 0, GameData.hudY, 0);
        g.drawImage(images[0], GameData.hudX, GameData.hudY, 0);
        g.drawImage(images[2], GameData.progressX, GameData.progressY, 0);
        // Exp bar length out of 90 pixels, using integer division; exp 50 against stats[12] of 200
        // gives 22 pixels.
        int expWidth = (GameMap.player.exp * 90) / GameMap.player.stats[12];
        g.setColor(GameData.colors[5]);
        g.drawLine(GameData.progressX + 3, GameData.progressY + 2, GameData.progressX + 3 + expWidth, GameData.progressY + 2);
        // Draws each choice box, its shortcut icon and its number digit, stepping by the box
        // width.
        for (int i = 0; i < GameData.choiceCount; i++) {
            int x = GameData.choiceX + GameData.panelSizes[1][0] * i;
            g.drawImage(images[1], x, GameData.choiceY, 0);
            paintShortcutIcon(g, x, GameData.choiceY, i);
            // The digit for slot i is cut from images[16] at column i and pinned to the box's
            // right edge.
            g.drawRegion(images[16], i * GameData.digitSize[0], 0, GameData.digitSize[0], GameData.digitSize[1], 0, x + GameData.panelSizes[1][0] - GameData.digitSize[0], GameData.choiceY, 0);
        }

        // The clip shows only the bottom hpHeight rows of the gauge's left half, so it fills from
        // the bottom; a gauge 40 high with 30 of 120 health gives 10 rows starting 30 rows down.
        int hpHeight = (GameData.panelSizes[3][1] * GameMap.getPlayerHealth()) / GameMap.getPlayerMaxHealth();
        g.setClip(GameData.leftGaugeX, GameData.gaugeY + (GameData.panelSizes[3][1] - hpHeight), GameData.panelSizes[3][0] >> 1, hpHeight);
        g.drawImage(images[3], GameData.leftGaugeX, GameData.gaugeY, 0);
        // Same fill for mana on the right gauge.
        int mpHeight = (GameData.panelSizes[3][1] * GameMap.getPlayerMana()) / GameMap.getPlayerMaxMana();
        g.setClip(GameData.rightGaugeX, GameData.gaugeY + (GameData.panelSizes[3][1] - mpHeight), GameData.panelSizes[3][0] >> 1, mpHeight);
        // The image is shifted left by half its width so its right half lands inside the right
        // gauge clip.
        g.drawImage(images[3], GameData.rightGaugeX - (GameData.panelSizes[3][0] >> 1), GameData.gaugeY, 0);
        // With stats[13] above zero the left soft key blinks: frames 0 to 6 of every 15 show frame
        // 1 and frames 7 to 14 show frame 2.
        if (GameMap.player.stats[13] > 0) {
            if (frameTick % 15 < 7) {
                paintSoftKey(g, 1);
            } else {
                paintSoftKey(g, 2);
            }
        } else {
            paintSoftKey(g, 0);
        }
        paintSoftKey(g, 3);
    }

    /**
     * images[4] is a strip of soft-key frames each one panel wide; shifting the image left by
     * index widths puts that frame under the clip. Indices below 3 go to the left corner and 3 to
     * the right.
     */
    private static void paintSoftKey(Graphics g, int index) {
        int oy = 360 - GameData.panelSizes[4][1];
        int ox;
        if (index < 3) {
            ox = 0;
        } else {
            ox = 360 - GameData.panelSizes[4][0];
        }
        g.setClip(ox, oy, GameData.panelSizes[4][0], GameData.panelSizes[4][1]);
        g.drawImage(images[4], ox - GameData.panelSizes[4][0] * index, oy, 0);
    }

    /**
     * Priority order: a script dialog, then a script prompt, then the map menu and world, but only
     * while the script waits for talk or no script runs.
     */
    private void handleMapKey(int keyCode) {
        if (paused) {
            return;
        }
        if (GameMap.scriptEngine.dialog != null) {
            GameMap.scriptEngine.dialog.onKey(keyCode);
            return;
        }
        if (GameMap.scriptEngine.prompt != null) {
            GameMap.scriptEngine.prompt.onAction(keyCode);
            return;
        }
        if (GameMap.scriptEngine.waitTalk || !GameMap.scriptEngine.flagScript) {
            if (GameMap.menuOpen) {
                GameMap.menu.onKey(keyCode);
                return;
            }
            if (menuActive) {
                if (dialogOpen) {
                    // With a bubble open the key still reaches the world, but the menu hotkeys
                    // below are skipped.
                    System.out.println("controlMainSprite dialog =================");
                    world.onKeyPressed(1, keyCode);
                    return;
                } else {
                    world.onKeyPressed(1, keyCode);
                }
            }
            // Menu hotkeys are off on map "03" and when the player's aiMode is neither 0 nor 1;
            // key 7 requests the game menu and key 3 the message menu.
            if (!(GameMap.mapName.equals("03") || GameMap.player.aiMode != 0 && GameMap.player.aiMode != 1)) {
                if (keyCode == 7) {
                    targetState = 12;
                } else if (keyCode == 3) {
                    targetState = 13;
                }
            }
        }
    }

    /**
     * Resets the player's held keys whenever a script, dialog, prompt or map menu owns input, so
     * movement stops instead of sticking; code -100 passes the script check.
     */
    private void handleMapKeyRelease(int keyCode) {
        if (paused) {
            return;
        }
        if (keyCode != -100 && !GameMap.scriptEngine.waitTalk && GameMap.scriptEngine.flagScript) {
            GameMap.player.resetKeys();
            return;
        }
        if (GameMap.scriptEngine.dialog != null) {
            GameMap.player.resetKeys();
            return;
        }
        if (GameMap.scriptEngine.prompt != null) {
            GameMap.player.resetKeys();
            return;
        }
        if (GameMap.menuOpen) {
            GameMap.player.resetKeys();
            return;
        }
        // Releases reach the world only while map input is enabled.
        if (menuActive) {
            GameMap.onKeyReleased(1, keyCode);
        }
    }

    /**
     * Leaves a menu for newState, unpausing and re-enabling map input at once.
     */
    private void startState(int newState) {
        canvas.clearHints();
        paused = false;
        targetState = newState;
        menuActive = true;
    }

    /**
     * Freezes the map for a menu: pauses updates, sets sound state 0, stops the player and blocks
     * map input.
     */
    private static void suspend() {
        paused = true;
        GameCanvas.soundState = 0;
        GameMap.stopPlayer();
        menuActive = false;
    }

    /**
     * Setup for state 12. Saves the player's facing and position, then moves the sprite to a spot
     * on the menu grid offset by the view, so the map-space sprite draws inside the panel.
     */
    private void initGameMenu() {
        System.out.println("init game menu===========");
        suspend();
        canvas.clearHints();
        frameTick = 0;
        canvas.slotWidth = 360;
        canvas.slotHeight = 360;
        // Page 1 is requested; loadedState is -1 here, so the next refresh lays it out.
        pendingState = 1;
        menuLength = GameStrings.menuTabs.length;
        tabCursor = new Frame(0, menuLength, menuLength, true);
        // A fresh stack; three levels cover the page list plus two overlays.
        selectors = new Frame[3];
        player = GameMap.player;
        savedFacing = player.getFacing();
        savedX = player.baseX;
        savedY = player.baseY;
        player.setAction(0, (byte) 0);
        player.setX(GameData.gridX + 118 + GameMap.getViewX());
        player.setY(GameData.gridY + 82 + GameMap.getViewY());
    }

    /**
     * Called from refresh on every menu tick, but rebuilds only when the tab selection changed the
     * page. It sets row counts, resets the selector stack to the page list and loads or drops the
     * stateui images the page needs.
     */
    private void layoutMenu() {
        if (loadedState == pendingState) {
            return;
        }

        subListOpen = false;
        switch (pendingState) {
            case 1:
                // GAMEMENU_MAIN
                player.setAction(0, (byte) 0);
                itemCount = 3;
                visibleCount = 3;
                break;
            case 2:
                // GAMEMENU_ITEM
                visibleCount = (byte) ((96) / GameData.lineHeight);
                if (visibleCount > 6) {
                    visibleCount = 6;
                }
                itemCount = 6;
                break;
            case 3:
                // GAMEMENU_BAG
                visibleRows = (byte) ((145) / GameData.lineHeight);
                itemCount = Item.itemList.size();
                visibleCount = visibleRows - 1;
                break;
            case 4:
                // GAMEMENU_SKILL
                visibleRows = (byte) ((140) / GameData.lineHeight);
                itemCount = LearnedSkill.learnedSkills.size();
                System.out.println((new StringBuffer("GAMEMENU_SKILL length ======== ")).append(itemCount).toString());
                visibleCount = visibleRows;
                break;
            case 5: {
                // GAMEMENU_TASK
                rowHeight = GameData.fontHeight + 4;
                // Only quests with a nonzero state are listed, matching paintTaskMenu's filter.
                int count = 0;
                for (int i = Quest.quests.size() - 1; i >= 0; i--) {
                    if (((Quest) Quest.quests.elementAt(i)).state != 0) {
                        count++;
                    }
                }
                itemCount = count;

                visibleCount = GameData.gridInnerHeight / rowHeight;
                break;
            }
            case 6:
                // GAMEMENU_OPTION
                itemCount = GameStrings.pauseMenuItems.length;
                visibleCount = itemCount;
                break;
        }
        // The page list always starts at depth 0; any open overlay is discarded with the old stack
        // level.
        selectors[0] = new Frame(0, itemCount, visibleCount, true);
        menuDepth = 0;
        // Row pendingState-1 of GameData.panelFlags says which of the 15 image slots this page
        // uses; needed ones are loaded once by name, such as "stateui6", and others are released.
        for (int i = 0; i < 15; i++) {
            if (GameData.panelFlags[pendingState - 1][i]) {
                if (Resources.stateImages[i] == null) {
                    Resources.stateImages[i] = GameCanvas.resourceLoader.loadImage((new StringBuffer("stateui")).append(i).toString());
                }
            } else {
                Resources.stateImages[i] = null;
            }
        }
        // Recorded last so the early return skips work until the tab changes again.
        loadedState = pendingState;
    }

    /**
     * Pushes a non-wrapping selector sized to the option set for menuGroup and records its depth
     * for painting.
     */
    private void openOperaMenu() {
        operaOpen = true;
        System.out.println((new StringBuffer("initOperaMenu : ")).append(operaCount).toString());
        operaCount = (byte) GameData.itemMenuOptionSets[menuGroup].length;
        menuDepth++;
        selectors[menuDepth] = new Frame(0, operaCount, operaCount, false);
        selectorSlots[SLOT_OPERA] = (byte) menuDepth;
    }

    /**
     * Pops the popup's selector level.
     */
    private void closeOperaMenu() {
        operaOpen = false;
        menuDepth--;
    }

    /**
     * Called by the list painters for the row under the cursor, so the selection follows the
     * cursor one paint behind each key.
     */
    private void setSelection(byte group, int idx) {
        menuGroup = group;
        selectedIndex = idx;
    }

    /**
     * Shrinks a selector after its row is removed, clamping selected and pulling the window up.
     * With count 5, selected 5, top 3 and visible 3 the result is count 4, selected 4 and top 2;
     * an emptied list keeps selected at 1.
     */
    public static void removeRow(Frame sel) {
        sel.count--;
        if (sel.selected > sel.count) {
            sel.selected = sel.count;
            if (sel.selected <= 0) {
                sel.selected = 1;
            }
        }
        if (sel.count - (sel.top - 1) < sel.visible && sel.top > 1) {
            sel.top--;
        }
    }

    /**
     * Empties every shortcut slot holding itemId; shortcutItems is left as it is.
     */
    public static void clearShortcut(int itemId) {
        for (int i = shortcutSlots.length - 1; i >= 0; i--) {
            if (itemId == shortcutSlots[i]) {
                shortcutSlots[i] = 0;
            }
        }
    }

    /**
     * Spends one free point on the selected row: 1 strength, 2 agility, 3 spirit. The first spend
     * snapshots the stats so they can be reverted.
     */
    private void addAttrPoint() {
        if (player.getFreePoints() <= 0) {
            return;
        }

        beginAttrEdit();
        switch (selectors[menuDepth].selected) {
            case 1:
                player.addStrength(1);
                break;
            case 2:
                player.addAgility(1);
                break;
            case 3:
                player.addSpirit(1);
                break;
        }
        player.addFreePoints(-1);
    }

    /**
     * Teardown for state 12: restores sound state 2, frees page images, puts the player back where
     * it was and drops the selectors. loadedState -1 makes the next menu open lay out again.
     */
    private void closeGameMenu() {
        System.out.println("close game menu =====");
        GameCanvas.soundState = 2;
        clearStateImages();
        loadedState = -1;
        player.setAction(0, savedFacing);
        player.knockbackDir = savedFacing;
        player.setX(savedX);
        player.setY(savedY);
        player = null;
        selectors = null;
        tabCursor = null;
    }

    private static void clearStateImages() {
        for (int i = 0; i < 15; i++) {
            Resources.stateImages[i] = null;
        }
    }

    /**
     * Sets hint flags 1 and 2 each tick, then lets layoutMenu catch up with any tab change.
     */
    private void refresh() {
        canvas.setHintFlag(1);
        canvas.setHintFlag(2);
        layoutMenu();
    }

    /**
     * Draws the panel, tabs and the laid-out page, with the action popup on top; it follows
     * loadedState, so a new tab appears after the next refresh.
     */
    private void paintGameMenu(Graphics g) {
        GameCanvas.drawTiledPanel(g, Resources.dialogImages[0], 0, 0, canvas.slotWidth, canvas.slotHeight);
        paintTabs(g);
        switch (loadedState) {
            case 1:
                paintMainMenu(g);
                break;
            case 2:
                paintItemMenu(g);
                break;
            case 3:
                paintBagMenu(g);
                break;
            case 4:
                paintSkillList(g);
                break;
            case 5:
                paintTaskMenu(g);
                break;
            case 6:
                paintOptionList(g);
                break;
        }
        if (operaOpen) {
            paintOperaMenu(g);
        }
    }

    /**
     * Replaces any current bubble and restarts its tick count.
     */
    public static void openDialog(byte type, String text, int x, int y, int w, int h, int mode) {
        dialogOpen = true;
        dialogTicks = 0;
        dialog = new SpeechBubble(type, text, x, y, w, h, mode);
    }

    /**
     * Type 23 cannot be closed here. A non-instant close resets and drops the bubble at once; an
     * instant close calls dismiss and leaves it in place, and updateDialog drops it once
     * dialogOpen is false.
     */
    public static void closeDialog(boolean instant) {
        if (dialog == null) {
            return;
        }

        if (dialog.type == 23) {
            return;
        }

        if (!instant) {
            dialog.reset();
            dialog = null;
            dialogOpen = false;
            return;
        } else {
            dialog.dismiss(instant);
            return;
        }
    }

    /**
     * Keys 2 and 8 page the bubble first; the key is then handled by the drop confirm, the
     * shortcut picker or the bubble type, in that order.
     */
    public final void handleDialogKey(int keyCode) {
        if (keyCode == 2) {
            dialog.prevPage();
        } else if (keyCode == 8) {
            dialog.nextPage();
        }
        if (confirmingDrop) {
            if (keyCode == 7) {
                // selectedIndex is -1 right after a drop starts and the next menu paint sets it
                // again through setSelection, so a confirm before any paint does nothing.
                if (selectedIndex != -1) {
                    Item item;
                    // Item id 0 cannot be dropped while script trigger 0 is below 5; a type 31
                    // bubble is shown and the popup closes.
                    if ((item = (Item) Item.itemList.elementAt(selectedIndex)).itemId == 0) {
                        if (GameMap.scriptEngine.getTriggerState((byte) 0) < 5) {
                            openDialog((byte) 31, null, 100, 155, 160, 50, 0);
                            confirmingDrop = false;
                            closeOperaMenu();
                            return;
                        }
                    }
                    // Group 3 marks equipped gear, so it is taken off before removal.
                    if (item.group == 3) {
                        player.unequip((Equipment) item);
                    }
                    Item.removeAt(selectedIndex);
                    // On the item page the equipment list shrinks; otherwise, on the bag page,
                    // shortcuts to the item are cleared and the page list shrinks.
                    if (loadedState == 2) {
                        removeRow(selectors[selectorSlots[SLOT_EQUIP_LIST]]);
                    } else {
                        clearShortcut(item.itemId);
                        removeRow(selectors[0]);
                    }
                    confirmingDrop = false;
                    closeOperaMenu();
                    dialogOpen = false;
                    return;
                }
            } else if (keyCode == 3) {
                confirmingDrop = false;
                return;
            }
        } else if (pickingShortcut) {
            // Keys 4 and 6 move between the four shortcut slots.
            if (keyCode == 4) {
                selectors[menuDepth].handleKey(keyCode);
                return;
            } else if (keyCode == 6) {
                selectors[menuDepth].handleKey(keyCode);
                return;
            } else if (keyCode == 7) {
                if (selectedIndex != -1) {
                    // Skills are stored as 1000 plus skillId, so skill 7 becomes 1007. The old
                    // slot's magic effect is released and the new skill's loaded only when the
                    // slot's contents change.
                    if (loadedState == 4) {
                        LearnedSkill skill = (LearnedSkill) LearnedSkill.learnedSkills.elementAt(selectedIndex);
                        if (shortcutSlots[selectors[menuDepth].selected - 1] != 1000 + skill.skillId) {
                            if (shortcutSlots[selectors[menuDepth].selected - 1] != 0) {
                                GameMap.releaseMagicEffect(selectors[menuDepth].selected - 1);
                            }
                            GameMap.loadMagicEffect(LearnedSkill.indexOf(skill.skillId));
                        }
                        shortcutSlots[selectors[menuDepth].selected - 1] = 1000 + skill.skillId;
                        return;
                    } else {
                        // Items store both the id and the object so the slot can show the stack
                        // count.
                        Item item = (Item) Item.itemList.elementAt(selectedIndex);
                        shortcutSlots[selectors[menuDepth].selected - 1] = item.itemId;
                        shortcutItems[selectors[menuDepth].selected - 1] = item;
                        return;
                    }
                }
            } else if (keyCode == 3) {
                menuDepth--;
                pickingShortcut = false;
                return;
            }
        } else if (dialog.type != 2) {
            // Type 20 asks to return to the title; key 7 confirms.
            if (dialog.type == 20) {
                if (keyCode == 7) {
                    returnToTitle();
                    return;
                }
            } else if (dialog.type == 22) {
                if (keyCode == 7) {
                    // Unless Resources.mapFlag or GameCanvas.unlockedE is set, a type 39 bubble is
                    // shown instead of saving; otherwise the type 23 bubble appears and everything
                    // is persisted.
                    if (!Resources.mapFlag && !GameCanvas.unlockedE) {
                        openDialog((byte) 39, "\u975e\u5b89\u5168\u533a\u65e0\u6cd5\u5b58\u6863\uff0c\u662f\u5426\u5f00\u542f\u5373\u65f6\u5b58\u6863\u529f\u80fd\uff1f", 90, 140, 180, 80, 0);
                        return;
                    }
                    openDialog((byte) 23, null, 100, 155, 160, 50, 0);
                    GameCanvas.persistAll();
                    return;
                }
            } else if (dialog.type == 26) {
                if (keyCode == 7) {
                    // GameCanvas.selectedIndex is 1-based here, so it is reduced by one to get the
                    // slot.
                    GameCanvas.setSaveSlot(GameCanvas.selectedIndex - 1);
                    lastActionTime = System.currentTimeMillis();
                    GameCanvas.loadGame(GameCanvas.getSaveSlot());
                    GameCanvas.setScene(11);
                    return;
                }
            } else if (dialog.type == 27) {
                if (keyCode == 7) {
                    GameCanvas.setSaveSlot(GameCanvas.selectedIndex - 1);
                    GameCanvas.newSaveSlot(GameCanvas.getSaveSlot());
                    GameCanvas.setScene(17);
                    return;
                }
            } else if (dialog.type == 3
                    || dialog.type == 29
                    || dialog.type == 30
                    || dialog.type == 31) {
                closeDialog(true);
                return;
            } else if (dialog.type == 33) {
                if (keyCode == 7) {
                    // Key 7 uses the travel item, removes it once its count reaches 0, and travels
                    // to the map chosen by the option list; other keys move that list.
                    int mapIndex = getDialogSelection();
                    Item item;
                    if (Item.use(item = (Item) Item.itemList.elementAt(selectedIndex)) && item.count <= 0) {
                        clearShortcut(item.itemId);
                        Item.removeAt(selectedIndex);
                        removeRow(selectors[0]);
                    }
                    GameMap.mapName = GameStrings.mapData[mapIndex][0];
                    GameMap.scriptEngine.travelTo(GameMap.mapName, GameStrings.mapCoordinates[mapIndex][0], GameStrings.mapCoordinates[mapIndex][1]);
                    return;
                }
                dialog.options.handleKey(keyCode);
                return;
            } else if (dialog.type == 34) {
                // Type 34 asks whether to keep spent points: key 7 keeps them, key 3 restores the
                // snapshot.
                if (keyCode == 7) {
                    closeDialog(false);
                    keepAttrEdit();
                    return;
                }
                if (keyCode == 3) {
                    revertAttrEdit();
                    return;
                }
            } else if (dialog.type == 39) {
                // Key 7 sets chapter 6 before closing; key 3 just closes.
                if (keyCode == 7) {
                    GameCanvas.setChapter(6);
                    closeDialog(false);
                    return;
                } else if (keyCode == 3) {
                    closeDialog(false);
                    return;
                }
            } else if (dialog.type == 40
                    || dialog.type == 41
                    || dialog.type == 42) {
                // Types 40 to 42 close instantly on key 7 or 3.
                if (keyCode == 7 || keyCode == 3) {
                    closeDialog(true);
                    return;
                }
            }
        }
    }

    /**
     * Turns the travel option (1, 2 or 3) into a row of GameStrings.mapData and mapCoordinates: 5,
     * 8 or 11, or 0 for any other selection.
     */
    public static int getDialogSelection() {
        int index = 0;
        switch (dialog.options.selected) {
            case 1:
                index = 5;
                break;
            case 2:
                index = 8;
                break;
            case 3:
                index = 11;
                break;
        }
        return index;
    }

    /**
     * Closes the bubble, clears the player and all static item, skill, credit, quest, script,
     * shortcut and buff data, then switches to scene -4.
     */
    private static void returnToTitle() {
        closeDialog(false);
        GameMap.player.resetKeys();
        GameMap.player = null;
        Item.clearAll();
        LearnedSkill.clearAll();
        CreditsScroller.clear();
        Quest.clearAll();
        GameMap.scriptEngine.resetTriggers();
        GameMap.scriptEngine.clearAll();
        shortcutItems = null;
        Buff.clearAll();
        GameCanvas.gameStarted = false;
        GameCanvas.setScene(-4);
    }

    /**
     * Advances the bubble once per call. A type 23 bubble turns into type 24 after 10 ticks, and
     * since openDialog resets the count, type 24 then closes itself 25 ticks later.
     */
    public static void updateDialog() {
        if (dialog == null) {
            return;
        }

        dialogTicks++;
        if (dialog.type == 23) {
            if (dialogTicks == 10) {
                openDialog((byte) 24, null, 110, 160, 140, 40, 0);
            }
        } else if (dialog.type == 24) {
            if (dialogTicks == 25) {
                closeDialog(true);
            }
        }
        dialog.tick();
        // Drops the bubble after its tick if it was closed.
        if (!dialogOpen) {
            dialog = null;
        }
    }

    /**
     * Prints a message and draws nothing when no bubble exists.
     */
    public static void paintDialog(Graphics g) {
        if (dialog == null) {
            System.out.println("dlg is null ================ ");
            return;
        } else {
            dialog.paint(g);
            return;
        }
    }

    /**
     * Draws the border, then each tab from stateImages[6]: rows 0 to menuLength-1 hold selected
     * tab frames and the next menuLength rows unselected ones, so with 6 tabs an unselected tab 2
     * uses row 8.
     */
    private void paintTabs(Graphics g) {
        paintBackground(g);
        for (int i = 0; i < menuLength; i++) {
            if (i == tabCursor.selected - 1) {
                g.drawRegion(Resources.stateImages[6], 0, i * GameData.tabSize[1], GameData.tabSize[0], GameData.tabSize[1], 0, GameData.gridX + GameData.pointerSize[0] + i * GameData.tabSize[0],
                        GameData.gridY + GameData.pointerSize[1], 0);
            } else {
                g.drawRegion(Resources.stateImages[6], 0, (menuLength + i) * GameData.tabSize[1], GameData.tabSize[0], GameData.tabSize[1], 0, GameData.gridX + GameData.pointerSize[0]
                        + i * GameData.tabSize[0], GameData.gridY + GameData.pointerSize[1], 0);
            }
        }

    }

    /**
     * Tiles the menu frame from stateImages[0] frames: 0 to 2 across the top row, 5 to 7 on row
     * 11, 3 and 4 for the edges on even rows 2 to 10, and frame 6 to fill inside.
     */
    public static void paintBackground(Graphics g) {
        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 11; j++) {
                if (i == 0) {
                    if (j == 0) {
                        g.drawRegion(Resources.stateImages[0], 0 * GameData.gridCellSize[0], 0, GameData.gridCellSize[0], GameData.gridCellSize[1], 0, GameData.gridX, GameData.gridY, 0);
                    } else if (j == 10) {
                        g.drawRegion(Resources.stateImages[0], 2 * GameData.gridCellSize[0], 0, GameData.gridCellSize[0], GameData.gridCellSize[1], 0, GameData.gridX + j * GameData.gridCellSize[0], GameData.gridY, 0);
                    } else {
                        g.drawRegion(Resources.stateImages[0], 1 * GameData.gridCellSize[0], 0, GameData.gridCellSize[0], GameData.gridCellSize[1], 0, GameData.gridX + j * GameData.gridCellSize[0], GameData.gridY, 0);
                    }
                } else if (i == 11) {
                    if (j == 0) {
                        g.drawRegion(Resources.stateImages[0], 5 * GameData.gridCellSize[0], 0, GameData.gridCellSize[0], GameData.gridCellSize[1], 0, GameData.gridX, GameData.gridY + i * GameData.gridCellSize[0], 0);
                    } else if (j == 10) {
                        g.drawRegion(Resources.stateImages[0], 7 * GameData.gridCellSize[0], 0, GameData.gridCellSize[0], GameData.gridCellSize[1], 0, GameData.gridX + j * GameData.gridCellSize[0], GameData.gridY
                                + i * GameData.gridCellSize[0], 0);
                    } else {
                        g.drawRegion(Resources.stateImages[0], 6 * GameData.gridCellSize[0], 0, GameData.gridCellSize[0], GameData.gridCellSize[1], 0, GameData.gridX + j * GameData.gridCellSize[0], GameData.gridY
                                + i * GameData.gridCellSize[0], 0);
                    }
                } else if (i > 1 && i < 11) {
                    if (j == 0) {
                        if (i % 2 == 0) {
                            g.drawRegion(Resources.stateImages[0], 3 * GameData.gridCellSize[0], 0, GameData.gridCellSize[0], GameData.gridCellSize[1], 0, GameData.gridX, GameData.gridY + i * GameData.gridCellSize[0], 0);
                        }
                    } else if (j == 10) {
                        if (i % 2 == 0) {
                            g.drawRegion(Resources.stateImages[0], 4 * GameData.gridCellSize[0], 0, GameData.gridCellSize[0], GameData.gridCellSize[1], 0, GameData.gridX + j * GameData.gridCellSize[0], GameData.gridY
                                    + i * GameData.gridCellSize[0], 0);
                        }
                    } else {
                        g.drawRegion(Resources.stateImages[0], 6 * GameData.gridCellSize[0], 0, GameData.gridCellSize[0], GameData.gridCellSize[0], 0, GameData.gridX + j * GameData.gridCellSize[0], GameData.gridY
                                + i * GameData.gridCellSize[0], 0);
                    }
                }
            }
        }

    }

    /**
     * Draws four stat labels with their values; rows 1 to 3 get a plus icon whose frame shows
     * whether free points remain.
     */
    private void paintMainMenu(Graphics g) {
        byte firstRow = 0;
        for (int i = 0; i <= 3; i++) {
            g.drawRegion(Resources.stateImages[7], 0, (firstRow + i) * GameData.tagSize[1], GameData.tagSize[0], GameData.tagSize[1], 0, GameData.gridX
                    + GameData.labelPositions[firstRow + i][0], GameData.gridY + GameData.labelPositions[firstRow + i][1], 0);
            SpriteDrawer.drawNumber(g, (byte) 3, GameData.gridX + GameData.labelPositions[firstRow + i][0] + 30, GameData.gridY + GameData.labelPositions[firstRow + i][1] + 4,
                    GameData.numberCellSizes[3][0], GameData.numberCellSizes[3][1], String.valueOf(player.stats[GameData.statusStatIds[i]]), 0);
            if (i > 0) {
                if (player.getFreePoints() > 0) {
                    g.drawRegion(Resources.stateImages[2], 0, 0, 10, 10, 0, GameData.gridX + GameData.labelPositions[firstRow + i][0] + 50, GameData.gridY + GameData.labelPositions[firstRow + i][1]
                            + 2, 0);
                } else {
                    g.drawRegion(Resources.stateImages[2], 10, 0, 10, 10, 0, GameData.gridX + GameData.labelPositions[firstRow + i][0] + 50, GameData.gridY + GameData.labelPositions[firstRow + i][1]
                            + 2, 0);
                }
            }
        }

        // The cursor arrow is drawn beside the selected row only while points can be spent.
        if (player.getFreePoints() > 0) {
            g.drawImage(Resources.stateImages[3], GameData.gridX + GameData.labelPositions[firstRow + selectors[0].selected][0] + 46, GameData.gridY
                    + GameData.labelPositions[firstRow + selectors[0].selected][1] - 2, 0);
        }
        g.drawImage(Resources.stateImages[8], GameData.gridX + GameData.bannerSize[0], GameData.gridY + GameData.bannerSize[1], 0);
        SpriteDrawer.drawNumber(g, (byte) 3, GameData.gridX + GameData.bannerSize[0] + 45, GameData.gridY + GameData.bannerSize[1] + 4, GameData.numberCellSizes[3][0],
                GameData.numberCellSizes[3][1], String.valueOf(player.stats[13]), 0);
        // Three lines for health, mana and exp as current/max: the max is left-aligned after the
        // slash and the current value right-aligned before it (anchor 24 is TOP|RIGHT).
        for (int i = 0; i < 3; i++) {
            g.drawRegion(Resources.stateImages[5], 0, GameData.smallButtonSize[1] * i, GameData.smallButtonSize[0], GameData.smallButtonSize[1], 0, GameData.gridX + GameData.smallButtonPositions[i][0], GameData.gridY
                    + GameData.smallButtonPositions[i][1], 0);
            SpriteDrawer.drawGlyph(g, 4, '/', GameData.gridX + 103, GameData.gridY + GameData.smallButtonPositions[i][1] + 1, GameData.numberCellSizes[4][0], GameData.numberCellSizes[4][1]);
            boolean showDashes = false;
            int current;
            if (i == 0) {
                current = GameMap.getPlayerHealth();
            } else if (i == 1) {
                current = GameMap.getPlayerMana();
            } else {
                current = GameMap.getPlayerExp();
                // At max level the exp line shows dashes instead of numbers.
                showDashes = player.isMaxLevel();
            }
            if (showDashes) {
                g.setColor(0xFFFFFF);
                g.drawString("--", GameData.gridX + 110, GameData.gridY + GameData.smallButtonPositions[2][1] - (GameData.fontHeight - 7 >> 1), 0);
                g.drawString("--", GameData.gridX + 101, GameData.gridY + GameData.smallButtonPositions[2][1] - (GameData.fontHeight - 7 >> 1), 24);
            } else {
                SpriteDrawer.drawNumber(g, (byte) 4, GameData.gridX + 110, GameData.gridY + GameData.smallButtonPositions[i][1] + 1, GameData.numberCellSizes[4][0], GameData.numberCellSizes[4][1],
                        String.valueOf(player.stats[GameData.statusMaxStatIds[i]]), 0);

                SpriteDrawer.drawNumber(g, (byte) 4, GameData.gridX + 101, GameData.gridY + GameData.smallButtonPositions[i][1] + 1, GameData.numberCellSizes[4][0], GameData.numberCellSizes[4][1],
                        String.valueOf(current), 24);
            }
        }

        paintStats(g);
        // The player sprite animates at the preview spot set by initGameMenu.
        player.updateAnimation();
        player.draw(g);
    }

    /**
     * Picks the payload map from the selected equipment's kind: 0 weapon, 1 to 4 armour, 5
     * accessory; with nothing selected the previous map stays.
     */
    private void paintStats(Graphics g) {
        if (selectedEquipment != null) {
            if (selectedEquipment.kind == 0) {
                statSlotMap = GameData.weaponSlotMap;
            } else if (selectedEquipment.kind < 5) {
                statSlotMap = GameData.armorSlotMap;
            } else if (selectedEquipment.kind == 5) {
                statSlotMap = GameData.accessorySlotMap;
            }

        }
        // Stat rows 4 to 9 are drawn with values right-aligned; their difference arrows use slots
        // 0 to 5.
        for (int i = 4; i < 10; i++) {
            g.drawRegion(Resources.stateImages[7], 0, (0 + i) * GameData.tagSize[1], GameData.tagSize[0], GameData.tagSize[1], 0, GameData.gridX + GameData.labelPositions[0 + i][0],
                    GameData.gridY + GameData.labelPositions[0 + i][1], 0);
            SpriteDrawer.drawNumber(g, (byte) 3, GameData.gridX + GameData.labelPositions[0 + i][0] + 43,
                    GameData.gridY + GameData.labelPositions[0 + i][1] + 3, GameData.numberCellSizes[3][0], GameData.numberCellSizes[3][1], String.valueOf(player.stats[GameData.statusStatIds[i]]), 24);
            if (subListOpen) {
                paintAttrDelta(g, i - 4, GameData.gridX + GameData.labelPositions[0 + i][0] + 46, GameData.gridY + GameData.labelPositions[0 + i][1] + 3);
            }
        }

        g.setColor(GameData.colors[0]);
        for (int i = 0; i < 4; i++) {
            int x = GameData.gridX + 16;
            int y = GameData.gridY + GameData.labelPositions[4][1] + i * GameData.labelSize[1] - 1;
            g.drawLine(x, y, x + 144, y);
        }

        // Four resistance boxes 35 pixels apart; their arrows use slots 6 to 9.
        for (int i = 0; i < 4; i++) {
            g.drawRegion(Resources.stateImages[1], i * GameData.cursorSize[0], 0, GameData.cursorSize[0], GameData.cursorSize[1], 0, GameData.gridX + 20 + i * 35, GameData.gridY + 178, 0);
            SpriteDrawer.drawNumber(g, (byte) 3, GameData.gridX + 20 + i * 35 + 9, GameData.gridY + 178 + 3, GameData.numberCellSizes[3][0], GameData.numberCellSizes[3][1],
                    String.valueOf(player.stats[GameData.resistStatIds[i]]), 20);
            if (subListOpen) {
                paintAttrDelta(g, i + 10 - 4, GameData.gridX + 20 + i * 35 + 20, GameData.gridY + 178 + 3);
            }
        }

    }

    /**
     * Compares the selected equipment's payload value with the one equipped in the same kind slot,
     * an empty slot counting as 0. With selected 12 and equipped 8 it draws the up-arrow row and
     * "4"; equal values draw nothing.
     */
    private void paintAttrDelta(Graphics g, int slot, int x, int y) {
        if (selectedEquipment == null) {
            return;
        }
        if (statSlotMap[slot] < 0) {
            return;
        }
        byte selectedValue = selectedEquipment.payload[statSlotMap[slot]];
        byte equippedValue;
        if (player.equipSlots[selectedEquipment.kind] == null) {
            equippedValue = 0;
        } else {
            equippedValue = player.equipSlots[selectedEquipment.kind].payload[statSlotMap[slot]];
        }
        if (equippedValue < selectedValue) {
            // The arrow frame cycles through three columns using frameTick.
            g.drawRegion(Resources.stateImages[12], (frameTick % 3) * GameData.scrollBarSize[0], 0, GameData.scrollBarSize[0], GameData.scrollBarSize[1], 0, x, y, 0);
            SpriteDrawer.drawNumber(g, (byte) 3, x + 4, y, GameData.numberCellSizes[3][0], GameData.numberCellSizes[3][1], String.valueOf(selectedValue - equippedValue), 0);
        } else if (equippedValue > selectedValue) {
            g.drawRegion(Resources.stateImages[12], (frameTick % 3) * GameData.scrollBarSize[0], GameData.scrollBarSize[1], GameData.scrollBarSize[0], GameData.scrollBarSize[1], 0, x, y, 0);
            SpriteDrawer.drawNumber(g, (byte) 3, x + 4, y, GameData.numberCellSizes[3][0], GameData.numberCellSizes[3][1], String.valueOf(equippedValue - selectedValue), 0);
        }
    }

    /**
     * Counts items whose kind equals the selected slot row minus one, then pushes a list sized to
     * that count; selectedEquipment stays null until the next paint finds the row.
     */
    private void openEquipList() {
        int count = 0;
        for (int i = Item.itemList.size() - 1; i >= 0; i--) {
            if (((Item) Item.itemList.elementAt(i)).kind == 0 + selectors[menuDepth].selected - 1) {
                count++;
            }
        }

        subListOpen = true;
        menuDepth++;
        selectors[menuDepth] = new Frame(0, count, visibleCount, true);
        selectorSlots[SLOT_EQUIP_LIST] = (byte) menuDepth;
        selectedEquipment = null;
    }

    /**
     * Shows either the six equipment slots or, with subListOpen, the items that fit the chosen
     * slot.
     */
    private void paintItemMenu(Graphics g) {
        int paintX = GameData.gridX + 18;
        int paintY = GameData.gridY + 29;
        int labelWidth = GameData.font.stringWidth(GameStrings.equipSlotNames[0]);
        g.setColor(GameData.colors[2]);
        g.fillRect(paintX, paintY, GameData.gridInnerWidth, GameData.lineHeight * selectors[0].visible);
        if (subListOpen) {
            int itemTotal = Item.itemList.size();
            int rowY;
            int lineY;
            int listed = 0;
            g.setColor(GameData.colors[4]);
            g.fillRect(paintX, paintY + (selectors[selectorSlots[SLOT_EQUIP_LIST]].selected - selectors[selectorSlots[SLOT_EQUIP_LIST]].top) * GameData.lineHeight, GameData.gridInnerWidth, GameData.lineHeight);
            for (int i = 0; i < selectors[selectorSlots[SLOT_EQUIP_LIST]].visible; i++) {
                rowY = paintY + i * GameData.lineHeight;
                g.setColor(GameData.colors[0]);
                g.drawRect(paintX, rowY, GameData.gridInnerWidth, GameData.lineHeight);
            }

            selectedEquipment = null;

            for (int i = 0; i < itemTotal; i++) {
                Item item;
                // The slot row is read from the selector one level below the equipment list, the
                // slot list it was opened from.
                if ((item = (Item) Item.itemList.elementAt(i)).kind == 0 + selectors[selectorSlots[SLOT_EQUIP_LIST] - 1].selected - 1) {
                    // listed counts matching items in order, and only those inside the window top
                    // to top+visible-1 are drawn.
                    if (listed >= selectors[selectorSlots[SLOT_EQUIP_LIST]].top - 1 && listed < selectors[selectorSlots[SLOT_EQUIP_LIST]].visible + selectors[selectorSlots[SLOT_EQUIP_LIST]].top - 1) {
                        lineY = paintY + (listed - selectors[selectorSlots[SLOT_EQUIP_LIST]].top + 1) * GameData.lineHeight;
                        g.setColor(GameData.colors[1]);
                        if (selectors[selectorSlots[SLOT_EQUIP_LIST]].selected - 1 == listed) {
                            item.drawDetail(g, paintX + 25, lineY + 2, GameData.gridInnerWidth - 30, true);
                        } else {
                            item.drawDetail(g, paintX + 25, lineY + 2, GameData.gridInnerWidth - 30, false);
                        }
                        Item.drawItemIcon(g, paintX + 4, lineY + (GameData.lineHeight - GameData.slotIconSize[1] >> 1), item.kind, item.iconIndex, item.group);

                    }
                    // listed is incremented before the check so it compares as a 1-based row with
                    // selected; this fixes the selection and selectedEquipment.
                    listed++;
                    if (selectors[selectorSlots[SLOT_EQUIP_LIST]].selected == listed) {
                        setSelection(item.group, i);
                        selectedEquipment = (Equipment) item;
                    }
                }
            }

            Utils.drawBar(g, paintX + GameData.gridInnerWidth - 5, paintY, 5, GameData.lineHeight * selectors[selectorSlots[SLOT_EQUIP_LIST]].visible, selectors[selectorSlots[SLOT_EQUIP_LIST]].selected - 1,
                    selectors[selectorSlots[SLOT_EQUIP_LIST]].count, true);
        } else {
            g.setColor(GameData.colors[4]);
            g.fillRect(paintX, paintY + (selectors[0].selected - selectors[0].top) * GameData.lineHeight, GameData.gridInnerWidth, GameData.lineHeight);
            // Draws each slot name with an empty icon from stateImages[9] or a filled icon from
            // stateImages[10] plus the equipped item's details.
            for (int i = selectors[0].top - 1; i < selectors[0].top - 1 + selectors[0].visible; i++) {
                int lineY = paintY + (i - selectors[0].top + 1) * GameData.lineHeight;
                g.setColor(GameData.colors[0]);
                g.drawRect(paintX, lineY, GameData.gridInnerWidth, GameData.lineHeight);
                g.setColor(GameData.colors[1]);
                g.drawString(GameStrings.equipSlotNames[i], paintX + 2, lineY + 2, 0);
                if (player.equipSlots[i] == null) {
                    g.drawRegion(Resources.stateImages[9], 0, i * GameData.iconSize[1], GameData.iconSize[0], GameData.iconSize[1], 0, paintX + 4 + labelWidth, lineY + (GameData.lineHeight - GameData.iconSize[1] >> 1), 0);
                } else {
                    g.drawRegion(Resources.stateImages[10], 0, i * GameData.slotIconSize[1], GameData.slotIconSize[0], GameData.slotIconSize[1], 0, paintX + 4 + labelWidth, lineY + (GameData.lineHeight - GameData.slotIconSize[1] >> 1), 0);
                    if (selectors[0].selected - 1 == i) {
                        player.equipSlots[i].drawDetail(g, paintX + labelWidth + 24, lineY + 2, GameData.gridInnerWidth - labelWidth - 30, true);
                    } else {
                        player.equipSlots[i].drawDetail(g, paintX + labelWidth + 24, lineY + 2, GameData.gridInnerWidth - labelWidth - 30, false);
                    }
                }
            }

            Utils.drawBar(g, paintX + GameData.gridInnerWidth - 5, paintY, 5, GameData.lineHeight * selectors[0].visible, selectors[0].selected - 1, 6, true);
        }
        paintStats(g);
    }

    /**
     * Grey box 80 pixels wide at (140,130), 26 pixels per option plus 10; three options give 88
     * pixels, with the highlight at 140 + (selected-1)*26.
     */
    private void paintOperaMenu(Graphics g) {
        int selCount = selectors[selectorSlots[SLOT_OPERA]].count;
        int menuHeight = selCount * 26 + 10;
        g.setColor(0x555555);
        g.fillRect(140, 130, 80, menuHeight);
        g.setColor(GameData.colors[4]);
        g.fillRect(140, 140 + (selectors[selectorSlots[SLOT_OPERA]].selected - 1) * 26, 80, GameData.fontHeight);
        g.setColor(GameData.colors[1]);
        for (int i = 0; i < selCount; i++) {
            g.drawString(GameData.itemMenuOptions[GameData.itemMenuOptionSets[menuGroup][i]], 180, 140 + i * 26, 17);
        }
    }

    /**
     * Draws the shortcut slots inside the picker bubble 25 pixels apart, each with its letter, and
     * frames the selected one with a double rectangle.
     */
    public final void paintShortcutSlots(Graphics g) {
        int slotCount = selectors[selectorSlots[SLOT_SHORTCUT]].count;
        for (int i = 0; i < slotCount; i++) {
            g.drawImage(images[1], dialog.getX() + 40 + i * 25, dialog.getY() + 50, 0);
            g.drawChar(GameData.choiceLetters[i], dialog.getX() + 40 + i * 25, dialog.getY() + 30, 0);
            paintShortcutIcon(g, dialog.getX() + 40 + i * 25, dialog.getY() + 50, i);
        }
        int frameX = dialog.getX() + 39 + (selectors[selectorSlots[SLOT_SHORTCUT]].selected - 1) * 25;
        int frameY = dialog.getY() + 50;
        g.setColor(GameData.colors[1]);
        g.drawRect(frameX, frameY, GameData.panelSizes[1][0], GameData.panelSizes[1][1]);
        g.drawRect(frameX + 1, frameY + 1, GameData.panelSizes[1][0] - 2, GameData.panelSizes[1][1] - 2);
    }

    /**
     * Item ids are offset from GameData.categoryStarts[6], and ids above categoryStarts[9] share
     * one icon; icons sit 7 per row, so icon 9 is column 2, row 1. Skill icons sit 11 per row in
     * images[8].
     */
    private static void paintShortcutIcon(Graphics g, int x, int y, int slot) {
        if (shortcutSlots[slot] > 0) {
            if (shortcutSlots[slot] < 1000) {
                int icon = shortcutSlots[slot] - GameData.categoryStarts[6];
                if (shortcutSlots[slot] > GameData.categoryStarts[9]) {
                    icon = GameData.categoryStarts[9] - GameData.categoryStarts[6];
                }
                g.drawRegion(images[9], icon % 7 * GameData.slotIconSize[0], icon / 7 * GameData.slotIconSize[1], GameData.slotIconSize[0], GameData.slotIconSize[1], 0, x, y, 0);
                if (shortcutItems[slot] != null) {
                    // The stack count is drawn at the box's bottom-right corner (anchor 40 is
                    // BOTTOM|RIGHT).
                    SpriteDrawer.drawNumber(g, (byte) 4, x + GameData.panelSizes[1][0], y + GameData.panelSizes[1][1], GameData.numberCellSizes[4][0], GameData.numberCellSizes[4][1],
                            String.valueOf(shortcutItems[slot].count), 40);
                    return;
                }
            } else {
                // values from 1000 up hold skill ids
                int icon = shortcutSlots[slot] - 1000;
                g.drawRegion(images[8], icon % 11 * GameData.slotIconSize[1], icon / 11 * GameData.slotIconSize[1], GameData.slotIconSize[0], GameData.slotIconSize[1], 0, x, y, 0);
            }
        }
    }

    /**
     * Draws the bag list with counts, the gold line on the last row and a scroll bar.
     */
    private void paintBagMenu(Graphics g) {
        int paintX = GameData.gridX + 18;
        int paintY = GameData.gridY + 29;
        g.setColor(GameData.colors[2]);
        g.fillRect(paintX, paintY, GameData.gridInnerWidth, GameData.lineHeight * visibleRows);
        if (selectors[0].count > 0) {
            g.setColor(GameData.colors[4]);
            g.fillRect(paintX, paintY + (selectors[0].selected - selectors[0].top) * GameData.lineHeight, GameData.gridInnerWidth, GameData.lineHeight);
        }
        for (int i = 0; i < visibleRows; i++) {
            int lineY = paintY + i * GameData.lineHeight;
            g.setColor(GameData.colors[0]);
            g.drawRect(paintX, lineY, GameData.gridInnerWidth, GameData.lineHeight);
        }

        // Rows to draw are the smaller of visible and those left from top; count 10, top 6 and
        // visible 6 give 5.
        int showCount = selectors[0].count - selectors[0].top + 1 > selectors[0].visible ? selectors[0].visible : selectors[0].count - selectors[0].top + 1;
        g.setColor(GameData.colors[1]);
        for (int i = selectors[0].top - 1; i < showCount + selectors[0].top - 1; i++) {
            Item item = (Item) Item.itemList.elementAt(i);
            int lineY = paintY + (i - selectors[0].top + 1) * GameData.lineHeight;
            Item.drawItemIcon(g, paintX + 4, lineY + 2, item.kind, item.iconIndex, item.group);
            int countWidth = 0;
            // Items with kind above 5 show an "X" count right-aligned, and the detail text is
            // narrowed by its width.
            if (item.kind > 5) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append("X");
                buffer.append(item.count);
                g.setColor(GameData.colors[1]);
                g.drawString(buffer.toString(), paintX + GameData.gridInnerWidth - 5, lineY + 2, 24);
                countWidth = GameData.font.stringWidth(buffer.toString());
            }
            if (selectors[0].selected - 1 == i) {
                item.drawDetail(g, paintX + 25, lineY + 2, GameData.gridInnerWidth - 32 - countWidth, true);
            } else {
                item.drawDetail(g, paintX + 25, lineY + 2, GameData.gridInnerWidth - 32 - countWidth, false);
            }
            if (selectors[0].selected == i + 1) {
                setSelection(item.group, i);
            }
        }

        g.drawImage(Resources.stateImages[4], paintX + 5, paintY + (visibleRows - 1) * GameData.lineHeight + 4, 0);
        SpriteDrawer.drawNumber(g, (byte) 3, 360 - GameData.gridX - 30, paintY + (visibleRows - 1) * GameData.lineHeight + 4, GameData.numberCellSizes[3][0], GameData.numberCellSizes[3][1],
                String.valueOf(player.getGold()), 24);
        g.setColor(GameData.colors[1]);
        g.drawString("\u70b9\u51fb\u7ffb\u9875", 180, paintY + 145 - 4, 17);
        Utils.drawBar(g, paintX + GameData.gridInnerWidth - 5, paintY, 5, GameData.lineHeight * selectors[0].visible, selectors[0].selected - 1, selectors[0].count, selectors[0].visible < 50);
    }

    /**
     * Draws learned skills with scrolling titles, then the selected skill's level and progress.
     */
    private void paintSkillList(Graphics g) {
        int paintX = GameData.gridX + 18;
        int paintY = GameData.gridY + 29;
        g.setColor(GameData.colors[2]);
        g.fillRect(paintX, paintY, GameData.gridInnerWidth, GameData.lineHeight * selectors[0].visible);
        if (selectors[0].count > 0) {
            g.setColor(GameData.colors[4]);
            g.fillRect(paintX, paintY + (selectors[0].selected - selectors[0].top) * GameData.lineHeight, GameData.gridInnerWidth, GameData.lineHeight);
        }
        for (int i = 0; i < selectors[0].visible; i++) {
            int lineY = paintY + i * GameData.lineHeight;
            g.setColor(GameData.colors[0]);
            g.drawRect(paintX, lineY, GameData.gridInnerWidth, GameData.lineHeight);
        }

        // Row count is the smaller of count and visible.
        int showCount = selectors[0].count > selectors[0].visible ? selectors[0].visible : selectors[0].count;
        g.setColor(GameData.colors[1]);
        for (int i = selectors[0].top - 1; i < showCount + selectors[0].top - 1; i++) {
            LearnedSkill skill = (LearnedSkill) LearnedSkill.learnedSkills.elementAt(i);
            int lineY = paintY + (i - selectors[0].top + 1) * GameData.lineHeight;
            skill.drawIcon(g, paintX + 4, lineY + 2);
            if (selectors[0].selected - 1 == i) {
                Utils.drawScrollingText(g, skill.getTitle(), paintX + 25, lineY + 2, GameData.gridInnerWidth - 30, true);
            } else {
                Utils.drawScrollingText(g, skill.getTitle(), paintX + 25, lineY + 2, GameData.gridInnerWidth - 30, false);
            }
            if (selectors[0].selected == i + 1) {
                setSelection(skill.menuGroup, i);
            }
        }

        g.setColor(GameData.colors[1]);
        Utils.drawBar(g, paintX + GameData.gridInnerWidth - 5, paintY, 5, GameData.lineHeight * selectors[0].visible, selectors[0].selected - 1, selectors[0].count, true);
        if (LearnedSkill.learnedSkills.size() > 0) {
            LearnedSkill skill;
            byte level = LearnedSkill.getLevel((skill = (LearnedSkill) LearnedSkill.learnedSkills.elementAt(selectors[0].selected - 1)).skillId);
            StringBuffer sb;
            (sb = new StringBuffer("\u7b49\u7ea7")).append(level);
            g.drawString(sb.toString(), paintX, paintY + 140, 0);
            (sb = new StringBuffer("\u719f\u7ec3 ")).append(level >= 9 ? "max" : (new StringBuffer(String.valueOf(skill.progress))).append("/").append(skill.getMaxProgress()).toString());
            g.drawString(sb.toString(), paintX + GameData.gridInnerWidth, paintY + 140, 24);
        }
    }

    /**
     * Draws a frame for each of the first visible quest slots, then lists only quests with a
     * nonzero state inside the window.
     */
    private void paintTaskMenu(Graphics g) {
        int paintY = GameData.gridY + 25;
        int paintX = GameData.gridX + 20;
        int rowW = 360 - (paintX << 1);
        g.setColor(GameData.colors[1]);
        g.drawString("\u5f53\u524d\u4efb\u52a1", 180, paintY, 17);
        g.setColor(GameData.colors[2]);
        g.fillRect(paintX, paintY + GameData.lineHeight, rowW, selectors[0].visible * rowHeight);
        if (itemCount > 0) {
            g.setColor(GameData.colors[4]);
            g.fillRect(paintX, paintY + GameData.lineHeight + (selectors[0].selected - selectors[0].top) * rowHeight, rowW, rowHeight);
        }
        g.setColor(GameData.colors[1]);
        int total = Quest.quests.size();
        int count = 0;
        for (int i = 0; i < total; i++) {
            Quest quest = (Quest) Quest.quests.elementAt(i);
            int lineY = paintY + GameData.lineHeight + i * rowHeight;
            if (i < selectors[0].visible) {
                g.setColor(GameData.colors[0]);
                g.drawRect(paintX, lineY, GameData.gridInnerWidth, rowHeight);
            }
            if (quest.state != 0) {
                if (count >= selectors[0].top - 1 && count < selectors[0].visible + selectors[0].top - 1) {
                    lineY = paintY + GameData.lineHeight + (count - selectors[0].top + 1) * rowHeight;
                    g.setColor(GameData.colors[1]);
                    if (selectors[0].selected - 1 == count) {
                        Utils.drawScrollingText(g, quest.title, paintX + 18, lineY + 2, GameData.gridInnerWidth - 20, true);
                    } else {
                        Utils.drawScrollingText(g, quest.title, paintX + 18, lineY + 2, GameData.gridInnerWidth - 20, false);
                    }
                    paintQuestBadge(g, quest, paintX + 3, lineY + 2);
                }
                count++;
                // On this page selectedIndex takes the quest's typeIndex, which the confirm key
                // uses with Quest.find and GameStrings.questDescriptions.
                if (selectors[0].selected == count) {
                    selectedIndex = quest.typeIndex;
                }
            }
        }

        Utils.drawBar(g, paintX + GameData.gridInnerWidth - 5, paintY + GameData.lineHeight, 5, selectors[0].visible * rowHeight, selectors[0].selected - 1, selectors[0].count, true);
    }

    /**
     * stateImages[14] holds four badge frames side by side: typeIndex up to 8 uses frame 0 for
     * state 1 and frame 2 otherwise, higher typeIndex uses frames 1 and 3. The clip is reset to
     * the full screen afterwards.
     */
    private static void paintQuestBadge(Graphics g, Quest quest, int x, int y) {
        g.setClip(x, y, Resources.stateImages[14].getWidth() >> 2, Resources.stateImages[14].getHeight());
        int ox = 0;
        if (quest.typeIndex <= 8) {
            if (quest.state == 1) {
                g.drawImage(Resources.stateImages[14], x, y, 0);
            } else {
                ox = x - ((Resources.stateImages[14].getWidth() >> 2) * 2);
                g.drawImage(Resources.stateImages[14], ox, y, 0);
            }
        } else if (quest.state == 1) {
            ox = x - (Resources.stateImages[14].getWidth() >> 2);
            g.drawImage(Resources.stateImages[14], ox, y, 0);
        } else {
            ox = x - ((Resources.stateImages[14].getWidth() >> 2) * 3);
            g.drawImage(Resources.stateImages[14], ox, y, 0);
        }
        g.setClip(0, 0, 360, 360);
    }

    /**
     * Centers the option rows vertically at 35 pixels each; shift has the lowest precedence, so
     * four options give (360 - 140) >> 1 = 110.
     */
    private void paintOptionList(Graphics g) {
        byte lineHeight = 35;
        int textOffsetY = GameData.messageBoxSize[1] - GameData.fontHeight >> 1;
        int paintX = 180;
        int startY = 360 - lineHeight * selectors[0].count >> 1;
        g.drawImage(Resources.selectBar, paintX, startY + (selectors[0].selected - 1) * lineHeight, 17);
        for (int i = 0; i < selectors[0].count; i++) {
            if (i == selectors[0].selected - 1) {
                g.setColor(GameData.colors[1]);
            } else {
                g.setColor(GameData.colors[0]);
            }
            g.drawString(GameStrings.pauseMenuItems[i], paintX, startY + i * lineHeight + textOffsetY, 17);
        }
    }

    /**
     * Routes menu keys with the bubble first, then the action popup, then the page; codes 2/12, 3,
     * 4/14, 5/7/15, 6/16, 8/18 and 20 each form a group.
     */
    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case 2:
            case 12:
                // Scrolling text is reset before the cursor moves.
                Utils.resetScroll();
                if (dialogOpen) {
                    handleDialogKey(2);
                    return;
                }
                if (operaOpen) {
                    selectors[selectorSlots[SLOT_OPERA]].handleKey(keyCode);
                    return;
                }
                switch (loadedState) {
                    case 1:
                        // GAMEMENU_MAIN
                        selectors[menuDepth].handleKey(2);
                        return;
                    case 2:
                        // GAMEMENU_ITEM
                        selectors[menuDepth].handleKey(2);
                        return;
                    case 3:
                        // GAMEMENU_BAG
                        selectors[menuDepth].handleKey(2);
                        return;
                    case 4:
                        // GAMEMENU_SKILL
                        selectors[menuDepth].handleKey(2);
                        return;
                    case 5:
                        // GAMEMENU_TASK
                        selectors[menuDepth].handleKey(2);
                        return;
                    case 6:
                        // GAMEMENU_OPTIONS
                        selectors[menuDepth].handleKey(2);
                        return;
                }
                return;
            case 3:
                // Leaving with unsaved point spends opens the keep-or-revert bubble instead.
                if (attrEditing) {
                    closeAttrEdit();
                    return;
                }
                if (dialogOpen) {
                    // The bubble is dismissed first, then key 3 is passed on so the shortcut
                    // picker or attribute bubble can react.
                    closeDialog(true);
                    handleDialogKey(3);
                    return;
                }
                if (operaOpen) {
                    closeOperaMenu();
                    return;
                }
                switch (loadedState) {
                    case 1:
                        // GAMEMENU_MAIN
                        startState(41);
                        return;
                    case 2:
                        // GAMEMENU_ITEM
                        if (subListOpen) {
                            subListOpen = false;
                            menuDepth = 0;
                            return;
                        } else {
                            startState(41);
                        }
                        return;
                    case 3:
                        // GAMEMENU_BAG
                        startState(41);
                        return;
                    case 4:
                        // GAMEMENU_SKILL
                        startState(41);
                        return;
                    case 5:
                        // GAMEMENU_TASK
                        startState(41);
                        return;
                    case 6:
                        // GAMEMENU_OPTIONS
                        startState(41);
                        return;
                }
                return;
            case 14:
            case 4:
                // Switching tabs while points are unsaved asks first.
                if (attrEditing) {
                    closeAttrEdit();
                    return;
                }
                if (dialogOpen) {
                    handleDialogKey(4);
                    return;
                }
                if (operaOpen) {
                    return;
                }
                tabCursor.handleKey(keyCode);
                // The new page is only requested here; layoutMenu builds it on the next tick.
                pendingState = GameData.pageNumbers[tabCursor.selected - 1];
                return;
            case 15:
            case 5:
            case 7:
                if (dialogOpen) {
                    handleDialogKey(7);
                    return;
                }
                if (operaOpen) {
                    confirmOperaItem();
                    return;
                }
                // Confirm dispatches on pendingState, while movement keys use loadedState.
                switch (pendingState) {
                    case 1:
                        // GAMEMENU_MAIN
                        addAttrPoint();
                        return;
                    case 2:
                        // GAMEMENU_ITEM
                        if (subListOpen) {
                            // A selection past the last entry, as on an empty list where removeRow
                            // leaves selected at 1, opens nothing.
                            if (selectors[selectorSlots[SLOT_EQUIP_LIST]].selected <= selectors[selectorSlots[SLOT_EQUIP_LIST]].count) {
                                openOperaMenu();
                                return;
                            }
                        } else {
                            openEquipList();
                            return;
                        }
                        return;
                    case 3:
                        // GAMEMENU_BAG
                        if (selectors[0].selected <= selectors[0].count) {
                            openOperaMenu();
                            return;
                        }
                        return;
                    case 4:
                        // GAMEMENU_SKILL
                        if (selectors[0].selected <= selectors[0].count) {
                            openOperaMenu();
                            return;
                        }
                        return;
                    case 5:
                        // GAMEMENU_TASK
                        Quest quest;
                        // Shows the quest description followed by its label, unless the quest has
                        // state 0.
                        if ((quest = Quest.find((byte) selectedIndex)) != null) {
                            if (quest.state == 0) {
                                return;
                            }
                            openDialog((byte) 2, (new StringBuffer(String.valueOf(GameStrings.questDescriptions[selectedIndex]))).append(Quest.find((byte) selectedIndex).label).toString(), 180,
                                    170, 160, 160, 1);
                            return;
                        }
                        return;
                    case 6:
                        // GAMEMENU_OPTIONS
                        switch (selectors[0].selected) {
                            case 1:
                                openDialog((byte) 22, null, 180, 180, 200, 60, 1);
                                return;
                            case 2:
                                GameCanvas.setScene(2);
                                return;
                            case 3:
                                GameCanvas.setScene(4);
                                return;
                            case 4:
                                openDialog((byte) 20, null, 180, 180, 220, 60, 1);
                                return;
                        }
                        return;
                }
                return;
            case 16:
            case 6:
                if (attrEditing) {
                    closeAttrEdit();
                    return;
                }
                if (dialogOpen) {
                    handleDialogKey(6);
                    return;
                }
                if (operaOpen) {
                    return;
                }
                tabCursor.handleKey(keyCode);
                pendingState = GameData.pageNumbers[tabCursor.selected - 1];
                return;
            case 18:
            case 8:
                Utils.resetScroll();
                if (dialogOpen) {
                    handleDialogKey(8);
                    return;
                }
                if (operaOpen) {
                    selectors[selectorSlots[SLOT_OPERA]].handleKey(keyCode);
                    return;
                }
                switch (loadedState) {
                    case 1:
                        // GAMEMENU_MAIN
                        selectors[menuDepth].handleKey(8);
                        return;
                    case 2:
                        // GAMEMENU_ITEM
                        selectors[menuDepth].handleKey(8);
                        return;
                    case 3:
                        // GAMEMENU_BAG
                        selectors[menuDepth].handleKey(8);
                        return;
                    case 4:
                        // GAMEMENU_SKILL
                        selectors[menuDepth].handleKey(8);
                        return;
                    case 5:
                        // GAMEMENU_TASK
                        selectors[menuDepth].handleKey(8);
                        return;
                    case 6:
                        // GAMEMENU_OPTIONS
                        selectors[menuDepth].handleKey(8);
                        return;
                }
                return;
            // Key 20 is passed only to the bag page's list.
            case 20:
                if (dialogOpen) {
                    return;
                }
                if (operaOpen) {
                    return;
                } else {
                    switch (loadedState) {
                        case 3:
                            // GAMEMENU_BAG
                            selectors[menuDepth].handleKey(20);
                            return;
                    }
                }
        }
    }

    /**
     * Looks up the option id for the selected popup row in the option set of menuGroup.
     */
    private void confirmOperaItem() {
        switch (GameData.itemMenuOptionSets[menuGroup][selectors[selectorSlots[SLOT_OPERA]].selected - 1]) {
            default:
                break;
            case 1:
            case 7: {
                Item item;
                // Item id 66 opens the travel bubble instead of being used here; it is used there
                // once a map is confirmed.
                if ((item = (Item) Item.itemList.elementAt(selectedIndex)).itemId == 66) {
                    openDialog((byte) 33, null, 180, 180, 180, 160, 1);
                } else {
                    // A used item whose count reaches 0 is removed along with its shortcuts; a
                    // failed use of a kind 9 item shows a type 31 bubble.
                    if (Item.use(item)) {
                        if (item.count <= 0) {
                            clearShortcut(item.itemId);
                            Item.removeAt(selectedIndex);
                            removeRow(selectors[0]);
                        }
                    } else if (item.kind == 9) {
                        openDialog((byte) 29, null, 180, 180, 200, 50, 1);
                    }
                }

                closeOperaMenu();
                return;
            }
            case 2: {
                String desc;
                // The description comes from the skill list on the skill page and from the item
                // list elsewhere.
                if (loadedState == 4) {
                    desc = ((LearnedSkill) LearnedSkill.learnedSkills.elementAt(selectedIndex)).getDescription();
                } else {
                    desc = ((Item) Item.itemList.elementAt(selectedIndex)).getDescription();
                }
                openDialog((byte) 2, desc, 180, 170, 180, 180, 1);
                return;
            }
            case 0: {
                Equipment equipment;
                // Group 3 marks the piece as worn, which drop handling checks; unmet requirements
                // show a type 3 bubble and keep the popup open.
                if (meetsRequirements(equipment = (Equipment) Item.itemList.elementAt(selectedIndex))) {
                    equipment.group = 3;
                    player.equip(equipment);
                    closeOperaMenu();
                    return;
                } else {
                    openDialog((byte) 3, null, 180, 170, 200, 50, 1);
                    System.out.println("not fill require ====");
                    return;
                }
            }
            case 3:
                // selectedIndex is cleared until the next paint restores it, and the confirm is
                // handled by handleDialogKey.
                confirmingDrop = true;
                selectedIndex = -1;
                openDialog((byte) 0, null, 180, 170, 200, 50, 1);
                return;
            case 4: {
                Equipment equipment = (Equipment) Item.itemList.elementAt(selectedIndex);
                player.unequip(equipment);
                closeOperaMenu();
                return;
            }
            case 5:
                // Pushes a four-slot selector above the popup and opens the picker bubble; the
                // popup stays open underneath.
                pickingShortcut = true;
                selectedIndex = -1;
                menuDepth++;
                selectors[menuDepth] = new Frame(0, shortcutSlots.length, shortcutSlots.length, true);
                selectorSlots[SLOT_SHORTCUT] = (byte) menuDepth;
                openDialog((byte) 1, null, 180, 170, 180, 85, 1);
                break;
        }
    }

    /**
     * Checks player.stats[14] to [16] against the item's row of requirements; a requirement of 5
     * against a stat of 4 fails at once.
     */
    private static boolean meetsRequirements(Equipment equipment) {
        boolean ok = true;
        for (int j = 0; j < 3; j++) {
            if (player.stats[14 + j] < GameData.equipmentStatRequirements[equipment.itemId][j]) {
                ok = false;
                break;
            }
        }

        return ok;
    }

    /**
     * Snapshots stats 13 to 16 once per edit, so repeated spends revert to the state before the
     * first.
     */
    private void beginAttrEdit() {
        if (attrEditing) {
            return;
        }
        attrEditing = true;
        savedAttrs = new int[4];
        for (int i = 0; i < savedAttrs.length; i++) {
            savedAttrs[i] = player.stats[13 + i];
        }
    }

    /**
     * Applies the difference between snapshot and current value; stats[13] is set directly and the
     * other three go through the same add methods addAttrPoint uses. Saved 10 against a current 12
     * gives -2.
     */
    private void revertAttrEdit() {
        attrEditing = false;
        for (int i = 0; i < savedAttrs.length; i++) {
            int delta = savedAttrs[i] - player.stats[13 + i];
            if (13 + i == 13) {
                player.stats[13] += delta;
            } else if (13 + i == 14) {
                player.addStrength(delta);
            } else if (13 + i == 15) {
                player.addAgility(delta);
            } else if (13 + i == 16) {
                player.addSpirit(delta);
            }
        }
        savedAttrs = null;
    }

    /**
     * Keeps the changes by dropping the snapshot.
     */
    private void keepAttrEdit() {
        savedAttrs = null;
        attrEditing = false;
    }

    /**
     * Clears the flag and asks through a type 34 bubble, whose handler keeps or reverts the
     * snapshot.
     */
    private void closeAttrEdit() {
        attrEditing = false;
        openDialog((byte) 34, null, 180, 180, 200, 45, 1);
    }

    /**
     * Setup for state 13: a 240x240 panel centered at (60,60) with 30-pixel rows, so (240 - 30) /
     * 30 = 7 rows, capped at the option count.
     */
    private void initMessageMenu() {
        System.out.println("InitMesMenu ============ ");
        suspend();
        canvas.slotWidth = 240;
        canvas.slotHeight = 240;
        GameCanvas.rowHeight = 30;
        menuLength = GameStrings.vipItems.length;
        visibleCount = (canvas.slotHeight - 30) / GameCanvas.rowHeight;
        if (visibleCount > menuLength) {
            visibleCount = menuLength;
        }
        openDialog((byte) 37, null, 360 - canvas.slotWidth >> 1, 360 - canvas.slotHeight >> 1, canvas.slotWidth, canvas.slotHeight, 0);
        dialog.options = new Frame(0, menuLength, visibleCount, true);
    }

    /**
     * Teardown for state 13: drops the tab cursor and restores sound state 2.
     */
    private void exitMessageMenu() {
        tabCursor = null;
        GameCanvas.soundState = 2;
    }

    /**
     * Keys 2, 8, 12 and 18 move the list, key 3 dismisses it and returns to the map, and confirm
     * keys act on the selected row.
     */
    private void handleConfirmKey(int keyCode) {
        switch (keyCode) {
            case 2:
            case 8:
            case 12:
            case 18:
                dialog.options.handleKey(keyCode);
                return;
            case 3:
                dialog.dismiss(false);
                startState(41);
                return;
            case 5:
            case 7:
            case 15:
                boolean chapterUnlocked = false;
                // Rows 1, 2 and 8 show popup 3 when their unlock flag is already set.
                switch (dialog.options.selected - 1) {
                    case 0:
                        if (GameCanvas.unlockedA) {
                            chapterUnlocked = true;
                        }
                        break;
                    case 1:
                        if (GameCanvas.unlockedB) {
                            chapterUnlocked = true;
                        }
                        break;
                    case 7:
                        if (GameCanvas.unlockedC) {
                            chapterUnlocked = true;
                        }
                        break;
                }
                if (chapterUnlocked) {
                    canvas.showPopup((byte) 3);
                } else {
                    // Otherwise no state runs, so ticks, paints and keys are ignored here until a
                    // state is entered again, and the chapter for the row index is set.
                    currentState = -1;
                    GameCanvas.setChapter(dialog.options.selected - 1);
                }
                return;
            default:
                return;
        }
    }
}
