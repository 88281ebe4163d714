/*
 * Stand-in for a device's WMA (JSR-120) TextMessage implementation: the message object the
 * stand-in sms handler (org.microemu.cldc.sms.Connection) creates in newMessage.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.TextMessage;

final class TextMessageImpl implements TextMessage {

    private final String address;

    private String payload;

    TextMessageImpl(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getPayloadText() {
        return payload;
    }

    public void setPayloadText(String data) {
        payload = data;
    }
}
