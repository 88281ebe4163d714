/*
 * Stand-in for the other phone (or PC) that receives the photo over Bluetooth: a program on the
 * BlueCove 2.1.0 emulator stack (bluecove-emu, "bluecove.stack=emulator") that offers OBEX Object
 * Push (UUID 0x1105, btgoep) and writes each object it receives into an inbox folder under the
 * last path part of the object's NAME header.
 *
 * The emulated devices all talk to com.intel.bluetooth.emu.EmuServer (its own JVM, RMI on
 * localhost:8090 unless bluecove.emu.rmiRegistryPort says otherwise). A device's friendly name is
 * decided by that server, not by the device: it reads "<address>.deviceName=<name>" from its config
 * file (the server JVM's system property bluecove.emulator.properties). So this peer takes the fixed
 * address 0B1000000100 (handed to BlueCove as bluecove.deviceAddress), which run.sh's config names.
 *
 * Run: java -Dbluecove.stack=emulator -cp <bluecove, bluecove-emu, stand-ins> peer.ObexPushPeer
 *      [inbox]   (default bt-inbox)
 */
package peer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public class ObexPushPeer extends ServerRequestHandler implements Runnable {

    public static final String ADDRESS = "0B1000000100";

    /**
     * OBEX Object Push, UUID 0x1105 written out in full: BlueCove reads a short "1105" in a server
     * URL as the 128-bit 00000000000000000000000000001105, which a search for 0x1105 does not find.
     */
    public static final String SERVICE_URL = "btgoep://localhost:0000110500001000800000805F9B34FB;name=OPP";

    private final File inbox;

    private SessionNotifier notifier;

    public ObexPushPeer(File inbox) {
        this.inbox = inbox;
    }

    public static void main(String[] args) throws Exception {
        ObexPushPeer p = new ObexPushPeer(new File(args.length > 0 ? args[0] : "bt-inbox"));
        p.open();
        p.run();
    }

    private void open() throws IOException {
        System.setProperty("bluecove.deviceAddress", ADDRESS);
        inbox.mkdirs();
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        notifier = (SessionNotifier) Connector.open(SERVICE_URL);
        System.out.println("ObexPushPeer: " + local.getFriendlyName() + " (" + local.getBluetoothAddress()
                + ") offers OBEX Object Push, inbox " + inbox.getAbsolutePath());
    }

    /** Accepts pushes until the process ends. */
    public void run() {
        while (true) {
            try {
                notifier.acceptAndOpen(this);
            } catch (IOException e) {
                System.err.println("ObexPushPeer: accept failed: " + e);
            }
        }
    }

    public int onPut(Operation op) {
        try {
            String name = (String) op.getReceivedHeaders().getHeader(HeaderSet.NAME);
            File target = new File(inbox, name.substring(name.lastIndexOf('/') + 1));
            InputStream in = op.openInputStream();
            OutputStream out = new FileOutputStream(target);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            op.close();
            System.out.println("ObexPushPeer: received " + target.getName() + " (" + target.length() + " bytes)");
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            System.err.println("ObexPushPeer: put failed: " + e);
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }
}
