/*
 * Stand-in for javax.microedition.media.control.VideoControl of JSR-135 (MMAPI), which
 * MicroEmulator 2.0.4 lacks. Only the members CameraScreen calls are declared.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Extends Control only; MMAPI's extends GUIControl.
 */
public interface VideoControl extends Control {

    /** Display mode: the video is drawn directly onto a Canvas handed to initDisplayMode. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    int getSourceWidth();

    int getSourceHeight();

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getDisplayWidth();

    int getDisplayHeight();

    void setDisplayLocation(int x, int y);

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
