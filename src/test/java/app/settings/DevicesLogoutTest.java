/*
 * Plays two devices on one account. The tablet signs in through direct API calls to the local
 * server (check-user, authenticate-user, verify-user), and the phone signs in through the app. The
 * test checks the device list, unlinks the tablet with a long press and the mailed code, then
 * tries both logout answers. status() sends each device's token pair to sync-user-data, which
 * shows at the server whether that session is still accepted.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
 * Job 16: with two devices signed in to one account, My devices lists both; the other one is
 * unlinked with the mailed code and the list shows one; Yes on logout leads to the welcome screen
 * and the server refuses the old tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesLogoutTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    private static final String EMAIL = "dev@example.com";

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    /** A call to the server's API, as another device of the user makes it. */
    private static JsonObject api(String name, String json) throws Exception {
        return JsonParser.parseString(LocalServerRule.api(name, json)).getAsJsonObject();
    }

    /**
     * Sends a user-token and device-token pair to sync-user-data and returns its status: "success"
     * while the pair is accepted, "failure" once it is refused.
     */
    private static String status(JsonObject tokens) throws Exception {
        return api("sync-user-data", "{\"user-token\":\"" + tokens.get("user-token").getAsString() + "\",\"device-token\":\""
                + tokens.get("device-token").getAsString() + "\"}").get("status").getAsString();
    }

    @Test
    public void otherDeviceUnlinkedThenLogout() throws Exception {
        // The other device's part: the user signs in on a tablet (device id tablet-2) with a mailed code.
        String auth = api("check-user", "{\"identifier\":\"" + EMAIL + "\",\"identifier-type\":\"email\"}")
                .getAsJsonObject("data").get("auth-token").getAsString();
        // The code passed to verify-user is the last one mailed to EMAIL, read after these two
        // calls.
        api("authenticate-user", "{\"auth-token\":\"" + auth + "\"}");
        // The reply carries the tablet's user-token and device-token at its top level, and
        // status(tablet) reads them later.
        JsonObject tablet = api("verify-user", "{\"auth-token\":\"" + auth + "\",\"code\":\"" + LocalServerRule.lastCode(EMAIL)
                + "\",\"device-id\":\"tablet-2\",\"device-make\":\"Acme\",\"device-model\":\"Tab 9\"}");

        // The phone signs in after the tablet, so the list must already show two devices.
        Activity d = AppDriver.signIn(EMAIL);
        AppDriver.click(d, R.id.menu_settings);
        AppDriver.click(d, "My devices");
        ListView list = d.findViewById(R.id.device_list_view);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(AppDriver.texts(d).containsAll(List.of("This device", "Acme Tab 9")));

        // Rows are matched by their visible text because the test does not fix their order. If no
        // row matches, tabletRow stays null and the long click throws.
        View tabletRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ScreenCapture.visibleTexts(list.getChildAt(i)).contains("Acme Tab 9")) tabletRow = list.getChildAt(i);
        }
        // A long press on the row's container is what offers the unlink dialog.
        tabletRow.findViewById(R.id.itemContainer).performLongClick();
        AppDriver.idle();
        AppDriver.click(d, "Yes continue");
        Activity code = AppDriver.follow();
        assertEquals(EmailVerifyCodeActivity.class, code.getClass());
        AppDriver.type(code, R.id.verificationInput, LocalServerRule.lastCode(EMAIL));
        AppDriver.idleUntil("the code screen to close", code::isFinishing);
        Activity devices = AppDriver.back();
        // list is the view found before the code screen opened, so waiting on its adapter count
        // waits for the refreshed list.
        AppDriver.idleUntil("one device", () -> list.getAdapter().getCount() == 1);
        assertTrue(AppDriver.texts(devices).contains("This device"));
        assertFalse(AppDriver.texts(devices).contains("Acme Tab 9"));
        // After the unlink, the server refuses the tablet's tokens.
        assertEquals("failure", status(tablet));

        // Logout from Settings: "No cancel" keeps the session, "Yes continue" ends it.
        devices.onBackPressed();
        AppDriver.idle();
        // The phone's own tokens are read from the app's preferences before logout, so they can
        // still be checked at the server afterwards.
        app.prefs.SecurePreferences prefs = new app.prefs.SecurePreferences();
        JsonObject phone = new JsonObject();
        phone.addProperty("user-token", prefs.getString2(devices, "USER_TOKEN"));
        phone.addProperty("device-token", prefs.getString2(devices, "DEVICE_TOKEN"));
        AppDriver.click(devices, "Logout");
        AppDriver.click(devices, "No cancel");
        // "No cancel" must leave the phone's session accepted.
        assertEquals("success", status(phone));
        AppDriver.click(devices, "Logout");
        AppDriver.click(devices, "Yes continue");
        Activity welcome = AppDriver.follow();
        assertEquals(WelcomeAddIdCard.class, welcome.getClass());
        assertEquals("You are signed out", ShadowToast.getTextOfLatestToast());
        // After "Yes continue", the server must refuse the old pair.
        assertEquals("failure", status(phone));
    }
}
