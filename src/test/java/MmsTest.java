/*
 * Sends an MMS from the after-save menu, with the outbox redirected to a temporary directory
 * through a system property. openOptions simulates a saved photo by setting SaveScreen's fields
 * and opens the after-save menu titled with its file name. type opens the text box of the selected
 * row and submits it through the MIDlet's own OK command. The tests run in name order: b expects
 * msg-1 because a sent nothing, and c reuses b's msg-1/message.txt as a file standing where the
 * outbox should be.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sending the saved, framed photo by MMS, from the after-save menu to the outbox. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MmsTest {
    private static File outbox;

    @BeforeClass
    public static void start() throws Exception {
        outbox = Files.createTempDirectory("outbox").toFile();
        // Test c repoints this later and expects the send to use the new value.
        System.setProperty("photoframe.mms.outbox", outbox.getPath());
        Emulator.start();
    }

    /** Opens the after-save menu for a saved 120 x 90 photo and picks its MMS item. */
    private static void openOptions() throws Exception {
        // A blank 120x90 picture; test b expects half of it, 60x45, to be sent.
        Object image = Emulator.call("javax.microedition.lcdui.Image", "createImage", 120, 90);
        Emulator.set("SaveScreen", "sourceImage", image);
        Emulator.set("SaveScreen", "fileName", "photo_1.jpg");
        // Opens the after-save menu directly, without actually saving anything.
        Emulator.call("MainMenuScreen", "openWithTitle", "photo_1.jpg");
        Emulator.waitForScreen("MainMenuScreen");
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("OptionsScreen");
    }

    /** Select on the selected row, text typed into the text box it opens, then OK. */
    private static void type(String text) throws Exception {
        Emulator.key(Emulator.FIRE);
        Object midlet = Emulator.get("MainMIDlet", "instance");
        Object display = Emulator.call("javax.microedition.lcdui.Display", "getDisplay", midlet);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for the display to switch away from the canvas to the text box.
        while (Emulator.call(display, "getCurrent") == Emulator.get(midlet, "canvas") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Object box = Emulator.get(midlet, "textBox");
        assertEquals(box, Emulator.call(display, "getCurrent"));
        Emulator.call(box, "setString", text);
        // Delivers the OK command directly, as pressing it on the text box would.
        Emulator.call(midlet, "commandAction", Emulator.get(midlet, "okCommand"), box);
        // Waits for the canvas screen to slide back in after the text box.
        Emulator.settle();
    }

    /** One paint of the "sent" screen with its frame image dropped, as its release() leaves it. */
    private static boolean paintsAgainAfterLoadingTheFrame() throws Exception {
        Object screen = Emulator.screenObject("LoadingScreen");
        Object image = Emulator.call("javax.microedition.lcdui.Image", "createImage", 240, 320);
        for (int i = 0; i < 2; i++) { // keeps the canvas from painting meanwhile, as Emulator.screenPixels
            Emulator.set("PhotoFrameCanvas", "painting", Boolean.TRUE);
            Thread.sleep(50);
        }
        try {
            ((Object[]) Emulator.get("TextRenderer", "images"))[68] = null;
            Emulator.set(screen, "repaintPending", Boolean.TRUE);
            Emulator.call(screen, "paint", Emulator.call(image, "getGraphics"));
            return ((Boolean) Emulator.get(screen, "repaintPending")).booleanValue();
        } finally {
            // Painting is re-enabled even if the paint throws.
            Emulator.set("PhotoFrameCanvas", "painting", Boolean.FALSE);
        }
    }

    @Test
    public void a_sendChecksTheNumberFirst() throws Exception {
        openOptions();
        // Up then Select sends with no number yet, which must fail with string 57.
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("ErrorScreen");
        assertEquals(Emulator.text(57), Emulator.get("ErrorScreen", "message"));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("OptionsScreen");
        Emulator.key(Emulator.DOWN);
        // The number row is filled with letters, so the second send must also fail.
        type("12ab34");
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("ErrorScreen");
        // No message was written for either invalid number.
        assertEquals(0, outbox.list().length);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("OptionsScreen");
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("MainMenuScreen");
    }

    @Test
    public void b_aValidNumberSendsHalfTheSavedPhoto() throws Exception {
        openOptions();
        type("+48 (600) 100-200");
        // The number is stored exactly as typed, with spaces and punctuation; the address line
        // below carries only + and digits.
        assertEquals("+48 (600) 100-200", Emulator.get("OptionsScreen", "number"));
        Emulator.key(Emulator.DOWN);
        type("Holiday");
        assertEquals("Holiday", Emulator.get("OptionsScreen", "subject"));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("LoadingScreen");
        assertTrue("the paint that loads the frame image asks for one more", paintsAgainAfterLoadingTheFrame());
        File msg = new File(outbox, "msg-1");
        List<String> lines = Files.readAllLines(new File(msg, "message.txt").toPath());
        assertEquals("address: mms://+48600100200", lines.get(0));
        assertEquals("subject: Holiday", lines.get(1));
        // On the part line, the third word is the content type and the fourth is the file name
        // inside the message folder.
        String[] part = lines.get(2).split(" ");
        assertEquals("image/jpeg", part[2]);
        BufferedImage sent = ImageIO.read(new File(msg, part[3]));
        assertEquals(60, sent.getWidth());
        assertEquals(45, sent.getHeight());
        // Exactly one message was sent.
        assertFalse(new File(outbox, "msg-2").exists());
        // Select on the sent screen returns to the main menu.
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("ActionHandler");
    }

    @Test
    public void c_aFailedSendShowsItsMessage() throws Exception {
        // the outbox cannot be made where a file stands, so the stand-in's send throws
        File blocked = new File(outbox, "msg-1/message.txt");
        System.setProperty("photoframe.mms.outbox", blocked.getPath());
        openOptions();
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("ErrorScreen");
        // A failed send shows string 30.
        assertEquals(Emulator.text(30), Emulator.get("ErrorScreen", "message"));
        // Restored afterwards; this runs only when the assertions pass.
        System.setProperty("photoframe.mms.outbox", outbox.getPath());
    }
}
