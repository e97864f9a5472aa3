/*
 * Part of the dashcam stand-in (see DashcamStandIn); not the dashcam itself: one dashcam it
 * serves, its DID, its folder of recordings and photos, its settings, and the handlers that
 * answer its commands.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Dashcam {

    private final String mDid;
    private final File mFolder;
    private final DashcamSettings mSettings;
    private final List<DashcamHandler> mHandlers;

    Dashcam(String did, File folder) {
        mDid = did;
        mFolder = folder;
        mSettings = new DashcamSettings(did);
        mHandlers = Arrays.<DashcamHandler>asList(mSettings);
    }

    public String getDid() {
        return mDid;
    }

    /**
     * Its SD card: the recordings and photos it serves.
     */
    public File getFolder() {
        return mFolder;
    }

    public DashcamSettings settings() {
        return mSettings;
    }

    /**
     * False when no handler knows command.
     */
    boolean handle(DashcamLink link, int command, int requestCode, JsonObject body) throws IOException {
        for (DashcamHandler handler : mHandlers) {
            if (handler.handle(this, link, command, requestCode, body)) {
                return true;
            }
        }
        return false;
    }
}
