/**
 * One run of the game for SaveTest, in its own JVM with its own record store folder (user.home):
 * starts Gloft13_2 with a file record store, plays the steps the argument names through the keys,
 * prints "result name=value" lines and exits.
 */
public final class SaveRun {
    static void waitRow(int row) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end
                && !(GameHarness.getInt("screenState") == 6 && GameHarness.getInt("currentMenuRow") == row)) {
            Thread.sleep(50);
        }
        Thread.sleep(400);
    }

    /** Moves down the menu row to the entry that runs command and picks it. */
    static void choose(int command) throws Exception {
        for (int i = 0; i < 20; i++) {
            int[] row = (int[]) GameHarness.get("menuEntries");
            if ((row[GameHarness.getInt("menuCursor")] & 0xffff) == command) {
                break;
            }
            GameHarness.press(-2);
        }
        GameHarness.press(-5);
    }

    /** Waits through a level's loading, the prompt after it and its opening text until play. */
    static void play() throws Exception {
        GameHarness.waitForScreen(42, 40000);
        GameHarness.press(53);
        GameHarness.waitForScreen(29, 5000);
        GameHarness.press(53);
        GameHarness.waitForScreen(16, 5000);
    }

    static void result(String name, Object value) {
        System.out.println("result " + name + "=" + value);
    }

    public static void main(String[] args) throws Exception {
        GameHarness.start("file");
        waitRow(6);
        result("soundSlot", GameHarness.getInt("menuCursor"));
        choose(args[0].equals("unlock") ? 0x2C : 0x2D);
        waitRow(10);
        GameHarness.press(-5);
        waitRow(0);
        result("levels", GameHarness.getInt("unlockedLevels"));
        if (args[0].equals("unlock")) {
            // the menu's key sequence that opens every level: *, 1, 3, 7, 9
            for (int key : new int[] {42, 49, 51, 55, 57}) {
                GameHarness.press(key);
            }
            Thread.sleep(500);
        } else if (args[0].equals("finish")) {
            // a new game of level 0, played to the level's end (column 32 of gen/packs.py's levels)
            choose(2);
            waitRow(12);
            GameHarness.press(-5);
            play();
            Object hero = GameHarness.get("player");
            hero.getClass().getField("posX").setInt(hero, (32 * 16 + 8) << 8);
            hero.getClass().getField("posY").setInt(hero, 13 * 16 << 8);
            GameHarness.waitForScreen(45, 15000);
            result("levelsAfter", GameHarness.getInt("unlockedLevels"));
            System.exit(0);
        } else if (args[0].equals("continue")) {
            choose(1);
            play();
            result("level", GameHarness.getInt("currentLevel"));
            System.exit(0);
        } else if (args[0].equals("erase")) {
            choose(6);
            waitRow(2);
            choose(0x1A);
            waitRow(14);
            GameHarness.press(-6); // the confirm's left soft key: erase
            waitRow(0);
        }
        result("levelsAfter", GameHarness.getInt("unlockedLevels"));
        choose(11);
        waitRow(5);
        choose(0x26);
        Thread.sleep(2000);
        result("screen", GameHarness.getInt("screenState"));
        System.exit(0);
    }
}
