import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the free-download page hands its address to the phone on left soft, and the game closes. */
public class LinksTest
{
    @Test
    public void job07_freeDownloadPageRequestsTheAddressAndCloses() throws Exception
    {
        Object menu = Kuba.toMenu();
        Kuba.choose(menu, 7);
        assertTrue((Boolean) Kuba.field(menu, "active"));
        Kuba.press(Kuba.SOFT_LEFT);
        assertTrue("the run loop ends after platformRequest", Kuba.waitFor(3000, Kuba::ended));
    }
}
