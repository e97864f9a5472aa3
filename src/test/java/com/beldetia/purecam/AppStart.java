package com.beldetia.purecam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start under Robolectric, its host here: LogoActivity, on to MainActivity, and a PNG of
 * the screen it reaches (-Dscreen=FILE, target/screen.png by default). Not a test: run it with
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity main = AppHost.start().get();
        File screen = new File(System.getProperty("screen", "target/screen.png"));
        AppHost.screenshot(main, screen);
        System.out.println("Screen written to " + screen.getAbsolutePath());
    }
}
