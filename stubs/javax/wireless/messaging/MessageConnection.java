/*
 * Stand-in for javax.wireless.messaging.MessageConnection of WMA (JSR-120/205). Only the members
 * MmsSender and SmsSender use are declared (close comes from javax.microedition.io.Connection).
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    String MULTIPART_MESSAGE = "multipart";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;
}
