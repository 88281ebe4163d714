/*
 * Shows an animated loading message while a worker thread prepares ImageViewScreen. Callers set
 * loadingImage and targetFrame before show(); once paint sees the screen settled, it starts run,
 * which passes the image and frame index to ImageViewScreen and switches to it. On failure an
 * error screen is shown instead, and back goes to ImageLoader.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen3 extends BaseScreen implements Runnable {

	public static int screenId;
	private boolean loadStarted;
	/**
	 * Set by callers before show(); handed to ImageViewScreen as its source image.
	 */
	public static Image loadingImage;
	/**
	 * Frame image index; FrameLoader sets it to 11 plus three times the selected frame.
	 */
	public static int targetFrame;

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
		leftSoftKey = -1;
		rightSoftKey = 10;
		skipOnBack = true;
		applyLayout(0);
	}

	public static void show() {
		StateManager.changeState(screenId);
	}

	/**
	 * The source image is set before loadFrame, and the state changes only if both calls succeed.
	 */
	public void run() {
		try {
			ImageViewScreen.setSourceImage(loadingImage);
			ImageViewScreen.loadFrame(targetFrame);
			StateManager.changeState(ImageViewScreen.screenId);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			ErrorScreen.showMessage(28);
			PhotoFrameCanvas.sleep(200);
		} catch (Exception e) {
			ErrorScreen.showError("Error: " + e);
		}
	}

	public void onEnter(int previousIndex) {
		loadStarted = false;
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
			// 500 ms per step: at 1000 ms, 1000 / 500 = 2 and 2 % 3 = 2, giving "...".
			final int mod = (int) ((System.currentTimeMillis() / 500) % 3);
			if (mod == 0) {
				dots = ".";
			} else if (mod == 1) {
				dots = "..";
			} else {
				dots = "...";
			}

			TextRenderer.setFontAndImage(0, 5);
			final int width = TextRenderer.measureStringAt(17);
			TextRenderer.drawString(g, TextRenderer.strings[17] + dots, originX + (viewWidth - width)
					/ 2, originY + viewHeight / 3);

			requestUpdate();
		}

		// The load thread starts only once the screen has settled at x = 0; onEnter clears the
		// flag so the next showing starts a new load.
		if (0 == originX && !loadStarted) {
			loadStarted = true;
			new Thread(this).start();
		}
	}

	public void handleCommand(int command) {
		switch (command) {
		case 6:
			// Back goes to ImageLoader rather than to the previous state; a load thread already
			// running is not stopped.
			ImageLoader.show();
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
