/*
 * Loads resources on a worker thread that the first paint starts, while each paint draws the
 * progress from step. Every loading stage calls nextStep, which raises step and asks for a
 * repaint, so the bar moves as work is done. The loading-screen images are loaded first so the bar
 * itself can be drawn. When everything is loaded, control passes to ActionHandler; any failure
 * goes to ErrorScreen instead.
 */
import javax.microedition.lcdui.Graphics;

/**
 * First screen: loads fonts, texts, images, the frame table and the saved state while the
 * progress bar fills, then opens the main menu.
 */
public final class SplashScreen extends BaseScreen implements Runnable {
    public static int screenId = -2;

    /** Images the screens draw without loading them first. */
    private static final int[] preloaded = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 56, 57, 58, 59, 60, 61,
            63, 69, 70, 71, 72, 73 };

    private int step;
    private boolean started;

    public final void init() {
        screenId = StateManager.stateCount;
    }

    public final void paint(Graphics g) {
        // Paint runs on every repaint; the started flag makes sure only the first one starts the
        // loader thread.
        PhotoFrameCanvas.drawLoadingScreen(g, step, 20);
        if (!started) {
            started = true;
            new Thread(this).start();
        }
    }

    public final void run() {
        try {
            // the loading screen's own images first, so the progress bar shows
            for (int i = 62; i <= 67; i++) {
                TextRenderer.loadImage(i);
            }
            nextStep();
            TextRenderer.initFonts(0);
            TextRenderer.initFonts(1);
            nextStep();
            TextRenderer.initFonts(2);
            nextStep();
            TextRenderer.loadTextHeader("/strings.bin");
            nextStep();
            TextRenderer.instance.loadStrings("/strings.bin");
            nextStep();
            for (int i = 0; i < preloaded.length; i++) {
                TextRenderer.loadImage(preloaded[i]);
                // There is one step per two images: the 23 entries step at i = 1, 3, ..., 21,
                // which is 11 steps, so step is 16 after the loop.
                if (i % 2 == 1) {
                    nextStep();
                }
            }
            FrameLoader.loadFrameInfo();
            nextStep();
            PhotoFrameCanvas.loadGame();
            nextStep();
            TextRenderer.smsNumber = MainMIDlet.instance.getAppProperty("SMS-Number");
            TextRenderer.smsCode = MainMIDlet.instance.getAppProperty("SMS-Code");
            TextRenderer.smsPrice = MainMIDlet.instance.getAppProperty("SMS-Price");
            // After loadGame, step is 18, so setting 19 directly shows the final bar position.
            step = 19;
            StateManager.requestRepaint();
            ActionHandler.reset();
        } catch (Throwable e) {
            // Throwable is caught, so errors such as a missing resource also reach ErrorScreen,
            // with the exception text.
            ErrorScreen.showError("Error: " + e);
        }
    }

    private void nextStep() {
        step++;
        StateManager.requestRepaint();
    }

    public final int getStateId() {
        return screenId;
    }

    public final String toString() {
        return "" + getClass().getName() + " (id = " + screenId + ")";
    }
}
