/*
 * Checks that saved progress and the sound choice survive a restart by running SaveRun several
 * times, each in a fresh JVM. All runs of one test share a temporary user.home, so the record
 * store carries over from run to run. Each run gets a step word, and its "result key=value" lines
 * are collected into a map for the assertions.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Progress and settings are saved in the record store and read back at the next start.
 * Each start is a run of SaveRun in a JVM of its own; the runs of one test share a record store
 * folder.
 */
public class SaveTest {
    /**
     * Created lazily; JUnit builds a new instance for each test, so each test starts with an empty
     * store.
     */
    private File home;

    private Map<String, String> run(String steps) throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("gloft-rms").toFile();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Error output is merged into standard output, so one reader sees all of the child's
        // lines, and the child uses this test's classpath.
        Process p = new ProcessBuilder(java, "-Duser.home=" + home, "-Djava.awt.headless=true",
            "-Dsun.reflect.inflationThreshold=1000000", "-cp", System.getProperty("java.class.path"),
            "SaveRun", steps).redirectErrorStream(true).start();
        Map<String, String> results = new HashMap<String, String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = in.readLine()) != null;) {
            if (line.startsWith("result ")) {
                // Drops the 7-character "result " prefix; a limit of 2 keeps any later '=' in the
                // value, so "result levels=14" gives levels and 14.
                String[] kv = line.substring(7).split("=", 2);
                results.put(kv[0], kv[1]);
            }
        }
        // The output is read to its end before waiting, so the child never blocks on a full pipe.
        p.waitFor();
        return results;
    }

    @Test
    public void progressAndSoundHoldUntilErased() throws Exception {
        Map<String, String> first = run("unlock");
        assertEquals("a first start offers sound off", "2", first.get("soundSlot"));
        assertEquals("a first start has no level done", "0", first.get("levels"));
        assertEquals("14", first.get("levelsAfter"));
        assertEquals("quit ends the game", "0", first.get("screen"));

        // Reads the store that the "unlock" run left behind.
        Map<String, String> second = run("erase");
        assertEquals("sound on was kept", "1", second.get("soundSlot"));
        assertEquals("the open levels were kept", "14", second.get("levels"));
        assertEquals("erase leaves one level", "1", second.get("levelsAfter"));

        Map<String, String> third = run("keep");
        assertEquals("a fresh game after the erase", "1", third.get("levels"));
        assertEquals("sound off was kept", "2", third.get("soundSlot"));
    }

    @Test
    public void aFinishedLevelIsOpenAndContinuedAtTheNextStart() throws Exception {
        Map<String, String> first = run("finish");
        assertEquals("level 1 opened", "2", first.get("levelsAfter"));

        Map<String, String> second = run("continue");
        assertEquals("the open levels were kept", "2", second.get("levels"));
        assertEquals("continue starts at level 1", "1", second.get("level"));
    }
}
