import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

/**
 * Sends a photo as a WMA 2.0 multipart message on its own thread; callers poll sending and then
 * read result.
 */
public final class MmsSender implements Runnable {
    /** True from send() until the thread has finished. */
    public static volatile boolean sending;

    /** -1 while sending, 0 on success, 1 on any failure. */
    public static volatile int result;

    private String url;
    private String subject;
    private byte[] data;

    /**
     * The data array is stored as given, not copied, so it must not change until the thread ends.
     */
    private MmsSender(String url, String subject, byte[] data) {
        this.url = url;
        this.subject = subject;
        this.data = data;
    }

    /**
     * Sends data as an image/jpeg part to url ("mms://" + number) with the given subject.
     * Returns at once; the flags are set before the thread starts, so a caller polling sending
     * never sees it false too early.
     */
    public static void send(String url, String subject, byte[] data) {
        sending = true;
        result = -1;
        new Thread(new MmsSender(url, subject, data)).start();
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(url);
            MultipartMessage message = (MultipartMessage) connection.newMessage(MessageConnection.MULTIPART_MESSAGE);
            message.setSubject(subject);
            // One JPEG part with content ID "photo" and location "photo.jpg", with no encoding.
            message.addMessagePart(new MessagePart(data, "image/jpeg", "photo", "photo.jpg", null));
            connection.send(message);
            result = 0;
        } catch (Throwable e) {
            result = 1;
        } finally {
            try {
                if (connection != null) connection.close();
            } catch (Exception e) { }
            // Cleared last, after result is set.
            sending = false;
        }
    }
}
