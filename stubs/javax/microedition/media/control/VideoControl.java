// Stand-in for the JSR-135 device API that MicroEmulator 2.0.4 lacks; only the members the client calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Controls how a player shows video.
 */
public interface VideoControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
