/*
 * Stand-in for the other phone (or PC) that receives the photo over Bluetooth: a program on the
 * BlueCove 2.1.0 emulator stack (bluecove-emu, "bluecove.stack=emulator") that offers OBEX Object
 * Push (UUID 0x1105, btgoep) and writes each object it receives into an inbox folder under the
 * object's NAME header.
 *
 * The emulated devices all talk to com.intel.bluetooth.emu.EmuServer (its own JVM, RMI on
 * localhost:8090 unless bluecove.emu.rmiRegistryHost / bluecove.emu.rmiRegistryPort say
 * otherwise). A device's friendly name is decided by that server, not by the device: it reads
 * "<address>.deviceName=<name>" from its config file (the server JVM's system property
 * bluecove.emulator.properties, default ./bluecove.emulator.properties) and otherwise names the
 * device "EmuDevice<address>". So this peer takes a fixed address (system property peer.address,
 * default 0B1000000100, handed to BlueCove as bluecove.deviceAddress), and writeServerConfig
 * writes the line that gives that address the wanted name; the peer warns when the server named
 * it otherwise.
 *
 * Run: java -Dbluecove.stack=emulator -cp <bluecove, bluecove-emu, stand-ins> peer.ObexPushPeer
 *      [name [inbox]]   (or -Dpeer.name=..., -Dpeer.inbox=...; defaults "Photo Peer", bt-inbox)
 * Tests: ObexPushPeer p = ObexPushPeer.start(name, inbox); ... p.stop();
 */
package peer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import com.intel.bluetooth.BlueCoveImpl;

public class ObexPushPeer extends ServerRequestHandler implements Runnable {

    public static final String DEFAULT_NAME = "Photo Peer";

    public static final String DEFAULT_ADDRESS = "0B1000000100";

    /**
     * OBEX Object Push, UUID 0x1105 written out in full: BlueCove reads a short "1105" in a server
     * URL as the 128-bit 00000000000000000000000000001105, which a search for 0x1105 does not find.
     */
    public static final String SERVICE_URL = "btgoep://localhost:0000110500001000800000805F9B34FB;name=OPP";

    private final String name;

    private final File inbox;

    private SessionNotifier notifier;

    private Thread thread;

    private volatile boolean stopped;

    private int unnamed;

    public ObexPushPeer(String name, File inbox) {
        this.name = name;
        this.inbox = inbox;
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : System.getProperty("peer.name", DEFAULT_NAME);
        File inbox = new File(args.length > 1 ? args[1] : System.getProperty("peer.inbox", "bt-inbox"));
        ObexPushPeer p = new ObexPushPeer(name, inbox);
        p.open();
        p.run();
    }

    /** Opens the OPP service and accepts pushes on a daemon thread until stop(). */
    public static ObexPushPeer start(String name, File inbox) throws IOException {
        ObexPushPeer p = new ObexPushPeer(name, inbox);
        p.open();
        p.thread = new Thread(p, "ObexPushPeer");
        p.thread.setDaemon(true);
        p.thread.start();
        return p;
    }

    /**
     * Writes the EmuServer config file that names the peer's device (start EmuServer with
     * -Dbluecove.emulator.properties=file, or from the folder holding bluecove.emulator.properties).
     */
    public static void writeServerConfig(File file, String name) throws IOException {
        Properties config = new Properties();
        config.setProperty(address() + ".deviceName", name);
        OutputStream out = new FileOutputStream(file);
        try {
            config.store(out, "EmuServer config naming peer.ObexPushPeer's device");
        } finally {
            out.close();
        }
    }

    private static String address() {
        return System.getProperty("peer.address", DEFAULT_ADDRESS).toUpperCase();
    }

    private void open() throws IOException {
        if (System.getProperty("bluecove.stack") == null) {
            System.setProperty("bluecove.stack", "emulator");
        }
        if (System.getProperty("bluecove.deviceAddress") == null && System.getProperty("bluecove.deviceID") == null) {
            System.setProperty("bluecove.deviceAddress", address());
        }
        if (!inbox.isDirectory() && !inbox.mkdirs()) {
            throw new IOException("cannot create inbox " + inbox);
        }
        LocalDevice local = LocalDevice.getLocalDevice();
        if (!name.equals(local.getFriendlyName())) {
            System.err.println("ObexPushPeer: EmuServer names this device \"" + local.getFriendlyName()
                    + "\"; for \"" + name + "\" its config needs the line " + local.getBluetoothAddress()
                    + ".deviceName=" + name);
        }
        local.setDiscoverable(DiscoveryAgent.GIAC);
        notifier = (SessionNotifier) Connector.open(SERVICE_URL);
        System.out.println("ObexPushPeer: " + local.getFriendlyName() + " (" + local.getBluetoothAddress()
                + ") offers OBEX Object Push, inbox " + inbox.getAbsolutePath());
    }

    public void run() {
        while (!stopped) {
            try {
                notifier.acceptAndOpen(this);
            } catch (IOException e) {
                if (!stopped) {
                    System.err.println("ObexPushPeer: accept failed: " + e);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }
    }

    /** Closes the service and shuts the BlueCove stack down (the device leaves EmuServer). */
    public void stop() {
        stopped = true;
        try {
            notifier.close();
        } catch (IOException e) {
            // closing anyway
        }
        if (thread != null) {
            thread.interrupt();
        }
        BlueCoveImpl.shutdown();
    }

    public File getInbox() {
        return inbox;
    }

    public int onPut(Operation op) {
        try {
            HeaderSet hs = op.getReceivedHeaders();
            String objectName = (String) hs.getHeader(HeaderSet.NAME);
            File target = new File(inbox, fileName(objectName));
            File part = new File(inbox, target.getName() + ".part");
            InputStream in = op.openInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // Renamed only when complete, so a reader polling the inbox never sees half a file.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("cannot rename " + part + " to " + target);
            }
            op.close();
            System.out.println("ObexPushPeer: received " + target.getName() + " (" + target.length() + " bytes)");
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            System.err.println("ObexPushPeer: put failed: " + e);
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }

    /** The NAME header without any path; "object-<n>" when missing. */
    private synchronized String fileName(String objectName) {
        String s = objectName == null ? "" : objectName;
        s = s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1);
        if (s.length() == 0 || s.equals(".") || s.equals("..")) {
            unnamed++;
            s = "object-" + unnamed;
        }
        return s;
    }
}
