import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The options screen switches the sound and erases the progress after its confirm. */
public class OptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.toMainMenu(false);
    }

    @Test
    public void soundSwitchAndEraseWithConfirm() throws Exception {
        // Progress as after three levels: "select level" shows once the menu is loaded again.
        GameHarness.set("unlockedLevels", 3);
        GameHarness.select(6);
        assertTrue("options", GameHarness.waitForRow(2, 5000));

        // Sound on and off again; the entry's label follows.
        assertEquals("Sound: off", GameHarness.callStatic("getMenuText", 12));
        GameHarness.select(12);
        Thread.sleep(1000);
        assertEquals(Boolean.TRUE, GameHarness.get("soundOn"));
        assertEquals("Sound: on", GameHarness.callStatic("getMenuText", 12));
        GameHarness.select(12);
        Thread.sleep(1000);
        assertEquals(Boolean.FALSE, GameHarness.get("soundOn"));
        assertEquals(-1, GameHarness.getInt("currentSound"));

        // Erase, answered "no" (right soft key): back to the main menu, progress kept.
        GameHarness.select(26);
        assertTrue("erase confirm", GameHarness.waitForRow(14, 5000));
        GameHarness.press(-7);
        assertTrue("main menu after no", GameHarness.waitForRow(0, 5000));
        assertEquals(3, GameHarness.getInt("unlockedLevels"));
        assertEquals(0, ((int[]) GameHarness.get("menuEntries"))[3] & 0x20000);

        // Erase, answered "yes" (left soft key): progress back to the first level.
        GameHarness.select(6);
        assertTrue("options", GameHarness.waitForRow(2, 5000));
        GameHarness.select(26);
        assertTrue("erase confirm", GameHarness.waitForRow(14, 5000));
        GameHarness.press(-6);
        assertTrue("main menu after yes", GameHarness.waitForRow(0, 5000));
        assertEquals(1, GameHarness.getInt("unlockedLevels"));
        assertTrue("select level hidden", (((int[]) GameHarness.get("menuEntries"))[3] & 0x20000) != 0);

        // The back soft key leaves the options screen.
        GameHarness.select(6);
        assertTrue("options", GameHarness.waitForRow(2, 5000));
        GameHarness.press(-7);
        assertTrue("main menu", GameHarness.waitForRow(0, 5000));
        assertFalse(GameHarness.exceptions().toString(), !GameHarness.exceptions().isEmpty());
    }
}
