/*
 * Stand-in for javax.microedition.media.Manager (JSR-135 / MIDP 2.0 media). It replaces
 * MicroEmulator 2.0.4's Manager on the classpath (the stand-in jar comes first): the members
 * MicroEmulator's Manager has keep its behaviour (sampled audio and MIDI players from a stream,
 * playTone, empty supported lists, no player for other locators), and createPlayer gives a camera
 * stand-in (CapturePlayer) for "capture://" locators, which MicroEmulator does not support.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static PCTone pcTone;

    public Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    /**
     * "capture://..." gives the camera stand-in; any other locator gives null, as MicroEmulator did.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        if (locator.startsWith("capture://")) {
            Player p = new CapturePlayer();
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        return null;
    }

    /** Sampled audio (wav, au, mp3) and MIDI streams go to MicroEmulator's own players. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer p = new SampledAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer p = new MidiAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        if (pcTone == null) {
            pcTone = new PCTone();
        }
        pcTone.play(note, duration, volume);
    }
}
