import java.lang.reflect.Array;
import java.lang.reflect.Field;

/** Play helpers over Kuba: a new game, the scene's actors, and moving the player while play waits. */
final class Play
{
    static Object player() throws Exception
    {
        return Kuba.get("KubaGame", "player");
    }

    static int i(Object o, String name) throws Exception
    {
        return ((Number) Kuba.field(o, name)).intValue();
    }

    static void set(Object o, String name, Object v) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static int x(Object a) throws Exception
    {
        return i(a, "posX") >> 8;
    }

    static int y(Object a) throws Exception
    {
        return i(a, "posY") >> 8;
    }

    static int anim(Object a) throws Exception
    {
        return i(a, "animId");
    }

    static int[] stats(Object a) throws Exception
    {
        return (int[]) Kuba.field(a, "stats");
    }

    static Object tasks() throws Exception
    {
        return Kuba.get("GameCanvas", "taskData");
    }

    static int mission(int id, int offset) throws Exception
    {
        return (Byte) Kuba.call("MissionScreen", "findByte", tasks(), new Class<?>[] {int.class, byte.class}, id, (byte) offset);
    }

    static void setMission(int id, int value) throws Exception
    {
        Kuba.call("MissionScreen", "setByte", tasks(), new Class<?>[] {int.class, int.class, byte.class}, id, value, (byte) 16);
    }

    static Object[] objects() throws Exception
    {
        Object arr = Kuba.get("KubaGame", "objects");
        Object[] out = new Object[Array.getLength(arr)];
        for (int k = 0; k < out.length; ++k)
            out[k] = Array.get(arr, k);
        return out;
    }

    static boolean present(Object a) throws Exception
    {
        for (Object o : objects())
            if (o == a)
                return true;
        return false;
    }

    /** The scene object of that type (and animation, unless -1) nearest to x. */
    static Object find(int type, int animId, int x) throws Exception
    {
        Object best = null;
        for (Object a : objects())
            if (a != null && i(a, "actorType") == type && (animId < 0 || anim(a) == animId)
                    && (best == null || Math.abs(x(a) - x) < Math.abs(x(best) - x)))
                best = a;
        return best;
    }

    /** Moves the player while the world map state holds every actor still. */
    static void teleport(int x, int y, boolean faceLeft) throws Exception
    {
        Object p = player();
        Kuba.set("KubaGame", "state", (byte) 3);
        Thread.sleep(200);
        set(p, "posX", x << 8);
        set(p, "posY", y << 8);
        set(p, "velocityX", 0);
        set(p, "velocityY", 0);
        ((boolean[]) Kuba.field(p, "flags"))[0] = faceLeft;
        Kuba.call("KubaGame", "updateCamera", null, new Class<?>[] {boolean.class}, true);
        Kuba.set("KubaGame", "state", (byte) 0);
        Thread.sleep(300);
    }

    /** Holds a direction until the check holds (at most ms). */
    static boolean walk(int key, long ms, Kuba.Check check) throws Exception
    {
        Kuba.key("keyPressed", key);
        try
        {
            return Kuba.waitFor(ms, check);
        }
        finally
        {
            Kuba.key("keyReleased", key);
            Thread.sleep(150);
        }
    }

    /** Two presses of one key, two frames apart, as GameCanvas.wasKeyTapped wants. */
    static void doubleTap(int key) throws Exception
    {
        tap(key);
        framesAfterTap(2);
        tap(key);
    }

    /** A press held until a frame takes it. */
    static void tap(int key) throws Exception
    {
        Kuba.key("keyPressed", key);
        Kuba.waitFor(500, () -> (Integer) Kuba.get("GameCanvas", "keysNew") == 0);
        Kuba.key("keyReleased", key);
    }

    /** Waits until that many frames have passed since the last tap was taken. */
    static void framesAfterTap(int frames) throws Exception
    {
        Kuba.waitFor(1000, () -> (Integer) Kuba.get("GameCanvas", "keysPressed") == 0
                && (Integer) Kuba.get("GameCanvas", "keyHoldFrames") >= frames);
    }

    /** The animations an actor goes through while the action runs, each change once. */
    static String watch(Object actor, Kuba.Check action) throws Exception
    {
        java.util.List<Integer> seen = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        Thread watcher = new Thread(() -> {
            try
            {
                for (int n = 0; n < 100; n++, Thread.sleep(20))
                    if (seen.isEmpty() || seen.get(seen.size() - 1) != anim(actor))
                        seen.add(anim(actor));
            }
            catch (Exception e)
            {
            }
        });
        watcher.start();
        action.ok();
        watcher.join();
        return seen.toString();
    }

    /** Quick taps of fire, fast enough to chain the attacks. */
    static void attack(int taps) throws Exception
    {
        for (int n = 0; n < taps; n++)
        {
            tap(Kuba.FIRE);
            framesAfterTap(1);
        }
    }

    static boolean talking() throws Exception
    {
        return (Boolean) Kuba.field(Kuba.get("GameCanvas", "dialog"), "visible")
                || (Boolean) Kuba.get("KubaGame", "transitioning");
    }

    /** Pages through a talk and closes the mission panel it may leave. */
    static void finishTalk() throws Exception
    {
        for (int n = 0; n < 60 && talking(); ++n)
            Kuba.press(Kuba.FIRE);
        for (int n = 0; n < 10 && (Boolean) Kuba.get("MissionScreen", "popupOpen"); ++n)
        {
            Thread.sleep(600);
            Kuba.press(Kuba.SOFT_RIGHT);
        }
        Thread.sleep(200);
    }

    static void waitLoaded() throws Exception
    {
        Kuba.waitFor(3000, Kuba::loading);
        if (!Kuba.waitFor(30000, () -> !Kuba.loading()))
            throw new IllegalStateException("the load did not end");
        Thread.sleep(500);
    }

    /** A new game from the title: story screens, scene 0/7, the opening talk read. */
    static void newGame() throws Exception
    {
        Object menu = Kuba.toMenu();
        Kuba.choose(menu, 1);
        Kuba.waitFor(8000, () -> Kuba.getInt("KubaGame", "state") == 4 && !Kuba.loading());
        for (int screen = 0; screen < 4; screen++)
        {
            Kuba.press(Kuba.SOFT_RIGHT);
            waitLoaded();
        }
        finishTalk();
    }

    /** Travels by the world map to its entry (KubaGame.menuTransitions), opened for the test. */
    static void travel(int entry) throws Exception
    {
        ((byte[]) Kuba.get("KubaGame", "unlocked"))[entry] = 1;
        Kuba.set("KubaGame", "state", (byte) 3);
        Kuba.set("KubaGame", "mapSelection", entry);
        for (int n = 0; n < 10 && !Kuba.loading(); n++)
        {
            Kuba.press(Kuba.FIRE);
            Kuba.waitFor(1000, Kuba::loading);
        }
        waitLoaded();
    }
}
