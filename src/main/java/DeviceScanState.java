/*
 * Scans for nearby Bluetooth devices with the JSR-82 discovery agent and lists them so one can be
 * chosen. onEnter empties the list on each forward visit. Once the slide-in ends, paint starts a
 * thread that runs run, which begins a general inquiry with this screen as listener.
 * deviceDiscovered then appends devices, and inquiryCompleted changes the status text. Keys or
 * taps pick a row and hand that device to BluetoothScreen.connectTo, while back cancels the
 * inquiry and leaves.
 */
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Graphics;

public final class DeviceScanState extends BaseScreen implements Runnable, DiscoveryListener {
    /**
     * margins[0] sets the row height used by both paint and onPointerRelease: 8 + 10 + 2 = 20
     * pixels.
     */
    public static byte[] margins = {8, 8};
    public static int screenId = -2;
    
    /**
     * Text index for the status line: 46 while searching and 47 once the inquiry has completed; 47
     * also hides the animated dots.
     */
    private int statusIndex = 46;
    private RemoteDevice[] devices;
    private String[] deviceNames;
    private int deviceCount;
    private int selectedIndex;
    /**
     * Top of each painted row relative to originY, written by paint and read by onPointerRelease
     * for hit-testing.
     */
    private int[] itemY;
    
    /**
     * Set by the back key and read by run, so a scan thread that starts late does not begin an
     * inquiry.
     */
    private boolean cancelled;
    /**
     * Keeps repeated paints from starting a second scan thread; onEnter clears it so each visit
     * scans again.
     */
    private boolean searching;
    private DiscoveryAgent agent;

    public final void init() {
        screenId = StateManager.stateCount;
        this.titleId = 5;
        this.leftSoftKey = 7;
        this.rightSoftKey = 10;
        this.skipOnBack = true;
        this.applyLayout(0);
        itemY = new int[20];
    }

    public final void run() {
        try {
            LocalDevice local = LocalDevice.getLocalDevice();

            // Checked after getLocalDevice, because back may have been pressed while the thread
            // was starting.
            if (cancelled) {
                return;
            }
            
            agent = local.getDiscoveryAgent();
            try {
                // startInquiry returns once the inquiry has begun; results arrive later through
                // the DiscoveryListener callbacks.
                agent.startInquiry(DiscoveryAgent.GIAC, this);
            } catch (BluetoothStateException e) {
                String i2 = "Exception (b3): " + e;
                ErrorScreen.showMessage(31);
                return;
            }
        } catch (BluetoothStateException e) {
            String i1 = "BluetoothStateException: " + e;
            ErrorScreen.showMessage(31);
            return;
        }
    }

    public final void deviceDiscovered(RemoteDevice remote, DeviceClass cls) {
        try {
            String i1 = "device discovered: " + remote.getFriendlyName(false)
                    + ", address: " + remote.getBluetoothAddress();
            // Devices beyond the 20 slots allocated in onEnter are dropped.
            if (deviceCount < 20) {
                // The name is read before the count is raised, so if reading it throws, the catch
                // leaves the list unchanged.
                deviceNames[deviceCount] = remote.getFriendlyName(false);
                devices[deviceCount] = remote;
                deviceCount++;
                requestUpdate();
            }
        } catch (Exception e) {
            String i2 = "Exception (b4): " + e;
        }
    }

    public final void inquiryCompleted(int discType) {
        String i1 = "inquiryCompleted! " + discType;
        // An inquiry cancelled by back may end after the next visit began; it changes nothing.
        if (discType == INQUIRY_TERMINATED) {
            return;
        }
        statusIndex = 47;
        // The currentIndex check keeps a late "none found" message from appearing over a screen
        // the user has already moved to.
        if (deviceCount == 0 && StateManager.currentIndex == screenId) {
            ErrorScreen.showMessage(33);
        }
    }
    
    public final void servicesDiscovered(int transId, ServiceRecord[] records) {}
    public final void serviceSearchCompleted(int transId, int respCode) {}

    public final void paint(Graphics g) {
        if (this.updatePending) {
            this.updatePending = false;
            requestPaint();
        }
        if (this.repaintPending) {
            this.repaintPending = false;
            paintBackground(g);

            // The status line sits at a tenth of the view height, e.g. 32 for a 320-pixel view.
            int statusY = this.viewHeight * 1 / 10;

            // animated dots while the search runs
            int dotFrame = (int) (System.currentTimeMillis() / 500L % 3L);
            String dots;
            if (dotFrame == 0) {
                dots = ".";
            } else if (dotFrame == 1) {
                dots = "..";
            } else {
                dots = "...";
            }
            // The dot phase changes every 500 ms over three states, e.g. at 1250 ms, 1250 / 500 =
            // 2 gives "...".
            if (statusIndex == 47) {
                dots = "";
            }
            TextRenderer.setFontAndImage(0, 5);
            int labelW = TextRenderer.measureStringAt(statusIndex);
            // The label is centred on its width without the dots, so the dots grow to the right
            // without moving it.
            int labelX = this.originX + (this.viewWidth - labelW) / 2;
            TextRenderer.drawString(g, TextRenderer.strings[statusIndex] + dots, labelX, this.originY + statusY);

            // keep repainting while search is in progress
            requestUpdate();

            // list all discovered devices
            int curY = statusY + (margins[0] + 3);
            // Must match the row height in onPointerRelease, or taps would select the wrong row.
            int rowH = margins[0] + 10 + 2;
            // Rows are spaced 20 pixels apart; with statusY 32, the first row is at 43 and the
            // second at 63.
            for (int idx = 0; idx < deviceCount; idx++) {
                paintItem(g, curY, deviceNames[idx], idx == selectedIndex);
                itemY[idx] = curY;
                curY += rowH;
            }
        }
        // Runs on every paint, not only on repaints, so the scan starts as soon as the slide
        // transition leaves originX at 0.
        if (this.originX == 0 && !searching) {
            searching = true;
            cancelled = false;
            new Thread(this).start();
        }
    }

    public static void show() {
        StateManager.changeState(screenId);
    }

    public final void onEnter(int previousIndex) {
        // onEnter is called on each forward change to this screen, so the device list is cleared
        // on every visit.
        searching = false;
        devices = new RemoteDevice[20];
        deviceNames = new String[20];
        deviceCount = 0;
        selectedIndex = 0;
        statusIndex = 46;
    }

    public final void handleCommand(int key) {
        switch (key) {
            case 1:
                if (deviceCount > 0) {
                    // Adding deviceCount keeps the dividend non-negative, so moving up from row 0
                    // of 3 gives (0 + 3 - 1) % 3 = 2.
                    selectedIndex = (selectedIndex + deviceCount - 1) % deviceCount;
                }
                requestUpdate();
                PhotoFrameCanvas.keyRepeatActive = true;
                return;
            case 2:
                if (deviceCount > 0) {
                    selectedIndex = (selectedIndex + deviceCount + 1) % deviceCount;
                }
                requestUpdate();
                PhotoFrameCanvas.keyRepeatActive = true;
                break;
            case 5:
            case 7:
                if (deviceCount > 0) {
                    // Only reached with at least one device, so selectedIndex points at a filled
                    // slot.
                    BluetoothScreen.connectTo(devices[selectedIndex]);
                    return;
                }
                break;
            case 6:
                // Sets cancelled so a scan thread that has not started yet will not begin an
                // inquiry after leaving; an inquiry already running is cancelled.
                cancelled = true;
                try {
                    agent.cancelInquiry(this);
                } catch (RuntimeException e) {
                    // no inquiry yet (agent null), or the stack has closed: nothing to cancel
                }
                StateManager.goBack();
                return;
        }
    }

    /**
     * Tapping a row selects it and then sends key 5 through StateManager to this screen's
     * handleCommand, which connects to that device.
     */
    public final void onPointerRelease() {
        int rowH = margins[0] + 10 + 2;
        for (int idx = 0; idx < deviceCount; idx++) {
            // Row bands are contiguous and do not overlap, so at most one row matches a given
            // pointerY.
            if (TextRenderer.instance.pointerY >= this.originY + itemY[idx]
                    && TextRenderer.instance.pointerY < this.originY + itemY[idx] + rowH) {
                selectedIndex = idx;
                requestUpdate();
                StateManager.forwardKeyPress(5);
            }
        }
    }

    public final int getStateId() { return screenId; }

    public final String toString() {
        return "" + this.getClass().getName() + " (id = " + screenId + ")";
    }
}
