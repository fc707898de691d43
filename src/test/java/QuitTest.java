/*
 * Opens the quit confirm (command 11) twice in one game. The first time it confirms the
 * preselected "no" and expects the main menu again. The second time it moves up to "yes",
 * confirms, waits for screenState 0, then polls the emulator until its current MIDlet is no longer
 * the one started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit asks first; "no" goes back to the menu, "yes" ends the MIDlet. */
public class QuitTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.toMainMenu(false);
    }

    @Test
    public void quitWithConfirmEndsTheMidlet() throws Exception {
        GameHarness.select(11);
        assertTrue("quit confirm", GameHarness.waitForRow(5, 5000));
        // The confirm opens on "no" (39), so an immediate select keeps the game.
        assertEquals("starts on no", 39, GameHarness.entry());
        GameHarness.press(-5);
        assertTrue("main menu after no", GameHarness.waitForRow(0, 5000));

        GameHarness.select(11);
        assertTrue("quit confirm", GameHarness.waitForRow(5, 5000));
        GameHarness.press(-1);
        assertEquals("yes", 38, GameHarness.entry());
        GameHarness.press(-5);
        // The MIDlet bridge is polled for up to 5 s after this rather than checked once.
        assertTrue("the run loop ends", GameHarness.waitFor("screenState", 0, 5000));
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && MIDletBridge.getCurrentMIDlet() == GameHarness.midlet) {
            Thread.sleep(50);
        }
        assertNotSame("the MIDlet is destroyed", GameHarness.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals("[]", GameHarness.exceptions().toString());
    }
}
