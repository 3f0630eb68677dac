/*
 * Boots the game once to the title menu and runs its pages in name order on that one game, each
 * test opening an entry by id through Kuba.choose and checking the game's static fields by
 * reflection. Every test must leave the opened page closed, or the screen back at state 1, because
 * the next test starts from the same menu object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Title menu pages: jobs 4 (no save), 5, 6, 9 (the refused score upload), 21 (pause on hide) and 22 (tunes). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    /**
     * The menu object from Kuba.toMenu, shared by all tests here; its active field tells whether a
     * page opened from the menu is showing.
     */
    static Object menu;

    @BeforeClass
    public static void boot() throws Exception
    {
        menu = Kuba.toMenu();
    }

    static boolean pageOpen() throws Exception
    {
        return (Boolean) Kuba.field(menu, "active");
    }

    @Test
    public void job04_continueWithoutSaveShowsNoSavePanel() throws Exception
    {
        Kuba.choose(menu, 2);
        assertTrue(pageOpen());
        // The pause gives a load time to begin, so the false read that follows means no load
        // started, not merely none yet.
        Thread.sleep(600);
        assertFalse("no load starts without a save", Kuba.loading());
        Kuba.press(Kuba.SOFT_RIGHT);
        assertFalse(pageOpen());
    }

    @Test
    public void job05_soundOptionTogglesTheSwitch() throws Exception
    {
        Kuba.choose(menu, 3);
        // Kuba.toMenu answers the sound prompt with right soft, so the switch starts false here
        // and each left soft flips it.
        assertEquals(false, Kuba.get("GameCanvas", "soundOn"));
        Kuba.press(Kuba.SOFT_LEFT);
        assertEquals(true, Kuba.get("GameCanvas", "soundOn"));
        Kuba.press(Kuba.SOFT_LEFT);
        assertEquals(false, Kuba.get("GameCanvas", "soundOn"));
        assertEquals(false, Kuba.field(Kuba.get("KubaGame", "music"), "playing"));
        Kuba.press(Kuba.SOFT_RIGHT);
        assertFalse(pageOpen());
    }

    @Test
    public void job06_helpPagesUpAndDownAndAboutShowsItsTitle() throws Exception
    {
        Kuba.choose(menu, 4);
        assertEquals(0, Kuba.getInt("TitleMenu", "helpTitle"));
        Kuba.press(Kuba.DOWN);
        // The offset after one DOWN press becomes the bound the UP press must bring it back under.
        int down = Kuba.getInt("TextPager", "scrollOffset");
        assertTrue(down > 0);
        Kuba.press(Kuba.UP);
        assertTrue(Kuba.getInt("TextPager", "scrollOffset") < down);
        Kuba.press(Kuba.SOFT_RIGHT);
        // Entry 5 opens the same help page but with helpTitle 2 instead of 0.
        Kuba.choose(menu, 5);
        assertEquals(2, Kuba.getInt("TitleMenu", "helpTitle"));
        Kuba.press(Kuba.SOFT_RIGHT);
        assertFalse(pageOpen());
    }

    @Test
    public void job09_scoreUploadIsRefusedAndOffersRetryAndGiveUp() throws Exception
    {
        Kuba.choose(menu, 11);
        assertEquals(0, Kuba.getInt("GameCanvas", "scoreView"));
        Kuba.press(Kuba.SOFT_RIGHT);
        assertEquals(1, Kuba.getInt("GameCanvas", "scoreView"));
        Kuba.press(Kuba.SOFT_LEFT);
        // The character '1' passes as key code 49, the digit key code MIDP phones send, so these
        // presses type 1, 2 and 3.
        Kuba.press('1');
        Kuba.press('2');
        Kuba.press('3');
        Kuba.press(Kuba.SOFT_RIGHT);
        // Right soft while typing removes the last digit, 3 digits down to 2, so left soft stores
        // "12" as the QQ number.
        assertEquals(2, Kuba.getInt("GameCanvas", "digitCount"));
        Kuba.press(Kuba.SOFT_LEFT);
        assertEquals("12", Kuba.get("SmsSender", "qq"));
        // No accepting SMS service is registered in this class, so SmsSender.run catches the
        // failure, sets result to 1 and the game shows its failure step.
        assertTrue("the sending screen, then the failure screen",
                Kuba.waitFor(5000, () -> Kuba.getInt("GameCanvas", "screenState") == 3
                        && Kuba.getInt("GameCanvas", "uploadStep") == 1));
        Object sender = Kuba.get("GameCanvas", "smsSender");
        assertTrue(((Number) Kuba.field(sender, "result")).intValue() != 0);
        Kuba.press(Kuba.SOFT_LEFT);
        // Busy is awaited as well because SmsSender.send resets result to -1 and sets busy before
        // its thread runs, so uploadStep alone could still show the earlier failure.
        assertTrue("retry sends again and fails again", Kuba.waitFor(5000,
                () -> Kuba.getInt("GameCanvas", "uploadStep") == 1 && !(Boolean) Kuba.field(sender, "busy")));
        Kuba.press(Kuba.SOFT_RIGHT);
        assertEquals("giving up returns to the menu page", 1, Kuba.getInt("GameCanvas", "screenState"));
    }

    @Test
    public void job21_hidingShowsThePauseScreenAndAnyKeyReturns() throws Exception
    {
        // hideNotify is called directly as the platform would when the canvas is hidden; screen
        // state 4 is the pause screen.
        Kuba.canvas.getClass().getMethod("hideNotify").invoke(Kuba.canvas);
        assertEquals(4, Kuba.getInt("GameCanvas", "screenState"));
        Kuba.canvas.getClass().getMethod("showNotify").invoke(Kuba.canvas);
        // The wait lets frames run, showing that showNotify alone does not leave the pause screen.
        Thread.sleep(300);
        assertEquals("the pause screen waits for a key", 4, Kuba.getInt("GameCanvas", "screenState"));
        Kuba.press(Kuba.FIRE);
        assertEquals(1, Kuba.getInt("GameCanvas", "screenState"));
    }

    @Test
    public void job22_everyTuneTheGameLoadsIsAMidiSequence() throws Exception
    {
        // MidiSystem.getSequence throws when the bytes are not a MIDI file it can read, so any
        // unreadable tune fails the test.
        String[] tunes = {"title", "level0", "level1", "level2", "level3", "level4", "level5", "level6", "battle"};
        for (String tune : tunes)
            assertNotNull(tune, javax.sound.midi.MidiSystem.getSequence(
                    Kuba.midlet.getClass().getResourceAsStream("/audio/" + tune + ".mid")));
    }
}
