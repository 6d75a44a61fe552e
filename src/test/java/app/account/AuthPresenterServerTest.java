package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.verify.VerifyDataHolder;
import app.verify.VerifyUserManager;
import app.verify.VerifyUserResult;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServerRule;

import org.junit.After;
import io.id123.professionalid.FakeAndroidKeyStore;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * E-mail sign-in through the app's own clients against the local server (stubs/server): check-user
 * opens the sign-in, authenticate-user has a code mailed (read from the server's outbox), and
 * verify-user refuses a wrong code and accepts the mailed one. Results arrive on the app's bus.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthPresenterServerTest {

    @ClassRule
    public static final LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    private final List<Object> events = new ArrayList<>();
    private final Object recorder = new Object() {
        @Subscribe public void on(CheckUserSuccess e) { events.add(e); }
        @Subscribe public void on(AuthSuccessEvent e) { events.add(e); }
        @Subscribe public void on(LoginEmailDataErrorEvent e) { events.add(e); }
        @Subscribe public void on(AuthenticateEmailErrorEvent e) { events.add(e); }
        @Subscribe public void on(VerifyDataHolder e) { events.add(e); }
        @Subscribe public void on(VerifyUserResult e) { events.add(e); }
    };
    private final ProgressListener progress = new ProgressListener() {
        @Override public void onPrepare() { }
        @Override public void onStart2() { }
        @Override public void onFinish() { }
    };

    @After
    public void unregister() {
        EventBus.getBus().unregister(recorder);
    }

    @Test
    public void emailSignInPostsEachStepOnTheBus() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getBus().register(recorder);
        String email = "ann@example.com";

        new AuthPresenter().checkUser(activity, "professionalid123", "1.0", "professional", email, "email",
                "device-1", progress, "");
        CheckUserSuccess checked = next(CheckUserSuccess.class);
        assertEquals("false", checked.getResponse().getData().registered);
        String authToken = checked.getResponse().getData().authToken;

        new AuthPresenter().authenticateUser(activity, "professionalid123", "1.0", "professional", authToken,
                "register", "device-1", "Android", "Pixel", "Android", progress, "", "");
        assertNotNull(next(AuthSuccessEvent.class).getResponse().getOtpTimeStamp());
        String code = LocalServerRule.lastCode(email);
        assertNotNull("the server mailed a code", code);

        String wrong = code.equals("000000") ? "111111" : "000000";
        new VerifyUserManager().verifyUser(activity, "professionalid123", "1.0", "professional", authToken, wrong,
                "device-1", progress);
        assertEquals("E202", next(VerifyUserResult.class).getErrorCode());

        new VerifyUserManager().verifyUser(activity, "professionalid123", "1.0", "professional", authToken, code,
                "device-1", progress);
        assertTrue(next(VerifyDataHolder.class).getVerifyDataResponse().getUserToken().startsWith("ut-"));
    }

    /** Runs the main looper (Retrofit answers there) until the next event arrives; it must be of this type. */
    private <T> T next(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (events.isEmpty()) Thread.sleep(20);
        }
        assertTrue("no event for " + type.getSimpleName(), !events.isEmpty());
        Object e = events.remove(0);
        assertEquals(type, e.getClass());
        return type.cast(e);
    }
}
