/*
 * Starts its own game at the main menu, opens the help entry (command 8) and checks that help
 * holds two pages, that the right key (-4) and left key (-3) step through them with wrap-around
 * both ways, and that the right soft key (-7) returns to the main menu with no exception printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The help entry shows its two pages, controls and about, and goes back. */
public class HelpTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.toMainMenu(false);
    }

    @Test
    public void helpAndAboutPages() throws Exception {
        GameHarness.select(8);
        assertTrue("help screen", GameHarness.waitForScreen(9, 5000));
        // lastHelpPage holds the highest page index, so 1 means pages 0 and 1.
        assertEquals("two pages", 1, GameHarness.getInt("lastHelpPage"));
        assertEquals(0, GameHarness.getInt("helpPage"));
        assertEquals("Help", GameHarness.callStatic("getText", 1, 8));
        GameHarness.press(-4);
        assertEquals("about page", 1, GameHarness.getInt("helpPage"));
        assertTrue(((String) GameHarness.callStatic("getText", 2, 241)).startsWith("About"));
        GameHarness.press(-4);
        assertEquals("wraps to the first page", 0, GameHarness.getInt("helpPage"));
        GameHarness.press(-3);
        assertEquals("back wraps to the last page", 1, GameHarness.getInt("helpPage"));
        GameHarness.press(-7);
        assertTrue("main menu", GameHarness.waitForRow(0, 5000));
        // Back on the main menu, the cursor still rests on the help entry.
        assertEquals(8, GameHarness.entry());
        assertEquals("[]", GameHarness.exceptions().toString());
    }
}
