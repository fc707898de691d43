import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level select lists the levels reached and no further, and its difficulty choice keeps
 * the difficulties not yet unlocked disabled.
 */
public class LevelSelectTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.toMainMenu(false);
    }

    @Test
    public void levelSelectStopsAtTheLocks() throws Exception {
        // Progress as after two levels; the menu shows "select level" once it is loaded again.
        GameHarness.set("unlockedLevels", 3);
        GameHarness.select(6);
        assertTrue("options", GameHarness.waitForRow(2, 5000));
        GameHarness.press(-7);
        assertTrue("main menu", GameHarness.waitForRow(0, 5000));

        GameHarness.select(4);
        assertTrue("level select", GameHarness.waitForScreen(12, 5000));
        assertEquals(0, GameHarness.getInt("selectedLevel"));
        GameHarness.press(-4);
        assertEquals(1, GameHarness.getInt("selectedLevel"));
        GameHarness.press(-4);
        assertEquals(2, GameHarness.getInt("selectedLevel"));
        GameHarness.press(-4);
        assertEquals("level 4 is locked", 2, GameHarness.getInt("selectedLevel"));
        GameHarness.press(-3);
        GameHarness.press(-3);
        GameHarness.press(-3);
        assertEquals(0, GameHarness.getInt("selectedLevel"));
        GameHarness.press(-4);
        assertEquals(1, GameHarness.getInt("selectedLevel"));

        // The difficulty choice for level 2: difficulties 3 and 4 are locked.
        GameHarness.press(-5);
        assertTrue("difficulty", GameHarness.waitForRow(12, 5000));
        int[] row = (int[]) GameHarness.get("menuEntries");
        assertEquals(0, row[1] & 0x10000);
        assertEquals(0, row[2] & 0x10000);
        assertTrue("difficulty 3 locked", (row[3] & 0x10000) != 0);
        assertTrue("difficulty 4 locked", (row[4] & 0x10000) != 0);
        assertEquals(1, GameHarness.getInt("menuCursor"));
        GameHarness.press(-2);
        assertEquals(2, GameHarness.getInt("menuCursor"));
        GameHarness.press(-2);
        assertEquals("skips the locked ones", 1, GameHarness.getInt("menuCursor"));

        // Back to the level list, which opens again on the current level, then to the main menu.
        GameHarness.press(-7);
        assertTrue("level select", GameHarness.waitForScreen(12, 5000));
        assertEquals(0, GameHarness.getInt("selectedLevel"));
        assertEquals("one screen saved", 0, GameHarness.getInt("screenStackTop"));
        GameHarness.press(-7);
        assertTrue("main menu", GameHarness.waitForRow(0, 10000));
        assertEquals("[]", GameHarness.exceptions().toString());
    }
}
