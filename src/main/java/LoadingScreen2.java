import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Shows "Sending" with animated dots while a worker thread pushes the saved JPEG to the chosen
 * device's OBEX Object Push service.
 */
public final class LoadingScreen2 extends BaseScreen implements Runnable {
    /**
     * Stays -2 until init gives this screen the next StateManager slot.
     */
    public static int screenId = -2;

    /** OBEX service URL found by BluetoothScreen. */
    private static String serviceUrl;

    private boolean started;
    private boolean cancelled;

    public final void init() {
        screenId = StateManager.stateCount;
        titleId = 5;
        leftSoftKey = -1;
        rightSoftKey = 10;
        skipOnBack = true;
        applyLayout(0);
    }

    /**
     * Keeps the service URL and shows this screen; the push starts once it has slid in.
     */
    public static void show(String url) {
        serviceUrl = url;
        StateManager.changeState(screenId);
    }

    public final void run() {
        ClientSession session = null;
        Operation operation = null;
        OutputStream out = null;
        boolean sent = false;
        try {
            // A null savedData fails at data.length below and ends as a failed send, not a crash.
            byte[] data = SaveScreen.savedData;
            session = (ClientSession) Connector.open(serviceUrl);
            HeaderSet reply = session.connect(null);
            // A reply other than OK, or Back pressed while connecting, skips the push, so sent
            // stays false.
            if (reply.getResponseCode() == ResponseCodes.OBEX_HTTP_OK && !cancelled) {
                HeaderSet headers = session.createHeaderSet();
                headers.setHeader(HeaderSet.NAME, SaveScreen.fileName);
                headers.setHeader(HeaderSet.TYPE, "image/jpeg");
                headers.setHeader(HeaderSet.LENGTH, new Long(data.length));
                operation = session.put(headers);
                out = operation.openOutputStream();
                out.write(data);
                out.close();
                // Cleared after closing so the finally block does not close it a second time.
                out = null;
                // The final response comes once the stream is closed.
                sent = operation.getResponseCode() == ResponseCodes.OBEX_HTTP_OK;
                operation.close();
                operation = null;
                // A failed disconnect is ignored because sent is already decided.
                try {
                    session.disconnect(null);
                } catch (Exception e) {
                    // the object is already delivered
                }
            }
        } catch (Throwable e) {
            // Any error, even one thrown after the object went out, is reported as a failed send.
            sent = false;
        } finally {
            // Each close has its own try, so one failing close still lets the rest run.
            try {
                if (out != null) out.close();
            } catch (Exception e) { }
            try {
                if (operation != null) operation.close();
            } catch (Exception e) { }
            try {
                if (session != null) session.close();
            } catch (Exception e) { }
        }
        // After Back nothing is shown, since the user has already left this screen.
        if (cancelled) {
            return;
        }
        if (sent) {
            LabelScreen.show();
        } else {
            ErrorScreen.showMessage(30);
        }
    }

    /**
     * Called on each forward entry: the next paint at origin 0 starts a new push.
     */
    public final void onEnter(int previousIndex) {
        // Without this reset, a second visit would never start a new push.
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
            // show sending message
            int dots = (int)(System.currentTimeMillis() / 500 % 3);
            String dotText = dots == 0 ? "." : dots == 1 ? ".." : "...";
            TextRenderer.setFontAndImage(0, 5);
            int textWidth = TextRenderer.measureStringAt(18);
            int textX = originX + (viewWidth - textWidth) / 2;
            TextRenderer.drawString(g, TextRenderer.strings[18] + dotText, textX, originY + viewHeight / 3);
            // Asks for the next frame so the dots keep moving while the push runs.
            requestUpdate();
        }
        // The push starts only once the screen has come to rest at x 0, and only once per
        // started flag.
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
                // The worker thread is not stopped; it runs to its end and its result is dropped.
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
