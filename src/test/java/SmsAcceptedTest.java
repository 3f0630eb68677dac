/*
 * Registers an "sms" connection factory with MicroEmulator before the game starts, whose
 * connections are dynamic proxies recording every payload sent, then uploads the QQ number 5 from
 * the score page. SmsSender.run sets result 0 when send returns without throwing, so the game
 * reaches uploadStep 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.Connection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Job 9's success branch. Only here, among the tests, an SMS service that takes every message is
 * put in place of the refusing stand-in, so that the upload reaches the game's success screen.
 */
public class SmsAcceptedTest
{
    /**
     * Payloads in send order; the proxy handlers append to it from the sender thread.
     */
    static final List<String> sent = new ArrayList<String>();

    /**
     * Makes a proxy of the given interface; each message gets its own one-slot array, so
     * getPayloadText returns what setPayloadText stored, and other calls such as setAddress or
     * close do nothing and return null.
     */
    static Object accepting(Class<?> type, String[] payload)
    {
        return Proxy.newProxyInstance(SmsAcceptedTest.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            switch (m.getName())
            {
            case "newMessage":
                return accepting(TextMessage.class, new String[1]);
            case "setPayloadText":
                payload[0] = (String) a[0];
                return null;
            case "getPayloadText":
                return payload[0];
            case "send":
                sent.add(((TextMessage) a[0]).getPayloadText());
                return null;
            default:
                return null;
            }
        });
    }

    @Test
    public void job09_acceptedUploadShowsSuccessAndMovesToThePlatformView() throws Exception
    {
        // Registered before Kuba.toMenu boots the game, so SmsSender's Connector.open gets this
        // adapter.
        ImplFactory.registerGCF("sms", new ConnectorAdapter()
        {
            public Connection open(String name, int mode, boolean timeouts)
            {
                return (Connection) accepting(MessageConnection.class, new String[1]);
            }
        });
        Object menu = Kuba.toMenu();
        Kuba.choose(menu, 11);
        Kuba.press(Kuba.SOFT_RIGHT);
        Kuba.press(Kuba.SOFT_LEFT);
        Kuba.press('5');
        Kuba.press(Kuba.SOFT_LEFT);
        assertTrue(Kuba.waitFor(5000, () -> Kuba.getInt("GameCanvas", "uploadStep") == 2));
        assertEquals(1, sent.size());
        // SmsSender sends mode#0#QQ#score#term, so with QQ "5" the payload reads m#0#5#s#term and
        // holds "#5#".
        assertTrue(sent.get(0), sent.get(0).contains("#5#"));
        Kuba.press(Kuba.SOFT_RIGHT);
        // After success, right soft returns to screen state 1 with the score page moved to view 2.
        assertEquals(1, Kuba.getInt("GameCanvas", "screenState"));
        assertEquals("the next score view", 2, Kuba.getInt("GameCanvas", "scoreView"));
    }
}
