import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On level 1: the boss bar starts (GameCore.bossStage 1) once the hero stands near the
 * boss (type 132, column 30 in gen/packs.py), and the hero's blow lowers the bar's value, the
 * boss's energy in attributes[14].
 */
public class BossTest {
    private static final int BOSS = 132;
    private static final int BOSS_X = (30 * 16 + 8) << 8;
    private static final int FLOOR_Y = 13 * 16 << 8;
    private static final int FIRE = -5;
    private static final int RIGHT = -4;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.toMainMenu(false);
        // Progress as after one level, so that the menu shows "select level" once loaded again.
        GameHarness.set("unlockedLevels", 2);
        GameHarness.select(6);
        assertTrue("options", GameHarness.waitForRow(2, 5000));
        GameHarness.press(-7);
        assertTrue("main menu", GameHarness.waitForRow(0, 5000));
        GameHarness.select(4);
        assertTrue("level select", GameHarness.waitForScreen(12, 5000));
        GameHarness.press(-4);
        GameHarness.press(FIRE);
        assertTrue("difficulty", GameHarness.waitForRow(12, 10000));
        GameHarness.press(FIRE);
        assertTrue("loading", GameHarness.waitFor("screenState", 15, 5000));
        assertTrue("loaded", GameHarness.waitForScreen(42, 40000));
        GameHarness.press(53);
        assertTrue("opening text", GameHarness.waitForScreen(29, 5000));
        GameHarness.press(53);
        assertTrue("play", GameHarness.waitForScreen(16, 5000));
    }

    /** The boss's energy, the value the bar shows. */
    private static int energy(Object boss) throws Exception {
        return ((int[]) boss.getClass().getField("attributes").get(boss))[14];
    }

    @Test
    public void bossBarStartsNearTheBossAndAHitLowersIt() throws Exception {
        assertEquals(1, GameHarness.getInt("currentLevel"));
        assertEquals("no bar at the start", 0, GameHarness.getInt("bossStage"));
        Object boss = ((Object[]) GameHarness.get("firstBosses"))[0];
        assertNotNull("boss on level 1", boss);
        assertEquals(BOSS, GameHarness.field(boss, "typeId"));
        int full = energy(boss);
        assertEquals("bar maximum", full, ((int[]) boss.getClass().getField("attributes").get(boss))[13]);

        // The hero walks up to the boss from the left (the camera follows a walking hero only)
        // and then faces it.
        Object hero = GameHarness.get("player");
        hero.getClass().getField("posX").setInt(hero, BOSS_X - (64 << 8));
        hero.getClass().getField("posY").setInt(hero, FLOOR_Y);
        GameHarness.hold(RIGHT);
        boolean bar = GameHarness.waitFor("bossStage", 1, 3000);
        GameHarness.release(RIGHT);
        assertTrue("boss bar", bar);
        Thread.sleep(100);
        int flags = GameHarness.field(hero, "flags") & ~1;
        if (GameHarness.field(hero, "posX") > GameHarness.field(boss, "posX")) {
            flags |= 1;
        }
        hero.getClass().getField("flags").setInt(hero, flags);

        GameHarness.press(FIRE);
        for (int i = 0; i < 60 && energy(boss) == full; i++) {
            Thread.sleep(50);
        }
        assertTrue("a hit lowers the bar", energy(boss) < full);
        assertEquals("[]", GameHarness.exceptions().toString());
    }
}
