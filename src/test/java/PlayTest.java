/*
 * Plays area 0 after Play.newGame, with the tests run in name order on one shared game, so each
 * starts from the player, scene and menus the one before left. Play.teleport freezes the actors
 * through world-map state 3 while it moves the player, and checks poll fields with Kuba.waitFor
 * because the game loop runs on its own thread. KubaGame.stats holds score at 0 and experience at
 * 3, while an actor's own stats hold level at 3, health at 6 and max health at 7, and tests write
 * these arrays directly to set up cases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 10, 11 and 12 in area 0, after a new game; mission 1, which allows attacking, is set done. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Play.newGame();
        // Writes 255 at offset 16 of mission 1's entry in the task data through
        // MissionScreen.setByte.
        Play.setMission(1, 255);
    }

    @Test
    public void a_job10_walkQuickStepJumpLandAndAttackChain() throws Exception
    {
        Object p = Play.player();
        // Positions are pixels; the actor keeps them shifted left by 8, so x 300 is stored as
        // 76800.
        Play.teleport(300, 191, false);
        int x0 = Play.x(p);
        Kuba.key("keyPressed", Kuba.RIGHT);
        assertTrue("walks", Kuba.waitFor(1000, () -> Play.anim(p) == 1));
        Thread.sleep(500);
        Kuba.key("keyReleased", Kuba.RIGHT);
        assertTrue(Play.x(p) > x0 + 10);
        Thread.sleep(400);
        String step = "";
        // Play.watch samples the animation every 20 ms for about 2 s; the double tap is tried up
        // to three times because it must land two frames apart, and animation 4 marks the quick
        // step.
        for (int n = 0; n < 3 && !step.contains("4"); n++, Thread.sleep(500))
            step = Play.watch(p, () -> {
                Play.doubleTap(Kuba.RIGHT);
                return true;
            });
        assertTrue("quick step: " + step, step.contains("4"));
        Play.teleport(560, 191, false);
        Kuba.press(Kuba.UP);
        // Screen y grows downward, so rising means dropping below 180 from 191.
        assertTrue("rises", Kuba.waitFor(1000, () -> Play.y(p) < 180));
        // Landing is y 143 with animation 0, the floor above the start.
        assertTrue("lands on the one-way floor", Kuba.waitFor(3000, () -> Play.y(p) == 143 && Play.anim(p) == 0));
        int camera = Kuba.getInt("KubaGame", "cameraX");
        Play.teleport(900, 191, false);
        // teleport calls updateCamera(true) before play resumes, so cameraX has moved right by the
        // time x 900 is reached.
        assertTrue("the camera follows", Kuba.getInt("KubaGame", "cameraX") > camera);
        String chain = "";
        // Up to five bursts of six fire taps, each a frame after the last was taken, until the
        // animations 17, 18 and 19 appear in order.
        for (int n = 0; n < 5 && !chain.contains("17, 18, 19"); n++, Thread.sleep(500))
            chain = Play.watch(p, () -> {
                Play.attack(6);
                return true;
            });
        assertTrue("the chain 17, 18, 19: " + chain, chain.contains("17, 18, 19"));
    }

    @Test
    public void b_job12_crateBreaksAndRollsABonusStarFliesToTheScore() throws Exception
    {
        Object crate = Play.find(5, 13, 1008);
        // 28 pixels left of the crate and facing right, so the attacks reach it; animation 15 is
        // the broken crate.
        Play.teleport(Play.x(crate) - 28, 191, false);
        Play.attack(6);
        assertTrue("the crate breaks", Kuba.waitFor(3000, () -> Play.anim(crate) == 15));
        assertTrue("its bonus was rolled", Play.i(crate, "bonusValue") > 0);

        Object star = Play.find(5, 25, 592);
        int score = ((int[]) Kuba.get("KubaGame", "stats"))[0];
        // The star is reached at y 143, the floor height found in the jump test.
        Play.teleport(Play.x(star), 143, false);
        assertTrue("the star reaches the HUD and is gone", Kuba.waitFor(4000, () -> !Play.present(star)));
        Thread.sleep(500);
        assertEquals("one point a star", score + 1, ((int[]) Kuba.get("KubaGame", "stats"))[0]);
    }

    @Test
    public void c_job11_soldierIsHitKilledAndPaysExperience() throws Exception
    {
        // Opens world-map entry 1 and loads scene 0/0; the later c_rules_ tests sort after this
        // one and run in that scene.
        Play.travel(1);
        Play.setMission(1, 255);
        Object p = Play.player();
        Play.stats(p)[6] = 999;
        Object soldier = Play.find(3, 6, 880);
        assertNotNull("scene 0/0 with its soldiers", soldier);
        int experience = ((int[]) Kuba.get("KubaGame", "stats"))[3];
        // Soldier health 1 so a single hit kills; animation 22 or above, or removal, counts as
        // killed.
        Play.stats(soldier)[6] = 1;
        for (int n = 0; n < 8 && Play.anim(soldier) < 22; ++n)
        {
            // Health and max health reset each round so the player survives the soldier.
            Play.stats(p)[6] = Play.stats(p)[7] = 999;
            // 30 pixels right of the soldier facing left, so the attacks face it.
            Play.teleport(Play.x(soldier) + 30, Play.y(soldier), true);
            Play.attack(3);
        }
        assertTrue("it is killed", Kuba.waitFor(2000, () -> Play.anim(soldier) >= 22 || !Play.present(soldier)));
        assertTrue("experience", Kuba.waitFor(3000, () -> ((int[]) Kuba.get("KubaGame", "stats"))[3] > experience));
    }

    @Test
    public void c_rules_levelUpRaisesTheStatsAndShowsTheAura() throws Exception
    {
        Object p = Play.player();
        // Max health set to 100 makes the expected result exact, 100 to 105; the clone keeps the
        // old values, since levelUp changes the same array.
        Play.stats(p)[7] = 100;
        int[] before = Play.stats(p).clone();
        // levelUp is static, so no target is passed; its parameter type comes from the MIDlet
        // class loader through Kuba.type.
        Kuba.call("KubaGame", "levelUp", null, new Class<?>[] {Kuba.type("GameActor")}, p);
        int[] after = Play.stats(p);
        assertEquals("level", before[3] + 1, after[3]);
        assertTrue("power", after[0] > before[0] && after[1] > before[1]);
        assertEquals("max health", before[7] + 5, after[7]);
        Object aura = Kuba.get("GameActor", "scratchActor");
        assertEquals("the level-up aura", "32/2", Play.i(aura, "actorType") + "/" + Play.anim(aura));
    }

    @Test
    public void c_rules_bonusRollPaysScoreOrHealthInItsRanges() throws Exception
    {
        // Any type-5 object nearest x 0 in the scene the soldier test loaded.
        Object crate = Play.find(5, -1, 0);
        Object p = Play.player();
        java.util.Set<Integer> kinds = new java.util.TreeSet<Integer>();
        // 300 rolls make all three kinds likely to come up; TreeSet prints them sorted, as "[0, 1,
        // 2]".
        for (int n = 0; n < 300; n++)
        {
            int score = ((int[]) Kuba.get("KubaGame", "stats"))[0];
            // Health reset to 1 each roll so food is checked as 1 plus its value, for example 30
            // giving 31.
            Play.stats(p)[6] = 1;
            Kuba.call("GameActor", "rollBonus", crate, new Class<?>[0]);
            int kind = Play.i(crate, "bonusKind");
            int value = Play.i(crate, "bonusValue");
            kinds.add(kind);
            if (kind == 1)
                assertTrue("stars 1 to 4 added to the score", value >= 1 && value <= 4
                        && ((int[]) Kuba.get("KubaGame", "stats"))[0] == score + value);
            if (kind == 2)
                assertTrue("food heals 20 to 50", value >= 20 && value <= 50 && Play.stats(p)[6] == 1 + value);
        }
        assertEquals("a stat boost, stars and food all come up", "[0, 1, 2]", kinds.toString());
    }

    @Test
    public void d_job16_pauseMenuSoundHelpResumeAndTitle() throws Exception
    {
        Play.teleport(100, 191, false);
        // Left soft pauses (state 1); DOWN then FIRE opens the sound entry, and after it DOWN and
        // FIRE reach help, while two UPs from there reach resume.
        Kuba.press(Kuba.SOFT_LEFT);
        assertEquals(1, Kuba.getInt("KubaGame", "state"));
        Kuba.press(Kuba.DOWN);
        Kuba.press(Kuba.FIRE);
        boolean sound = (Boolean) Kuba.get("GameCanvas", "soundOn");
        Kuba.press(Kuba.SOFT_LEFT);
        assertEquals("the sound entry toggles", !sound, Kuba.get("GameCanvas", "soundOn"));
        Kuba.press(Kuba.SOFT_RIGHT);
        Kuba.press(Kuba.DOWN);
        Kuba.press(Kuba.FIRE);
        assertEquals("the help page", 0, Kuba.getInt("TitleMenu", "helpTitle"));
        Kuba.press(Kuba.SOFT_RIGHT);
        Kuba.press(Kuba.UP);
        Kuba.press(Kuba.UP);
        Kuba.press(Kuba.FIRE);
        assertEquals("resume", 0, Kuba.getInt("KubaGame", "state"));
    }

    @Test
    public void e_job17_statusMenuUpgradesMissionsAndShop() throws Exception
    {
        Play.stats(Play.player())[6] = 999;
        // Right soft opens the status menu (state 2); FIRE opens pages 10, 11 and 12 in turn, with
        // right soft closing each and RIGHT moving on.
        Kuba.press(Kuba.SOFT_RIGHT);
        assertEquals(2, Kuba.getInt("KubaGame", "state"));
        Kuba.press(Kuba.FIRE);
        assertEquals("upgrades page", 10, Kuba.getInt("KubaGame", "subMenuId"));
        Kuba.waitFor(3000, () -> (Boolean) Kuba.canvasField("panelDone"));
        Kuba.press(Kuba.SOFT_RIGHT);
        Kuba.press(Kuba.RIGHT);
        Kuba.press(Kuba.FIRE);
        assertEquals("missions page", 11, Kuba.getInt("KubaGame", "subMenuId"));
        assertNotNull("the accepted missions are listed", Kuba.field(Kuba.canvasField("game"), "missionList"));
        Kuba.press(Kuba.SOFT_RIGHT);
        Kuba.press(Kuba.RIGHT);
        Kuba.press(Kuba.FIRE);
        assertEquals("shop", 12, Kuba.getInt("KubaGame", "subMenuId"));
        int[] stats = (int[]) Kuba.get("KubaGame", "stats");
        // This is the game's own array, so the write sets the score in place: 0 forces the SMS
        // offer, 9999 lets the item be paid with score and bit 0 of stats[1] is expected to be
        // set.
        stats[0] = 0;
        Kuba.press(Kuba.FIRE);
        Kuba.press(Kuba.SOFT_LEFT);
        assertTrue("too little score offers the SMS purchase, which is refused",
                Kuba.waitFor(5000, () -> Kuba.getInt("GameCanvas", "screenState") == 3 && Kuba.getInt("GameCanvas", "uploadStep") == 1));
        // Giving up the refused purchase returns to screen state 2.
        Kuba.press(Kuba.SOFT_RIGHT);
        assertEquals(2, Kuba.getInt("GameCanvas", "screenState"));
        stats[0] = 9999;
        Kuba.press(Kuba.FIRE);
        Kuba.press(Kuba.SOFT_LEFT);
        assertTrue("bought with score", stats[0] < 9999 && (stats[1] & 1) != 0);
    }

    @Test
    public void f_job16_pauseMenuBackToTheTitle() throws Exception
    {
        // Two right softs close the shop and the status menu, back to play at state 0.
        Kuba.press(Kuba.SOFT_RIGHT);
        Kuba.press(Kuba.SOFT_RIGHT);
        assertEquals(0, Kuba.getInt("KubaGame", "state"));
        // Pauses and moves UP once from where the cursor stands to the title entry.
        Kuba.press(Kuba.SOFT_LEFT);
        Kuba.press(Kuba.UP);
        Kuba.press(Kuba.FIRE);
        assertTrue("loader mode 2 returns to the title", Kuba.waitFor(15000,
                () -> Kuba.getInt("GameCanvas", "screenState") == 1 && !Kuba.loading()));
    }
}
