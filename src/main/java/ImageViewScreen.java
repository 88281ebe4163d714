import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageViewScreen extends BaseScreen
{
	// Screen state ID
	public static int screenId = -2;

	// Line height per font
	public static byte[] margins = { 8, 8 };

	// Line spacing per font
	public static byte[] offsets = { 5, 6 };

	// Step values (pan, rotate, zoom)
	private int panStep = 2;
	private int rotateStep = 10;
	private int zoomStep = 1;

	// Images
	private static Image scaledImage;
	private static Image currentImage;
	public static Image sourceImage;
	public static Image overlayImage;

	// Image offsets
	public static int offsetX, offsetY;

	// Scale and rotation
	public static int scalePercent, rotation;

	// Image dimensions
	private static int sourceWidth, sourceHeight;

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

	// Initializes the image view screen
	public void init()
	{
		screenId = StateManager.stateCount;

		titleId = 41;
		leftSoftKey = 12;
		rightSoftKey = 10;

		applyLayout(0);
	}

	// Draws the text with the given ID
	private static int drawSymbol(Graphics g, int symbol, int x, int y)
	{
		return TextRenderer.drawStringAt(g, symbol, x, y);
	}

	// Draws a line of text centered
	private static int drawLabel(Graphics g, String text, int x, int y)
	{
		return TextRenderer.drawLines(g, text, x, y);
	}

	// Counts the lines of a text
	private static int countLines(String text)
	{
		return TextRenderer.countLines(text);
	}

	// Attempts to fetch a label by ID
	private static String fetchLabel(int id, int maxWidth)
	{
		return TextRenderer.wrapStringAt(id, maxWidth);
	}

	// Measures full vertical height of a text block
	private static int measureTextBlock(String text)
	{
		int lines = countLines(text);

		// Each line takes the font's line height, and a gap is added only between lines. With 3
		// lines and font 0 that is 8*3 + 5*2 = 34.
		return margins[TextRenderer.currentFont] * lines + offsets[TextRenderer.currentFont] * (lines - 1);
	}

	// Initiates a fade effect
	private static void setFadeLevel(int alpha, int duration)
	{
		TextRenderer.setFontAndImage(alpha, duration);
	}

	// Sets source image for the image view screen
	public static void setSourceImage(Image image)
	{
		sourceImage = image;

		sourceWidth = sourceImage.getWidth();
		// Throws if the image is null; the scale and both cached sizes are taken from this image.
		sourceHeight = sourceImage.getHeight();

		// Fits the source to about 180 pixels tall, so 18000 / 360 gives 50, and an image taller
		// than 18000 pixels yields 0. Integer division throws when the height is zero.
		scalePercent = 18000 / sourceHeight;

		// The target size is the source size times scalePercent / 100, so a 400x360 source at 50
		// becomes 200x180.
		scaledImage = ImageScaler.resize(sourceImage, sourceWidth * scalePercent / 100, sourceHeight * scalePercent / 100);

		// A new source always starts centred with no pan and no rotation.
		offsetX = offsetY = rotation = 0;
	}

	// Releases image resources
	private static void releaseImages()
	{
		scaledImage = null;
		currentImage = null;

		System.gc();
		PhotoFrameCanvas.sleep(100L);
	}

	// Sets image frame by index
	public static void loadFrame(int frame)
	{
		// Frame n is stored in image slot n + 1, and it is loaded before it is read.
		frameIndex = frame;

		TextRenderer.loadImage(frameIndex + 1);

		currentImage = TextRenderer.images[frameIndex + 1];

		currentWidth = currentImage.getWidth();
		currentHeight = currentImage.getHeight();
	}

	// Current frame index
	public static int frameIndex;

	public static int currentWidth, currentHeight;

	// Paints touch button action grid
	private void drawGridButton(Graphics g, int gridX, int gridY) 
	{
		int bw = TextRenderer.images[72].getWidth();
		int bh = TextRenderer.images[72].getHeight();

		// Draw grid background
		g.setClip(originX, originY, viewWidth, viewHeight);
		g.drawImage(TextRenderer.images[72], originX + gridX, originY + gridY, 0);

		// Cells are registered only while buttonCount is 0 and the layout starts at x = 0. The grid
		// covers 2 rows by 4 columns of equal size cut from the image at slot 72.
		if (originX == 0 && TextRenderer.buttonCount == 0)
		{
			TextRenderer.buttonCount = 0;

			// Initialize the button grid (2 rows x 4 columns)
			for (int row = 0; row < 2; row++)
			{
				for (int col = 0; col < 4; col++)
				{
					int index = row * 4 + col;
					TextRenderer.addButton(originX + gridX + col * bw / 4, originY + gridY + row * bh / 2, bw / 4, bh / 2, index);
				}
			}
		}

		// Draw highlighted cells if active
		if (TextRenderer.buttonCount > 0)
		{
			for (int row = 0; row < 2; row++)
			{
				for (int col = 0; col < 4; col++)
				{
					int x = originX + gridX + col * bw / 4;
					int y = originY + gridY + row * bh / 2;
					int index = row * 4 + col;

					// Only cells whose highlight flag is 1 are repainted, using the highlighted
					// image at slot 73 clipped to that cell.
					if (TextRenderer.buttons[index * 6 + 5] == 1)
					{
						g.setClip(x, y, bw / 4, bh / 2); // clip the cell area
						g.drawImage(TextRenderer.images[73], originX + gridX, originY + gridY, 0);
					}
				}
			}
		}
	}

	// Paints the image view interface (different layouts for portrait and landscape)
	public void paint(Graphics g)
	{
		int imgW, imgH;
		int x, y, height;

		// Request repaint if updates are pending
		if (updatePending)
		{
			updatePending = false;
			requestPaint();
		}

		// If repaint is requested
		if (repaintPending)
		{
			repaintPending = false;
			paintBackground(g);

			// Portrait layout
			if (StateManager.screenWidth < StateManager.screenHeight && currentImage != null && scaledImage != null)
			{
				// Frame image size
				imgW = currentImage.getWidth();
				imgH = currentImage.getHeight();

				x = (viewWidth - imgW) / 2;
				// A wide frame is pushed down by half of its horizontal margin, and a tall frame
				// sits 3 pixels from the top.
				y = imgW > imgH ? x / 2 : 3;

				// Draw image area background
				g.setClip(originX + x, originY + y, imgW, imgH);
				g.setColor(0x000000);
				g.fillRect(originX + x, originY + y, imgW, imgH);

				// Draw image
				g.drawImage(scaledImage, originX + x + offsetX, originY + y + offsetY, 0);
				g.drawImage(currentImage, originX + x, originY + y, 0);

				// Area below the image
				y += imgH;

				// Use grid button layout for compact mode
				if (TextRenderer.pointerActive)
				{
					int bw = TextRenderer.images[72].getWidth();
					int bh = TextRenderer.images[72].getHeight();

					drawGridButton(g, (viewWidth - bw) / 2, y + (viewHeight - y - bh) / 2);
				}
				else
				{
					// The button sizes are scaled from a 240x280 reference, so with viewWidth =
					// 480, w = 116.
					int marginX = 2 * viewWidth / 240;
					int w = 58 * viewWidth / 240;
					int h = 22 * viewHeight / 280;

					// Three button rows get four equal gaps: above, between and below.
					int spacing = (viewHeight - y - h * 3) / 4;
					int btnY = originY + y + spacing;
					int buttonX;
					int symbol, frame;

					for (int i = 0; i < 3; i++)
					{
						// Choose destination X
						buttonX = originX + marginX;

						if (i == 0)
						{
							symbol = 42;
							frame = 0;
						}
						else if (i == 1)
						{
							symbol = 43;
							frame = 1;
						}
						else
						{
							symbol = 44;
							frame = 2;
						}

						// Button icon size
						int buttonW = TextRenderer.images[frame].getWidth();
						int buttonH = TextRenderer.images[frame].getHeight();

						// Center the image in the grid
						int imgX = buttonX + (w - buttonW) / 2;
						int imgY = btnY + (h - buttonH) / 4;

						// Center within grid line row
						g.setClip(originX, originY, viewWidth, viewHeight);
						g.drawImage(TextRenderer.images[frame], imgX, imgY, 0);

						setFadeLevel(0, 5);

						int titleH = margins[0];

						// Label position
						int symbolX = originX + w;
						int symbolY = btnY + (h - titleH) / 4;

						// Draw label
						drawSymbol(g, symbol, symbolX, symbolY);

						// Next row
						btnY += h + spacing;
					}
				}
				
			}
			// Landscape layout
			if (StateManager.screenWidth >= StateManager.screenHeight && currentImage != null && scaledImage != null)
			{
				// Frame image size
				imgW = currentImage.getWidth();
				imgH = currentImage.getHeight();

				x = 0;
				y = (viewHeight - imgH) / 2;

				// Draw image vertically centered
				g.setClip(originX + x, originY + y, imgW, imgH);
				g.drawImage(scaledImage, originX + x + offsetX, originY + y + offsetY, 0);
				g.drawImage(currentImage, originX + x, originY + y, 0);

				// Use the grid button layout in compact mode
				if (TextRenderer.pointerActive)
				{
					int bw = TextRenderer.images[72].getWidth();
					int bh = TextRenderer.images[72].getHeight();

					drawGridButton(g, viewWidth - bw, viewHeight - bh);
				}
				// Side menu with icons and labels
				else
				{
					int menuWidth = viewWidth - imgW;

					// The side menu keeps a minimum width of 86 pixels, even if that overlaps the
					// image.
					if (menuWidth < 86)
					{
						menuWidth = 86;
					}

					paintTiledArea(g, originX + viewWidth - menuWidth, originY, menuWidth, viewHeight);

					String[] fetchedLabels = new String[3]; 
					int button;

					for (int i = 0; i < fetchedLabels.length; i++ )
					{
						button = 42 + i;
						fetchedLabels[i] = fetchLabel(button, menuWidth - 4);
					}

					setFadeLevel(0, 5);

					// Get the height of all 3 items and center them all
					int[] buttonHeights = new int[3];

					buttonHeights[0] = TextRenderer.images[0].getHeight() + offsets[TextRenderer.currentFont] + measureTextBlock(fetchedLabels[0]);
					buttonHeights[1] = TextRenderer.images[1].getHeight() + offsets[TextRenderer.currentFont] + measureTextBlock(fetchedLabels[1]);
					buttonHeights[2] = TextRenderer.images[2].getHeight() + offsets[TextRenderer.currentFont] + measureTextBlock(fetchedLabels[2]);

					// Center the items
					int spacing = (viewHeight - buttonHeights[0] - buttonHeights[1] - buttonHeights[2]) / 4;
					height = originY + spacing;

					int image, imageWidth, imageHeight, textX;

					for ( int i = 0; i < 3; i++)
					{
						if (i == 0)
						{
							image = 0;
						}
						else if (i == 1)
						{
							image = 1;
						}
						else
						{
							image = 2;
						}

						imageWidth = TextRenderer.images[image].getWidth();
						imageHeight = TextRenderer.images[image].getHeight();

						// Calculate X for each menu item
						x = originX + viewWidth - menuWidth + (menuWidth - imageWidth) / 2;

						g.setClip(originX, originY, viewWidth, viewHeight);
						g.drawImage(TextRenderer.images[image], x, height, 0);

						textX = originX + viewWidth - menuWidth / 2;
						y = height + imageHeight + offsets[TextRenderer.currentFont];

						drawLabel(g, fetchedLabels[i], textX, y);

						// Calculate the Y for each menu item
						height += buttonHeights[i] + spacing;
					}
				}
			}
		}

		// Reset pan/zoom speed when keys are released
		if (!PhotoFrameCanvas.keyStates[3] && !PhotoFrameCanvas.keyStates[4] && !PhotoFrameCanvas.keyStates[1] && !PhotoFrameCanvas.keyStates[2])
		{
			panStep = 2;
		}

		if (!PhotoFrameCanvas.keyStates[11] && !PhotoFrameCanvas.keyStates[13])
		{
			zoomStep = 1;
		}
	}

	// Handles keyboard commands
	public void handleCommand(int command)
	{
		TextRenderer.instance.resetButtons();

		// Speed up pan/zoom while keys are held
		if ((PhotoFrameCanvas.keyStates[3] || PhotoFrameCanvas.keyStates[4] || PhotoFrameCanvas.keyStates[1] || PhotoFrameCanvas.keyStates[2]) && panStep < 10)
		{
			panStep++;
		}

		// The zoom step works the same way, growing up to 4 while zoom is held and falling back to
		// 1 on release.
		if ((PhotoFrameCanvas.keyStates[13] || PhotoFrameCanvas.keyStates[11]) && zoomStep < 4)
		{
			zoomStep++;
		}

		switch (command)
		{
		case 1: // Move image down
			offsetY += panStep;
			requestUpdate();
			StateManager.requestRepaint();
			PhotoFrameCanvas.keyRepeatActive = true;

			// Lights the on-screen grid cell that matches this action, so the touch grid mirrors
			// key presses. Each cell uses six entries in buttons, and entry 5 is its highlight
			// flag.
			int idx = TextRenderer.findButtonById(1);

			if (idx != -1)
			{
				TextRenderer.buttons[idx * 6 + 5] = 1;
			}
			return;

		case 2: // Move image up
			offsetY -= panStep;
			requestUpdate();
			StateManager.requestRepaint();
			PhotoFrameCanvas.keyRepeatActive = true;

			idx = TextRenderer.findButtonById(5);

			if (idx != -1)
			{
				TextRenderer.buttons[idx * 6 + 5] = 1;
			}
			return;

		case 3: // Move image right
			offsetX += panStep;
			StateManager.requestRepaint();
			PhotoFrameCanvas.keyRepeatActive = true;

			idx = TextRenderer.findButtonById(0);

			if (idx != -1)
			{
				TextRenderer.buttons[idx * 6 + 5] = 1;
			}
			return;

		case 4: // Move image left
			offsetX -= panStep;
			requestUpdate();
			StateManager.requestRepaint();
			PhotoFrameCanvas.keyRepeatActive = true;

			idx = TextRenderer.findButtonById(2);

			if (idx != -1)
			{
				TextRenderer.buttons[idx * 6 + 5] = 1;
			}
			return;

		case 11: // Zoom out
			// Zoom only steps while scalePercent is above 4, but with zoomStep up to 4 one step
			// can take it as low as 1.
			if (scalePercent > 4)
			{
				scalePercent -= zoomStep;

				// Each step rescales from the untouched source rather than the last scaled image,
				// so repeated steps do not pile up resampling loss.
				scaledImage = ImageScaler.resize(sourceImage, sourceWidth * scalePercent / 100, sourceHeight * scalePercent / 100);

				// Shifting the offset by half the size change keeps the image centre still. A 400
				// pixel wide source at step 2 moves 400 * 2 / 100 / 2 = 4 pixels.
				offsetX += sourceWidth * zoomStep / 100 / 2;
				offsetY += sourceHeight * zoomStep / 100 / 2;

				// Preserve rotation during scale
				if (rotation != 0)
				{
					// Rotation is applied after resizing, so a zoom keeps the current angle.
					scaledImage = ImageScaler.rotate(scaledImage, rotation, 0);
				}

				requestUpdate();
				StateManager.requestRepaint();
				PhotoFrameCanvas.keyRepeatActive = true;

				idx = TextRenderer.findButtonById(7);

				if (idx != -1)
				{
					TextRenderer.buttons[idx * 6 + 5] = 1;
				}
				return;
			}
			break;

		case 13: // Zoom in
			// The upper bound is 400 percent, and one step may overshoot it by up to zoomStep - 1.
			if (scalePercent < 400)
			{
				scalePercent += zoomStep;

				scaledImage = ImageScaler.resize(sourceImage, sourceWidth * scalePercent / 100, sourceHeight * scalePercent / 100);

				offsetX -= sourceWidth * zoomStep / 100 / 2;
				offsetY -= sourceHeight * zoomStep / 100 / 2;

				// Preserve rotation during scale
				if (rotation != 0)
				{
					scaledImage = ImageScaler.rotate(scaledImage, rotation, 0);
				}

				requestUpdate();
				StateManager.requestRepaint();

				PhotoFrameCanvas.keyRepeatActive = true;

				idx = TextRenderer.findButtonById(3);

				if (idx != -1)
				{
					TextRenderer.buttons[idx * 6 + 5] = 1;
				}
				return;
			}
			break;

		case 17:  // Rotate left
			rotation -= rotateStep;

			// Rotating works on a fresh resize, so the angle turns the whole image instead of
			// building on an already rotated bitmap.
			scaledImage = ImageScaler.resize(sourceImage, sourceWidth * scalePercent / 100, sourceHeight * scalePercent / 100);

			// Rotation is skipped at exactly 0, leaving the plain resize in place.
			if (rotation != 0)
			{
				scaledImage = ImageScaler.rotate(scaledImage, rotation, 0);
			}

			requestUpdate();
			StateManager.requestRepaint();
			PhotoFrameCanvas.keyRepeatActive = true;

			idx = TextRenderer.findButtonById(6);

			if (idx != -1)
			{
				TextRenderer.buttons[idx * 6 + 5] = 1;
			}
			return;

		case 19: // Rotate right
			rotation += rotateStep;

			scaledImage = ImageScaler.resize(sourceImage, sourceWidth * scalePercent / 100, sourceHeight * scalePercent / 100);

			if (rotation != 0)
			{
				scaledImage = ImageScaler.rotate(scaledImage, rotation, 0);
			}

			requestUpdate();
			StateManager.requestRepaint();
			PhotoFrameCanvas.keyRepeatActive = true;

			idx = TextRenderer.findButtonById(4);

			if (idx != -1)
			{
				TextRenderer.buttons[idx * 6 + 5] = 1;
			}
			return;

		case 5: // Select
		case 7: // Fire
			// The scaled and frame images are dropped before the state change so their memory can
			// be reclaimed first.
			releaseImages();
			StateManager.changeState(SaveScreen.screenId);
			return;

		case 6: // Back
			StateManager.goBack();
			break;
		}
	}

	// Called during idle time
	public void onKeyRelease()
	{
		TextRenderer.instance.resetButtons();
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
