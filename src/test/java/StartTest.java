import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the MIDlet starts GameCore, whose thread boots through the splash and logo screens. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
    }

    @Test
    public void bootRunsThroughSplashAndLogo() throws Exception {
        assertEquals("GameCore", GameHarness.canvas().getClass().getName());
        assertTrue("splash", GameHarness.waitFor("screenState", 1, 5000));
        assertTrue("logo", GameHarness.waitFor("screenState", 2, 10000));
    }
}
