/*
 * Shows one fixed text, string 45, wrapped by TextRenderer and centred horizontally a third of the
 * way down the view, with only a right soft key set. Commands 5 and 6 both call
 * ActionHandler.reset; every other command is ignored.
 */
import javax.microedition.lcdui.Graphics;

public final class LabelScreen extends BaseScreen {
    public static int screenId = -2;

    /**
     * Returns the result of TextRenderer.drawLines, which paint does not use.
     */
    private static int drawLabel(Graphics g, int index, int x, int y) {
        return TextRenderer.drawLines(g, TextRenderer.strings[index], x, y);
    }

    public final void init() {
        screenId = StateManager.stateCount;
        titleId = 5;
        // -1 leaves the left soft key empty.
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
            TextRenderer.setFontAndImage(0, 5);
            drawLabel(g, 45, originX + viewWidth / 2, originY + viewHeight / 3);
        }
    }

    public static void show() {
        StateManager.changeState(screenId);
    }

    public final void handleCommand(int command) {
        switch (command) {
            default:
                break;

            // Both commands run the same reset; no screen change is made here.
            case 6:
            case 5:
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
