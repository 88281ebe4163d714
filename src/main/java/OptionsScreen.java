import javax.microedition.lcdui.Graphics;

/**
 * MMS options: the recipient's phone number and the message subject, each typed in MainMIDlet's
 * text box, and a send button that hands over to SavingImageState.
 */
public final class OptionsScreen extends BaseScreen {
    private static final int ROW_NUMBER = 0;
    private static final int ROW_SUBJECT = 1;
    private static final int ROW_SEND = 2;
    private static final int ROW_COUNT = 3;

    /**
     * Stays -2 until init gives this screen the next StateManager slot.
     */
    public static int screenId = -2;

    /** Read by SendingMmsState: "mms://" + the phone number, and the subject. */
    public static String urlValue;
    public static String nameValue;

    /**
     * Static, so it survives leaving the screen; reset() sets it back to the first row.
     */
    private static int selected = 0;

    /** Row whose text box is open, or -1; onMessage stores the typed text into it. */
    private static int editedRow = -1;

    /** Typed values, kept between visits. */
    private static String number = "";
    private static String subject = "";

    /** Row tops and heights from the last paint, used for touch hit-testing. */
    private static int[] itemTops = new int[ROW_COUNT];
    private static int[] itemHeights = new int[ROW_COUNT];

    public final void init() {
        screenId = StateManager.stateCount;
        titleId = 56;
        leftSoftKey = 7;
        rightSoftKey = 10;
        applyLayout(0);
    }

    /**
     * A fresh visit starts on the first row with no box open; the typed number and subject are
     * kept.
     */
    public static void reset() {
        selected = 0;
        editedRow = -1;
        StateManager.changeState(screenId);
    }

    public final void paint(Graphics g) {
        if (updatePending) {
            updatePending = false;
            requestPaint();
        }
        if (repaintPending) {
            repaintPending = false;
            paintBackground(g);

            // A row is its label line followed by the row image, as paintRow draws it.
            int rowHeight = padding[0] + 3 + TextRenderer.images[8].getHeight();
            int buttonHeight = TextRenderer.images[6].getHeight() + 2;
            int gap = 10;
            // Centres the rows and the button vertically, but never closer than 5 to the top.
            int y = (viewHeight - (rowHeight * 2 + buttonHeight + gap * 2)) / 2;
            if (y < 5) {
                y = 5;
            }

            paintRow(g, y, TextRenderer.strings[52], number, selected == ROW_NUMBER);
            itemTops[ROW_NUMBER] = y;
            itemHeights[ROW_NUMBER] = rowHeight;
            y += rowHeight + gap;

            paintRow(g, y, TextRenderer.strings[53], subject, selected == ROW_SUBJECT);
            itemTops[ROW_SUBJECT] = y;
            itemHeights[ROW_SUBJECT] = rowHeight;
            y += rowHeight + gap;

            paintButton(g, y, TextRenderer.strings[54], selected == ROW_SEND);
            itemTops[ROW_SEND] = y;
            itemHeights[ROW_SEND] = buttonHeight;
        }
    }

    public final void handleCommand(int command) {
        switch (command) {
            case 1:
                // Adding ROW_COUNT keeps the value non-negative, so Up on the first row wraps to
                // the button.
                selected = (selected + ROW_COUNT - 1) % ROW_COUNT;
                requestUpdate();
                // Holding Up repeats the move.
                PhotoFrameCanvas.keyRepeatActive = true;
                return;
            case 2:
                // Down on the button wraps to the number row: (2 + 3 + 1) % 3 = 0.
                selected = (selected + ROW_COUNT + 1) % ROW_COUNT;
                requestUpdate();
                PhotoFrameCanvas.keyRepeatActive = true;
                return;
            // Keys 5 and 7 both act on the selected row.
            case 5:
            case 7:
                switch (selected) {
                    case ROW_NUMBER:
                        editedRow = ROW_NUMBER;
                        MainMIDlet.instance.showTextBox(TextRenderer.strings[52], number);
                        return;
                    case ROW_SUBJECT:
                        editedRow = ROW_SUBJECT;
                        MainMIDlet.instance.showTextBox(TextRenderer.strings[53], subject);
                        return;
                    case ROW_SEND:
                        send();
                        return;
                }
                return;
            case 6:
                StateManager.goBack();
                return;
        }
    }

    private static void send() {
        // Nothing is sent to a number that does not pass the check.
        if (!PhotoFrameCanvas.isPhoneNumber(number)) {
            ErrorScreen.showMessage(57);
            return;
        }
        urlValue = "mms://" + plainNumber(number);
        nameValue = subject;
        SavingImageState.show();
    }

    /** The number without the separators isPhoneNumber allows: spaces, '-', '(' and ')'. */
    private static String plainNumber(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (" -()".indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Receives the text typed in MainMIDlet's text box for the row being edited.
     */
    public final void onMessage(String text) {
        // A null text is stored as empty, so the rows never hold null.
        if (text == null) {
            text = "";
        }
        if (editedRow == ROW_NUMBER) {
            number = text;
        } else if (editedRow == ROW_SUBJECT) {
            subject = text;
        }
        // Cleared so a later message is not stored into the same row again.
        editedRow = -1;
        // The canvas was covered by the text box, so the bars are repainted too.
        StateManager.requestRepaint();
    }

    public final void onPointerRelease() {
        // A drag that ends on a row does not act.
        if (!TextRenderer.instance.isTap()) {
            return;
        }
        for (int i = 0; i < ROW_COUNT; i++) {
            // The stored tops do not include originY, so the hit test follows the screen while it
            // slides.
            if (TextRenderer.instance.pointerY >= originY + itemTops[i]
                    && TextRenderer.instance.pointerY < originY + itemTops[i] + itemHeights[i]) {
                selected = i;
                requestUpdate();
                // A touch selects the row and then acts on it, the same as key 5.
                StateManager.forwardKeyPress(5);
                return;
            }
        }
    }

    public final int getStateId() {
        return screenId;
    }

    public final String toString() {
        return "" + getClass().getName() + " (id = " + screenId + ")";
    }
}
