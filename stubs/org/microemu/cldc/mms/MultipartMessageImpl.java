/*
 * Stand-in for a device's WMA 2.0 (JSR-205) MultipartMessage implementation: the message object
 * the stand-in mms handler (org.microemu.cldc.mms.Connection) creates in newMessage.
 */
package org.microemu.cldc.mms;

import java.util.Vector;

import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;

/**
 * Keeps the address, subject and parts in memory; addMessagePart accepts every part, unlike
 * JSR-205, which can throw SizeExceededException.
 */
final class MultipartMessageImpl implements MultipartMessage {

    private final String address;

    private String subject;

    private final Vector parts = new Vector();

    MultipartMessageImpl(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public boolean addMessagePart(MessagePart part) throws SizeExceededException {
        parts.addElement(part);
        return true;
    }

    public MessagePart[] getMessageParts() {
        MessagePart[] a = new MessagePart[parts.size()];
        parts.copyInto(a);
        return a;
    }
}
