/*
 * Plays jobs 1 to 5 on one headless MIDlet: NAME_ASCENDING runs job1 to job5 in order, and each
 * job starts on the screen the previous one left, mostly the main menu (scene -4). Job 1 checks
 * the recorded scene ids, job 2 changes settings and reads them back from storage, and jobs 3 and
 * 4 open help and about and go back. Job 5 confirms quit and waits until the MIDlet is gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1-5: start, sound, help, about, quit; run in this order on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends GameDriver {

    @Test
    public void job1StartRunsThroughSplashLogoLoadingSoundQuestionTitleToMenu() {
        toMainMenu();
        // Checks first that each scene was recorded at all, so a missing one fails with the whole
        // list in its message.
        int i = 0;
        for (int scene : new int[] {-2, -8, -3, 9, 8, -4}) {
            i = scenes.indexOf(scene);
            assertTrue("scene " + scene + " in " + scenes, i >= 0);
        }
        // The recorder only appends a scene when it differs from the last one, so this exact
        // sublist proves no other scene came between the splash (-2) and the menu (-4).
        assertEquals(Arrays.asList(-2, -8, -3, 9, 8, -4), scenes.subList(scenes.indexOf(-2), scenes.indexOf(-4) + 1));
    }

    @Test
    public void job2SoundSettingsAreKeptInTheRecordStore() throws Exception {
        assertTrue("yes at the sound question turns music on", (Boolean) get(GameCanvas.class, "musicOn"));
        assertEquals(5, GameCanvas.volume);
        chooseMainMenuRow(2);              // without a save: new game, settings, help, about, quit
        waitScene(2, 3000);
        sleep(500);
        press(RIGHT);                      // row 1: music off
        press(DOWN, 2);
        press(RIGHT, 2);                   // row 3: volume 5 -> 7
        assertFalse((Boolean) get(GameCanvas.class, "musicOn"));
        assertEquals(7, GameCanvas.volume);
        press(SOFT_RIGHT);                 // back: saved to record 1
        waitScene(-4, 3000);
        // The test expects record 1 to hold three bytes: byte 0 is 0 once music is off and byte 2
        // is the volume; byte 1 is not checked.
        byte[] record = GameCanvas.storage.load("BraveFable", 1);
        assertEquals(3, record.length);
        assertEquals(0, record[0]);
        assertEquals(7, record[2]);
        // Zeroing the volume first makes the next assertion prove that loadGame read 7 from the
        // record rather than leaving the old value.
        GameCanvas.volume = 0;
        GameCanvas.loadGame(1);            // what the loading screen reads at the next start
        assertEquals(7, GameCanvas.volume);
        assertFalse((Boolean) get(GameCanvas.class, "musicOn"));
    }

    @Test
    public void job3HelpShowsTopicsAndPagedText() {
        // Gives the menu time to settle after the previous job's return to scene -4.
        sleep(500);
        chooseMainMenuRow(3);
        waitScene(4, 3000);
        sleep(500);
        press(FIRE);
        sleep(800);
        assertNotNull(DialogManager.dialog);
        assertEquals(17, DialogManager.dialog.type);
        // Two backs are pressed: only after the second is the main menu reached.
        press(SOFT_RIGHT);
        sleep(500);
        press(SOFT_RIGHT);
        waitScene(-4, 3000);
    }

    @Test
    public void job4AboutShowsTheCredits() {
        sleep(500);
        chooseMainMenuRow(4);
        waitScene(3, 3000);
        sleep(800);
        assertEquals(18, DialogManager.dialog.type);
        press(SOFT_RIGHT);
        waitScene(-4, 3000);
    }

    @Test
    public void job5QuitAsksThenEndsTheMidlet() {
        sleep(500);
        chooseMainMenuRow(5);
        waitScene(-7, 3000);
        sleep(800);
        assertEquals(21, DialogManager.dialog.type);
        press(FIRE);
        // After the confirmation, the current MIDlet stops being a Main.
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof Main);
            }
        }, 5000);
    }
}
