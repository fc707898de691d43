import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A door takes the hero to the level's second scene and back, and what was collected
 * stays gone; a trigger plays a cutscene whose captions the advance key steps and the skip key
 * ends; the level's end shows the band and the results with the rating, unlocks the next level and
 * leads to it; finishing the last level plays the ending (its text and heroes over the map band, then
 * the closing text) and returns to the main menu. One game for the class: the tests run in
 * name order, each from where the last one left it. Object places are those of gen/packs.py.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
    private static final int ITEM = 92;
    private static final int TRIGGER = 1026;
    /** Whole map units of the middle of a column, in 8.8. */
    private static int column(int c) {
        return (c * 16 + 8) << 8;
    }
    private static final int FLOOR_Y = 13 * 16 << 8;
    private static final int START_X = column(5);
    private static final int DOOR_A = column(3);
    private static final int DOOR_B = column(28);
    private static final int ARRIVAL = column(30);
    private static final int TRIGGER_X = column(8);
    private static final int LEVEL_END = column(32);
    /** Key codes: up, right, fire ('5'), right soft key (skip). */
    private static final int UP = -1;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int SKIP = -7;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.toMainMenu(false);
        GameHarness.select(2);
        playLevel();
    }

    /** Answers the difficulty choice, the prompt after loading and the opening text until play. */
    private static void playLevel() throws Exception {
        assertTrue("difficulty", GameHarness.waitForRow(12, 10000));
        GameHarness.press(FIRE);
        loadAndPlay();
    }

    /** Waits for the level's loading, answers the prompt after it and the opening text until play. */
    private static void loadAndPlay() throws Exception {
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

    /** Puts the hero on the floor at x, facing right. */
    private static void placeHero(int x) throws Exception {
        hero().getClass().getField("posX").setInt(hero(), x);
        hero().getClass().getField("posY").setInt(hero(), FLOOR_Y);
        hero().getClass().getField("flags").setInt(hero(), hero("flags") & ~1);
        Thread.sleep(300);
    }

    /** The first level object of the type that is not removed, or null. */
    private static Object find(int type) throws Exception {
        Object[] list = (Object[]) GameHarness.get("levelActors");
        int count = GameHarness.getInt("levelActorCount");
        for (int i = 0; i < count; i++) {
            if (list[i] != null && GameHarness.field(list[i], "typeId") == type
                    && (GameHarness.field(list[i], "flags") & 0x80000) == 0) {
                return list[i];
            }
        }
        return null;
    }

    /** Waits until the hero stands at x; false when 3 s run out. */
    private static boolean heroAt(int x) throws Exception {
        for (int i = 0; i < 60; i++) {
            if (hero("posX") == x) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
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

    /**
     * Waits until the results screen (19) is drawn with the menu sheets in place (its first frame
     * goes to the loading screen 36 and back when they are not); false when 10 s run out.
     */
    private static boolean results() throws Exception {
        for (int i = 0; i < 200; i++) {
            if (GameHarness.getInt("screenState") == 19 && GameHarness.getInt("frameTick") >= 3) {
                Thread.sleep(300);
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void a_doorLeadsToTheOtherSceneAndBackAndCollectedStaysGone() throws Exception {
        Object item = find(ITEM);
        assertNotNull("item on level 0", item);
        placeHero(GameHarness.field(item, "posX"));
        assertTrue("collected", GameHarness.waitFor("collectedItems", 1, 3000));
        int coins = GameHarness.getInt("levelItemsCollected");
        hero().getClass().getField("health").setInt(hero(), 70);

        placeHero(DOOR_A);
        GameHarness.press(UP);
        assertTrue("in the second scene", heroAt(ARRIVAL));
        assertEquals(FLOOR_Y, hero("posY"));
        assertEquals(16, GameHarness.getInt("screenState"));
        assertNull("the item stays gone", find(ITEM));
        assertEquals("energy kept", 70, hero("health"));

        placeHero(DOOR_B);
        GameHarness.press(UP);
        assertTrue("back in the first scene", heroAt(START_X));
        assertNull("the item stays gone", find(ITEM));
        assertEquals("counted once", coins, GameHarness.getInt("levelItemsCollected"));
        assertEquals("energy kept", 70, hero("health"));
        assertNotNull("the trigger is still there", find(TRIGGER));
    }

    @Test
    public void b_triggerPlaysCutsceneStepsCaptionsAndSkips() throws Exception {
        placeHero(column(6));
        GameHarness.hold(RIGHT);
        assertTrue("cutscene", GameHarness.waitFor("captionId", 1, 3000));
        GameHarness.release(RIGHT);
        int stopped = hero("posX");
        assertTrue("walked into the trigger", stopped > column(6));
        assertTrue(((Boolean) GameHarness.get("cutsceneRunning")).booleanValue());
        assertEquals("T3.0.1", GameHarness.callStatic("getText", 3, 1));
        Thread.sleep(300);
        assertEquals("halted on caption 1", 1, GameHarness.getInt("captionId"));
        assertEquals("the hero stays where the cutscene stopped it", stopped, hero("posX"));
        GameHarness.press(FIRE);
        assertTrue("caption 2", GameHarness.waitFor("captionId", 2, 3000));
        Thread.sleep(300);
        assertTrue("still playing", ((Boolean) GameHarness.get("cutsceneRunning")).booleanValue());
        assertEquals("the hero has not moved", stopped, hero("posX"));
        GameHarness.press(SKIP);
        Thread.sleep(300);
        assertTrue("ended", !((Boolean) GameHarness.get("cutsceneRunning")).booleanValue());
        assertEquals(-1, GameHarness.getInt("captionId"));
        assertEquals(1, hero("state"));
        assertEquals("hero free", 0, hero("flags") & 0x20000000);
        assertNull("fires once", find(TRIGGER));
        assertEquals(16, GameHarness.getInt("screenState"));
    }

    @Test
    public void c_levelEndShowsResultsAndOpensTheNextLevel() throws Exception {
        assertEquals(0, GameHarness.getInt("currentLevel"));
        assertEquals(1, GameHarness.getInt("unlockedLevels"));
        placeHero(LEVEL_END);
        assertTrue("the band", GameHarness.waitFor("screenState", 38, 3000));
        assertTrue("results prompt", GameHarness.waitForScreen(45, 10000));
        assertEquals("next level", 1, GameHarness.getInt("currentLevel"));
        assertEquals("next level unlocked", 2, GameHarness.getInt("unlockedLevels"));
        assertEquals("level done", 1, ((byte[]) GameHarness.get("levelClearFlags"))[0]);
        int rating = ((byte[]) GameHarness.get("bestRatings"))[0];
        assertTrue("rating kept", rating >= 0 && rating <= 2);
        GameHarness.press(FIRE);
        assertTrue("results", results());
        assertEquals("the rating shown", rating, GameHarness.field(GameHarness.get("bottomSprite"), "action"));
        // A new game goes on to the next level at once.
        GameHarness.press(FIRE);
        loadAndPlay();
        assertEquals(1, GameHarness.getInt("currentLevel"));
        assertEquals(START_X, hero("posX"));

        // Level select now lists level 2 as open and level 3 as locked.
        GameHarness.press(-6);
        assertTrue("pause menu", pauseRow(3));
        GameHarness.select(33);
        assertTrue("confirm", pauseRow(4));
        GameHarness.press(-1);
        GameHarness.select(41);
        assertTrue("main menu", GameHarness.waitForRow(0, 20000));
        GameHarness.select(4);
        assertTrue("level select", GameHarness.waitForScreen(12, 5000));
        GameHarness.press(-4);
        assertEquals("level 2 is open", 1, GameHarness.getInt("selectedLevel"));
        GameHarness.press(-4);
        assertEquals("level 3 is locked", 1, GameHarness.getInt("selectedLevel"));
        GameHarness.press(FIRE);
        playLevel();
        assertEquals(1, GameHarness.getInt("currentLevel"));
    }

    @Test
    public void d_lastLevelEndPlaysTheEnding() throws Exception {
        GameHarness.set("currentLevel", 13);
        placeHero(LEVEL_END);
        assertTrue("results prompt", GameHarness.waitForScreen(45, 10000));
        assertEquals(14, GameHarness.getInt("currentLevel"));
        assertEquals(14, GameHarness.getInt("unlockedLevels"));
        GameHarness.press(FIRE);
        assertTrue("results", results());
        GameHarness.press(FIRE);
        assertTrue("ending", GameHarness.waitForScreen(49, 5000));
        assertEquals("the ending's heroes", 202, GameHarness.field(GameHarness.get("leftSprite"), "action"));
        GameHarness.press(FIRE);
        assertTrue("closing text", GameHarness.waitForScreen(50, 5000));
        GameHarness.press(FIRE);
        assertTrue("main menu", GameHarness.waitForRow(0, 10000));
        assertEquals("[]", GameHarness.exceptions().toString());
    }
}
