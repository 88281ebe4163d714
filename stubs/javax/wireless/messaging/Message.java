/*
 * Stand-in for javax.wireless.messaging.Message of WMA (JSR-120/205), which is on no registry.
 * Only the members the MIDlet and the stand-in connection handlers use are declared.
 */
package javax.wireless.messaging;

public interface Message {

    String getAddress();
}
