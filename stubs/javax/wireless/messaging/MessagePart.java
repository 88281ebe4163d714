/*
 * Stand-in for javax.wireless.messaging.MessagePart of WMA 2.0 (JSR-205): one part of a
 * MultipartMessage. Only the constructor MmsSender calls and the getters the stand-in mms handler
 * reads are written; the encoding argument is accepted and not kept.
 */
package javax.wireless.messaging;

public class MessagePart {

    private final byte[] content;

    private final String mimeType;

    private final String contentId;

    private final String contentLocation;

    public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation,
            String enc) throws SizeExceededException {
        // Nothing is checked; WMA rejects a null mimeType or contentId.
        this.content = contents;
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }
}
