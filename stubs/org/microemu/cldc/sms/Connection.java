/*
 * Stand-in for premium-SMS billing (WMA, JSR-120, "sms://" connections) as a MicroEmulator
 * connection handler: MicroEmulator's ConnectorImpl opens "<scheme>://..." by loading
 * org.microemu.cldc.<scheme>.Connection, making one with its no-argument constructor and calling
 * open(name) (org.microemu.cldc.ClosedConnection).
 *
 * send() refuses every message (unpaid) with IOException("payment refused") unless a test's own
 * call to setPaid(true) has set it paid; nothing else (no property, file or argument) can. A paid
 * send is recorded in lastSentAddress / lastSentText for tests to read.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private static boolean paid;

    /** Address of the last message sent while paid (null if none). */
    public static volatile String lastSentAddress;

    /** Payload text of the last message sent while paid (null if none). */
    public static volatile String lastSentText;

    private String address;

    public Connection() {
    }

    /** Only tests call this. */
    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    private static synchronized boolean isPaid() {
        return paid;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    /**
     * Ignores type and always builds a text message; WMA throws IllegalArgumentException for an
     * unknown type and builds binary ones too.
     */
    public Message newMessage(String type) {
        return new TextMessageImpl(address);
    }

    public void send(Message msg) throws IOException, InterruptedIOException {
        synchronized (Connection.class) {
            if (!isPaid()) {
                throw new IOException("payment refused");
            }
            lastSentAddress = msg.getAddress();
            lastSentText = ((TextMessage) msg).getPayloadText();
        }
    }

    public void close() throws IOException {
    }
}
