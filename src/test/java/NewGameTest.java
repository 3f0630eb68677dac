/*
 * Starts a fresh game from menu entry 1 and steps through the story screens with right soft,
 * checking splashIndex after each, then the first scene's stage and its open dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: a new game without a save: four story screens, then scene 0/7 and its opening talk. */
public class NewGameTest
{
    @Test
    public void job03_storyScreensThenFirstSceneWithOpeningTalk() throws Exception
    {
        Object menu = Kuba.toMenu();
        Kuba.choose(menu, 1);
        // State 4 is the story screens; the load must also be over before keys are sent.
        assertTrue(Kuba.waitFor(8000, () -> Kuba.getInt("KubaGame", "state") == 4 && !Kuba.loading()));
        Object game = Kuba.canvasField("game");
        Object text = Kuba.get("GameCanvas", "textRenderer");
        // keyPressed is sent without a release so scrollFast can be read while DOWN is still held;
        // Kuba.press would release it first.
        Kuba.canvas.getClass().getMethod("keyPressed", int.class).invoke(Kuba.canvas, Kuba.DOWN);
        Thread.sleep(150);
        assertEquals("down speeds the text", true, Kuba.field(text, "scrollFast"));
        Kuba.canvas.getClass().getMethod("keyReleased", int.class).invoke(Kuba.canvas, Kuba.DOWN);
        // Screens 1 to 3 are awaited in order; the right soft press after the loop leaves the
        // fourth screen for the scene.
        for (int screen = 1; screen < 4; screen++)
        {
            Kuba.press(Kuba.SOFT_RIGHT);
            final int next = screen;
            assertTrue(Kuba.waitFor(5000, () -> ((Number) Kuba.field(game, "splashIndex")).intValue() == next && !Kuba.loading()));
        }
        Kuba.press(Kuba.SOFT_RIGHT);
        assertTrue("scene 0/7 loads", Kuba.waitFor(20000, () -> !Kuba.loading() && Kuba.getInt("KubaGame", "state") == 0));
        // currentStage holds area then scene, expected {0, 7}.
        int[] stage = (int[]) Kuba.get("KubaGame", "currentStage");
        assertEquals(0, stage[0]);
        assertEquals(7, stage[1]);
        assertEquals("the opening talk", true, Kuba.field(Kuba.get("GameCanvas", "dialog"), "visible"));
    }
}
