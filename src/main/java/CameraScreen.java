/*
 * Shows a live camera viewfinder in the screen's view area and turns one snapshot into an image
 * that is handed to the image loader screen. onShow flags a start, and the next paint with originX
 * at 0 launches a worker thread (run) that opens a capture player, sizes and centres the video
 * overlay and marks the camera ready. Until then paint draws a waiting text with animated dots;
 * afterwards it only blacks out the margins around the video. release and run share busy and
 * releaseRequested under the instance lock, so a release during startup is carried out by run once
 * initCamera returns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraScreen extends BaseScreen implements Runnable {
    /**
     * Stays -2 until init stores StateManager.stateCount here; show and getStateId both use it.
     */
    public static int screenId = -2;

    /**
     * Set in init; paint reads the view width through it when wrapping text.
     */
    public static CameraScreen instance;
    
    private Player player;
    
    private VideoControl videoControl;
    
    /**
     * Set at the end of showCamera and cleared by closeCamera and captureSnapshot; paint uses it
     * to choose between the waiting text and the margin fill.
     */
    private boolean cameraReady;
    
    /**
     * Decoded snapshot that handleCommand passes on as LoadingScreen3.loadingImage; release drops
     * it.
     */
    public Image capturedImage;

    /**
     * Top-left corner and actual size of the video overlay, all set in showCamera; paint fills
     * black around this rectangle.
     */
    private int videoX;

    private int videoY;

    private int displayWidth;

    private int displayHeight;

    /**
     * Set by onShow and cleared by paint when it starts the worker, so each show starts at most
     * one camera thread.
     */
    private boolean startRequested;

    private boolean releaseRequested;

    /**
     * True from onShow until run finishes; while set, capture is ignored and release is deferred to
     * run.
     */
    private boolean busy;

    private static int getTextWidth(int index) {
        return TextRenderer.measureStringAt(index);
    }

    public final void init() {
        screenId = StateManager.stateCount;
        instance = this;
        titleId = 40;
        // The left soft key is offered only when the canvas reports snapshot support; -1 leaves it
        // empty.
        if (PhotoFrameCanvas.isSnapshotSupported()) {
            leftSoftKey = 14;
        }
        else {
            leftSoftKey = -1;
        }
        rightSoftKey = 10;
        applyLayout(0);
    }

    public final void paint(Graphics g) {
        // A pending update is turned into a repaint request before the repaint flag is checked.
        if (updatePending) {
            updatePending = false;
            requestPaint();
        }
        if (repaintPending) {
            repaintPending = false;
            // Without snapshot support, string 34 is wrapped to the view width minus 10 and drawn
            // from the horizontal centre a third of the way down.
            if (!PhotoFrameCanvas.isSnapshotSupported()) {
                int x;
                paintBackground(g);
                TextRenderer.setFontAndImage(0, 5);
                x = originX + viewWidth / 2;
                TextRenderer.drawLines(g, TextRenderer.wrapText(TextRenderer.strings[34], instance.viewWidth - 10), x, originY + viewHeight / 3);
            }
            else if (!cameraReady) {
                paintBackground(g);
                String s;
                long l = System.currentTimeMillis();
                // The dot count steps every 500 ms and wraps after three; at 1200 ms, 1200 / 500 =
                // 2 and 2 % 3 = 2, giving "...".
                int i = (int)(l / 500L % 3L);
                if (i == 0) {
                    s = ".";
                }
                else if (i == 1) { 
                    s = "..";
                }
                else {
                    s = "...";
                }
                TextRenderer.setFontAndImage(0, 5);
                int w = getTextWidth(23);
                int x = originX + (viewWidth - w) / 2;
                TextRenderer.drawString(g, TextRenderer.strings[23] + s, x, originY + viewHeight / 3);
                // Asking for another update keeps the dots animating until the camera is ready.
                requestUpdate();
            }
            else {
                // The video overlay draws itself, so only the four bands around it are filled;
                // skipRepaint is set here and cleared by closeCamera and captureSnapshot.
                g.setClip(originX, originY, viewWidth, viewHeight);
                g.setColor(0);
                g.fillRect(originX, originY, viewWidth, videoY);
                g.fillRect(originX, originY, videoX, viewHeight);
                g.fillRect(originX + displayWidth, originY, (viewWidth - displayWidth), viewHeight);
                g.fillRect(originX, originY + displayHeight, viewWidth, viewHeight - displayHeight);
                PhotoFrameCanvas.skipRepaint = true;
            }
        }
        // The worker starts only when originX is 0, a start is pending and no release has been
        // requested.
        if (originX == 0 && startRequested && !releaseRequested) {
            startRequested = false;
            new Thread(this).start();
        }
    }

    public final void run() {
        if (PhotoFrameCanvas.isSnapshotSupported()) {
            // Only the last two arguments reach showCamera as the target size; a 240 by 300 view
            // gives 240 * 300 / 320 = 225 and 300.
            initCamera(0, originY, viewWidth * viewHeight / 320, viewHeight);
        }
        // release came while the camera was starting; closing happens here, after initCamera
        // returns. The lock keeps release from slipping between the two steps.
        synchronized (this) {
            busy = false;
            if (releaseRequested) {
                releaseRequested = false;
                closeCamera();
            }
        }
    }

    public final void handleCommand(int command) {
        switch (command) {
            default:
                break;

            // Command 6 leaves through StateManager.goBack; the camera is closed through release,
            // not here.
            case 6:
                StateManager.goBack();
                break;

            case 5:
            // Commands 5 and 7 capture; on success the camera is closed, the image is stored in
            // LoadingScreen3.loadingImage and ImageLoader is shown.
            case 7:
                if (busy) {
                    break;
                }
                if (!PhotoFrameCanvas.isSnapshotSupported()) {
                    break;
                }
                if (captureSnapshot()) {
                    closeCamera();
                    LoadingScreen3.loadingImage = capturedImage;
                    ImageLoader.show();
                }
                break;
        }
    }

    public static void show() {
        StateManager.changeState(screenId);
    }

    public final void onShow() {
        // busy is set before the worker exists, so a release arriving before run finishes is
        // deferred to run; clearing releaseRequested keeps a request from an earlier show from
        // closing this camera.
        startRequested = true;
        busy = true;
        releaseRequested = false;
    }

    /**
     * Synchronized with the block in run, so busy and releaseRequested are read and written as a
     * pair.
     */
    public final synchronized void release() {
        if (busy) {
            releaseRequested = true;
        }
        else {
            closeCamera();
        }
        capturedImage = null;
    }
    
    // Tries the known capture locators one after another.
    private static Player createCameraPlayer() {
    	// Each locator is created and realized in turn and the first that realizes is returned; a
    	// failed player is closed before the next try, and if all five fail an error is shown and
    	// null returned.
    	Player player = null;
    	try {
    		player = Manager.createPlayer("capture://image");
    		player.realize();
    		return player;
    	}
    	catch (Exception ex) { 
    		new StringBuffer().append("error: ").append(ex).toString();
    		if (player != null) player.close(); // made, but failed to realize
    	}
    	try {
    		player = Manager.createPlayer("capture://video");
    		player.realize();
    		return player;
    	}
    	catch (Exception ex) { 
    		new StringBuffer().append("error: ").append(ex).toString();
    		if (player != null) player.close(); // made, but failed to realize
    	}
    	try {
    		player = Manager.createPlayer("capture://camera");
    		player.realize();
    		return player;
    	}
    	catch (Exception ex) { 
    		new StringBuffer().append("error: ").append(ex).toString();
    		if (player != null) player.close(); // made, but failed to realize
    	}
    	try {
    		player = Manager.createPlayer("capture://audio_video");
    		player.realize();
    		return player;
    	}
    	catch (Exception ex) { 
    		new StringBuffer().append("error: ").append(ex).toString();
    		if (player != null) player.close(); // made, but failed to realize
    	}
    	try {
    		player = Manager.createPlayer("capture://devcam0");
    		player.realize();
    		return player;
    	}
    	catch (Exception ex) { 
    		if (player != null) player.close(); // made, but failed to realize
    		ErrorScreen.showError("Could not create player: " + ex);
    	}
    	return null;
    }
    
    
    /**
     * Any failure, including getting the VideoControl, is reported through ErrorScreen and leaves
     * cameraReady false, so paint keeps showing the waiting text.
     */
    private void initCamera(int w, int h, int dw, int dh) {
        try {
            player = createCameraPlayer();
            videoControl = (VideoControl)((Controllable)player).getControl("VideoControl");
            showCamera(dw, dh);
            if (player != null) {
                player.start();
            }
        }
        catch (Throwable e) {
            ErrorScreen.showError("error in initCamera: " + e);
        }
    }

    private void showCamera(int w, int h) {
        // Mode 1 is VideoControl.USE_DIRECT_VIDEO, so the video is drawn straight onto
        // PhotoFrameCanvas.instance.
        videoControl.initDisplayMode(1, PhotoFrameCanvas.instance);
        final int sourceWidth = videoControl.getSourceWidth();
        final int sourceHeight = videoControl.getSourceHeight();
        new StringBuffer().append("sourceWidth = ").append(sourceWidth).toString();
        new StringBuffer().append("sourceHeight = ").append(sourceHeight).toString();
        // With a 640 by 480 source and a 225 by 300 target: dh = 480 * 225 / 640 = 168 is below
        // 300, so dw becomes the view width 240 and dh = 180, which fits. A 480 by 640 source
        // gives dh = 300 and stays 225 by 300.
        if (sourceWidth > 0 && sourceHeight > 0) {
            // fit the source aspect ratio into the available area
            int dw = w;
            int dh = sourceHeight * dw / sourceWidth;
            if (dh < h) {
                dw = viewWidth;
                dh = sourceHeight * dw / sourceWidth;
            }
            if (dh > h) {
                dh = h;
                dw = sourceWidth * h / sourceHeight;
            }
            try {
                new StringBuffer().append("Trying to set videoControl ").append(dw).append("x").append(dh).toString();
                videoControl.setDisplaySize(dw, dh);
            }
            catch (Exception ex) {
            	// If the computed size is refused, full screen is tried before an error is shown.
            	try {
            		videoControl.setDisplayFullScreen(true);
            	}
                catch (Exception e) {
                	ErrorScreen.showError("error in showCamera: " + e);
                }
            }
        }
        else {
            try {
                videoControl.setDisplayFullScreen(true);
            }
            catch (Exception ex) {
            	ErrorScreen.showError("error in showCamera: " + ex);
            }
        }
        // The size is read back from the control, so the full-screen fallback is also reflected in
        // the margins paint fills.
        displayWidth = videoControl.getDisplayWidth();
        displayHeight = videoControl.getDisplayHeight();
        new StringBuffer().append("displayWidth = ").append(displayWidth).toString();
        new StringBuffer().append("displayHeight = ").append(displayHeight).toString();
        // Centres the overlay; a 240 wide view with a 240 by 180 display in a 300 high view gives
        // videoX 0 and videoY originY + 60.
        videoX = 0 + (viewWidth - displayWidth) / 2;
        videoY = originY + (viewHeight - displayHeight) / 2;
        try {
            videoControl.setDisplayLocation(videoX, videoY);
        }
        catch (Exception ex) {
        	new StringBuffer().append("error setting videoControl position: ").append(ex).toString();
        }
        cameraReady = true;
        videoControl.setVisible(true);
        requestUpdate();
        // Both an update and a repaint are requested so paint switches to the margin branch once
        // cameraReady is set.
        StateManager.requestRepaint();
    }

    /**
     * Each step checks for null and catches its own errors, so calling this again with nothing
     * open only resets the flags and restores normal painting.
     */
    private void closeCamera() {
        if (videoControl != null) {
            try {
                videoControl.setVisible(false);
            }
            catch (Exception e) {
            	new StringBuffer().append("Error hiding videoControl: ").append(e).toString();
            }
        }
        videoControl = null;
        cameraReady = false;
        PhotoFrameCanvas.skipRepaint = false;
        if (player != null) {
            try {
                player.close();
            }
            catch (Exception e) {
            	new StringBuffer().append("Error closing player: ").append(e).toString();
            }
        }
        player = null;
        System.gc();
    }

    /**
     * The video is hidden and the paint flags reset first; JPEG at 640 by 480 is tried, then 320
     * by 240, then the device default (null).
     */
    private boolean captureSnapshot() {
        try {
            videoControl.setVisible(false);
            cameraReady = false;
            PhotoFrameCanvas.skipRepaint = false;
            byte[] snapshot = null;
            try {
                snapshot = videoControl.getSnapshot("encoding=jpeg&width=640&height=480");
            }
            catch (Throwable ex) {
                try {
                    snapshot = videoControl.getSnapshot("encoding=jpeg&width=320&height=240");
                }
                catch (Throwable ex1) {
                    snapshot = videoControl.getSnapshot(null);
                }
            }
            // The player is closed and both references dropped before decoding, so their memory
            // can be reclaimed for the image.
            player.close();
            player = null;
            videoControl = null;
            System.gc();
            capturedImage = Image.createImage(snapshot, 0, snapshot.length);
            System.gc();
            new StringBuffer().append("capture image: ").append(capturedImage.getWidth()).append("x").append(capturedImage.getHeight()).toString();
            return true;
        }
        catch (OutOfMemoryError e) {
        	System.gc();
            ErrorScreen.showMessage(28);
            PhotoFrameCanvas.sleep(200L);
            return false;
        }
        catch (SecurityException e) {
        	ErrorScreen.showError("Please, allow camera access: " + e);
        	return false;
        }
        catch (Exception ex) {
        	ErrorScreen.showError("error in camera: " + ex);
        	return false;
        }
    }

    public final int getStateId() {
        return screenId;
    }            
    
    /**
     * Gives the class name and the assigned id, e.g. "CameraScreen (id = -2)" before init has run.
     */
    public final String toString() {
        return "" + getClass().getName() + " (id = " + screenId + ")";
    }
}
