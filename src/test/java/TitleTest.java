/*
 * Boots the game and checks the title flow. The test names sort so that job01 boots and reaches
 * the title before job02 works its menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2: boot to the sound prompt and the title, then the title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest
{
    @Test
    public void job01_bootShowsSplashAnimationAndSoundPrompt() throws Exception
    {
        Kuba.start();
        assertTrue("splash, then the opening animation, then the prompt",
                Kuba.waitFor(20000, () -> Kuba.titleStage() == 2));
        // Left soft at the prompt leaves sound on, as the assert below checks.
        Kuba.press(Kuba.SOFT_LEFT);
        assertTrue("loader mode 0 builds the title", Kuba.waitFor(15000, () -> Kuba.getInt("GameCanvas", "screenState") == 1));
        assertEquals(true, Kuba.get("GameCanvas", "soundOn"));
    }

    @Test
    public void job02_anyKeySlidesMenuInAndArrowsWalkIt() throws Exception
    {
        // Waits for the loader to go idle before pressing fire.
        assertTrue(Kuba.waitFor(5000, () -> !(Boolean) Kuba.get("GameLoader", "active")));
        Object menu = Kuba.canvasField("titleMenu");
        Kuba.press(Kuba.FIRE);
        assertTrue("the menu slides in", Kuba.waitFor(5000, () -> ((Byte) Kuba.field(menu, "state")) == 1));
        byte first = (Byte) Kuba.get("TitleMenu", "menuIndex");
        Kuba.press(Kuba.RIGHT);
        assertEquals(first + 1, (byte) (Byte) Kuba.get("TitleMenu", "menuIndex"));
        Kuba.press(Kuba.LEFT);
        Kuba.press(Kuba.LEFT);
        // From first + 1, two lefts give first - 1. Getting 8 means that when first is 0, the
        // index wraps past 0 to 8.
        assertEquals(8, (byte) (Byte) Kuba.get("TitleMenu", "menuIndex"));
    }

}
