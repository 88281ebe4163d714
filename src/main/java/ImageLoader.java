import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that scales the image in LoadingScreen3.loadingImage to fit the view on a background
 * thread and draws it centred.
 */
public final class ImageLoader extends BaseScreen implements Runnable {
    public static int screenId = -2;
    private Image image;
    private boolean loadStarted;
    private volatile boolean cancelled;

    public final void init() {
        screenId = StateManager.stateCount;
        titleId = 5;
        leftSoftKey = 13;
        rightSoftKey = 10;
        skipOnBack = true;
        applyLayout(0);
    }

    public final void run() {
        try {
            Image loadingImage = LoadingScreen3.loadingImage;
            int w = loadingImage.getWidth();
            int h = loadingImage.getHeight();
            // Back or OK pressed before the worker ran sets cancelled, so nothing is scaled for a
            // screen already left.
            if (cancelled) {
                return;
            }
            // Scale factor in percent; the longer side is fitted, e.g. a 640x480 image on a
            // 240-wide view gives 100*240/640 = 37, so 236x177.
            int scalePercent = 100;
            if (w > h) {
                // landscape
                scalePercent = 100 * viewWidth / w;
            }
            else {
                // portrait
                scalePercent = 100 * viewHeight / h;
            }
            // The other side must fit too, as for a near-square image on a view of the other shape.
            if (w * scalePercent / 100 > viewWidth) {
                scalePercent = 100 * viewWidth / w;
            }
            if (h * scalePercent / 100 > viewHeight) {
                scalePercent = 100 * viewHeight / h;
            }
            Image scaled = ImageScaler.resize(loadingImage, w * scalePercent / 100, h * scalePercent / 100);
            // A screen left while scaling keeps nothing.
            if (cancelled) {
                return;
            }
            image = scaled;
            requestUpdate();
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            ErrorScreen.showMessage(28);
            PhotoFrameCanvas.sleep(200L);
        }
        catch (Exception e) {
            ErrorScreen.showError("Error: " + e);
        }
    }

    public final void paint(Graphics g) {
        if (updatePending) {
            updatePending = false;
            requestPaint();
        }
        if (repaintPending) {
            repaintPending = false;
            paintBackground(g);
            if (image != null) {
                int x;
                int w = image.getWidth();
                int h = image.getHeight();
                x = originX + (viewWidth - w) / 2;
                g.drawImage(image, x, originY + (viewHeight - h) / 2, 0);
            }
        }
        // Start loading only once the screen sits at origin 0; loadStarted keeps later repaints
        // from starting more threads.
        if (originX == 0 && !loadStarted) {
            loadStarted = true;
            cancelled = false;
            new Thread(this).start();
        }
    }

    public static void show() {
        StateManager.changeState(screenId);
    }

    public final void onEnter(int previousIndex) {
        // Each forward entry clears loadStarted, so the next paint at origin 0 scales the image again.
        loadStarted = false;
    }

    public final void release() {
        releaseImage();
    }

    private void releaseImage() {
        image = null;
        System.gc();
    }

    public final void handleCommand(int command) {
        switch (command) {
            case 5:
            case 7:
                releaseImage();
                cancelled = true;
                FrameLoader.show();
                break;

            // Marks the load cancelled, as OK does, so a worker still at work keeps nothing.
            case 6:
                releaseImage();
                cancelled = true;
                StateManager.goBack();
                break;
        }
    }

    public final int getStateId() {
        return screenId;
    }
    
    public final String toString() {
        return "" + getClass().getName() + " (id = " + screenId + ")";
    }
}
