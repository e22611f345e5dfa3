/*
 * Runs a full-screen game as a loop on its own thread, moving between numbered scenes: splash and
 * logo, loading, sound prompt, title and main menu, settings, help, about, save slots, character
 * creation, map loading, gameplay, purchase record and quit. Each frame drains the queued key
 * events into the current scene's handler, then tears down the old scene and sets up the new one
 * if setScene asked for a change, then ticks the scene and paints it. Painting goes into a 360x360
 * back buffer that is copied to the middle of a 640-wide screen. Most state sits in static fields
 * that DialogManager, GameMap and other classes read and write. Settings, save slots and purchase
 * progress are stored as numbered byte records through Storage, and loadGame must read every field
 * in the same order that saveGame writes it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Held only so that tickQuit can call destroyApp when the quit countdown ends.
     */
    private Main midlet;
    public static Storage storage;
    public Background background;
    public PayResult payResult;
    public static Random random;
    public boolean running;
    public boolean paused;
    public static int frameCounter;
    public static int counter;
    private Image logoImage;
    /**
     * Scene requested by setScene; it stays pending until the next frame's leaveScene and
     * applyScene run.
     */
    public static int sceneId;
    /**
     * Scene that was current before the last switch, which "back" actions such as
     * setScene(prevSceneId) return to.
     */
    public static int prevSceneId;
    /**
     * Scene whose handlers currently run; it differs from sceneId only between a setScene call and
     * the next applyScene.
     */
    public static int curSceneId;
    public static ResourceLoader resourceLoader;
    public static DialogManager dialogs;
    public TextPanel textPanel;
    /**
     * Page index for the text panels; it is reset whenever a new text is shown.
     */
    public int scrollPos;
    public  boolean menuLocked;
    public static SoundPlayer musicPlayer;
    public static SoundPlayer sfxPlayer;
    public static int soundId;
    public  int loadSteps;
    public static int loadStep;
    public  int loadProgress;
    /**
     * Read cursor into inputQueue, used only while processInput drains it.
     */
    private int inputIndex;
    /**
     * Number of queued events; it is capped at 5 per frame and reset to zero after each drain.
     */
    private int inputCount;
    /**
     * Five [type, key] pairs, where type 1 is a press and type 2 a release; events that arrive
     * after the fifth in one frame are dropped.
     */
    private int[][] inputQueue;
    /**
     * Main-menu intent read by the save-slot screen: 1 starts a new game and 2 continues a saved
     * one.
     */
    public byte lastChoice;
    /**
     * Whether any save slot is in use; when false the main menu hides its first entry.
     */
    private static boolean hasSave;
    /**
     * Summary per save slot: [0] level (0 means empty), [1] map index, [2] accumulated play time
     * in seconds.
     */
    private static int[][] saveSlots = new int[2][3];
    /**
     * Storage record number of the active save slot, 3 for the first slot and 4 for the second.
     */
    public static byte saveRecord;
    /**
     * Cursor shared by the settings and help screens; clearSettingsMenu nulls it, so initHelp may
     * rebuild it.
     */
    private static Frame menuCursor;
    private static boolean musicOn;
    private static boolean sfxOn;
    /**
     * Music request flag read in updateScene: 2 asks for looped playback, 1 means playing, 0 stops
     * the player every frame.
     */
    public static byte soundState;
    /**
     * Master volume from 0 to 10; at 0 neither music nor sound effects play.
     */
    public static byte volume;
    /**
     * 1-based row of the highlighted entry on the save-slot and character screens.
     */
    public static int selectedIndex;
    public boolean hintSoftLeft;
    public boolean hintConfirmTag;
    public boolean hintConfirmText;
    public boolean hintBackTag;
    public boolean hintBackText;
    /**
     * Main-menu cursor in slot 0; on the character screen, separate cursors for gender, face and
     * hair.
     */
    private Frame[] menuCursors;
    private String[] menuItems;
    private byte menuCount;
    /**
     * First visible 1-based row of a scrolled list, kept so the selection stays inside the visible
     * window.
     */
    public static byte scrollTop;
    public boolean panelGrowing;
    private byte rowsVisible;
    private int particleCount;
    /**
     * Title animation stage: 0 idle, 1 opening, 2 finished, and the main menu accepts input only
     * in stage 2.
     */
    private byte phase;
    /**
     * Counts title animation steps; it advances every second frame during stage 1.
     */
    private int phaseTimer;
    /**
     * The value 52 marks the pause overlay shown after the app is hidden, and it blocks ticking
     * and most input until cleared.
     */
    private byte pendingScene;
    private Image keyImage;
    public Image[] loadingImages;
    public Image[] titleImages;
    public static boolean gameStarted;
    /**
     * Wall-clock time at the start of the current frame, used to pace the loop.
     */
    private static long frameStartMs;
    private static long frameDurationMs;
    /**
     * Appearance codes chosen on the character screen, indexed by the GameScene slot constants and
     * copied into slotCodes when the character is applied.
     */
    public static byte[] appearanceCodes;
    public int panelWidth;
    public int panelHeight;
    public static int rowHeight;
    public int slotWidth;
    public int slotHeight;
    /**
     * Target frame length in milliseconds; the splash uses 240 and the other scenes use 60.
     */
    private static int frameDelayMs = 60;
    /**
     * Optional fade overlay painted on top of everything until it reports finished.
     */
    private SplashScreen fadeScreen;
    private Thread gameThread;
    public KeyPadPanel keyPadPanel;
    /**
     * Drawing surface of backBuffer; every scene paints here rather than on the screen Graphics.
     */
    private Graphics backGraphics;
    private Image backBuffer;
    public int lastKey;
    private int[] logoPixels;
    /**
     * Per purchase entry, the number of successful payments needed before its reward is granted.
     */
    private static int[] chapterGoal = new int[9];
    /**
     * Per purchase entry, the payments counted so far; it returns to 0 after the reward is
     * granted.
     */
    private static int[] chapterProgress = new int[9];
    /**
     * Per purchase entry: [0] message number, [1] message content, [2] price, [3] service name,
     * filled from the pay request.
     */
    private static String[][] chapterTexts = new String[9][4];
    /**
     * Alternative number and content for the first payment of an entry, used when the pay request
     * supplied them.
     */
    private static String[] payTexts;
    /**
     * True when the entry's pay request returned the alternative message, which adds one to its
     * goal.
     */
    private static boolean[] chapterDone = new boolean[9];
    public static boolean unlockedA;
    public static boolean unlockedB;
    public static boolean unlockedC;
    public static boolean unlockedD;
    public static boolean unlockedE;
    public static int coins;
    /**
     * Sends the payment messages; its static timeoutTicks, waiting and success fields are polled
     * in run.
     */
    public TaskTimer adTimer = new TaskTimer();
    /**
     * Purchase entry from 0 to 8 that the record screen and finishChapter operate on.
     */
    private static byte chapterIndex;
    /**
     * Rank below 6 makes the record screen ask for payment; at 6 or above confirming succeeds
     * without sending.
     */
    public static byte rankLevel;
    /**
     * Frames since the popup opened; timed popup types close after 30.
     */
    private int popupTimer;
    public static boolean popupActive;
    /**
     * Popup kind: 0 waiting for payment (ignores keys and time), 1 success, 2 failure, 3 another
     * status message.
     */
    public static byte popupType;
    public TextPanel popupText;
    /**
     * Pixel height of the popup panel, set from the number of text lines it shows.
     */
    public static int popupHeight;

    /**
     * The logical screen is 360x360, drawn later at x offset 140. curSceneId starts at -1 while
     * sceneId is -2, so the first frame sees a change and runs initSplash. The thread is started
     * last, so every field is set before run reads it.
     */
    public GameCanvas(Main midlet, Display display) {
        this.midlet = midlet;
        Resources.screenWidth = 360;
        Resources.screenHeight = 360;
        curSceneId = -1;
        setScene(-2);
        prevSceneId = -1;
        inputCount = 0;
        inputQueue = new int[5][2];
        backBuffer = Image.createImage(360, 360);
        backGraphics = backBuffer.getGraphics();
        resourceLoader = new ResourceLoader();
        gameStarted = false;
        textPanel = new TextPanel();
        popupText = new TextPanel();
        random = new Random();
        storage = new  Storage();
        keyPadPanel = new KeyPadPanel(this);
        setFullScreenMode(true);
        // Records the device's FIRE key code so that key mapping elsewhere can recognise it.
        KeyState.fireKeyCode = getKeyCode(FIRE);
        soundState = 0;
        startThread();
    }

    /**
     * Sets running before starting the thread, because run exits at once when running is false.
     */
    private void startThread() {
        running = true;
        paused = false;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Called when the canvas loses the screen. Outside the splash, loading, map-loading, quit and
     * pause scenes it sets the pause overlay, which remains after showNotify until the left soft
     * key clears it. Held keys are dropped so the player does not keep moving, and the player is
     * put back into action 0 unless its aiMode is 4.
     */
    public final void hideNotify() {
        paused = true;
        if (curSceneId != -2 && curSceneId != -3 && curSceneId != 11 && curSceneId != 52 && curSceneId != -7 ) {
            pendingScene = 52;
        }
        if (GameMap.player != null) {
            GameMap.player.resetKeys();
            if (GameMap.player.aiMode != 4) {
                GameMap.player.setAction(0, GameMap.player.getFacing());
            }
        }
        if (musicOn && musicPlayer != null) {
            musicPlayer.pause();
        }
    }

    /**
     * Clears only the loop's pause. A pause overlay set by hideNotify stays until handlePauseKey
     * clears it.
     */
    public final void showNotify() {
        paused = false;
    }

    /**
     * Each frame runs in a fixed order: input is handled against the old scene, then leave and
     * enter, then tick, then a synchronous repaint. While paused the loop spins without sleeping.
     * An exception in one frame is printed and the loop goes on with the next frame.
     */
    public final void run() {
        while (running) {
            if (paused) {
                continue;
            }
            frameStartMs = System.currentTimeMillis();
            try {
                processInput();
                leaveScene();
                applyScene();
                updateScene();
                repaint();
                serviceRepaints();
                // Payment polling. While ticks remain, a reply that has arrived (waiting cleared)
                // ends the purchase at once; otherwise a type 0 popup is kept up. When the ticks
                // run out and the reply is still pending, the purchase is ended anyway and
                // finishChapter decides by TaskTimer.success.
                if (TaskTimer.timeoutTicks > 0) {
                    TaskTimer.timeoutTicks--;
                    if (!TaskTimer.waiting) {
                        adTimer.reset();
                        finishChapter();
                    } else if (!popupActive) {
                        showPopup((byte) 0);
                    }
                } else if (TaskTimer.waiting) {
                    adTimer.reset();
                    finishChapter();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            frameDurationMs = System.currentTimeMillis() - frameStartMs;
            // Sleeps only for what is left of the frame budget; for example, a 25 ms frame with a
            // 60 ms delay sleeps 35 ms, and slower frames go straight on.
            if (frameDurationMs < frameDelayMs) {
                try {
                    Thread.sleep(frameDelayMs - frameDurationMs);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Only records the request. The switch happens on the next frame, so code that runs after this
     * call in the same frame still sees the old curSceneId.
     */
    public static void setScene(int scene) {
        sceneId = scene;
    }

    /**
     * Runs the new scene's setup once per switch. Counters, list cursors and any open dialog are
     * reset first, so each init starts from a known state. Ids with no case here, such as 15,
     * still become current, only without setup.
     */
    private void applyScene() {
        if (sceneId == curSceneId) {
            return;
        }
        frameCounter = 0;
        selectedIndex = 1;
        scrollTop = 1;
        DialogManager.closeDialog(false);
        switch (sceneId) {
            case -8:
                initLogo();
                break;
            case -7:
                initQuit();
                break;
            case -5:
                startGame();
                break;
            case -4:
                initMenu();
                break;
            case -3:
                initLoading();
                break;
            case -2:
                initSplash();
                break;
            case 2:
                initSettings();
                break;
            case 3:
                initAbout();
                break;
            case 4:
                initHelp();
                break;
            case 8:
                initTitle();
                break;
            case 9:
                initSoundPrompt();
                break;
            case 11:
                initMapLoading();
                break;
            case 16:
                initSaveSlots();
                break;
            case 17:
                initCharacterSelect();
                break;
            case 20:
                initRecord();
                break;
        }
        // prevSceneId is taken from the scene being left, which lets back actions return to it.
        prevSceneId = curSceneId;
        curSceneId = sceneId;
    }

    /**
     * Advances the frame counter, then, unless the game is paused or a popup is showing, drives
     * music by soundState and ticks the current scene.
     */
    private void updateScene() {
        // Keeps the counter bounded so that modulo-based animations never see an overflowing
        // value.
        if (frameCounter < 2520) {
            frameCounter++;
        } else {
            frameCounter = 0;
        }
        // While the pause overlay is up, scene logic is frozen; only the counter moves.
        if (pendingScene == 52) {
            return;
        }
        // A popup also freezes the scene until it closes.
        if (popupActive) {
            tickPopup();
            return;
        }
        if (musicOn && volume > 0) {
            if (musicPlayer != null) {
                // State 2 starts looped playback (-1 loops) and moves to 1, so it starts only
                // once; state 0 stops the player every frame.
                if (soundState == 2) {
                    System.out.println(new StringBuffer("sound play ========= ").append(soundId).toString());
                    musicPlayer.setVolume(volume);
                    musicPlayer.play(0, -1);
                    soundState = 1;
                } else if (soundState == 0) {
                    musicPlayer.stop();
                }
            } else {
                System.out.println("sound is null ======");
            }
        }
        DialogManager.updateDialog();
        switch (curSceneId) {
            case -8:
                tickLogo();
                return;
            case -7:
                tickQuit();
                break;
            case -5:
                tickGame();
                return;
            case -4:
                spawnParticles();
                return;
            case -3:
                tickLoading();
                return;
            case -2:
                stepLogo();
                return;
            case 2:
                onSettingsBack();
                return;
            case 3:
                onAboutBack();
                return;
            case 4:
                return;
            case 11:
                updateLoadingStep();
                return;
            case 15:
                growPanel(panelWidth, panelHeight, 8, frameCounter);
                return;
        }
    }

    /**
     * The device screen is 640x360. It is cleared and the key pad is drawn there; the scene is
     * drawn into the 360x360 back buffer and blitted at x=140, which centres it ((640-360)/2).
     * Layers go in order: scene, dialog, popup, soft-key hints, fade.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 640, 360);
        graphics.setFont(GameData.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 640, 360);
        KeyPadPanel.drawKeyPad(graphics);
        // The pause overlay draws only its hint directly on the screen and skips the back buffer.
        if (pendingScene == 52) {
            drawContinueHint(graphics);
            return;
        }
        backGraphics.setClip(0, 0, 360, 360);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, 360, 360);
        try {
            switch (curSceneId) {
                case -8:
                    drawLogo(backGraphics);
                    break;
                // These scenes share the title artwork. Sound prompt, title, record and quit have
                // their own painters, and the rest (main menu and 15) use drawMainMenu.
                case -7:
                case -4:
                case 7:
                case 8:
                case 9:
                case 15:
                case 20:
                    if (curSceneId == 9) {
                        drawSoundPrompt(backGraphics);
                    } else if (curSceneId == 8) {
                        drawTitleBlink(backGraphics);
                    } else if (curSceneId == 20) {
                        drawInfo(backGraphics);
                    } else if (curSceneId == -7) {
                        drawQuit(backGraphics);
                    } else {
                        drawMainMenu(backGraphics);
                    }
                    break;
                case -5:
                    drawGame(backGraphics);
                    break;
                case -3:
                    drawLoading(backGraphics);
                    break;
                case -2:
                    drawLogoFrame(backGraphics);
                    break;
                case 2:
                    drawSettings(backGraphics);
                    break;
                case 3:
                    drawAbout(backGraphics);
                    break;
                case 4:
                    drawHelp(backGraphics);
                    break;
                case 11:
                    drawMapLoading(backGraphics);
                    break;
                case 16:
                    drawSaveSlots(backGraphics);
                    break;
                case 17:
                    drawCharacterSelect(backGraphics);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (DialogManager.dialogOpen) {
            DialogManager.paintDialog(backGraphics);
        }
        if (popupActive) {
            drawPopup(backGraphics);
        }
        drawHints(backGraphics);
        // The fade overlay is dropped once it reports finished, so later frames skip it.
        if (fadeScreen != null) {
            backGraphics.setClip(0, 0, 360, 360);
            fadeScreen.paint(backGraphics);
            if (fadeScreen.finished) {
                fadeScreen = null;
            }
        }
        graphics.drawImage(backBuffer, 140, 0, 0);
    }

    /**
     * Loads "title" followed by the index, once per slot. The array is created only when index 0
     * is requested, so callers must load index 0 first.
     */
    private void loadTitleImage(int index) {
        StringBuffer buffer = new StringBuffer("title");
        if (titleImages == null && index == 0) {
            titleImages =  new Image[6];
        }
        if (titleImages[index] == null) {
            buffer.append(index);
            titleImages[index] = resourceLoader.loadImage(buffer.toString());
        }
    }

    /**
     * Teardown for the scene being left; it runs before applyScene, while curSceneId still names
     * the old scene.
     */
    private void leaveScene() {
        if (sceneId == curSceneId) {
            return;
        }
        switch (curSceneId) {
            case -8:
                clearLogo();
                return;
            case -5:
                shutdown();
                return;
            case -3:
                return;
            case -2:
            case 8:
                releaseLogo();
                return;
            case 2:
                clearSettingsMenu();
                return;
            case 9:
                return;
            case 11:
                releaseMapLoading();
                return;
            case 17:
                clearMenus();
                return;
            // Leaving the record screen restores music and clears its text through initInfo.
            case 20:
                initInfo();
                break;
        }
    }

    /**
     * Keys are routed in priority order. The pause overlay takes them first, then a popup, where
     * any key tries to dismiss it. The title screen acts immediately instead of queuing.
     * Everything else waits in the queue for the next processInput.
     */
    public final void keyPressed(int key) {
        lastKey = key;
        int mappedKey = KeyMapper.mapKey(key);
        if (pendingScene == 52) {
            handlePauseKey(mappedKey);
            return;
        }
        if (popupActive) {
            dismissPopup();
            return;
        }
        if (curSceneId == 8) {
            onTitleKey(mappedKey);
            return;
        }
        if (inputCount < 5) {
            inputQueue[inputCount][0] = 1;
            inputQueue[inputCount++][1] = mappedKey;
        }
    }

    /**
     * Releases are queued even during pause or a popup, and lastKey is cleared so a later pointer
     * release does not release the same key again.
     */
    public final void keyReleased(int key) {
        int mappedKey = KeyMapper.mapKey(key);
        if (inputCount < 5) {
            inputQueue[inputCount][0] = 2;
            inputQueue[inputCount++][1] = mappedKey;
        }
        lastKey = 0;
    }

    /**
     * Dispatches queued events to the handler of the current scene. The -5 gameplay scene forwards
     * releases too; other scenes skip them. Scenes with no case here, and the two loading scenes,
     * discard their events, because the queue is emptied either way.
     */
    private void processInput() {
        inputIndex = 0;
        switch (curSceneId) {
            case -7:
                while (inputIndex < inputCount) {
                    if (inputQueue[inputIndex][0] == 1) {
                        handleQuitKey(inputQueue[inputIndex++][1]);
                    } else {
                        inputIndex++;
                    }
                }
                break;
            case -5:
                while (inputIndex < inputCount) {
                    if (inputQueue[inputIndex][0] == 1) {
                        forwardKeyPress(inputQueue[inputIndex++][1]);
                    } else {
                        forwardKeyRelease(inputQueue[inputIndex++][1]);
                    }
                }
                break;
            case -4:
                while (inputIndex < inputCount) {
                    if (inputQueue[inputIndex][0] == 1) {
                        handleMainMenuInput(inputQueue[inputIndex++][1]);
                    } else {
                        inputIndex++;
                    }
                }
                break;
            case -3:
                while (inputIndex < inputCount) {
                    if (inputQueue[inputIndex][0] == 1) {
                    }
                    inputIndex++;
                }
                break;
            case -2:
                while (inputIndex < inputCount) {
                    if (inputQueue[inputIndex][0] == 1) {
                    }
                    inputIndex++;
                }
                break;
            case 2:
                while (inputIndex < inputCount) {
                    if (inputQueue[inputIndex][0] == 1) {
                        handleAudioInput(inputQueue[inputIndex++][1]);
                    } else {
                        inputIndex++;
                    }
                }
                break;
            case 3:
                while (inputIndex < inputCount) {
                    if (inputQueue[inputIndex][0] == 1) {
                        handleAboutKey(inputQueue[inputIndex++][1]);
                    } else {
                        inputIndex++;
                    }
                }
                break;
            case 4:
                while (inputIndex < inputCount) {
                    if (inputQueue[inputIndex][0] == 1) {
                        handleHelpInput(inputQueue[inputIndex++][1]);
                    } else {
                        inputIndex++;
                    }
                }
                break;
            case 9:
                while (inputIndex < inputCount) {
                    if (inputQueue[inputIndex][0] == 1) {
                        handleSoundMenu(inputQueue[inputIndex++][1]);
                    } else {
                        inputIndex++;
                    }
                }
                break;
            case 16:
                while (inputIndex < inputCount) {
                    if (inputQueue[inputIndex][0] == 1) {
                        handleSaveInput(inputQueue[inputIndex++][1]);
                    } else {
                        inputIndex++;
                    }
                }
                break;
            case 17:
                while (inputIndex < inputCount) {
                    if (inputQueue[inputIndex][0] == 1) {
                        handleCharacterInput(inputQueue[inputIndex++][1]);
                    } else {
                        inputIndex++;
                    }
                }
                break;
            case 20:
                while (inputIndex < inputCount) {
                    if (inputQueue[inputIndex][0] == 1) {
                        handleInfoKey(inputQueue[inputIndex++][1]);
                    } else {
                        inputIndex++;
                    }
                }
                break;
        }
        inputCount = 0;
    }

    /**
     * Touch coordinates are in device-screen pixels, so the 140-pixel offset of the back buffer is
     * added to the layout values from GameData. During gameplay, a tap is turned into the same key
     * codes that key presses produce.
     */
    public final void pointerPressed(int x, int y) {
        keyPadPanel.handlePointer(x, y);
        switch (curSceneId) {
            case -5:
                int action = 0;
                int startX = GameData.choiceX + 140;
                int totalWidth = GameData.panelSizes[1][0] * DialogManager.shortcutSlots.length;
                if (Utils.pointInRectangle(x, y, startX, GameData.choiceY, totalWidth, GameData.panelSizes[1][1])) {
                    // Picks the shortcut slot from the tap position. For example, with 40-pixel
                    // slots, a tap 85 pixels past startX gives slot 2 and action 25. A slot beyond
                    // 3 leaves action 0, which is still forwarded.
                    switch ((x - startX) / GameData.panelSizes[1][0]) {
                        case 0:
                            action = 23;
                            break;
                        case 1:
                            action = 24;
                            break;
                        case 2:
                            action = 25;
                            break;
                        case 3:
                            action = 26;
                            break;
                    }
                    forwardKeyPress(action);
                }
                // A fixed box near the top of the right-hand side of the screen acts as key 10.
                if (x > 440 && x < 500 && y < 60) {
                    forwardKeyPress(10);
                }
                // The hit box is built from the grid position plus fixed offsets; a tap inside it
                // sends key 20.
                int hitLeft = GameData.gridX + 18 + 140;
                int hitWidth = GameData.gridInnerWidth;
                int hitTop = GameData.gridY + 29 + 145;
                int hitHeight = GameData.lineHeight;
                if (x > hitLeft && x < hitLeft + hitWidth && y > hitTop && y < hitTop + hitHeight) {
                    forwardKeyPress(20);
                }
                break;
        }
    }

    /**
     * Releases whatever key was pressed last, so a tap that went through keyPadPanel behaves as a
     * press followed by a release.
     */
    public final void pointerReleased(int x, int y) {
        keyReleased(lastKey);
    }

    /**
     * Logo scene -8: loads one image, prepares a screen-sized Background to draw it, and copies
     * its pixels into logoPixels.
     */
    private void initLogo() {
        frameDelayMs = 60;
        counter = 0;
        logoImage = resourceLoader.loadImage("Logo");
        background = new Background(360, 360);
        logoPixels = new int[logoImage.getWidth() * logoImage.getHeight()];
        logoImage.getRGB(logoPixels, 0, logoImage.getWidth(), 0, 0, logoImage.getWidth(), logoImage.getHeight());
    }

    private void drawLogo(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 360, 360);
        if (logoImage == null) {
            return;
        }
        background.draw(graphics, logoImage);
    }

    /**
     * Moves to the loading scene after 51 ticks, about three seconds at 60 ms per frame.
     */
    private static void tickLogo() {
        counter++;
        if (counter > 50) {
            setScene(-3);
        }
    }

    private void clearLogo() {
        logoImage = null;
    }

    /**
     * Splash scene -2 runs at 240 ms per frame, so each image from stepLogo stays up for 16
     * frames, about 3.8 s.
     */
    private static void initSplash() {
        counter = 0;
        frameDelayMs = 240;
    }

    /**
     * Every 16 frames loads the next numbered image: counter 0 gives "Logo0" and counter 16 gives
     * "Logo1". The first image that cannot be loaded ends the splash and switches to the -8 logo
     * scene.
     */
    private void stepLogo() {
        if (counter % 16 == 0) {
            logoImage = resourceLoader.loadImage(new StringBuffer("Logo").append(counter >> 4).toString());
            if (logoImage == null) {
                setScene(-8);
            }
        }
        counter++;
    }

    private void drawLogoFrame(Graphics graphics) {
        if (logoImage == null) {
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 360, 360);
        // Anchor 3 (HCENTER|VCENTER) centres the image on the 360x360 buffer.
        graphics.drawImage(logoImage, 180, 180, 3);
    }

    private void releaseLogo() {
        logoImage = null;
    }

    /**
     * Boot loading takes 15 steps, one per frame; stepLoading does the work for each step.
     */
    private void initLoading() {
        loadSteps = 15;
        loadStep = 0;
        loadProgress = 0;
        frameDelayMs = 60;
    }

    /**
     * Once the last step has run, moves on to the sound prompt (scene 9).
     */
    private void tickLoading() {
        stepLoading();
        if (loadStep == 15) {
            setScene(9);
        }
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 360);
        graphics.setColor(12303291);
        graphics.drawString("\u52a0\u8f7d\u4e2d\u3002\u3002\u3002", 180, 178, 33);
        graphics.setColor(16777215);
        graphics.drawRect(0, 182, 360, 8);
        // Fills the bar one column at a time. (x + loadProgress) & 63 runs from 0 to 63, so the
        // distance from 32 runs from 0 to 32, and shifted left by 2 and plus 64 gives greys from
        // 64 to 192. The stripe pattern slides as progress grows.
        for (int x = 0; x < loadProgress; x++) {
            int shade = 64 + (Math.abs(32 - (x + loadProgress & 0x3f)) << 2);
            graphics.setColor(shade, shade, shade);
            graphics.fillRect(x, 184, 1, 5);
        }
    }

    /**
     * Maps the step onto a bar of at most 332 pixels; for example, step 5 of 15 gives 5*332/15 =
     * 110.
     */
    private void advanceLoading() {
        loadStep++;
        loadProgress = loadStep * 332 / loadSteps;
    }

    /**
     * Spreads start-up loading over frames so the bar can repaint between steps. Steps 7 to 12
     * also load title images 0 to 5 in order, and step 7 loads index 0 first, which creates the
     * array.
     */
    private void stepLoading() {
        advanceLoading();
        if (loadStep >= 7 && loadStep < 13) {
            loadTitleImage(loadStep - 7);
        }
        switch (loadStep) {
            case 1:
                // The dialog manager must exist before loadGame runs. Record 1 restores the sound
                // settings and record 6 restores purchase progress.
                dialogs = new DialogManager(this);
                loadGame(1);
                loadGame(6);
                break;
            case 2:
                GameMap.scriptEngine = new ScriptEngine();
                GameMap.scriptEngine.addTasks();
                break;
            case 3:
                break;
            case 4:
                Resources.stateImages = new Image[15];
                keyImage = resourceLoader.loadImage("key");
                Resources.selectBar = resourceLoader.loadImage("stateui11");
                Resources.selectBarWidth = Resources.selectBar.getWidth();
                break;
            case 5:
                DialogManager.images = new Image[17];
                for (int index = 0; index < DialogManager.images.length; index++) {
                    DialogManager.images[index] = resourceLoader.loadImage(new StringBuffer("gameui").append(index).toString());
                }
                break;
            case 6:
                Resources.digitImages = new Image[5];
                for (int index = 0; index < Resources.digitImages.length; index++) {
                    Resources.digitImages[index] = resourceLoader.loadImage(new StringBuffer("shuzi").append(index).toString());
                }
                break;
            case 7:
                Resources.dialogImages = new Image[2];
                Resources.dialogImages[0] = resourceLoader.loadImage("dialog0");
                Resources.missionImage = resourceLoader.loadImage("mission");
                // The mission image holds three frames side by side, so one frame is a third of
                // its width.
                Resources.missionFrameWidth = Resources.missionImage.getWidth() / 3;
                Resources.missionFrameHeight = Resources.missionImage.getHeight();
                Resources.dialogImages[1] = resourceLoader.loadImage("dialog1");
                break;
            case 8:
                // Record 2 restores whether a save exists, which the main menu needs.
                loadGame(2);
                break;
            case 9:
                soundId = 10;
                musicPlayer = new  SoundPlayer(soundId, 1);
                break;
            case 10:
                sfxPlayer = new  SoundPlayer(12, 2);
                break;
        }
    }

    /**
     * Map-loading scene 11: frees menu artwork, enters the map named by GameMap, and loads the two
     * progress images. It also reads the map's music id and shows one random tip in textPanel.
     * Music stays stopped (soundState 0) until the map is ready.
     */
    private void initMapLoading() {
        soundState = 0;
        clearHints();
        releaseImages();
        loadSteps = 20;
        loadStep = 0;
        fadeScreen = null;
        GameMap.enterMap(GameMap.getMapName());
        loadingImages = new Image[2];
        loadingImages[0] = resourceLoader.loadImage("loading0");
        loadingImages[1] = resourceLoader.loadImage(new StringBuffer("loading").append(GameMap.loadingSuffix).toString());
        // The map's music id is kept as a decimal string; a non-numeric value would throw here.
        soundId = Integer.parseInt(GameMap.musicId);
        int index = Utils.randomInt(GameStrings.systemMessages.length);
        StringBuffer buffer = new StringBuffer("\u6e29\u99a8\u63d0\u793a\uff1a");
        buffer.append(GameStrings.systemMessages[index]);
        textPanel.setSize(300, 80);
        textPanel.setText(buffer.toString());
    }

    private void releaseMapLoading() {
        logoImage = null;
        loadingImages[0] = null;
        loadingImages[1] = null;
        loadingImages = null;
    }

    /**
     * Advances one step per frame up to loadSteps (20). From step 2 on, dialogs.loadMap is called
     * every frame. Once the fade created at step 18 reports fadingIn, the gameplay scene is
     * requested.
     */
    private void updateLoadingStep() {
        if (loadStep > 1) {
            dialogs.loadMap();
        }
        switch (loadStep) {
            case 1:
                loadSpriteSheet();
                break;
            case 16:
                // Builds the shortcut item table once. Slot values from 1 to 999 are item ids and
                // are resolved to inventory items; values of 1000 and above are skills (see
                // applyCharacter) and are left out.
                if (DialogManager.shortcutItems == null) {
                    DialogManager.shortcutItems = new Item[DialogManager.shortcutSlots.length];
                    for (int index = 0; index < DialogManager.shortcutItems.length; index++) {
                        if (DialogManager.shortcutSlots[index] > 0 && DialogManager.shortcutSlots[index] < 1000) {
                            int itemIndex = Item.findIndex(DialogManager.shortcutSlots[index]);
                            DialogManager.shortcutItems[index] = (Item) Item.itemList.elementAt(itemIndex);
                        }
                    }
                }
                break;
            case 18:
                fadeScreen = new SplashScreen((byte) 4);
                break;
            case 19:
                musicPlayer = new  SoundPlayer(soundId, 1);
                break;
        }
        if (fadeScreen != null && fadeScreen.fadingIn) {
            setScene(-5);

        }
        if (loadStep < loadSteps) {
            loadStep++;
        }
    }

    /**
     * Cuts the name sheet into horizontal strips of captionSize[1] pixels, each one pixel narrower
     * than captionSize[0]. A 200-pixel-tall sheet with 20-pixel captions gives 10 images.
     */
    private static void loadSpriteSheet() {
        Image spriteImage = resourceLoader.loadImage("spritename");
        Resources.nameImages = new Image[spriteImage.getHeight() / GameData.captionSize[1]];
        Resources.nameImageUsed = new boolean[Resources.nameImages.length];
        for (int row = 0; row < Resources.nameImages.length; row++) {
            Resources.nameImages[row] = Image.createImage(spriteImage, 0, row * GameData.captionSize[1], GameData.captionSize[0] - 1, GameData.captionSize[1], 0);
        }
    }

    /**
     * Shows progress by widening a clip over the second loading image and moving the first image
     * with it. For example, if the second image is 230 wide, width is 200 and x is (360-200-55)>>1
     * = 52; at step 10 of 20 the offset is 100.
     */
    private void drawMapLoading(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawString(GameMap.getMapInfo(), 180, 30, 17);
        int width = loadingImages[1].getWidth() - 30;
        int x = (360 - width - 55) >> 1;
        int offset = loadStep * width / loadSteps;
        graphics.drawImage(loadingImages[0], x + 30 + offset, 60, 0);
        graphics.setClip(x, 60, 30 + offset, 160);
        graphics.drawImage(loadingImages[1], x, 60, 0);
        graphics.setClip(0, 230, 360, 130);
        textPanel.draw(graphics, 30, 230, 0, scrollPos, true);
    }

    /**
     * Drawn straight onto the 640-wide screen; x=320 with anchor 17 (TOP|HCENTER) centres it.
     */
    private static void drawContinueHint(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawString("\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed", 320, 180, 17);
    }

    /**
     * Key 7 clears the pause overlay. Music resumes only if it had not been stopped (soundState
     * 0).
     */
    private void handlePauseKey(int key) {
        if (key == 7) {
            if (soundState != 0) {
                soundState = 2;
            }
            pendingScene = 0;
        }
    }

    private void initSoundPrompt() {
        setHintFlag(1);
        setHintFlag(2);
    }

    private static void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 360);
        graphics.setColor(16777215);
        graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 180, 180, 17);
    }

    /**
     * Key 3 turns all sound off; confirm keys (5, 7, 15) turn it on, using volume 5 if it was 0.
     * Both go on to the title scene.
     */
    private void handleSoundMenu(int key) {
        switch (key) {
            case 3:
                musicOn = false;
                sfxOn = false;
                applySound(volume);
                setScene(8);
                break;
            case 5:
            case 7:
            case 15:
                musicOn = true;
                sfxOn = true;
                if (volume == 0) {
                    volume = 5;
                }
                applySound(volume);
                setScene(8);
                break;
        }
    }

    private static void applySound(int level) {
        if (musicPlayer != null) {
            musicPlayer.setVolume(level);
        }
        if (sfxPlayer != null) {
            sfxPlayer.setVolume(level);
        }
    }

    /**
     * Arms growPanel for a later grow animation and removes the soft-key hints from the title.
     */
    private void initTitle() {
        clearHints();
        panelGrowing = true;
    }

    /**
     * The key image blinks: four frames shown, four frames hidden.
     */
    private void drawTitleBlink(Graphics graphics) {
        drawTitleScene(graphics);
        if (frameCounter / 4 % 2 == 0) {
            graphics.drawImage(keyImage, 180, 310, 17);
        }
    }

    /**
     * Any mapped key except -100 starts the opening animation (stage 1) and switches to the main
     * menu, where spawnParticles and drawTitleScene play it out.
     */
    private void onTitleKey(int key) {
        if (key != -100) {
            phase = 1;
            phaseTimer = 0;
            setScene(-4);
        }
    }

    /**
     * Grows the slot size over divisor steps. The full size is divided before multiplying, so
     * 160/8*3 gives 60. Once step passes divisor the size snaps to full and growing stops.
     */
    private void growPanel(int fullWidth, int fullHeight, int divisor, int step) {
        if (panelGrowing) {
            if (step <= divisor) {
                slotWidth = fullWidth / divisor * step;
                slotHeight = fullHeight / divisor * step;
                return;
            }
            panelGrowing = false;
            slotWidth = fullWidth;
            slotHeight = fullHeight;
        }
    }

    /**
     * Drops the logo, title images and menu cursors before a map loads, then asks for garbage
     * collection to free their memory.
     */
    private void releaseImages() {
        logoImage = null;
        if (titleImages == null) {
            return;
        }
        for (int index = titleImages.length - 1; index >= 0; index--) {
            titleImages[index] = null;
        }
        titleImages = null;
        menuCursors = null;
        System.gc();
    }

    /**
     * Drives the title opening. In stage 1, phaseTimer ticks every second frame and reaches stage
     * 2 at 25. The particle count is 5 for timer values 11 to 13 and 20 from 14. In stage 2 it
     * shrinks by 2 every (21 - count) frames down to 2, so a burst fades to a steady trickle. Each
     * frame adds particleCount new particles in a band across the title.
     */
    private void spawnParticles() {
        if (phase == 1) {
            if (frameCounter % 2 == 0) {
                phaseTimer++;
            }
            if (phaseTimer >= 25) {
                phase = 2;
            }
            if (phaseTimer > 10 && phaseTimer < 14) {
                particleCount = 5;
            } else if (phaseTimer >= 14) {
                particleCount = 20;
            }
        } else if (phase == 2) {
            if (frameCounter % (21 - particleCount) == 0 && particleCount > 2) {
                particleCount -= 2;
            }
        }
        for (int index = 0; index < particleCount; index++) {
            Particle particle =  new  Particle((byte) 0, 80 + Utils.randomInt(200), 115 + Utils.randomInt(5));
            Particle.particles.addElement(particle);
        }
    }

    /**
     * Main-menu setup: resets new-game defaults, sizes a 130-pixel list of 25-pixel rows (5
     * visible), and reloads the title art if it was freed. It also starts the menu music, and only
     * creates the cursor when none exists, so its position survives a return from a submenu.
     */
    private void initMenu() {
        clearHints();
        resetState();
        DialogManager.lastActionTime = 0L;
        frameCounter = 0;
        panelHeight = 130;
        scrollTop = 1;
        menuItems = GameStrings.mainMenuItems;
        menuCount = (byte) menuItems.length;
        // With no save, the first entry is hidden, so one row fewer can be selected.
        if (!hasSave) {
            menuCount--;
        }
        rowHeight = 25;
        rowsVisible = (byte) (panelHeight / rowHeight);
        if (menuCursors == null) {
            menuCursors =  new Frame[2];
            menuCursors[0] =  new Frame(0, menuCount, rowsVisible, true);
        }
        particleCount = 2;
        if (titleImages == null) {
            for (int index = 0; index < 6; index++) {
                loadTitleImage(index);
            }
        }
        soundId = 10;
        soundState = 2;
        if (musicPlayer == null) {
            musicPlayer = new SoundPlayer(soundId, 1);
        }
    }

    /**
     * Default state for a new game: starting map "03", no minimap, no coins, and an empty
     * task-progress table sized from GameData.
     */
    private static void resetState() {
        GameMap.mapName = "03";
        GameMap.showMinimap = false;
        coins = 0;
        Item.taskProgress = new byte[GameData.categorySizes[8]];
    }

    /**
     * Draws the title backdrop, two mirrored side panels (anchors 36 and 40 put them on either
     * side of the centre) and a sprite region. The positions follow the animation: timer values 0
     * to 9 cycle three source frames; 10 to 12 shake by 2 pixels; 13 to 22 lift the sprite 10
     * pixels and push the panels 8 pixels apart per step; 23 and 24 jitter at the top; after that
     * the sprite rests 100 pixels higher and the panels sit 80 pixels apart.
     */
    private void drawTitleScene(Graphics graphics) {
        graphics.drawImage(titleImages[0], 180, 360, 33);
        int x = 180 - titleImages[2].getWidth();
        int x1 = 360 - x;
        int srcX = 0;
        int regionY = 150;
        if (phase != 0) {
            if (phase != 1) {
                regionY -= 100;
                x -= 80;
                x1 += 80;
            } else if (phaseTimer < 10) {
                srcX = GameData.windowSize[0] * (phaseTimer % 3);
            } else if (phaseTimer < 13) {
                regionY = 150 + (phaseTimer % 2 == 0 ? 2 : -2);
                x -= (phaseTimer % 2 == 0 ? 1 : -1);
                x1 += (phaseTimer % 2 == 0 ? 1 : -1);
            } else if (phaseTimer < 23) {
                regionY = 150 - (phaseTimer - 13) * 10;
                x -= (phaseTimer - 13) * 8;
                x1 += (phaseTimer - 13) * 8;
            } else if (phaseTimer < 25) {
                regionY = 150 - (100 + (phaseTimer % 2 == 0 ? -2 : 2));
                x -= 80;
                x1 += 80;
            } else {
                regionY -= 100;
                x -= 80;
                x1 += 80;
            }
        }
        graphics.drawImage(titleImages[2], x, 360, 36);
        // Transform 2 mirrors the 94x161 panel so that the right-hand side reflects the left.
        graphics.drawRegion(titleImages[2], 0, 0, 94, 161, 2, x1, 360, 40);
        graphics.drawRegion(titleImages[1], srcX, 0, GameData.windowSize[0], GameData.windowSize[1], 0, 180, regionY, 17);
        Particle.paintAll(graphics);
        graphics.drawImage(titleImages[3], 0, 0, 0);
    }

    /**
     * The menu list appears only after the opening finishes. The highlight bar follows the
     * selected row within the visible window. Each label is cut from a strip image with one row
     * per entry: column 0 holds the highlighted look and column 1 the normal one.
     */
    private void drawMainMenu(Graphics graphics) {
        int baseY = 360 - panelHeight - 20;
        drawTitleScene(graphics);
        if (phase != 2) {
            return;
        }
        if (curSceneId == -4) {
            graphics.setColor(16711680);
            Utils.drawArrow(graphics, 176, baseY, (byte) 3);
            Utils.drawArrow(graphics, 176, baseY + rowsVisible * rowHeight + 10, (byte) 4);
        }
        baseY += 12;
        graphics.drawImage(titleImages[5], 180, baseY - 3 + (menuCursors[0].selected - menuCursors[0].top) * rowHeight, 17);
        for (int row = 0; row < menuCursors[0].visible; row++) {
            int rowOffset = (menuCursors[0].top + row - 1) * GameData.iconSize[1];
            // Without a save the hidden entry's strip row is skipped, so the labels stay in line
            // with the shifted selection in handleMainMenuInput.
            if (!hasSave && menuCursors[0].top + row > 0) {
                rowOffset += GameData.iconSize[1];
            }
            if (menuCursors[0].selected == menuCursors[0].top + row) {
                graphics.drawRegion(titleImages[4], 0, rowOffset, GameData.iconSize[0], GameData.iconSize[1], 0, 180, baseY + row * rowHeight, 17);
            } else {
                graphics.drawRegion(titleImages[4], GameData.iconSize[0], rowOffset, GameData.iconSize[0], GameData.iconSize[1], 0, 180, baseY + row * rowHeight, 17);
            }
        }
    }

    /**
     * Save-slot scene 16: loads the slot summaries (record 5) and puts a fresh player sprite,
     * built from the default appearance codes, at tile 12,12 so that the character screen can
     * preview it.
     */
    private void initSaveSlots() {
        setHintFlag(1);
        setHintFlag(2);
        loadGame(5);
        selectedIndex = 1;
        menuCount = 2;
        slotWidth = 200;
        slotHeight = 55;
        rowHeight = 60;
        GameMap.player = null;
        System.arraycopy(GameData.defaultSlotCodes, 0, GameScene.slotCodes, 0, GameData.defaultSlotCodes.length);
        dialogs.world.createSprite(1, 0, 0);
        GameMap.setStartPosition(12, 12);
    }

    private void drawSaveSlots(Graphics graphics) {
        drawTiledPanel(graphics, Resources.dialogImages[0], 0, 0, 360, 360);
        int x = (360 - slotWidth) >> 1;
        graphics.setColor(GameData.colors[1]);
        graphics.drawString("\u9009\u62e9\u5b58\u6863", 180, 60, 17);
        for (int slot = 0; slot < 2; slot++) {
            int y = 100 + slot * rowHeight;
            if (selectedIndex == slot + 1) {
                graphics.setColor(GameData.colors[1]);
            } else {
                graphics.setColor(GameData.colors[0]);
            }
            graphics.fillRoundRect(x, y, slotWidth, slotHeight, 6, 6);
            graphics.setColor(0);
            if (saveSlots[slot][0] == 0) {
                graphics.drawString("\u7a7a", 180, y + 15, 17);
            } else {
                graphics.drawLine(x, y + slotHeight / 2, x + slotWidth, y + slotHeight / 2);
                graphics.drawLine(x + (slotWidth >> 1), y, x + (slotWidth >> 1), y + slotHeight / 2);
                StringBuffer buffer = new StringBuffer("LV.");
                buffer.append(saveSlots[slot][0]);
                graphics.drawString(buffer.toString(), x + (slotWidth >> 2), y + 2, 17);
                graphics.drawString(GameStrings.mapData[saveSlots[slot][1]][1], x + (slotWidth >> 1), y + slotHeight / 2 + 2, 17);
                // The stored seconds become hh:mm; for example, 3725 seconds gives hours 1 and
                // minutes 2, printed as "01:02".
                int hours = saveSlots[slot][2] / 60 / 60;
                int minutes = saveSlots[slot][2] / 60 % 60;
                StringBuffer timeBuffer = new StringBuffer();
                if (hours < 10) {
                    timeBuffer.append("0");
                }
                timeBuffer.append(hours);
                timeBuffer.append(":");
                if (minutes < 10) {
                    timeBuffer.append("0");
                }
                timeBuffer.append(minutes);
                graphics.drawString(timeBuffer.toString(), x + slotWidth - (slotWidth >> 2), y + 2, 17);
            }
        }
        int labelY = 100 + (2 * rowHeight + 10);
        StringBuffer buffer = new StringBuffer("\u5b58\u6863");
        buffer.append(selectedIndex);
        graphics.setColor(GameData.colors[1]);
        graphics.drawString(buffer.toString(), 180, labelY, 17);
    }

    /**
     * Up and down move between the two slots unless a dialog is open. Back closes a dialog first
     * and only then returns to the menu. Confirm is passed on to an open dialog; otherwise it acts
     * on the chosen slot.
     */
    private void handleSaveInput(int key) {
        switch (key) {
            case 2:
            case 12:
                if (DialogManager.dialogOpen) {
                    return;
                }
                moveCursorUp(true);
                break;
            case 3:
                if (DialogManager.dialogOpen) {
                    DialogManager.closeDialog(true);
                } else {
                    setScene(-4);
                }
                break;
            case 5:
            case 7:
            case 15:
                if (DialogManager.dialogOpen) {
                    dialogs.handleDialogKey(7);
                    break;
                } else {
                    // A new game in an empty slot claims that slot and goes to character creation.
                    // Continuing from an empty slot opens dialog 28. For an occupied slot, dialog
                    // 27 (new game) or 26 (continue) handles the next step.
                    if (saveSlots[selectedIndex - 1][0] == 0) {
                        if (lastChoice == 1) {
                            setSaveSlot(selectedIndex - 1);
                            setScene(17);
                        } else {
                            DialogManager.openDialog((byte) 28, null, 180, 180, 200, 60, 1);
                        }
                    } else if (lastChoice == 1) {
                        DialogManager.openDialog((byte) 27, null, 180, 180, 200, 60, 1);
                    } else {
                        DialogManager.openDialog((byte) 26, null, 180, 180, 200, 60, 1);
                    }
                    break;
                }
            case 8:
            case 18:
                if (DialogManager.dialogOpen) {
                    return;
                }
                moveCursorDown(true);
                break;
        }
    }

    /**
     * 1-based with wrap. Going above row 1 jumps to the last row and scrolls so it is the bottom
     * visible row; for example, 6 items with 5 visible gives scrollTop 2.
     */
    private void moveCursorUp(boolean wrap) {
        if (selectedIndex > 1) {
            selectedIndex--;
        } else if (wrap) {
            selectedIndex = menuCount;
            scrollTop = (byte) (menuCount - (rowsVisible - 1));
        }
        if (selectedIndex < scrollTop) {
            scrollTop = (byte) selectedIndex;
        }
    }

    /**
     * Wraps from the last row back to the first and resets scrolling; otherwise scrolls down by
     * one when the selection passes the bottom visible row.
     */
    private void moveCursorDown(boolean wrap) {
        if (selectedIndex < menuCount) {
            selectedIndex++;
        } else if (wrap) {
            selectedIndex = 1;
            scrollTop = 1;
        }
        if (selectedIndex > scrollTop + (rowsVisible - 1)) {
            scrollTop++;
        }
    }

    /**
     * Rows are 1 gender, 2 face, 3 hair. Left and right cycle the selected row's cursor and
     * refresh the preview. The second gender uses codes offset by 3 for face and hair and 10 for
     * armour. Changing gender re-applies all three parts, so the preview always matches the chosen
     * options.
     */
    private void handleCharacterInput(int key) {
        switch (key) {
            case 2:
            case 12:
                moveCursorUp(true);
                break;
            case 3:
                setScene(16);
                break;
            case 4:
            case 6:
            case 14:
            case 16:
                menuCursors[selectedIndex - 1].handleKey(key);
                byte slotId = 0;
                int slotIndex = 0;
                int slotType = 0;
                if (menuCursors[0].selected == 1) {
                    if (selectedIndex == 1) {
                        GameMap.player.setPart(GameScene.slotFace, menuCursors[1].selected - 1, 3);
                        GameMap.player.setPart(GameScene.slotHair, menuCursors[2].selected - 1, 4);
                        GameMap.player.setPart(GameScene.slotArmor, 0, 2);
                    } else if (selectedIndex == 2) {
                        slotId = GameScene.slotFace;
                        slotIndex = menuCursors[1].selected - 1;
                        slotType = 3;
                    } else if (selectedIndex == 3) {
                        slotId = GameScene.slotHair;
                        slotIndex = menuCursors[2].selected - 1;
                        slotType = 4;
                    }
                } else if (selectedIndex == 1) {
                    GameMap.player.setPart(GameScene.slotFace, 3 + menuCursors[1].selected - 1, 3);
                    GameMap.player.setPart(GameScene.slotHair, 3 + menuCursors[2].selected - 1, 4);
                    GameMap.player.setPart(GameScene.slotArmor, 10, 2);
                } else if (selectedIndex == 2) {
                    slotId = GameScene.slotFace;
                    slotIndex = 3 + menuCursors[1].selected - 1;
                    slotType = 3;
                } else if (selectedIndex == 3) {
                    slotId = GameScene.slotHair;
                    slotIndex = 3 + menuCursors[2].selected - 1;
                    slotType = 4;
                }
                if (selectedIndex == 2 || selectedIndex == 3) {
                    GameMap.player.setPart(slotId, slotIndex, slotType);
                    break;
                }
                break;
            case 5:
            case 7:
            case 15:
                // Starts the play-time clock that recordProgress adds up, then commits the
                // character and loads the map.
                DialogManager.lastActionTime = System.currentTimeMillis();
                applyCharacter();
                setScene(11);
                break;
            case 8:
            case 18:
                moveCursorDown(true);
                break;
        }
    }

    /**
     * Turns the character choices into appearance codes. Each player layer then either receives
     * its starting equipment, created, added to the inventory, marked group 3 and equipped, or
     * takes the chosen code. The starting skills fill the shortcut slots as 1000 plus the skill
     * id, and skill 21 is learned as well.
     */
    private void applyCharacter() {
        if (menuCursors[0].selected == 1) {
            GameScene.gender = 0;
            appearanceCodes[GameScene.slotHair] = (byte) (menuCursors[2].selected - 1);
            appearanceCodes[GameScene.slotFace] = (byte) (menuCursors[1].selected - 1);
            appearanceCodes[GameScene.slotArmor] = 0;
        } else {
            GameScene.gender = 1;
            appearanceCodes[GameScene.slotHair] = (byte) (3 + menuCursors[2].selected - 1);
            appearanceCodes[GameScene.slotFace] = (byte) (3 + menuCursors[1].selected - 1);
            appearanceCodes[GameScene.slotArmor] = 10;
        }
        for (int index = 0; index < GameData.playerLayerLastItems.length; index++) {
            if (GameData.playerLayerLastItems[index] != 0) {
                Item item = Item.create(GameData.playerLayerLastItems[index], 1);
                Item.addOrMerge(item);
                item.group = 3;
                GameMap.player.equip((Equipment) item);
            } else {
                GameScene.slotCodes[index] = appearanceCodes[index];
            }
        }
        for (int index = 0; index < GameData.choiceCount; index++) {
            DialogManager.shortcutSlots[index] = 1000 + GameData.startingSkillIds[index];
            LearnedSkill.registerSkill(new LearnedSkill((byte) GameData.startingSkillIds[index]));
        }
        LearnedSkill.registerSkill(new LearnedSkill((byte) 21));
        GameMap.updateMagicFlags();
    }

    /**
     * Maps slot index 0 to record 3 and any other index to record 4.
     */
    public static void setSaveSlot(int slot) {
        if (slot == 0) {
            saveRecord = 3;
            return;
        }
        saveRecord = 4;
    }

    public static int getSaveSlot() {
        return saveRecord;
    }

    /**
     * Updates the active slot's summary with level and map, and adds the seconds since the last
     * stamp; for example, 90500 ms adds 90. The stamp is then reset so the next call counts only
     * new time.
     */
    private static void recordProgress() {
        saveSlots[saveRecord - 3][0] = GameMap.player.stats[0];
        saveSlots[saveRecord - 3][1] = GameMap.currentMapIndex;
        int[] slot = saveSlots[saveRecord - 3];
        slot[2] = (int) (slot[2] + (System.currentTimeMillis() - DialogManager.lastActionTime) / 1000L);
        DialogManager.lastActionTime = System.currentTimeMillis();
    }

    /**
     * Writes the summaries, then the full slot record, then the "has save" flag, so the main menu
     * shows the continue entry from then on.
     */
    public static void persistAll() {
        recordProgress();
        saveGame(5);
        saveGame(saveRecord);
        hasSave = true;
        saveGame(2);
    }

    /**
     * Takes a record number (3 or 4). It empties that slot's summary, clears the "has save" flag
     * when both slots are empty, and deletes the slot's record.
     */
    public static void newSaveSlot(int slot) {
        saveSlots[slot - 3] = new int[3];
        saveGame(5);
        if (saveSlots[0][0] == 0 && saveSlots[1][0] == 0) {
            hasSave = false;
            saveGame(2);
        }
        storage.delete(slot);
    }

    /**
     * Ignores input until the title opening has finished.
     */
    private void handleMainMenuInput(int key) {
        if (phase != 2) {
            return;
        }
        switch (key) {
            case 2:
            case 12:
                menuCursors[0].handleKey(key);
                break;
            case 5:
            case 7:
            case 15:
                int selected = menuCursors[0].selected;
                // without a save the "continue" entry is hidden, so later entries shift by one
                if (!hasSave && selected > 0) {
                    selected++;
                }
                switch (selected) {
                    case 1:
                        lastChoice = 2;
                        setScene(16);
                        break;
                    case 2:
                        lastChoice = 1;
                        setScene(16);
                        break;
                    case 3:
                        setScene(2);
                        break;
                    case 4:
                        setScene(4);
                        break;
                    case 5:
                        setScene(3);
                        break;
                    case 6:
                        setScene(-7);
                        break;
                }
                break;
            case 8:
            case 18:
                menuCursors[0].handleKey(key);
                break;
        }
    }

    /**
     * Settings scene 2 opens dialog 19. The dialog is centred during a game and sits lower over
     * the title art otherwise. Its cursor has one row per sound option, all visible.
     */
    private void initSettings() {
        clearHints();
        panelWidth = 160;
        panelHeight = 160;
        int x = (360 - panelWidth) >> 1;
        int y;
        if (gameStarted) {
            y = (360 - panelHeight) >> 1;
        } else {
            y = 360 - panelHeight - 60;
        }
        DialogManager.openDialog((byte) 19, null, x, y, panelWidth, panelHeight, 2);
        menuCount = (byte) GameStrings.soundOptions.length;
        menuCursor =  new Frame(0, menuCount, menuCount, true);
        rowHeight = 35;
    }

    /**
     * Once handleAudioInput has closed the dialog, returns to whichever scene opened settings.
     */
    private static void onSettingsBack() {
        if (!DialogManager.dialogOpen) {
            setScene(prevSceneId);
        }
    }

    private static void clearSettingsMenu() {
        menuCursor = null;
    }

    /**
     * Paints the settings rows inside the open dialog: labels on the left and values 80 pixels to
     * the right, with music and effects showing one of two fixed strings and volume its number.
     * The highlight bar and the left and right arrows follow the cursor.
     */
    public static void drawAudioOptions(Graphics graphics) {
        int x = DialogManager.dialog.getX() + 24;
        int y = DialogManager.dialog.getY() + 40;
        graphics.drawImage(Resources.selectBar, 180, y + (menuCursor.selected - 1) * rowHeight, 17);
        y += 2;
        graphics.setColor(16777215);
        for (int index = 0; index < menuCursor.count; index++) {
            graphics.drawString(GameStrings.soundOptions[index], x, y + index * rowHeight, 0);
        }
        x += 80;
        for (int index = 0; index < menuCursor.count; index++) {
            if (index == 0) {
                if (musicOn) {
                    graphics.drawString("\u5f00", x, y + index * rowHeight, 17);
                } else {
                    graphics.drawString("\u5173", x, y + index * rowHeight, 17);
                }
            } else if (index == 1) {
                if (sfxOn) {
                    graphics.drawString("\u5f00", x, y + index * rowHeight, 17);
                } else {
                    graphics.drawString("\u5173", x, y + index * rowHeight, 17);
                }
            } else if (index == 2) {
                graphics.drawString(String.valueOf(volume), x, y + index * rowHeight, 17);
            }
        }
        Utils.drawArrow(graphics, x - 25, y + 4 + (menuCursor.selected - 1) * rowHeight, (byte) 1);
        Utils.drawArrow(graphics, x + 15, y + 4 + (menuCursor.selected - 1) * rowHeight, (byte) 2);
    }

    /**
     * Back saves the sound settings (record 1) and closes the dialog, which onSettingsBack turns
     * into a return. Left and right both toggle the two on/off rows, while on the volume row they
     * step between 0 and 10.
     */
    private void handleAudioInput(int key) {
        if (menuLocked) {
            return;
        }
        switch (key) {
            case 2:
            case 12:
                menuCursor.handleKey(key);
                break;
            case 3:
                saveGame(1);
                DialogManager.closeDialog(true);
                break;
            case 4:
            case 14:
                switch (menuCursor.selected) {
                    case 1:
                        if (musicOn) {
                            musicOn = false;
                            musicPlayer.stop();
                        } else {
                            musicOn = true;
                            if (soundState != 0) {
                                soundState = 2;
                            }
                        }
                        break;
                    case 2:
                        if (sfxOn) {
                            sfxOn = false;
                        } else {
                            sfxOn = true;
                        }
                        break;
                    case 3:
                        if (volume > 0) {
                            volume--;
                            // Reaching volume 0 stops the music through soundState.
                            if (volume == 0) {
                                soundState = 0;
                            }
                            applySound(volume);
                        }
                        break;
                }
                break;
            case 6:
            case 16:
                switch (menuCursor.selected) {
                    case 1:
                        if (musicOn) {
                            musicOn = false;
                            musicPlayer.stop();
                        } else {
                            musicOn = true;
                            if (soundState != 0) {
                                soundState = 2;
                            }
                        }
                        break;
                    case 2:
                        if (sfxOn) {
                            sfxOn = false;
                        } else {
                            sfxOn = true;
                        }
                        break;
                    case 3:
                        if (volume < 10) {
                            // Outside a game, raising the volume from 0 restarts the menu music.
                            if (volume == 0 && !gameStarted) {
                                soundState = 2;
                            }
                            volume++;
                            applySound(volume);
                        }
                        break;
                }
                break;
            case 8:
            case 18:
                menuCursor.handleKey(key);
                break;
        }
    }

    private static void drawGame(Graphics graphics) {
        dialogs.paint(graphics);
    }

    private void drawSettings(Graphics graphics) {
        if (gameStarted) {
            dialogs.paint(graphics);
        } else {
            drawTitleScene(graphics);
        }
        if (DialogManager.dialog == null) {
            return;
        }
    }

    /**
     * During a game the about dialog is drawn over the game view; otherwise over the main menu.
     */
    private void drawAbout(Graphics graphics) {
        if (gameStarted) {
            dialogs.paint(graphics);
            return;
        }
        drawMainMenu(graphics);
    }

    private void drawHelp(Graphics graphics) {
        if (gameStarted) {
            dialogs.paint(graphics);
        } else {
            drawMainMenu(graphics);
        }
        // Shift binds looser than minus, so this is (360 - panelHeight) >> 1; a 230-pixel panel
        // gives 65.
        int y = 360 - panelHeight >> 1;
        drawTiledPanel(graphics, Resources.dialogImages[0], 360 - panelWidth >> 1, y, panelWidth, panelHeight);
        int labelY = y + 20;
        graphics.drawImage(Resources.selectBar, 180, labelY + (menuCursor.selected - 1) * rowHeight - 3, 17);
        graphics.setColor(GameData.colors[1]);
        for (int index = 0; index < menuCursor.count; index++) {
            graphics.drawString(GameStrings.helpTopics[index], 180, labelY + rowHeight * index, 17);
        }
    }

    /**
     * Record screen keys. Up and down page the text and back leaves. Key 7 either sends a payment
     * message or, at rank 6 or more, counts a success at once.
     */
    private void handleInfoKey(int key) {
        switch (key) {
            case 2:
            case 12:
                scrollUp();
                break;
            case 3:
                setScene(prevSceneId);
                break;
            case 7:
                if (rankLevel < 6) {
                    showPayPrompt();
                    break;
                } else {
                    TaskTimer.success = true;
                    finishChapter();
                    break;
                }
            case 8:
            case 18:
                scrollDown();
                break;
        }
    }

    /**
     * Ignores keys once the quit countdown has started (counter above 0).
     */
    private void handleQuitKey(int key) {
        if (counter > 0) {
            return;
        }
        if (DialogManager.dialogOpen) {
            handleMenuAction(key);
        }
    }

    private void handleAboutKey(int key) {
        if (DialogManager.dialogOpen) {
            handleMenuAction(key);
        }
    }

    /**
     * Shared dialog keys for help, about and quit. Up and down page the dialog, back closes it,
     * and confirm in the quit dialog (type 21) stops music and starts a 10-frame countdown that
     * tickQuit turns into exit.
     */
    private void handleMenuAction(int key) {
        switch (key) {
            case 2:
            case 12:
                DialogManager.dialog.prevPage();
                break;
            case 3:
                if (DialogManager.dialog.type == 18) {
                    DialogManager.closeDialog(true);
                } else {
                    DialogManager.closeDialog(false);
                }

                break;
            case 5:
            case 7:
            case 15:
                if (DialogManager.dialog.type == 21) {
                    musicPlayer.stop();
                    counter = 10;
                    clearHints();
                    DialogManager.closeDialog(false);
                }

                break;
            case 8:
            case 18:
                DialogManager.dialog.nextPage();
                break;
        }
    }

    /**
     * During the quit countdown nothing is drawn, so the cleared black buffer shows.
     */
    private void drawQuit(Graphics graphics) {
        if (counter == 0) {
            drawMainMenu(graphics);
            return;
        } else {
            graphics.setColor(16777215);
        }
    }

    /**
     * Runs only once per session. It asks the dialog manager's state machine to move from state 0
     * to state 41 and requests music.
     */
    private static void startGame() {
        if (gameStarted) {
            return;
        }
        soundState = 2;
        System.out.println("InitGame ========== ");
        DialogManager.currentState = 0;
        DialogManager.targetState =41;
        dialogs.enterTargetState();
        gameStarted = true;
    }

    /**
     * Each frame lets the dialog manager finish any pending state change before ticking it.
     */
    private static void tickGame() {
        dialogs.leaveState();
        dialogs.enterTargetState();
        dialogs.tick();
    }

    /**
     * Tears down the dialog manager, music and credits only when gameStarted is false; once a game
     * has started, leaving scene -5 keeps them.
     */
    private static void shutdown() {
        if (gameStarted) {
            return;
        }
        System.out.println("close game =========-==---========= ");
        if (dialogs != null) {
            dialogs.shutdown();
        }
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
        }
        CreditsScroller.clear();
    }

    private static void forwardKeyPress(int key) {
        dialogs.keyPressed(key);
    }

    private static void forwardKeyRelease(int key) {
        dialogs.keyReleased(key);
    }

    /**
     * Replaces the music player with one for the new id. Playback then depends on soundState in
     * updateScene.
     */
    public static void changeSound(int id) {
        soundId = id;
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
        }
        musicPlayer = new  SoundPlayer(soundId, 1);
    }

    /**
     * Opens the purchase record screen for the given entry.
     */
    public static void setChapter(int chapter) {
        setChapterIndex(chapter);
        setScene(20);
    }

    private static void setChapterIndex(int index) {
        chapterIndex = (byte) index;
    }

    /**
     * Character scene 17 builds one cursor each for gender, face and hair, sized from the first
     * gender's name lists. menuCount ends as 3 so that up and down move between the three rows.
     * The appearance codes start as a copy of the defaults.
     */
    private void initCharacterSelect() {
        setHintFlag(1);
        setHintFlag(2);
        menuCursors = new Frame[3];
        menuCount = (byte) GameStrings.genderNames.length;
        menuCursors[0] = new Frame(0, menuCount, 1, true);
        menuCount = (byte) GameStrings.faceNames[0].length;
        menuCursors[1] = new Frame(0, menuCount, 1, true);
        menuCount = (byte) GameStrings.hairStyles[0].length;
        menuCursors[2] = new Frame(0, menuCount, 1, true);
        menuCount = (byte) menuCursors.length;
        rowHeight = 35;
        appearanceCodes = new byte[GameData.defaultSlotCodes.length];
        System.arraycopy(GameData.defaultSlotCodes, 0, appearanceCodes, 0, GameData.defaultSlotCodes.length);
    }

    private void clearMenus() {
        menuCursors = null;
    }

    /**
     * Lists the three choices with arrows on the highlighted row and previews the player sprite
     * standing on a shadow ellipse. The preview is skipped once map loading has been requested,
     * because the player is being replaced.
     */
    private void drawCharacterSelect(Graphics graphics) {
        int x = ((360 - Resources.selectBar.getWidth()) >> 1) + 22;
        drawTiledPanel(graphics, Resources.dialogImages[0], 0, 0, 360, 360);
        graphics.setColor(GameData.colors[1]);
        graphics.drawString("\u8bbe\u5b9a\u89d2\u8272", 180, 60, 17);
        graphics.drawImage(Resources.selectBar, 180, 100 + (selectedIndex - 1) * rowHeight, 17);
        for (int index = 0; index < GameStrings.appearanceCategories.length; index++) {
            graphics.drawString(GameStrings.appearanceCategories[index], x, 102 + index * rowHeight, 0);
        }
        x += 85;
        int genderIndex = menuCursors[0].selected - 1;
        graphics.drawString(GameStrings.genderNames[genderIndex], x, 102, 17);
        graphics.drawString(GameStrings.faceNames[genderIndex][menuCursors[1].selected - 1], x, 102 + rowHeight, 17);
        graphics.drawString(GameStrings.hairStyles[genderIndex][menuCursors[2].selected - 1], x, 102 + 2 * rowHeight, 17);
        Utils.drawArrow(graphics, x - 32, 102 + (selectedIndex - 1) * rowHeight + 5, (byte) 1);
        Utils.drawArrow(graphics, x + 27, 102 + (selectedIndex - 1) * rowHeight + 5, (byte) 2);
        int labelY = 102 + (3 * rowHeight + 30);
        graphics.fillArc(165, labelY, 30, 15, 0, 360);
        labelY += 10;
        if (sceneId != 11) {
            GameMap.player.setX(180);
            GameMap.player.setY(labelY);
            GameMap.player.draw(graphics);
        }
    }

    /**
     * An open help page takes the keys first. Otherwise the topic list moves, back returns, and
     * confirm opens that topic's full text in dialog 17.
     */
    private void handleHelpInput(int key) {
        if (DialogManager.dialogOpen) {
            handleMenuAction(key);
            return;
        }
        switch (key) {
            case 2:
            case 8:
            case 12:
            case 18:
                menuCursor.handleKey(key);
                break;
            case 3:
                setScene(prevSceneId);
                break;
            case 5:
            case 7:
            case 15:
                DialogManager.openDialog((byte) 17, GameStrings.fullHelpText[menuCursor.selected - 1], 80, 60, 200, 240, 2);
                break;
        }
    }

    /**
     * Reuses menuCursor when it still exists. Settings and help both set it, and leaving settings
     * clears it.
     */
    private void initHelp() {
        setHintFlag(2);
        panelWidth = 180;
        panelHeight = 230;
        menuCount = (byte) GameStrings.helpTopics.length;
        if (menuCursor == null) {
            menuCursor = new Frame(0, menuCount, menuCount, true);
        }
        rowHeight = 33;
    }

    /**
     * About scene 3 opens dialog 18 with a fixed text in which "%n%" separates lines. The dialog
     * sits 30 pixels higher during a game.
     */
    private void initAbout() {
        slotWidth = 200;
        slotHeight = 200;
        int x = (360 - slotWidth) >> 1;
        int y = 90;
        if (gameStarted) {
            y -= 30;
        }
        scrollPos = 0;
        DialogManager.openDialog((byte) 18,
                "\u6e38\u620f\u540d\u79f0\uff1a%n%\u5730\u4e0b\u57ce\u4e0e\u9b3c\u5251\u58eb\u89c9\u9192%n%\u6e38\u620f\u7248\u672c\u53f7\uff1a%n%V1.0.0%n%\u5185\u5bb9\u63d0\u4f9b\uff1a%n%\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4%n%\u5ba2\u670d\u7535\u8bdd\uff1a%n%010-55550123%n%\u516c\u53f8\u90ae\u7bb1\uff1a%n%support@studio.example",
                x, y, slotWidth, slotHeight, 2);
    }

    private static void onAboutBack() {
        if (!DialogManager.dialogOpen) {
            setScene(prevSceneId);
        }
    }

    /**
     * Quit scene -7 opens confirm dialog 21 centred horizontally near the bottom, with y = 360 -
     * 65 - 40 = 255.
     */
    private void initQuit() {
        System.out.print("init quit ===========");
        counter = 0;
        slotWidth = 170;
        slotHeight = 65;
        DialogManager.openDialog((byte) 21, null, 180, 360 - slotHeight - 40, slotWidth, slotHeight, 1);
    }

    /**
     * Disposes of the dialog manager only when no game was started.
     */
    private static void releaseGame() {
        if (!gameStarted && dialogs != null) {
            dialogs.shutdown();
            dialogs = null;
        }
    }

    private void stopRunning() {
        musicPlayer.stop();
        running = false;
        paused = true;
    }

    /**
     * With a countdown running, exits when it reaches 1, about 9 frames after confirm. Without
     * one, it keeps the dialog updated and returns to the previous scene once the dialog is
     * closed, which cancels the quit.
     */
    private void tickQuit() {
        if (counter > 0) {
            counter--;
            if (counter == 1) {
                releaseGame();
                stopRunning();
                midlet.destroyApp(true);
                return;
            }
        } else {
            if (DialogManager.dialogOpen) {
                DialogManager.updateDialog();
                return;
            }
            setScene(prevSceneId);
        }
    }

    /**
     * Draws soft-key hints in the bottom 30-pixel strip. The tag image holds two halves of tagSize
     * each, left for confirm and right for back, and the text labels are used when the tags are
     * off. The soft-left image bobs by one pixel on alternate frames.
     */
    private void drawHints(Graphics graphics) {
        if (pendingScene == 52) {
            return;
        }
        if (DialogManager.images == null) {
            return;
        }
        if (DialogManager.images[6] == null) {
            return;
        }
        graphics.setClip(0, 330, 360, 30);
        graphics.setColor(16777215);
        if (hintConfirmTag) {
            graphics.drawRegion(DialogManager.images[6], 0, 0, GameData.tagSize[0], GameData.tagSize[1], 0, 6, 360 - GameData.tagSize[1] - 6, 0);
        } else if (hintConfirmText) {
            graphics.drawString(GameStrings.smsButtonNames[0], 5, 360 - GameData.fontHeight - 2, 20);
        }
        if (hintBackTag) {
            graphics.drawRegion(DialogManager.images[6], GameData.tagSize[0], 0, GameData.tagSize[0], GameData.tagSize[1], 0, 360 - GameData.tagSize[0] - 6, 360 - GameData.tagSize[1] - 6, 0);
        } else if (hintBackText) {
            graphics.drawString(GameStrings.smsButtonNames[1], 355, 360 - GameData.fontHeight - 2, 24);
        }
        if (hintSoftLeft) {
            graphics.drawImage(DialogManager.images[6], 5, 345 - frameCounter % 2, 20);
        }
    }

    /**
     * Draws a framed panel from a tile sheet of 16-pixel cells. Under a 16x16 clip, the sheet is
     * shifted so that corners come from cells 0 and 32 and edges and fill from cell 16; for
     * example, an inner tile draws the sheet at (x+ox-16, y+oy-16). The last column and row are
     * pinned to the far edge, so sizes that are not multiples of 16 overlap rather than overrun.
     * The clip is left inset by 3 for the content drawn after.
     */
    public static void drawTiledPanel(Graphics graphics, Image image, int x, int y, int width, int height) {
        for (int offsetX = 0; offsetX < width; offsetX += 16) {
            for (int offsetY = 0; offsetY < height; offsetY += 16) {
                if (offsetX == 0) {
                    if (offsetY == 0) {
                        graphics.setClip(x + offsetX, y + offsetY, 16, 16);
                        graphics.drawImage(image, x + offsetX, y + offsetY, 20);
                    } else if (height - offsetY <= 16) {
                        graphics.setClip(x + offsetX, y + height - 16, 16, 16);
                        graphics.drawImage(image, x + offsetX, y + height - 16 - 32, 20);
                    } else {
                        graphics.setClip(x + offsetX, y + offsetY, 16, 16);
                        graphics.drawImage(image, x + offsetX, y + offsetY - 16, 20);
                    }
                } else if (width - offsetX <= 16) {
                    if (offsetY == 0) {
                        graphics.setClip(x + width - 16, y + offsetY, 16, 16);
                        graphics.drawImage(image, x + width - 16 - 32, y + offsetY, 20);
                    } else if (height - offsetY <= 16) {
                        graphics.setClip(x + width - 16, y + height - 16, 16, 16);
                        graphics.drawImage(image, x + width - 16 - 32, y + height - 16 - 32, 20);
                    } else {
                        graphics.setClip(x + width - 16, y + offsetY, 16, 16);
                        graphics.drawImage(image, x + width - 16 - 32, y + offsetY - 16, 20);
                    }
                } else if (offsetY == 0) {
                    graphics.setClip(x + offsetX, y + offsetY, 16, 16);
                    graphics.drawImage(image, x + offsetX - 16, y + offsetY, 20);
                } else if (height - offsetY <= 16) {
                    graphics.setClip(x + offsetX, y + height - 16, 16, 16);
                    graphics.drawImage(image, x + offsetX - 16, y + height - 16 - 32, 20);
                } else {
                    graphics.setClip(x + offsetX, y + offsetY, 16, 16);
                    graphics.drawImage(image, x + offsetX - 16, y + offsetY - 16, 20);
                }
            }
        }
        graphics.setClip(x + 3, y + 3, width - 6, height - 6);
    }

    /**
     * Plays a clip only when effects are on and the volume is above zero.
     */
    public static void playSfx(int clip, int loops) {
        if (sfxOn && volume > 0) {
            sfxPlayer.play(clip, loops);
        }
    }

    /**
     * Record scene 20 shows the text labels on the soft keys and stops music. For an entry with no
     * payments yet, it asks PayClient for the message details and works out the goal as smsCount /
     * price; for example, 6 / 2 gives 3. When an alternative message is supplied the goal gets one
     * more, and chapterDone marks that case.
     */
    private void initRecord() {
        clearHints();
        setHintFlag(4);
        setHintFlag(5);
        soundState = 0;
        payTexts = new String[2];
        if (chapterProgress[chapterIndex] <= 0) {
            payResult = PayClient.request("541", "002", "00", "000", GameStrings.smsInfo[0]);
            chapterTexts[chapterIndex][0] = payResult.smsNumber;
            chapterTexts[chapterIndex][1] = payResult.smsContent;
            int price = payResult.price;
            chapterTexts[chapterIndex][2] = String.valueOf(price);
            chapterTexts[chapterIndex][3] = payResult.serviceName;
            payTexts[0] = payResult.extraNumber;
            payTexts[1] = payResult.extraContent;
            if (payTexts[0] == null) {
                chapterGoal[chapterIndex] = GameStrings.smsCount / price;
                chapterDone[chapterIndex] = false;
            } else {
                chapterGoal[chapterIndex] = GameStrings.smsCount / price + 1;
                chapterDone[chapterIndex] = true;
            }
        }
        buildRecordText();
    }

    /**
     * Builds the record text from string tables and the entry's saved values. When chapterDone is
     * set the goal shown is one lower, matching the extra payment added in initRecord. Remaining
     * payments are shown as goal minus progress. Rank 6 or more replaces everything with one fixed
     * message.
     */
    private void buildRecordText() {
        StringBuffer buffer = new StringBuffer();
        if (rankLevel < 6) {
            buffer.append(GameStrings.smsTemplates[0]);
            buffer.append(GameStrings.doubleExpDescriptions[chapterIndex]);
            buffer.append(GameStrings.smsInfo[6]);
            buffer.append(chapterTexts[chapterIndex][2]);
            buffer.append(GameStrings.smsInfo[2]);
            buffer.append(GameStrings.smsInfo[7]);
            buffer.append(GameStrings.smsInfo[8]);
            buffer.append("\uff0c");
            buffer.append(GameStrings.smsInfo[9]);
            if (!chapterDone[chapterIndex]) {
                buffer.append(chapterGoal[chapterIndex]);
            } else {
                buffer.append(chapterGoal[chapterIndex] - 1);
            }
            buffer.append(GameStrings.smsInfo[8]);
            buffer.append("\uff0c");
            buffer.append(GameStrings.smsInfo[1]);
            buffer.append(GameStrings.smsInfo[0]);
            buffer.append(GameStrings.smsInfo[2]);
            buffer.append(GameStrings.smsTemplates[1]);
            buffer.append(chapterTexts[chapterIndex][3]);
            buffer.append("%n%");
            buffer.append(GameStrings.smsInfo[10]);
            buffer.append(chapterProgress[chapterIndex]);
            buffer.append(GameStrings.smsInfo[4]);
            buffer.append("\uff0c");
            buffer.append(GameStrings.smsInfo[3]);
            buffer.append(chapterGoal[chapterIndex] - chapterProgress[chapterIndex]);
            buffer.append(GameStrings.smsInfo[4]);
            buffer.append("\u3002");
            if (chapterDone[chapterIndex]) {
                buffer.append(GameStrings.smsInfo[5]);
            }
        } else {
            buffer.append("\u60a8\u5df2\u8fbe\u5230\u6536\u8d39\u4e0a\u965018\u5143\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\u3002");
        }
        scrollPos = 0;
        textPanel.setSize(340, 320);
        textPanel.color = 16777215;
        textPanel.setText(buffer.toString());
    }

    /**
     * Runs when leaving the record screen. It requests music again unless the game is paused, and
     * clears the text.
     */
    private void initInfo() {
        clearHints();
        if (!DialogManager.paused) {
            soundState = 2;
        }
        textPanel.clear();
    }

    /**
     * Draws the current page, with arrows showing whether earlier or later pages exist.
     */
    private void drawInfo(Graphics graphics) {
        textPanel.draw(graphics, 10, 20, 20, scrollPos, true);
        if (scrollPos > 0) {
            Utils.drawArrow(graphics, 170, 345, (byte) 3);
        }
        if (scrollPos < textPanel.getPageCount() - 1) {
            Utils.drawArrow(graphics, 190, 345, (byte) 4);
        }
    }

    private void scrollUp() {
        if (scrollPos > 0) {
            scrollPos--;
        }
    }

    private void scrollDown() {
        if (scrollPos < textPanel.getPageCount() - 1) {
            scrollPos++;
        }
    }

    /**
     * Shows a status popup. Types 0, 2 and 3 use one line and type 1 uses three lines, each line
     * being font height plus 2 with 10 pixels of padding. Type 1 adds the entry's result message
     * when its goal is reached, then a fixed confirmation line.
     */
    public final void showPopup(byte type) {
        scrollPos = 0;
        popupTimer = 0;
        popupActive = true;
        popupType = type;
        StringBuffer buffer = new StringBuffer();
        switch (popupType) {
            case 0:
            case 2:
            case 3:
                popupHeight = GameData.fontHeight + 2 + 10;
                buffer.append(GameStrings.purchaseStatusMessages[popupType]);
                break;
            case 1:
                popupHeight = 3 * (GameData.fontHeight + 2) + 10;
                buffer.append(GameStrings.purchaseStatusMessages[popupType]);
                buffer.append("%n%");
                if (chapterProgress[chapterIndex] >= chapterGoal[chapterIndex]) {
                    buffer.append(GameStrings.purchaseResultMessages[chapterIndex]);
                    buffer.append("%n%");
                }
                buffer.append("\u6e38\u620f\u5df2\u4fdd\u5b58\uff01");
                break;
        }
        popupText.setSize(340, popupHeight - 10);
        popupText.color = 16777215;
        popupText.setText(buffer.toString());
    }

    /**
     * Types 1 to 3 close after 30 frames, about 1.8 s; type 0 stays until another popup replaces
     * it.
     */
    private void tickPopup() {
        popupTimer++;
        if (popupTimer > 30) {
            switch (popupType) {
                case 1:
                case 2:
                case 3:
                    popupActive = false;
                    popupText.clear();
                    break;
            }
        }
    }

    /**
     * Centres the popup panel vertically across the full width.
     */
    private void drawPopup(Graphics graphics) {
        int y = 360 - popupHeight >> 1;
        drawTiledPanel(graphics, Resources.dialogImages[0], 0, y, 360, popupHeight);
        popupText.draw(graphics, 10, y + 5, 17, scrollPos, true);
    }

    /**
     * Type 0 cannot be dismissed by a key.
     */
    private void dismissPopup() {
        if (popupType != 0) {
            popupActive = false;
            popupText.clear();
        }
    }

    /**
     * The first payment of an entry that received an alternative message uses payTexts; every
     * other payment uses the entry's own message.
     */
    private void showPayPrompt() {
        if (chapterProgress[chapterIndex] > 0) {
            adTimer.send(chapterTexts[chapterIndex][0], chapterTexts[chapterIndex][1]);
            return;
        }
        if (!chapterDone[chapterIndex]) {
            adTimer.send(chapterTexts[chapterIndex][0], chapterTexts[chapterIndex][1]);
            return;
        }
        adTimer.send(payTexts[0], payTexts[1]);
    }

    /**
     * On success, counts one payment. When the goal is reached it grants that entry's reward,
     * saves the game, resets the count and returns to the previous scene; otherwise it rebuilds
     * the record text. Purchase progress (record 6) is saved after every success. A failure only
     * shows popup 2.
     */
    private void finishChapter() {
        if (TaskTimer.success) {
            chapterProgress[chapterIndex]++;
            if (chapterProgress[chapterIndex] >= chapterGoal[chapterIndex]) {
                switch (chapterIndex) {
                    case 0:
                        unlockedA = true;
                        break;
                    case 1:
                        unlockedB = true;
                        break;
                    case 2:
                        GameMap.player.restart();
                        GameMap.player.resetKeys();
                        break;
                    case 3:
                        GameMap.player.stats[13] += 10;
                        break;
                    case 4:
                        GameMap.player.stats[22] += 30000;
                        break;
                    case 5:
                        coins += 5;
                        break;
                    case 6:
                        unlockedE = true;
                        break;
                    case 7:
                        unlockedC = true;
                        break;
                    case 8:
                        unlockedD = true;
                        break;
                }
            }
            // The popup is built before the count is reset, so it can still see the goal being
            // reached and add the reward message.
            showPopup((byte) 1);
            if (chapterProgress[chapterIndex] >= chapterGoal[chapterIndex]) {
                persistAll();
                chapterProgress[chapterIndex] = 0;
                setScene(prevSceneId);
            } else {
                buildRecordText();
            }
            saveGame(6);
            return;
        }
        showPopup((byte) 2);
    }

    /**
     * Flags 1 and 2 turn on the confirm and back tag images, 3 the soft-left marker, and 4 and 5
     * the text labels; any other value does nothing.
     */
    public final void setHintFlag(int flag) {
        if (flag == 1) {
            hintConfirmTag = true;
            return;
        }
        if (flag == 2) {
            hintBackTag = true;
            return;
        }
        if (flag == 3) {
            hintSoftLeft = true;
            return;
        }
        if (flag == 4) {
            hintConfirmText = true;
            return;
        }
        if (flag == 5) {
            hintBackText = true;
        }
    }

    public final void clearHints() {
        hintConfirmTag = false;
        hintBackTag = false;
        hintSoftLeft = false;
        hintConfirmText = false;
        hintBackText = false;
    }

    /**
     * Reads one storage record and restores its fields in the exact order saveGame writes them. It
     * returns true only for record 1; the other records return false after being read, and false
     * is also returned when the record is absent or reading throws.
     */
    public static boolean loadGame(int slot) {
        DataInputStream stream;
        try {
            byte[] data;
            if ((data = storage.load("BraveFable", slot)) == null) {
                return false;
            }
            stream = new DataInputStream(new ByteArrayInputStream(data));
            switch (slot) {
                case 1:
                    musicOn = stream.readBoolean();
                    sfxOn = stream.readBoolean();
                    volume = stream.readByte();
                    break;
                case 2:
                    hasSave = stream.readBoolean();
                    return false;
                case 3:
                case 4:
                    // Restores the map first, because the map index chooses the map name and start
                    // position.
                    GameMap.currentMapIndex = stream.readInt();
                    GameMap.mapName = GameStrings.mapData[GameMap.currentMapIndex][0];
                    GameMap.setStartPosition(GameStrings.mapCoordinates[GameMap.currentMapIndex][0], GameStrings.mapCoordinates[GameMap.currentMapIndex][1]);
                    GameScene.gender = stream.readByte();
                    // Armour code is gender times 10, the same rule applyCharacter uses (0 or 10).
                    GameScene.slotCodes[GameScene.slotArmor] = (byte) (GameScene.gender * 10);
                    // Rebuilds the player's stats from the base table, then applies the saved
                    // level: each level above 1 adds 10 to maximum health and mana, so level 5
                    // adds 40.
                    int length = GameData.monsterStats[GameMap.player.animType - 1].length;
                    GameMap.player.stats = new int[length];
                    System.arraycopy(GameData.monsterStats[0], 0, GameMap.player.stats, 0, length);
                    GameMap.player.stats[0] = stream.readInt();
                    GameMap.player.initExpCost();
                    System.out.println(new StringBuffer("loadgame setExp =========== ").append(GameMap.player.stats[12]).toString());
                    GameMap.player.addMaxHealth((GameMap.player.stats[0] - 1) * 10);
                    GameMap.player.addMaxMana((GameMap.player.stats[0] - 1) * 10);
                    GameMap.player.stats[13] = stream.readInt();
                    // Stats 14 to 16 are cleared so that the three add calls below restore the
                    // saved values without doubling them.
                    GameMap.player.stats[14] = 0;
                    GameMap.player.stats[15] = 0;
                    GameMap.player.stats[16] = 0;
                    GameMap.player.addStrength(stream.readInt());
                    GameMap.player.addAgility(stream.readInt());
                    GameMap.player.addSpirit(stream.readInt());
                    GameMap.player.stats[22] = stream.readInt();
                    GameMap.player.setHealth(stream.readInt());
                    GameMap.player.setMana(stream.readInt());
                    GameMap.player.exp = stream.readInt();
                    GameScene.slotCodes[GameScene.slotHair] = stream.readByte();
                    GameScene.slotCodes[GameScene.slotFace] = stream.readByte();
                    GameMap.player.setPart(GameScene.slotFace, GameScene.slotCodes[GameScene.slotFace], 3);
                    GameMap.player.setPart(GameScene.slotHair, GameScene.slotCodes[GameScene.slotHair], 4);
                    GameMap.player.setPart(GameScene.slotArmor, GameScene.slotCodes[GameScene.slotArmor], 2);
                    int itemCount = stream.readInt();
                    for (int index = 0; index < itemCount; index++) {
                        int itemId;
                        // Item ids below consumableStart are equipment with group, enhance level,
                        // quality and a payload, each saved as an int; group 3 means equipped.
                        // Other items store only their count.
                        if ((itemId = stream.readInt()) < GameData.consumableStart) {
                            Equipment equipment = (Equipment) Item.create(itemId, 1);
                            Item.appendItem(equipment);
                            equipment.group = (byte) stream.readInt();
                            equipment.enhanceLevel = (byte) stream.readInt();
                            equipment.quality = (byte) stream.readInt();
                            int payloadLength = stream.readInt();
                            byte[] payloadBytes = new byte[payloadLength];
                            for (int i2 = 0; i2 < payloadLength; i2++) {
                                payloadBytes[i2] = (byte) stream.readInt();
                            }
                            equipment.setPayload(payloadBytes);
                            if (equipment.group == 3) {
                                GameMap.player.equip(equipment);
                            }
                        } else {
                            Item.appendItem(Item.create(itemId, stream.readInt()));
                        }
                    }
                    int skillCount = stream.readInt();
                    for (int index = 0; index < skillCount; index++) {
                        byte skillId = (byte) stream.readInt();
                        LearnedSkill skill = new LearnedSkill(skillId);
                        LearnedSkill.levels[skill.skillId] = (byte) stream.readInt();
                        skill.progress = stream.readInt();
                        LearnedSkill.registerSkill(skill);
                    }
                    int equipCount = DialogManager.shortcutSlots.length;
                    for (int index = 0; index < equipCount; index++) {
                        DialogManager.shortcutSlots[index] = stream.readInt();
                    }
                    int triggerCount = stream.readInt();
                    // Triggers are restored by index, so the saved count must not exceed the
                    // script engine's trigger array. The finished flag is set or cleared to match
                    // the save.
                    for (int index = 0; index < triggerCount; index++) {
                        GameMap.scriptEngine.triggers[index].stage = (byte) stream.readInt();
                        if (stream.readInt() == 1) {
                            GameMap.scriptEngine.triggers[index].setFinished();
                        } else if (GameMap.scriptEngine.triggers[index].finished) {
                            GameMap.scriptEngine.triggers[index].clearFinished();
                        }
                    }
                    int questCount = stream.readInt();
                    System.out.println("load recordGame task =========== ");
                    for (int index = 0; index < questCount; index++) {
                        byte typeIndex = (byte) stream.readInt();
                        byte state = (byte) stream.readInt();
                        int count = stream.readInt();
                        int collected = stream.readInt();
                        int target = stream.readInt();
                        Quest quest = Quest.find(typeIndex);
                        // Quest types up to 8 are recreated and put at the front of the list;
                        // higher types reuse the quest that Quest.find returns.
                        if (typeIndex <= 8) {
                            Quest.insertFirst(quest = new Quest(typeIndex));
                        }
                        quest.state = state;
                        quest.count = count;
                        quest.collected = collected;
                        quest.secondCollected = target;
                        quest.updateLabel(quest.typeIndex);
                    }
                    int defeatedCount = stream.readInt();
                    for (int index = 0; index < defeatedCount; index++) {
                        Monster.defeatedFlags[index] = stream.readByte();
                    }
                    // Task progress is read from the last index down, matching the reversed order
                    // in which saveGame writes it.
                    for(int index=Item.taskProgress.length-1;index >=0; index--) {
                        Item.taskProgress[index] = stream.readByte();
                    }
                    coins = stream.readInt();
                    System.out.println("load recordGame over =========== ");
                    return false;
                case 5:
                    for (int index = 0; index < 2; index++) {
                        saveSlots[index][0] = stream.readInt();
                        saveSlots[index][1] = stream.readInt();
                        saveSlots[index][2] = stream.readInt();
                    }
                    return false;
                case 6:
                    unlockedA = stream.readBoolean();
                    unlockedB = stream.readBoolean();
                    unlockedC = stream.readBoolean();
                    unlockedE = stream.readBoolean();
                    unlockedD = stream.readBoolean();
                    rankLevel = stream.readByte();
                    // Each entry's four message strings are stored only while its progress is
                    // above zero, the same condition saveGame uses.
                    for (int index = 0; index < 9; index++) {
                        chapterGoal[index] = stream.readInt();
                        chapterProgress[index] = stream.readInt();
                        chapterDone[index] = stream.readBoolean();
                        if (chapterProgress[index] > 0) {
                            for (int part = 0; part < 4; part++) {
                                chapterTexts[index][part] = stream.readUTF();
                            }
                        }
                    }
                    return false;
                default:
                    return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    // record 1: sound settings, 2: save flag, 3/4: save slots, 5: slot summaries, 6: purchases
    private static void saveGame(int slot) {
        // The bytes are built in memory and written to storage as one record after the switch.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            switch (slot) {
                case 1:
                    output.writeBoolean(musicOn);
                    output.writeBoolean(sfxOn);
                    output.writeByte(volume);
                    break;
                case 2:
                    output.writeBoolean(hasSave);
                    break;
                case 3:
                case 4:
                    output.writeInt(GameMap.currentMapIndex);
                    output.writeByte(GameScene.gender);
                    output.writeInt(GameMap.player.stats[0]);
                    output.writeInt(GameMap.player.stats[13]);
                    // Stats 14 to 16 are the values loadGame passes back through addStrength,
                    // addAgility and addSpirit.
                    output.writeInt(GameMap.player.stats[14]);
                    output.writeInt(GameMap.player.stats[15]);
                    output.writeInt(GameMap.player.stats[16]);
                    output.writeInt(GameMap.player.stats[22]);
                    output.writeInt(GameMap.player.getHealth());
                    output.writeInt(GameMap.player.getMana());
                    output.writeInt(GameMap.player.exp);
                    output.writeByte(GameScene.slotCodes[GameScene.slotHair]);
                    output.writeByte(GameScene.slotCodes[GameScene.slotFace]);
                    int itemCount = Item.itemList.size();
                    output.writeInt(itemCount);
                    for (int index = 0; index < itemCount; index++) {
                        Item item = (Item) Item.itemList.elementAt(index);
                        output.writeInt(item.itemId);
                        if (item.itemId < GameData.consumableStart) {
                            Equipment equipment = (Equipment) item;
                            output.writeInt(equipment.group);
                            output.writeInt(equipment.enhanceLevel);
                            output.writeInt(equipment.quality);
                            int payloadLength = item.payload.length;
                            output.writeInt(payloadLength);
                            for (int i2 = 0; i2 < payloadLength; i2++) {
                                output.writeInt(item.payload[i2]);
                            }
                        } else {
                            output.writeInt(item.count);
                        }
                    }
                    int skillCount = LearnedSkill.learnedSkills.size();
                    output.writeInt(skillCount);
                    for (int index = 0; index < skillCount; index++) {
                        LearnedSkill skill = (LearnedSkill) LearnedSkill.learnedSkills.elementAt(index);
                        output.writeInt(skill.skillId);
                        output.writeInt(LearnedSkill.levels[skill.skillId]);
                        output.writeInt(skill.progress);
                    }
                    int equipCount = DialogManager.shortcutSlots.length;
                    for (int index = 0; index < equipCount; index++) {
                        output.writeInt(DialogManager.shortcutSlots[index]);
                    }
                    int triggerCount = GameMap.scriptEngine.triggers.length;
                    output.writeInt(triggerCount);
                    for (int index = 0; index < triggerCount; index++) {
                        // Saves each trigger's state from getTriggerState, followed by 1 or 0 for
                        // its finished flag.
                        output.writeInt(GameMap.scriptEngine.getTriggerState((byte) index));
                        output.writeInt(GameMap.scriptEngine.triggers[index].finished ? 1 : 0);
                    }
                    int questCount = Quest.quests.size();
                    output.writeInt(questCount);
                    for (int index = 0; index < questCount; index++) {
                        Quest quest = (Quest) Quest.quests.elementAt(index);
                        output.writeInt(quest.typeIndex);
                        output.writeInt(quest.state);
                        output.writeInt(quest.count);
                        output.writeInt(quest.collected);
                        output.writeInt(quest.secondCollected);
                    }
                    output.writeInt(Monster.defeatedFlags.length);
                    for (int index = 0; index < Monster.defeatedFlags.length; index++) {
                        output.writeByte(Monster.defeatedFlags[index]);
                    }
                    // Task progress is written from the last index down; loadGame reads it in the
                    // same reversed order.
                    for(int index=Item.taskProgress.length-1;index >= 0; index--) {
                        output.writeByte(Item.taskProgress[index]);
                    }
                    output.writeInt(coins);
                    System.out.println("save recordGame over ===========");
                    break;
                case 5:
                    for (int index = 0; index < 2; index++) {
                        output.writeInt(saveSlots[index][0]);
                        output.writeInt(saveSlots[index][1]);
                        output.writeInt(saveSlots[index][2]);
                    }
                    break;
                case 6:
                    output.writeBoolean(unlockedA);
                    output.writeBoolean(unlockedB);
                    output.writeBoolean(unlockedC);
                    output.writeBoolean(unlockedE);
                    output.writeBoolean(unlockedD);
                    output.writeByte(rankLevel);
                    for (int index = 0; index < 9; index++) {
                        output.writeInt(chapterGoal[index]);
                        output.writeInt(chapterProgress[index]);
                        output.writeBoolean(chapterDone[index]);
                        if (chapterProgress[index] > 0) {
                            for (int part = 0; part < 4; part++) {
                                output.writeUTF(chapterTexts[index][part]);
                            }
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        storage.save("BraveFable", slot, stream.toByteArray());
    }
}
