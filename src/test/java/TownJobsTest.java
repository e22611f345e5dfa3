/*
 * JUnit tests that drive the running game through GameDriver's key presses, touches and timed
 * waits, and check its state by reading fields, several of them private ones through get.
 * NAME_ASCENDING makes the job tests run before the rule tests, and inTown replays from the main
 * menu only while GameMap.player is null. Items, gold and the story stage therefore carry over
 * from one test to the next: job22 expects the knight's stage-3 line that job18 set up. The small
 * helpers push dialogs along with a bounded number of presses and then assert where they landed.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14, 15, 17, 18, 20, 21, 22 in the first town ("18"), then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownJobsTest extends GameDriver {
    /**
     * Reads the named field of GameCanvas.dialogs; the tests use it with "loadedState" to learn
     * which tab of the game menu is showing.
     */
    static Object menu(String name) {
        return get(GameCanvas.dialogs, name);
    }

    /**
     * The name plate shown over a talking NPC is GameMap's static messageText.
     */
    static String plate() {
        return (String) get(GameMap.class, "messageText");
    }

    /**
     * Pressing the key does not mean the dialog has closed yet, so this polls
     * DialogManager.dialogOpen for up to 3000 ms before the test goes on.
     */
    static void closeDialog(int key) {
        press(key);
        waitFor("the dialog to close", new Condition() {
            public boolean holds() {
                return !DialogManager.dialogOpen;
            }
        }, 3000);
    }

    static void inTown() {
        if (GameMap.player == null) {
            toMainMenu();
            playToTown();
        }
    }

    /**
     * Gives null when no script dialog is open, so callers can assert that nothing is being said.
     */
    static String line() {
        return GameMap.scriptEngine.dialog == null ? null : (String) get(GameMap.scriptEngine.dialog, "text");
    }

    static void talk(int type) {
        talk(type, false);
    }

    /** Talks to the NPC (fire, or the touch pad's big button, while facing it) until it answers. */
    static void talk(int type, boolean touch) {
        walkTo(12, row());                 // the town's middle, from where every NPC can be reached
        // The actor is only reached after this fixed point has been walked to.
        walkTo(12, 8);
        reach(actor(type), false, touch);
        // An NPC counts as answering if it opens either a script line or a shop menu.
        assertTrue("NPC " + type + " answers", GameMap.scriptEngine.dialog != null || GameMap.menuOpen);
    }

    /** Picks the first row of the smith's forge tab and forges it with the dice fixed at roll. */
    static void forge(int roll) {
        // Two presses take the forge tab's first row to the forge confirmation, dialog type 13.
        press(FIRE);
        press(FIRE);
        assertEquals(13, DialogManager.dialog.type);
        dice(roll);
        press(FIRE);
        // The dice go back to -1 right after this one forge.
        dice(-1);
    }

    static void openShop(int type) {
        talk(type);
        toShop();
    }

    /** Closes the shopkeeper's line with fire until the shop is open. */
    static void toShop() {
        // At most five presses, and it stops as soon as the menu opens, so no extra press lands
        // inside the shop.
        for (int i = 0; i < 5 && !GameMap.menuOpen; i++) {
            press(FIRE);
        }
        assertTrue(GameMap.menuOpen);
    }

    static void closeText() {
        // At most three presses; if a line is still open after them, the assertion fails.
        for (int i = 0; i < 3 && GameMap.scriptEngine.dialog != null; i++) {
            press(FIRE);
        }
        assertNull(GameMap.scriptEngine.dialog);
    }

    /**
     * Waits up to 10 s, because a popup counts only while it is active and of the given type.
     */
    static void waitPopup(final int type) {
        waitFor("popup " + type, new Condition() {
            public boolean holds() {
                return GameCanvas.popupActive && GameCanvas.popupType == type;
            }
        }, 10000);
    }

    /**
     * A purchase that went unpaid must leave all five unlock flags false and the coin count as it
     * was before.
     */
    static void assertNothingUnlocked(int coins) {
        assertFalse(GameCanvas.unlockedA || GameCanvas.unlockedB || GameCanvas.unlockedC || GameCanvas.unlockedD || GameCanvas.unlockedE);
        assertEquals(coins, GameCanvas.coins);
    }

    /**
     * The pointer stays down for ms, then the code waits 300 ms after release so the game can
     * react.
     */
    static void touch(int x, int y, long ms) {
        canvas.pointerPressed(x, y);
        sleep(ms);
        canvas.pointerReleased(x, y);
        sleep(300);
    }

    @Test
    public void job14GameMenuStatusBagSkillsQuestsSystem() {
        inTown();
        // The test takes the sword at index 0 and the potion at index 1; these are the bag rows 1
        // and 2 used below.
        Item.addOrMerge(Item.create(51, 3));
        Item.addOrMerge(Item.create(0, 1));
        Item potion = (Item) Item.itemList.elementAt(1);
        Equipment sword = (Equipment) Item.itemList.elementAt(0);
        // State 1 makes quest 11 appear as accepted, and the quests tab checks its text.
        Quest.find((byte) 11).state = 1;
        LearnedSkill.registerSkill(new LearnedSkill((byte) 0));
        // Health starts at 20, so using the potion shows up as health reaching 100.
        player().setHealth(20);
        press(SOFT_LEFT);
        sleep(300);
        assertEquals(12, DialogManager.currentState);
        assertEquals((byte) 1, menu("loadedState"));
        // Spending one free point moves one point from stats[13] to stats[14].
        int free = player().stats[13], strength = player().stats[14];
        press(FIRE);                       // status: a free point to strength
        press(SOFT_RIGHT);
        assertEquals(34, DialogManager.dialog.type);
        closeDialog(FIRE);
        assertEquals(free - 1, player().stats[13]);
        assertEquals(strength + 1, player().stats[14]);
        // Two steps right go from the status tab (1) to the bag tab (3).
        press(RIGHT, 2);
        assertEquals((byte) 3, menu("loadedState"));
        press(FIRE);
        press(FIRE);                       // bag row 1, the sword: equip
        assertSame(sword, player().equipSlots[0]);
        press(FIRE);
        press(FIRE);                       // unequip
        assertNull(player().equipSlots[0]);
        press(FIRE);
        press(DOWN);
        press(FIRE);                       // describe
        assertEquals(2, DialogManager.dialog.type);
        assertTrue(text(DialogManager.dialog.textPanel).contains("需求"));
        closeDialog(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        press(FIRE);                       // row 2, the potion: use
        // Using one potion brings the stack from 3 down to 2.
        assertEquals(2, potion.count);
        assertEquals(100, player().getHealth());
        press(FIRE);
        press(DOWN, 3);
        press(FIRE);
        press(FIRE);                       // on hotkey 1
        // The hotkey slot stores the item id, 51, not the bag row.
        assertEquals(51, DialogManager.shortcutSlots[0]);
        closeDialog(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(FIRE);
        press(DOWN, 2);
        press(FIRE);
        closeDialog(FIRE);                 // discard, confirmed
        assertFalse(Item.itemList.contains(potion));
        // Discarding the potion also clears hotkey 1 that held it.
        assertEquals(0, DialogManager.shortcutSlots[0]);
        press(RIGHT);
        assertEquals((byte) 4, menu("loadedState"));
        press(FIRE);
        press(FIRE);                       // skills: the learnt one described
        // The panel shows the skill's description with its "%n%" markers removed.
        assertEquals(((LearnedSkill) LearnedSkill.learnedSkills.elementAt(0)).getDescription().replace("%n%", ""), text(DialogManager.dialog.textPanel));
        closeDialog(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(RIGHT);
        assertEquals((byte) 5, menu("loadedState"));
        press(FIRE);                       // quests: the accepted one described
        assertTrue(text(DialogManager.dialog.textPanel).startsWith("杂货店老板需要铁片修补屋顶。"));
        closeDialog(SOFT_RIGHT);
        press(RIGHT);
        assertEquals((byte) 6, menu("loadedState"));
        press(FIRE);
        assertEquals(22, DialogManager.dialog.type);
        press(FIRE);                       // system: save
        assertEquals(23, DialogManager.dialog.type);
        waitFor("saved", new Condition() {
            public boolean holds() {
                return !DialogManager.dialogOpen;
            }
        }, 15000);
        // Scene 2 is sound and scene 4 is help; SOFT_RIGHT returns to scene -5 each time.
        for (int scene : new int[] {2, 4}) {
            press(DOWN);
            press(FIRE);                   // sound, then help, and back
            waitScene(scene, 3000);
            sleep(300);
            press(SOFT_RIGHT);
            waitScene(-5, 3000);
            sleep(300);
        }
        press(DOWN);
        press(FIRE);
        assertEquals(20, DialogManager.dialog.type);
        // Confirming goes to the title (scene -4); main menu row 1 goes through scene 16 to the
        // saved game on map "18".
        press(FIRE);                       // back to the title, then on from the save
        waitScene(-4, 3000);
        sleep(3000);
        chooseMainMenuRow(1);
        waitScene(16, 3000);
        sleep(500);
        press(FIRE);
        sleep(500);
        press(FIRE);
        waitMap("18");
    }

    @Test
    public void job15TalkingShowsNamePlateAndLineNpcsWander() {
        inTown();
        talk(30);
        assertEquals("药剂师", plate());
        assertEquals(GameStrings.dialogueLines[27][0], line());
        toShop();
        press(SOFT_RIGHT);
        assertFalse(GameMap.menuOpen);
        final Actor seller = actor(30);
        // The seller's position is recorded here, then the test waits up to 15 s for it to change.
        final int x = seller.baseX, y = seller.baseY;
        waitFor("the NPC to wander", new Condition() {
            public boolean holds() {
                return seller.baseX != x || seller.baseY != y;
            }
        }, 15000);
    }

    @Test
    public void job17ShopsBuySellForge() {
        inTown();
        // stats[22] is the gold that getGold reports, as the assertions below show.
        player().stats[22] = 2000;
        openShop(30);
        press(DOWN);
        press(FIRE);                       // buy: row 2, the HP potion
        assertEquals(5, DialogManager.dialog.type);
        press(RIGHT);
        press(FIRE);                       // two of them
        closeDialog(FIRE);
        Item potions = (Item) Item.itemList.elementAt(0);
        assertEquals(51, potions.itemId);
        assertEquals(2, potions.count);
        int price = GameData.itemPrices[51];
        assertEquals(2000 - 2 * price, player().getGold());
        press(RIGHT);
        press(FIRE);                       // sell: one of them
        assertEquals(11, DialogManager.dialog.type);
        closeDialog(FIRE);
        assertEquals(1, potions.count);
        // One potion sells back at 33% of its price, rounded down. With a price of 100: 2000 - 200
        // = 1800, then 1800 + 100*33/100 = 1833.
        assertEquals(2000 - 2 * price + price * 33 / 100, player().getGold());
        press(SOFT_RIGHT);
        assertFalse(GameMap.menuOpen);
        // Three of item 68 and one of item 69 are the ores the forge uses up; both are gone after
        // a success.
        Item.addOrMerge(Item.create(68, 3));
        Item.addOrMerge(Item.create(69, 1));
        openShop(41);
        int gold = player().getGold();
        press(FIRE);
        assertEquals(4, DialogManager.dialog.type);
        press(FIRE);                       // buy: row 1, the long sword
        closeDialog(FIRE);
        Equipment sword = (Equipment) Item.itemList.elementAt(0);
        assertEquals(0, sword.itemId);
        assertEquals(gold - GameData.itemPrices[0], player().getGold());
        press(RIGHT, 2);
        forge(0);                          // the sword, the dice falling inside the success rate
        assertEquals(14, DialogManager.dialog.type);
        closeDialog(FIRE);
        assertEquals(1, sword.enhanceLevel);
        assertEquals(-1, Item.findIndex(68));
        assertEquals(-1, Item.findIndex(69));
        // A successful forge costs 300 gold on top of the sword's purchase price.
        gold = gold - GameData.itemPrices[0] - 300;
        assertEquals(gold, player().getGold());
        press(LEFT);
        press(FIRE);
        assertEquals(7, DialogManager.dialog.type);
        closeDialog(FIRE);                 // sell the sword
        assertFalse(Item.itemList.contains(sword));
        assertEquals(gold + GameData.itemPrices[0] * 33 / 100, player().getGold());
        press(SOFT_RIGHT);
        assertFalse(GameMap.menuOpen);
    }

    @Test
    public void job18GatesLoadMapsSignpostStoryLock() {
        inTown();
        walkTo(28, 11);
        // Before stage 3 the gate does not move the player: a line is shown and the player stays
        // on map "18" at column 28.
        hold(RIGHT, 500);                  // the east gate, before story stage 3
        sleep(500);
        assertEquals("艾伦说镇外很危险，先去镇中央找他谈谈吧。", line());
        assertEquals("18", GameMap.getMapName());
        assertEquals(28, col());
        closeText();
        walkTo(17, 18);
        hold(RIGHT, 400);                  // the signpost
        sleep(500);
        assertEquals("晨曦镇。东：镇外草原。北：远古遗迹。", line());
        closeText();
        // The knight's talk raises the story to stage 3, which opens the gate below.
        talk(20);                          // the knight's task: stage 3
        readThrough();
        walkTo(28, 11);
        hold(RIGHT, 500);
        waitMap("2");
        // Going through the east gate puts the player on map "2" at (2, 10); coming back puts them
        // at (27, 11), one column inside the gate.
        assertEquals(2, col());
        assertEquals(10, row());
        hold(LEFT, 500);
        waitMap("18");
        assertEquals(27, col());
        assertEquals(11, row());
    }

    @Test
    public void job20PurchaseScreenSendsAndStaysUnpaid() {
        inTown();
        // The coin count is taken before buying so the test can show the unpaid send changed
        // nothing.
        int coins = GameCanvas.coins;
        press(SOFT_RIGHT);                 // the VIP list
        sleep(500);
        assertEquals(37, DialogManager.dialog.type);
        press(FIRE);                       // row 1: double exp
        waitScene(20, 3000);
        sleep(300);
        String fee = text(canvas.textPanel);
        assertTrue(fee, fee.contains(GameStrings.doubleExpDescriptions[0]) && fee.contains("资费（元/条）：2"));
        press(SOFT_LEFT);                  // send
        // Popup 0 comes first, then popup 2, whose text is status message 2.
        waitPopup(0);
        waitPopup(2);
        assertEquals(GameStrings.purchaseStatusMessages[2], text(canvas.popupText));
        assertNothingUnlocked(coins);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitScene(-5, 3000);
        sleep(500);
        press(SOFT_RIGHT);
        sleep(500);
        assertEquals(41, DialogManager.currentState);
    }

    @Test
    public void job21PauseWaitsForTheLeftSoftKey() {
        inTown();
        // Hiding and then showing the canvas sets pendingScene to 52; until SOFT_LEFT sets it back
        // to 0, holding LEFT does not move the player.
        canvas.hideNotify();
        canvas.showNotify();
        assertEquals((byte) 52, get(canvas, "pendingScene"));
        int x = player().baseX;
        hold(LEFT, 500);
        assertEquals(x, player().baseX);
        press(SOFT_LEFT);
        assertEquals((byte) 0, get(canvas, "pendingScene"));
        hold(LEFT, 500);
        assertTrue(player().baseX < x);
    }

    @Test
    public void job22TouchPadActsAsKeys() {
        inTown();
        walkTo(12, row());
        walkTo(12, 8);
        int x = player().baseX;
        // On the touch pad, (98, 181) is the D-pad's right arrow and (577, 179) is the big button;
        // two taps on the button close the line.
        touch(98, 181, 400);               // the D-pad's right arrow
        assertTrue(player().baseX > x);
        talk(20, true);                    // the big button fires: the knight's line for stage 3
        assertEquals("老骑士艾伦", plate());
        assertEquals(GameStrings.dialogueLines[0][0], line());
        touch(577, 179, 150);
        touch(577, 179, 150);
        assertNull(GameMap.scriptEngine.dialog);
    }

    @Test
    public void ruleNorthGateStaysLockedWhileUnpaid() {
        inTown();
        int coins = GameCanvas.coins;
        // Pushing up at (14, 1) opens the purchase screen with entry 7 of doubleExpDescriptions
        // instead of leaving the map.
        walkTo(14, 1);
        hold(UP, 500);
        waitScene(20, 3000);
        sleep(300);
        assertTrue(text(canvas.textPanel).contains(GameStrings.doubleExpDescriptions[7]));
        press(SOFT_LEFT);
        waitPopup(2);
        assertNothingUnlocked(coins);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitScene(-5, 3000);
        sleep(500);
        assertEquals("18", GameMap.getMapName());     // the smith and the town's scripts go by the map's name
    }

    @Test
    public void ruleForgeFailureKeepsTheLevelMissingOresRefused() {
        inTown();
        // With 1000 gold, a failed forge still costs 300 gold and uses up both ores, leaving 700.
        // The next try is refused (type 16), taking no gold and leaving the level as it was.
        player().stats[22] = 1000;
        Item.addOrMerge(Item.create(68, 3));
        Item.addOrMerge(Item.create(69, 1));
        Item.addOrMerge(Item.create(0, 1));
        Equipment sword = (Equipment) Item.itemList.elementAt(0);
        openShop(41);
        press(RIGHT, 2);
        forge(99);                         // outside the success rate
        assertEquals(15, DialogManager.dialog.type);
        closeDialog(FIRE);
        assertEquals(0, sword.enhanceLevel);
        assertEquals(-1, Item.findIndex(68));
        assertEquals(-1, Item.findIndex(69));
        assertEquals(700, player().getGold());
        forge(0);                          // no ores left
        assertEquals(16, DialogManager.dialog.type);
        closeDialog(FIRE);
        assertEquals(0, sword.enhanceLevel);
        assertEquals(700, player().getGold());
        press(SOFT_RIGHT);
    }

    @Test
    public void ruleTypewriterShowsPercentSignsAsText() {
        TypewriterDialog line = new TypewriterDialog();
        line.setText("八折：80%，100%");
        // Key 5 is fire, which shows the whole line at once; the buffer must then hold both
        // percent signs unchanged.
        line.onKey(5);                     // fire shows the whole line at once
        assertEquals("八折：80%，100%", get(line, "textBuffer").toString());
    }
}
