/*
 * Drives the running game on field "2" through GameDriver's key presses and waits, checking
 * walking, fights, death, loot, skills and hotkey items, then the combat, levelling and bag rules,
 * against the numbers the game produces. The methods run in name order and share one game: job08
 * starts it and reaches the field, and each later test relies on where the previous one left the
 * player. job10 and job13 end in town "18", so job11 and rule1 travel back. A daemon watcher fills
 * seen with each float text and effect, while closeIn and holdUntil turn distances into timed key
 * holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8-13 on the field "2" (walk, fight, death, loot, skills, items on hotkeys), then their rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldJobsTest extends GameDriver {
    /**
     * Key codes for the hotkey and minimap presses, besides GameDriver's direction, fire and soft
     * keys.
     */
    static final int KEY0 = 48, KEY7 = 55, KEY9 = 57, STAR = 42, HASH = 35;
    /** What the game showed: "type:number" of each FloatText (0 miss, 1 hit, 3 critical), "E" + type of each Effect. */
    static final List<String> seen = new CopyOnWriteArrayList<String>();

    /**
     * Starts a daemon poller that every 10 ms snapshots the float-text vector (read by field name)
     * and Effect.effects, adding each object to seen once. The identity set keys on the instance,
     * so two equal texts still count twice, while one text alive across many polls counts once. An
     * object made and removed between two polls is missed. Only job08 calls it, and nothing clears
     * seen.
     */
    static void watch() {
        Thread t = new Thread(() -> {
            Set<Object> known = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            while (true) {
                for (Object f : ((Vector<?>) get(FloatText.class, "texts")).toArray()) {
                    if (known.add(f)) {
                        seen.add(get(f, "type") + ":" + get(f, "text"));
                    }
                }
                for (Object e : Effect.effects.toArray()) {
                    if (known.add(e)) {
                        seen.add("E" + ((Effect) e).type);
                    }
                }
                sleep(10);
            }
        });
        // Daemon, so the endless loop does not keep the JVM running after the tests end.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Checks CreditsScroller.lines as it is right now, not a history as seen is, so callers ask
     * right after the action.
     */
    static boolean banner(String text) {
        for (Object line : CreditsScroller.lines.toArray()) {
            if (text.equals(get(line, "text"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The release sits in finally, so a timed-out wait still lets go of the key and the player
     * does not keep walking into the next step; the 150 ms pause follows the release.
     */
    static void holdUntil(int key, Condition c, long ms) {
        canvas.keyPressed(key);
        try {
            waitFor("key " + key, c, ms);
        } finally {
            canvas.keyReleased(key);
            sleep(150);
        }
    }

    /** Walks up beside the monster on its row, faces it and (swing) presses fire, until done holds. */
    static void closeIn(Actor m, boolean swing, Condition done, long ms) {
        // One deadline covers the whole approach, and every pass fails the test with the message
        // once it has passed.
        long end = System.currentTimeMillis() + ms;
        while (!done.holds()) {
            assertTrue("closing in on the monster timed out", System.currentTimeMillis() < end);
            int dx = m.baseX - player().baseX, dy = m.baseY - player().baseY;
            // Rows come first: the player is brought within 8 px vertically before any horizontal
            // step, so it ends beside the monster, not above or below it.
            if (Math.abs(dy) > 8) {
                // Holds for 10 ms per pixel, at most 800 ms, then measures again; e.g. dy 30 holds
                // DOWN for 300 ms.
                hold(dy > 0 ? DOWN : UP, Math.min(800, Math.abs(dy) * 10));
            } else if (Math.abs(dx) > 26) {
                // Aims to stop 18 px short: dx 60 holds (60 - 18) * 10 = 420 ms; dx 140 gives
                // 1220, capped to 800, and the next pass walks the rest.
                hold(dx > 0 ? RIGHT : LEFT, Math.min(800, (Math.abs(dx) - 18) * 10));
            } else if (player().facing != (dx >= 0 ? 3 : 2)) {
                press(dx >= 0 ? RIGHT : LEFT);
            } else if (swing) {
                // Fire is pressed only when the player is aligned and facing the monster; done is
                // checked at the top of each pass, so the loop stops as soon as it holds.
                press(FIRE);
            } else {
                sleep(100);
            }
        }
    }

    /** Walks up beside the first 骷髅兵 (passive: it stands still), facing it; gives it 1000 HP. */
    static Monster besideSkeleton() {
        // The done condition repeats closeIn's own stopping limits, so the call returns once the
        // player stands in striking position.
        Monster skel = (Monster) actor(16);
        GameScene p = player();
        closeIn(skel, false, () -> Math.abs(skel.baseY - p.baseY) <= 8 && Math.abs(skel.baseX - p.baseX) <= 26
                && p.facing == (skel.baseX > p.baseX ? 3 : 2), 60000);
        // 1000 HP keeps it alive through job12's spells and rule1's four blows, so each blow's
        // damage reads as the HP difference.
        skel.hp = 1000;
        return skel;
    }

    static void dieNear(Monster m) {
        // At 1 HP one blow from m kills the player; closeIn walks in without swinging and ends
        // when dialog type 32 opens, the one job10 answers.
        player().setHealth(1);
        closeIn(m, false, () -> DialogManager.dialog != null && DialogManager.dialog.type == 32, 60000);
        sleep(300);
    }

    /**
     * Puts a registered box holding one stack of n items of this id at world (x, y); job11 puts it
     * 48 px right of the player, so holding RIGHT walks over it.
     */
    static ItemPickup drop(int x, int y, int id, int n) {
        ItemPickup box = new ItemPickup((byte) 0);
        box.addItem(Item.create(id, n));
        box.setOrigin(x, y);
        box.start();
        ItemPickup.register(box);
        return box;
    }

    @Test
    public void job08WalkWallsCameraCornerSlideAndMinimap() {
        // The only start of the watcher; every later test reads the same seen.
        watch();
        toMainMenu();
        playToTown();
        travel("2", 2, 10);
        GameScene p = player();
        assertEquals(0, GameMap.getViewX());                  // the camera: centred on the player, kept on the map
        assertEquals(p.baseY - 180, GameMap.getViewY());
        int x = p.baseX, y = p.baseY;
        // Short holds check one step in each direction and the facing each key sets: 0 down, 1 up,
        // 2 left, 3 right.
        hold(DOWN, 400);
        assertTrue(p.baseY > y && p.baseX == x && p.facing == 0);
        y = p.baseY;
        hold(UP, 400);
        assertTrue(p.baseY < y && p.facing == 1);
        hold(LEFT, 250);
        assertTrue(p.baseX < x && p.facing == 2);
        holdUntil(RIGHT, () -> p.baseX >= 257, 8000);       // feet over columns 10 and 11, below the pond (11..14, 2..3)
        assertTrue(p.facing == 3 && p.baseX <= 271);
        hold(UP, 4000);                                       // the pond's corner slides the player west, the top wall stops it
        assertEquals(1, row());
        assertTrue("slid into column 10: " + p.baseX, p.baseX >= 248 && p.baseX <= 256);
        y = p.baseY;
        hold(UP, 300);
        assertEquals(y, p.baseY);
        // At the top edge the camera is held at y 0, while x still centres 180 px left of the
        // player.
        assertEquals(p.baseX - 180, GameMap.getViewX());
        assertEquals(0, GameMap.getViewY());
        // KEY0 toggles GameMap.showMinimap on and off.
        press(KEY0);
        assertTrue(GameMap.showMinimap);
        press(KEY0);
        assertFalse(GameMap.showMinimap);
    }

    @Test
    public void job09FightHitsKillsForExpLootLevelUpAndRespawn() {
        GameScene p = player();
        Monster wolf = (Monster) actor(2);
        // Swings until both sides have lost HP, which shows the wolf fights back; wolf.stats[1] is
        // its full HP, the value the respawn check compares against.
        closeIn(wolf, true, () -> wolf.hp < wolf.stats[1] && p.getHealth() < p.getMaxHealth(), 90000);   // both hurt
        // E0 and a float text of type 1 or 3 show that a blow landed, normal or critical.
        assertTrue(seen.toString(), seen.contains("E0") && (seen.toString().contains("1:") || seen.toString().contains("3:")));
        assertTrue(GameMap.showHudBar);                       // its HP bar
        assertSame(wolf, GameMap.hudActor);
        int gain = wolf.stats[12], points = p.stats[13];
        // exp is set one short of the player's cap (stats[12]), so the kill must level up; gain is
        // the wolf's exp reward.
        p.exp = p.stats[12] - 1;
        wolf.hp = 1;
        dice(0);                                              // the last blow: a critical hit, and every drop rolled
        closeIn(wolf, true, () -> !wolf.alive, 20000);
        dice(-1);
        // The kill crosses the cap and the cap is taken off: cap 100, gain 20 gives 99 + 20 - 100
        // = 19, that is gain - 1; the unspent points (stats[13]) grow by 3.
        assertEquals(2, p.stats[0]);
        assertEquals(gain - 1, p.exp);
        assertEquals(points + 3, p.stats[13]);
        assertTrue(banner("等级提升"));
        assertTrue(seen.contains("E2"));                      // the level-up effect
        assertFalse(ItemPickup.instances.isEmpty());           // its loot box
        hold(p.baseY < wolf.homeY ? UP : DOWN, 1000);          // off its home (it comes back only where no one stands), not over its box
        waitFor("the wolf to come back", () -> wolf.alive, 40000);
        // The wolf comes back at full HP.
        assertEquals(wolf.stats[1], wolf.hp);
    }

    @Test
    public void job10DeathRevivesWithACoinOrReturnsToTownLosingExpAndGold() {
        GameScene p = player();
        Monster wolf = (Monster) actor(2);
        // With no coins, FIRE on the death dialog opens scene 20, the purchase screen; SOFT_RIGHT
        // backs out to scene -5 with dialog 32 still open.
        GameCanvas.coins = 0;
        dieNear(wolf);
        press(FIRE);                                          // revive without a coin: the purchase screen
        waitScene(20, 3000);
        sleep(300);
        press(SOFT_RIGHT);
        waitScene(-5, 3000);
        assertEquals(32, DialogManager.dialog.type);
        // With one coin, FIRE spends it and revives the player on the spot at full HP, with the
        // dialog closed.
        GameCanvas.coins = 1;
        int x = p.baseX, y = p.baseY;
        press(FIRE);
        assertEquals(0, GameCanvas.coins);
        assertTrue(p.alive && p.getHealth() == p.getMaxHealth());
        assertNull(DialogManager.dialog);
        assertTrue(p.baseX == x && p.baseY == y);
        dieNear(wolf);
        // Second death: SOFT_RIGHT, then FIRE on dialog 38, sends the player to town "18" and
        // takes 30% of the exp cap from exp and 30% of gold (stats[22]): 1000 - 300 = 700, and
        // with a cap of 120 exp goes 50 - 36 = 14.
        p.exp = 50;
        p.stats[22] = 1000;
        press(SOFT_RIGHT);
        assertEquals(38, DialogManager.dialog.type);
        press(FIRE);
        waitMap("18");
        assertEquals(50 - p.stats[12] * 30 / 100, p.exp);
        assertEquals(700, p.stats[22]);
    }

    @Test
    public void job11LootBoxGoesIntoTheBagUnlessTheBagIsFull() {
        // Back to field "2", since job10 ended in town.
        travel("2", 2, 10);
        GameScene p = player();
        ItemPickup box = drop(p.baseX + 48, p.baseY, 51, 2);
        int before = count(51);
        // Walking over the box picks it up: it leaves ItemPickup.instances and the bag gains both
        // items.
        holdUntil(RIGHT, () -> !ItemPickup.instances.contains(box), 3000);
        assertEquals(before + 2, count(51));
        // Fills the bag to 40 entries with equipment id 0, which rule3 shows never stacks, so
        // nothing new fits.
        int fillers = 40 - Item.itemList.size();
        for (int i = 0; i < fillers; i++) {
            Item.addOrMerge(Item.create(0, 1));
        }
        ItemPickup full = drop(p.baseX + 48, p.baseY, 54, 1);
        hold(RIGHT, 1200);
        // With the bag full the box stays on the ground, the banner shows and nothing is taken.
        assertTrue(ItemPickup.instances.contains(full));
        assertTrue(banner("物品栏已满"));
        assertEquals(0, count(54));
        // Takes as many entries off the front of the bag again before the next tests.
        for (int i = 0; i < fillers; i++) {
            Item.removeAt(0);
        }
    }

    @Test
    public void job12HotkeysCastSkillsABookTeachesOneAndPassivesRaiseStats() {
        GameScene p = player();
        for (int id : new int[] {4, 14, 15, 17}) {            // the starting skills, on hotkeys 7, 9, *, #
            p.learnMagic(id);
            // The effect is loaded by the skill's index among learnt skills, not by its id.
            GameMap.loadMagicEffect(LearnedSkill.indexOf(id));
        }
        Monster skel = besideSkeleton();
        p.lastRegenTime = System.currentTimeMillis() + 60000;   // no regeneration while costs are read
        int[] keys = {KEY7, KEY9, STAR, HASH}, costs = {6, 8, 8, 15}, effects = {11, 15, 16, 18};
        // For each hotkey it waits for the skeleton's HP to drop, then checks the MP cost and that
        // the watcher saw the spell's effect type; casts are 600 ms apart.
        for (int i = 0; i < 4; i++) {
            int mp = p.getMana(), hp = skel.hp;
            press(keys[i]);
            waitFor("the spell to hit", () -> skel.hp < hp, 3000);
            assertEquals(mp - costs[i], p.getMana());
            assertTrue(seen.contains("E" + effects[i]));
            sleep(600);
        }
        p.addStrength(10);                                    // what 强健体魄's book asks
        Item.addOrMerge(Item.create(84, 2));
        // The book is read twice from the bag: the first use (dialog 40) teaches skill 0 with
        // progress 1, the second (41) takes it to 11; together they add 10 to max HP and use up
        // both books.
        int maxHp = p.getMaxHealth();
        for (int dialog : new int[] {40, 41}) {               // learnt, then levelled (progress +10), from the bag
            // SOFT_LEFT opens the bag, then the cursor presses and two FIREs use the item; FIRE
            // and SOFT_RIGHT close the dialog and the bag.
            press(SOFT_LEFT);
            sleep(800);
            press(RIGHT, 2);
            press(FIRE);
            press(FIRE);
            assertEquals(dialog, DialogManager.dialog.type);
            press(FIRE);
            press(SOFT_RIGHT);
            waitFor("the map", () -> GameCanvas.sceneId == -5 && DialogManager.menuActive && DialogManager.dialog == null, 5000);
        }
        assertEquals(maxHp + 10, p.getMaxHealth());
        assertEquals(11, LearnedSkill.findById(0).progress);
        assertEquals(0, count(84));
        // Empties hotkey 7's slot (index 0) before skill 3 is learnt.
        DialogManager.shortcutSlots[0] = 0;
        p.learnMagic(3);                                      // 狂暴 on hotkey 7: a buff, critical chance +40
        GameMap.loadMagicEffect(LearnedSkill.indexOf(3));
        int crit = p.stats[5], mp = p.getMana();
        press(KEY7);
        sleep(500);
        // The buff adds 40 to stats[5], registers one Buff and costs 30 MP.
        assertEquals(crit + 40, p.stats[5]);
        assertEquals(1, Buff.instances.size());
        assertEquals(mp - 30, p.getMana());
        // Waits until no effect is left, so the next tests start with Effect.effects empty.
        waitFor("the spell's effects to end", () -> Effect.effects.isEmpty(), 3000);
    }

    @Test
    public void job13HotkeyPotionsAndTheReturnScroll() {
        GameScene p = player();
        // Items 51, 54 and 66 go on hotkeys 7, 9 and * through slots 0, 1 and 2.
        Item.addOrMerge(Item.create(51, 3));
        Item.addOrMerge(Item.create(54, 3));
        Item.addOrMerge(Item.create(66, 1));
        int hp = count(51), mp = count(54);
        DialogManager.shortcutSlots[0] = 51;
        DialogManager.shortcutSlots[1] = 54;
        DialogManager.shortcutSlots[2] = 66;
        p.lastRegenTime = System.currentTimeMillis() + 60000;
        // From 10 HP one use of item 51 gives 90; item 54 does the same for MP.
        p.setHealth(10);
        press(KEY7);
        assertEquals(90, p.getHealth());
        assertEquals(hp - 1, count(51));
        p.setMana(10);
        press(KEY9);
        assertEquals(90, p.getMana());
        assertEquals(mp - 1, count(54));
        // The scroll asks first (dialog 33); FIRE lands the player on column 15, row 20 of map
        // "18", uses up the scroll and clears its slot.
        press(STAR);
        assertEquals(33, DialogManager.dialog.type);
        press(FIRE);                                          // the first town: 晨曦镇
        waitMap("18");
        assertTrue(col() == 15 && row() == 20);
        assertEquals(-1, Item.findIndex(66));
        assertEquals(0, DialogManager.shortcutSlots[2]);
    }

    @Test
    public void rule1HitMissCriticalAndDamageFromAttackVersusDefence() {
        // Back on field "2", since job13 ended in town.
        travel("2", 2, 10);
        GameScene p = player();
        Monster skel = besideSkeleton();
        int atk = p.stats[2], def = skel.stats[3], d = atk - def;
        // Each case forces the roll, swings once, and expects the damage and the float text
        // "type:damage". With d = attack - defence: roll 99 misses (0:0); roll 50 hits for 50 % d
        // + d, e.g. d 12 gives 2 + 12 = 14; roll 0 is critical for 2d; attack equal to defence
        // still does 1.
        int[][] cases = {{99, 0, 0, atk}, {50, 1, 50 % d + d, atk}, {0, 3, 2 * d, atk}, {50, 1, 1, def}};   // roll, text, damage, attack
        for (int[] c : cases) {
            int hp = skel.hp, n = seen.size();
            p.stats[2] = c[3];
            dice(c[0]);
            press(FIRE);
            sleep(400);
            dice(-1);
            // Attack and dice go back after each blow, so every case starts from the player's own
            // stats.
            p.stats[2] = atk;
            assertEquals(c[2], hp - skel.hp);
            // Only texts added since this blow count, because seen holds everything since job08.
            assertTrue(seen.subList(n, seen.size()).toString(), seen.subList(n, seen.size()).contains(c[1] + ":" + c[2]));
        }
    }

    @Test
    public void rule2LevelUpPointsExpCapAndStatsFromStrAgiInt() {
        GameScene p = player();
        int[] s = p.stats.clone();
        p.exp = 0;
        p.addExp(s[12] + 5);                                  // past the cap: a level, 3 points, the rest kept
        assertEquals(s[0] + 1, p.stats[0]);
        assertEquals(5, p.exp);
        // The next cap is 130% of the old one, rounded down (100 becomes 130); max HP and MP grow
        // by 10 each and HP refills.
        assertEquals(s[12] * 130 / 100, p.stats[12]);
        assertEquals(s[13] + 3, p.stats[13]);
        assertEquals(s[1] + 10, p.getMaxHealth());
        assertEquals(p.getMaxHealth(), p.getHealth());
        assertEquals(s[17] + 10, p.getMaxMana());
        p.stats[0] = 30;                                      // the last level takes no exp
        p.addExp(100000);
        assertEquals(30, p.stats[0]);
        assertEquals(5, p.exp);
        p.stats[0] = s[0] + 1;
        int[] t = p.stats.clone();
        p.addStrength(4);                                     // str: +10 max HP a point, +1 attack every 3rd
        p.addAgility(4);                                     // agi: +1 hit a point, +1 evade every 3rd
        p.addSpirit(4);                                       // int: +10 max MP a point, +1 magic every 2nd
        assertEquals(t[1] + 40, p.stats[1]);
        // Attack grows once for each multiple of 3 that strength (stats[14]) passes: from 5 to 9
        // it grows 9/3 - 5/3 = 3 - 1 = 2; evade follows stats[15] the same way, and magic follows
        // stats[16] per multiple of 2.
        assertEquals(t[2] + (t[14] + 4) / 3 - t[14] / 3, p.stats[2]);
        assertEquals(t[6] + 4, p.stats[6]);
        assertEquals(t[7] + (t[15] + 4) / 3 - t[15] / 3, p.stats[7]);
        // Hit and evade are each the stat plus the level, stats[0].
        assertEquals(p.stats[6] + p.stats[0], p.hitPower);
        assertEquals(p.stats[7] + p.stats[0], p.evadeRate);
        assertEquals(t[17] + 40, p.stats[17]);
        assertEquals(t[4] + (t[16] + 4) / 2 - t[16] / 2, p.stats[4]);
        p.addStrength(-4);                                    // taken back: the stats as they were
        p.addAgility(-4);
        p.addSpirit(-4);
        // Negative points undo the change exactly, rounded per-3 and per-2 gains included.
        assertEquals(Arrays.toString(t), Arrays.toString(p.stats));
    }

    @Test
    public void rule3BagStacksTo99AndHoldsFortyEntries() {
        // From an empty bag, addOrMerge returns the room the target stack had before the add, -1
        // when refused, and 0 when no entry is free.
        Item.clearAll();
        assertEquals(99, Item.addOrMerge(Item.create(51, 10)));   // a new entry: room for 99
        assertEquals(89, Item.addOrMerge(Item.create(51, 80)));   // stacked onto it: the room it had
        assertEquals(-1, Item.addOrMerge(Item.create(51, 10)));   // 90 + 10 > 99: refused
        assertEquals(90, count(51));
        assertEquals(9, Item.addOrMerge(Item.create(51, 9)));
        assertEquals(-1, Item.addOrMerge(Item.create(51, 1)));    // a full stack
        assertEquals(99, Item.addOrMerge(Item.create(0, 1)));     // equipment never stacks
        assertEquals(99, Item.addOrMerge(Item.create(0, 1)));
        // One potion stack of 99 and two separate equipment entries.
        assertEquals(3, Item.itemList.size());
        while (Item.itemList.size() < 40) {
            Item.addOrMerge(Item.create(0, 1));
        }
        assertEquals(0, Item.addOrMerge(Item.create(54, 1)));     // 40 entries: no room for a new one
        assertEquals(40, Item.itemList.size());
        assertEquals(-1, Item.findIndex(54));
    }
}
