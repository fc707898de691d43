import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * A new game and level select load a playable level, drawn with its floor and
 * backdrop; the hero walks both ways on the floor, walls stop it and the camera follows; the pause
 * menu opens from the soft key and when the canvas is hidden, and resume, restart and quit to the
 * main menu work. One game for the class: the tests run in name order, each from where the last
 * one left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest {
    /** The hero's start on every level (column 5, floor top at row 13) and the walls' inner edges. */
    private static final int START_X = 88 << 8;
    private static final int FLOOR_Y = 13 * 16 << 8;
    private static final int LEFT_STOP = (16 + 8) << 8;
    private static final int RIGHT_STOP_LEVEL0 = (39 * 16 - 8) << 8;
    /** Level 0's floor (tile set 3) and backdrop (tile set 6) colours in gen/packs.py. */
    private static final int GROUND_LEVEL0 = 0x708040;
    private static final int BACKDROP_LEVEL0 = 0x283848;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.toMainMenu(false);
    }

    /**
     * Answers the difficulty choice, the prompt after loading and the level's opening text until
     * play (screen 16) runs.
     */
    private static void playLevel() throws Exception {
        assertTrue("difficulty", GameHarness.waitForRow(12, 10000));
        GameHarness.press(-5);
        assertTrue("loading", GameHarness.waitFor("screenState", 15, 5000));
        assertTrue("loaded", GameHarness.waitForScreen(42, 40000));
        GameHarness.press(53);
        assertTrue("opening text", GameHarness.waitForScreen(29, 5000));
        GameHarness.press(53);
        assertTrue("play", GameHarness.waitForScreen(16, 5000));
    }

    private static Object hero() throws Exception {
        return GameHarness.get("player");
    }

    private static int hero(String name) throws Exception {
        return GameHarness.field(hero(), name);
    }

    private static int cameraX() throws Exception {
        return GameHarness.field(GameHarness.get("camera"), "posX");
    }

    /** Holds the key for the time and returns the hero's x then; the key stays down. */
    private static int walk(int keyCode, long millis) throws Exception {
        GameHarness.hold(keyCode);
        Thread.sleep(millis);
        return hero("posX");
    }

    /** Waits until the pause screen (17) shows the menu row; false when 3 s run out. */
    private static boolean pauseRow(int row) throws Exception {
        for (int i = 0; i < 60; i++) {
            if (GameHarness.getInt("screenState") == 17 && GameHarness.getInt("currentMenuRow") == row) {
                Thread.sleep(300);
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static void pause() throws Exception {
        GameHarness.press(-6);
        assertTrue("pause menu", pauseRow(3));
    }

    @Test
    public void a_newGameReachesPlayableLevel() throws Exception {
        GameHarness.select(2);
        playLevel();
        assertEquals(18954, hero("typeId"));
        assertEquals(1, hero("state"));
        assertEquals(START_X, hero("posX"));
        assertEquals(FLOOR_Y, hero("posY"));
        assertNotNull("HUD panel drawn", GameHarness.get("levelHudPanel"));
        Thread.sleep(300);
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory
            .getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
        Object camera = GameHarness.get("camera");
        int x = ((START_X + GameHarness.field(camera, "posX")) * 22 >> 12) - 2;
        int y = (FLOOR_Y + GameHarness.field(camera, "posY")) * 22 >> 12;
        assertEquals("floor below the hero", GROUND_LEVEL0, screen.getRGB(x, y + 11) & 0xFFFFFF);
        assertEquals("backdrop above it", BACKDROP_LEVEL0, screen.getRGB(x, y - 88) & 0xFFFFFF);
    }

    @Test
    public void b_heroWalksBothWaysStandsAndIsStoppedByWalls() throws Exception {
        int camera = cameraX();
        int x = walk(52, 2500);
        assertEquals("left wall stops it", LEFT_STOP, x);
        assertEquals("faces left", 1, hero("flags") & 1);
        assertEquals("on the floor", FLOOR_Y, hero("posY"));
        assertTrue("camera follows left", cameraX() > camera);
        GameHarness.release(52);

        camera = cameraX();
        x = walk(-4, 1200);
        assertTrue("walks right", x > LEFT_STOP);
        assertEquals("walking", 1, hero("action"));
        GameHarness.release(-4);
        Thread.sleep(300);
        assertEquals("faces right", 0, hero("flags") & 1);
        assertEquals("stands", 0, hero("action"));
        assertEquals("on the floor", FLOOR_Y, hero("posY"));
        assertTrue("camera follows right", cameraX() < camera);

        hero().getClass().getField("posX").setInt(hero(), RIGHT_STOP_LEVEL0 - (24 << 8));
        assertEquals("right wall stops it", RIGHT_STOP_LEVEL0, walk(-4, 1500));
        GameHarness.release(-4);
        assertEquals("on the floor", FLOOR_Y, hero("posY"));
    }

    @Test
    public void c_softKeyPausesAndResumeReturnsToPlay() throws Exception {
        int x = hero("posX");
        pause();
        GameHarness.select(31);
        assertTrue("resumed", GameHarness.waitForScreen(16, 3000));
        assertEquals(x, hero("posX"));
    }

    @Test
    public void d_hidingPausesAndResumeReturnsToPlay() throws Exception {
        GameHarness.canvas().getClass().getMethod("hideNotify").invoke(GameHarness.canvas());
        assertTrue("pause menu", pauseRow(3));
        GameHarness.canvas().getClass().getMethod("showNotify").invoke(GameHarness.canvas());
        Thread.sleep(500);
        GameHarness.select(31);
        assertTrue("resumed", GameHarness.waitForScreen(16, 3000));
    }

    @Test
    public void e_restartPutsTheHeroBackAtTheStart() throws Exception {
        assertTrue("hero away from the start", hero("posX") != START_X);
        pause();
        GameHarness.select(32);
        assertTrue("confirm", pauseRow(16));
        GameHarness.press(-1);
        GameHarness.select(35);
        assertTrue("play", GameHarness.waitForScreen(16, 5000));
        assertEquals(START_X, hero("posX"));
        assertEquals(FLOOR_Y, hero("posY"));
    }

    @Test
    public void f_quitGoesBackToTheMainMenu() throws Exception {
        pause();
        GameHarness.select(33);
        assertTrue("confirm", pauseRow(4));
        GameHarness.press(-1);
        GameHarness.select(41);
        assertTrue("menu loading", GameHarness.waitFor("screenState", 36, 5000));
        assertTrue("main menu", GameHarness.waitForRow(0, 20000));
    }

    @Test
    public void g_levelSelectReachesPlayableLevel() throws Exception {
        // Progress as after one level, so that the menu shows "select level" once loaded again.
        GameHarness.set("unlockedLevels", 2);
        GameHarness.select(6);
        assertTrue("options", GameHarness.waitForRow(2, 5000));
        GameHarness.press(-7);
        assertTrue("main menu", GameHarness.waitForRow(0, 5000));
        GameHarness.select(4);
        assertTrue("level select", GameHarness.waitForScreen(12, 5000));
        GameHarness.press(-5);
        playLevel();
        assertEquals(START_X, hero("posX"));
        assertEquals(FLOOR_Y, hero("posY"));
        assertEquals("[]", GameHarness.exceptions().toString());
    }
}
