import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Choose a frame, edit the photo in it and save the framed JPEG. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    private static File photos;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("photoframe").toFile();
        photos = new File(home, ".microemulator/filesystem/root1/photos");
        assertTrue(photos.mkdirs());
        // These properties must be set before Emulator.start, or the emulator would not resolve
        // its file system under the temp home.
        System.setProperty("user.home", home.getPath());
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        System.setProperty("fileconn.dir.photos", "file:///root1/photos/");
        Emulator.start();
    }

    /**
     * A String owner is always taken as a class name for a static field; any other owner is an
     * instance, and the field must hold an Integer.
     */
    private static int num(Object owner, String field) throws Exception {
        return ((Integer) (owner instanceof String ? Emulator.get((String) owner, field) : Emulator.get(owner, field)))
                .intValue();
    }

    /** A w x h picture: red grows to the right, green downwards, blue 128 (as the camera's). */
    private static Object picture(int w, int h) throws Exception {
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            // Opaque pixel with red i%w*255/(w-1) and green row*255/(h-1); for w=640, column 320
            // gives red 81600/639 = 127. w and h must both exceed 1.
            argb[i] = 0xFF000080 | (i % w * 255 / (w - 1)) << 16 | (i / w * 255 / (h - 1)) << 8;
        }
        return Emulator.call("javax.microedition.lcdui.Image", "createRGBImage", argb, w, h, Boolean.FALSE);
    }

    /** From a photo in the preview to the frame grid with its six thumbnails loaded. */
    private static Object openFrames() throws Exception {
        Emulator.set("LoadingScreen3", "loadingImage", picture(640, 480));
        Emulator.call("ImageLoader", "show");
        Emulator.waitForScreen("ImageLoader");
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("FrameLoader");
        Object grid = Emulator.get(Emulator.screenObject("FrameLoader"), "frameView");
        // Polls for at most 200 x 20 ms = 4 s and returns the grid even if fewer than six
        // thumbnails loaded.
        for (int i = 0; i < 200 && num(grid, "count") < 6; i++) {
            Thread.sleep(20);
        }
        return grid;
    }

    private static void assertColour(int r, int g, int b, int rgb) {
        String at = Integer.toHexString(rgb);
        // Each channel may differ by 12 to allow for JPEG loss; the hex value labels a failure.
        assertEquals(at, r, rgb >> 16 & 0xFF, 12);
        assertEquals(at, g, rgb >> 8 & 0xFF, 12);
        assertEquals(at, b, rgb & 0xFF, 12);
    }

    private static Object[] images() throws Exception {
        return (Object[]) Emulator.get("TextRenderer", "images");
    }

    private static void keys(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emulator.key(key);
        }
    }

    @Test
    public void a_framedPhotoIsSavedAsPlacedInTheEditor() throws Exception {
        assertEquals(62, ((int[]) Emulator.get("ActionHandler", "itemKinds"))[0]); // no camera property
        Object grid = openFrames();
        for (int k = 0; k < 6; k++) { // thumbnails: image slots 13 + 3k
            // Identity check: each grid thumbnail must be the very object held in the shared image
            // array.
            assertTrue(((Object[]) Emulator.get(grid, "images"))[k] == images()[13 + 3 * k]);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("ImageViewScreen");
        // The starting zoom is 18000/480 = 37 % in integer division.
        assertEquals(18000 / 480, num("ImageViewScreen", "scalePercent"));
        keys(Emulator.LEFT, 3);
        keys(Emulator.UP, 3);
        assertEquals(9, num("ImageViewScreen", "offsetX"));
        assertEquals(9, num("ImageViewScreen", "offsetY"));
        Emulator.key('3');
        assertEquals(39, num("ImageViewScreen", "scalePercent"));
        Emulator.key('1');
        assertEquals(37, num("ImageViewScreen", "scalePercent"));
        Emulator.key('3');
        // The zoom keys also shift the offsets, which end at 3 and 5 here.
        assertEquals(3, num("ImageViewScreen", "offsetX"));
        assertEquals(5, num("ImageViewScreen", "offsetY"));
        keys('9', 10);
        Emulator.key('7');
        assertEquals(90, num("ImageViewScreen", "rotation"));
        // After the turn the 640 x 480 picture is 480 wide, so at 39 % its width is 480*39/100 =
        // 187.
        assertEquals(480 * 39 / 100, Emulator.call(Emulator.get("ImageViewScreen", "scaledImage"), "getWidth"));

        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("MainMenuScreen");
        String name = (String) Emulator.get("SaveScreen", "fileName");
        assertEquals(name, Emulator.get("MainMenuScreen", "title"));
        // Message 71 holds a ${0} placeholder; the file name must be its text with a number in
        // place of the placeholder.
        String[] around = Emulator.text(71).split("\\$\\{0\\}");
        assertTrue(name, name.matches("\\Q" + around[0] + "\\E\\d+\\Q" + around[1] + "\\E"));
        BufferedImage saved = ImageIO.read(new File(photos, name));
        assertEquals(480, saved.getWidth());
        assertEquals(640, saved.getHeight());
        // the photo at 39 % of 640 x 480 in a 135 x 180 view is 138 % in the 480 x 640 frame, moved
        // by 3 * 480 / 135 = 10 and 5 * 640 / 180 = 17, turned clockwise (width 480 * 138 / 100)
        int ox = 10, oy = 17, s = 138;
        // Four pixels left of the photo's edge, the frame must still be white.
        assertColour(255, 255, 255, saved.getRGB(ox - 4, oy + 100));
        for (int ty = 5; ty < 600; ty += 250) {
            for (int tx = 5; tx < 460; tx += 150) {
                // Clockwise turn: saved y maps to source x and saved x to mirrored source y. For
                // tx=ty=5: sx=500/138=3, sy=(662-1-5)*100/138=475, so the expected colour is red
                // 1, green 252, blue 128.
                int sx = ty * 100 / s, sy = (480 * s / 100 - 1 - tx) * 100 / s;
                assertColour(sx * 255 / 639, sy * 255 / 479, 128, saved.getRGB(ox + tx, oy + ty));
            }
        }
        // The header image is 40 % of the screen height.
        assertEquals(num("StateManager", "screenHeight") * 4 / 10,
                Emulator.call(Emulator.get("MainMenuScreen", "headerImage"), "getHeight"));
        Emulator.key(Emulator.FIRE); // "main menu"
        // Ending on ActionHandler gives the next test the same starting screen.
        Emulator.waitForScreen("ActionHandler");
    }

    @Test
    public void b_gridScrollsMarksLocksAndALockedFrameOpensTheCode() throws Exception {
        Object grid = openFrames();
        keys(Emulator.DOWN, 4);
        assertEquals(4, num(grid, "selected"));
        // Gives the grid time to scroll to the selected row before pixels are read.
        Thread.sleep(300);
        int scroll = num(grid, "scrollPos");
        assertTrue(scroll > 0);
        // the lock mark (image 63) in the corner of locked frame 4, not of frame 3
        int w = num("PhotoFrameCanvas", "screenWidth");
        // Screen y of the grid's top: the origin plus a 5-pixel margin, less the scroll.
        int top = num(Emulator.screenObject("FrameLoader"), "originY") + 5 - scroll;
        int[] xs = (int[]) Emulator.get(grid, "imageX"), ys = (int[]) Emulator.get(grid, "imageY");
        int[] ws = (int[]) Emulator.get(grid, "itemWidth"), hs = (int[]) Emulator.get(grid, "itemHeight");
        int[] lock = new int[1];
        // Reads the single pixel at (0,0) of image 63 into lock.
        Emulator.call(images()[63], "getRGB", lock, 0, 1, 0, 0, 1, 1);
        int[] px = Emulator.screenPixels();
        // Checks the pixel 10 pixels in from the bottom-right corner of item 4, indexed row *
        // screenWidth + x.
        assertEquals(lock[0], px[(top + ys[4] + hs[4] - 10) * w + xs[4] + ws[4] - 10]);
        assertTrue(lock[0] != px[(top + ys[3] + hs[3] - 10) * w + xs[3] + ws[3] - 10]);
        // A tap 10 pixels inside the top-left of locked frame 4 must open CodeScreen.
        Emulator.tap(xs[4] + 10, top + ys[4] + 10);
        Emulator.waitForScreen("CodeScreen");
        Emulator.call("ActionHandler", "reset");
        Emulator.waitForScreen("ActionHandler");
    }

    @Test
    public void c_encoderQualityTradesSizeForDetail() throws Exception {
        Object picture = picture(64, 48);
        Object encoder = Emulator.cls("ImageEncoder").newInstance();
        // Qualities 90 and 10; the lower one must give fewer bytes and the same size.
        byte[] fine = (byte[]) Emulator.call(encoder, "encode", picture, 90);
        byte[] coarse = (byte[]) Emulator.call(encoder, "encode", picture, 10);
        assertTrue(coarse.length + " < " + fine.length, coarse.length < fine.length);
        assertEquals(48, ImageIO.read(new ByteArrayInputStream(coarse)).getHeight());
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(fine));
        assertEquals(64, decoded.getWidth());
        // Centre pixel (32,24) should decode to red 8160/63 = 129, green 6120/47 = 130, blue 128.
        assertColour(32 * 255 / 63, 24 * 255 / 47, 128, decoded.getRGB(32, 24));
    }

    /** The editor's state for a 100 x 50 red photo, moved and zoomed, unturned, in frame 0. */
    private static void editorState() throws Exception {
        int[] red = new int[100 * 50];
        java.util.Arrays.fill(red, 0xFFFF0000);
        Emulator.set("ImageViewScreen", "sourceImage",
                Emulator.call("javax.microedition.lcdui.Image", "createRGBImage", red, 100, 50, Boolean.FALSE));
        String[] fields = { "scalePercent", "offsetX", "offsetY", "rotation", "currentWidth", "currentHeight", "frameIndex" };
        // Values match fields by position: 50 % zoom, offset (27,-17), no turn, a 135 x 180 view
        // and frame index 11.
        int[] values = { 50, 27, -17, 0, 135, 180, 11 };
        for (int i = 0; i < fields.length; i++) {
            Emulator.set("ImageViewScreen", fields[i], values[i]);
        }
        Emulator.set("FrameLoader", "currentFrame", 0);
    }

    @Test
    public void e_withoutTheFileApiTheSaveEndsOnTheMenuWritingNothing() throws Exception {
        int files = photos.list().length;
        editorState();
        // The finally block restores -1 even when the wait fails, so later tests see the file API
        // again.
        Emulator.set("PhotoFrameCanvas", "fileApiState", 0);
        try {
            // Jumping straight to SaveScreen's state runs the save without the editor keys.
            Emulator.call("StateManager", "changeState", num("SaveScreen", "screenId"));
            Emulator.waitForScreen("MainMenuScreen");
        } finally {
            Emulator.set("PhotoFrameCanvas", "fileApiState", -1);
        }
        // Data is still encoded and a name still shown, yet the file count must stay the same.
        assertNotNull(Emulator.get("SaveScreen", "savedData"));
        assertEquals(Emulator.get("SaveScreen", "fileName"), Emulator.get("MainMenuScreen", "title"));
        assertEquals(files, photos.list().length);
    }
}
