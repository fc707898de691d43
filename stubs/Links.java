/*
 * Stand-in for the maker's "more games" link service, an ad service that is not rebuilt here. It
 * has no links: count is 0 and available false, so the main menu hides its entry, and it never
 * leaves an exit address in pendingExit for the MIDlet to hand to platformRequest.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Links {
    /** Number of links the service offers; 0 hides the menu entry. */
    public static int count = 0;

    /** True when the service can open a link. */
    public static boolean available = false;

    /** Address to open on exit; null leaves the game without one. */
    public static String pendingExit = null;

    /** The MIDlet the service was started for. */
    public static MIDlet midlet;

    /** Called once when the game thread starts. */
    public static void init(MIDlet m) {
        midlet = m;
    }

    /** Opens link number id; with no links there is nothing to open. */
    public static void open(String title, int id) {
    }

    /** Draws the link screen; with no links it draws nothing. */
    public static void drawLinks(Graphics g) {
    }

    /** True when the key action leaves the link screen: any key does, as there is nothing to pick. */
    public static boolean isLevelUnlocked(int action) {
        return action != 0;
    }
}
