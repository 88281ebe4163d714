/*
 * Stand-in for javax.wireless.messaging.TextMessage of WMA (JSR-120). Only the members SmsSender
 * and the stand-in sms handler use are declared.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String data);
}
