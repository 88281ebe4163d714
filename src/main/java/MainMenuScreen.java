import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseScreen
{
	private static final int MENU_MAIN = 0;
	private static final int MENU_BLUETOOTH = 1;
	private static final int MENU_MMS = 2;
	
	private static int selectedIndex = 0;
	private static int menuItemCount = 1;
	private static int[] itemTops;
	private static Image headerImage;
	
	// Screen state ID
	public static int screenId = -2;

	// Line height per font
	public static byte[] margins = { 8, 8 };

	// Line spacing per font
	public static byte[] offsets = { 5, 6 };

	// Screen title
	public static String title;

	// Unused resource tables
	static
	{
		byte[] shadowOffsets = { -3, -3 };
		String[] imagePaths = { "/0.png", "/1.png", "/2.png", "/3.png", "/4.png", "/5.png", "/6.png", "/7.png", "/8.png",
				"/9.png", "/10.png", "/11.png", "/12.png", "/13.png", "/14.png", "/15.png", "/16.png", "/17.png",
				"/18.png", "/19.png", "/20.png", "/21.png", "/22.png", "/23.png", "/24.png", "/25.png", "/26.png",
				"/27.png", "/28.png", "/29.png", "/30.png", "/31.png", "/32.png", "/33.png", "/34.png", "/35.png",
				"/36.png", "/37.png", "/38.png", "/39.png", "/40.png", "/41.png", "/42.png", "/43.png", "/44.png",
				"/45.png", "/46.png", "/47.png", "/48.png", "/49.png", "/50.png", "/51.png", "/52.png", "/53.png",
				"/54.png", "/55.png", "/56.png", "/57.png", "/58.png", "/59.png", "/60.png", "/61.png", "/62.png",
				"/63.png", "/64.png", "/65.png", "/66.png", "/67.png", "/68.png", "/69.png", "/70.png", "/71.png",
				"/72.png", "/73.png" };
	}

	// Measures full vertical height of a text block
	private static int measureTextBlock(String text)
	{
		int lines = TextRenderer.countLines(text);

		// A block of n lines takes n line heights plus n - 1 gaps. With font 1 and 2 lines, 8*2 +
		// 6*1 = 22.
		return margins[TextRenderer.currentFont] * lines + offsets[TextRenderer.currentFont] * (lines - 1);
	}

	// Initializes the main menu screen
	public void init()
	{
		// Takes the next state number at creation time, so openWithTitle must not run before this
		// screen exists.
		screenId = StateManager.stateCount;

		titleId = 5;
		leftSoftKey = 7;
		rightSoftKey = 10;

		applyLayout(0);

		// Calculate item count
		menuItemCount = 1;
		selectedIndex = 0;
		menuItemCount++;
		menuItemCount++;

		// Allocate Y positions of items
		itemTops = new int[menuItemCount];
	}

	// Releases screen resources
	public void release()
	{
		TextRenderer.images[68] = null;
		System.gc();
	}

	// Handles keyboard commands
	public void handleCommand(int command)
	{
		switch (command)
		{
		case 1: // Up
			// Adding the item count before subtracting keeps the modulo from going negative, so Up
			// on item 0 wraps to the last item.
			selectedIndex = (selectedIndex + menuItemCount - 1) % menuItemCount;
			requestUpdate();
			PhotoFrameCanvas.keyRepeatActive = true;
			return;

		case 2: // Down
			selectedIndex = (selectedIndex + menuItemCount + 1) % menuItemCount;
			requestUpdate();
			PhotoFrameCanvas.keyRepeatActive = true;
			break;

		case 5: // Select
		case 7: // Fire
			switch (selectedIndex)
			{
			case MENU_MAIN:
				ActionHandler.reset();
				return;
			case MENU_BLUETOOTH:
				DeviceScanState.show();
				return;
			case MENU_MMS:
				OptionsScreen.reset();
				break;
			}
			break;

		case 6: // Back
			ActionHandler.reset();
			return;
		}
	}

	// Handles touch input
	public void onPointerRelease()
	{
		// The hit height is fixed at the font-0 line height plus 22, not the painted row height.
		int itemHeight = margins[0] + 20 + 2;

		for (int touched = 0; touched < menuItemCount; touched++)
		{
			if (TextRenderer.instance.pointerY >= originY + itemTops[touched] &&
				TextRenderer.instance.pointerY < originY + itemTops[touched] + itemHeight)
			{
				selectedIndex = touched;
				requestUpdate();

				// A touch inside a row selects it and then sends a Select, so one tap both
				// highlights and opens the item. Only the first row hit acts, as the hit rows may
				// overlap.
				StateManager.forwardKeyPress(5);
				return;
			}
		}
	}

	// Paints the main menu
	public void paint(Graphics g)
	{
		int height, spacing, imgW, imgH, x, y2;
		String text;

		// Request repaint if updates are pending
		if (updatePending)
		{
			updatePending = false;
			requestPaint();
		}

		if (repaintPending)
		{
			repaintPending = false;
			paintBackground(g);
			setBackdropAlpha(0, 5);

			// Load header image
			if (TextRenderer.images[68] == null)
			{
				TextRenderer.loadImage(68);
			}

			if (headerImage == null)
			{
				headerImage = TextRenderer.images[68];
			}

			// Get header image dimensions
			imgW = headerImage.getWidth();
			imgH = headerImage.getHeight();

			// Button row height
			height = TextRenderer.images[6].getHeight() + 2;

			text = TextRenderer.wrapText(TextRenderer.strings[36] + title, viewWidth - 15);

			// Calculate spacing
			if (PhotoFrameCanvas.isFileApiSupported() && StateManager.screenHeight > StateManager.screenWidth)
			{
				spacing = (viewHeight - height * menuItemCount - measureTextBlock(text) - imgH) / 4;
			}
			else
			{
				spacing = (viewHeight - height * menuItemCount - imgH) / 3;
			}

			// Draw header image
			x = (viewWidth - imgW) / 2;
			y2 = spacing;

			g.drawImage(headerImage, originX + x, originY + y2, 0);

			y2 += spacing + imgH;

			// Draw title in portrait mode when supported; drawLines centres each line on the view's
			// middle
			if (PhotoFrameCanvas.isFileApiSupported() && StateManager.screenHeight > StateManager.screenWidth)
			{
				TextRenderer.drawLines(g, text, originX + viewWidth / 2, originY + y2);
				y2 += measureTextBlock(text) + spacing;
			}

			// Menu buttons
			paintButton(g, y2, TextRenderer.strings[49], selectedIndex == MENU_MAIN);
			// Row tops are saved during paint, so touch hit-testing uses the positions from the
			// last paint.
			itemTops[MENU_MAIN] = y2;
			y2 += height;

			paintButton(g, y2, TextRenderer.strings[50], selectedIndex == MENU_BLUETOOTH);
			itemTops[MENU_BLUETOOTH] = y2;
			y2 += height;

			paintButton(g, y2, TextRenderer.strings[51], selectedIndex == MENU_MMS);
			itemTops[MENU_MMS] = y2;
		}
	}

	// Opens the main menu with a given title
	public static void openWithTitle(String title)
	{
		selectedIndex = 0;

		MainMenuScreen.title = title;
		// Whatever the save screen holds replaces the header, scaled to 40% of the screen height.
		// If it is null, paint falls back to image slot 68.
		headerImage = SaveScreen.sourceImage;

		if (headerImage != null)
		{
			headerImage = ImageScaler.scale(headerImage, StateManager.screenHeight * 4 / 10);
		}

		StateManager.changeState(screenId);
	}

	// Returns the state ID
	public int getStateId()
	{
		return screenId;
	}

	// Returns a string description of this state
	public String toString()
	{
		return "" + getClass().getName() + " (id = " + screenId + ")";
	}
}
