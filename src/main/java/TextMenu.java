import javax.microedition.lcdui.Graphics;

/**
 * Box of wrapped text in font 0 that scrolls by keys and by dragging, with a scrollbar at its
 * right edge when the text is taller than the box.
 */
public final class TextMenu {
    /** The text split at its line breaks, one entry per line counted by countLines. */
    private String[] lines;
    private int width;
    private int height;
    /** Distance from one line to the next. */
    private int lineStep;
    private int textHeight;
    /** How far the text is scrolled up, from 0 to textHeight - height. */
    private int offset;
    /** The offset when the pointer went down, and how far it has been dragged since. */
    private int pressOffset;
    private int dragDistance;

    /**
     * The text must already be wrapped to the box width, less the scrollbar width, with font 0.
     */
    public TextMenu(String text, int width, int height) {
        this.width = width;
        this.height = height;
        lineStep = TextRenderer.lineHeight[0] + TextRenderer.lineSpacing[0];
        lines = splitLines(text);
        textHeight = lines.length * lineStep;
        offset = 0;
    }

    /**
     * Breaks where countLines counts a break, so there are exactly countLines lines. A character
     * flagged with 0x4000 starts its line and is kept with the flag cleared, as drawString does.
     */
    private static String[] splitLines(String text) {
        // result[0] is written for null text, so countLines must count at least one line for null.
        String[] result = new String[TextRenderer.countLines(text)];
        if (text == null) {
            result[0] = "";
            return result;
        }
        StringBuffer line = new StringBuffer();
        int count = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // The previous character is kept so "\r\n" breaks once: '\r' breaks and the '\n' after
            // it is dropped.
            char prev = i > 0 ? text.charAt(i - 1) : 0;
            if (c == '\u00a7' || c == '\r' || (c == '\n' && prev != '\r') || (c & 0x4000) != 0) {
                result[count++] = line.toString();
                line.setLength(0);
                if ((c & 0x4000) != 0) {
                    line.append((char) (c & ~0x4000));
                }
            } else if (c != '\n') {
                line.append(c);
            }
        }
        // The last line is always stored, even when empty; "ab\n" gives "ab" and "".
        result[count] = line.toString();
        return result;
    }

    public final void paint(Graphics g, int x, int y) {
        TextRenderer.setFontAndImage(0, 5);
        // drawString sets its own clip for every glyph, so the box is kept by drawing only the
        // lines that lie wholly inside it.
        int lineY = y - offset;
        for (int i = 0; i < lines.length; i++, lineY += lineStep) {
            // Lines partly above or below the box are skipped, not clipped, so a drag that stops
            // between lines leaves a gap.
            if (lineY < y) {
                continue;
            }
            if (lineY + TextRenderer.lineHeight[0] > y + height) {
                break;
            }
            TextRenderer.drawString(g, lines[i], x, lineY);
        }
        paintScrollbar(g, x, y);
    }

    /** Drawn as ImageGrid draws its scrollbar: track image 69 and indicator image 70, tiled. */
    private void paintScrollbar(Graphics g, int x, int y) {
        if (textHeight <= height) return;
        if (TextRenderer.images[69] == null) TextRenderer.loadImage(69);
        if (TextRenderer.images[70] == null) TextRenderer.loadImage(70);
        int scrollbarWidth = TextRenderer.images[70].getWidth();
        int scrollbarX = x + width - scrollbarWidth;
        // Indicator length is in proportion to the visible part of the text, at least 25 pixels.
        int indicatorHeight = (height - 2) * height / textHeight;
        if (indicatorHeight < 25) indicatorHeight = 25;
        if (indicatorHeight > height) indicatorHeight = height;
        // The divisor is above 0 because of the early return; offset 150 of a maximum 300 gives
        // (100 - 25) * 150 / 300 = 37.
        int indicatorY = (height - indicatorHeight) * offset / (textHeight - height);
        if (indicatorY + indicatorHeight > height) {
            indicatorHeight = height - indicatorY;
        }
        indicatorY += y;

        // background
        int iconHeight = TextRenderer.images[69].getHeight();
        g.setClip(scrollbarX, y, scrollbarWidth, height);
        // The track is tiled down the box; the clip cuts the last copy.
        for (int i = y; i < y + height; i += iconHeight) {
            g.drawImage(TextRenderer.images[69], scrollbarX, i, 0);
        }

        // indicator
        iconHeight = TextRenderer.images[70].getHeight();
        g.setClip(scrollbarX, indicatorY, scrollbarWidth, indicatorHeight);
        for (int i = indicatorY; i < indicatorY + indicatorHeight; i += iconHeight) {
            g.drawImage(TextRenderer.images[70], scrollbarX, i, 0);
        }
    }

    /** Called when the pointer goes down: a drag starts from the current position. */
    public final void startDrag() {
        pressOffset = offset;
        dragDistance = 0;
    }

    /** Takes the drag distance in y; the text moves with the pointer. */
    public final void onPointerDrag(int dy) {
        // The offset comes from the press point, not the last offset, so a drag past an end does
        // not lose track of the pointer.
        dragDistance += dy;
        scrollTo(pressOffset - dragDistance);
    }

    /** Key 1 scrolls up and key 2 down, by one line; holding the key repeats it. */
    public final void handleCommand(int key) {
        switch (key) {
            case 1:
                scrollTo(offset - lineStep);
                PhotoFrameCanvas.keyRepeatActive = true;
                break;
            case 2:
                scrollTo(offset + lineStep);
                PhotoFrameCanvas.keyRepeatActive = true;
                break;
        }
    }

    private void scrollTo(int newOffset) {
        // When the text fits, maxOffset is below 0; the lower clamp runs second, so the offset
        // stays 0.
        int maxOffset = textHeight - height;
        if (newOffset > maxOffset) newOffset = maxOffset;
        if (newOffset < 0) newOffset = 0;
        // A repaint is asked for only when the offset changes.
        if (newOffset != offset) {
            offset = newOffset;
            StateManager.requestRepaint();
        }
    }
}
