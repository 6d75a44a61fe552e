package com.dorbedex.dorbedex;

import static io.id123.professionalid.AppDriver.click;
import static io.id123.professionalid.AppDriver.find;
import static io.id123.professionalid.AppDriver.follow;
import static io.id123.professionalid.AppDriver.texts;
import static io.id123.professionalid.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import androidx.test.core.app.ApplicationProvider;
import app.prefs.SecurePreferences;
import io.id123.professionalid.AppDriver;
import io.id123.professionalid.FakeAndroidKeyStore;
import io.id123.professionalid.R;
import io.id123.professionalid.ScreenCapture;
import java.util.List;
import localserver.LocalServerRule;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 2, e-mail sign-in from the launcher through the real screens against the local server: the
 * e-mail, the regions where the account is (register-regions), the code mailed to the user; the
 * tokens are stored and a restart opens the dashboard. ann@example.com is in the United States,
 * bob@example.org in Europe (stubs/server/data/users.json).
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    private static void assertSignedIn(Activity dashboard, String region) {
        assertEquals(DashboardNativeActivity.class, dashboard.getClass());
        Context ctx = ApplicationProvider.getApplicationContext();
        SecurePreferences prefs = new SecurePreferences();
        assertTrue(prefs.getString2(ctx, "USER_TOKEN").startsWith("ut-"));
        assertTrue(!prefs.getString2(ctx, "DEVICE_TOKEN").isEmpty());
        assertEquals(region, prefs.getString2(ctx, "DEFAULT_REGION"));
    }

    @Test
    public void signsInWithTheMailedCodeAndARestartOpensTheDashboard() throws Exception {
        Activity dashboard = AppDriver.signIn("ann@example.com");
        assertSignedIn(dashboard, "US");
        AppDriver.idleUntil("the synced name in the header", () -> texts(dashboard).contains("Ann Archer"));
        assertEquals(DashboardNativeActivity.class, AppDriver.launch().getClass());
    }

    @Test
    public void emptyEmailWrongCodeAndAnAccountInAnotherRegion() throws Exception {
        Activity a = AppDriver.launch();
        click(a, a.getString(R.string.log_in));
        a = follow();
        assertTrue(texts(a).contains("United States")); // the region of the locale's country
        click(a, "Google");
        assertTrue(texts(a).contains("Oops something went wrong try again"));
        // The user taps on once the message has gone: a message queued behind a shown one is held only
        // weakly (Material's SnackbarManager), and a garbage collection in between drops it.
        Activity login = a;
        AppDriver.idleUntil("the message to go", () -> !texts(login).contains("Oops something went wrong try again"));
        click(a, R.id.login_button);
        assertTrue(texts(a).contains("Please enter email"));
        click(a, R.id.layout_region); // picked before the e-mail is typed: the row names it, with no error
        click(a, "Europe");
        assertTrue(texts(a).contains("Europe"));
        assertNull(ShadowToast.getTextOfLatestToast());

        type(a, R.id.verificationInput, "bob@example.org");
        click(a, R.id.login_button);
        List<String> offered = ScreenCapture.visibleTexts(find(a, R.id.recycler_view));
        assertEquals(List.of("Europe"), offered);
        click(a, "Europe");
        a = follow();
        String code = LocalServerRule.lastCode("bob@example.org");
        type(a, R.id.verificationInput, code.equals("000000") ? "111111" : "000000");
        assertTrue(texts(a).contains("The verification code is not correct"));
        type(a, R.id.verificationInput, code);
        assertSignedIn(follow(), "EU");
    }
}
