package com.beldetia.purecam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.CloudServer;
import standin.DashcamStandIn;

/**
 * The app's start under Robolectric, its host here, with the dashcam stand-in (on the folder
 * -Ddashcam.folder, target/dashcam by default, as -Ddashcam.did) and the cloud server replacement
 * (data folder -Dcloud.data, target/cloud by default) on loopback: LogoActivity, on to
 * MainActivity, and a PNG of the screen it reaches (-Dscreen, target/screen.png by default).
 * Not a test: run it with mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("dashcam.folder", "target/dashcam"));
        folder.mkdirs();
        DashcamStandIn dashcam = new DashcamStandIn(0);
        dashcam.addDashcam(System.getProperty("dashcam.did", DashcamStandIn.DEFAULT_DID), folder);
        dashcam.start();
        System.setProperty("p2p.dashcam", dashcam.getAddress());
        CloudServer cloud = CloudServer.start(new File(System.getProperty("cloud.data", "target/cloud")), 0, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(cloud.getPort()));
        try {
            MainActivity main = AppHost.start().get();
            File screen = new File(System.getProperty("screen", "target/screen.png"));
            AppHost.screenshot(main, screen);
            System.out.println("Screen written to " + screen.getAbsolutePath());
        } finally {
            cloud.stop();
            dashcam.stop();
        }
    }
}
