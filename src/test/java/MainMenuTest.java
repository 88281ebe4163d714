/*
 * Walks the main menu and its basic screens inside one emulator instance shared by all the tests.
 * The tests depend on running in name order: b starts from selection 0, c leaves selection 2 so
 * that d's single Down reaches About, e swaps button art and restores it, and z exits the MIDlet,
 * so it must sort last. The frame-lock test saves and reloads through the record store, and the
 * clock test sets a long stall to check that elapsed time keeps moving forward.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The foundation jobs: start, main menu, help, about, error message, frame locks, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        // Set before start because the menu built at start is expected to list kinds 61 and 62
        // first.
        System.setProperty("video.snapshot.encodings", "encoding=jpeg");
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        System.setProperty("fileconn.dir.photos", "file:///root1/photos/");
        Emulator.start();
    }

    private static int selected() throws Exception {
        return ((Integer) Emulator.get("ActionHandler", "selected")).intValue();
    }

    @Test
    public void a_startLoadsAndListsTheMenu() throws Exception {
        assertEquals("Photo Frame", Emulator.text(5));
        assertEquals(5, ((Integer) Emulator.get("ActionHandler", "itemCount")).intValue());
        int[] kinds = (int[]) Emulator.get("ActionHandler", "itemKinds");
        assertEquals(61, kinds[0]);
        assertEquals(62, kinds[1]);
        assertEquals(65, kinds[4]);
        // the progress bar reached its end before the menu opened
        assertEquals(19, ((Integer) Emulator.get(Emulator.screenObject("SplashScreen"), "step")).intValue());
    }

    @Test
    public void b_upAndDownMoveTheSelectionAndWrap() throws Exception {
        assertEquals(0, selected());
        // Up from the first item wraps to the last, 4; two Downs then go 4, 0, 1.
        Emulator.key(Emulator.UP);
        assertEquals(4, selected());
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        assertEquals(1, selected());
        Emulator.key(Emulator.UP);
        assertEquals(0, selected());
    }

    @Test
    public void c_tapOnHelpOpensScrollableHelp() throws Exception {
        int[] rows = (int[]) Emulator.get("ActionHandler", "itemYs");
        Object menu = Emulator.screenObject("ActionHandler");
        int originY = ((Integer) Emulator.get(menu, "originY")).intValue();
        // The item tops are relative to the menu's origin, so originY plus 5 lands just inside row
        // 2.
        Emulator.tap(120, originY + rows[2] + 5);
        Emulator.waitForScreen("MessageScreen2");
        // The tap also moves the selection to the tapped row.
        assertEquals(2, selected());
        Object box = Emulator.get("MessageScreen2", "messageBox");
        assertTrue(((String) Emulator.get("MessageScreen2", "message")).indexOf("decorative") > 0);
        assertEquals(0, ((Integer) Emulator.get(box, "offset")).intValue());
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        int afterKeys = ((Integer) Emulator.get(box, "offset")).intValue();
        assertTrue(afterKeys > 0);
        // Dragging from y 200 up to 150 scrolls the box by 50 px.
        Emulator.drag(100, 200, 100, 150);
        assertEquals(afterKeys + 50, ((Integer) Emulator.get(box, "offset")).intValue());
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("ActionHandler");
    }

    @Test
    public void d_aboutShowsTheVersionAndBackReturns() throws Exception {
        // Test c left the selection on 2, so one Down reaches About.
        Emulator.key(Emulator.DOWN);
        assertEquals(3, selected());
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("TextState");
        String text = (String) Emulator.get("TextState", "text");
        assertTrue(text, text.indexOf("1.0.0") > 0);
        // The version replaces the ${0} placeholder, and no placeholder remains.
        assertEquals(-1, text.indexOf("${0}"));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("ActionHandler");
    }

    @Test
    public void e_aTapWhereTwoRowsOverlapOpensOnlyTheFirst() throws Exception {
        // button art 18 px tall puts the rows 20 px apart, closer than the 30 px that a tap hits
        Object[] images = (Object[]) Emulator.get("TextRenderer", "images");
        // Kept so it can be restored in finally, because the images array is shared by every later
        // test.
        Object button = images[6];
        images[6] = Emulator.call("javax.microedition.lcdui.Image", "createImage", 100, 18);
        try {
            // One paint of the menu recomputes the row tops using the 18 px art.
            Emulator.screenPixels();
            int[] rows = (int[]) Emulator.get("ActionHandler", "itemYs");
            assertEquals(20, rows[3] - rows[2]);
            int originY = ((Integer) Emulator.get(Emulator.screenObject("ActionHandler"), "originY")).intValue();
            Emulator.tap(120, originY + rows[3] + 5); // in the hit rows of help and about
            Emulator.waitForScreen("MessageScreen2");
            // Both rows are hit, and the earlier one, help, wins.
            assertEquals(2, selected());
        } finally {
            images[6] = button;
        }
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("ActionHandler");
    }

    @Test
    public void f_frameLocksComeFromFramesBinThenFromTheRecordStore() throws Exception {
        boolean[] locks = (boolean[]) Emulator.get("FrameLoader", "frameLocks");
        // Frame 0 starts unlocked and frames 4 and 5 locked, as read from frames.bin.
        assertFalse(locks[0]);
        assertTrue(locks[4]);
        assertTrue(locks[5]);
        assertEquals(6, ((Integer) Emulator.get("FrameLoader", "frameCount")).intValue());
        // the next start reads the locks back from the record store, not from frames.bin
        locks[4] = false;
        assertTrue(((Boolean) Emulator.call("PhotoFrameCanvas", "saveGame")).booleanValue());
        Emulator.set("FrameLoader", "frameLocks", null);
        assertTrue(((Boolean) Emulator.call("PhotoFrameCanvas", "loadGame")).booleanValue());
        locks = (boolean[]) Emulator.get("FrameLoader", "frameLocks");
        assertFalse(locks[4]);
        assertTrue(locks[5]);
        assertEquals(480, ((int[]) Emulator.get("FrameLoader", "frameWidths"))[4]);
    }

    @Test
    public void g_aStallPastTheIntRangeDoesNotTurnTheClockBack() throws Exception {
        long before = ((Long) Emulator.get("PhotoFrameCanvas", "elapsedTime")).longValue();
        // a last frame over 2^31 ms ago, as the first frame's lastFrameTime 0 is
        Emulator.set("PhotoFrameCanvas", "lastFrameTime", Long.valueOf(System.currentTimeMillis() - 0x80000000L - 1000));
        Thread.sleep(200);
        assertTrue(((Long) Emulator.get("PhotoFrameCanvas", "elapsedTime")).longValue() >= before);
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        // Back on the main menu exits; the loop then waits up to 5 s for the instance to be
        // cleared.
        Emulator.key(Emulator.RIGHT_SOFT);
        long end = System.currentTimeMillis() + 5000;
        while (Emulator.get("MainMIDlet", "instance") != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(Emulator.get("MainMIDlet", "instance"));
    }
}
