import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The credits scroll, with the MIDlet's version after the version line, and go back. */
public class CreditsTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.toMainMenu(false);
    }

    @Test
    public void creditsScrollWithTheVersion() throws Exception {
        // The version comes from the JAD's MIDlet-Version.
        assertEquals("1.0.0", GameHarness.get("version"));
        GameHarness.select(10);
        assertTrue("credits screen", GameHarness.waitForScreen(10, 5000));
        // Line 1 of the credits (text 247) is drawn with the version appended.
        assertEquals("Version", GameHarness.callStatic("getText", 2, 247));
        int[] lines = (int[]) GameHarness.get("scrollLineY");
        assertTrue("the version line is laid out", lines[1] >= 0);
        int at = GameHarness.getInt("creditsScrollY");
        Thread.sleep(1000);
        assertTrue("the text scrolls", GameHarness.getInt("creditsScrollY") > at);
        GameHarness.press(-7);
        assertTrue("main menu", GameHarness.waitForRow(0, 5000));
        assertEquals(10, GameHarness.entry());
        assertEquals("[]", GameHarness.exceptions().toString());
    }
}
