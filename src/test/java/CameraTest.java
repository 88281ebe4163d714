/*
 * Drives the running MIDlet through the camera screens and calls the image scaling class directly,
 * reaching everything by reflection through Emulator. All tests share one emulator started once,
 * and they run in name order because each returns the app to the main menu that the next one
 * starts from. Local helpers read int fields, poll a field until it is set, press Select to open
 * the camera, and build test images whose pixels encode their own row and column. Those encoded
 * pixels let the scaling and rotation checks say exactly which source pixel landed where.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Take a photo with the camera stand-in and see it; ImageScaler's rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CameraTest {

    @BeforeClass
    public static void start() throws Exception {
        // Set before Emulator.start so the MIDlet sees it while building its menu; test a expects
        // the camera item, kind 61, to be first.
        System.setProperty("video.snapshot.encodings", "encoding=jpeg");
        Emulator.start();
    }

    private static int num(Object target, String field) throws Exception {
        // Only for int fields; a null value would fail with a NullPointerException on unboxing.
        return ((Integer) Emulator.get(target, field)).intValue();
    }

    private static Object waitFor(Object target, String field) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Object value;
        // Polls until the field is neither null nor Boolean.FALSE, or 10 s pass, and returns the
        // last value read, so a timeout gives back null or false instead of throwing.
        while (((value = Emulator.get(target, field)) == null || Boolean.FALSE.equals(value))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return value;
    }

    /** Opens the camera from the menu; true if the screen was seen still starting the camera. */
    private static boolean openCamera(Object camera) throws Exception {
        Object canvas = Emulator.get("PhotoFrameCanvas", "instance");
        // Pressed directly rather than through Emulator.key, which sleeps 120 ms afterwards and
        // could let the short-lived starting screen go by unseen.
        Emulator.call(canvas, "keyPressed", Integer.valueOf(Emulator.FIRE));
        Emulator.call(canvas, "keyReleased", Integer.valueOf(Emulator.FIRE));
        boolean starting = false;
        long end = System.currentTimeMillis() + 10000;
        while (!Boolean.TRUE.equals(Emulator.get(camera, "cameraReady")) && System.currentTimeMillis() < end) {
            // The |= keeps the flag once set, so a single sighting during the 5 ms polling is
            // enough.
            starting |= "CameraScreen".equals(Emulator.screen());
            Thread.sleep(5);
        }
        // On a timeout this fails the test instead of returning.
        assertTrue(((Boolean) Emulator.get(camera, "cameraReady")).booleanValue());
        return starting;
    }

    private static Object image(int w, int h) throws Exception {
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            // For example, with w = 64 the index 130 is row 2, column 2, giving 0xFF000202; rows
            // and columns must stay below 256 to keep to their own channel.
            argb[i] = 0xFF000000 | (i / w) << 8 | i % w; // green = row, blue = column
        }
        return Emulator.call("javax.microedition.lcdui.Image", "createRGBImage", argb, Integer.valueOf(w),
                Integer.valueOf(h), Boolean.FALSE);
    }

    private static String size(Object image) throws Exception {
        return Emulator.call(image, "getWidth") + "x" + Emulator.call(image, "getHeight");
    }

    @Test
    public void a_snapshotIsShownScaledAndCentredThenBackReturns() throws Exception {
        assertEquals(61, ((int[]) Emulator.get("ActionHandler", "itemKinds"))[0]);
        Object camera = Emulator.screenObject("CameraScreen");
        assertTrue("starting text before the viewfinder", openCamera(camera));
        // viewfinder: the 640x480 source fitted to the view width, centred, black above and below
        int w = num(camera, "viewWidth"), top = num(camera, "originY"), h = num(camera, "viewHeight");
        assertEquals(w, num(camera, "displayWidth"));
        // The 4:3 height of the fitted source; a view width of 240 gives 180.
        assertEquals(w * 3 / 4, num(camera, "displayHeight"));
        assertEquals(top + (h - w * 3 / 4) / 2, num(camera, "videoY"));
        int[] px = Emulator.screenPixels();
        // The view width serves as the row stride of the screen pixels, so the view must span the
        // whole screen width.
        assertEquals(0xFF000000, px[(top + 1) * w + w / 2]);
        assertEquals(0xFF000000, px[(top + h - 1) * w + w / 2]);

        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("ImageLoader");
        Object preview = waitFor(Emulator.screenObject("ImageLoader"), "image");
        // Percent-based integer scaling, as the preview does; with w = 240, 100*240/640 is 37,
        // then 37*640/100 = 236 and 37*480/100 = 177, so 236x177.
        int[] wh = { 100 * w / 640 * 640 / 100, 100 * w / 640 * 480 / 100 }; // fits the width, 4:3
        assertEquals(wh[0] + "x" + wh[1], size(preview));
        // centred: background just left of and above the photo, the photo's dark corner inside
        px = Emulator.screenPixels();
        int x = (w - wh[0]) / 2, y = top + (h - wh[1]) / 2;
        // The view's top-left pixel serves as the background colour.
        int background = px[top * w];
        assertEquals(background, px[(y + 5) * w + x - 1]);
        assertEquals(background, px[(y - 1) * w + x + 5]);
        // The mask needs the high nibbles of red and green to be zero, which leaves room for JPEG
        // noise; the hex value is the failure message.
        assertTrue(Integer.toHexString(px[y * w + x]), (px[y * w + x] & 0xF0F000) == 0);

        // The first Back leaves the preview for the camera, which must be ready again before the
        // second Back returns to the menu.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("CameraScreen");
        waitFor(camera, "cameraReady");
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("ActionHandler");
        assertFalse(((Boolean) Emulator.get("PhotoFrameCanvas", "skipRepaint")).booleanValue());
    }

    @Test
    public void b_unreadablePictureShowsAnErrorMessage() throws Exception {
        File bad = File.createTempFile("camera", ".jpg");
        bad.deleteOnExit();
        FileWriter out = new FileWriter(bad);
        out.write("not a picture");
        out.close();
        // Makes the camera return this unreadable file as its picture.
        System.setProperty("photoframe.camera.picture", bad.getPath());
        try {
            openCamera(Emulator.screenObject("CameraScreen"));
            Emulator.key(Emulator.FIRE);
            Emulator.waitForScreen("ErrorScreen");
            String message = (String) Emulator.get("ErrorScreen", "message");
            assertTrue(message, message.startsWith("error in camera: "));
        } finally {
            // Cleared in finally so later tests get a readable picture even when an assertion
            // fails.
            System.clearProperty("photoframe.camera.picture");
        }
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("CameraScreen");
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("ActionHandler");
    }

    @Test
    public void c_scalerSizesAndProportions() throws Exception {
        Object photo = image(64, 48);
        // Resizing gives exactly the requested size, whatever the proportions.
        assertEquals("40x100", size(Emulator.call("ImageScaler", "resize", photo, 40, 100)));
        // Zero and negative sizes are clamped to one pixel.
        assertEquals("1x1", size(Emulator.call("ImageScaler", "resize", photo, 0, -5)));
        // Fits the height of 120 and keeps the proportions: 64*120/48 = 160.
        assertEquals("160x120", size(Emulator.call("ImageScaler", "scale", photo, 120)));
        // Fits inside the 100x100 box, so the width limits it: 48*100/64 = 75.
        assertEquals("100x75", size(Emulator.call("ImageScaler", "scaleTo", photo, 100, 100)));
        // Here the height limits it: 48*40/64 = 30.
        assertEquals("30x40", size(Emulator.call("ImageScaler", "scaleTo", image(48, 64), 100, 40)));
        // enlarging takes the nearest source pixel
        int[] px = new int[1];
        // Reads pixel x 91, y 81 of the 2x enlargement; the nearest source pixel is column 45, row
        // 40.
        Emulator.call(Emulator.call("ImageScaler", "resize", photo, 128, 96), "getRGB", px, 0, 1, 91, 81, 1, 1);
        assertEquals(0xFF000000 | 40 << 8 | 45, px[0]);
        // a source over 2^20 pixels is read in bands of rows: rows of the second band land right
        int[] rows = new int[1024 * 1100];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = 0xFF000000 | i / 1024;
        }
        Object tall = Emulator.call("javax.microedition.lcdui.Image", "createRGBImage", rows, 1024, 1100, Boolean.FALSE);
        // A height of 1100 keeps rows one to one, so row 1050 must still hold the value 1050.
        Emulator.call(Emulator.call("ImageScaler", "resize", tall, 3, 1100), "getRGB", px, 0, 1, 1, 1050, 1, 1);
        assertEquals(0xFF000000 | 1050, px[0]);
    }

    @Test
    public void d_rotateByQuartersSwapsWidthAndHeight() throws Exception {
        Object turned = Emulator.call("ImageScaler", "rotate", image(64, 48), 90, 0);
        assertEquals("48x64", size(turned));
        // clockwise: the source's bottom-left corner (row 47, column 0) becomes the top-left
        int[] px = new int[1];
        Emulator.call(turned, "getRGB", px, 0, 1, 0, 0, 1, 1);
        // Row 47 in green and column 0 in blue, that is, 0xFF002F00.
        assertEquals(0xFF000000 | 47 << 8, px[0]);
        assertEquals("64x48", size(Emulator.call("ImageScaler", "rotate", turned, -90, 0)));
    }

    @Test
    public void e_aNearSquarePortraitPhotoFitsThePreviewsWidthToo() throws Exception {
        // Hands the photo to the preview directly, skipping the camera.
        Emulator.set("LoadingScreen3", "loadingImage", image(300, 310));
        Emulator.call("ImageLoader", "show");
        Emulator.waitForScreen("ImageLoader");
        Object loader = Emulator.screenObject("ImageLoader");
        int w = num(loader, "viewWidth");
        assertTrue(310 * w / 300 < num(loader, "viewHeight")); // fitted to the height it would be too wide
        // With w = 240, 100*240/300 is 80, and 310*80/100 = 248, so 240x248.
        assertEquals(w + "x" + 310 * (100 * w / 300) / 100, size(waitFor(loader, "image")));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("ActionHandler");
    }
}
