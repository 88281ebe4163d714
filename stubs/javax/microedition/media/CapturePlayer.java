/*
 * Stand-in for a JSR-135 camera Player ("capture://" locators), which MicroEmulator 2.0.4 lacks.
 * Made by the stand-in Manager. It shows no live video; its VideoControl (CaptureVideoControl)
 * hands out a picture file or a generated picture as the snapshot.
 */
package javax.microedition.media;

import java.util.Vector;

final class CapturePlayer implements Player {

    private int state = UNREALIZED;

    private CaptureVideoControl videoControl;

    private final Vector listeners = new Vector();

    CapturePlayer() {
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            videoControl = new CaptureVideoControl(this);
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        checkNotClosed();
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            prefetch();
            if (state == STARTED) {
                return;
            }
            state = STARTED;
        }
        notifyListeners(PlayerListener.STARTED, new Long(0));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            if (state != STARTED) {
                return;
            }
            state = PREFETCHED;
        }
        notifyListeners(PlayerListener.STOPPED, new Long(0));
    }

    public synchronized void deallocate() {
        checkNotClosed();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
            videoControl = null;
        }
        notifyListeners(PlayerListener.CLOSED, null);
        org.microemu.MIDletBridge.removeMediaPlayer(this);
    }

    public long setMediaTime(long now) throws MediaException {
        checkNotClosed();
        throw new MediaException("capture: media time cannot be set");
    }

    public long getMediaTime() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        checkNotClosed();
        return "video/x-capture";
    }

    public void setLoopCount(int count) {
        checkNotClosed();
    }

    public void addPlayerListener(PlayerListener l) {
        checkNotClosed();
        if (l != null && !listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public void removePlayerListener(PlayerListener l) {
        checkNotClosed();
        listeners.removeElement(l);
    }

    private void notifyListeners(String event, Object data) {
        Object[] ls;
        synchronized (listeners) {
            ls = new Object[listeners.size()];
            listeners.copyInto(ls);
        }
        for (int i = 0; i < ls.length; i++) {
            ((PlayerListener) ls[i]).playerUpdate(this, event, data);
        }
    }

    /** "VideoControl" or its full name give the camera's VideoControl once realized. */
    public synchronized Control getControl(String type) {
        if (type == null) {
            throw new IllegalArgumentException("control type is null");
        }
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player is unrealized or closed");
        }
        if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
            return videoControl;
        }
        return null;
    }

    public synchronized Control[] getControls() {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player is unrealized or closed");
        }
        return new Control[] { videoControl };
    }
}
