import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the score upload and the SMS purchases as one text message through the phone's SMS
 * service (Wireless Messaging). buildMessage or sendCodeMessage composes the text, setMode picks
 * the charge kind, and sendFirst or sendSecond sends it on a thread of its own. busy holds while a
 * send is under way; result is 0 only when the service took the message.
 */
public class SmsSender implements Runnable
{
    /** The phone's series code, sent with every message and appended to the platform addresses. */
    public static String term = "0";
    /** The QQ number typed on the score page. */
    public static String qq = "";
    /** The service number: first for uploads and items, second for upgrades. */
    private static final String addresses[] = {
        "sms://10000", "sms://10001"
    };
    private static String message = "";
    public boolean busy;
    public int result = -1;
    private int mode;
    private String address;
    private Thread sender;

    /** kind 1 buys an item, kind 2 an upgrade; the two codes name the game and the goods. */
    public static void buildMessage(int kind, String gameCode, String goodsCode)
    {
        message = (new StringBuffer()).append(kind).append('#').append(gameCode).append('#').append(goodsCode).append('#').append(term).toString();
    }

    /** The score upload: the score with the QQ number it is credited to. */
    public void sendCodeMessage(String score)
    {
        message = (new StringBuffer()).append("0#").append(qq).append('#').append(score).append('#').append(term).toString();
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void sendFirst()
    {
        send(addresses[0]);
    }

    public void sendSecond()
    {
        send(addresses[1]);
    }

    private synchronized void send(String to)
    {
        address = to;
        result = -1;
        busy = true;
        sender = new Thread(this);
        sender.start();
    }

    /** Drops a send under way: its outcome is no longer reported. */
    public synchronized void cancel()
    {
        sender = null;
        busy = false;
    }

    public void run()
    {
        int outcome = 1;
        MessageConnection connection = null;
        try
        {
            connection = (MessageConnection)Connector.open(address);
            TextMessage text = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            text.setAddress(address);
            text.setPayloadText((new StringBuffer()).append(mode).append('#').append(message).toString());
            connection.send(text);
            outcome = 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(connection != null)
                    connection.close();
            }
            catch(Exception e) { }
        }
        synchronized(this)
        {
            if(sender == Thread.currentThread())
            {
                result = outcome;
                busy = false;
                sender = null;
            }
        }
    }
}
