/*
 * Shows string 37 in a scrollable TextMenu panel that is rebuilt each time the screen is shown.
 * onShow() calls prepare(), which wraps the text and sizes the panel from the static instance set
 * by init(). Paint, pointer and command handling all use that shared panel. Commands 5 and 7 open
 * the gallery state and 6 goes back.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable screen holding one text panel; prepare() must run before paint, onPointerPress
 * or input, since all of them use panel.
 */
public final class MessageScreen extends BaseScreen {
	public static int screenId;
	private static MessageScreen instance;
	public static boolean ready = false;
	public static String message;
	private static TextMenu panel;

	static {
		// Unused tables
		byte[] topPadding = {8, 8};
		byte[] offsets = {-3, -3};
		byte[] bottomPadding = {5, 6};
		String[] imagePaths = { "/0.png", "/1.png", "/2.png", "/3.png", "/4.png", "/5.png", "/6.png", "/7.png", "/8.png", "/9.png", "/10.png", "/11.png", "/12.png", "/13.png", "/14.png", "/15.png", "/16.png", "/17.png", "/18.png", "/19.png", "/20.png", "/21.png", "/22.png", "/23.png", "/24.png", "/25.png", "/26.png", "/27.png", "/28.png", "/29.png", "/30.png", "/31.png", "/32.png", "/33.png", "/34.png", "/35.png", "/36.png", "/37.png", "/38.png", "/39.png", "/40.png", "/41.png", "/42.png", "/43.png", "/44.png", "/45.png", "/46.png", "/47.png", "/48.png", "/49.png", "/50.png", "/51.png", "/52.png", "/53.png", "/54.png", "/55.png", "/56.png", "/57.png", "/58.png", "/59.png", "/60.png", "/61.png", "/62.png", "/63.png", "/64.png", "/65.png", "/66.png", "/67.png", "/68.png", "/69.png", "/70.png", "/71.png", "/72.png", "/73.png"};
		screenId = -2;
	}

	private static String fitToWidth(String string, int availableWidth) {
		return TextRenderer.wrapText(string, availableWidth);
	}
	private static void setFont(int arg0, int arg1) {
		TextRenderer.setFontAndImage(arg0, arg1);
	}
	public final void init() {
		screenId = StateManager.stateCount;
		// prepare() reads its view size through this static reference, so init must run before
		// prepare().
		instance = this;
		titleId = 5;
		leftSoftKey = 13;
		rightSoftKey = 10;
		skipOnBack = true;
		applyLayout(0);
	}
	public final void onShow() {
		prepare();
	}
	public final void paint(Graphics g) {
		if (updatePending) {
			updatePending = false;
			requestPaint();
		}
		if (repaintPending) {
			repaintPending = false;
			paintBackground(g);
			panel.paint(g, originX + 10, originY);
		}
	}
	public final void prepare() {
		// The text starts with the '§' character, the same one CodeScreen inserts between its two
		// parts.
		message = "§" + TextRenderer.strings[37];
		int iconWidth = TextRenderer.images[70].getWidth();
		// Image 70 must already be loaded or getWidth throws; e.g. screenWidth 240 and an icon 16
		// wide leave 240 - 20 - 16 - 1 = 203 pixels.
		int availableWidth = PhotoFrameCanvas.screenWidth - 2 * 10 - iconWidth  - 1;
		setFont(0, 5);
		message = fitToWidth(message, availableWidth);

		// A panel width of viewWidth - 10 matches the 10-pixel x offset at which paint draws it.
		panel = new TextMenu(message, instance.viewWidth - 10, instance.viewHeight);
		// ready becomes true only after a panel exists.
		ready = true;
	}
	public final void onPointerPress() {
		panel.startDrag();
	}
	public final void onPointerDrag(int x, int y) {
		// Only the vertical coordinate reaches the panel; x is dropped.
		panel.onPointerDrag(y);
	}
	public final void handleCommand(int cmd) {
		// Every command reaches the panel first, so scrolling keys still work; 5, 7 and 6 then
		// also change state.
		panel.handleCommand(cmd);
		switch (cmd) {
			case 5:
			case 7:
				StateManager.changeState(Gallery.screenId);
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
