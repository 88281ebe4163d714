import javax.microedition.lcdui.Graphics;

/**
 * Screen showing an error or message text centred a third of the way down, under the title
 * "Error" (string 25). Select or back returns to the screen shown before.
 */
public final class ErrorScreen extends BaseScreen {
    public static int screenId = -2;

    /** Text as given; set from any thread. */
    private static String message;

    public final void init() {
        // The id is whatever StateManager.stateCount holds when init runs; until then it stays -2,
        // and showError passes that value to changeState.
        screenId = StateManager.stateCount;
        titleId = 25;
        leftSoftKey = -1;
        rightSoftKey = 10;
        // Going back never lands on this screen.
        skipOnBack = true;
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
            TextRenderer.setFontAndImage(0, 5);
            // Wrapped here, on the paint thread, so a worker thread never changes the current font.
            TextRenderer.drawLines(g, TextRenderer.wrapText(message, viewWidth - 20), originX + viewWidth / 2,
                    originY + viewHeight / 3);
        }
    }

    /** Shows string textIndex. */
    public static void showMessage(int textIndex) {
        showError(TextRenderer.strings[textIndex]);
    }

    /** Shows the text; callable from any thread. */
    public static void showError(String text) {
        // The text is stored before the state change so the first paint after it already has the
        // new message.
        message = text;
        StateManager.changeState(screenId);
        // If this screen was already shown, changeState did nothing; the new text still shows.
        StateManager.requestRepaint();
    }

    public final void handleCommand(int command) {
        switch (command) {
            // Commands 5, 6 and 7 all return to the previous screen; any other command is ignored.
            case 5:
            case 6:
            case 7:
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
