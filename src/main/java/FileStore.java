import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Access to the phone's photo folder through JSR-75 FileConnection. Every method blocks, so
 * callers run it on a worker thread.
 */
public final class FileStore {

    /**
     * Returns the photo folder URL (a file:/// URL ending in '/'), or null when the device does
     * not name one.
     */
    public static String getDirectory() {
        // fileconn.dir.photos is the JSR-75 system property for the photo folder; a missing or
        // empty value means there is no folder to use.
        String dir = System.getProperty("fileconn.dir.photos");
        if (dir == null || dir.length() == 0) {
            return null;
        }
        // File names are appended straight to the folder URL, so it must end in a slash.
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }
        return dir;
    }

    /**
     * Writes data to the file at url, creating it or, if it already exists, emptying it first.
     */
    public static void saveFile(byte[] data, String url) throws IOException {
        FileConnection fc = null;
        OutputStream out = null;
        try {
            // READ_WRITE is needed because truncate and create change the file.
            fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            // openOutputStream writes over the old bytes from the start without shortening the
            // file, so an existing file is truncated first.
            if (fc.exists()) {
                fc.truncate(0);
            } else {
                fc.create();
            }
            out = fc.openOutputStream();
            out.write(data);
            out.flush();
        } finally {
            // The stream is closed before its connection. Close failures are swallowed so they
            // never replace an exception thrown in the try.
            closeOutput(out);
            closeConnection(fc);
        }
    }

    /**
     * Decodes the image file at url.
     */
    public static Image load(String url) throws IOException {
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            in = fc.openInputStream();
            // createImage reads the whole stream, so closing it in the finally comes only after
            // decoding has finished.
            return Image.createImage(in);
        } finally {
            PhotoFrameCanvas.closeStream(in);
            closeConnection(fc);
        }
    }

    /**
     * Returns the URLs (Strings) of the files in the folder dirUrl, which must end in '/'.
     * Sub-folders, whose names end in '/', are left out.
     */
    public static Vector list(String dirUrl) throws IOException {
        Vector files = new Vector();
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(dirUrl, Connector.READ);
            Enumeration names = fc.list();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                if (name.endsWith("/")) {
                    continue;
                }
                // list returns names relative to the folder, so each is joined to dirUrl to give a
                // full URL that load and saveFile can open.
                files.addElement(dirUrl + name);
            }
        } finally {
            closeConnection(fc);
        }
        return files;
    }

    /**
     * Errors are ignored so cleanup in a finally cannot hide the exception that is already leaving
     * the method.
     */
    private static void closeOutput(OutputStream out) {
        try {
            if (out != null) out.close();
        } catch (Exception e) { }
    }

    private static void closeConnection(FileConnection fc) {
        try {
            if (fc != null) fc.close();
        } catch (Exception e) { }
    }
}
