/*
 * Stand-in for a device's MMS sending (WMA 2.0, JSR-205, "mms://" connections) as a
 * MicroEmulator connection handler: MicroEmulator's ConnectorImpl opens "<scheme>://..." by
 * loading org.microemu.cldc.<scheme>.Connection, making one with its no-argument constructor and
 * calling open(name) (org.microemu.cldc.ClosedConnection).
 *
 * send() writes each message into the outbox folder named by the system property
 * "photoframe.mms.outbox" (default "mms-outbox" in the working directory), one folder msg-<n> per
 * message holding each part's bytes as a file and message.txt (written last, UTF-8):
 *   address: mms://<number>
 *   subject: <subject>
 *   part: <contentId> <mimeType> <contentLocation or -> <file>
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

    private static final Object LOCK = new Object();

    private String address;

    private boolean closed;

    public Connection() {
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (name == null || !name.startsWith("mms://")) {
            throw new IllegalArgumentException("not an mms:// address: " + name);
        }
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        if (MULTIPART_MESSAGE.equals(type)) {
            return new MultipartMessageImpl(address);
        }
        throw new IllegalArgumentException("unsupported message type: " + type);
    }

    public void send(Message msg) throws IOException, InterruptedIOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (msg == null) {
            throw new NullPointerException("message is null");
        }
        if (!(msg instanceof MultipartMessage)) {
            throw new IllegalArgumentException("only multipart messages are sent over mms://");
        }
        MultipartMessage m = (MultipartMessage) msg;
        String to = m.getAddress();
        if (to == null) {
            throw new IllegalArgumentException("message has no address");
        }
        MessagePart[] parts = m.getMessageParts();
        synchronized (LOCK) {
            File dir = newMessageFolder();
            StringBuffer text = new StringBuffer();
            text.append("address: ").append(to).append('\n');
            text.append("subject: ").append(m.getSubject() == null ? "" : m.getSubject()).append('\n');
            for (int i = 0; i < parts.length; i++) {
                MessagePart p = parts[i];
                String file = partFileName(p, i, dir);
                byte[] content = p.getContent();
                write(new File(dir, file), content == null ? new byte[0] : content);
                text.append("part: ").append(p.getContentID()).append(' ').append(p.getMIMEType())
                        .append(' ').append(p.getContentLocation() == null ? "-" : p.getContentLocation())
                        .append(' ').append(file).append('\n');
            }
            write(new File(dir, "message.txt"), text.toString().getBytes("UTF-8"));
        }
    }

    public void close() throws IOException {
        closed = true;
    }

    private static File newMessageFolder() throws IOException {
        File outbox = new File(System.getProperty(OUTBOX_PROPERTY, "mms-outbox"));
        if (!outbox.isDirectory() && !outbox.mkdirs()) {
            throw new IOException("cannot create outbox " + outbox);
        }
        for (int n = 1;; n++) {
            File dir = new File(outbox, "msg-" + n);
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    throw new IOException("cannot create " + dir);
                }
                return dir;
            }
        }
    }

    /** The content location (or else the content id) without path characters, unique in dir. */
    private static String partFileName(MessagePart p, int index, File dir) {
        String name = p.getContentLocation();
        if (name == null || name.length() == 0) {
            name = p.getContentID();
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_') {
                b.append(c);
            } else {
                b.append('_');
            }
        }
        name = b.toString();
        if (name.length() == 0 || name.startsWith(".") || name.equals("message.txt")
                || new File(dir, name).exists()) {
            name = "part" + index + "-" + name;
        }
        return name;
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
