/*
 * Draws a frame image with a wrapped caption beneath it and, on confirm, resets the action flow.
 * paint() loads image 68 on first use and defers drawing to the next repaint. release() drops the
 * references to images 68 and 66 so their memory can be reclaimed. show() only switches to this
 * state, so init() must have set screenId first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen shown once an MMS is sent: a frame image centred above the "sent" caption (string 19).
 */
public final class LoadingScreen extends BaseScreen {
	public static byte[] topPadding = {8, 8};
	public static byte[] bottomPadding;
	public static int screenId;

	static {
		// Unused tables
		byte[] offsets = {-3, -3};
		bottomPadding = new byte[]{5, 6};
		String[] imagePaths = { "/0.png", "/1.png", "/2.png", "/3.png", "/4.png", "/5.png", "/6.png", "/7.png", "/8.png", "/9.png", "/10.png", "/11.png", "/12.png", "/13.png", "/14.png", "/15.png", "/16.png", "/17.png", "/18.png", "/19.png", "/20.png", "/21.png", "/22.png", "/23.png", "/24.png", "/25.png", "/26.png", "/27.png", "/28.png", "/29.png", "/30.png", "/31.png", "/32.png", "/33.png", "/34.png", "/35.png", "/36.png", "/37.png", "/38.png", "/39.png", "/40.png", "/41.png", "/42.png", "/43.png", "/44.png", "/45.png", "/46.png", "/47.png", "/48.png", "/49.png", "/50.png", "/51.png", "/52.png", "/53.png", "/54.png", "/55.png", "/56.png", "/57.png", "/58.png", "/59.png", "/60.png", "/61.png", "/62.png", "/63.png", "/64.png", "/65.png", "/66.png", "/67.png", "/68.png", "/69.png", "/70.png", "/71.png", "/72.png", "/73.png"};
		// Set to -2 until init assigns the real state id, so show before init targets -2.
		screenId = -2;
	}

	private static int drawText(Graphics graphics, String string, int x, int y) {
		return TextRenderer.drawLines(graphics, string, x, y);
	}
	private static String fitToWidth(String string, int availableWidth) {
		return TextRenderer.wrapText(string, availableWidth);
	}
	public final void init() {
		// The state count at init becomes the id returned by show() and getStateId().
		screenId = StateManager.stateCount;
		titleId = 5;
		leftSoftKey = 7;
		rightSoftKey = 10;
		applyLayout(0);
	}
	public final void paint(final Graphics g) {
		if (updatePending) {
			updatePending = false;
			requestPaint();
		}
		if (repaintPending) {
			repaintPending = false;
			paintBackground(g);
			paintFooter(g);
			// The frame image is loaded lazily and drawn on the repaint requested here
			if (TextRenderer.images[68] == null) {
				TextRenderer.loadImage(68);
				requestPaint();
				return;
			}
			final int frame_w = TextRenderer.images[68].getWidth();
			final int frame_h = TextRenderer.images[68].getHeight();
			final int frame_x = (viewWidth - frame_w) / 2;
			// Centres the frame on a third of the height, raised by topPadding[0]; e.g. viewHeight
			// 300 and frame height 60 give 100 - 30 - 8 = 62.
			final int frame_y = (viewHeight / 3) - frame_h / 2 - topPadding[0];
			g.drawImage(TextRenderer.images[68], originX + frame_x, originY + frame_y, 0);
			// Wraps to 15 pixels less than the view width, recomputed on every repaint.
			String caption = fitToWidth(TextRenderer.strings[19], viewWidth - 15);
			// Places the caption under the frame with a gap of bottomPadding[0]; the same numbers
			// give 100 + 30 + 5 = 135.
			final int text_y = (viewHeight / 3) + frame_h / 2 + bottomPadding[0];
			drawText(g, caption, originX + viewWidth / 2, originY + text_y);
		}
	}
	public final void release() {
		TextRenderer.images[68] = null;
		TextRenderer.images[66] = null;
		// The references are cleared first so this collection can reclaim the images.
		System.gc();
	}
	public static void show() {
		StateManager.changeState(screenId);
	}
	public final void handleCommand(final int command) {
		switch (command) {
			case 5:
			// Commands 5 and 7 reset ActionHandler, 6 goes back, and other commands do nothing.
			case 7:
				ActionHandler.reset();
				break;
			case 6:
				StateManager.goBack();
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
