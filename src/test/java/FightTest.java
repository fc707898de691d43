import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * On level 0: an enemy's blow lowers the hero's energy; losing all energy, and the time limit, lead to the retry overlay,
 * and retry starts the level again with full energy; the hero defeats an enemy; an item is
 * collected and the quota moves. One game for the class: the tests run in name order, each from
 * where the last one left it. The tests place the hero next to the object they need and may set
 * GameCore's clock (elapsedTicks) and, for the time limit, the difficulty (currentDifficulty): level 0 has a
 * time limit only at the hardest difficulty, which a fresh game keeps locked.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    private static final int START_X = 88 << 8;
    private static final int ENEMY = 19211;
    private static final int ITEM = 92;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.toMainMenu(false);
        GameHarness.select(2);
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

    private static void setHero(String name, int value) throws Exception {
        hero().getClass().getField(name).setInt(hero(), value);
    }

    /** The first level object of the type that is not removed. */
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

    /** Puts the hero on the floor the distance (8.8 map units) left of the object, facing right. */
    private static void placeHeroLeftOf(Object object, int distance) throws Exception {
        setHero("posX", GameHarness.field(object, "posX") - distance);
        setHero("flags", hero("flags") & ~1);
        GameHarness.set("elapsedTicks", 0);
    }

    /** Waits for the retry overlay, retries with the left soft key and waits for the level's restart. */
    private static void retry() throws Exception {
        assertTrue("retry overlay", GameHarness.waitFor("retryOverlay", 1, 5000));
        assertEquals(16, GameHarness.getInt("screenState"));
        GameHarness.press(-6);
        assertTrue("overlay gone", GameHarness.waitFor("retryOverlay", 0, 5000));
        assertTrue("play", GameHarness.waitForScreen(16, 5000));
        assertEquals("full energy", GameHarness.getInt("maxHealth"), hero("health"));
        assertEquals(1, hero("state"));
        assertEquals("back at the start", START_X, hero("posX"));
        assertTrue("clock restarted", GameHarness.getInt("elapsedTicks") < 12 * 10);
    }

    @Test
    public void a_enemyBlowLowersEnergy() throws Exception {
        Object enemy = find(ENEMY);
        assertNotNull("enemy on level 0", enemy);
        int full = hero("health");
        assertEquals(GameHarness.getInt("maxHealth"), full);
        placeHeroLeftOf(enemy, 12 << 8);
        for (int i = 0; i < 60 && hero("health") == full; i++) {
            Thread.sleep(50);
        }
        assertEquals("one blow", full - 10, hero("health"));
    }

    /** The first two losses are counted retries (retriesUsed 1, 2); the third starts the level over. */
    @Test
    public void b_losingAllEnergyIsRetriedTwiceThenStartsOver() throws Exception {
        for (int used : new int[] {1, 2, 0}) {
            placeHeroLeftOf(find(ENEMY), 12 << 8);
            setHero("health", 10);
            retry();
            assertEquals("retries used", used, GameHarness.getInt("retriesUsed"));
        }
    }

    @Test
    public void c_heroDefeatsEnemy() throws Exception {
        Object enemy = find(ENEMY);
        assertNotNull("enemy back after the restart", enemy);
        assertEquals(0, GameHarness.getInt("enemiesDefeated"));
        placeHeroLeftOf(enemy, 12 << 8);
        for (int i = 0; i < 6 && GameHarness.field(enemy, "state") != 2; i++) {
            GameHarness.press(-5);
        }
        assertEquals("dying", 2, GameHarness.field(enemy, "state"));
        Thread.sleep(500);
        assertTrue("removed", (GameHarness.field(enemy, "flags") & 0x80000) != 0);
        assertEquals("defeated", 1, GameHarness.getInt("enemiesDefeated"));
        assertEquals(1, hero("state"));
    }

    @Test
    public void d_itemIsCollectedAndCounted() throws Exception {
        Object item = find(ITEM);
        assertNotNull("item on level 0", item);
        int total = GameHarness.getInt("totalItems");
        assertTrue("quota", total >= 1);
        int left = total - GameHarness.getInt("collectedItems");
        placeHeroLeftOf(item, 40 << 8);
        GameHarness.hold(-4);
        for (int i = 0; i < 40 && GameHarness.getInt("collectedItems") == total - left; i++) {
            Thread.sleep(50);
        }
        GameHarness.release(-4);
        assertEquals("quota counter", left - 1, GameHarness.getInt("totalItems") - GameHarness.getInt("collectedItems"));
        assertEquals(1, GameHarness.getInt("levelItemsCollected"));
        assertTrue("removed", (GameHarness.field(item, "flags") & 0x80000) != 0);
    }

    @Test
    public void e_timeLimitLeadsToRetry() throws Exception {
        int difficulty = GameHarness.getInt("currentDifficulty");
        int limit = ((int[]) GameHarness.get("levelTimeLimits"))[0];
        GameHarness.set("currentDifficulty", 3);
        GameHarness.set("elapsedTicks", (limit + 1) * 12);
        assertTrue("time up", GameHarness.waitFor("retryOverlay", 1, 5000));
        assertEquals(2, hero("state"));
        retry();
        GameHarness.set("currentDifficulty", difficulty);
        assertEquals("[]", GameHarness.exceptions().toString());
    }
}
