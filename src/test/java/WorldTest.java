/*
 * Tests the world map, warps, saving with Continue, and game over in one game started once for the
 * class. The tests run in name order, and each one builds on the last. The map test leaves the
 * player in stage 1/1. The save test warps back to 1/0 and saves there. The game-over test expects
 * Continue to bring back that save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 15 (moving between places), 18 (saving, then Continue) and 20 (game over), after a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Play.newGame();
    }

    static String stage() throws Exception
    {
        // Formats the stage as "a/b", for example "1/0".
        int[] s = (int[]) Kuba.get("KubaGame", "currentStage");
        return s[0] + "/" + s[1];
    }

    /**
     * Picks a map entry and fires, then keeps the subtitle that appears. After 600 ms it fires
     * again to dismiss the subtitle, and returns the kept text, which is read first because
     * dismissing may clear it.
     */
    static String subtitleAfterFire(int entry) throws Exception
    {
        Kuba.set("KubaGame", "mapSelection", entry);
        Kuba.press(Kuba.FIRE);
        Kuba.waitFor(2000, () -> (Boolean) Kuba.get("KubaGame", "showSubtitle"));
        String s = (String) Kuba.field(Kuba.canvasField("game"), "subtitle");
        Thread.sleep(600);
        Kuba.press(Kuba.FIRE);
        Kuba.waitFor(2000, () -> !(Boolean) Kuba.get("KubaGame", "showSubtitle"));
        return s;
    }

    @Test
    public void a_job15_worldMapTravelWarpAndWatch() throws Exception
    {
        Play.setMission(2, 2);
        // Up to three tries at walking right from 1060 until state 3. Any talk on the way is ended
        // so the next try can walk.
        for (int n = 0; n < 3 && Kuba.getInt("KubaGame", "state") != 3; n++)
        {
            Play.teleport(1060, 191, false);
            Play.walk(Kuba.RIGHT, 3000, () -> Kuba.getInt("KubaGame", "state") == 3 || Play.talking());
            Play.finishTalk();
        }
        assertEquals("the gate opens the map", 3, Kuba.getInt("KubaGame", "state"));
        String[] sys = (String[]) Kuba.get("GameCanvas", "systemStrings");
        // Entry 0 shows system string 14, and entry 5 shows string 13.
        assertEquals("already here", sys[14], subtitleAfterFire(0));
        assertEquals("locked", sys[13], subtitleAfterFire(5));
        // Resetting the selection to 0 makes DOWN land on exactly 1.
        Kuba.set("KubaGame", "mapSelection", 0);
        Kuba.press(Kuba.DOWN);
        assertEquals("down walks the map", 1, Kuba.getInt("KubaGame", "mapSelection"));
        Play.travel(2);
        assertEquals("1/0", stage());
        Play.teleport(960, 207, false);
        assertTrue("warp 1/0 -> 1/1", Play.walk(Kuba.RIGHT, 4000, Kuba::loading));
        Play.waitLoaded();
        assertEquals("1/1", stage());
        assertTrue(Play.walk(Kuba.RIGHT, 3000, () -> Play.x(Play.player()) >= 100));
        // Double-taps up as many as four times until the player stands at 720.
        for (int n = 0; n < 4 && Play.x(Play.player()) != 720; n++)
        {
            Play.doubleTap(Kuba.UP);
            Kuba.waitFor(2000, () -> Play.x(Play.player()) == 720);
        }
        assertEquals("the watch sends the player to its pair", 720, Play.x(Play.player()));
        Play.waitLoaded();
    }

    @Test
    public void b_job18_savePointThenContinueFromTheTitle() throws Exception
    {
        Play.teleport(30, 207, true);
        assertTrue("warp 1/1 -> 1/0", Play.walk(Kuba.LEFT, 4000, Kuba::loading));
        Play.waitLoaded();
        Play.teleport(170, 207, false);
        ((int[]) Kuba.get("KubaGame", "stats"))[0] = 1234;
        assertTrue("the save question", Play.walk(Kuba.RIGHT, 3000, () -> (Boolean) Kuba.get("KubaGame", "pauseMenu")));
        Thread.sleep(800);
        // Left soft answers the save question.
        Kuba.press(Kuba.SOFT_LEFT);
        assertTrue(Kuba.waitFor(3000, () -> !(Boolean) Kuba.get("KubaGame", "pauseMenu")));
        int savedX = Play.x(Play.player());
        ((int[]) Kuba.get("KubaGame", "stats"))[0] = 0;
        Kuba.press(Kuba.SOFT_LEFT);
        assertTrue("pause menu", Kuba.waitFor(2000, () -> Kuba.getInt("KubaGame", "state") == 1));
        // Steps down, at most four times, until entry 9 is selected.
        for (int n = 0; n < 4 && Kuba.getInt("KubaGame", "menuSelection") != 9; n++)
            Kuba.press(Kuba.DOWN);
        Kuba.press(Kuba.FIRE);
        Object menu = Kuba.canvasField("titleMenu");
        assertTrue("back to the title", Kuba.waitFor(15000, () -> Kuba.getInt("GameCanvas", "screenState") == 1 && !Kuba.loading()));
        // Fires up to three times until the title menu reports state 1, which is the slid-in menu.
        for (int n = 0; n < 3 && (Byte) Kuba.field(menu, "state") != 1; n++)
            Kuba.press(Kuba.FIRE);
        // Entry 2 loads the save, as the asserts below show.
        Kuba.choose(menu, 2);
        Play.waitLoaded();
        assertEquals("1/0", stage());
        assertEquals(0, Kuba.getInt("KubaGame", "state"));
        assertEquals("score restored", 1234, ((int[]) Kuba.get("KubaGame", "stats"))[0]);
        // The position may be off by up to 16 px.
        assertTrue("position restored", Math.abs(Play.x(Play.player()) - savedX) < 16);
    }

    @Test
    public void c_job20_pitEndsTheGameThenContinueOrTitle() throws Exception
    {
        String closing = ((String[]) Kuba.get("GameCanvas", "systemStrings"))[25];
        // The first pass, with left at 1, continues with left soft. The second pass, with left at
        // 0, goes to the title with right soft.
        for (int left = 1; left >= 0; left--)
        {
            Play.teleport(610, 207, false);
            assertTrue("falling ends the game", Play.walk(Kuba.RIGHT, 6000, () -> Kuba.getInt("KubaGame", "state") == 5));
            String[] shown = (String[]) Kuba.field(Kuba.get("GameCanvas", "textRenderer"), "wrappedText");
            // Matched as a prefix of the first wrapped line, and a blank line is refused.
            assertTrue("the closing text", !shown[0].trim().isEmpty() && closing.startsWith(shown[0].trim()));
            assertTrue(Kuba.waitFor(5000, () -> !Kuba.loading()));
            // Presses up to three times, every 500 ms, and stops as soon as the state leaves 5 or
            // loading starts.
            for (int n = 0; n < 3 && Kuba.getInt("KubaGame", "state") == 5 && !Kuba.loading(); n++)
            {
                Thread.sleep(500);
                Kuba.press(left == 1 ? Kuba.SOFT_LEFT : Kuba.SOFT_RIGHT);
            }
            Play.waitLoaded();
            if (left == 1)
            {
                assertEquals("continued from the save", "1/0", stage());
                assertEquals(0, Kuba.getInt("KubaGame", "state"));
            }
        }
        // Checked after the second pass, which pressed right soft.
        assertEquals("right soft goes to the title", 1, Kuba.getInt("GameCanvas", "screenState"));
    }
}
