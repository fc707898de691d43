import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet starts GameCore, whose thread boots through the splash, the logo and the
 * loading bar to the "enable sound?" choice, then "press a key" and the main menu.
 */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
    }

    @Test
    public void bootReachesTheMainMenu() throws Exception {
        assertEquals("GameCore", GameHarness.canvas().getClass().getName());
        // The screens in the order they appear, and how far the loading bar got.
        List<Integer> screens = new ArrayList<Integer>();
        int progress = 0;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end
                && !(GameHarness.getInt("screenState") == 6 && GameHarness.getInt("currentMenuRow") == 6)) {
            int s = GameHarness.getInt("screenState");
            if (screens.isEmpty() || screens.get(screens.size() - 1) != s) {
                screens.add(s);
            }
            if (s == 4) {
                progress = Math.max(progress, GameHarness.getInt("loadStep"));
            }
            Thread.sleep(20);
        }
        assertTrue("splash, logo, loading in order: " + screens,
            screens.indexOf(1) >= 0 && screens.indexOf(1) < screens.indexOf(2) && screens.indexOf(2) < screens.indexOf(4));
        assertTrue("the loading bar advances", progress > 1);

        // "Enable sound?" (row 6) starts on "no"; sound stays off until it is answered.
        assertTrue("sound choice", GameHarness.waitForRow(6, 5000));
        assertEquals(2, GameHarness.getInt("menuCursor"));
        assertEquals(45, GameHarness.entry());
        Thread.sleep(300);
        GameHarness.press(-5);
        assertTrue("press a key", GameHarness.waitForRow(10, 5000));
        assertEquals(Boolean.FALSE, GameHarness.get("soundOn"));
        Thread.sleep(300);
        GameHarness.press(-5);
        assertTrue("main menu", GameHarness.waitForRow(0, 5000));
        // Without progress the menu starts on "new game", and "continue" and "select level" are
        // hidden, as is "more games" without links.
        assertEquals(2, GameHarness.entry());
        int[] row = (int[]) GameHarness.get("menuEntries");
        assertTrue("continue hidden", (row[2] & 0x20000) != 0);
        assertTrue("select level hidden", (row[3] & 0x20000) != 0);
        assertTrue("more games hidden", (row[5] & 0x20000) != 0);
        assertEquals("[]", GameHarness.exceptions().toString());
    }
}
