/*
 * Plays story scenes in one game that is started once for the whole class. Tests run in name
 * order, a to d, and each one picks up the game where the one before left it. Helpers read game
 * fields through Kuba and Play, press keys, and poll until a check holds. A scene counts as
 * running only while the game reports that it is transitioning, and the fight counts as back once
 * the game has loaded and is no longer transitioning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 13 (talk and missions), 14 (story phases), 19 (timed scene) and 23 (ending), after a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
    /**
     * Runs once before all four tests, so they all share this single game session.
     */
    @BeforeClass
    public static void boot() throws Exception
    {
        Play.newGame();
    }

    static Object link() throws Exception
    {
        return Kuba.get("GameCanvas", "dialog");
    }

    static int phase() throws Exception
    {
        return Play.i(link(), "phase");
    }

    /**
     * The transitioning check keeps an old phase value, left over after a scene ends, from
     * matching.
     */
    static boolean inPhase(int phase) throws Exception
    {
        return (Boolean) Kuba.get("KubaGame", "transitioning") && phase() == phase;
    }

    static boolean fightOn() throws Exception
    {
        return (Boolean) Kuba.get("KubaGame", "loaded") && !(Boolean) Kuba.get("KubaGame", "transitioning");
    }

    static boolean shown(Object actor) throws Exception
    {
        // Element 3 of the actor's flags array is taken as whether the actor is on screen.
        return ((boolean[]) Kuba.field(actor, "flags"))[3];
    }

    static void defeat(Object boss) throws Exception
    {
        // Animation 9, 1 stands in for the boss losing, and the game reacts by starting the next
        // phase.
        Kuba.call("GameActor", "setAnimation", boss, new Class<?>[] {int.class, int.class}, 9, 1);
    }

    /** Fire, a press at a time, until the check holds. */
    static boolean read(Kuba.Check check) throws Exception
    {
        // The check runs before each press, so nothing is pressed when it already holds. There are
        // at most 50 presses, and the final result is returned for the caller to assert.
        for (int n = 0; n < 50 && !check.ok(); n++)
            Kuba.press(Kuba.FIRE);
        return check.ok();
    }

    /** Walks right from x until the check holds. */
    static boolean walkFrom(int x, Kuba.Check check) throws Exception
    {
        // Keeps the player's current y and moves only x.
        Play.teleport(x, Play.y(Play.player()), false);
        return Play.walk(Kuba.RIGHT, 4000, check);
    }

    /** The text renderer's first line is the start of that text. */
    static boolean shows(String text) throws Exception
    {
        String first = ((String[]) Kuba.field(Kuba.get("GameCanvas", "textRenderer"), "wrappedText"))[0].trim();
        // Wrapping splits long text, so only a prefix can be matched. The empty test matters
        // because startsWith("") is true for any text, so a blank renderer would otherwise match.
        return !first.isEmpty() && text.startsWith(first);
    }

    /** How far above the boss its next shot (type 4, animation 6) is when first seen, in pixels. */
    static int nextShotHeight(Object boss) throws Exception
    {
        // The clone freezes the sprites that exist now, so a shot already in flight is never
        // measured.
        java.util.List<Object> before = java.util.Arrays.asList(((Object[]) Kuba.get("KubaGame", "sprites")).clone());
        // Polls every 5 ms for up to 15 s.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(5))
            for (Object shot : (Object[]) Kuba.get("KubaGame", "sprites"))
                if (shot != null && !before.contains(shot) && Play.i(shot, "actorType") == 4 && Play.anim(shot) == 6)
                    return Play.y(boss) - Play.y(shot);
        // If no shot appears, this value fails the caller's height assert.
        return Integer.MIN_VALUE;
    }

    static void talk(int x) throws Exception
    {
        Play.teleport(x, 191, false);
        // Tries up to four double taps and waits up to 1 s after each one.
        for (int n = 0; n < 4 && !Play.talking(); n++)
        {
            Play.doubleTap(Kuba.FIRE);
            Kuba.waitFor(1000, Play::talking);
        }
        assertTrue("a double tap of fire talks", Play.talking());
        // Ends the talk so the next step starts outside the dialogue.
        Play.finishTalk();
    }

    @Test
    public void a_job13_markerAcceptReportComplete() throws Exception
    {
        Play.setMission(0, 255);
        Play.setMission(1, 1);
        // The array is kept by reference, so the lambda below sees the marker change.
        byte[] marker = (byte[]) Kuba.field(Play.find(1, 4, 352), "effectState");
        Play.teleport(300, 191, false);
        // Standing at 300 puts the player close to the actor at 352.
        assertTrue("grandma shows a new-task marker", Kuba.waitFor(2000, () -> marker[0] == 1 && marker[2] == 1));
        talk(352);
        // The talks must come in this order: 352 gives 2, then 448 gives 3, then 352 gives -1.
        assertEquals("accepted", 2, Play.mission(1, 16));
        talk(448);
        assertEquals("reported to the blacksmith", 3, Play.mission(1, 16));
        talk(352);
        assertEquals("completed", -1, Play.mission(1, 16));
    }

    @Test
    public void b_job14_phases0And1InTheForest() throws Exception
    {
        Play.travel(2);
        assertTrue(walkFrom(960, Kuba::loading));
        Play.waitLoaded();
        for (int id = 0; id < 3; id++)
            Play.setMission(id, 255);
        Play.setMission(3, 2);
        Object boss = Play.find(4, -1, 420), villager = Play.find(1, 3, 300);
        assertTrue("event 0 starts phase 0", walkFrom(150, () -> inPhase(0)));
        assertTrue("boss and villager shown", shown(boss) && shown(villager));
        assertTrue("phase 0 ends in its mode 9 step", read(StoryTest::fightOn));
        assertFalse("the villager walked off", shown(villager));
        // Stats 6 and 7 are raised to 999 before the boss starts firing.
        Play.stats(Play.player())[6] = Play.stats(Play.player())[7] = 999;
        int height = nextShotHeight(boss);
        // The test allows 10 px of slack under the 40 px expected.
        assertTrue("the boss's shot leaves from the top of its attack box, 40 px up: " + height, height >= 30);
        defeat(boss);
        assertTrue("the boss's defeat starts phase 1", Kuba.waitFor(3000, () -> inPhase(1)));
        // Reads through the phase 1 talk until mission 4 reaches 2.
        assertTrue(read(() -> Play.mission(4, 16) == 2));
        assertEquals(3, Play.mission(3, 16));
        assertTrue("the valley opens on the map",
                Kuba.waitFor(3000, () -> ((byte[]) Kuba.get("KubaGame", "unlocked"))[3] == 1));
        Play.finishTalk();
    }

    @Test
    public void c_job19_timedSceneCountsPausesAndEnds() throws Exception
    {
        // A static call (null target) with mode 11 loads the scene directly.
        Kuba.call("GameLoader", "beginMode", null, new Class<?>[] {byte.class}, (byte) 11);
        Play.waitLoaded();
        Play.stats(Play.player())[6] = Play.stats(Play.player())[7] = 999;
        assertTrue("phase 12", walkFrom(60, () -> inPhase(12)));
        assertTrue(read(StoryTest::fightOn));
        assertTrue("the count starts", Kuba.waitFor(2000, () -> (Boolean) Kuba.get("KubaGame", "timerActive")));
        // Reaching 58 shows that the count is going down.
        assertTrue(Kuba.waitFor(3000, () -> Kuba.get("KubaGame", "timerText").equals("58")));
        Kuba.press(Kuba.SOFT_LEFT);
        assertTrue("leaving play pauses it", Kuba.waitFor(2000, () -> !(Boolean) Kuba.get("KubaGame", "timerActive")));
        // Taken while paused, then 2.5 s pass; after resuming, at most one unit may be missing.
        long left = (Long) Kuba.get("KubaGame", "timeLeft");
        Thread.sleep(2500);
        Kuba.press(Kuba.SOFT_RIGHT);
        assertTrue(Kuba.waitFor(2000, () -> (Boolean) Kuba.get("KubaGame", "timerActive")));
        assertTrue("no time lost while paused", (Long) Kuba.get("KubaGame", "timeLeft") >= left - 1);
        // A limit of 2 lets the count reach 0 well inside the 6 s wait, and the game then ends in
        // state 5.
        Kuba.set("KubaGame", "timeLimit", 2L);
        assertTrue("at 0 the game ends", Kuba.waitFor(6000, () -> Kuba.getInt("KubaGame", "state") == 5));
    }

    @Test
    public void d_job23_endingScreenThenTitle() throws Exception
    {
        Play.setMission(8, 255);
        Play.setMission(10, 255);
        Kuba.call("GameLoader", "beginMode", null, new Class<?>[] {byte.class}, (byte) 11);
        Play.waitLoaded();
        assertTrue(walkFrom(60, () -> inPhase(12)));
        assertTrue(read(StoryTest::fightOn));
        defeat(Play.find(4, -1, 360));
        assertTrue("phase 13", Kuba.waitFor(4000, () -> phase() == 13));
        String last = ((String[]) Kuba.field(link(), "taskLines"))[66];
        assertTrue("the ending screen with its last lines", read(() -> Kuba.field(link(), "splashImage") != null
                && shows(last)));
        // Waits for loading to finish before pressing the soft key.
        assertTrue(Kuba.waitFor(5000, () -> !Kuba.loading()));
        Kuba.press(Kuba.SOFT_RIGHT);
        assertTrue("right soft: the title", Kuba.waitFor(15000, () -> Kuba.getInt("GameCanvas", "screenState") == 1 && !Kuba.loading()));
    }
}
