package com.beldetia.purecam;

import android.content.Context;

import com.beldetia.storage.PureCamParameter;

import java.io.File;
import java.io.IOException;

import org.robolectric.android.controller.ActivityController;

import standin.Dashcam;
import standin.DashcamStandIn;

/**
 * The dashcam stand-in on a free loopback port, and the app pointed at it (p2p.dashcam).
 */
final class DashcamHost {
    static final String DID = "DASHCAM-TEST-1";

    final DashcamStandIn standIn;
    final Dashcam dashcam;

    DashcamHost(File folder) throws IOException {
        standIn = new DashcamStandIn(0);
        dashcam = standIn.addDashcam(DID, folder);
        standIn.start();
        System.setProperty("p2p.dashcam", standIn.getAddress());
    }

    /** The stand-in, with a login and its dashcam saved in slot 0 as My DVR leaves them. */
    static DashcamHost inSlot(Context context, File folder) throws IOException {
        DashcamHost host = new DashcamHost(folder);
        PureCamParameter parameter = new PureCamParameter(context);
        parameter.setCurrentToken("token");
        parameter.setPureCamDID(0, DID);
        parameter.setPureCamName(0, "Car");
        parameter.setPureCamDefaultPosition(0);
        return host;
    }

    /** Ends a test: the activity if one was started, the app's link, then the stand-in. */
    void stop(Context context, ActivityController<MainActivity> main) {
        if (main != null) main.pause().stop().destroy();
        ((P2PApplication) context).stopP2P();
        standIn.stop();
    }
}
