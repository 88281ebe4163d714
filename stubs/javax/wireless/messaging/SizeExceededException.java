/*
 * Stand-in for javax.wireless.messaging.SizeExceededException of WMA 2.0 (JSR-205), declared by
 * the MessagePart constructor and MultipartMessage.addMessagePart.
 */
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {

    public SizeExceededException(String reason) {
        super(reason);
    }
}
