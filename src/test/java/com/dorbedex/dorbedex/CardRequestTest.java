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

    /** The form field under this label. */
    static EditText input(Activity a, String label) {
        View row = find(a, label);
        while (row.findViewById(R.id.edit_text_input) == null) row = (View) row.getParent();
        return row.findViewById(R.id.edit_text_input);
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

    @Test
    public void aOneCardOrganisationOpensItsFormStraightAway() throws Exception {
        Activity d = AppDriver.signIn("ann@example.com");
        click(d, R.id.menu_add_card);
        AppDriver.type(d, R.id.organization_input, "Riverside");
        click(d, R.id.search_button);
        click(d, "Riverside Fitness Club");
        assertTrue(texts(d).containsAll(List.of("Add a card", "Member card", "Name*", "Date of birth (MM/dd/yyyy)*")));
    }
}
