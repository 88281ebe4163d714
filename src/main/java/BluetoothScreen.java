/*
 * Shows an animated waiting message while a Bluetooth service search runs against a remote device
 * chosen through connectTo. connectTo stores the device, clears serviceUrl and switches to this
 * screen. Once paint sees the screen settled at originX 0, it starts a thread whose run asks the
 * local discovery agent to search that device for the OPP UUID, with this screen as listener.
 * Results come back through the DiscoveryListener callbacks: the first record's connection URL
 * goes to LoadingScreen2, and a finished search without a URL shows error message 31's sibling 32.
 */
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Graphics;

public final class BluetoothScreen extends BaseScreen implements Runnable,
		DiscoveryListener {
	/**
	 * Holds -2 until init() copies StateManager.stateCount into it; the listener callbacks compare
	 * StateManager.currentIndex with this value before acting.
	 */
	public static int screenId;

	/**
	 * Guards against starting a second search thread on the same visit; onEnter clears it.
	 */
	private boolean searchStarted;

	/**
	 * Written by connectTo on the caller's thread and read by run on the search thread.
	 */
	private static RemoteDevice targetDevice;
	/**
	 * Null means no usable service has been found; serviceSearchCompleted shows an error only
	 * while it is still null.
	 */
	private static String serviceUrl;

	static {
		// constant tables, not used by this screen
		byte[] sizePair = { 8, 8 };
		byte[] offsetPair = { -3, -3 };
		byte[] spacingPair = { 5, 6 };
		String[] imagePaths = { "/0.png", "/1.png", "/2.png", "/3.png",
				"/4.png", "/5.png", "/6.png", "/7.png", "/8.png", "/9.png",
				"/10.png", "/11.png", "/12.png", "/13.png", "/14.png",
				"/15.png", "/16.png", "/17.png", "/18.png", "/19.png",
				"/20.png", "/21.png", "/22.png", "/23.png", "/24.png",
				"/25.png", "/26.png", "/27.png", "/28.png", "/29.png",
				"/30.png", "/31.png", "/32.png", "/33.png", "/34.png",
				"/35.png", "/36.png", "/37.png", "/38.png", "/39.png",
				"/40.png", "/41.png", "/42.png", "/43.png", "/44.png",
				"/45.png", "/46.png", "/47.png", "/48.png", "/49.png",
				"/50.png", "/51.png", "/52.png", "/53.png", "/54.png",
				"/55.png", "/56.png", "/57.png", "/58.png", "/59.png",
				"/60.png", "/61.png", "/62.png", "/63.png", "/64.png",
				"/65.png", "/66.png", "/67.png", "/68.png", "/69.png",
				"/70.png", "/71.png", "/72.png", "/73.png" };
		screenId = -2;
	}

	public void init() {
		screenId = StateManager.stateCount;
		titleId = 5;
		leftSoftKey = 7;
		rightSoftKey = 10;
		skipOnBack = true;
		applyLayout(0);
	}

	/**
	 * The transaction id from searchServices is discarded; everything after starting the search
	 * arrives through the listener callbacks.
	 */
	public void run() {
		searchServices(targetDevice);
	}

	/**
	 * Returns the search transaction id, or -1 either when no local device is available (message
	 * 31 is shown) or when starting the search throws (only a stack trace is printed).
	 */
	private int searchServices(RemoteDevice dev) {
		final UUID uuidSet[] = new UUID[1];
		uuidSet[0] = new UUID(0x1105); // OBEX Object Push (OPP)

		LocalDevice localDevice;

		try {
			localDevice = LocalDevice.getLocalDevice();
		} catch (BluetoothStateException e) {
			// debug text, built but not printed
			String.valueOf("BluetoothStateException: " + e);
			ErrorScreen.showMessage(31);
			return -1;
		}
		DiscoveryAgent agent = localDevice.getDiscoveryAgent();

		int transId = -1;
		try {
			// A null attribute set asks for the default attributes only; the call returns at once
			// and results arrive on this listener.
			transId = agent.searchServices(null, uuidSet, dev, this);
		} catch (BluetoothStateException e) {
			e.printStackTrace();
		}
		return transId;
	}

	public void servicesDiscovered(int transID, ServiceRecord[] records) {
		String.valueOf("Service discovered for transaction #" + transID);
		if (null != records && records.length > 0 && StateManager.currentIndex == screenId) {
			// Connection URL for the first record only, without authentication or encryption and
			// without requiring master role.
			serviceUrl = records[0].getConnectionURL(0, false);
			String.valueOf("serviceUrl = " + serviceUrl);
			LoadingScreen2.show(serviceUrl);
		}
	}

	public void inquiryCompleted(int discType) {
	}

	public void deviceDiscovered(final RemoteDevice remoteDevice,
			DeviceClass deviceClass) {
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		// Called for every outcome, including after a record was found; a non-null serviceUrl
		// suppresses the error.
		if (null == serviceUrl && StateManager.currentIndex == screenId) {
			ErrorScreen.showMessage(32);
		}
	}

	public void paint(Graphics g) {
		if (updatePending) {
			updatePending = false;
			requestPaint();
		}

		if (repaintPending) {
			repaintPending = false;

			paintBackground(g);

			String dots;
			// One dot count per 500 ms: at 1250 ms, 1250 / 500 = 2 and 2 % 3 = 2, giving "...".
			final int mod = (int) ((System.currentTimeMillis() / 500) % 3);
			if (mod == 0) {
				dots = ".";
			} else if (mod == 1) {
				dots = "..";
			} else {
				dots = "...";
			}

			TextRenderer.setFontAndImage(0, 5);
			final int width = TextRenderer.measureStringAt(48);
			TextRenderer.drawString(g, TextRenderer.strings[48] + dots, originX + (viewWidth - width)
					/ 2, originY + viewHeight / 3);
			requestUpdate();
		}

		// The search starts only once the screen has settled at x = 0, and only once per visit.
		if (0 == originX && !searchStarted) {
			searchStarted = true;
			new Thread(this).start();
		}
	}

	/**
	 * serviceUrl must be cleared before the state change so a URL left over from an earlier search
	 * does not hide a failed one.
	 */
	public static void connectTo(RemoteDevice device) {
		targetDevice = device;
		serviceUrl = null;
		StateManager.changeState(screenId);
	}

	public void onEnter(int previousIndex) {
		searchStarted = false;
	}

	public void handleCommand(int command) {
		switch (command) {
		case 6:
			StateManager.goBack();
			break;

		default:
			// no action
		}
	}

	public int getStateId() {
		return screenId;
	}
	public String toString() {
		return "" + getClass().getName() + " (id = " + screenId + ")";
	}

}
