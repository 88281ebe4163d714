/*
 * Stand-in for a device's MMS sending (WMA 2.0, JSR-205, "mms://" connections) as a
 * MicroEmulator connection handler: MicroEmulator's ConnectorImpl opens "<scheme>://..." by
 * loading org.microemu.cldc.<scheme>.Connection, making one with its no-argument constructor and
 * calling open(name) (org.microemu.cldc.ClosedConnection).
 *
 * send() writes each message into the outbox folder named by the system property
 * "photoframe.mms.outbox" (default "mms-outbox" in the working directory), one folder msg-<n> per
 * message holding each part's bytes in a file named by its content location, and message.txt
 * (written last, UTF-8):
 *   address: mms://<number>
 *   subject: <subject>
 *   part: <contentId> <mimeType> <contentLocation>
 */
package org.microemu.cldc.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** System property naming the outbox folder. */
    public static final String OUTBOX_PROPERTY = "photoframe.mms.outbox";

    private String address;

    public Connection() {
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        // The type is ignored: even TEXT_MESSAGE gives a multipart message, unlike WMA.
        return new MultipartMessageImpl(address);
    }

    public void send(Message msg) throws IOException, InterruptedIOException {
        MultipartMessage m = (MultipartMessage) msg;
        File outbox = new File(System.getProperty(OUTBOX_PROPERTY, "mms-outbox"));
        outbox.mkdirs();
        int n = 1;
        while (new File(outbox, "msg-" + n).exists()) {
            n++;
        }
        File dir = new File(outbox, "msg-" + n);
        dir.mkdir();
        StringBuffer text = new StringBuffer();
        text.append("address: ").append(m.getAddress()).append('\n');
        text.append("subject: ").append(m.getSubject()).append('\n');
        MessagePart[] parts = m.getMessageParts();
        for (int i = 0; i < parts.length; i++) {
            MessagePart p = parts[i];
            write(new File(dir, p.getContentLocation()), p.getContent());
            text.append("part: ").append(p.getContentID()).append(' ').append(p.getMIMEType())
                    .append(' ').append(p.getContentLocation()).append('\n');
        }
        write(new File(dir, "message.txt"), text.toString().getBytes("UTF-8"));
    }

    /**
     * Does nothing, so send still works afterwards; WMA throws IOException then.
     */
    public void close() throws IOException {
    }

    private static void write(File f, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
