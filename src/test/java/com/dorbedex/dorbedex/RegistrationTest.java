/*
 * Drives registration through the welcome screen's two entrances. Through Log in, the address is
 * entered on the login screen and Register is chosen, and registerOnTheLoginScreen picks a region
 * once the list has loaded. An existing address then gets a message; a new one goes on to the
 * profile form, the mailed code and the dashboard. The name, gender and photo it stored are then
 * checked at the server. Through the welcome screen's Register, the address has its own form, then
 * the code, and Enable now lands on the dashboard's security PIN.
 */
package com.dorbedex.dorbedex;

import static io.id123.professionalid.AppDriver.click;
import static io.id123.professionalid.AppDriver.find;
import static io.id123.professionalid.AppDriver.follow;
import static io.id123.professionalid.AppDriver.idleUntil;
import static io.id123.professionalid.AppDriver.texts;
import static io.id123.professionalid.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.test.core.app.ApplicationProvider;
import com.google.gson.JsonObject;
import io.id123.professionalid.AppDriver;
import io.id123.professionalid.FakeAndroidKeyStore;
import io.id123.professionalid.R;
import localserver.LocalServerRule;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6, a new user registers from the launcher through the real screens against the local server:
 * an address that already has an account (ann@example.com, stubs/server/data/users.json) gets the
 * app's message naming it; a new one goes on to the code the server mails and the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    /** The login screen's Register: e-mail, region, then the profile form (names), then the code. */
    private static void registerOnTheLoginScreen(Activity a, String email) {
        // On the login screen, verificationInput is the e-mail field. register_button, unlike the
        // login_button that AppDriver.signIn uses, takes the address to registration.
        type(a, R.id.verificationInput, email);
        click(a, R.id.register_button);
        ViewGroup regions = find(a, R.id.recycler_view);
        // The region list is filled in after the tap, so the test waits until it has at least one
        // row.
        idleUntil("the region list", () -> regions.getChildCount() > 0);
        // The region is picked by its name, not by position as signIn does.
        click(a, "United States");
    }

    @Test
    public void registersWithNamesAndTheMailedCode() throws Exception {
        Activity a = AppDriver.launch();
        click(a, a.getString(R.string.log_in));
        // launch returns the welcome screen; follow returns the login screen that its Log in
        // starts.
        a = follow();
        registerOnTheLoginScreen(a, "ann@example.com");
        // The expected text is the two strings joined with no space between them, the second
        // naming the address. It must equal one visible text exactly.
        assertTrue(texts(a).contains(a.getString(R.string.an_account_already_exist)
                + a.getString(R.string.please_try_registered_with_different, "ann@example.com")));
        // No, cancel closes the message and leaves the login screen open, where the second address
        // is tried.
        click(a, a.getString(R.string.no_cancel));

        registerOnTheLoginScreen(a, "bea@example.com");
        // A new address goes on to the profile form, which shows that address.
        a = follow();
        assertTrue(texts(a).contains("bea@example.com"));
        type(a, R.id.first_name_text, "Bea");
        type(a, R.id.last_name_text, "Quinn");
        // The terms open over the form; back must return to the form with the typed first name
        // kept.
        click(a, R.id.text_by_click_next); // the terms, and back to the form as it was
        assertTrue(texts(a).contains(a.getString(R.string.terms_and_conditions)));
        a.onBackPressed();
        AppDriver.idle();
        // isFinishing being false shows that back closed only the terms, not the form.
        assertFalse(a.isFinishing());
        assertEquals("Bea", ((EditText) find(a, R.id.first_name_text)).getText().toString());
        click(a, R.id.gender_linear_layout);
        click(a, "Female");

        // A photo taken with the camera (which hands it back in AppState) and accepted shows on the form.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        click(a, R.id.profile_image);
        click(a, a.getString(R.string.take_photo));
        // Only the height, 80, is checked later, so the bitmap is left unfilled.
        Bitmap taken = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        AppState.getInstance().setPhoto(taken);
        // The camera intent the form started is answered with RESULT_OK; the bitmap reaches the
        // form through AppState, set just before.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        AppDriver.idle();
        click(a, R.id.text_accept);
        Drawable shown = ((ImageView) find(a, R.id.profile_image)).getDrawable();
        // The drawable must be a BitmapDrawable 80 pixels high, the photo just taken.
        assertTrue(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getHeight() == 80);

        click(a, R.id.next_button);
        // Next sends the profile and starts the code screen. After the mailed code is typed, the
        // dashboard is followed without any tap.
        a = follow();
        type(a, R.id.verificationInput, LocalServerRule.lastCode("bea@example.com"));
        a = follow();
        assertEquals(DashboardNativeActivity.class, a.getClass());
        JsonObject user = AppDriver.atServer("sync-user-data", "").getAsJsonObject("user");
        // The server reports the two names as one full-name, separated by a space.
        assertEquals("Bea Quinn", user.get("full-name").getAsString());
        assertEquals("Female", user.get("gender").getAsString());
        // The photo was uploaded: the server holds an https URL for it.
        assertTrue(user.get("photo").getAsString().startsWith("https://"));
    }

    @Test
    public void welcomeRegisterTakesTheEmailAndCodeAndEnableNowOpensSecurity() throws Exception {
        Activity a = AppDriver.launch();
        click(a, a.getString(R.string.register));
        a = follow();
        // This entrance has its own e-mail field, email_verify_text.
        type(a, R.id.email_verify_text, "ann@example.com");
        click(a, R.id.next_button);
        // Only the second string, the one naming the address, is checked on this entrance.
        assertTrue(texts(a).contains(a.getString(R.string.please_try_registered_with_different, "ann@example.com")));
        click(a, a.getString(R.string.no_cancel));

        type(a, R.id.email_verify_text, "cy@example.com");
        click(a, R.id.next_button);
        a = follow();
        type(a, R.id.verificationInput, LocalServerRule.lastCode("cy@example.com"));
        // After the code, Enable now is offered; it leads to the dashboard, which shows the
        // security PIN entry.
        click(a, a.getString(R.string.enable_now));
        a = follow();
        assertEquals(DashboardNativeActivity.class, a.getClass());
        assertTrue(texts(a).contains(a.getString(R.string.security_pin)));
    }
}
