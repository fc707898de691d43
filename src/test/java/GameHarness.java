import java.lang.reflect.Field;
import java.lang.reflect.Method;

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

    /** Starts the MIDlet with a record store of the given kind ("memory" or "file"). */
    static void start(String rms) throws Exception {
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

    /** Presses and releases a key on the canvas, as the phone's keypad does. */
    static void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        Thread.sleep(150);
        call("keyReleased", keyCode);
        Thread.sleep(150);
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
}
