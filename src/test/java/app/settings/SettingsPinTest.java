package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.PassCodeActivity;
import io.id123.professionalid.AppDriver;
import io.id123.professionalid.FakeAndroidKeyStore;
import io.id123.professionalid.R;
import java.time.Duration;
import java.util.List;
import localserver.LocalServerRule;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 14 and 15, from the dashboard: Settings opens; Feedback opens on the region's web host; the
 * language changes (the dashboard restarts in it); a PIN is set, the restarted app asks for it, a
 * wrong PIN is refused and the right one opens the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPinTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    /** A finger on the view: pressed, then lifted (a switch acts only on a press, not on a click from code). */
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppDriver.idle();
    }

    private static void enterPin(Activity pin, int... keys) {
        for (int key : keys) AppDriver.click(pin, key);
    }

    private static Activity chooseLanguage(Activity dashboard, String language) {
        AppDriver.click(dashboard, R.id.menu_settings);
        AppDriver.click(dashboard, "Language");
        AppDriver.click(dashboard, language);
        return AppDriver.follow();
    }

    @Test
    public void settingsLanguageAndPinLock() throws Exception {
        Activity d = AppDriver.signIn("ann@example.com");
        AppDriver.click(d, R.id.menu_settings);
        assertTrue(AppDriver.texts(d).containsAll(List.of("Security", "Language", "English", "Feedback", "Logout")));

        AppDriver.click(d, "Feedback");
        WebView page = d.findViewById(R.id.web_view_iDee_info);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("https://us.idcard.example/app/feedback?"));
        d.onBackPressed();
        AppDriver.idle();

        d.onBackPressed();
        AppDriver.idle();
        d = chooseLanguage(d, "Français");
        assertEquals(DashboardNativeActivity.class, d.getClass());
        assertEquals("fr", d.getResources().getConfiguration().getLocales().get(0).getLanguage());
        AppDriver.click(d, R.id.menu_settings);
        assertTrue(AppDriver.texts(d).contains("Français"));
        d.onBackPressed();
        AppDriver.idle();
        d = chooseLanguage(d, "English");
        assertEquals("en", d.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // Security: the PIN switch opens the PIN screen, which takes the PIN twice.
        AppDriver.click(d, R.id.menu_settings);
        AppDriver.click(d, "Security");
        CompoundButton pinSwitch = d.findViewById(R.id.switch_compat);
        touch(pinSwitch);
        Activity pin = AppDriver.follow();
        assertTrue(AppDriver.texts(pin).contains("Set app PIN"));
        enterPin(pin, R.id.one, R.id.two, R.id.three, R.id.four);
        AppDriver.idleUntil("the confirmation", () -> AppDriver.texts(pin).contains("Confirm 4 digit pin code"));
        enterPin(pin, R.id.one, R.id.two, R.id.three, R.id.four);
        AppDriver.idleUntil("the PIN screen to close", pin::isFinishing);
        d = AppDriver.back();
        assertTrue(pinSwitch.isChecked());
        assertTrue(AppDriver.texts(d).contains("Change your PIN code"));

        // The restarted app asks for the PIN; a wrong one is refused, the right one opens the dashboard.
        Activity lock = AppDriver.launch();
        assertEquals(PassCodeActivity.class, lock.getClass());
        assertTrue(AppDriver.texts(lock).containsAll(List.of("Enter pin code to unlock", "Forgot pin")));
        enterPin(lock, R.id.nine, R.id.nine, R.id.nine, R.id.nine);
        AppDriver.idleUntil("the refusal", () -> AppDriver.texts(lock).contains("Please enter correct passcode"));
        assertFalse(lock.isFinishing());
        enterPin(lock, R.id.one, R.id.two, R.id.three, R.id.four);
        AppDriver.idleUntil("the PIN screen to close", lock::isFinishing);
        AppDriver.back();
        assertEquals(DashboardNativeActivity.class, AppDriver.follow().getClass());
    }

    /** Clear card cache, and the screen turns before the cleared message is due: the app goes on and the spinner goes. */
    @Test
    public void theCardCacheIsClearedWhileTheScreenTurns() throws Exception {
        Activity d = AppDriver.signIn("ann@example.com");
        AppDriver.click(d, R.id.menu_settings);
        AppDriver.click(d, R.id.table_clear_cache);
        AppDriver.click(d, d.getString(R.string.ok));
        AppDriver.turn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aboutTheAppAsksARequestedInstitutionsType() {
        Activity a = AppDriver.launch();
        AppDriver.click(a, a.getString(R.string.log_in));
        Activity login = AppDriver.follow();
        AppDriver.click(login, login.getString(R.string.about_the_app));
        AppDriver.click(login, R.id.request_add_table);
        AppDriver.click(login, login.getString(R.string.university));
        assertTrue(AppDriver.texts(login).contains(login.getString(R.string.request_to_add_an_institution)));
    }
}
