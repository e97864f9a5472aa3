/*
 * Part of the dashcam stand-in (see DashcamStandIn); not the dashcam's firmware. The commands of
 * the dashcam are answered by handlers, one group of commands each (settings here; listing,
 * thumbnails, playback, transfer and live video can come as handlers of their own).
 */
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;

interface DashcamHandler {

    /**
     * Answers command (sent with requestCode and the JSON body, {} when it had none) on link when
     * it is one of this handler's, and returns true; false leaves it to the next handler.
     */
    boolean handle(Dashcam dashcam, DashcamLink link, int command, int requestCode, JsonObject body)
            throws IOException;
}
