package app.deeplink;

import static io.id123.professionalid.AppDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;
import app.card2.OrganisationSearchFragment;
import app.card2.VerifyEmailChangeFragment;
import app.dashboard.db.DashboardDatabase;
import app.email.ProfileFragment;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;
import com.google.gson.JsonParser;
import io.id123.professionalid.AppDriver;
import io.id123.professionalid.FakeAndroidKeyStore;
import io.id123.professionalid.R;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import localserver.LocalServerRule;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 18: each kind of id123:// link, opened from outside the app (a mail, a browser), signed in
 * and signed out, lands on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    /** The screen shown in the dashboard's container. */
    private static Fragment shown(Activity a) {
        // Returns null when no fragment sits in the container, which signedIn expects for
        // dashboard and card links.
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    /**
     * Builds header.payload.signature in base64url without padding. The header says alg none, and
     * the third part is the literal "sig", not a signature over the first two parts.
     */
    private static String jwt(String claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    private static void assertSearchOfNorthfield(Activity a) {
        assertEquals(DashboardNativeActivity.class, a.getClass());
        assertTrue(shown(a) instanceof OrganisationSearchFragment);
        assertTrue(AppDriver.texts(a).contains("Northfield University"));
    }

    @Test
    public void signedOut() throws Exception {
        // launch without signIn leaves no session, so links that need one are refused.
        AppDriver.launch();
        for (String host : new String[] {"dashboard123", "card123"}) {
            assertEquals(WelcomeAddIdCard.class, open("id123://" + host).getClass());
            assertEquals("You must have logged in", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(WelcomeAddIdCard.class, open("id123://profile123").getClass());
        assertEquals("Sorry unauthorized access perform this action", ShadowToast.getTextOfLatestToast());

        // an organisation's link: its search entry, with the organisation found by its id
        assertSearchOfNorthfield(open("id123://search123/institute?iid=1001"));
        Activity search = open("id123://search123/institutes?type=1&search-name=Northfield");
        assertTrue(shown(search) instanceof OrganisationSearchFragment);
        assertTrue(AppDriver.texts(AppDriver.turn()).contains("Northfield University")); // searched again

        // the code mailed for a sign-in, as a link: it signs in
        Activity welcome = AppDriver.launch();
        AppDriver.click(welcome, welcome.getString(R.string.log_in));
        Activity login = AppDriver.follow();
        AppDriver.type(login, R.id.verificationInput, "ann@example.com");
        AppDriver.click(login, R.id.login_button);
        ViewGroup regions = AppDriver.find(login, R.id.recycler_view);
        AppDriver.idleUntil("the region list", () -> regions.getChildCount() > 0);
        AppDriver.click(login, ((TextView) regions.getChildAt(0).findViewById(R.id.tv_card_name)).getText().toString());
        AppDriver.follow(); // the code screen; the user opens the mail's link instead of typing the code
        // lastCode reads the code the local server last mailed to ann, so it has to follow the
        // login steps above.
        Activity otp = open("id123://otp123?action=restore&identifiertype=email&otp=" + LocalServerRule.lastCode("ann@example.com"));
        assertEquals(EmailVerifyCodeActivity.class, otp.getClass());
        // Once the code is verified from the link, the code screen moves on to the dashboard.
        assertEquals(DashboardNativeActivity.class, AppDriver.follow().getClass());
    }

    /**
     * Job 19 too: the provider's token, stored with its expiry (passed) by a card request of its
     * organisation, is refreshed at the dashboard's sync; after a restart the app holds the fresh one.
     */
    @Test
    public void ssoSignsInWithTheProvidersAccountAndItsExpiredTokenIsRefreshed() throws Exception {
        AppDriver.launch();
        // exp counts seconds, so milliseconds are divided by 1000 and a minute is taken off. For
        // example, at 100,000 ms the value is 100 − 60 = 40, already past.
        long expired = System.currentTimeMillis() / 1000 - 60;
        String token = jwt("{\"email\":\"sam@example.com\",\"region\":\"EU\",\"iid\":\"1004\",\"exp\":" + expired + "}");
        Activity d = open("id123://sso?token=" + token);
        assertEquals(DashboardNativeActivity.class, d.getClass());
        Activity profile = open("id123://profile123");
        assertTrue(shown(profile) instanceof ProfileFragment);
        assertTrue(AppDriver.texts(profile).contains("sam@example.com"));
        assertTrue(AppDriver.texts(profile).contains("Add your name"));

        // the organisation invites the user; the user opens the mailed link, whose card request stores the SSO token
        open(JsonParser.parseString(LocalServerRule.host("invite", "{\"email\":\"sam@example.com\",\"template-id\":\"2005\"}"))
                .getAsJsonObject().getAsJsonObject("data").get("invitation-link").getAsString());
        // A fresh launch runs the dashboard's sync, when the expired token stored for 1004 is
        // expected to be refreshed.
        AppDriver.launch();
        String fresh = DashboardDatabase.getInstance(ApplicationProvider.getApplicationContext()).getTokenByIid("1004");
        // The stored value is the failure message. The old token must no longer be what is stored.
        assertTrue(fresh, !token.equals(fresh));
        // The server must accept the new token as an identifier of type token.
        assertEquals("success", JsonParser.parseString(LocalServerRule.api("check-user", "{\"identifier-type\":\"token\",\"identifier\":\"" + fresh + "\"}"))
                .getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void signedIn() throws Exception {
        AppDriver.signIn("bob@example.org");
        for (String host : new String[] {"dashboard123", "card123"}) {
            Activity d = open("id123://" + host);
            assertEquals(DashboardNativeActivity.class, d.getClass());
            // Signed in, dashboard and card links open the plain dashboard with no fragment in the
            // container.
            assertEquals(null, shown(d));
        }
        Activity profile = open("id123://profile123");
        assertTrue(shown(profile) instanceof ProfileFragment);
        assertTrue(AppDriver.texts(profile).contains("bob@example.org"));
        assertSearchOfNorthfield(open("id123://search123/institute?iid=1001"));
        assertTrue(shown(open("id123://search123/institutes?type=1&search-name=Northfield")) instanceof OrganisationSearchFragment);
        // The otp123 host branches on action: update-credential opens an email-change fragment
        // inside the dashboard, while unlink-device opens the code activity.
        assertTrue(shown(open("id123://otp123?action=update-credential&identifiertype=email&otp=123456")) instanceof VerifyEmailChangeFragment);
        assertEquals(EmailVerifyCodeActivity.class, open("id123://otp123?action=unlink-device&identifiertype=email&otp=123456").getClass());
        assertEquals(DashboardNativeActivity.class, open("id123://sso?token=" + jwt("{\"email\":\"bob@example.org\",\"region\":\"EU\"}")).getClass());
    }
}
