/*
 * Composes the viewed photo into the chosen frame, encodes it and saves it while showing a
 * progress message. paint starts run on a worker thread once the screen has settled; run builds
 * the image with buildFrameImage, encodes it with ImageEncoder and, when the file API is
 * supported, writes it under FileStore's directory and adds it to Gallery before opening the main
 * menu with the file name. stage picks the string paint shows, moving from 20 to 21 to 16. Back
 * sets cancelled, which run checks between steps, and steps back two states.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Saves the frame image.
 */
public final class SaveScreen extends BaseScreen implements Runnable {
	public static int screenId;
	private boolean saveStarted;
	/**
	 * Set on the UI thread by back and checked by the worker between steps; a step already
	 * underway still finishes.
	 */
	private boolean cancelled;
	/**
	 * Both the progress step and the string index paint shows.
	 */
	private int stage;

	/**
	 * Cleared at the start of each run, so it stays null until encoding has finished.
	 */
	public static byte[] savedData;
	public static String fileName;
	public static Image sourceImage;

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

	public void run() {
		savedData = null;
		// seconds since a fixed reference time
		final int filenameNumber = (int) (System.currentTimeMillis() / 1000 - 1254787200L);
		// The ${0} placeholder in string 71 is replaced by the seconds count, e.g. 12345 becomes
		// "12345" in the name.
		fileName = PhotoFrameCanvas.replace(TextRenderer.strings[71], "${0}", "" + filenameNumber);

		try {
			stage = 20;
			sourceImage = buildFrameImage();
			if (cancelled) {
				return;
			}

			stage = 21;
			ImageEncoder encoder = new ImageEncoder();
			savedData = encoder.encode(sourceImage, 65);
			if (cancelled) {
				return;
			}

			// debug text, built but not printed
			String.valueOf("done - " + savedData.length + " bytes");

			// Without the file API the encoded bytes stay only in savedData, and the main menu
			// still opens.
			if (PhotoFrameCanvas.isFileApiSupported()) {
				stage = 16;
				String root = FileStore.getDirectory();
				FileStore.saveFile(savedData, root + fileName);
				if (cancelled) {
					return;
				}

				System.gc();

				Gallery.addFile(root + fileName);
			}

			MainMenuScreen.openWithTitle(fileName);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			ErrorScreen.showMessage(28);
			PhotoFrameCanvas.sleep(200);
		} catch (Throwable e) {
			ErrorScreen.showError(TextRenderer.strings[25] + ": " + e);
		}
	}

	/**
	 * Resets so the next visit starts a new save and first shows string 20.
	 */
	public void onEnter(int previousIndex) {
		saveStarted = false;
		stage = 20;
	}

	/**
	 * Maps the viewer's on-screen offsets and scale to frame pixels by the ratio frame size to
	 * view size. With offsetX 20, frameWidth 240 and currentWidth 120, the x offset becomes 40;
	 * with scalePercent 50, frameHeight 320 and currentHeight 160, the scale becomes 100 percent.
	 * The scale uses only the height ratio.
	 */
	private static Image buildFrameImage() {
		System.gc();
		PhotoFrameCanvas.sleep(100);

		final int frameWidth = FrameLoader.frameWidths[FrameLoader.currentFrame];
		final int frameHeight = FrameLoader.frameHeights[FrameLoader.currentFrame];
		final int frameOxffset = ImageViewScreen.offsetX
				* frameWidth
				/ ImageViewScreen.currentWidth;
		final int frameOyffset = ImageViewScreen.offsetY
				* frameHeight
				/ ImageViewScreen.currentHeight;
		final int scalePercent = ImageViewScreen.scalePercent
				* frameHeight
				/ ImageViewScreen.currentHeight;

		Image scaled = ImageScaler.resize(
				ImageViewScreen.sourceImage,
				ImageViewScreen.sourceImage.getWidth() * scalePercent / 100,
				ImageViewScreen.sourceImage.getHeight() * scalePercent / 100);
		// Dropping the source after scaling frees memory before rotation, but it leaves
		// ImageViewScreen without its original image after a save.
		ImageViewScreen.sourceImage = null;

		System.gc();
		PhotoFrameCanvas.sleep(100);
		if (ImageViewScreen.rotation != 0) {
			scaled = ImageScaler.rotate(scaled, ImageViewScreen.rotation, 0);

			System.gc();
			PhotoFrameCanvas.sleep(100);
		}

		// A new mutable image starts filled with white; anchor 0 draws from the top-left corner.
		Image result = Image.createImage(frameWidth, frameHeight);
		Graphics g = result.getGraphics();

		g.drawImage(scaled, frameOxffset, frameOyffset, 0);
		ImageViewScreen.sourceImage = null;

		System.gc();
		PhotoFrameCanvas.sleep(100);

		// The frame overlay is drawn last, over the photo, at the image's origin.
		TextRenderer.loadImage(ImageViewScreen.frameIndex);
		ImageViewScreen.overlayImage = TextRenderer.images[ImageViewScreen.frameIndex];

		g.drawImage(ImageViewScreen.overlayImage, 0, 0, 0);
		System.gc();
		PhotoFrameCanvas.sleep(100);
		return result;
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
			final int mod = (int) ((System.currentTimeMillis() / 500) % 3);
			if (mod == 0) {
				dots = ".";
			} else if (mod == 1) {
				dots = "..";
			} else {
				dots = "...";
			}

			TextRenderer.setFontAndImage(0, 5);
			// stage is both the progress state and the string index shown, so it must be a valid
			// entry in TextRenderer.strings.
			final int width = TextRenderer.measureStringAt(stage);
			TextRenderer.drawString(g, TextRenderer.strings[stage] + dots, originX
					+ (viewWidth - width) / 2, originY + viewHeight / 3);
			requestUpdate();
		}

		// cancelled is cleared only when a new thread starts, so a cancel from a previous visit
		// does not stop this one.
		if (0 == originX && !saveStarted) {
			saveStarted = true;
			cancelled = false;
			new Thread(this).start();
		}
	}

	public void handleCommand(int command) {
		switch (command) {
		case 6:
			// The flag is set before leaving so the worker stops at its next check; the two goBack
			// calls step back two states.
			cancelled = true;
			StateManager.goBack();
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
