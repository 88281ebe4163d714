import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Application state machine.
 */
public final class StateManager {
    
    /** Size of the back stack. */
    private static final int MAX_BACK_STACK = 32;
    
    /**
     * Indexed by registration order, so a screen's id is its position in this array; loadImages
     * fills it in a fixed sequence and other code depends on those positions.
     */
    public static BaseScreen[] states;
    public static int stateCount;
    public static BaseScreen currentState;
    /**
     * -1 means no screen shown yet; switchState then leaves previousState null, so the first
     * switch never animates.
     */
    public static int currentIndex = -1;
    public static BaseScreen previousState = null;
    
    private static final int TILE_TOP_BAR = 56;
    
    /** Footer tile IDs */
    private static final int TILE_FOOTER_MENU = 58;
    private static final int TILE_FOOTER_SEND = 60;
    private static final int TILE_FOOTER_BACK = 61;
    
    public static byte[] margins = {
        8,8
    };

    /** Overlay drawing flags. */
    private static boolean needTopPaint;
    private static boolean needBottomPaint;
    /**
     * Set by requestRepaint; the next paint turns it into top and bottom bar repaints via
     * markDirty.
     */
    private static boolean needRefresh; // "pending update?"
    
    // Saved state stack
    public static BaseScreen[] stateHistory;
    
    public static boolean transitionsDisabled;
    // Flag to stop two of the same state being pushed to the stack
    public static boolean skipHistoryPush;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * While true, paint returns at once, so a screen is never drawn during a back-stack rewrite.
     */
    private static boolean paused;
    
    public static int topBarHeight = 20;
    public static int bottomBarHeight = 21;
    
    public static void loadImages() {
        try {
            // load top/bottom bar images
            TextRenderer.images[TILE_TOP_BAR] = Image.createImage("/56.png");
            TextRenderer.images[71] = Image.createImage("/71.png");
            
            // The bar heights follow the loaded images; if loading throws, the defaults of 20 and
            // 21 are kept.
            topBarHeight = TextRenderer.images[TILE_TOP_BAR].getHeight();
            bottomBarHeight = TextRenderer.images[71].getHeight();
        } catch (Exception e) {
            String i = "Exception: " + e;
        }
        
        // Room for 25 screens, exactly the number registered below; one more addState would
        // overflow the array.
        states = new BaseScreen[25];
        stateHistory = new BaseScreen[MAX_BACK_STACK];
        for (int i = 0; i < MAX_BACK_STACK; i++) {
            stateHistory[i] = null;
        }
        
        // Registration order sets each screen's index, so reordering these calls changes every
        // state id.
        addState(new SplashScreen());
        
        addState(new ActionHandler());
        addState(new FrameLoader());
        addState(new CameraScreen());
        addState(new ImageLoader());
        
        addState(new LoadingScreen3());
        addState(new ImageViewScreen());
        addState(new SaveScreen());
        addState(new MainMenuScreen());
        
        addState(new ErrorScreen());
        addState(new Gallery());
        addState(new MessageScreen());
        addState(new LabelScreen());
        
        addState(new OptionsScreen());
        addState(new SavingImageState());
        addState(new SendingMmsState());
        addState(new LoadingScreen());
        
        addState(new DeviceScanState());
        addState(new LoadingScreen2());
        addState(new BluetoothScreen());
        addState(new MessageScreen2());
        
        addState(new TextState());
        addState(new CodeScreen());
        addState(new SendingScreen());
    }
    
    /** Appends a screen to the end of the state array. */
    private static void addState(BaseScreen state) {
        // Each screen's init reads stateCount as its own id, so the count must match the slot it
        // is stored in.
        String i = "adding state " + state;
        
        states[stateCount] = state;
        stateCount++;
    }

    public static void paint(Graphics g) {
        if (paused) {
            return;
        }
        
        try {
            // handle regular screen update/repaint flags
            if (needRefresh) {
                needRefresh = false;
                markDirty();
            }
            
            // draw previous state during transitions
            if (previousState != null && currentState != null && currentState.slideDirection != 0) {
                previousState.paint(g);
            }
            
            // draw current state
            if (currentState != null) {
                currentState.paint(g);
                
                // A screen with titleId -1 has no top bar; otherwise titleId is the title
                // text index.
                if (currentState.titleId != -1) {
                    paintTopBar(g);
                }
                // A bottom bar is drawn when either soft key is set; -1 means that side has no
                // key.
                if (currentState.leftSoftKey != -1 || currentState.rightSoftKey != -1) {
                    paintBottomBar(g);
                }
            }
            
            // advance transitions
            updateTransition();
            
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            ErrorScreen.showMessage(28);
            PhotoFrameCanvas.sleep(200L);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorScreen.showError("error in paint: " + e);
        }
    }

    private static void paintTopBar(Graphics g) {
        // The bars repaint only after markDirty, not every frame, so their pixels persist between
        // refreshes.
        if (!needTopPaint) {
            return;
        }
        needTopPaint = false;

        int barTileWidth = TextRenderer.images[TILE_TOP_BAR].getWidth();
        g.setClip(0, 0, screenWidth, topBarHeight);
        for (int x = 0; x < screenWidth; x += barTileWidth) {
            g.drawImage(TextRenderer.images[TILE_TOP_BAR], x, 0, 0);
        }
        
        TextRenderer.setFontAndImage(1, 4);

        int labelW = TextRenderer.measureStringAt(currentState.titleId);
        int labelX = (screenWidth - labelW) / 2;
        // Centers the label in the bar, allowing for the margin; for example a height of 20 and
        // margin 8 gives y = 6.
        int labelY = (topBarHeight - margins[1]) / 2;
        TextRenderer.drawStringAt(g, currentState.titleId, labelX, labelY);

        int decW = TextRenderer.images[57].getWidth();
        // The decoration sits 3 pixels left of the centered title.
        int decX = labelX - decW - 3;

        // Drawing text may change the clip, so it is set to the bar again before the decoration is
        // drawn.
        g.setClip(0, 0, screenWidth, topBarHeight);
        g.drawImage(TextRenderer.images[57], decX, 0, 0);
    }

    private static void paintBottomBar(Graphics g) {
        if (!needBottomPaint) {
            return;
        }
        needBottomPaint = false;

        int barY = screenHeight - bottomBarHeight;
        int barTileWidth = TextRenderer.images[71].getWidth();

        g.setClip(0, barY, screenWidth, bottomBarHeight);
        for (int x = 0; x < screenWidth; x += barTileWidth) {
            g.drawImage(TextRenderer.images[71], x, barY, 0);
        }

        // left soft-key label / icon
        switch (currentState.leftSoftKey) {
        case 7:
        case 11:
        case 12:
        case 13: {
            int tileH = TextRenderer.images[TILE_FOOTER_BACK].getHeight();
            g.setClip(0, screenHeight - tileH, screenWidth, tileH);
            g.drawImage(TextRenderer.images[TILE_FOOTER_BACK], 0, screenHeight - tileH, 0);
            break;
        }
        case 14: {
            int tileH = TextRenderer.images[59].getHeight();
            g.setClip(0, screenHeight - tileH, screenWidth, tileH);
            g.drawImage(TextRenderer.images[59], 0, screenHeight - tileH, 0);
            break;
        }
        }

        // right soft-key label / icon
        switch (currentState.rightSoftKey) {
        case 8: {
            int tileW = TextRenderer.images[TILE_FOOTER_SEND].getWidth();
            int tileH = TextRenderer.images[TILE_FOOTER_SEND].getHeight();
            g.setClip(0, screenHeight - tileH, screenWidth, tileH);
            g.drawImage(TextRenderer.images[TILE_FOOTER_SEND], screenWidth - tileW - 0, screenHeight - tileH, 0);
            break;
        }
        case 10: {
            int tileW = TextRenderer.images[TILE_FOOTER_MENU].getWidth();
            int tileH = TextRenderer.images[TILE_FOOTER_MENU].getHeight();
            g.setClip(0, screenHeight - tileH, screenWidth, tileH);
            g.drawImage(TextRenderer.images[TILE_FOOTER_MENU], screenWidth - tileW - 0, screenHeight - tileH, 0);
            break;
        }
        }
    }

    public static void tick() {
    }

    /** Sends a key-press event to the current active screen. */
    public static void forwardKeyPress(int key) {
        if (currentState != null) {
            currentState.handleCommand(key);
        }
    }

    /** Sends a key-release event to the current active screen. */
    public static void forwardKeyRelease(int key) {
        // The key code is not used; a release only calls onKeyRelease.
        if (currentState != null) {
            currentState.onKeyRelease();
        }
    }

    /** Sends a pointer-press event to the current active screen. */
    public static void forwardPointerPress() {
        if (currentState != null) {
            currentState.onPointerPress();
        }
    }

    /** Sends a pointer-release event to the current active screen. */
    public static void forwardPointerRelease() {
        if (currentState != null) {
            currentState.onPointerRelease();
        }
    }

    /** Sends a pointer drag, by (x, y), to the current active screen. */
    public static void forwardPointerDrag(int x, int y) {
        if (currentState != null) {
            currentState.onPointerDrag(x, y);
        }
    }

    /** Navigate to another state, pushing the current state onto the history stack. */
    public static void changeState(int targetIndex) {
        // Asking for the current screen does nothing, so a screen is never pushed on top of
        // itself.
        if (currentIndex == targetIndex) {
            return;
        }
        paused = true;

        String i = "changeState(" + targetIndex + ")";

        // An active target is not looked up in the back stack, so it is pushed again even if
        // already there.
        if (((BaseScreen) states[targetIndex]).active) {
            skipHistoryPush = true;
        }

        if (!skipHistoryPush) {
            // If target is already in the back stack, pop back to it
            for (int j = 0; j < MAX_BACK_STACK; j++) {
                // When the target is already in history, the screens above it are unwound rather
                // than adding a second copy.
                if (stateHistory[j] != null && stateHistory[j] == states[targetIndex]) {
                    if (states[targetIndex].skipOnBack) {
                        // If skipped on back, switch to the state above it in the history first, then come back
                        changeState(stateHistory[j + 1].getStateId());
                        changeState(targetIndex);
                        return;
                    }

                    // Not skipped — stack enough goBack() calls to delete the states after it
                    int popCount = j;

                    for (int k = 1; k < j; k++) {
                        // States that popState() skips on its own are not counted
                        if (((BaseScreen) stateHistory[k]).active
                                || stateHistory[k].skipOnBack) {
                            popCount--;
                        }

                    }

                    paused = true;

                    // All pops but the last skip the animation, so only the final switch slides.
                    for (int k = 0; k < popCount - 1; k++) {
                        popState(false);
                    }

                    popState(true);
                    paused = false;
                    return;
                }
            }
        }

        skipHistoryPush = false;

        // Tells switchState to call onEnter on the new screen; only forward changes set it, so
        // going back does not reinitialise a screen.
        isChanging = true;
        int i2 = currentIndex;
        String i1 = "Changing state to " + targetIndex + " (old state - " + i2 + ")";

        switchState(targetIndex, false, true);

        // push into the back-history stack (at the head)
        for (int k = MAX_BACK_STACK - 1; k != 0; k--) {
            stateHistory[k] = stateHistory[k - 1];
        }
        stateHistory[0] = currentState;
        
        String i3 = "currentState = " + currentState;
        paused = false;
    }
    
    private static boolean isChanging = false;

    /** Go back to the previous state on the history stack. */
    public static void goBack() {
        popState(true);
    }

    private static void popState(boolean doTransition) {
        // Index 0 holds the current screen; after the shift below, the previous one is at index 0.
        String i1 = "Going back to " + stateHistory[1] + " (old state - " + stateHistory[0] + ")";

        // pull history stack down by one
        for (int j = 0; j < MAX_BACK_STACK - 1; j++) {
            stateHistory[j] = stateHistory[j + 1];
        }

        // switch to the previous state
        switchState(stateHistory[0].getStateId(), true, doTransition);
        
        // Active or skipped screens are never returned to, so popping repeats until an ordinary
        // screen comes up; an empty history would throw at getStateId.
        if (((BaseScreen) currentState).active || currentState.skipOnBack) {
            // such states are skipped when going back, so go back again
            popState(doTransition);
        }
    }

    /**
     * Core state-swap routine used by both changeState() and goBack().
     *
     * @param newIndex target state index
     * @param isBack   true = reverse-slide transition (back), false = forward-slide
     * @param applyOffsets whether onShow() is called on the new state
     */
    private static void switchState(int newIndex, boolean isBack, boolean applyOffsets) {
        // A negative index, such as an id never assigned, leaves the current screen in place.
        if (newIndex < 0) {
            return;
        }
        
        // release current state resources before switching
        if (currentState != null) {
            // The old screen is released before the new one is set up, so both are never held at
            // once.
            currentState.release();
        }
        
        if (isChanging) {
            states[newIndex].onEnter(currentIndex);
        }
        
        isChanging = false;

        // Clears keys still held so they are not sent to the new screen.
        PhotoFrameCanvas.clearKeys();
        TextRenderer.buttonCount = 0;
        
        // previousState becomes the screen being left and is painted under the new one during the
        // slide.
        previousState = (currentIndex < 0) ? null : states[currentIndex];
        currentIndex = newIndex;
        currentState = states[currentIndex];

        if (!transitionsDisabled) {
            if (currentState != null && previousState != null) {
                // only animate when both current and previous are top-level screens
                if (currentState.layoutId == 0 && previousState.layoutId == 0) {
                    if (isBack) {
                        // reverse slide:
                        currentState.slideDirection = 2;
                        ((BaseScreen) currentState).originX = -PhotoFrameCanvas.screenWidth;
                    } else {
                        // forward slide:
                        currentState.slideDirection = 1;
                        ((BaseScreen) currentState).originX = PhotoFrameCanvas.screenWidth;
                    }

                    // If the old screen was still sliding, it is snapped to 0 so both move from
                    // matching places.
                    if (previousState.slideDirection != 0) {
                        ((BaseScreen) previousState).originX = 0;
                    }
                }
            }
        }

        if (applyOffsets) {
            currentState.onShow();
        }

        requestRepaint();
    }

    /** Per-frame update for transition slide animation. */
    private static void updateTransition() {
        // step size per frame from screen width and fps, capped and at least 30
        int stepWidth = PhotoFrameCanvas.screenWidth * 8 / (PhotoFrameCanvas.fps <= 0 ? 1 : PhotoFrameCanvas.fps);
        if (stepWidth > PhotoFrameCanvas.screenWidth * 2 / 3) {
            stepWidth = PhotoFrameCanvas.screenWidth;
        }
        if (stepWidth < 30) {
            stepWidth = 30;
        }

        if (currentState != null && previousState != null) {
            if (currentState.layoutId != 0 || previousState.layoutId != 0) {
                return; // only animate top-level screens
            }

            // forward transition: incoming slides in from right, outgoing exits left
            if (currentState.slideDirection == 1) {
                // Both screens move by the same step, so the outgoing one stays exactly one width
                // beside the incoming one.
                if (((BaseScreen) currentState).originX > 0) {
                    ((BaseScreen) currentState).originX -= stepWidth;
                    ((BaseScreen) previousState).originX -= stepWidth;
                }
                // Overshoot is clamped to 0 and slideDirection is cleared on both screens, ending the
                // slide.
                if (((BaseScreen) currentState).originX <= 0) {
                    ((BaseScreen) currentState).originX = 0;
                    ((BaseScreen) previousState).originX = 0;
                    currentState.slideDirection = 0;
                    previousState.slideDirection = 0;
                }

                requestRepaint();
                // The old screen must redraw every frame while it is still visible beside the new
                // one.
                previousState.requestUpdate();
            }

            // reverse transition: incoming slides in from left, outgoing exits right
            if (currentState.slideDirection == 2) {
                if (((BaseScreen) currentState).originX < 0) {
                    ((BaseScreen) currentState).originX += stepWidth;
                    ((BaseScreen) previousState).originX += stepWidth;
                }
                if (((BaseScreen) currentState).originX >= 0) {
                    ((BaseScreen) currentState).originX = 0;
                    ((BaseScreen) previousState).originX = 0;
                    currentState.slideDirection = 0;
                    previousState.slideDirection = 0;
                }

                requestRepaint();
                previousState.requestUpdate();
            }

            // safety: reset origin if not in transition
            if (currentState.slideDirection == 0 && ((BaseScreen) currentState).originX != 0) {
                ((BaseScreen) currentState).originX = 0;
                ((BaseScreen) previousState).originX = 0;
                requestRepaint();
            }
        }
    }

    public static void requestRepaint() {
        // The bars are only marked dirty on the next paint, not at once.
        needRefresh = true;
        
        if (currentState != null) {
            currentState.requestUpdate();
        }
    }

    /** Triggers a full top-bar + bottom-bar repaint on the next frame. */
    private static void markDirty() {
        needTopPaint = true;
        needBottomPaint = true;
    }

    /** Re-reads the screen size and re-layouts all states. */
    public static void onScreenSizeChanged() {
        screenWidth = PhotoFrameCanvas.screenWidth;
        screenHeight = PhotoFrameCanvas.screenHeight;
        // Only registered screens are laid out again; empty slots in the array are skipped.
        for (int i = 0; i < stateCount; i++) {
            states[i].relayout();
        }
        requestRepaint();
    }


    public static void forwardText(String s) {
        // There is no null check here, unlike the other forward methods, so this is only valid
        // once a screen is shown.
        currentState.onMessage(s);
    }
}
