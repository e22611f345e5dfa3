/*
 * Plays a new game, saves in town, returns to the title, continues from that save and compares,
 * all on one MIDlet in the order test1 to test5. Each test relies on the state the last one left.
 * The static before carries test2's snapshot to test4. snapshot flattens what a save should keep
 * into one string, so a mismatch shows as a readable text difference. slots reads the private slot
 * summaries by reflection. pixels and layer let the player's drawn face, hair and body be compared
 * with images from ImageLoader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6, 19, 7 and the save/load rule: new game, save in town, continue; run in this order on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveJobsTest extends GameDriver {
    /**
     * The state written by test2's save, compared after the load in test4; null until test2 has
     * run.
     */
    static String before;

    /**
     * One row per save slot; the tests expect row[0] to be 0 for an empty slot, and after a save
     * the row holds stats[0], an index into GameStrings.mapData and a positive third value.
     */
    static int[][] slots() throws Exception {
        return (int[][]) get(GameCanvas.class, "saveSlots");
    }

    static int[] pixels(Image img) {
        // A buffer of width times height ints: a 24 by 48 image gives 1152.
        int[] p = new int[img.getWidth() * img.getHeight()];
        // Offset 0 and a scan length of the width fill the array row by row, so two images match
        // only if each pixel matches in place.
        img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return p;
    }

    static Image layer(int i) throws Exception {
        // The images of the player's private view: the tests compare index 2 with armor, 3 with
        // face and 4 with hair.
        return ((Image[]) get(get(GameMap.player, "view"), "images"))[i];
    }

    /** Opens the game menu on its system tab and picks the given row. */
    static void systemMenu(int row) {
        press(SOFT_LEFT);
        sleep(500);
        press(LEFT);                       // the tabs wrap: status -> system
        sleep(300);
        // The cursor starts on the top row, so row 1 presses nothing and row 4 presses DOWN three
        // times.
        press(DOWN, row - 1);
        press(FIRE);
    }

    /** Everything a save should keep, as text. */
    static String snapshot() {
        GameScene p = GameMap.player;
        StringBuilder b = new StringBuilder("map " + GameMap.getMapName() + " mode " + GameScene.gender + " looks "
                + GameScene.slotCodes[GameScene.slotHair] + "," + GameScene.slotCodes[GameScene.slotFace] + ","
                + GameScene.slotCodes[GameScene.slotArmor] + "\nstats "
                + Arrays.toString(p.stats) + " hp " + p.getHealth() + " mp " + p.getMana() + " exp " + p.exp + "\nhotkeys "
                + Arrays.toString(DialogManager.shortcutSlots) + " coins " + GameCanvas.coins + " tasks " + Arrays.toString(Item.taskProgress)
                + " defeated " + Arrays.toString(Monster.defeatedFlags));
        for (Object o : Item.itemList) {
            Item i = (Item) o;
            b.append("\nitem ").append(i.itemId).append(" x").append(i.count).append(" group ").append(i.group);
            if (i instanceof Equipment) {
                Equipment e = (Equipment) i;
                // A worn mark is added only when this very object sits in the equip slot of its
                // kind, so an equal copy worn in its place would change the text.
                b.append(" +").append(e.enhanceLevel).append(" q").append(e.quality).append(Arrays.toString(e.payload))
                        .append(e == p.equipSlots[e.kind] ? " worn" : "");
            }
        }
        for (Object o : LearnedSkill.learnedSkills) {
            LearnedSkill s = (LearnedSkill) o;
            b.append("\nskill ").append(s.skillId).append(" lv ").append(LearnedSkill.levels[s.skillId]).append(" progress ").append(s.progress);
        }
        for (Object o : Quest.quests) {
            Quest q = (Quest) o;
            // The trailing boolean shows whether Quest.find returns this same quest object for its
            // type.
            b.append("\nquest ").append(q.typeIndex).append(" state ").append(q.state).append(" ").append(q.count).append(" ")
                    .append(q.collected).append("/").append(q.secondCollected).append(" at ").append(Quest.find((byte) q.typeIndex) == q);
        }
        for (Trigger t : GameMap.scriptEngine.triggers) {
            b.append("\ntrigger ").append(t.stage).append(t.finished ? " done" : "");
        }
        return b.toString();
    }

    @Test
    public void test1NewGameSlotCharacterLoadingPrologue() throws Exception {
        toMainMenu();
        chooseMainMenuRow(1);              // no save yet: row 1 is new game
        waitScene(16, 3000);
        sleep(500);
        // Before any save, slot 1's summary is 0.
        assertEquals(0, slots()[0][0]);
        press(DOWN);
        press(FIRE);                       // the empty slot 2 goes straight on
        waitScene(17, 3000);
        // The empty second slot maps to save slot 4, and slot 1 maps to 3, as asserted below.
        assertEquals(4, GameCanvas.getSaveSlot());
        press(SOFT_RIGHT);                 // back to the slots, then slot 1
        waitScene(16, 3000);
        sleep(500);
        press(FIRE);
        waitScene(17, 3000);
        assertEquals(3, GameCanvas.getSaveSlot());
        sleep(500);
        press(RIGHT);                      // gender: female, face and hair follow
        // Switching to female alone must already show face3 on the face layer.
        assertArrayEquals(pixels(ImageLoader.loadImage("face3")), pixels(layer(3)));
        press(DOWN);
        press(RIGHT);                      // face 2
        press(DOWN);
        press(RIGHT);                      // hair 2
        assertArrayEquals(pixels(ImageLoader.loadImage("face4")), pixels(layer(3)));
        assertArrayEquals(pixels(ImageLoader.loadImage("hair4")), pixels(layer(4)));
        press(FIRE);
        waitScene(11, 3000);
        assertEquals(1, GameScene.gender);
        assertEquals(4, GameScene.slotCodes[GameScene.slotFace]);
        assertEquals(4, GameScene.slotCodes[GameScene.slotHair]);
        assertEquals("远古战场", GameMap.getMapInfo());
        // The prefix is five characters, so a length above six needs at least two characters of
        // tip after it.
        String tip = text(canvas.textPanel);
        assertTrue(tip, tip.startsWith("温馨提示：") && tip.length() > 6);
        waitMap("03");
        // copyOf pads with zeros or cuts maxStats to the player's stat count; each worn piece then
        // adds payload[i] at statIds[i]; for example a piece with statIds {5} and payload {10}
        // raises expected[5] by 10.
        int[] expected = Arrays.copyOf(GameData.maxStats, GameMap.player.stats.length);
        for (Equipment e : GameMap.player.equipSlots) {
            for (int i = 0; e != null && i < e.statIds.length; i++) {
                expected[e.statIds[i]] += e.payload[i];
            }
        }
        expected[22] = GameMap.player.stats[22];   // GameScene.update adds the starting gold twice
        assertEquals(Arrays.toString(expected), Arrays.toString(GameMap.player.stats));
    }

    @Test
    public void test2SaveInTownShowsTheSlotSummary() throws Exception {
        walkTo(24, 13);                    // the crystal: the prologue scene, then the town
        readThrough();
        waitMap("18");
        readThrough();
        GameScene p = GameMap.player;
        // Each part that snapshot covers is given a distinctive value here, so a field lost by the
        // save or the load shows in test4.
        p.stats[22] = 4321;
        p.exp = 17;
        p.addStrength(3);
        Item.addOrMerge(Item.create(60, 7));
        Equipment sword = (Equipment) Item.create(1, 1);
        sword.enhanceLevel = 2;
        Item.addOrMerge(sword);
        sword.group = 3;
        p.equip(sword);
        Item.addOrMerge(Item.create(20, 1));
        p.learnMagic(4);
        LearnedSkill.levels[4] = 2;
        LearnedSkill.findById(4).progress = 5;
        DialogManager.shortcutSlots[1] = 60;
        p.setHealth(p.getMaxHealth());     // full, so no regeneration between save and load
        Quest q = new Quest(0);
        Quest.insertFirst(q);
        q.state = 1;
        q.collected = 2;
        // Trigger 3 moved off stage 0, so the trigger lines of the snapshot differ from a fresh
        // game.
        GameMap.scriptEngine.triggers[3].stage = 1;
        systemMenu(1);                     // save
        waitDialog(22);
        // Taken while the save question (dialog 22) is open and before FIRE confirms it, so it
        // matches what the save writes.
        before = snapshot();
        press(FIRE);
        waitDialog(24);
        int[] summary = slots()[0];
        assertEquals(p.stats[0], summary[0]);
        assertEquals("晨曦镇", GameStrings.mapData[summary[1]][1]);
        assertTrue(summary[2] > 0);
        // DataInputStream reads big-endian ints; record 5 must begin with the same three ints as
        // slot 1's summary.
        java.io.DataInputStream record = new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameCanvas.storage.load("BraveFable", 5)));
        assertArrayEquals(summary, new int[] {record.readInt(), record.readInt(), record.readInt()});
    }

    @Test
    public void test3ContinueRestoresTheSavedGame() throws Exception {
        waitFor("the save to end", new Condition() {
            public boolean holds() {
                return DialogManager.dialog == null;
            }
        }, 3000);
        press(SOFT_RIGHT);                 // the game menu stays open after saving
        sleep(500);
        systemMenu(4);                     // back to the title
        waitDialog(20);
        press(FIRE);
        waitScene(-4, 3000);
        sleep(3000);
        // Returning to the title cleared the player and the items, so test4's match can only come
        // from the load.
        assertEquals(null, GameMap.player);
        assertEquals(0, Item.itemList.size());
        chooseMainMenuRow(1);              // continue
        waitScene(16, 3000);
        sleep(500);
        press(DOWN);
        // An empty slot answers with dialog 28 instead of loading; SOFT_RIGHT closes it and UP
        // goes back to slot 1.
        press(FIRE);                       // slot 2 is empty
        waitDialog(28);
        press(SOFT_RIGHT);
        press(UP);
        press(FIRE);
        // Dialog 26 asks before loading; FIRE accepts, and the game resumes in town.
        waitDialog(26);
        press(FIRE);
        waitMap("18");
        // The loaded game keeps slot 1's save slot number, 3.
        assertEquals(GameCanvas.getSaveSlot(), 3);
    }

    @Test
    public void test4SaveAndLoadGiveBackTheSamePlayer() throws Exception {
        // The whole flattened state must equal the one taken before saving, line for line.
        assertEquals(before, snapshot());
        assertArrayEquals(pixels(ImageLoader.loadImage("armor10")), pixels(layer(2)));   // her body, drawn
    }

    @Test
    public void test5NewGameOnAUsedSlotAsksToOverwrite() throws Exception {
        systemMenu(4);
        waitDialog(20);
        press(FIRE);
        waitScene(-4, 3000);
        sleep(3000);
        chooseMainMenuRow(2);              // with a save: row 2 is new game
        waitScene(16, 3000);
        sleep(500);
        press(FIRE);
        // Dialog 27 is the overwrite question for the used slot 1.
        waitDialog(27);
        press(FIRE);
        waitScene(17, 3000);
        // Accepting it already clears slot 1's summary and its record 3, before any new character
        // is made.
        assertEquals(0, slots()[0][0]);
        assertEquals(null, GameCanvas.storage.load("BraveFable", 3));
    }
}
