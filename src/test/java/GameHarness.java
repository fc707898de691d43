import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Gloft13_2 in the headless MicroEmulator, as the README's start command does, and reaches
 * into the running game. The emulator loads the game through its own class loader, so GameCore's
 * fields are read by reflection on the classes of that loader. One game per JVM (the build forks
 * a JVM per test class).
 */
final class GameHarness {
    static MIDlet midlet;
    static Class<?> core;
    /** Everything the game and the emulator printed since start, on either stream. */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /** Starts the MIDlet with a record store of the given kind ("memory" or "file"). */
    static void start(String rms) throws Exception {
        System.setOut(new PrintStream(new Tee(System.out), true));
        System.setErr(new PrintStream(new Tee(System.err), true));
        Headless.main(new String[] {"--appclasspath", "target/classes", "--device", "gloft/device240x320.xml",
            "--rms", rms, "Gloft13_2", "--propertiesjad", "target/classes/Gloft13_2.jad"});
        midlet = MIDletBridge.getCurrentMIDlet();
        core = midlet.getClass().getClassLoader().loadClass("GameCore");
        for (int i = 0; i < 100 && canvas() == null; i++) {
            Thread.sleep(50);
        }
    }

    /** A static field of GameCore. */
    static Object get(String name) throws Exception {
        Field f = core.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = core.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The game canvas on the display. */
    static Canvas canvas() {
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Presses and releases a key on the canvas, as the phone's keypad does, once the screen's
     * input lock (inputLockFrames, set by lockInput) has run out, as the game drops presses before.
     */
    static void press(int keyCode) throws Exception {
        hold(keyCode);
        Thread.sleep(150);
        call("keyReleased", keyCode);
        Thread.sleep(150);
    }

    /** Presses a key and keeps it down until {@link #release}. */
    static void hold(int keyCode) throws Exception {
        waitFor("inputLockFrames", 0, 5000);
        call("keyPressed", keyCode);
    }

    static void release(int keyCode) throws Exception {
        call("keyReleased", keyCode);
    }

    /** An int field of a game object (an Actor, say). */
    static int field(Object object, String name) throws Exception {
        return object.getClass().getField(name).getInt(object);
    }

    private static void call(String method, int keyCode) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas(), keyCode);
    }

    /** Waits until the static int field holds the value; false when the time runs out. */
    static boolean waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (getInt(name) == value) {
                return true;
            }
            Thread.sleep(50);
        }
        return getInt(name) == value;
    }

    /** The command id of the selected entry on the current menu row. */
    static int entry() throws Exception {
        return ((int[]) get("menuEntries"))[getInt("menuCursor")] & 0xffff;
    }

    /**
     * Waits until the menu row (currentMenuRow) has been up on screen 6 for 400 ms, so that a
     * loading screen that takes over at once is not mistaken for it; false when the time runs out.
     */
    static boolean waitForRow(int row, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int seen = 0;
        while (System.currentTimeMillis() < end) {
            if (getInt("screenState") == 6 && getInt("currentMenuRow") == row) {
                if (++seen == 8) {
                    return true;
                }
            } else {
                seen = 0;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Waits until screenState has held the value for 400 ms, past the frames in which a new screen
     * ignores the keypad (lockInput); false when the time runs out.
     */
    static boolean waitForScreen(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int seen = 0;
        while (System.currentTimeMillis() < end) {
            if (getInt("screenState") == screen) {
                if (++seen == 8) {
                    return true;
                }
            } else {
                seen = 0;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Moves down the current menu row to the entry with the given command id and confirms it. */
    static void select(int command) throws Exception {
        for (int i = 0; i < 20 && entry() != command; i++) {
            press(-2);
        }
        if (entry() != command) {
            throw new AssertionError("no entry " + command + " on row " + getInt("currentMenuRow"));
        }
        press(-5);
    }

    /**
     * From the start: waits for the "enable sound?" row, answers it (up to "yes" when sound is
     * wanted) and passes "press a key" to the main menu (row 0).
     */
    static void toMainMenu(boolean sound) throws Exception {
        if (!waitForRow(6, 30000)) {
            throw new AssertionError("no sound choice");
        }
        Thread.sleep(300);
        if (sound) {
            press(-1);
        }
        press(-5);
        if (!waitForRow(10, 5000)) {
            throw new AssertionError("no press-a-key row");
        }
        Thread.sleep(300);
        press(-5);
        if (!waitForRow(0, 5000)) {
            throw new AssertionError("no main menu");
        }
        Thread.sleep(300);
    }

    /** Calls a static method of GameCore whose parameters are all int. */
    static Object callStatic(String method, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = core.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, values);
    }

    /** A static field of another class of the game. */
    static Object get(String className, String name) throws Exception {
        Field f = core.getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * The exceptions printed since start, one header line each, less the host's missing sound
     * device (the MIDI player's MidiUnavailableException and its cause).
     */
    static List<String> exceptions() {
        List<String> found = new ArrayList<String>();
        String text;
        synchronized (log) {
            text = log.toString();
        }
        Matcher m = Pattern.compile("(?m)^(Exception in thread.*|[\\w.$]+(Exception|Error)\\b.*)$").matcher(text);
        while (m.find()) {
            if (!m.group(1).startsWith("javax.sound.midi.MidiUnavailableException")) {
                found.add(m.group(1));
            }
        }
        return found;
    }

    /** Copies a stream's output into the log. */
    private static final class Tee extends OutputStream {
        private final OutputStream out;

        Tee(OutputStream out) {
            this.out = out;
        }

        public void write(int b) {
            synchronized (log) {
                log.write(b);
            }
            try {
                out.write(b);
            } catch (Exception e) {
            }
        }

        public void write(byte[] b, int off, int len) {
            synchronized (log) {
                log.write(b, off, len);
            }
            try {
                out.write(b, off, len);
            } catch (Exception e) {
            }
        }
    }
}
