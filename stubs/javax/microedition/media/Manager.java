/*
 * Stand-in for javax.microedition.media.Manager (JSR-135 / MIDP 2.0 media). It replaces
 * MicroEmulator 2.0.4's Manager on the classpath (the stand-in jar comes first) with the one member
 * the MIDlet calls: createPlayer gives a camera stand-in (CapturePlayer) for "capture://" locators,
 * which MicroEmulator does not support.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    /**
     * "capture://..." gives the camera stand-in; any other locator gives null, as MicroEmulator did.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        // Other locators give null; MMAPI throws MediaException.
        if (locator.startsWith("capture://")) {
            return new CapturePlayer();
        }
        return null;
    }
}
