/*
 * Lays out items in rows of at most two, keeps one selected, and paints the part that falls inside
 * a fixed-height window, with an animated scroll and a scrollbar. Items arrive either as ready
 * images, kept for good, or as file names. For file names, a background thread started by the
 * constructor loads and scales the images while they are in view and drops them again once they
 * leave. Seven parallel arrays indexed by item hold the state; adding, removing, laying out and
 * painting synchronize on the grid, and the loader stores results under the same lock. Painting
 * drives the scroll animation and tells the loader through needsLoad when scrolling has settled,
 * while keys and pointer events move the selection and set the scroll target.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Grid of images that scrolls to keep the selected image in view.
 *  Only visible images are loaded (scaled).
 */
public final class ImageGrid implements Runnable {
    /**
     * Screen that owns the grid; its originX and originY are added to every item position, and its
     * view size bounds clipping and the scrollbar.
     */
    private BaseScreen state;
	/**
	 * Offset of the grid inside the screen; width and height bound the layout and the visible
	 * window.
	 */
	public int originX;
	public int originY;
	public int width;
	public int height;
	/**
	 * Parallel arrays valid up to count: images holds the picture (null while not loaded),
	 * captions the file name, or null for images given directly.
	 */
	public Image[] images;
    public String[] captions;
	/**
	 * Item positions relative to the grid before scrolling, written by layoutRows; -1 in imageX
	 * makes painting and hit tests skip the item.
	 */
	private int[] imageX;
	private int[] imageY;
    /**
     * Item size: a cellW by cellH placeholder until a scaled image replaces it.
     */
    private int[] itemWidth;
    private int[] itemHeight;
	/**
	 * Index of the selected item; -1 until the first item is added and again once the last one is
	 * removed.
	 */
	public int selected;
	public int count;
    /**
     * Despite the names, selectedCol holds the layout row of the selection (set from rowOf) and
     * selectedRow its position inside that row (set from columnOf).
     */
    private int selectedRow;
	private int selectedCol;
	/**
	 * Row count and per-row item counts from the last layoutRows pass; rowSizes shares the item
	 * arrays' capacity, and rows never outnumber items.
	 */
	private int rowCount;
    private int maxRowLength;
    private int[] rowSizes;
	/**
	 * scrollPos is the offset painted now, targetScroll where the animation heads, and scrollStep
	 * the pixels moved per paint.
	 */
	private int scrollPos;
	private int targetScroll;
	private int scrollStep;
    /**
     * Scroll offset saved at pointer press, the base for scrollbar dragging.
     */
    private int savedScroll;
    /**
     * padding only enters the row-break width test; gap is the vertical space between rows.
     */
    private int padding = 5;
    private int gap = 5;
    /**
     * True when the press landed within 20 pixels of the right screen edge, so drags use the
     * scrollbar mapping.
     */
    private boolean pointerOnScrollbar;
	/**
	 * Content height from the top of the first row to the bottom of the last; with no items it
	 * ends at -gap.
	 */
	private int totalHeight;
    /**
     * gridW by gridH bounds the scaled size of loaded images; cellW by cellH is a file item's
     * placeholder size before loading.
     */
    public int gridW;
    public int gridH;
    public int cellW;
    public int cellH;
    /**
     * running keeps the loader loop alive until release(); loadFailed stops all loading after a
     * SecurityException; needsLoad is set by painting and consumed by the loader.
     */
    private boolean running;
    private boolean loadFailed;
    private boolean needsLoad;
    
    /**
     * Sizes the cells from the window and starts the loader thread, which runs until release().
     */
    public ImageGrid(BaseScreen state, int x, int y, int width, int height) {
		this.state = state;
		originX = x;
		originY = y;
		this.width = width;
		this.height = height;
		selected = -1;
		selectedRow = 0;
		selectedCol = 0;
		// Fits a 3:4 portrait box into half the height and, if two would not fit across, uses 40%
		// of the width instead. Example: height 300 and width 240 give gridH 150 and gridW 112;
		// 240 is not below 224, so these stay, and cellW is 112, cellH 84.
		gridW = gridH = height / 2;
        gridW = gridH * 240 / 320;
        if (width < gridW * 2) {
        	gridW = width * 4 / 10;
            gridH = gridW * 320 / 240;			
		}
		cellW = gridW;
		cellH = gridW * 240 / 320;
        scrollPos = 0;
        targetScroll = 0;
        loadFailed = false;
        running = true;
        new Thread(this).start();
	}
    
    /**
     * Appends a file item whose image the loader thread fetches later; until then it is a cellW by
     * cellH placeholder.
     */
    public final synchronized void addString(String fileName) {
        // Arrays are created lazily with 64 slots, and again after release() has nulled them.
        if (images == null) {
            int size = 64;
            images = new Image[size];
            captions = new String[size];
            imageX = new int[size];
            imageY = new int[size];
            itemWidth = new int[size];
            itemHeight = new int[size];
            rowSizes = new int[size];
        }
        // Stays -1 only until layoutRows below gives the item its position.
        imageX[count] = -1;
        images[count] = null;
        captions[count] = fileName;
        itemWidth[count] = cellW;
        itemHeight[count] = cellH;
        count++;
        // Growing as soon as the last slot fills keeps one free slot, so the next add can write at
        // count before checking.
        if (count >= images.length) {
            growArrays(count + 64);
        }
        // Relayout places the new item and updates totalHeight.
        layoutRows();
        if (selected == -1) {
            selected = 0;
        }
    }
    
    /**
     * Shifts every parallel array down by one over index i; rowSizes is rebuilt by layoutRows()
     * instead of shifted. An entry that release() has dropped meanwhile is left alone.
     */
    private synchronized void removeAt(int i) {
        if (i >= count) return;
		for (int index = i; index < count - 1; index++) {
			images[index] = images[index + 1];
			captions[index] = captions[index + 1];
			imageX[index] = imageX[index + 1];
			imageY[index] = imageY[index + 1];
            itemWidth[index] = itemWidth[index + 1];
            itemHeight[index] = itemHeight[index + 1];
		}
		count--;
        // Every later item has moved down one index, so rows and positions are recomputed; with no
        // items left the clamp below sets selected to -1.
        layoutRows();
		// don't leave selected pointing after last image
		if (selected > count - 1) {
			selected = count - 1;
		}
    }

	/**
	 *  Keep in mind that this is wasting memory because
     * added image is permanently kept in memory.
	 */
	public final synchronized void addImage(Image image) {
        if (images == null) {
            int size = 64; //initial capacity, to limit growArrays() calls
            images = new Image[size];
            captions = new String[size];
            imageX = new int[size];
            imageY = new int[size];
            itemWidth = new int[size];
            itemHeight = new int[size];
            rowSizes = new int[size];
        }
        imageX[count] = -1;
        images[count] = image;
		// A null caption means the loader never frees or reloads this image, and the item takes
		// the image's own size.
		captions[count] = null;
        itemWidth[count] = image.getWidth();
        itemHeight[count] = image.getHeight();
		count++;
        if (count >= images.length) {
            growArrays(count + 64); //increase size by 64 items to limit number of calls
        }
        layoutRows();
        if (selected == -1) {
            selected = 0;
        }
    }
	
    /**
     * Copies every slot of the old arrays into new ones of newSize and swaps them in; callers hold
     * the lock, and rowSizes grows with the rest so there is still room for one row per item.
     */
    private void growArrays(int newSize) {
        Image[] images2 = new Image[newSize];
        String[] captions2 = new String[newSize];
        int[] imageX2 = new int[newSize];
        int[] imageY2 = new int[newSize];
        int[] itemWidth2 = new int[newSize];
        int[] itemHeight2 = new int[newSize];
        int[] rowSizes2 = new int[newSize];
        int oldSize = images.length;
        for (int i = 0; i < oldSize; i++) {
            images2[i] = images[i];
            captions2[i] = captions[i];
            imageX2[i] = imageX[i];
            imageY2[i] = imageY[i];
            itemWidth2[i] = itemWidth[i];
            itemHeight2[i] = itemHeight[i];
            rowSizes2[i] = rowSizes[i];
        }
        images = images2;
        captions = captions2;
        imageX = imageX2;
        imageY = imageY2;
        itemWidth = itemWidth2;
        itemHeight = itemHeight2;
        rowSizes = rowSizes2;
        System.gc();
    }

    /**
     * Ends the loader loop and drops all items; the next add recreates the arrays.
     */
    public final synchronized void release() {
		running = false;
		count = 0;
		images = null;
		captions = null;
		imageX = null; imageY = null;
        itemWidth = null; itemHeight = null;
        rowSizes = null;
        System.gc();
    }
	
	/**
	 * This clears all images but keeps their captions.
	 */
	public final synchronized void clearImages() {
		// Images given through addImage have no caption, so the loader never brings them back and
		// they paint as empty outlines afterwards.
		for (int i = 0; i < count; i++) {
			images[i] = null;
		}
		System.gc();
	}

    /**
     * Packs items into rows, centres each one in its half-width column and vertically within its
     * row, and recomputes rowCount, rowSizes, maxRowLength and totalHeight.
     */
    private synchronized void layoutRows() {
        int rowWidth = 0;
        int rowLength = 0;
        int rowY = 0;
        rowCount = 0;
        maxRowLength = 0;
        for (int i = 0; i < count; i++) {
            rowWidth += itemWidth[i];
            rowLength++;
            int nextItemWidth = i == count - 1 ? 0 : itemWidth[i + 1];
            // A row closes when the next item plus padding would pass width - 3, at the last item,
            // or once it holds two. Example: width 243 and two 112-wide items: after the first,
            // 112 + 2*5 + 112 = 234 is not over 240, so the row closes at the second by the
            // two-item limit.
            if (rowWidth + (rowLength + 1) * padding + nextItemWidth > width - 3 || i == count - 1 || rowLength >= 2) {
                int tallestItemHeight = 0;
                for (int j = i + 1 - rowLength; j < i + 1; j++) {
                    int itemHeight2;
                    if ((itemHeight2 = itemHeight[j]) > tallestItemHeight) {
                        tallestItemHeight = itemHeight2;
                    }
                }
                // This row's size is stored before positions are computed, because columnOf walks
                // rowSizes up to the current row.
                rowSizes[rowCount] = rowLength;
                if (rowLength > maxRowLength) {
                    maxRowLength = rowLength;
                }
                for (int j = i + 1 - rowLength; j < i + 1; j++) {
                    // Each half of width - 3 is one column and the item is centred in its own.
                    // Example: width 243 gives columns of 120, so a 112-wide item sits at x 4 in
                    // column 0 and x 124 in column 1.
                    int cellX = (width - 3) / 2 * columnOf(j) + ((width - 3) / 2 - itemWidth[j]) / 2;
                    int cellY = rowY + (tallestItemHeight - itemHeight[j]) / 2;
                    imageX[j] = cellX;
                    imageY[j] = cellY;
                }
                rowLength = 0;
                rowWidth = 0;
                rowY += tallestItemHeight + gap;
                rowCount++;
            }
        }
        totalHeight = rowY - gap; //don't count last gap
    }

    /**
     * Every 30 ms, runs one load pass if painting has flagged the scroll as settled; clearing the
     * flag first lets a flag set during the pass trigger another.
     */
    public final void run() {
		try {
			while (running) {
				if (needsLoad) {
					needsLoad = false;
					loadVisibleImages(); 
				} 
				PhotoFrameCanvas.sleep(30);
			}
		} catch (Throwable t) {
			// the loader thread just ends
		}
	}

	/**
	 * Measured against targetScroll, frees images that left the window and loads those inside it;
	 * only captioned items take part, since only those can be read again from FileStore.
	 */
	private void loadVisibleImages() {
        if (loadFailed) return;
        // only load visible images
		for (int i = 0; i < count; i++) {
            // Screen top of the item at the final scroll offset; the item counts as in view when
            // any part lies between the grid top and that top plus height.
            int imageTop = state.originY + originY + imageY[i] - targetScroll;
            int imageHeight = itemHeight[i];
            if (images[i] != null) {
				// free those not in view
                if (imageTop + imageHeight < state.originY + originY || imageTop > state.originY + originY + height) {
                    if (captions[i] != null) {
                        images[i] = null;
                        System.gc();
                    }
				}
			} else {
				// load those in view
                if (imageTop + imageHeight >= state.originY + originY && imageTop <= state.originY + originY + height) {
                    if (captions[i] != null) {
                        try {
                            Image original = FileStore.load(captions[i]);
                            PhotoFrameCanvas.sleep(30); // give CPU to others
                            Image scaled = ImageScaler.scaleTo(original, gridW, gridH);
                            // Loaded and scaled unlocked; stored under the lock that painting,
                            // adding and releasing take.
                            synchronized (this) {
                                images[i] = scaled;
                                // The item takes the scaled size, which is why the layout is rerun
                                // below.
                                itemWidth[i] = scaled.getWidth();
                                itemHeight[i] = scaled.getHeight();
                            }
                            PhotoFrameCanvas.sleep(30); // give CPU to others
                        } catch (SecurityException e) {
                            // A SecurityException ends this pass and, through loadFailed, every
                            // later one, leaving the remaining file items as placeholders.
                            loadFailed = true;
                            return;
                        } catch (Throwable t) {
                            System.gc();
                            PhotoFrameCanvas.sleep(200);
                            // Any other failure, such as running out of memory, removes the item
                            // from the grid after a short pause.
                            removeAt(i);
                        }
                        // Sizes may have changed, so the layout is redone and a repaint requested
                        // after each attempted load.
                        layoutRows();
                        StateManager.requestRepaint();
					}
				}
			}
		}
	}
		
	/**
	 * Paints without lock badges.
	 */
	public final void paint(Graphics g) {
		paintItems(g, false);
	}
    
    /**
     * Paints each laid-out item in view, the selection frame and the scrollbar, then advances the
     * scroll animation one step; the lock keeps the loader from swapping an image or size
     * mid-paint.
     */
    public final synchronized void paintItems(Graphics g, boolean paintLocks) {
		for (int i = 0; i < count; i++) {
            if (imageX[i] == -1)
                continue;
			// Screen position is screen origin plus grid offset plus layout position, shifted up
			// by the current scroll.
			int x = state.originX + originX + imageX[i];
			int y = state.originY + originY + imageY[i] - scrollPos;
            int w = itemWidth[i];
            int h = itemHeight[i];
            int imgTop = y;
            // if image isn't visible
            if (imgTop + h < state.originY + originY
                    || imgTop > state.originY + originY + height) continue;
            // Clip is the screen's view: an item scrolled partly out of the grid is cut within the
            // view's margins around the grid, which also hold the selection frame.
            g.setClip(state.originX, state.originY, state.viewWidth, state.viewHeight);
			// An unloaded item shows as a grey outline of its placeholder size.
			if (images[i] == null) {
                g.setColor(0xd2d2d2);
                g.drawRect(x, y, itemWidth[i] - 1, itemHeight[i] - 1);
			} else {
                // The image is centred in its item box, which for loaded and given images has the
                // image's own size, so the offset is zero.
                g.setColor(0xffffff);
                g.fillRect(x, y, w, h);
                int imageWidth = images[i].getWidth();
                int imageHeight = images[i].getHeight();
                g.drawImage(images[i], x + (itemWidth[i] - imageWidth) / 2, y + (itemHeight[i] - imageHeight) / 2, 0);

                // With paintLocks on, items flagged in FrameLoader.frameLocks, indexed like the
                // items, get a badge in the bottom-right corner.
                if (paintLocks && FrameLoader.frameLocks[i]) {
                    int lockWidth = TextRenderer.images[63].getWidth();
                    int lockHeight = TextRenderer.images[63].getHeight();
                    g.drawImage(TextRenderer.images[63], x + itemWidth[i] - lockWidth, y + itemHeight[i] - lockHeight, 0);
                }
			}
			if (i == selected) {
                // The selection frame is drawn 4 pixels outside the item on every side.
                SelectionDrawer.drawSelection(g, x - 4, y - 4, w + 8, h + 8, 10, -1);
            }
		}
        paintScrollbar(g);
        updateScroll();
        // needsLoad becomes true only when this step leaves the scroll settled, so the loader
        // waits for scrolling to end before loading or freeing.
        needsLoad = targetScroll == scrollPos;
	}

	/**
	 * Draws a tiled track and thumb at the grid's right edge when content is taller than the
	 * window. The thumb gets the view's share of the content, at least 25 pixels, and moves with
	 * scrollPos. Example: viewHeight 300 and totalHeight 600 give a 298 * 300 / 600 = 149 thumb;
	 * at scrollPos 150 its top is (300 - 149) * 150 / 300 = 75.
	 */
	private void paintScrollbar(Graphics g) {
        if (totalHeight <= height) return;
        int scrollbarWidth = TextRenderer.images[70].getWidth();
        int scrollbarHeight = state.viewHeight;
        int indicatorHeight = (scrollbarHeight - 2) * state.viewHeight / totalHeight;
		if (indicatorHeight < 25) indicatorHeight = 25;
        
		int indicatorX = width - scrollbarWidth;
		int indicatorY = 0 + (scrollbarHeight - indicatorHeight) * scrollPos / (totalHeight - scrollbarHeight);
		if (indicatorY + indicatorHeight > scrollbarHeight) // if bottom of indicator would be out of screen		
			indicatorHeight = scrollbarHeight - indicatorY;
		
		// place according to screen
        int backgroundY = 0 + state.originY;
		indicatorY = indicatorY + state.originY;
						
		// background
        int iconHeight = TextRenderer.images[69].getHeight();
        // Each part is drawn as repeated tiles under a clip, so the last tile is cut to size.
        g.setClip(indicatorX, backgroundY, scrollbarWidth, scrollbarHeight);
		for (int i = backgroundY; i < backgroundY + scrollbarHeight; i += iconHeight) {
            g.drawImage(TextRenderer.images[69], indicatorX, i, 0);
		}
		
		// indicator
        iconHeight = TextRenderer.images[70].getHeight();
        g.setClip(indicatorX, indicatorY, scrollbarWidth, indicatorHeight);
		for (int i = indicatorY; i < indicatorY + indicatorHeight; i += iconHeight) {
            g.drawImage(TextRenderer.images[70], indicatorX, i, 0);
        }
    }

	/**
	 * Moves scrollPos one step per paint and snaps to the target once less than a step remains.
	 * Example: from 0 to 100 with step 20 it passes 20, 40, 60 and 80, then reaches 100.
	 */
	private void updateScroll() {
		// animation
		if (scrollPos != targetScroll) {
			// Asking for another repaint while still moving keeps the animation running frame by
			// frame.
			StateManager.requestRepaint();
		}
		// move by a whole step while the target is at least a step away
		if ((scrollStep > 0 && targetScroll - scrollPos >= scrollStep)
            ||
            (scrollStep < 0 && targetScroll - scrollPos <= scrollStep)) {
            scrollPos += scrollStep;
        } else {
            scrollPos = targetScroll;									
		}
	}
	
	/** 
	 * Sets target scrolling position to fit currently selected image on screen. 
	 */
	private void scrollToSelected() {
        // The target changes only if the selected item sticks out above or below the window at the
        // current scroll. Example: an item at y 400, 84 high, with scrollPos 0 and height 300 ends
        // at 484, past 300, so the target becomes 184 and the step 36.
        if (imageY[selected] - scrollPos < 0) {
            targetScroll = imageY[selected];
        }
        if (imageY[selected] + itemHeight[selected] - scrollPos > height) {
            targetScroll = imageY[selected] + itemHeight[selected] - height;
        }

		// A fifth of the distance per step makes the animation take about five paints.
		scrollStep = (targetScroll - scrollPos) / 5;
		// always scroll at least by 1/0/-1
		if (scrollStep == 0 && targetScroll > scrollPos) scrollStep = 1;
		if (scrollStep == 0 && targetScroll < scrollPos) scrollStep = -1;					
	}

	/**
	 * Keeps both offsets between 0 and totalHeight - height - 1, or at 0 when everything fits,
	 * since dragging can push them past either end.
	 */
	private void clampScroll() {
        if (totalHeight > height) {
            if (scrollPos < 0) scrollPos = 0;
            if (scrollPos > totalHeight - height - 1) {
                scrollPos = totalHeight - height - 1;
            }
            if (targetScroll < 0) targetScroll = 0;
            if (targetScroll > totalHeight - height - 1) {
                targetScroll = totalHeight - height - 1;
            }
        } else {
			scrollPos = targetScroll = 0;
		}
	}
	
	/**
	* Moves selection in specified direction.
	*/
	public final void moveSelection(int keys) {
		// Keys 1 and 2 go to the previous or next layout row, keeping the position inside the row;
		// keys 3 and 4 step to the previous or next item, wrapping around. Example: with 5 items,
		// key 3 at item 0 selects item 4.
		switch (keys) {
			case 1:
                if (selectedCol > 0) {
                    selectedCol--;
                    // indexAt picks the same position in the new row, or that row's last item if
                    // the row is shorter.
                    selected = indexAt(selectedRow, selectedCol);
                    scrollToSelected();
                    StateManager.requestRepaint();
                    PhotoFrameCanvas.keyRepeatActive = true;
                }
				break;
			case 2:
                if (selectedCol < rowCount - 1) {
                    selectedCol++;
                    selected = indexAt(selectedRow, selectedCol);
                    scrollToSelected();
                    StateManager.requestRepaint();
                    PhotoFrameCanvas.keyRepeatActive = true;
                }
				break;
			case 3:
                if (count == 0) return;
                selected = (selected + count - 1) % count;
				// Both fields are refreshed from the new index so later row moves start from it.
				selectedRow = columnOf(selected);
				selectedCol = rowOf(selected);
                scrollToSelected();
                StateManager.requestRepaint();
                PhotoFrameCanvas.keyRepeatActive = true;
				break;
			case 4:
                if (count == 0) return;
                selected = (selected + 1) % count;
				selectedRow = columnOf(selected);
				selectedCol = rowOf(selected);
                scrollToSelected();
                StateManager.requestRepaint();
                PhotoFrameCanvas.keyRepeatActive = true;
				break;
		}
	}

    /**
     * Saves the scroll base and whether the press is on the scrollbar strip, then selects the
     * first item under the pointer, tested in the same screen coordinates as painting.
     */
    public final void onPointerPressed() {
        savedScroll = scrollPos;
        pointerOnScrollbar = TextRenderer.instance.pointerX >= StateManager.screenWidth - 20;
        for (int i = 0; i < count; i++) {
            if (imageX[i] == -1) continue;
            int startX = state.originX + originX + imageX[i];
            int startY = state.originY + originY + imageY[i] - scrollPos;
            int endX = startX + itemWidth[i];
            int endY = startY + itemHeight[i];
            if (TextRenderer.instance.pointerX >= startX && TextRenderer.instance.pointerX < endX && TextRenderer.instance.pointerY >= startY && TextRenderer.instance.pointerY < endY) {
                selected = i;
                selectedRow = columnOf(selected);
                selectedCol = rowOf(selected);
                scrollToSelected();
                StateManager.requestRepaint();
                return;
            }
        }
    }
    
    /**
     * On a tap, selects the item under the pointer as a press does, then forwards key code 5 to
     * the state manager.
     */
    public final void onPointerSelect() {
        if (!TextRenderer.instance.isTap()) return;
        for (int i = 0; i < count; i++) {
            if (imageX[i] == -1) continue;
            int startX = state.originX + originX + imageX[i];
            int startY = state.originY + originY + imageY[i] - scrollPos;
            int endX = startX + itemWidth[i];
            int endY = startY + itemHeight[i];
            if (TextRenderer.instance.pointerX >= startX && TextRenderer.instance.pointerX < endX && TextRenderer.instance.pointerY >= startY && TextRenderer.instance.pointerY < endY) {
                selected = i;
                selectedRow = columnOf(selected);
                selectedCol = rowOf(selected);
                scrollToSelected();
                StateManager.requestRepaint();
                StateManager.forwardKeyPress(5);
                return;
            }
        }
    }
    
    /**
     * Away from the scrollbar strip the content follows the pointer; the target moves with
     * scrollPos, so no animation runs.
     */
    public final void onDrag(int dragDistance) {
        if (!TextRenderer.instance.isTap() && TextRenderer.instance.pointerX < StateManager.screenWidth - 20) { //not over scrollbar
            scrollPos -= dragDistance;
            targetScroll = scrollPos;
            clampScroll();
            StateManager.requestRepaint();
        }
        // A drag begun on the scrollbar maps pointer travel since lastY onto content from
        // savedScroll, and because it runs second it overrides the first branch when both apply.
        // Example: height 300 and totalHeight 600 give a 150 thumb, so 30 pixels of travel scroll
        // 30 * 300 / 150 = 60.
        if (pointerOnScrollbar) {
            int windowHeight = height;
            int indicatorHeight = windowHeight * windowHeight / totalHeight;
            if (indicatorHeight < 25) indicatorHeight = 25;
            scrollPos = savedScroll + (TextRenderer.instance.pointerY - TextRenderer.instance.lastY) * (totalHeight - windowHeight) / (windowHeight - indicatorHeight);
            targetScroll = scrollPos;
            clampScroll();
            StateManager.requestRepaint();
        }
    }

    /**
	 * Returns column index of image that is at specified index in images.
	 */
    private int columnOf(int index) {
        int indexCol = 0;
        int indexRow = 0;
        // Walks the indexes before the item through rowSizes, restarting the position at each row
        // end. Example: with rowSizes 2, 2, 1, index 3 is position 1 in row 1.
        for (int i = 0; i < index; i++) {
            if (indexCol == rowSizes[indexRow] - 1) {
                indexCol = -1;
                indexRow++;
            }
            indexCol++;
        }
        return indexCol;
    }

	/**
	 * Returns row index of image that is at specified index in images.
	 */
    private int rowOf(int index) {
        int indexCol = 0;
        int indexRow = 0;
        // Same walk as columnOf, but returns the row; with rowSizes 2, 2, 1, index 4 lands in row
        // 2.
        for (int i = 0; i < index; i++) {
            if (indexCol == rowSizes[indexRow] - 1) {
                indexCol = -1;
                indexRow++;
            }
            indexCol++;
        }
        return indexRow;
    }
	
    /**
     * The first index of layout row col is the sum of the earlier row sizes; a position past a
     * shorter row falls back to its last item. The bound test reads the selectedRow field, which
     * is what callers pass as row. Example: rowSizes 2, 2, 1, col 2 and row 1 give 4.
     */
    private int indexAt(int row, int col) {
        int index = 0;
        for (int i = 0; i < col; i++) {
            index += rowSizes[i];
        }
        int result = 0;
        if (selectedRow < rowSizes[col]) {
            result = index + row;
        } else {
            result = index + rowSizes[col] - 1;
        }
        return result;
    }
}
