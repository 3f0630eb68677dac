import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: "more games" hands its address to the phone and the game closes. */
public class LinksTest
{
    @Test
    public void job07_moreGamesRequestsTheAddressAndCloses() throws Exception
    {
        Object menu = Kuba.toMenu();
        Kuba.choose(menu, 6);
        assertTrue("the run loop ends after platformRequest",
                Kuba.waitFor(3000, Kuba::ended));
    }
}
