package com.dorbedex.dorbedex;

import static io.id123.professionalid.AppDriver.click;
import static io.id123.professionalid.AppDriver.find;
import static io.id123.professionalid.AppDriver.follow;
import static io.id123.professionalid.AppDriver.idle;
import static io.id123.professionalid.AppDriver.idleUntil;
import static io.id123.professionalid.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import androidx.test.core.app.ApplicationProvider;
import com.google.gson.JsonParser;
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
import org.robolectric.shadows.ShadowToast;
import scanning.Barcode;

/**
 * Job 10, card invitations, QR invite and identity requests, for ann@example.com signed in through
 * the real screens. What an organisation does (invite, ask for identity data) is the host's part at
 * the local server; the camera's part is the decoded code handed to the QR invite screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationsTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    private static String hostData(String action, String json, String key) throws Exception {
        return JsonParser.parseString(LocalServerRule.host(action, json)).getAsJsonObject().getAsJsonObject("data").get(key).getAsString();
    }

    /** The card request a link opened: the dashboard, through LinkDispatcherActivity, shows the card's form. */
    private static void assertCardRequestOpens(String cardName, String organisation) {
        Activity dispatcher = follow();
        assertEquals("com.zalraro.LinkDispatcherActivity", dispatcher.getClass().getName());
        Activity form = follow();
        idleUntil("the card form", () -> texts(form).contains(cardName));
        assertTrue(texts(form).contains(organisation));
    }

    @Test
    public void bothInvitationsShowOneIsDeletedTheOtherOpensItsCardRequest() throws Exception {
        LocalServerRule.host("invite", "{\"email\":\"ann@example.com\",\"template-id\":\"2002\"}");
        LocalServerRule.host("invite", "{\"email\":\"ann@example.com\",\"template-id\":\"2003\"}");
        Activity a = AppDriver.signIn("ann@example.com");
        click(a, R.id.menu_settings);
        click(a, a.getString(R.string.my_cards));
        click(a, R.id.view_button);
        List<String> shown = texts(a);
        assertTrue(shown.contains("Northfield University") && shown.contains("Riverside Fitness Club"));

        View row = find(a, "Riverside Fitness Club");
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        idle();
        click(a, a.getString(R.string.id123_delete));
        assertEquals("The card invitation was deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(a).contains("Riverside Fitness Club"));

        click(a, "Northfield University");
        assertCardRequestOpens("Staff ID", "Northfield University");
    }

    @Test
    public void aScannedCodeOpensTheInvitationOrTheIdentityRequest() throws Exception {
        String link = hostData("invite", "{\"email\":\"ann@example.com\",\"template-id\":\"2003\"}", "invitation-link");
        String request = hostData("identity-request", "{\"email\":\"ann@example.com\",\"template-id\":\"2001\"}", "jwt");
        Activity a = AppDriver.signIn("ann@example.com");
        click(a, R.id.menu_add_card);
        click(a, R.id.relative_scan_qr);
        QRCodeInviteActivity scanner = (QRCodeInviteActivity) follow();
        shadowOf((Application) ApplicationProvider.getApplicationContext()).checkActivities(true); // a device has no screen for other links

        scanner.onBarcodeDetected(new Barcode("hello there"));
        Activity answer = follow();
        assertTrue(texts(answer).contains(answer.getString(R.string.invalid_payload)));
        answer.finish();
        AppDriver.back();

        scanner.onBarcodeDetected(new Barcode(request));
        Activity identity = follow();
        idleUntil("the request's actions", () -> texts(identity).contains("ACCEPT"));
        assertTrue(texts(identity).contains("Northfield University"));
        click(identity, "ACCEPT");
        assertTrue(texts(identity).contains(identity.getString(R.string.your_id_info_submitted_successfully)));
        identity.finish();
        AppDriver.back();

        scanner.onBarcodeDetected(new Barcode(link));
        assertCardRequestOpens("Member card", "Riverside Fitness Club");
    }
}
