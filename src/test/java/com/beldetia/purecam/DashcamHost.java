package com.beldetia.purecam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.beldetia.storage.PureCamParameter;
import com.qualarix.sectormenu.SectorMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Dashcam;
import standin.DashcamStandIn;

/**
 * The dashcam stand-in on a free loopback port, the app pointed at it (p2p.dashcam), and what the
 * dashcam tests drive the app's screens with.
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

    /** A login and the dashcam saved in slot 0, as My DVR leaves them. */
    static void saveLoginAndSlot(Context context) {
        PureCamParameter parameter = new PureCamParameter(context);
        parameter.setCurrentToken("token");
        parameter.setPureCamDID(0, DID);
        parameter.setPureCamName(0, "Car");
        parameter.setPureCamDefaultPosition(0);
    }

    /** Idles the app until condition holds, failing after timeoutMillis. */
    static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            AppHost.settle(100);
        }
    }

    /** A tier-1 choice on the arched menu, as its touch handler makes it. */
    static void choose(MainActivity main, int position) {
        SectorMenu sectorMenu = find(fragment(main, R.id.flMenu).getView(), SectorMenu.class);
        sectorMenu.getArchedMask().setSelectedPosition(position);
        AppHost.settle(1000);
    }

    static Fragment fragment(MainActivity main, int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    /** The texts that the screens sent to the toast strip. */
    static List<String> toasts(Context context) {
        List<String> texts = new ArrayList<>();
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            if ("com.beldetia.purecam.action.sidestatus.toast".equals(intent.getAction()))
                texts.add(intent.getStringExtra("bundle_toast"));
        }
        return texts;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
