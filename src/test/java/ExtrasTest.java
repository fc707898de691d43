import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each extras entry opens its screen, pages through it and comes back to the extras. */
public class ExtrasTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.toMainMenu(false);
    }

    /** Opens a paged extras entry and checks its type and page count, then pages and goes back. */
    private static void paged(int command, int type, int pages) throws Exception {
        GameHarness.select(command);
        assertTrue("entry " + command, GameHarness.waitForScreen(40, 5000));
        assertEquals(type, GameHarness.getInt("pageScreenType"));
        assertEquals(pages, GameHarness.getInt("pageCount"));
        GameHarness.press(-3);
        assertEquals("back from the first page", pages - 1, GameHarness.getInt("pageIndex"));
        GameHarness.press(-4);
        assertEquals(0, GameHarness.getInt("pageIndex"));
        GameHarness.press(-7);
        assertTrue("extras after " + command, GameHarness.waitForRow(8, 5000));
    }

    @Test
    public void everyExtrasEntryOpensAndComesBack() throws Exception {
        GameHarness.select(3);
        assertTrue("extras", GameHarness.waitForRow(8, 5000));
        paged(51, 3, 6);
        // One page per level reached, and one at least before the first game.
        paged(47, 0, 1);
        paged(48, 1, 3);
        paged(50, 4, 1);

        // The unlock shop, on row 15.
        GameHarness.select(49);
        assertTrue("unlock shop", GameHarness.waitForScreen(46, 5000));
        assertEquals(15, GameHarness.getInt("currentMenuRow"));
        GameHarness.press(-2);
        assertEquals(2, GameHarness.getInt("menuCursor"));
        GameHarness.press(-7);
        assertTrue("extras after the shop", GameHarness.waitForRow(8, 5000));

        GameHarness.press(-7);
        assertTrue("main menu", GameHarness.waitForRow(0, 5000));
        assertEquals(3, GameHarness.entry());
        assertEquals("[]", GameHarness.exceptions().toString());
    }
}
