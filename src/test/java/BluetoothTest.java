/*
 * These tests drive the MIDlet through the Bluetooth send flow against a BlueCove emulator. start
 * launches EmuServer in a child JVM on a free port and waits for its socket. It then launches the
 * OBEX push peer in a second child JVM and waits for it to announce its service. Finally it points
 * this JVM's BlueCove at the same registry port and starts the Emulator. The tests run in name
 * order because c stops the peer, which a and b need.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sending the saved photo by OBEX push to the peer stand-in. BlueCove's EmuServer and the peer run
 * in child JVMs (one emulated device per JVM), on a free port of their own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    private static final File DIR = new File("target/bt-test");
    private static final File INBOX = new File(DIR, "inbox");
    private static Process server, peer;

    @BeforeClass
    public static void start() throws Exception {
        INBOX.mkdirs();
        for (File f : INBOX.listFiles()) {
            f.delete();
        }
        int port;
        // Port 0 asks the system for a free port; the socket is closed at once so EmuServer can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File config = new File(DIR, "bluecove.emulator.properties");
        // The emulator config gives the peer the device name that test b checks, and a short,
        // non-random inquiry so scans end quickly.
        Files.write(config.toPath(), ("0B1000000100.deviceName=Photo Peer\ndeviceInquiryDuration=3\n"
                + "deviceInquiryRandomDelay=false\n").getBytes("ISO-8859-1"));
        server = java(new File(DIR, "server.log"), "-Dbluecove.emulator.properties=" + config.getAbsolutePath(),
                "com.intel.bluetooth.emu.EmuServer", "--port", "" + port);
        // A single 20-second deadline covers both the server wait and the peer wait.
        long end = System.currentTimeMillis() + 20000;
        while (!listening(port)) {
            assertTrue("EmuServer did not start", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        Thread.sleep(500); // the registry is up; its service is bound just after
        File peerLog = new File(DIR, "peer.log");
        peer = java(peerLog, "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port,
                "peer.ObexPushPeer", INBOX.getAbsolutePath());
        // The peer's log is polled until it reports its service; the test fails if the peer exits
        // or the deadline passes.
        while (!new String(Files.readAllBytes(peerLog.toPath()), "UTF-8").contains("offers OBEX")) {
            assertTrue("peer did not start", System.currentTimeMillis() < end && peer.isAlive());
            Thread.sleep(100);
        }
        // These properties must be set before Emulator.start, so the MIDlet in this JVM uses the
        // emulated stack on the same registry.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        Emulator.start();
    }

    /**
     * Runs a child JVM with this JVM's java binary and classpath, with stderr merged into stdout
     * and written to log.
     */
    private static Process java(File log, String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        com.intel.bluetooth.BlueCoveImpl.shutdown(); // the MIDlet's device leaves before the server
        // The peer is stopped before the server, and each process is awaited so the next run
        // starts clean.
        for (Process p : new Process[] { peer, server }) {
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        }
    }

    private static int scanInt(String name) throws Exception {
        return ((Integer) Emulator.get(Emulator.screenObject("DeviceScanState"), name)).intValue();
    }

    /** From the after-save menu: Bluetooth opens the device scan; waits for the inquiry's end. */
    private static void scan() throws Exception {
        // The scan screen must open with statusIndex 46; then statusIndex is polled for up to 20
        // seconds until it reaches 47.
        Emulator.call("MainMenuScreen", "openWithTitle", "photo-bt.jpg");
        Emulator.waitForScreen("MainMenuScreen");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("DeviceScanState");
        assertEquals(46, scanInt("statusIndex"));
        long end = System.currentTimeMillis() + 20000;
        while (scanInt("statusIndex") != 47 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(47, scanInt("statusIndex"));
    }

    @Test
    public void a_backCancelsTheScan() throws Exception {
        Emulator.call("MainMenuScreen", "openWithTitle", "photo-bt.jpg");
        Emulator.waitForScreen("MainMenuScreen");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("DeviceScanState");
        // Back while the scan is running returns to the menu; afterwards a full scan finds the
        // single peer, and Back from the list also returns.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("MainMenuScreen");
        scan();
        assertEquals(1, scanInt("deviceCount"));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("MainMenuScreen");
    }

    @Test
    public void b_pushesThePhotoToThePeer() throws Exception {
        // The payload is 20000 seeded random bytes that start with the JPEG start marker, so each
        // run sends the same data.
        byte[] data = new byte[20000];
        new Random(7).nextBytes(data);
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0xD8;
        Emulator.set("SaveScreen", "savedData", data);
        Emulator.set("SaveScreen", "fileName", "photo-bt.jpg");
        scan();
        assertEquals(1, scanInt("deviceCount"));
        assertEquals("Photo Peer", ((String[]) Emulator.get(Emulator.screenObject("DeviceScanState"), "deviceNames"))[0]);
        // FIRE picks the first device; LabelScreen appears only after a successful push, and the
        // peer's file must match the sent bytes exactly.
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("LabelScreen");
        File received = new File(INBOX, "photo-bt.jpg");
        assertTrue(received.isFile());
        assertArrayEquals(data, Files.readAllBytes(received.toPath()));
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen("ActionHandler");
    }

    @Test
    public void c_noOtherDeviceShowsMessage33() throws Exception {
        // With the peer stopped, the scan still ends with status 47, and ErrorScreen then shows
        // text 33.
        peer.destroy();
        peer.waitFor();
        scan();
        Emulator.waitForScreen("ErrorScreen");
        assertEquals(Emulator.text(33), Emulator.get("ErrorScreen", "message"));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen("MainMenuScreen");
    }
}
