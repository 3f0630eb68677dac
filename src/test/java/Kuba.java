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

    /** One press and release, held long enough for the game loop (66 ms a frame) to see it. */
    static void press(int keyCode) throws Exception
    {
        hold(keyCode, 120);
    }

    static void hold(int keyCode, long ms) throws Exception
    {
        key("keyPressed", keyCode);
        Thread.sleep(ms);
        key("keyReleased", keyCode);
        Thread.sleep(120);
    }

    /** The canvas's keyPressed or keyReleased, called as the phone calls it. */
    static void key(String method, int keyCode) throws Exception
    {
        canvas.getClass().getMethod(method, int.class).invoke(canvas, keyCode);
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

    /** A field of the canvas or of another game object. */
    static Object field(Object target, String name) throws Exception
    {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static Object canvasField(String name) throws Exception
    {
        return field(canvas, name);
    }

    static int titleStage() throws Exception
    {
        Object title = canvasField("bootStages");
        return title == null ? -1 : ((Number) field(title, "stage")).intValue();
    }

    /** MicroEmulator goes back to its launcher once the MIDlet is destroyed. */
    static boolean ended()
    {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static boolean loading() throws Exception
    {
        return (Boolean) get("GameLoader", "active");
    }

    /** Boots with sound left off and slides the title menu in. */
    static Object toMenu() throws Exception
    {
        start();
        if (!waitFor(20000, () -> titleStage() == 2))
            throw new IllegalStateException("no sound prompt");
        press(SOFT_RIGHT);
        if (!waitFor(15000, () -> getInt("GameCanvas", "screenState") == 1 && !loading()))
            throw new IllegalStateException("no title");
        Object menu = canvasField("titleMenu");
        press(FIRE);
        if (!waitFor(5000, () -> ((Byte) field(menu, "state")) == 1))
            throw new IllegalStateException("no menu");
        return menu;
    }

    /** Walks the title menu to the entry with that id and opens it. */
    static void choose(Object menu, int id) throws Exception
    {
        byte[] ids = (byte[]) field(menu, "menuIds");
        for (int i = 0; i < ids.length && ids[(Byte) get("TitleMenu", "menuIndex")] != id; i++)
            press(RIGHT);
        press(FIRE);
    }
}
