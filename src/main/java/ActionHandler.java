/*
 * Runs a vertical menu of up to five options. init builds the option list and adds the first two
 * options only when the canvas reports snapshot or file API support. paint centres the rows and
 * records each row's top y, and key or touch input then moves the selection or acts on the chosen
 * option. Touches depend on paint having run, since onPointerRelease hit-tests the positions paint
 * stored. The selection, list and positions are static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;

final public class ActionHandler
extends BaseScreen {

	/**
	 * Only spacing[0] is read; it sets the touch row height, 8 + 20 + 2 = 30.
	 */
	public static byte[] spacing = {8, 8};

	/**
	 * Holds -2 until init copies StateManager.stateCount into it; reset and getStateId both use
	 * it.
	 */
	public static int screenId;

	private static int selected;

	private static int itemCount;

	/**
	 * Top y of each row, written by paint and read by pointer hit tests; all zero until the first
	 * paint.
	 */
	private static int[] itemYs;

	private static int[] itemKinds;

	static {
		byte[] iconOffsets = {-3, -3};
		byte[] iconSizes = {5, 6};
		String[] images = {
			"/0.png",
			"/1.png",
			"/2.png",
			"/3.png",
			"/4.png",
			"/5.png",
			"/6.png",
			"/7.png",
			"/8.png",
			"/9.png",
			"/10.png",
			"/11.png",
			"/12.png",
			"/13.png",
			"/14.png",
			"/15.png",
			"/16.png",
			"/17.png",
			"/18.png",
			"/19.png",
			"/20.png",
			"/21.png",
			"/22.png",
			"/23.png",
			"/24.png",
			"/25.png",
			"/26.png",
			"/27.png",
			"/28.png",
			"/29.png",
			"/30.png",
			"/31.png",
			"/32.png",
			"/33.png",
			"/34.png",
			"/35.png",
			"/36.png",
			"/37.png",
			"/38.png",
			"/39.png",
			"/40.png",
			"/41.png",
			"/42.png",
			"/43.png",
			"/44.png",
			"/45.png",
			"/46.png",
			"/47.png",
			"/48.png",
			"/49.png",
			"/50.png",
			"/51.png",
			"/52.png",
			"/53.png",
			"/54.png",
			"/55.png",
			"/56.png",
			"/57.png",
			"/58.png",
			"/59.png",
			"/60.png",
			"/61.png",
			"/62.png",
			"/63.png",
			"/64.png",
			"/65.png",
			"/66.png",
			"/67.png",
			"/68.png",
			"/69.png",
			"/70.png",
			"/71.png",
			"/72.png",
			"/73.png",
		};
		screenId = -2;
	}

	public ActionHandler() {
	}

	public final void init() {
		screenId = StateManager.stateCount;
		titleId = 5;
		leftSoftKey = 7;
		rightSoftKey = 8;
		applyLayout(0);
		itemCount = 0;
		selected = 0;
		// Item kinds double as indices into the text table.
		itemKinds = new int[5];
		if (PhotoFrameCanvas.isSnapshotSupported()) {
			itemKinds[itemCount] = 61;
			itemCount++;
		}
		if (PhotoFrameCanvas.isFileApiSupported()) {
			itemKinds[itemCount] = 62;
			itemCount++;
		}
		itemKinds[itemCount] = 63;
		itemCount++;
		itemKinds[itemCount] = 64;
		itemCount++;
		itemKinds[itemCount] = 65;
		itemCount++;
		// Sized after counting, so it holds exactly one y per shown option.
		itemYs = new int[itemCount];
	}

	final public void paint(Graphics graphics) {
		if (this.updatePending == true) {
			this.updatePending = false;
			requestPaint();
		}
		if (this.repaintPending == true) {
			this.repaintPending = false;
			try {
				paintBackground(graphics);
				paintFooter(graphics);
				// Each row advances by the height of image 6 plus a 2-pixel gap.
				final int iconHeight = TextRenderer.images[6].getHeight() + 2;
				// Centres the list vertically. With viewHeight 200, an icon row height of 20
				// and 5 items, the first button starts at y = 50.
				int y = (this.viewHeight - (iconHeight * itemCount)) / 2;
				for (int i = 0; i < itemCount; i++) {
					paintButton(graphics, y, TextRenderer.strings[itemKinds[i]], (selected == i));
					itemYs[i] = y;
					y += iconHeight;
				}
			} catch (Exception exception) {
				new StringBuffer().append("This error should never happen: ").append(exception).toString();
			}
		}
	}

	public static void reset() {
		// Puts the selection back on the first row before switching to this screen.
		selected = 0;
		StateManager.changeState(screenId);
	}

	public final void release() {
		// Drops the reference to image 66, then asks for a collection.
		TextRenderer.images[66] = null;
		System.gc();
	}

	public final void handleCommand(int action) {
		switch (action) {
		case 1:
			// Adding itemCount keeps the operand non-negative, since Java's % can return a
			// negative result. With 5 items, (0 + 5 - 1) % 5 = 4, so moving up from the first row
			// wraps to the last.
			selected = ((selected + itemCount - 1) % itemCount);
			requestUpdate();
			PhotoFrameCanvas.keyRepeatActive = true;
			return;
		case 2:
			// With 5 items, (4 + 5 + 1) % 5 = 0, so moving down from the last row wraps to the
			// first.
			selected = ((selected + itemCount + 1) % itemCount);
			requestUpdate();
			PhotoFrameCanvas.keyRepeatActive = true;
			return;
		case 5:
		case 7:
			// Dispatch is on the option's kind rather than its row, so it stays correct when the
			// optional entries are absent.
			switch (itemKinds[selected]) {
			case 61:
				CameraScreen.show();
				return;
			case 63:
				MessageScreen2.buildMessage();
				return;
			case 64:
				TextState.refreshText();
				return;
			case 62:
				// The second option opens Gallery once MessageScreen is ready, and
				// MessageScreen otherwise.
				if (MessageScreen.ready) {
					StateManager.changeState(Gallery.screenId);
				} else {
					StateManager.changeState(MessageScreen.screenId);
				}
				return;
			case 65:
				PhotoFrameCanvas.exitApp();
				break;
			}
			return;
		case 6:
			// Action 6 exits whichever row is selected.
			PhotoFrameCanvas.exitApp();
			return;
		default:
			return;
		}
	}

	final public void onPointerRelease() {
		int buttonHeight = ((spacing[0] + 20) + 2);
		for (int i = 0; i < itemCount; i++) {
			// Row tops are offset by originY before they are compared with the pointer y.
			if (TextRenderer.instance.pointerY >= originY + itemYs[i] && TextRenderer.instance.pointerY < originY + itemYs[i] + buttonHeight) {
				selected = i;
				requestUpdate();
				// A touch selects the row and then replays key 5, so it follows the same path as
				// confirming with a key. Only the first row hit acts, as the hit rows may overlap.
				StateManager.forwardKeyPress(5);
				return;
			}
		}
	}

	final public int getStateId() {
		return screenId;
	}

	public final String toString() {
		// Gives the class name and the current screenId.
		return new StringBuffer().append("").append(getClass().getName()).append(" (id = ").append(screenId).append(")").toString();
	}
}
