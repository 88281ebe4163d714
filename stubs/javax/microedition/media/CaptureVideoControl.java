/*
 * Stand-in for the VideoControl of a JSR-135 camera Player (see CapturePlayer). No video is drawn:
 * the display size and full-screen mode are only stored and read back. getSnapshot returns
 * the bytes of the image file named by the system property "photoframe.camera.picture" (a missing
 * or unreadable file gives a MediaException); when the property is unset it returns a generated
 * 640x480 picture encoded as PNG. Runs on the desktop JVM, so java.awt / javax.imageio are used.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

final class CaptureVideoControl implements VideoControl {

    /** System property naming the picture file the camera "sees". */
    static final String PICTURE_PROPERTY = "photoframe.camera.picture";

    static final int GENERATED_WIDTH = 640;

    static final int GENERATED_HEIGHT = 480;

    private Canvas canvas;

    private int width = -1;

    private int height = -1;

    private boolean fullScreen;

    /**
     * The mode is not checked: MMAPI gives a GUI object for USE_GUI_PRIMITIVE, this stub always
     * gives null.
     */
    public synchronized Object initDisplayMode(int mode, Object arg) {
        canvas = (Canvas) arg;
        return null;
    }

    public int getSourceWidth() {
        return sourceSize()[0];
    }

    public int getSourceHeight() {
        return sourceSize()[1];
    }

    /** Size of the picture file if it decodes, else of the generated picture. */
    private static int[] sourceSize() {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path != null) {
            try {
                BufferedImage img = ImageIO.read(new File(path));
                if (img != null) {
                    return new int[] { img.getWidth(), img.getHeight() };
                }
            } catch (IOException e) {
                // fall through: the error shows when the snapshot is taken
            }
        }
        return new int[] { GENERATED_WIDTH, GENERATED_HEIGHT };
    }

    /**
     * Any size is kept, and a negative one reads back as the source size; MMAPI throws
     * IllegalArgumentException for non-positive sizes.
     */
    public synchronized void setDisplaySize(int w, int h) throws MediaException {
        width = w;
        height = h;
        fullScreen = false;
    }

    public synchronized void setDisplayFullScreen(boolean full) throws MediaException {
        fullScreen = full;
    }

    public synchronized int getDisplayWidth() {
        if (fullScreen) {
            return canvas.getWidth();
        }
        return width >= 0 ? width : getSourceWidth();
    }

    public synchronized int getDisplayHeight() {
        if (fullScreen) {
            return canvas.getHeight();
        }
        return height >= 0 ? height : getSourceHeight();
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setVisible(boolean visible) {
    }

    /** imageType (encoding, width, height) is ignored: the picture is returned as it is. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path != null) {
            return readFile(path);
        }
        return generatedPicture();
    }

    private static byte[] readFile(String path) throws MediaException {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException("camera picture " + path + " unreadable: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /** A 640x480 gradient (red across, green down, blue fixed) as PNG. */
    private static byte[] generatedPicture() throws MediaException {
        BufferedImage img = new BufferedImage(GENERATED_WIDTH, GENERATED_HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < GENERATED_HEIGHT; j++) {
            for (int i = 0; i < GENERATED_WIDTH; i++) {
                int r = i * 255 / (GENERATED_WIDTH - 1);
                int g = j * 255 / (GENERATED_HEIGHT - 1);
                img.setRGB(i, j, (r << 16) | (g << 8) | 0x80);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(img, "png", out)) {
                throw new MediaException("no PNG encoder");
            }
        } catch (IOException e) {
            throw new MediaException("PNG encoding failed: " + e);
        }
        return out.toByteArray();
    }
}
