/*
 * Shows a composed notice and hands off to the sending screen. show() builds message from string
 * 68, appends a '§' character and a filled-in string 69 when a price is set, wraps the text and
 * switches to this state. paint() draws the wrapped text a third of the way down the view.
 * Commands 5 and 7 open SendingScreen and 6 goes back; show() reaches the real state id only after
 * init() has run.
 */
import javax.microedition.lcdui.Graphics;

public final class CodeScreen extends BaseScreen {
    public static int screenId;
    public static String message;

    static {
        // Unused tables
        byte[] topPadding = {8, 8};
        byte[] offsets = {-3, -3};
        byte[] bottomPadding = {5, 6};
        String[] imagePaths = { "/0.png", "/1.png", "/2.png", "/3.png", "/4.png", "/5.png", "/6.png", "/7.png", "/8.png", "/9.png", "/10.png", "/11.png", "/12.png", "/13.png", "/14.png", "/15.png", "/16.png", "/17.png", "/18.png", "/19.png", "/20.png", "/21.png", "/22.png", "/23.png", "/24.png", "/25.png", "/26.png", "/27.png", "/28.png", "/29.png", "/30.png", "/31.png", "/32.png", "/33.png", "/34.png", "/35.png", "/36.png", "/37.png", "/38.png", "/39.png", "/40.png", "/41.png", "/42.png", "/43.png", "/44.png", "/45.png", "/46.png", "/47.png", "/48.png", "/49.png", "/50.png", "/51.png", "/52.png", "/53.png", "/54.png", "/55.png", "/56.png", "/57.png", "/58.png", "/59.png", "/60.png", "/61.png", "/62.png", "/63.png", "/64.png", "/65.png", "/66.png", "/67.png", "/68.png", "/69.png", "/70.png", "/71.png", "/72.png", "/73.png"};
        // Placeholder id until init copies StateManager.stateCount; a show() call before init
        // passes -2 to changeState.
        screenId = -2;
    }

    private static int drawText(final Graphics g, final String s, final int x, final int y) {
        return TextRenderer.drawLines(g, s, x, y);
    }

    private static String fitToWidth(final String s, final int n) {
        return TextRenderer.wrapText(s, n);
    }

    private static void setFont(final int n, final int n2) {
        TextRenderer.setFontAndImage(n, n2);
    }

    public final void init() {
        // The state count at init becomes this screen's id, read by both show() and getStateId().
        screenId = StateManager.stateCount;
        this.titleId = 5;
        this.leftSoftKey = 13;
        this.rightSoftKey = 10;
        this.skipOnBack = true;
        this.applyLayout(0);
    }

    public final void paint(final Graphics graphics) {
        if (this.updatePending) {
            this.updatePending = false;
            this.requestPaint();
        }
        if (this.repaintPending) {
            this.repaintPending = false;
            this.paintBackground(graphics);
            CodeScreen.setFont(0, 5);
            // Anchors the text at the view's horizontal midpoint and a third of its height, e.g.
            // viewHeight 300 gives y = originY + 100.
            drawText(graphics, CodeScreen.message, this.originX + this.viewWidth / 2, this.originY + this.viewHeight * 1 / 3);
        }
    }

    public static void show() {
        CodeScreen.message = TextRenderer.strings[68];
        final String price;
        // The second part is appended only when smsPrice is non-null and non-empty.
        if ((price = TextRenderer.smsPrice) != null && !"".equals(price)) {
            final String replaced = PhotoFrameCanvas.replace(TextRenderer.strings[69], "${0}", price);
            final String text;
            // ${1} gets strings[70] only when the price contains a hyphen; otherwise the
            // placeholder is erased.
            if (price.indexOf("-") != -1) {
                text = PhotoFrameCanvas.replace(replaced, "${1}", TextRenderer.strings[70]);
            } else {
                text = PhotoFrameCanvas.replace(replaced, "${1}", "");
            }
            final StringBuffer sb = new StringBuffer();
            // Character 167 is '§', the same character MessageScreen puts before its text; e.g.
            // price "3-5" yields string 68, '§', then string 69 with "3-5" and string 70 inserted.
            CodeScreen.message = sb.append(CodeScreen.message).append((char)167).append(text).toString();
        }
        // Leaves a 10-pixel margin on each side, e.g. screenWidth 240 gives a wrap width of 220.
        final int n = PhotoFrameCanvas.screenWidth - 20;
        // Font 0,5 is selected before wrapping, the same one paint selects before drawing the
        // wrapped text.
        CodeScreen.setFont(0, 5);
        CodeScreen.message = fitToWidth(CodeScreen.message, n);
        StateManager.changeState(CodeScreen.screenId);
    }

    public final void handleCommand(final int n) {
        switch (n) {
            case 5:
            // Commands 5 and 7 both start sending; any command other than 5, 6 or 7 is ignored.
            case 7: {
                SendingScreen.show();
                return;
            }
            case 6: {
                StateManager.goBack();
                break;
            }
        }
    }

    public final int getStateId() {
        return CodeScreen.screenId;
    }

    public final String toString() {
        return new StringBuffer().append("").append(this.getClass().getName()).append(" (id = ").append(CodeScreen.screenId).append(")").toString();
    }
}
