/*
 * Stand-in for javax.wireless.messaging.MultipartMessage of WMA 2.0 (JSR-205). Only the members
 * MmsSender and the stand-in mms handler use are declared.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {

    void setSubject(String subject);

    String getSubject();

    boolean addMessagePart(MessagePart part) throws SizeExceededException;

    MessagePart[] getMessageParts();
}
