import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Grid of the photos in the phone's photo folder. The folder is listed once, on the first
 * showing, and the grid is kept when the screen is left, so a later visit shows it at once.
 * Selecting a photo hands it to ImageLoader.
 */
public final class Gallery extends BaseScreen implements Runnable {
    /**
     * Stays -2 until init assigns the real state id.
     */
    public static int screenId = -2;

    private static ImageGrid grid;

    public final void init() {
        screenId = StateManager.stateCount;
        titleId = 55;
        leftSoftKey = 7;
        rightSoftKey = 10;
        applyLayout(0);
    }

    /**
     * Lists the photo folder into the grid; runs on its own thread because FileConnection calls
     * block.
     */
    public final void run() {
        try {
            String dir = FileStore.getDirectory();
            if (dir == null) {
                // With no photo folder the grid stays empty and no error is shown.
                return;
            }
            Vector files = FileStore.list(dir);
            for (int i = 0; i < files.size(); i++) {
                // grid is created in onShow before this thread starts, so it is never null here.
                grid.addString((String) files.elementAt(i));
            }
            StateManager.requestRepaint();
        } catch (Throwable e) {
            // Every failure, OutOfMemoryError included, ends on ErrorScreen with string 25 in
            // front of the exception text.
            ErrorScreen.showError(TextRenderer.strings[25] + ": " + e);
        }
    }

    /**
     * Adds a photo saved by SaveScreen. Before the first showing there is no grid and nothing is
     * done, since the listing will find the file.
     */
    public static void addFile(String url) {
        // Before the first showing there is no grid, and the listing that follows will pick up the
        // saved file anyway.
        if (grid != null) {
            grid.addString(url);
            StateManager.requestRepaint();
        }
    }

    public final void paint(Graphics g) {
        if (updatePending) {
            updatePending = false;
            requestPaint();
        }
        if (repaintPending) {
            repaintPending = false;
            paintBackground(g);
            if (grid != null) {
                grid.paintItems(g, false);
            }
        }
    }

    /**
     * The grid is made and listed only once; coming back to this screen keeps it.
     */
    public final void onShow() {
        // Only the first showing creates the grid and starts the listing thread; later showings
        // reuse both.
        if (grid == null) {
            // Five pixels are left at the top and five more at the bottom of the view.
            grid = new ImageGrid(this, 0, 5, viewWidth, viewHeight - 5 - 5);
            new Thread(this).start();
        }
    }

    public final void handleCommand(int command) {
        // Every command reaches the grid first, including 5 and 7, so the selection read below is
        // the one after this call.
        if (grid != null) {
            grid.moveSelection(command);
        }
        switch (command) {
            case 5:
            case 7:
                // These checks keep an empty or not-yet-filled grid from being indexed.
                if (grid != null && grid.count > 0 && grid.selected >= 0) {
                    // captions holds the strings given to addString, which here are file URLs.
                    openPhoto(grid.captions[grid.selected]);
                }
                break;

            case 6:
                StateManager.goBack();
                break;
        }
    }

    /**
     * Loads the full photo, as CameraScreen decodes its snapshot, and goes on to ImageLoader.
     */
    private static void openPhoto(String url) {
        // The photo loaded before is dropped first so both are never held at once.
        LoadingScreen3.loadingImage = null;
        // Collecting before decoding lets the memory of the dropped photo be reused for the new
        // one.
        System.gc();
        try {
            LoadingScreen3.loadingImage = FileStore.load(url);
            ImageLoader.show();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // Collects again after the failed decode before ErrorScreen shows string 28.
            System.gc();
            ErrorScreen.showMessage(28);
            PhotoFrameCanvas.sleep(200);
        } catch (Throwable e) {
            ErrorScreen.showError(TextRenderer.strings[25] + ": " + e);
        }
    }

    public final void onPointerPress() {
        if (grid != null) {
            grid.onPointerPressed();
        }
    }

    public final void onPointerRelease() {
        if (grid != null) {
            grid.onPointerSelect();
        }
    }

    public final void onPointerDrag(int x, int y) {
        if (grid != null) {
            grid.onDrag(y);
        }
    }

    public final int getStateId() {
        return screenId;
    }

    public final String toString() {
        return "" + getClass().getName() + " (id = " + screenId + ")";
    }
}
