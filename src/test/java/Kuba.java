import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real JJSeedKuba in MicroEmulator's headless mode, through MicroEmulator's own MIDlet
 * class loader, and drives it with key codes as the phone would. Each test class runs in a JVM of
 * its own (see the pom), so each starts the game afresh.
 */
final class Kuba
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;
    static Canvas canvas;

    static synchronized void start() throws Exception
    {
        if (midlet != null)
            return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--device", "kuba/device.xml",
                "--appclasspath", new File("target/classes").getAbsolutePath(), "JJSeedKuba"});
        long end = System.currentTimeMillis() + 20000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end)
            Thread.sleep(50);
        if (midlet == null)
            throw new IllegalStateException("the MIDlet did not start");
        Field f = midlet.getClass().getDeclaredField("canvas");
        f.setAccessible(true);
        canvas = (Canvas) f.get(midlet);
    }

    /** The game's class of that name, as MicroEmulator's MIDlet class loader loaded it. */
    static Class<?> type(String name) throws Exception
    {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(String cls, String name) throws Exception
    {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception
    {
        return field(cls, name).get(null);
    }

    static int getInt(String cls, String name) throws Exception
    {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception
    {
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Object target, Class<?>[] types, Object... args) throws Exception
    {
        Method m = type(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** One press and release, held long enough for the 40 ms game loop to see it. */
    static void press(int keyCode) throws Exception
    {
        hold(keyCode, 120);
    }

    static void hold(int keyCode, long ms) throws Exception
    {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        Thread.sleep(ms);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
        Thread.sleep(120);
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    static boolean waitFor(long ms, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            if (check.ok())
                return true;
            Thread.sleep(40);
        }
        return check.ok();
    }

    /** Boots to the title menu with sound left off: splash, opening animation, sound prompt. */
    static void toTitle() throws Exception
    {
        start();
        // The sound prompt waits for a soft key; the title's blinking prompt then waits for any key.
        waitFor(20000, () -> getInt("GameCanvas", "screenState") == 1 || pressedThrough(SOFT_RIGHT));
    }

    private static boolean pressedThrough(int key) throws Exception
    {
        press(key);
        return false;
    }
}
