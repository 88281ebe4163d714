/*
 * Runs a single canvas whose background thread drives the app: run() polls the pause and resume
 * flags, advances the frame clock, drains the key queue filled by keyPressed and keyReleased,
 * turns the pointer callbacks into press, release, hold and drag calls on the TextRenderer, ticks
 * it and asks for a repaint. paint() draws either the renderer or a tiled loading screen, then a
 * timed message box on top. All state is held in static fields, and the constructor sets instance,
 * so one canvas is assumed and it must be built before the static helpers that read its size.
 * saveGame and loadGame store a version int followed by the renderer state in a record store,
 * serialized on saveLock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game engine: main game canvas, rendering, input, persistent storage.
 */
public final class PhotoFrameCanvas extends Canvas implements Runnable {
    /**
     * Sum of the clamped frame deltas in milliseconds, advanced once per loop pass by
     * updateFrameTime.
     */
    public static long elapsedTime = 0L;
    public static int frameDelta;
    public static long lastFrameTime;
    public static long currentTime;

    /**
     * A messageStartTime of 0 means no message, and drawMessage shows message for 1700 ms from
     * that start time.
     */
    public static boolean messageFlag = false;
    public static int maxLines = 3;
    public static int invalidCoord = -99999;
    public static String message = "";
    public static long messageStartTime;
    public static boolean messageVisible;

    public static int[] slotIndexes = new int[16];
    public static String[] slotNames = new String[16];
    public static int[] slotValues = new int[512];

    /**
     * Id handed out when writeRecord is called with -1, so new records get ids 4, 5, 6 and so on.
     */
    public static int nextRecordId = 4;

    /**
     * Cached answer of isFileApiSupported: -1 not yet checked, 1 supported, 0 not supported.
     */
    public static int fileApiState = -1;
    private static int snapshotState = -1;

    /**
     * pressX and pressY keep where the press began, while dragX and dragY keep the position from
     * which the last drag delta was reported.
     */
    public static int pointerX;
    public static int pointerY;
    public static int pressX;
    public static int pressY;
    public static int dragX;
    public static int dragY;
    public static boolean pointerDown;
    public static long lastPointerTime;
    /**
     * Set by the UI-thread pointer callbacks and cleared by the loop thread when it dispatches the
     * event.
     */
    private static boolean pressPending;
    private static boolean releasePending;

    public static MainMIDlet midlet;
    public static int screenWidth;
    public static int screenHeight;
    public static PhotoFrameCanvas instance;
    public static TextRenderer renderer;

    public static boolean needsRedraw;
    /**
     * Held flag per mapped key code; mapKeyCode returns 0 to 21 and the constructor sizes this at
     * 24.
     */
    public static boolean[] keyStates;
    public static boolean keyRepeatActive;
    public static long keyPressTime;
    public static long lastRepeatTime;

    public static int frameCount = 0;
    public static boolean suspended = false;

    /**
     * The request flags are raised from the UI side and consumed by run(), which alone flips
     * paused.
     */
    private static boolean paused;
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    private static boolean exiting;

    public static Object saveLock = new Object();

    public static boolean skipRepaint;
    public static boolean clearBackground = false;
    /**
     * painting and updating keep paint() and the loop thread's renderer tick from overlapping.
     */
    public static boolean painting = false;
    public static boolean updating = false;
    private int paintCounter = 0;
    private long lastFpsTime = 0;
    /**
     * Recomputed every 15 paints as 15000 divided by the milliseconds those paints took.
     */
    public static int fps = 20;
    /**
     * Ring buffer of 16 mapped key events; a set top bit marks a release.
     */
    public static int[] keyQueue = new int[16];
    public static int queueHead;
    public static int queueSize;
    /**
     * The renderer is created only while this is 0, and it is drawn as the progress step on the
     * loading screen.
     */
    public static int loadStep = 0;
    public static int imageWidth = 32;
    public static int imageHeight = 32;

    static {
        byte first[] = new byte[2];
        first[0] = 8;
        first[1] = 8;
        byte second[] = new byte[2];
        second[0] = -3;
        second[1] = -3;
        byte third[] = new byte[2];
        third[0] = 5;
        third[1] = 6;
        new Object();
        new Object();
        new Object();
    }

    /**
     * An interruption ends the sleep early and is otherwise ignored.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) { }
    }

    private static void updateFrameTime() {
        currentTime = System.currentTimeMillis();
        // The delta is capped at 200 ms so that a long stall, such as one after a pause, advances
        // elapsedTime by at most 200 ms in a frame. The first frame, from lastFrameTime 0, or a
        // stall long enough to overflow the int cast counts as such a stall too.
        int delta = (int) (currentTime - lastFrameTime);
        lastFrameTime = currentTime;
        // clamp to 200ms max to avoid huge jumps
        if (delta > 200 || delta < 0) delta = 200;
        frameDelta = delta;
        elapsedTime += frameDelta;
    }

    /**
     * The box is sized from the text, with 4 px of padding: for lineHeight 10, lineSpacing 2 and 3
     * lines, height = 8 + 10 + 12 * 2 - 1 = 41. Once the message has expired, repaintScreen is
     * called once if the box was shown, so that it is cleared.
     */
    private static void drawMessage(Graphics g) {
        if (currentTime - messageStartTime >= 1700 || messageStartTime == 0) {
            if (messageVisible) TextRenderer.repaintScreen();
            messageVisible = false;
            return;
        }
        TextRenderer.setFontAndImage(0, 5);
        int lines = TextRenderer.countLines(message);
        int width = TextRenderer.measureText(message) + 8;
        int height = 8 + TextRenderer.lineHeight[0]
                + (TextRenderer.lineHeight[0] + TextRenderer.lineSpacing[0]) * (lines - 1) - 1;
        g.setClip(10, 10, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(10, 10, width, height);
        g.setColor(0x3079C6);
        g.drawRect(10, 10, width - 1, height - 1);
        TextRenderer.drawString(g, message, 10 + 4, 10 + 4);
        // The full clip is restored so that later drawing is not confined to the box.
        g.setClip(0, 0, screenWidth, screenHeight);
        messageVisible = true;
    }

    /**
     * Called after exceptions in the loop and in paint; it reads slotValues through slotIndexes,
     * so each of the 16 index entries must be below 512.
     */
    private static void logSlots() {
        for (int i = 0; i < 16; ++i) {
            String s1 = new StringBuffer().append("     ").append(i).append(": ").append(slotNames[i])
                    .append(" (").append(slotValues[slotIndexes[i]]).append(")").toString();
        }
    }

    /**
     * Each logical record lives in its own store named baseName plus recordId, with the data as
     * record 1. Null comes back when the store does not exist or cannot be read. The method is
     * class-synchronized together with writeRecord.
     */
    private static synchronized byte[] readRecord(String baseName, int recordId) {
        RecordStore store = null;
        byte[] data = null;
        String fullName = new StringBuffer().append(baseName).append(recordId).toString();
        try {
            store = RecordStore.openRecordStore(fullName, false);
            data = store.getRecord(1);
        } catch (RecordStoreException e) {
            new StringBuffer().append("RecordStoreException (1) in getRecord: ").append(e).toString();
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e) {
                new StringBuffer().append("RecordStoreException (2) in getRecord: ").append(e).toString();
            }
        }
        return data;
    }

    private static synchronized int writeRecord(String storeName, int recordId, byte[] data, int length) {
        RecordStore store = null;
        // -1 asks for a new id from nextRecordId; any other value overwrites that id's store.
        int actualId = recordId == -1 ? nextRecordId++ : recordId;
        if (recordId == -1) {
            new StringBuffer().append("new record: iRecord = ").append(actualId).toString();
        }
        String fullName = new StringBuffer().append(storeName).append(actualId).toString();
        try {
            // The store is deleted first so the rewrite starts empty; the exception for a missing
            // store is ignored.
            RecordStore.deleteRecordStore(fullName);
        } catch (Exception ex) { }
        try {
            store = RecordStore.openRecordStore(fullName, true);
            try {
                // In a freshly created store there is no record 1, so setRecord throws and
                // addRecord creates it; it gets id 1 because it is the store's first record.
                store.setRecord(1, data, 0, length);
            } catch (InvalidRecordIDException ex) {
                new StringBuffer().append("*** exception: adding record: ").append(ex).toString();
                store.addRecord(data, 0, length);
            }
        } catch (RecordStoreException e) {
            new StringBuffer().append("RecordStoreException (1) in saveRecord: ").append(e).toString();
            actualId = -1;
        } catch (Exception e) {
            new StringBuffer().append("Exception in saveRecord: ").append(e).toString();
            actualId = -1;
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e) {
                new StringBuffer().append("RecordStoreException (2) in saveRecord: ").append(e).toString();
            }
        }
        // A failed write returns -1 in place of the id.
        return actualId;
    }

    private static int writeRecord(String storeName, int recordId, byte[] data) {
        return writeRecord(storeName, recordId, data, data.length);
    }

    /**
     * Errors while closing are swallowed so that a close in a finally block cannot mask the
     * outcome.
     */
    public static final void closeStream(InputStream is) {
        try {
            if (is != null) is.close();
        } catch (Exception e) { }
    }

    private static void closeStream(OutputStream os) {
        try {
            if (os != null) os.close();
        } catch (Exception e) { }
    }

    /**
     * Shifts ASCII capitals 65 to 90 and Cyrillic capitals 1040 to 1071 down to lower case by
     * adding 32; for example 'Q' (81) becomes 'q' (113). Every other char is returned unchanged.
     */
    public static int toLowerChar(int ch) {
        if (ch >= 65 && ch <= 90) return ch + 32;
        if (ch >= 1040 && ch <= 1071) return ch + 32;
        return ch;
    }

    /**
     * Replaces every non-overlapping occurrence from left to right, e.g. replace("a-b-c", "-",
     * "+") gives "a+b+c"; text with no match is copied whole.
     */
    public static String replace(String text, String find, String repl) {
        StringBuffer sb = new StringBuffer();
        int startPos = 0;
        int foundPos = text.indexOf(find);
        int findLen = find.length();
        while (foundPos != -1) {
            sb.append(text.substring(startPos, foundPos)).append(repl);
            startPos = foundPos + findLen;
            foundPos = text.indexOf(find, startPos);
        }
        sb.append(text.substring(startPos, text.length()));
        return sb.toString();
    }

    /**
     * Digits, spaces, '-', '(', ')' and 'P' or 'p' are allowed, and '+' only as the first char.
     * Any other letter, Cyrillic char or symbol counts as bad, and more than 3 digits are needed.
     * So "+7 (812) 555" passes, while "123" and "12a4" fail.
     */
    public static boolean isPhoneNumber(String s) {
        if (s == null) return false;
        int digits = 0;
        int bad = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                ++digits;
            } else if (c != ' ' && c != '-' && c != '(' && c != ')' && c != 'P' && c != 'p') {
                if (c == '+') {
                    if (i != 0) ++bad;
                } else {
                    ++bad;
                }
            }
            if (c >= 'A' && c <= 'Z' && c != 'P') ++bad;
            if (c >= 'a' && c <= 'z' && c != 'p') ++bad;
            if (c >= 0x410 && c <= 0x451) ++bad;
        }
        if (bad != 0) return false;
        return digits > 3;
    }

    /**
     * Both the FileConnection version and the photo directory property must be non-empty; the
     * result is cached after the first call.
     */
    public static boolean isFileApiSupported() {
        if (fileApiState == -1) {
            boolean supported = true;
            String fcVersion = System.getProperty("microedition.io.file.FileConnection.version");
            if (fcVersion == null || fcVersion.length() <= 0) supported = false;
            String photoDir = System.getProperty("fileconn.dir.photos");
            if (photoDir == null || photoDir.length() == 0) supported = false;
            fileApiState = supported ? 1 : 0;
        }
        return fileApiState == 1;
    }

    /**
     * Snapshots count as supported when the encodings property is non-empty; the result is cached
     * after the first call.
     */
    public static boolean isSnapshotSupported() {
        if (snapshotState == -1) {
            String encodings = System.getProperty("video.snapshot.encodings");
            boolean supported = encodings != null && encodings.length() > 0;
            snapshotState = supported ? 1 : 0;
        }
        return snapshotState == 1;
    }

    /**
     * Runs on the UI thread and only records the press; the loop thread dispatches it in
     * processInput.
     */
    public final void pointerPressed(int x, int y) {
        pointerX = pressX = dragX = x;
        pointerY = pressY = dragY = y;
        pointerDown = true;
        lastPointerTime = System.currentTimeMillis();
        pressPending = true;
    }

    /**
     * The release coordinates are not stored, so handlers see the last position reported by a
     * press or drag.
     */
    public final void pointerReleased(int x, int y) {
        pointerDown = false;
        releasePending = true;
    }

    /**
     * Refreshing lastPointerTime keeps processInput's 1000 ms watchdog from forcing a release
     * during a drag.
     */
    public final void pointerDragged(int x, int y) {
        lastPointerTime = System.currentTimeMillis();
        pointerX = x;
        pointerY = y;
    }

    /**
     * Each of these dispatchers copies the current and press positions into the renderer before
     * calling it, so the handlers read fresh coordinates.
     */
    private static void handlePress() {
        pressPending = false;
        if (renderer != null) {
            renderer.pointerX = pointerX;
            renderer.pointerY = pointerY;
            renderer.lastX = pressX;
            renderer.lastY = pressY;
            renderer.onPointerPress();
        }
    }

    private static void handleRelease() {
        releasePending = false;
        if (renderer != null) {
            renderer.pointerX = pointerX;
            renderer.pointerY = pointerY;
            renderer.lastX = pressX;
            renderer.lastY = pressY;
            renderer.onPointerRelease();
        }
    }

    private static void handleDrag(int dx, int dy) {
        if (renderer != null) {
            renderer.pointerX = pointerX;
            renderer.pointerY = pointerY;
            renderer.lastX = pressX;
            renderer.lastY = pressY;
            renderer.onPointerDrag(dx, dy);
        }
    }

    /**
     * Called on every loop pass while the pointer is down, not once per press.
     */
    private static void handleHold() {
        if (renderer != null) {
            renderer.pointerX = pointerX;
            renderer.pointerY = pointerY;
            renderer.lastX = pressX;
            renderer.lastY = pressY;
            renderer.onPointerTap();
        }
    }

    private void processInput() {
        // A pointer left down for over 1000 ms with no press or drag is moved to -10000 and
        // released synthetically.
        if (pointerDown && lastPointerTime != 0 && System.currentTimeMillis() - lastPointerTime > 1000L) {
            pointerX = -10000;
            pointerY = -10000;
            pointerReleased(0, 0);
        }
        // The press is dispatched before the release so that a tap completed within one frame
        // delivers both, in order.
        if (pressPending) handlePress();
        if (releasePending) handleRelease();
        if (pointerDown) {
            handleHold();
            if (pointerX != dragX || pointerY != dragY) {
                // The delta is taken from the last reported drag position, e.g. dragX 50 and
                // pointerX 58 give dx 8, and then the base moves forward.
                handleDrag(pointerX - dragX, pointerY - dragY);
                dragX = pointerX;
                dragY = pointerY;
            }
        }
    }

    public PhotoFrameCanvas(MainMIDlet midlet, Display display) {
        PhotoFrameCanvas.midlet = midlet;
        // instance must be set before the size getters, which read it.
        instance = this;
        setFullScreenMode(true);
        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();
        keyStates = new boolean[24];
    }

    public final void startThread() {
        repaint();
        new Thread(this).start();
    }

    /**
     * suspended makes each loop pass sleep an extra 30 ms, whatever the pause state.
     */
    public static void requestResume() {
        resumeRequested = true;
        suspended = false;
    }

    public static void requestPause() {
        pauseRequested = true;
        suspended = true;
    }

    public final void hideNotify() {
        requestPause();
    }

    public final void showNotify() {
        setFullScreenMode(true);
        requestResume();
    }

    private static void pauseGame() throws IOException {
        // Clearing the keys keeps presses made before the pause from being replayed later.
        clearKeys();
        pauseRequested = false;
        if (!paused) paused = true;
    }

    private static void resumeGame() throws IOException {
        clearKeys();
        resumeRequested = false;
        if (paused) {
            paused = false;
            // The renderer is repainted only on a real transition out of pause.
            if (TextRenderer.instance != null) TextRenderer.instance.repaint();
        }
    }

    public final void run() {
        while (!exiting) {
            if (suspended) sleep(30L);
            // While paused with nothing requested, the thread only idles.
            if (paused && !resumeRequested && !pauseRequested) {
                sleep(30L);
            } else {
                // A canvas that is no longer shown is paused even when hideNotify was not
                // delivered.
                if (!paused && !isShown()) requestPause();
                try {
                    if (pauseRequested) {
                        pauseGame();
                        // A pause pass skips the frame work and goes straight to the next
                        // iteration.
                        continue;
                    } else {
                        if (resumeRequested) resumeGame();
                        // Order per frame: clock, queued keys, pointer, then the renderer tick, so
                        // the tick sees this frame's input.
                        updateFrameTime();
                        processKeys();
                        processInput();
                        updateGame();
                        ++frameCount;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logSlots();
                }
                sleep(30L);
                Thread.yield();
            }
        }
    }

    public final void paint(Graphics g) {
        // A width change is also caught here, for devices that repaint before sizeChanged arrives.
        if (screenWidth != getWidth()) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            if (TextRenderer.instance != null) TextRenderer.refresh();
        }
        if (clearBackground) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xC88096);
            g.fillRect(0, 0, screenWidth, screenHeight);
            clearBackground = false;
        }
        // Drawing is skipped while the loop thread is ticking the renderer or while a paint is
        // already running.
        if (updating) return;
        if (painting) return;
        painting = true;
        try {
            drawGame(g);
        } catch (Exception e) {
            e.printStackTrace();
            logSlots();
            String s1 = new StringBuffer().append("(!) EXCEPTION IN PAINT! ").append(e).toString();
        }
        // The message box is drawn after the game so it sits on top.
        drawMessage(g);
        ++paintCounter;
        paintCounter = paintCounter % 15;
        // Over 15 paints, e.g. 750 ms gives 15000 / 750 = 20 fps; a zero interval leaves fps
        // unchanged.
        if (paintCounter == 0) {
            long now = System.currentTimeMillis();
            long delta = now - lastFpsTime;
            if (delta != 0) {
                int x = 15000 / (int) delta;
                fps = x;
            }
            lastFpsTime = now;
        }
        painting = false;
    }

    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        if (TextRenderer.instance != null) TextRenderer.refresh();
        repaint();
    }

    private static int getScreenWidth() {
        return instance.getWidth();
    }

    private static int getScreenHeight() {
        return instance.getHeight();
    }

    public final void keyPressed(int keyCode) {
        // Keys are dropped while paused.
        if (paused) return;
        int mapped = mapKeyCode(keyCode);
        enqueueKey(mapped);
    }

    public final void keyReleased(int keyCode) {
        if (paused) return;
        int mapped = mapKeyCode(keyCode);
        enqueueKey(mapped | 0x80000000);
    }

    /**
     * When the queue is full, at 16 events, the new event is dropped. The tail wraps, e.g. head 14
     * with size 5 gives slot 3.
     */
    private static void enqueueKey(int key) {
        synchronized (keyQueue) {
            if (queueSize < 16) {
                int tail = (queueHead + queueSize) % 16;
                keyQueue[tail] = key;
                queueSize++;
            }
        }
    }

    public static void clearKeys() {
        synchronized (keyQueue) {
            queueHead = 0;
            queueSize = 0;
        }
        for (int i = 0; i < keyStates.length; ++i) {
            keyStates[i] = false;
        }
    }

    /**
     * Drains every queued event in one frame; the empty-queue case then runs the repeat check for
     * every held key.
     */
    private static void processKeys() throws IOException {
        while (true) {
            int key = 0;
            synchronized (keyQueue) {
                if (queueSize > 0) {
                    key = keyQueue[queueHead];
                    --queueSize;
                    ++queueHead;
                    if (queueHead == 16) queueHead = 0;
                }
            }
            if (key == 0) {
                // no more queued events - check for key repeats
                for (int i = 0; i < keyStates.length; ++i) {
                    if (keyStates[i]) repeatKey(i);
                }
                return;
            }
            if ((key & 0x80000000) == 0) {
                onKeyDown(key);
            } else {
                onKeyUp(key & 0x7FFFFFFF);
            }
        }
    }

    private static void onKeyDown(int key) throws IOException {
        int k = key & 0x7FFFFFFF;
        keyStates[k] = true;
        // Keys 6 and 7 do not reset the repeat timing, and their held flag is cleared right after
        // dispatch, so they never repeat.
        if (k != 6 && k != 7) {
            keyRepeatActive = false;
            keyPressTime = System.currentTimeMillis();
            lastRepeatTime = keyPressTime;
        }
        if (renderer != null) TextRenderer.pressKey(k);
        if (k == 6 || k == 7) keyStates[k] = false;
    }

    private static void onKeyUp(int key) throws IOException {
        int k = key & 0x7FFFFFFF;
        keyStates[k] = false;
        if (renderer != null) TextRenderer.releaseKey(k);
    }

    /**
     * handleNavKey runs every frame while a key is held. A repeated pressKey happens only while
     * keyRepeatActive is true, which onKeyDown clears on each new press, after 300 ms of holding,
     * and at most every 120 ms.
     */
    private static void repeatKey(int key) throws IOException {
        if (renderer != null) TextRenderer.handleNavKey(key);
        if (keyRepeatActive) {
            long now = System.currentTimeMillis();
            if (now - keyPressTime > 300 && now - lastRepeatTime > 120) {
                if (renderer != null) TextRenderer.pressKey(key);
                lastRepeatTime = now;
            }
        }
    }

    /**
     * Several device key codes fold into one internal code. The characters '0' to '9' (48 to 57)
     * map to 10 to 19, '*' (42) to 20 and '#' (35) to 21, and anything else gives 0.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -999243: case -4:
                return 4;
            case -999242: case -3:
                return 3;
            case -999241: case -1:
                return 1;
            case -999240: case -2:
                return 2;
            case -203: case -22: case -7: case 22:
                return 6;
            case -202: case -21: case -6: case 21:
                return 7;
            case -20: case -5: case 20:
                return 5;
            case -11:
                return 9;
            case -8:
                return 8;
            case 35: return 21;
            case 42: return 20;
            case 48: return 10;
            case 49: return 11;
            case 50: return 12;
            case 51: return 13;
            case 52: return 14;
            case 53: return 15;
            case 54: return 16;
            case 55: return 17;
            case 56: return 18;
            case 57: return 19;
        }
        return 0;
    }

    public static void exitApp() {
        MainMIDlet.instance.destroyApp(true);
        MainMIDlet.instance.notifyDestroyed();
        MainMIDlet.instance = null;
    }

    /**
     * The renderer is created lazily on the loop thread; until it exists, paint shows the loading
     * screen.
     */
    private void updateGame() throws IOException {
        if (renderer != null) {
            updating = true;
            // A paint under way keeps the renderer; this frame's update is skipped.
            if (!painting) TextRenderer.tick();
            updating = false;
        } else if (loadStep == 0) {
            renderer = new TextRenderer(this);
        }
        if (!painting && !skipRepaint) repaint();
    }

    /**
     * The images array is created when absent, and nothing is drawn until image 62 is loaded; that
     * image is then tiled over the whole screen.
     */
    public static void drawLoadingScreen(Graphics g, int step, int total) {
        if (TextRenderer.images == null) {
            int count = TextRenderer.imagePaths.length;
            if (TextRenderer.images == null) TextRenderer.images = new Image[count];
        }
        try {
            if (TextRenderer.images[62] == null) return;
            imageWidth = TextRenderer.images[62].getWidth();
            imageHeight = TextRenderer.images[62].getHeight();
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int x = 0; x < screenWidth; x += imageWidth) {
                for (int y = 0; y < screenHeight; y += imageHeight) {
                    g.drawImage(TextRenderer.images[62], x, y, 0);
                }
            }
            if (TextRenderer.images[64] == null && TextRenderer.images[65] == null) return;
            if (TextRenderer.images[67] == null) return;
            Image logo = TextRenderer.images[64];
            // On a screen wider than tall, image 65 replaces image 64 as the logo when it is wider
            // than 3 px.
            if (screenWidth > screenHeight && TextRenderer.images[65] != null
                    && TextRenderer.images[65].getWidth() > 3) {
                logo = TextRenderer.images[65];
            }
            int logoW = logo.getWidth();
            int logoH = logo.getHeight();
            int barW = TextRenderer.images[67].getWidth();
            int barH = TextRenderer.images[67].getHeight() / 2;
            int logoX = (screenWidth - logoW) / 2;
            int logoY = (screenHeight - logoH - barH) / 2;
            // When the logo and bar together are taller than the screen, the logo alone is
            // centred.
            if (logoH + barH > screenHeight) logoY = (screenHeight - logoH) / 2;
            g.drawImage(logo, logoX, logoY, 0);
            int barX = screenWidth - barW >> 1;
            int barY = logoY + logoH;
            // The bar image holds two stacked halves: the top half is drawn in full, then the
            // bottom half is shifted up and clipped to the progress fraction. For example barW
            // 100, step 5 and total 20 give a width of 100 * 5 / 19 = 26; total must be above 1.
            g.setClip(barX, barY, barW, barH);
            g.drawImage(TextRenderer.images[67], barX, barY, 0);
            g.setClip(barX, barY, barW * step / (total - 1), barH);
            g.drawImage(TextRenderer.images[67], barX, barY - barH, 0);
        } catch (Exception e) {
            String s1 = new StringBuffer().append("error drawing loading screen: ").append(e).toString();
        }
    }

    private static void drawGame(Graphics g) {
        if (renderer != null) {
            TextRenderer.paint(g);
        } else {
            drawLoadingScreen(g, loadStep, 20);
        }
    }

    public static String getVersion() {
        return midlet.getAppProperty("MIDlet-Version");
    }

    /**
     * Writes the layout int 2 followed by the renderer state into record id 1; closing dos also
     * closes the byte stream beneath it.
     */
    public static boolean saveGame() {
        boolean result = false;
        synchronized (saveLock) {
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                // save version
                dos.writeInt(2);
                TextRenderer.saveState(dos);
                // The save is treated as successful only when writeRecord reports id 1, which it
                // does only when the write succeeded.
                int res = writeRecord("photoframe.rms", 1, baos.toByteArray());
                if (res == 1) result = true;
            } catch (Exception e) {
                String s1 = new StringBuffer().append("-> Error saving game: ").append(e).toString();
                result = false;
            } finally {
                closeStream(dos);
            }
        }
        String s2 = new StringBuffer().append("-> done, success = ").append(result).toString();
        return result;
    }

    public static boolean loadGame() {
        boolean result = false;
        synchronized (saveLock) {
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            try {
                byte[] data = readRecord("photoframe.rms", 1);
                if (data != null) {
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    int version = dis.readInt();
                    // On a version mismatch the stores "photoframe.rms0" through
                    // "photoframe.rms31" are deleted. A store that cannot be deleted, such as one
                    // that does not exist, is passed over.
                    if (version != 2) {
                        result = false;
                        for (int i = 0; i < 32; ++i) {
                            try {
                                RecordStore.deleteRecordStore(new StringBuffer().append("photoframe.rms").append(i).toString());
                            } catch (Exception e) {
                                String s1 = new StringBuffer().append("Could not delete record store").append(e).toString();
                            }
                        }
                    } else {
                        // renderer must already exist; otherwise the exception is caught and
                        // result stays false.
                        result = renderer.loadState(dis);
                    }
                }
            } catch (Exception e) {
                String s2 = new StringBuffer().append("<- Error loading game: ").append(e).toString();
            } finally {
                closeStream(dis);
            }
            // A missing record, a version mismatch, an exception or a false loadState all reset
            // the frames and write a fresh save, so the returned value is that save's result.
            if (!result) {
                TextRenderer.releaseFrames();
                result = saveGame();
            }
        }
        String s3 = new StringBuffer().append("<- done, success = ").append(result).toString();
        return result;
    }
}
