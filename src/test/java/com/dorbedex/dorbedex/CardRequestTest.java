package com.dorbedex.dorbedex;

import static io.id123.professionalid.AppDriver.click;
import static io.id123.professionalid.AppDriver.find;
import static io.id123.professionalid.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.test.core.app.ApplicationProvider;
import com.google.gson.JsonElement;
import io.id123.professionalid.AppDriver;
import io.id123.professionalid.FakeAndroidKeyStore;
import io.id123.professionalid.R;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import localserver.LocalServerRule;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 8, find an organisation and request a card, from the dashboard through the real screens: a
 * signed-in user searches the directory, picks Northfield University and its Student ID, fills the
 * form (an empty required field first gets the app's message), gives a photo from the gallery,
 * confirms; the server holds the card with those values and the dashboard shows it after its sync.
 */
@RunWith(RobolectricTestRunner.class)
public class CardRequestTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    /** The view with this id in the form row under this label. */
    static <T extends View> T inRow(Activity a, String label, int id) {
        View row = find(a, label);
        while (row.findViewById(id) == null) row = (View) row.getParent();
        return row.findViewById(id);
    }

    /** The form field under this label. */
    static EditText input(Activity a, String label) {
        return inRow(a, label, R.id.edit_text_input);
    }

    /** Types into the form field under this label. */
    static void field(Activity a, String label, String value) {
        input(a, label).setText(value);
        AppDriver.idle();
    }

    /**
     * The system's part of a gallery pick: the app asked for a picture, the gallery hands back a
     * portrait photo file; the app's cropper opens on it and its Done crops and returns.
     */
    private static void pickPhoto(Activity dashboard) throws Exception {
        Intent gallery = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File photo = new File(dashboard.getCacheDir(), "portrait.jpg");
        ImageIO.write(new BufferedImage(750, 1000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(dashboard).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Activity cropper = AppDriver.follow();
        // The user taps Done once the picture shows (it is decoded off the main thread).
        AppDriver.idleUntil("the picture", () -> ((ImageView) cropper.findViewById(R.id.crop_image)).getDrawable() != null);
        click(cropper, R.id.cropper_menu_item);
        AppDriver.idleUntil("the crop", cropper::isFinishing);
        AppDriver.back();
        click(dashboard, R.id.text_accept);
    }

    @Test
    public void findNorthfieldAndRequestAStudentIdWithTwoFieldsAndAPhoto() throws Exception {
        Activity d = AppDriver.signIn("ann@example.com");
        // The user lets the app read the photos it is handed.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        click(d, R.id.menu_add_card);
        AppDriver.type(d, R.id.organization_input, "Northfield");
        click(d, R.id.search_button);
        click(d, "Northfield University");
        click(d, "Student ID");

        click(d, R.id.next_menu_item);
        assertTrue(texts(d).containsAll(List.of("Oops", "Minimum length error")));
        click(d, "OK");
        field(d, "Name*", "Ann Archer");
        field(d, "Student number*", "S-1001");
        click(d, "Upload photo");
        View library = find(d, "Choose from library");
        while (!(library.getParent() instanceof AdapterView)) library = (View) library.getParent();
        AdapterView<?> choices = (AdapterView<?>) library.getParent();
        choices.performItemClick(library, choices.getPositionForView(library), 0);
        pickPhoto(d);
        click(d, R.id.next_menu_item);
        // The photo step (the card's photo is still to be sent): the same source is offered again.
        assertTrue(texts(d).contains("Please provide photo for your card"));
        click(d, R.id.text_change);
        pickPhoto(d);
        click(d, R.id.next_menu_item);
        assertTrue(texts(d).containsAll(List.of("Ann Archer", "S-1001")));
        click(d, R.id.save_menu_item);
        click(d, R.id.agree_menu_item);

        AppDriver.idleUntil("the new card on the dashboard", () -> texts(d).contains("Student ID"));
        assertTrue(texts(d).containsAll(List.of("Ann Archer", "S-1001")));
        Map<String, String> values = new HashMap<>();
        for (JsonElement c : AppDriver.atServer("sync-user-data", "").getAsJsonArray("cards")) {
            if (!c.getAsJsonObject().get("card-template-id").getAsString().equals("2001")) continue;
            for (JsonElement f : c.getAsJsonObject().getAsJsonArray("card-fields")) {
                values.put(f.getAsJsonObject().get("field-key").getAsString(), f.getAsJsonObject().get("field-value").getAsString());
            }
        }
        assertEquals("Ann Archer", values.get("primary-1"));
        assertEquals("S-1001", values.get("sec-1"));
        assertTrue(new URL(values.get("thumb")).openStream().readAllBytes().length > 0);
    }

    /** Types a date into the three parts of the date row under this label, as a user does. */
    static void date(Activity a, String label, String month, String day, String year) {
        CardRequestTest.<EditText>inRow(a, label, R.id.et_mm).setText(month);
        CardRequestTest.<EditText>inRow(a, label, R.id.et_dd).setText(day);
        CardRequestTest.<EditText>inRow(a, label, R.id.et_yyyy).setText(year);
        AppDriver.idle();
    }

    /** A finger's stroke across the signature pad. */
    static void sign(Activity a) {
        View pad = find(a, R.id.signature_canvas);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150, 60, 0));
        AppDriver.idle();
    }

    /**
     * A one-card organisation opens its form at once; the date is typed in its three parts, the card is
     * signed on the pad (Save on the empty pad first gets the app's message) and the form comes back with
     * what was typed and the signature; the server holds the date as that day's timestamp.
     */
    @Test
    public void aOneCardOrganisationsFormWithADateInPartsAndASignature() throws Exception {
        Activity d = AppDriver.signIn("ann@example.com");
        click(d, R.id.menu_add_card);
        AppDriver.type(d, R.id.organization_input, "Riverside");
        click(d, R.id.search_button);
        click(d, "Riverside Fitness Club");
        assertTrue(texts(d).containsAll(List.of("Add a card", "Member card", "Name*", "Date of birth (MM/dd/yyyy)*")));
        field(d, "Name*", "Nora Field");
        date(d, "Date of birth (MM/dd/yyyy)*", "02", "14", "1998");

        click(d, "Add your signature");
        click(d, R.id.save_button);
        assertEquals("Please provide signature for your card", ShadowToast.getTextOfLatestToast());
        sign(d);
        click(d, R.id.save_button);
        assertEquals("Nora Field", input(d, "Name*").getText().toString());
        assertTrue(((ImageView) find(d, R.id.image_view_signature)).getDrawable() != null);

        click(d, R.id.next_menu_item);
        click(d, R.id.save_menu_item);
        click(d, R.id.agree_menu_item);
        AppDriver.idleUntil("the new card on the dashboard", () -> texts(d).contains("Member card"));
        assertTrue(texts(d).containsAll(List.of("Nora Field", "02/14/1998")));
        assertTrue(AppDriver.atServer("sync-user-data", "").getAsJsonArray("cards").toString().contains("1998-02-14T00:00:00+0000"));
    }
}
