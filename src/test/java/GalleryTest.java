/*
 * Tests picking a photo from the emulated phone's photo folder. Before start, a temporary home
 * directory is given an emulator file system holding two real images and one text file, and
 * user.home and the file connection properties are pointed at it. The tests run in name order and
 * share state: a shows the one-time hint, b waits for the grid to load its thumbnails and opens
 * one, c relies on the hint having been shown already, and d adds a new file to the grid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Picking a photo from the phone's photo folder: the first-time hint, the grid, the preview. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GalleryTest {
    /**
     * The same folder as the one created below, written as a file connection URL on root1.
     */
    private static final String DIR = "file:///root1/photos/";
    private static File photos;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("gallery").toFile();
        photos = new File(home, ".microemulator/filesystem/root1/photos");
        photos.mkdirs();
        photo("a.png", 64, 48);
        photo("b.jpg", 40, 72);
        Files.write(new File(photos, "notes.txt").toPath(), "not an image".getBytes());
        // Must be set before Emulator.start so that the emulator's file system resolves under the
        // temporary home.
        System.setProperty("user.home", home.getPath());
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        System.setProperty("fileconn.dir.photos", DIR);
        Emulator.start();
    }

    private static void photo(String name, int w, int h) throws Exception {
        // The format is the name after its first two characters, so this only works for one-letter
        // base names such as "a.png".
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), name.substring(2), new File(photos, name));
    }

    private static Object grid() throws Exception {
        return Emulator.get("Gallery", "grid");
    }

    private static int count() throws Exception {
        return ((Integer) Emulator.get(grid(), "count")).intValue();
    }

    /** Opens the main menu's gallery item, the first one when the camera is not offered. */
    private static void openGalleryItem() throws Exception {
        // Returns to the main menu wherever the previous test left the app.
        Emulator.call("ActionHandler", "reset");
        Emulator.waitForScreen("ActionHandler");
        assertEquals(62, ((int[]) Emulator.get("ActionHandler", "itemKinds"))[0]);
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void a_firstTimeTheHintShowsThenSelectOpensTheGallery() throws Exception {
        openGalleryItem();
        Emulator.waitForScreen("MessageScreen");
        String hint = Emulator.text(37);
        assertTrue(((String) Emulator.get("MessageScreen", "message")).startsWith("\u00a7" + hint.substring(0, 12)));
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("Gallery");
    }

    @Test
    public void b_imageFilesBecomeEntriesTheChosenOneOpensInThePreview() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (count() != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The extra wait gives a late third entry time to appear before the count is checked.
        Thread.sleep(300);
        // notes.txt was listed, failed to load as a thumbnail and was dropped, without an error
        assertEquals(2, count());
        assertEquals("Gallery", Emulator.screen());
        String[] captions = (String[]) Emulator.get(grid(), "captions");
        // The listing order is not fixed, so find which index holds b.jpg.
        int b = captions[0].equals(DIR + "b.jpg") ? 0 : 1;
        assertEquals(DIR + "b.jpg", captions[b]);
        assertEquals(DIR + "a.png", captions[1 - b]);
        assertEquals(0, ((Integer) Emulator.get(grid(), "selected")).intValue());
        // The selection starts at 0, so one Right is needed only when b.jpg is second.
        if (b == 1) {
            Emulator.key(Emulator.RIGHT);
        }
        assertEquals(b, ((Integer) Emulator.get(grid(), "selected")).intValue());
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("ImageLoader");
        // The chosen photo reaches the preview through this static field; 40x72 is the size of
        // b.jpg.
        Object photo = Emulator.get("LoadingScreen3", "loadingImage");
        assertEquals(40, ((Integer) Emulator.call(photo, "getWidth")).intValue());
        assertEquals(72, ((Integer) Emulator.call(photo, "getHeight")).intValue());
    }

    @Test
    public void c_secondTimeTheItemOpensTheGalleryAtOnce() throws Exception {
        openGalleryItem();
        Emulator.waitForScreen("Gallery");
        assertEquals(2, count());
    }

    @Test
    public void d_aPhotoSavedNowJoinsTheGrid() throws Exception {
        photo("c.png", 30, 30);
        // Called right after the file is written, and the count is checked at once, so the entry
        // must be appended synchronously, at index 2.
        Emulator.call("Gallery", "addFile", DIR + "c.png");
        assertEquals(3, count());
        assertEquals(DIR + "c.png", ((String[]) Emulator.get(grid(), "captions"))[2]);
    }
}
