import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window (one per test class: surefire forks a
 * JVM per class) and plays it as a player does: key presses through the canvas, then the game
 * loop's own state is read.
 */
public abstract class GameDriver {
    /**
     * Negative key codes the canvas receives for the arrows, the centre key and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Static so every test in a class drives the one MIDlet started for it; null until startMidlet
     * has found the running Main.
     */
    static GameCanvas canvas;
    /** Every scene the game loop went through, in order (polled from the start of the MIDlet). */
    static final java.util.List<Integer> scenes = new java.util.concurrent.CopyOnWriteArrayList<Integer>();

    /**
     * A poll for waitFor; it is called again and again from the test thread while the game runs on
     * its own threads.
     */
    interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startMidlet() {
        // A second call in the same JVM reuses the MIDlet already running instead of starting
        // another one.
        if (canvas != null) {
            return;
        }
        // Records only changes of scene, every 5 ms. A scene that lasts less than one poll can be
        // missing from the list.
        Thread recorder = new Thread() {
            public void run() {
                while (true) {
                    if (scenes.isEmpty() || scenes.get(scenes.size() - 1) != GameCanvas.sceneId) {
                        scenes.add(GameCanvas.sceneId);
                    }
                    GameDriver.sleep(5);
                }
            }
        };
        // Daemon, so the endless loop does not keep the JVM alive after the last test.
        recorder.setDaemon(true);
        recorder.start();
        // The emulator runs on its own thread so this method can go on to wait for the MIDlet.
        new Thread() {
            public void run() {
                // The system class loader makes the game's statics the same ones the tests read
                // and write. Pointer coordinates elsewhere assume this 640 by 360 screen.
                Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "640", "360", "Main"});
            }
        }.start();
        waitFor("the MIDlet to start", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof Main;
            }
        }, 30000);
        canvas = ((Main) MIDletBridge.getCurrentMIDlet()).canvas;
    }

    /**
     * Checks the condition at least once, even when ms is 0. A timeout throws AssertionError, so
     * it fails the test, and the message includes the current scene.
     */
    static void waitFor(String what, Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (scene " + GameCanvas.sceneId + ")");
            }
            sleep(20);
        }
    }

    static void waitScene(final int scene, long ms) {
        waitFor("scene " + scene, new Condition() {
            public boolean holds() {
                return GameCanvas.sceneId == scene;
            }
        }, ms);
    }

    /**
     * Turns an interruption into an unchecked exception so callers need no throws clause.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A short key press: down, two frames, up, two frames. */
    static void press(int key) {
        canvas.keyPressed(key);
        sleep(150);
        canvas.keyReleased(key);
        sleep(150);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key down for the given time, as walking does. */
    static void hold(int key, long ms) {
        canvas.keyPressed(key);
        sleep(ms);
        canvas.keyReleased(key);
        sleep(150);
    }

    /** Moves the main menu's cursor to the given row (1-based, as shown) and selects it. */
    static void chooseMainMenuRow(int row) {
        // The cursor's selected value counts rows from 1, like row. The row must exist in the
        // menu, because the loop has no other way out.
        Frame cursor = ((Frame[]) get(canvas, "menuCursors"))[0];
        while (cursor.selected != row) {
            press(cursor.selected < row ? DOWN : UP);
        }
        press(FIRE);
    }

    /** From the start of the MIDlet to the main menu, answering the sound question with yes. */
    static void toMainMenu() {
        // Scene 9 is the sound question, where FIRE means yes. Scene 8 is the title, and -4 is the
        // main menu.
        waitScene(9, 30000);
        sleep(300);
        press(FIRE);
        waitScene(8, 5000);
        sleep(300);
        press(FIRE);
        waitScene(-4, 5000);
        sleep(3000);
    }

    static GameScene player() {
        return GameMap.player;
    }

    static int col() {
        // Tiles are 24 pixels wide. For example, baseX 50 is column 2.
        return GameMap.player.baseX / 24;
    }

    static int row() {
        // The minus 1 puts a base on a tile's bottom edge into that tile. For example, baseY 48 is
        // row 1 and baseY 49 is row 2.
        return (GameMap.player.baseY - 1) / 24;
    }

    /**
     * How much of the scenes list earlier waitMap calls have already used up.
     */
    static int scenesSeen;

    /** Waits until the map has been loaded (scene 11 since the last wait) and play has begun on it. */
    static void waitMap(final String id) {
        waitFor("map " + id, new Condition() {
            public boolean holds() {
                // Scene 11 must appear after the previous wait. Without that check, a map that is
                // still showing from before would pass at once. Scene -5 is play.
                return scenes.subList(scenesSeen, scenes.size()).contains(11) && GameCanvas.sceneId == -5 && id.equals(GameMap.getMapName()) && GameMap.player != null
                        && !GameMap.loading && DialogManager.dialog == null;
            }
        }, 20000);
        scenesSeen = scenes.size();
        sleep(500);
    }

    /** From the main menu (no save yet): new game, the first empty slot, default looks, the prologue. */
    static void newGame() {
        // FIRE on scene 16 takes the first slot, and FIRE on scene 17 keeps the default looks.
        chooseMainMenuRow(1);
        waitScene(16, 3000);
        sleep(500);
        press(FIRE);
        waitScene(17, 3000);
        sleep(500);
        press(FIRE);
        waitMap("03");
    }

    /** Walks tile by tile until the player stands on (c, r): columns first, rows when blocked, a side step when both are. */
    static void walkTo(int c, int r) {
        boolean columns = true;
        int side = DOWN;
        // Gives up after 300 tries without failing, so callers that need the tile must check it
        // themselves.
        for (int tries = 0; tries < 300 && (row() != r || col() != c); tries++) {
            if (col() == c) {
                columns = false;
            } else if (row() == r) {
                columns = true;
            }
            int key = columns ? (col() < c ? RIGHT : LEFT) : (row() < r ? DOWN : UP);
            if (!step(key)) {
                // Blocked with both axes still off means trying the other axis. Blocked with one
                // axis already right means two side steps, alternating sides each time.
                if (col() != c && row() != r) {
                    columns = !columns;
                } else {
                    side = side == DOWN ? UP : DOWN;
                    step(col() == c ? (side == DOWN ? RIGHT : LEFT) : side);
                    step(col() == c ? (side == DOWN ? RIGHT : LEFT) : side);
                }
            }
        }
        sleep(200);
    }

    /** One short step; false when the player did not move. */
    static boolean step(int key) {
        int x = GameMap.player.baseX, y = GameMap.player.baseY;
        canvas.keyPressed(key);
        sleep(60);
        canvas.keyReleased(key);
        sleep(60);
        // Also false when the key did something other than moving the player, such as opening a
        // box.
        return x != GameMap.player.baseX || y != GameMap.player.baseY;
    }

    /** Closes the script's text boxes and help prompts until the script is idle. */
    static void readThrough() {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (GameMap.scriptEngine.dialog != null) {
                press(FIRE);
            } else if (GameMap.scriptEngine.prompt != null) {
                press(SOFT_RIGHT);
            } else if (GameMap.scriptEngine.sceneEffect != null || GameCanvas.sceneId != -5 || !GameMap.scriptEngine.isIdle()) {
                sleep(100);
            } else {
                // Idle must still hold after 300 ms, because a script can open the next box just
                // after one closes.
                sleep(300);
                if (GameMap.scriptEngine.dialog == null && GameMap.scriptEngine.prompt == null && GameMap.scriptEngine.isIdle()) {
                    return;
                }
            }
        }
        throw new AssertionError("script did not end");
    }

    static Actor actor(int type) {
        // Returns the first match, or null. Every sprite is cast to Actor.
        for (int i = 0; i < GameMap.sprites.size(); i++) {
            Actor a = (Actor) GameMap.sprites.elementAt(i);
            if (a.animType == type) {
                return a;
            }
        }
        return null;
    }

    /** Walks to (c, r) holding the arrow keys (columns, then rows), then lines up tile by tile. */
    static void run(int c, int r) {
        for (int k = 0; k < 2; k++) {
            int key = k == 0 ? (col() < c ? RIGHT : LEFT) : (row() < r ? DOWN : UP);
            canvas.keyPressed(key);
            // Keeps the key held until the axis is reached, or until the position has not changed
            // for 20 polls (about 400 ms). Starting x and y at -1 means the first poll never
            // counts as still.
            for (int x = -1, y = -1, still = 0; (k == 0 ? col() != c : row() != r) && still < 20; sleep(20)) {
                still = x == GameMap.player.baseX && y == GameMap.player.baseY ? still + 1 : 0;
                x = GameMap.player.baseX;
                y = GameMap.player.baseY;
            }
            canvas.keyReleased(key);
            sleep(100);
        }
        // Fixes any overshoot from holding the key.
        walkTo(c, r);
    }

    static void reach(Actor a, boolean untilDead) {
        reach(a, untilDead, false);
    }

    /**
     * Walks up to the actor, faces it and holds fire (touch: the touch pad's big button) until it answers
     * (a text box or a shop) or, for a monster, dies.
     */
    static void reach(Actor a, boolean untilDead, boolean touch) {
        // Aims for the tile one to the left of the actor.
        run((a.baseX - 24) / 24, (a.baseY - 1) / 24);
        for (int tries = 0; tries < 80 && waiting(a, untilDead); tries++) {
            int dx = a.baseX - GameMap.player.baseX, dy = a.baseY - GameMap.player.baseY;
            // Facing codes are 0 down, 1 up, 2 left and 3 right, matching the keys chosen below.
            boolean vertical = Math.abs(dy) > 8 && Math.abs(dx) < 30 || Math.abs(dy) > Math.abs(dx);
            int key = vertical ? (dy > 0 ? DOWN : UP) : (dx > 0 ? RIGHT : LEFT);
            // More than 26 pixels away means taking a short step closer before trying to act.
            if (Math.abs(dx) + Math.abs(dy) > 26) {
                hold(key, 60);
                continue;
            }
            if (GameMap.player.facing != (vertical ? (dy > 0 ? 0 : 1) : (dx > 0 ? 3 : 2))) {
                press(key);
            }
            if (touch) {
                canvas.pointerPressed(577, 179);
            } else {
                canvas.keyPressed(FIRE);
            }
            // Holds the key for up to 1.5 s, letting go early once the actor answers or dies.
            for (int i = 0; i < 15 && waiting(a, untilDead); i++) {
                sleep(100);
            }
            if (touch) {
                canvas.pointerReleased(577, 179);
            } else {
                canvas.keyReleased(FIRE);
            }
            sleep(150);
        }
    }

    static boolean waiting(Actor a, boolean untilDead) {
        // For talk, an open text box or menu counts as an answer. Shops count as a menu.
        return untilDead ? a.alive : !a.talking && GameMap.scriptEngine.dialog == null && !GameMap.menuOpen;
    }

    static void travel(String map, int c, int r) {
        // Moves through the script engine directly, without walking.
        GameMap.scriptEngine.travelTo(map, c, r);
        waitMap(map);
    }

    static int count(int itemId) {
        int n = 0;
        for (Object o : Item.itemList) {
            // Adds up every stack of the item, and gives 0 when there is none.
            n += ((Item) o).itemId == itemId ? ((Item) o).count : 0;
        }
        return n;
    }

    /** Every Utils.randomInt(n) gives v % n from now on (v < 0: real dice again). */
    static void dice(final int v) {
        // Only nextInt() is fixed; every other Random method still rolls.
        GameCanvas.random = v < 0 ? new java.util.Random() : new java.util.Random() {
            public int nextInt() {
                return v;
            }
        };
    }

    static void waitDialog(final int type) {
        waitFor("dialog " + type, new Condition() {
            public boolean holds() {
                return DialogManager.dialog != null && DialogManager.dialog.type == type;
            }
        }, 3000);
    }

    /** The text a TextPanel shows, its colour marks left out. */
    static String text(TextPanel p) {
        StringBuilder s = new StringBuilder();
        for (Object line : (java.util.Vector<?>) get(p, "lines")) {
            for (Object part : (java.util.Vector<?>) line) {
                // Parts that are not strings are colour marks and are skipped.
                s.append(part instanceof String ? part : "");
            }
        }
        return s.toString();
    }

    /** A field of the object (a Class: a static field), private or not. */
    static Object get(Object o, String name) {
        try {
            // Looks only at the class's own declared fields, not inherited ones. A missing field
            // ends as a RuntimeException.
            java.lang.reflect.Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** New game through the prologue to the first town (story stage 1's arrival read). */
    static void playToTown() {
        newGame();
        // At most three rows are tried, and only while the prologue event has not started.
        for (int i = 0; i < 3 && GameMap.scriptEngine.eventIndex <= 1; i++) {
            run(23, 13 + i);               // beside the crystal (a wolf may stand in the way); one step on: the prologue
            walkTo(24, 13 + i);
        }
        readThrough();
        waitMap("18");
        readThrough();
    }
}
