/*
 * Lists frame thumbnails in a scrollable ImageGrid and passes the chosen frame on for loading, or
 * to CodeScreen when it is locked. loadFrameInfo reads frames.bin once into static tables (a count
 * byte, one lock byte per frame, then a width and a height short per frame) that other screens
 * read by currentFrame. onShow builds a new grid and starts a thread whose run loads thumbnails
 * into it one by one, repainting after each. Commands and pointer events are forwarded to the
 * grid; a select releases the thumbnails and hands the frame image index to LoadingScreen3.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class FrameLoader extends BaseScreen implements Runnable {
	/**
	 * Replaced by each onShow and nulled by releaseFrames; the loading thread compares it with its
	 * own copy to know when to stop.
	 */
	private ImageGrid frameView;

	public static int screenId;

	public static FrameLoader instance;

	/**
	 * True marks a locked frame; stays null until loadFrameInfo runs, which is also how that
	 * method knows it has already loaded.
	 */
	public static boolean[] frameLocks;

	public static int[] frameWidths;

	public static int[] frameHeights;

	/**
	 * Index into frameWidths and frameHeights for the chosen frame; SaveScreen reads it to size
	 * the output image.
	 */
	public static int currentFrame;

	public static int frameCount;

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
		instance = this;
		screenId = StateManager.stateCount;
		titleId = 6;
		leftSoftKey = 7;
		rightSoftKey = 10;
		applyLayout(0);
	}

	/**
	 * Loads info about frames.
	 */
	public static void loadFrameInfo() {
		// frameLocks is assigned before the lock bytes are read, so even if reading then fails,
		// later calls return here without retrying.
		if (null != frameLocks) {
			return;
		}

		DataInputStream in = null;
		InputStream stream = null;

		try {
			stream = new Object().getClass()
					.getResourceAsStream("/frames.bin");
			in = new DataInputStream(stream);

			// The first byte is the frame count, read as an unsigned value from 0 to 255.
			final int numFrames = in.read();
			frameCount = numFrames;
			frameLocks = new boolean[16];

			// debug text, built but not printed
			String.valueOf("numFrames = " + numFrames);
			for (int i = 0; i < numFrames; ++i) {
				frameLocks[i] = 0 != in.read();
				String.valueOf("frameLocks[" + i + "] = " + frameLocks[i]);
			}

			frameWidths = new int[numFrames];
			frameHeights = new int[numFrames];
			for (int i = 0; i < numFrames; ++i) {
				// Each size is a big-endian 16-bit value; for 2 frames the file holds 1 count
				// byte, 2 lock bytes and 8 size bytes.
				frameWidths[i] = in.readShort();
				frameHeights[i] = in.readShort();
			}
		} catch (Exception e) {
			String.valueOf("Error reading locks, " + e);
		} finally {
			PhotoFrameCanvas.closeStream(in);
			PhotoFrameCanvas.closeStream(stream);
		}
	}

	/**
	 * Returns only the count byte, or -1 if reading throws; the finally block still closes both
	 * streams after the early return.
	 */
	private static int readFrameCount() {
		int result = -1;
		DataInputStream in = null;
		InputStream stream = null;

		try {
			stream = new Object().getClass().getResourceAsStream("/frames.bin");
			in = new DataInputStream(stream);
			final int numFrames = in.read();
			return numFrames;
		} catch (Exception e) {
			// debug text, built but not printed
			String.valueOf("Error reading locks, " + e);
		} finally {
			PhotoFrameCanvas.closeStream(in);
			PhotoFrameCanvas.closeStream(stream);
		}

		return result;
	}

	/**
	 * Loads frames.
	 */
	public void run() {
		// Reads only the count from frames.bin, so this works even if loadFrameInfo() has not filled the
		// tables.
		final int numFrames = readFrameCount();
		frameCount = numFrames;
		// debug text, built but not printed
		String.valueOf("numFrames = " + numFrames);

		// Frame thumbnails sit in every third slot from 13: for 3 frames, slots 13, 16 and 19.
		// Loading stops once releaseFrames() or a later visit has replaced this grid.
		final ImageGrid view = frameView;
		for (int i = 13; i < 13 + numFrames * 3 && view == frameView; i += 3) {
			// loadImage fills TextRenderer.images[i]; a null slot means the image did not load and
			// is skipped.
			TextRenderer.loadImage(i);
			if (null == TextRenderer.images[i]) {
				continue;
			}
			final int width = TextRenderer.images[i].getWidth();
			// An image narrower than 5 pixels is dropped from the cache instead of being shown.
			if (width < 5) {
				TextRenderer.images[i] = null;
				String.valueOf("invalid frame #" + i);
				continue;
			}

			view.addImage(TextRenderer.images[i]);

			// Repainting after each thumbnail lets the grid fill in progressively while loading
			// continues.
			StateManager.requestRepaint();
			PhotoFrameCanvas.instance.repaint();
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

			if (null != frameView) {
				frameView.paintItems(g, true);
			}
		}
	}

	public static void show() {
		StateManager.changeState(screenId);
	}

	public void onShow() {
		// The grid starts 5 pixels down and is 10 pixels shorter than the view: a 300-pixel view
		// gives a 290-pixel grid.
		frameView = new ImageGrid(this, 0, 5, viewWidth, viewHeight - 5
				- 5);

		new Thread(this).start();
	}

	private void releaseFrames() {
		// Clears every third slot from 13 to 55, fifteen slots in all, so the full frame has
		// memory to load.
		for (int i = 13; i <= 55; i += 3) {
			TextRenderer.images[i] = null;
		}

		if (null != frameView) {
			frameView.release();
		}

		frameView = null;

		System.gc();
	}

	public void handleCommand(int command) {
		if (null != frameView) {
			// Every command reaches the grid first, so the selection has already moved when the
			// switch below reads it.
			frameView.moveSelection(command);
		}

		switch (command) {
		case 5:
		case 7:
			if (null != frameView) {
				// frameLocks is only filled by loadFrameInfo(); it must have run before a select command
				// arrives here.
				if (!frameLocks[frameView.selected]) {
					// Frame images sit two slots before their thumbnails: selection 0 gives 11
					// (thumbnail 13), selection 2 gives 17 (thumbnail 19).
					final int frame = 11 + frameView.selected * 3;
					currentFrame = frameView.selected;
					releaseFrames();
					LoadingScreen3.targetFrame = frame;
					LoadingScreen3.show();
				} else {
					// Locked frames go to CodeScreen; unlockCurrentFrame later clears the lock of
					// the selected frame.
					CodeScreen.show();
				}
			}
			break;

		case 6:
			StateManager.goBack();
			break;

		default:
			// no action
		}
	}

	/**
	 * Needs frameView to be non-null; the lock is cleared only in memory, and loadFrameInfo will
	 * not reread it because frameLocks is already set.
	 */
	public void unlockCurrentFrame() {
		frameLocks[frameView.selected] = false;
	}

	public void onPointerPress() {
		if (null != frameView) {
			frameView.onPointerPressed();
		}
	}

	public void onPointerRelease() {
		if (null != frameView) {
			frameView.onPointerSelect();
		}
	}

	public void onPointerDrag(int type, int y) {
		if (null != frameView) {
			frameView.onDrag(y);
		}
	}

	public int getStateId() {
		return screenId;
	}
	public String toString() {
		return "" + getClass().getName() + " (id = " + screenId + ")";
	}

}
