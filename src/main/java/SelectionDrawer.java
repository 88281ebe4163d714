import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws stretchable backgrounds from TextRenderer.images. The ends or corners of the image are
 * kept and the parts between them are repeated. The clip is left set to the last part drawn.
 */
public final class SelectionDrawer {

    /**
     * Button or row background of width w and the image's height. The left and right thirds of
     * the image are the ends; the middle third is repeated between them.
     */
    public static void drawSelection(Graphics g, int x, int y, int w, int image) {
        Image img = getImage(image);
        if (img == null) return;
        int imageW = img.getWidth();
        int imageH = img.getHeight();
        // For example, a 30-wide image gives ends of 10; with w 14 each end becomes 7 and the
        // middle width is 0, so nothing is drawn between them.
        int end = imageW / 3;
        // A background narrower than both ends shares its width between them.
        if (end > w / 2) end = w / 2;

        drawPart(g, img, end, 0, imageW - 2 * end, imageH, x + end, y, w - 2 * end, imageH);
        drawPart(g, img, 0, 0, end, imageH, x, y, end, imageH);
        drawPart(g, img, imageW - end, 0, end, imageH, x + w - end, y, end, imageH);
    }

    /**
     * Frame of w x h around a box: the image's corner thirds at the corners and its edge thirds
     * repeated along the sides. The image's centre is not drawn; the inside is filled with color
     * unless color is -1.
     */
    public static void drawSelection(Graphics g, int x, int y, int w, int h, int image, int color) {
        Image img = getImage(image);
        if (img == null) return;
        int imageW = img.getWidth();
        int imageH = img.getHeight();
        int cornerW = imageW / 3;
        int cornerH = imageH / 3;
        if (cornerW > w / 2) cornerW = w / 2;
        if (cornerH > h / 2) cornerH = h / 2;
        // Taken from the clamped corner, so a clamped corner makes the source edge wider. An inner
        // size of 0 or less draws no edge.
        int middleW = imageW - 2 * cornerW;
        int middleH = imageH - 2 * cornerH;
        int innerW = w - 2 * cornerW;
        int innerH = h - 2 * cornerH;

        // The fill is skipped when the corners leave no inside area.
        if (color != -1 && innerW > 0 && innerH > 0) {
            g.setClip(x + cornerW, y + cornerH, innerW, innerH);
            g.setColor(color);
            g.fillRect(x + cornerW, y + cornerH, innerW, innerH);
        }

        // edges: top, bottom, left, right
        drawPart(g, img, cornerW, 0, middleW, cornerH, x + cornerW, y, innerW, cornerH);
        drawPart(g, img, cornerW, imageH - cornerH, middleW, cornerH, x + cornerW, y + h - cornerH, innerW, cornerH);
        drawPart(g, img, 0, cornerH, cornerW, middleH, x, y + cornerH, cornerW, innerH);
        drawPart(g, img, imageW - cornerW, cornerH, cornerW, middleH, x + w - cornerW, y + cornerH, cornerW, innerH);

        // corners
        drawPart(g, img, 0, 0, cornerW, cornerH, x, y, cornerW, cornerH);
        drawPart(g, img, imageW - cornerW, 0, cornerW, cornerH, x + w - cornerW, y, cornerW, cornerH);
        drawPart(g, img, 0, imageH - cornerH, cornerW, cornerH, x, y + h - cornerH, cornerW, cornerH);
        drawPart(g, img, imageW - cornerW, imageH - cornerH, cornerW, cornerH,
                x + w - cornerW, y + h - cornerH, cornerW, cornerH);
    }

    private static Image getImage(int image) {
        // Loaded on first use, so a missing entry is filled before it is drawn.
        if (TextRenderer.images[image] == null) {
            TextRenderer.loadImage(image);
        }
        return TextRenderer.images[image];
    }

    /**
     * Repeats the part of img at (partX, partY), partW x partH, over the area x, y, w, h. Each copy
     * gets its own clip, so the rest of the image never shows next to it.
     */
    private static void drawPart(Graphics g, Image img, int partX, int partY, int partW, int partH,
            int x, int y, int w, int h) {
        // Also stops the loops from running forever, since a part of width or height 0 would never
        // advance px or py.
        if (w <= 0 || h <= 0 || partW <= 0 || partH <= 0) return;
        for (int py = y; py < y + h; py += partH) {
            for (int px = x; px < x + w; px += partW) {
                // The last copy in a row or column is cut to what remains; for example, w 25 with
                // partW 10 gives copies at 0, 10 and 20, the last 5 wide.
                g.setClip(px, py, Math.min(partW, x + w - px), Math.min(partH, y + h - py));
                // The whole image is shifted by partX, partY so that only the chosen part falls
                // inside the clip; anchor 0 means top-left in MIDP.
                g.drawImage(img, px - partX, py - partY, 0);
            }
        }
    }
}
