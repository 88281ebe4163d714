/*
 * Shows a scrollable text page. refreshText builds the text from string 67 with the version put in
 * place of "${0}", wraps it to the screen width minus padding and an icon width, and places it in
 * a TextMenu sized to the view before switching to this screen. paint draws that menu 10 pixels in
 * from the left, and pointer and key input are passed on to it.
 */
import javax.microedition.lcdui.Graphics;

public final class TextState extends BaseScreen {
    public static int screenId = -2;
    
    /**
     * Kept so the static refreshText can read this screen's view size; init must have run first.
     */
    private static TextState instance;
    public static String text;
    private static TextMenu menu;

    public final void init() {
        screenId = StateManager.stateCount;
        instance = this;
        this.titleId = 64;
        this.leftSoftKey = -1;
        this.rightSoftKey = 10;
        applyLayout(0);
    }

    public final void paint(Graphics g) {
        if (this.updatePending) {
            this.updatePending = false;
            requestPaint();
        }
        if (this.repaintPending) {
            this.repaintPending = false;
            paintBackground(g);
            menu.paint(g, this.originX + 10, this.originY);
        }
    }

    public static void refreshText() {
        text = "\u00a7" + TextRenderer.strings[67];
        text = PhotoFrameCanvas.replace(text, "${0}", PhotoFrameCanvas.getVersion());
        int iconW = TextRenderer.images[70].getWidth();
        // With a 240-pixel screen and a 16-pixel icon, the wrap width is 240 - 20 - 16 - 1 = 203.
        int wrapWidth = StateManager.screenWidth - 20 - iconW - 1;
        TextRenderer.setFontAndImage(0, 5);
        text = replaceIcons(text, wrapWidth);
        // A new menu is built on each call, so the text reflects the current strings and screen
        // size.
        menu = new TextMenu(text, instance.viewWidth - 10, instance.viewHeight);
        StateManager.changeState(screenId);
    }

    public final void onPointerPress() {
        menu.startDrag();
    }

    public final void onPointerDrag(int x, int y) {
        menu.onPointerDrag(y);
    }

    public final void handleCommand(int key) {
        // The menu sees every key first; keys 5 and 6 then also leave the screen.
        menu.handleCommand(key);
        switch (key) {
            case 5:
            case 6:
                StateManager.goBack();
                break;
        }
    }

    public final int getStateId() { return screenId; }

    public final String toString() {
        return "" + getClass().getName() + " (id = " + screenId + ")";
    }

    private static String replaceIcons(String text, int wrapWidth) {
        return TextRenderer.wrapText(text, wrapWidth);
    }

}
