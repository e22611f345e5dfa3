/*
 * Plays the main story and side quest 11 from a new game. Tests a1 to a7 run in name order on one
 * MIDlet, each moving on from where the last stopped, between the town (map 18) and the field (map
 * 2). They check trigger stages, quest states, item counts and gold. marker reads which quest icon
 * frame is drawn over an actor, and nearest picks the closest living monster for reach to fight
 * until it dies. b1 then calls Trigger.check directly on new triggers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 16: the main story to the captain's reward and side quest 11, played; then the trigger table's rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryJobsTest extends GameDriver {

    static Trigger trigger(int i) {
        return GameMap.scriptEngine.triggers[i];
    }

    /** The quest marker icon ScriptEngine.drawTriggers draws over the actor (its frames told apart by colour), or -1. */
    static int marker(int type) throws Exception {
        // Three solid frames in blue 0x10, 0x20 and 0x30 stand in for the mission image, so the
        // colour of one pixel tells the frame.
        int w = Resources.missionFrameWidth, h = Resources.missionFrameHeight;
        Image frames = Image.createImage(3 * w, h), screen = Image.createImage(360, 360);
        for (int i = 0; i < 3; i++) {
            Graphics g = frames.getGraphics();
            g.setColor(0x10 * (i + 1));
            g.fillRect(i * w, 0, w, h);
        }
        // The new Graphics draws black by default, so an untouched pixel reads 0 and maps to -1.
        screen.getGraphics().fillRect(0, 0, 360, 360);
        Image mission = Resources.missionImage;
        Resources.missionImage = frames;
        try {
            Method m = ScriptEngine.class.getDeclaredMethod("drawTriggers", Graphics.class);
            m.setAccessible(true);
            m.invoke(GameMap.scriptEngine, screen.getGraphics());
        } finally {
            Resources.missionImage = mission;
        }
        Actor a = actor(type);
        int[] rgb = new int[1];
        // Samples the pixel above the actor's screen position, 60 pixels up and half a frame
        // higher: blue 0x30 gives 3 - 1 = 2, black gives -1.
        screen.getRGB(rgb, 0, 1, a.getScreenX(), a.getScreenY() - 60 - h / 2, 1, 1);
        return (rgb[0] & 0xff) / 0x10 - 1;
    }

    static int distance(Actor a) {
        // Manhattan distance in pixels between the actor's base point and the player's.
        return Math.abs(a.baseX - GameMap.player.baseX) + Math.abs(a.baseY - GameMap.player.baseY);
    }

    static Actor nearest(int type) {
        Actor best = null;
        for (int i = 0; i < GameMap.sprites.size(); i++) {
            Actor a = (Actor) GameMap.sprites.elementAt(i);
            // Only living actors count, so repeated calls move on to the next monster after one
            // dies; null when none of the type is alive.
            if (a.animType == type && a.alive && (best == null || distance(a) < distance(best))) {
                best = a;
            }
        }
        return best;
    }

    @Test
    public void a1PrologueSceneLeadsToTheTownWhereTheArrivalRuns() {
        toMainMenu();
        newGame();
        assertEquals(0, trigger(0).stage);
        // Tries rows 13 to 15 in turn and stops once eventIndex has passed 1, that is, once the
        // step onto the crystal started the prologue.
        for (int i = 0; i < 3 && GameMap.scriptEngine.eventIndex <= 1; i++) {
            run(23, 13 + i);
            walkTo(24, 13 + i);
        }
        waitFor("the hero's words at the crystal", () -> GameMap.scriptEngine.dialog != null, 3000);
        // The condition presses FIRE on every poll, paging the hero's text until the prologue's
        // scene effect begins.
        waitFor("the prologue scene", () -> {
            press(FIRE);
            return GameMap.scriptEngine.sceneEffect != null;
        }, 5000);
        readThrough();
        waitMap("18");
        readThrough();
        // Stage 2 is reached once the arrival in town has been read.
        assertEquals(2, trigger(0).stage);
    }

    @Test
    public void a2KnightGivesQuest0AndASword() {
        reach(actor(20), false);
        readThrough();
        assertEquals(3, trigger(0).stage);
        assertEquals(1, Quest.find((byte) 0).state);
        // The knight gives one item 0, the sword.
        assertEquals(1, count(0));
    }

    @Test
    public void a3CaptainOnTheFieldWithMarkerExplainsTheTask() throws Exception {
        travel("2", 2, 10);
        // Frame 0 before talking to the captain, frame 1 once the task is under way.
        assertEquals("!", 0, marker(28));
        reach(actor(28), false);
        readThrough();
        assertEquals(4, trigger(0).stage);
        // The captain hands over three of item 51.
        assertEquals(3, count(51));
        assertEquals("…", 1, marker(28));
    }

    @Test
    public void a4FiveSkeletonsCompleteQuest0AndTheCaptainRewards() throws Exception {
        // Read before the fights, so the check below isolates the captain's reward of 300.
        int gold = GameMap.player.getGold();
        for (int i = 0; i < 5; i++) {
            // Each time, reach fights the nearest living skeleton (type 16) until it is dead.
            reach(nearest(16), true);
        }
        assertEquals(2, Quest.find((byte) 0).state);
        assertEquals(5, Quest.find((byte) 0).collected);
        readThrough();
        assertEquals("the walk back to the captain", 5, trigger(0).stage);
        reach(actor(28), false);
        readThrough();
        assertEquals("the reward's one-shot script ended", 6, trigger(0).stage);
        assertEquals(gold + 300, GameMap.player.getGold());
        assertEquals(1, count(27));
        assertEquals(-1, marker(28));
    }

    @Test
    public void a5GrocerGivesSideQuest11ThenRepeatsItsLine() throws Exception {
        travel("18", 27, 11);
        // Walks to the grocer's part of town, so that the grocer (type 27) is nearby and drawn
        // when the marker is read.
        run(5, 15);
        assertEquals(0, marker(27));
        reach(actor(27), false);
        readThrough();
        assertEquals(1, trigger(3).stage);
        assertEquals(1, Quest.find((byte) 11).state);
        assertEquals(1, marker(27));
        reach(actor(27), false);           // the repeating stage: its line again, the stage stays
        readThrough();
        assertEquals(1, trigger(3).stage);
        assertFalse(trigger(3).finished);
    }

    @Test
    public void a6IronIsFoundInTheFieldsRuins() {
        travel("2", 2, 10);
        run(23, 13);
        walkTo(24, 13);
        readThrough();
        // Stepping onto the ruins gives 25 of item 83, which completes side quest 11 (state 2).
        assertEquals(25, count(83));
        assertEquals(2, Quest.find((byte) 11).state);
        assertEquals(2, trigger(3).stage);
    }

    @Test
    public void a7IronHandedInForPotionsAndGold() throws Exception {
        travel("18", 27, 11);
        run(5, 15);
        // Frame 2 shows over the grocer while the iron can be handed in.
        assertEquals(2, marker(27));
        int gold = GameMap.player.getGold(), potions = count(52);
        reach(actor(27), false);
        readThrough();
        // Handing in takes all 25 of item 83 and gives two of item 52 and 500 gold.
        assertEquals(0, count(83));
        assertEquals(potions + 2, count(52));
        assertEquals(gold + 500, GameMap.player.getGold());
        assertTrue("the last stage's end finishes the chain", trigger(3).finished);
        assertEquals(2, trigger(3).stage);
        assertEquals(-1, marker(27));
    }

    @Test
    public void b1TriggerRunsOnlyTheRowOfItsStageOnThisMap() {
        // Both triggers are built while the player is in town, so check looks only at rows for map
        // 18.
        Trigger story = new Trigger((byte) 0), side = new Trigger((byte) 3);   // in town (map 18)
        story.stage = 2;
        assertTrue(story.check());
        // Stage 2 has a town row, and check leaves its command id at 1.
        assertEquals(1, story.getCmdID());
        story.stage = 3;
        assertFalse("the captain's stage has no row in town", story.check());
        assertFalse("a chain without rows", new Trigger((byte) 1).check());
        side.stage = 1;
        assertTrue("side quest 11 in progress repeats in town", side.check() && side.isRepeating());
    }
}
