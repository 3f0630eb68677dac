import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        Play.setMission(1, 255);
    }

    @Test
    public void a_job10_walkQuickStepJumpLandAndAttackChain() throws Exception
    {
        Object p = Play.player();
        Play.teleport(300, 191, false);
        int x0 = Play.x(p);
        Play.key("keyPressed", Kuba.RIGHT);
        assertTrue("walks", Kuba.waitFor(1000, () -> Play.anim(p) == 1));
        Thread.sleep(500);
        Play.key("keyReleased", Kuba.RIGHT);
        assertTrue(Play.x(p) > x0 + 10);
        Thread.sleep(400);
        String step = Play.watch(p, () -> {
            Play.doubleTap(Kuba.RIGHT);
            return true;
        });
        assertTrue("quick step: " + step, step.contains("4"));
        Play.teleport(560, 191, false);
        Kuba.press(Kuba.UP);
        assertTrue("rises", Kuba.waitFor(1000, () -> Play.y(p) < 180));
        assertTrue("lands on the one-way floor", Kuba.waitFor(3000, () -> Play.y(p) == 143 && Play.anim(p) == 0));
        int camera = Kuba.getInt("KubaGame", "cameraX");
        Play.teleport(900, 191, false);
        assertTrue("the camera follows", Kuba.getInt("KubaGame", "cameraX") > camera);
        String chain = Play.watch(p, () -> {
            Play.attack(5);
            return true;
        });
        assertTrue("the chain 17, 18, 19: " + chain, chain.contains("17, 18, 19"));
    }

    @Test
    public void b_job12_crateBreaksAndRollsABonusStarFliesToTheScore() throws Exception
    {
        Object crate = Play.find(5, 13, 1008);
        Play.teleport(Play.x(crate) - 28, 191, false);
        Play.attack(6);
        assertTrue("the crate breaks", Kuba.waitFor(3000, () -> Play.anim(crate) == 15));
        assertTrue("its bonus was rolled", Play.i(crate, "bonusValue") > 0);

        Object star = Play.find(5, 25, 592);
        int score = ((int[]) Kuba.get("KubaGame", "stats"))[0];
        Play.teleport(Play.x(star), 143, false);
        assertTrue("the star reaches the HUD and is gone", Kuba.waitFor(4000, () -> !Play.present(star)));
        Thread.sleep(500);
        assertEquals("one point a star", score + 1, ((int[]) Kuba.get("KubaGame", "stats"))[0]);
    }

    @Test
    public void c_job11_soldierIsHitKilledAndPaysExperience() throws Exception
    {
        Play.travel(1);
        Play.setMission(1, 255);
        Object p = Play.player();
        Object soldier = Play.find(3, 6, 880);
        assertNotNull(soldier);
        Play.stats(p)[6] = 999;
        int experience = ((int[]) Kuba.get("KubaGame", "stats"))[3];
        Play.stats(soldier)[6] = 1;
        for (int n = 0; n < 8 && Play.anim(soldier) < 22; ++n)
        {
            Play.teleport(Play.x(soldier) + 30, Play.y(soldier), true);
            Play.attack(3);
        }
        assertTrue("it is killed", Kuba.waitFor(2000, () -> Play.anim(soldier) >= 22 || !Play.present(soldier)));
        assertTrue("experience", Kuba.waitFor(3000, () -> ((int[]) Kuba.get("KubaGame", "stats"))[3] > experience));
        assertFalse(Kuba.loading());
    }
}
