/*
 * Stand-in for a JSR-135 camera Player ("capture://" locators), which MicroEmulator 2.0.4 lacks.
 * Made by the stand-in Manager. It shows no live video; its VideoControl (CaptureVideoControl)
 * hands out a picture file or a generated picture as the snapshot.
 */
package javax.microedition.media;

final class CapturePlayer implements Player {

    private int state = UNREALIZED;

    private CaptureVideoControl videoControl;

    CapturePlayer() {
    }

    public synchronized void realize() throws MediaException {
        if (state == UNREALIZED) {
            videoControl = new CaptureVideoControl();
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /**
     * Start after close gives STARTED here; MMAPI throws IllegalStateException.
     */
    public synchronized void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public synchronized void stop() throws MediaException {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public synchronized void deallocate() {
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        state = CLOSED;
        videoControl = null;
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("capture: media time cannot be set");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-capture";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so no events are sent, unlike MMAPI.
     */
    public void addPlayerListener(PlayerListener l) {
    }

    public void removePlayerListener(PlayerListener l) {
    }

    /** "VideoControl" gives the camera's VideoControl once realized (null before and after close). */
    public synchronized Control getControl(String type) {
        return "VideoControl".equals(type) ? videoControl : null;
    }

    public synchronized Control[] getControls() {
        return new Control[] { videoControl };
    }
}
