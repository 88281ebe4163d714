/*
 * Shows an animated waiting message while a worker thread halves the image left in
 * SaveScreen.sourceImage, encodes it, and hands the bytes to SendingMmsState through the static
 * encodedImage. Entering resets the start flag; the first paint with originX at 0 starts the
 * worker once, and the worker switches the message text before it begins.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SavingImageState extends BaseScreen implements Runnable {
    public static int screenId = -2;

    private boolean started;
    private boolean cancelled;
    private int titleIndex;
    
    public static byte[] encodedImage;
    public static Image sourceImage;
    
	public final void init() {
        // The id is the manager's state count when init runs; it stays -2 until then.
        screenId = StateManager.stateCount;
        titleId = 5;
        leftSoftKey = -1;        
        rightSoftKey = 10;
        skipOnBack = true;
        applyLayout(0);
    }
    
    public static void show() {
		StateManager.changeState(screenId);
	}
	
	public final void run() {
		try {
			titleIndex = 21;
			// scale image by half
			sourceImage = SaveScreen.sourceImage;
			// Halving both sides quarters the pixels to encode; 640 by 480, for example, becomes
			// 320 by 240.
			sourceImage = ImageScaler.resize(sourceImage, sourceImage.getWidth() / 2, sourceImage.getHeight() / 2);
			// free the original before encoding
			SaveScreen.sourceImage = null;
			System.gc();
            // encode
            ImageEncoder encoder = new ImageEncoder();
			encodedImage = encoder.encode(sourceImage, 50);
			// Cancellation is only seen after encoding finishes; the bytes stay in encodedImage
			// and the screen does not move on.
			if (cancelled) return;
			sourceImage = null;
			System.gc();
            SendingMmsState.show();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			ErrorScreen.showMessage(28);
			PhotoFrameCanvas.sleep(200);
		} catch (Exception e) {
			ErrorScreen.showError(TextRenderer.strings[25] + ": " + e);
		}
	}
	
	/**
	 * Called on each forward change to this screen, not on keys: sets the title and lets the next
	 * paint start the work.
	 */
	public final void onEnter(int previousIndex) {
        started = false;
        titleIndex = 20;
    }

    public final void paint(Graphics g) {
		if (updatePending) {
			updatePending = false;
			requestPaint();
		}
		if (repaintPending) {
			repaintPending = false;
            paintBackground(g);
			// show loading message
            int dots = (int)(System.currentTimeMillis() / 500 % 3);
            String dotText = dots == 0 ? "." : dots == 1 ? ".." : "...";
            TextRenderer.setFontAndImage(0, 5);
            int textWidth = TextRenderer.measureStringAt(titleIndex);
            int textX = originX + (viewWidth - textWidth) / 2;        
            TextRenderer.drawString(g, TextRenderer.strings[titleIndex] + dotText, textX, originY + viewHeight / 3);
            requestUpdate();
        }
        // The worker starts once per entry, because started is cleared only in onEnter.
        if (originX == 0) {
            if (!started) {
                started = true;
                cancelled = false;
                new Thread(this).start();
            }
        }
    }

	public final void handleCommand(int command) {
        switch (command) {
            case 6:
                // Command 6 only flags the worker; it keeps running until encoding ends.
                cancelled = true;
                ActionHandler.reset();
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
