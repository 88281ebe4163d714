/*
 * Shows a waiting caption with animated dots and sends a message on a background thread once the
 * screen settles. paint() keeps requesting updates so the dots cycle. The first paint with originX
 * at 0 after onEnter starts run() on a new thread. run() checks the configured number and code,
 * sends, and polls until the sender is idle. It then either unlocks and saves the current frame
 * and opens FrameLoader, or shows message 30; with both soft keys at -1 and commands ignored, only
 * run() moves on.
 */
import javax.microedition.lcdui.Graphics;

public final class SendingScreen extends BaseScreen implements Runnable {
    public static int screenId;
    /**
     * Guards against starting the sending thread more than once; onEnter clears it each time the
     * screen is entered.
     */
    private boolean started;

    static {
        // Unused tables
        byte[] topPadding = {8, 8};
        byte[] offsets = {-3, -3};
        byte[] bottomPadding = {5, 6};
        String[] imagePaths = { "/0.png", "/1.png", "/2.png", "/3.png", "/4.png", "/5.png", "/6.png", "/7.png", "/8.png", "/9.png", "/10.png", "/11.png", "/12.png", "/13.png", "/14.png", "/15.png", "/16.png", "/17.png", "/18.png", "/19.png", "/20.png", "/21.png", "/22.png", "/23.png", "/24.png", "/25.png", "/26.png", "/27.png", "/28.png", "/29.png", "/30.png", "/31.png", "/32.png", "/33.png", "/34.png", "/35.png", "/36.png", "/37.png", "/38.png", "/39.png", "/40.png", "/41.png", "/42.png", "/43.png", "/44.png", "/45.png", "/46.png", "/47.png", "/48.png", "/49.png", "/50.png", "/51.png", "/52.png", "/53.png", "/54.png", "/55.png", "/56.png", "/57.png", "/58.png", "/59.png", "/60.png", "/61.png", "/62.png", "/63.png", "/64.png", "/65.png", "/66.png", "/67.png", "/68.png", "/69.png", "/70.png", "/71.png", "/72.png", "/73.png"};
        screenId = -2;
    }

    private static int drawText(final Graphics graphics, final String s, final int n, final int n2) {
        return TextRenderer.drawString(graphics, s, n, n2);
    }

    private static int stringWidth(final int n) {
        return TextRenderer.measureStringAt(n);
    }

    private static void setFont(final int n, final int n2) {
        TextRenderer.setFontAndImage(n, n2);
    }

    public final void init() {
        screenId = StateManager.stateCount;
        this.titleId = 5;
        this.leftSoftKey = -1;
        this.rightSoftKey = -1;
        this.skipOnBack = true;
        this.applyLayout(0);
    }

    public static void show() {
        StateManager.changeState(SendingScreen.screenId);
    }

    public final void run() {
        try {
            final String smsNumber = TextRenderer.smsNumber;
            final String smsCode = TextRenderer.smsCode;
            // A null or empty number or code stops here with an error screen, and nothing is sent.
            if (smsNumber == null || "".equals(smsNumber)) {
                ErrorScreen.showError("Error. Please specify \"SMS-Number\" parameter.");
            }
            else if (smsCode == null || "".equals(smsCode)) {
                ErrorScreen.showError("Error. Please specify \"SMS-Code\" parameter.");
            }
            else {
                SmsSender.send(smsNumber, smsCode);
                // Polls every 100 ms until SmsSender is no longer busy, then reads its result.
                while (SmsSender.busy) {
                    PhotoFrameCanvas.sleep(100L);
                }
                // Result 0 counts as success; the current frame is unlocked before saveGame is
                // called.
                if (SmsSender.result == 0) {
                    FrameLoader.instance.unlockCurrentFrame();
                    PhotoFrameCanvas.saveGame();
                    FrameLoader.show();
                }
                else {
                    ErrorScreen.showMessage(30);
                }
            }
        }
        catch (Exception ex) {
            ErrorScreen.showError(TextRenderer.strings[30]);
        }
    }

    public final void onEnter(final int previousIndex) {
        this.started = false;
    }

    public final void paint(final Graphics graphics) {
        if (this.updatePending) {
            this.updatePending = false;
            this.requestPaint();
        }
        if (this.repaintPending) {
            this.repaintPending = false;
            this.paintBackground(graphics);
            // Animated dots, one more every 500 ms
            final int phase;
            // The phase is whole 500 ms periods mod 3; e.g. 1700 ms gives 3 % 3 = 0 and ".", and
            // 2200 ms gives 4 % 3 = 1 and "..".
            final String s = ((phase = (int)(System.currentTimeMillis() / 500L % 3L)) == 0) ? "." : ((phase == 1) ? ".." : "...");
            setFont(0, 5);
            // Centring measures index 18 without the dots, so x stays fixed as the dots grow.
            final int textWidth = stringWidth(18);
            drawText(graphics, new StringBuffer().append(TextRenderer.strings[18]).append(s).toString(), this.originX + (this.viewWidth - textWidth) / 2, this.originY + this.viewHeight / 3);
            // Asks for another update so paint runs again and the dots advance.
            this.requestUpdate();
        }
        // Start sending once the screen has fully slid in
        if (this.originX == 0 && !this.started) {
            // Set before the thread starts so that later paints, which run this check each time,
            // don't launch a second thread.
            this.started = true;
            new Thread(this).start();
        }
    }

    public final void handleCommand(final int n) {
    }

    public final int getStateId() {
        return SendingScreen.screenId;
    }

    public final String toString() {
        return new StringBuffer().append("").append(this.getClass().getName()).append(" (id = ").append(SendingScreen.screenId).append(")").toString();
    }
}
