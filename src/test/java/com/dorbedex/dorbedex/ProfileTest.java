/*
 * Exercises the profile screen under Settings, My account. The name is typed and saved twice, with
 * the gender changed between the saves. Each save is checked on screen, and the last one is
 * checked at the server. A camera photo is then accepted and checked at the server, in
 * SecurePreferences and in the image view. The camera activity itself never runs: the test keeps
 * the intent the screen starts, puts a bitmap in AppState as the camera would, and hands RESULT_OK
 * back to the screen.
 */
package com.dorbedex.dorbedex;

import static io.id123.professionalid.AppDriver.click;
import static io.id123.professionalid.AppDriver.texts;
import static io.id123.professionalid.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import app.prefs.SecurePreferences;
import com.camera.overlay.CameraOverlayActivity;
import com.google.gson.JsonObject;
import io.id123.professionalid.AppDriver;
import io.id123.professionalid.FakeAndroidKeyStore;
import io.id123.professionalid.R;
import java.util.List;
import localserver.LocalServerRule;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 12, the profile (Settings, My account): the name is saved twice and shows, with the gender
 * picked between the saves; a photo taken with the camera is saved, reaches the server and shows,
 * and the photo menu then offers to view or remove it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    /**
     * Types both names, taps update, and waits until the header shows the fixed first name, a
     * space and this last name, so each save is seen on screen before the next step. The wait
     * fails after 20 s.
     */
    private static void saveName(Activity d, String last) {
        type(d, R.id.first_name_text, "Bo");
        type(d, R.id.last_name_text, last);
        click(d, R.id.update_button);
        TextView shown = d.findViewById(R.id.full_name_text);
        AppDriver.idleUntil("the saved name", () -> ("Bo " + last).equals(shown.getText().toString()));
    }

    @Test
    public void nameAndPhotoAreSavedAndShow() throws Exception {
        LocalServerRule.host("issue-card", "{\"email\":\"bo@example.com\",\"template-id\":\"2003\","
                + "\"fields\":{\"primary-1\":\"Bo Lind\",\"sec-1\":\"03/14/1990\"}}");
        Activity d = AppDriver.signIn("bo@example.com");
        click(d, R.id.menu_settings);
        click(d, "My account");
        // A profile that has no name yet shows the 'Add your name' prompt.
        assertTrue(texts(d).contains("Add your name"));

        // Opens the name fields that saveName fills.
        click(d, R.id.full_name_table_layout);
        saveName(d, "Lind");
        click(d, R.id.gender_linear_layout);
        click(d, "Male");
        // The second save uses a different last name, after Male is picked, so the server must
        // hold the later name and the gender together.
        saveName(d, "Lindqvist");
        // atServer asks with the app's stored user and device tokens, so these are the values the
        // server kept for this account.
        JsonObject user = AppDriver.atServer("sync-user-data", "").getAsJsonObject("user");
        assertEquals("Bo", user.get("first-name").getAsString());
        assertEquals("Lindqvist", user.get("last-name").getAsString());
        assertEquals("Male", user.get("gender").getAsString());

        // The user allows the camera; the camera screen hands back what it took, as it does, in AppState.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        click(d, R.id.icon_camera);
        click(d, d.getString(R.string.take_photo));
        // The started intent is checked, not run: it must target CameraOverlayActivity. The same
        // intent then serves as the request when the result is delivered.
        Intent camera = shadowOf(d).getNextStartedActivity();
        assertEquals(CameraOverlayActivity.class.getName(), camera.getComponent().getClassName());
        // A 60 by 80 all-blue bitmap; the shown photo is later checked against its height and
        // colour.
        Bitmap taken = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.BLUE);
        AppState.getInstance().setPhoto(taken);
        // receiveResult hands the screen RESULT_OK; the picture itself travels through AppState,
        // set just before.
        shadowOf(d).receiveResult(camera, Activity.RESULT_OK, new Intent());
        AppDriver.idle();
        // The screen offers the photo for confirmation before it saves it; text_accept accepts it.
        assertTrue(texts(d).contains(d.getString(R.string.update_photo)));
        click(d, R.id.text_accept);

        // The server keeps the photo as an https URL, and the app must store that same string
        // under USER_PROFILE_PHOTO.
        String photo = AppDriver.atServer("sync-user-data", "").getAsJsonObject("user").get("photo").getAsString();
        assertTrue(photo, photo.startsWith("https://"));
        assertEquals(photo, new SecurePreferences().getString2(d, "USER_PROFILE_PHOTO"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.profile_image)).getDrawable()).getBitmap();
        assertEquals(80, shown.getHeight()); // the picture taken, read back from the file that was sent
        // The pixel at (30, 40), the bitmap's centre, must stay nearly pure blue. The bound of 240
        // rather than 255 allows small changes while the picture was stored and read back.
        assertTrue(Color.blue(shown.getPixel(30, 40)) > 240);
        // Once a photo is saved, the photo menu offers to view it and to remove it.
        click(d, R.id.icon_camera);
        assertTrue(texts(d).containsAll(List.of(d.getString(R.string.view_photo), d.getString(R.string.remove_profile_photo))));
    }
}
