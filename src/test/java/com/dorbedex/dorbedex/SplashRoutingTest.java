package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import androidx.test.core.app.ApplicationProvider;
import app.prefs.SecurePreferences;
import io.id123.professionalid.AppDriver;
import io.id123.professionalid.FakeAndroidKeyStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1, the start: the launcher's splash screen routes a new user to the welcome screen and a locked app to the PIN. */
@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    private static Intent routeFromSplash() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // the splash routes from a background coroutine: the main looper runs until its screen is started
        Intent[] next = new Intent[1];
        AppDriver.idleUntil("the splash's route", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void freshInstallLandsOnWelcome() {
        assertEquals(WelcomeAddIdCard.class.getName(), routeFromSplash().getComponent().getClassName());
    }

    @Test
    public void storedPinLockOpensPassCode() {
        Context context = ApplicationProvider.getApplicationContext();
        new SecurePreferences().putString2(context, "KEY_IS_LOCKED", "IS_LOCKED");
        assertEquals(PassCodeActivity.class.getName(), routeFromSplash().getComponent().getClassName());
    }
}
