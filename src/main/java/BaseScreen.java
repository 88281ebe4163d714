import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class BaseScreen
{
	// Screen bounds
	public int originX, originY;
	public int viewWidth, viewHeight;

	// Back-stack and transition flags
	public boolean skipOnBack;
	public int slideDirection;
	public boolean active;

	// Screen parameters set by subclasses
	public int leftSoftKey = -1;
	public int rightSoftKey = -1;
	public int titleId = -1;
	public int layoutId = -1;

	// Redraw flags
	public boolean repaintPending;
	public boolean updatePending;

	// Unused resource tables
	static
	{
		byte[] shadowOffsets = { -3, -3 };
		byte[] lineGaps = { 5, 6 };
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

	// Constructor
	public BaseScreen()
	{
		// init runs from the constructor, before any subclass field initialisers, so a subclass
		// init must not depend on its own field defaults.
		init();
	}

	// Called once when screen is created
	public void init()
	{
	}

	// Pointer pressed away from the touch buttons
	public void onPointerPress()
	{
	}

	// Applies predefined layout dimensions based on layout ID
	public final void applyLayout(int layoutId)
	{
		this.layoutId = layoutId;

		// Only layout 0 sets bounds: full width, between the top and bottom bars. Any other id
		// leaves the bounds unchanged.
		switch (layoutId)
		{
		case 0:
			originX = 0;
			originY = StateManager.topBarHeight;
			
			viewWidth = PhotoFrameCanvas.screenWidth;
			viewHeight = PhotoFrameCanvas.screenHeight - StateManager.topBarHeight - StateManager.bottomBarHeight;

			return;
		}
	}

	// Resets layout to current state
	public final void relayout()
	{
		applyLayout(layoutId);
	}

	// Called each time the screen is shown
	public void onShow()
	{
	}

	// Receives a text message
	public void onMessage(String msg)
	{
	}

	// Handles a command
	public void handleCommand(int command)
	{
	}

	// Key released
	public void onKeyRelease()
	{
	}

	// Called on a forward change to this screen, with the index of the screen left
	public void onEnter(int previousIndex)
	{
	}

	// Pointer dragged by (x, y)
	public void onPointerDrag(int x, int y)
	{
	}

	// Pointer released
	public void onPointerRelease()
	{
	}

	// Called when screen needs to be repainted
	public void paint(Graphics g)
	{
	}

	// Requests a repaint
	public final void requestPaint()
	{
		repaintPending = true;
	}

	// Requests a UI redraw
	public final void requestUpdate()
	{
		updatePending = true;
	}

	// Releases screen resources
	public void release()
	{
	}

	// Returns unique state identifier
	public int getStateId()
	{
		return -1;
	}

	// Returns a human-readable string describing this screen
	public String toString()
	{
		return "base state class";
	}

	// Tiles the background image over the screen area
	public final void paintBackground(Graphics g)
	{
		g.setClip(originX, originY, viewWidth, viewHeight);

		// Tiles from the view origin in steps of the tile size, so the last row and column are cut
		// off by the clip.
		for (int x = 0; x < viewWidth; x += PhotoFrameCanvas.imageWidth)
		{
			for (int y = 0; y < viewHeight; y += PhotoFrameCanvas.imageHeight)
			{
				g.drawImage(TextRenderer.images[3], originX + x, originY + y, 0);
			}
		}
	}

	// Paints footer bar to the screen (bottom of the screen)
	public final void paintFooter(Graphics g)
	{
		if (TextRenderer.images[66] == null)
		{
			TextRenderer.loadImage(66);
		}

		int x = TextRenderer.images[66].getWidth();
		int y = TextRenderer.images[66].getHeight();

		g.drawImage(TextRenderer.images[66], originX + (viewWidth - x) / 2, originY + viewHeight - y, 0);
	}

	// Paints tiled background in a given rectangle
	public final void paintTiledArea(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);

		for (int tx = 0; tx < viewWidth; tx += PhotoFrameCanvas.imageWidth)
		{
			for (int ty = 0; ty < viewHeight; ty += PhotoFrameCanvas.imageHeight)
			{
				g.drawImage(TextRenderer.images[3], originX + tx, originY + ty, 0);
			}
		}
	}

	// Paints a menu button that is centered horizontally
	public final void paintButton(Graphics g, int y, String label, boolean selected)
	{
		int w, x, textW;
		int height;
		int textY;

		// A sound plays every time a button is painted.
		playSound(1);

		// Minimum button width
		w = measureText("Xxxxxxxxxxxxxxxxx") + 20;

		setBackdropAlpha(selected ? 1 : 0, selected ? 4 : 5);

		textW = measureText(label);

		// If text is wider than base width, adjust button width
		w = (textW + 20 > w) ? (textW + 20) : w;

		// Vertically center text
		height = TextRenderer.images[6].getHeight();
		// Centres one line of text in the button image height, using the padding as the text
		// height. Odd leftover pixels round down.
		textY = (height - padding[0]) / 2;

		// Center horizontally
		x = (viewWidth - w) / 2;

		// Draw button background
		SelectionDrawer.drawSelection(g, originX + x, originY + y, w, selected ? 7 : 6);

		// Draw centered text
		drawTextLine(g, label, originX + x + (w - textW) / 2, originY + y + textY);
	}

	// Paints a simple horizontal line of text with an underline if selected
	public final void paintItem(Graphics g, int y, String text, boolean selected)
	{
		setBackdropAlpha(0, 5);

		int textWidth = measureText(text);

		g.setClip(originX, originY, viewWidth, viewHeight);
		drawTextLine(g, text, originX + 10, originY + y + 5);

		// Draw underline for selected item
		if (selected)
		{
			g.setClip(originX, originY, viewWidth, viewHeight);
			g.setColor(0x8F1EBB);
			// The underline is a 1-pixel line one pixel below the text line, at the text's width.
			g.fillRect(originX + 10, originY + y + 5 + padding[0] + 1, textWidth, 1);
		}
	}

	// Paints a row with a label and a value
	public final void paintRow(Graphics g, int y, String label, String value, boolean selected)
	{
		int innerPadding = 10;
		int width = viewWidth - innerPadding * 2;

		setBackdropAlpha(0, 5);

		int height = TextRenderer.images[8].getHeight();
		int textY = (height - padding[0]) / 2;

		// Draw selection highlight
		SelectionDrawer.drawSelection(g, originX + innerPadding, originY + y + padding[0] + 3, width, selected ? 9 : 8);

		// Draw label and value
		drawTextLine(g, label, originX + innerPadding, originY + y);
		drawTextRight(g, value, originX + viewWidth / 2, originY + y + padding[0] + 3 + textY);
	}

	////////////////
	// Text and sound helpers

	public static byte[] padding = { 8, 8 };	// Padding used in buttons, rows and menu items

	public static int drawTextLine(Graphics g, String text, int x, int y)
	{
		return TextRenderer.drawString(g, text, x, y);
	}

	public static int drawTextRight(Graphics g, String text, int x, int y)
	{
		return TextRenderer.drawLines(g, text, x, y);
	}

	public static int measureText(String text)
	{
		return TextRenderer.measureText(text);
	}

	public static void setBackdropAlpha(int alpha, int step)
	{
		TextRenderer.setFontAndImage(alpha, step);
	}

	public static void playSound(int sound)
	{
		TextRenderer.playSound(sound);
	}

	// Show message to the user
	public static void showMessage (String text, int type)
	{
		// Shows the alert and then gives the display back to the canvas at once.
		MainMIDlet.instance.showAlert("", text, 2048, type);
		Display.getDisplay(MainMIDlet.instance).setCurrent(MainMIDlet.instance.canvas);
	}
};
