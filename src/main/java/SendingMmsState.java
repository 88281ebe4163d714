/*
 * Sends the bytes encoded by SavingImageState through MmsSender, using the address and name from
 * OptionsScreen, while an animated waiting message is painted. Entering clears the start flag, and
 * the first paint with originX at 0 starts the send thread. That thread waits for the sender, then
 * opens LoadingScreen on a result of 0 and shows an error message otherwise.
 */
import javax.microedition.lcdui.Graphics;

public final class SendingMmsState extends BaseScreen implements Runnable {    
    public static int screenId = -2;
    private boolean started;
    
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
			MmsSender.send(OptionsScreen.urlValue, OptionsScreen.nameValue, SavingImageState.encodedImage);
			// wait until the sender has finished
			while (MmsSender.sending) {
				PhotoFrameCanvas.sleep(100);
			}
			if (MmsSender.result == 0) {
                LoadingScreen.show();
			} else {
				ErrorScreen.showMessage(30); 
			}
		} catch (Exception e) {
			ErrorScreen.showError(TextRenderer.strings[30]); 
		}
	}

	/**
	 * Called on each forward change to this screen, not on keys: clears started, so the next paint
	 * on screen starts the send thread.
	 */
	public final void onEnter(int previousIndex) {
        started = false;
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
            int textWidth = TextRenderer.measureStringAt(18);
            int textX = originX + (viewWidth - textWidth) / 2;        
            TextRenderer.drawString(g, TextRenderer.strings[18] + dotText, textX, originY + viewHeight / 3);
            requestUpdate();
        }
		// The send thread starts once per entry, when originX is 0.
		if (originX == 0) {
			if (!started) {
				started = true;
                new Thread(this).start();
			}
		}
    }
	
	public final void handleCommand(int command) {
        switch (command) {
            case 6:
                // Command 6 resets the action handler but leaves the send thread running.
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
