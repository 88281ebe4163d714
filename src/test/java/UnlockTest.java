/*
 * Tests the premium-SMS unlock of locked frames: selecting a locked frame opens CodeScreen, and
 * pressing select there sends the SMS. Connection.setPaid decides whether sending succeeds, and
 * the sent address and text can be read back from Connection. After each test, unpaid clears the
 * paid flag and resets to ActionHandler, so every test starts from the same screen. Lock state is
 * checked both in memory and after clearing frameLocks and reloading it with loadGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Unlocking a locked frame by premium SMS; the billing stand-in refuses unless a test pays. */
public class UnlockTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @After
    public void unpaid() throws Exception {
        // The paid flag is static, so it must be cleared for the next test.
        org.microemu.cldc.sms.Connection.setPaid(false);
        Emulator.call("ActionHandler", "reset");
        Emulator.waitForScreen("ActionHandler");
    }

    private static boolean locked(int frame) throws Exception {
        return ((boolean[]) Emulator.get("FrameLoader", "frameLocks"))[frame];
    }

    /** Opens the frame grid, selects the frame and presses select on it. */
    private static void selectFrame(int frame) throws Exception {
        Emulator.call("FrameLoader", "show");
        Emulator.waitForScreen("FrameLoader");
        Object grid = Emulator.get(Emulator.screenObject("FrameLoader"), "frameView");
        // Waits at most 10 s for six thumbnails, without failing if fewer load.
        long end = System.currentTimeMillis() + 10000;
        while (((Integer) Emulator.get(grid, "count")).intValue() < 6 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Each RIGHT moves the selection by one, which the assert below checks.
        for (int i = 0; i < frame; i++) {
            Emulator.key(Emulator.RIGHT);
        }
        assertEquals(frame, ((Integer) Emulator.get(grid, "selected")).intValue());
        Emulator.key(Emulator.FIRE);
    }

    /** Selects a locked frame and sends the unlock SMS from CodeScreen. */
    private static void buy(int frame) throws Exception {
        selectFrame(frame);
        Emulator.waitForScreen("CodeScreen");
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void refusedPurchaseKeepsTheFrameLocked() throws Exception {
        assertTrue(locked(4));
        selectFrame(4);
        Emulator.waitForScreen("CodeScreen");
        String message = (String) Emulator.get("CodeScreen", "message");
        // indexOf > 0 needs the text to be present and not at the very start.
        assertTrue(message, message.indexOf("1-2") > 0);
        assertTrue(message, message.indexOf("operator") > 0);
        // Unpaid, the send fails and shows error text 30 while frame 4 stays locked.
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("ErrorScreen");
        assertEquals(Emulator.text(30), Emulator.get("ErrorScreen", "message"));
        assertTrue(locked(4));
        // also after the state is loaded again from the record store
        Emulator.set("FrameLoader", "frameLocks", null);
        Emulator.call("PhotoFrameCanvas", "loadGame");
        assertTrue(locked(4));
        // back from the message and from CodeScreen lands on the frame grid
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("FrameLoader");
    }

    @Test
    public void paidPurchaseUnlocksAndSavesTheFrame() throws Exception {
        org.microemu.cldc.sms.Connection.setPaid(true);
        buy(5);
        Emulator.waitForScreen("FrameLoader");
        // The unlock goes to 5555 with the code text FRAME.
        assertEquals("sms://5555", org.microemu.cldc.sms.Connection.lastSentAddress);
        assertEquals("FRAME", org.microemu.cldc.sms.Connection.lastSentText);
        assertFalse(locked(5));
        Emulator.set("FrameLoader", "frameLocks", null);
        Emulator.call("PhotoFrameCanvas", "loadGame");
        assertFalse(locked(5));
    }

    @Test
    public void missingSmsPropertiesShowTheirOwnErrors() throws Exception {
        // Kept so the number can be put back after the null case.
        Object number = Emulator.get("TextRenderer", "smsNumber");
        Emulator.set("TextRenderer", "smsNumber", null);
        buy(4);
        Emulator.waitForScreen("ErrorScreen");
        assertTrue(((String) Emulator.get("ErrorScreen", "message")).indexOf("SMS-Number") > 0);
        Emulator.set("TextRenderer", "smsNumber", number);
        Emulator.set("TextRenderer", "smsCode", "");
        buy(4);
        Emulator.waitForScreen("ErrorScreen");
        assertTrue(((String) Emulator.get("ErrorScreen", "message")).indexOf("SMS-Code") > 0);
        // Restores the code that the paid test expects as the sent text.
        Emulator.set("TextRenderer", "smsCode", "FRAME");
    }
}
