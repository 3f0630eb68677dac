import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the exit question, and fire ends the MIDlet. */
public class ExitTest
{
    @Test
    public void job08_exitAsksThenEnds() throws Exception
    {
        Object menu = Kuba.toMenu();
        Kuba.choose(menu, 8);
        assertEquals(1, Kuba.getInt("GameCanvas", "screenState"));
        Kuba.press(Kuba.FIRE);
        assertTrue(Kuba.waitFor(3000, Kuba::ended));
    }
}
