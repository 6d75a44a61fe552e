package io.id123.professionalid;

import android.app.Activity;
import java.io.File;
import localserver.LocalServerRule;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: "starts" the app. Finds the LAUNCHER activity in the manifest, launches it under
 * Robolectric with the local server up, prints the visible texts and writes target/screenshots/start.png.
 * Run: mvn -q -Pstart test   (excluded from the normal test run by surefire's excludes)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
    @ClassRule public static LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    @Test
    public void start() throws Exception {
        // the launcher routes on after its splash; the splash is paused and closed as on a device
        Activity a = AppDriver.launch();
        System.out.println("[start] routed to: " + a.getClass().getName());
        for (String t : ScreenCapture.visibleTexts(a.getWindow().getDecorView())) System.out.println("[start] text: " + t);
        if (ScreenCapture.nativeGraphicsAvailable()) {
            File png = ScreenCapture.savePng(a, new File("target/screenshots/start.png"));
            System.out.println("[start] screenshot: " + png.getAbsolutePath());
        } else {
            System.out.println("[start] no screenshot: Robolectric native graphics not available on this OS/arch");
        }
    }
}
