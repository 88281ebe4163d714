import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message on its own thread; callers poll busy and then read result.
 */
public final class SmsSender implements Runnable {
    /** True from send() until the thread has finished. */
    public static volatile boolean busy;

    /** -1 while sending, 0 on success, 1 on any failure. */
    public static volatile int result;

    private String number;
    private String code;

    private SmsSender(String number, String code) {
        this.number = number;
        this.code = code;
    }

    /**
     * Sends code as a text message to "sms://" + number. Returns at once; the flags are set
     * before the thread starts, so a caller polling busy never sees it false too early.
     */
    public static void send(String number, String code) {
        busy = true;
        result = -1;
        new Thread(new SmsSender(number, code)).start();
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(code);
            connection.send(message);
            result = 0;
        } catch (Throwable e) {
            // Any failure, including opening the connection, gives result 1.
            result = 1;
        } finally {
            try {
                if (connection != null) connection.close();
            } catch (Exception e) { }
            // Cleared last, after result is set.
            busy = false;
        }
    }
}
