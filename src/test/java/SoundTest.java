import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With sound on, each menu event asks for its sound under the priority rule (a lower
 * SoundPlayer.soundPriorities value wins over the sound playing); with sound off nothing is asked for.
 * The host has no AMR player, so the effects (ids 8 to 30) only show in lastSound.
 */
public class SoundTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.toMainMenu(true);
    }

    private static int lastSound() throws Exception {
        return GameHarness.getInt("lastSound");
    }

    private static int sound8Requests() throws Exception {
        return ((Integer) GameHarness.get("SoundPlayer", "sound8Requests")).intValue();
    }

    @Test
    public void soundsFollowThePriorityRuleAndStopWhenOff() throws Exception {
        // "Yes" to "enable sound?" starts the music, id 0.
        assertEquals(Boolean.TRUE, GameHarness.get("soundOn"));
        assertEquals(0, GameHarness.getInt("currentSound"));
        Player music = ((Player[]) GameHarness.get("players"))[0];
        assertEquals(Player.STARTED, music.getState());

        // A menu move asks for effect 26 (priority 3), which beats the music (5).
        GameHarness.press(-2);
        assertEquals(26, lastSound());
        // Music (5) gives way to the effect that last played (3).
        GameHarness.callStatic("playSound", 1);
        assertEquals(26, lastSound());
        // Effect 8 (6) gives way too, except on every sixth request.
        for (int i = 1; i <= 5; i++) {
            GameHarness.callStatic("playSound", 8);
            assertEquals(26, lastSound());
            assertEquals(i, sound8Requests());
        }
        GameHarness.callStatic("playSound", 8);
        assertEquals(8, lastSound());
        assertEquals(0, sound8Requests());
        assertEquals("the music plays on", 0, GameHarness.getInt("currentSound"));

        // Confirming a menu entry asks for effect 16.
        GameHarness.select(6);
        assertEquals(16, lastSound());
        GameHarness.waitForRow(2, 5000);

        // Sound off: the music stops and no event asks for a sound any more.
        GameHarness.select(12);
        Thread.sleep(1000);
        assertEquals(Boolean.FALSE, GameHarness.get("soundOn"));
        assertEquals(-1, GameHarness.getInt("currentSound"));
        assertNotEquals(Player.STARTED, music.getState());
        int last = lastSound();
        GameHarness.press(-2);
        GameHarness.press(-7);
        GameHarness.waitForRow(0, 5000);
        GameHarness.callStatic("playSound", 0);
        GameHarness.callStatic("playSound", 16);
        assertEquals(last, lastSound());
        assertEquals(-1, GameHarness.getInt("currentSound"));
        assertNotEquals(Player.STARTED, music.getState());
        assertEquals("[]", GameHarness.exceptions().toString());
    }
}
