/*
 * Shows string 66 in a scrollable TextMenu. buildMessage must run after init, because it reads the
 * instance's view size; it wraps the text, builds the box and switches to this screen. Pointer
 * presses, drags and commands go to the box, and commands 5 and 6 then go back.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageScreen2 extends BaseScreen {
    public static int screenId = -2;
    /**
     * Set in init; buildMessage reads the view size through it.
     */
    private static MessageScreen2 instance;

    
    public static String message;

    /**
     * Null until buildMessage runs; paint and all input handlers use it.
     */
    private static TextMenu messageBox;

    public final void init() {
        screenId = StateManager.stateCount;
        instance = this;
        titleId = 63;
        leftSoftKey = -1;
        rightSoftKey = 10;
        applyLayout(0);
    }

    public final void paint(Graphics g) {
        if (updatePending) {
            updatePending = false;
            requestPaint();
        }
        if (repaintPending) {
            repaintPending = false;
            paintBackground(g);
            // The box is drawn 10 pixels in from the left edge of the view.
            messageBox.paint(g, originX + 10, originY);
        }
    }

    public static void buildMessage() {
    	message = "\u00a7" + TextRenderer.strings[66];
    	final int arrowImageWidth = TextRenderer.images[70].getWidth();
    	// Room left for text: 10 pixels each side, the arrow image width and one more pixel; a 240
    	// wide screen with an 8 pixel arrow gives 240 - 20 - 8 - 1 = 211.
    	final int maxWidth = StateManager.screenWidth - 10 - 10 - arrowImageWidth - 1;
    	TextRenderer.setFontAndImage(0, 5);
        message = TextRenderer.wrapText(message, maxWidth);
        MessageScreen2.messageBox = new TextMenu(message, instance.viewWidth - 10, instance.viewHeight);
        StateManager.changeState(screenId);
    }

    public final void onPointerPress() {
        // A drag starts from where the box is scrolled to now.
        messageBox.startDrag();
    }

    public final void onPointerDrag(int pointerX, int pointerY) {
        messageBox.onPointerDrag(pointerY);
    }

    public final void handleCommand(int command) {
        // The box sees every command first, including 5 and 6, before the screen goes back.
        messageBox.handleCommand(command);
        switch (command) {
            default:
                break;

            case 5:
            case 6:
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
