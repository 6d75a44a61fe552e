/*
 * Drives card invitations and identity requests end to end. In each test the local server first
 * plays the organisation, and the link or jwt it hands back is what a tap or a scan delivers. The
 * app's screens are then worked through AppDriver. Signed-in tests start from AppDriver.signIn.
 * Signed-out tests start from the welcome screen and reach the invited card through scanSignedOut.
 * A scan is a direct call to the QR screen's onBarcodeDetected, so each follow() must match, in
 * order, the activities that scan starts.
 */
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
    /**
     * A class rule, so one local server is started for the whole class rather than for each test.
     */
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    /**
     * Runs once per class, before any screen is launched, as AppDriver requires.
     */
    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    /**
     * Has the server perform the host action with this JSON body and returns the string at
     * data.key of its answer, for example the invitation-link of an invite or the jwt of an
     * identity request. A missing data object or key ends in a null-pointer exception, not an
     * assertion.
     */
    private static String hostData(String action, String json, String key) throws Exception {
        return JsonParser.parseString(LocalServerRule.host(action, json)).getAsJsonObject().getAsJsonObject("data").get(key).getAsString();
    }

    /** The card request a link opened: the dashboard, through LinkDispatcherActivity, shows the card's form. */
    private static void assertCardRequestOpens(String cardName, String organisation) {
        // A card-request link lands first on the dispatcher, which then starts the dashboard, so
        // the two follow() calls must come in this order.
        Activity dispatcher = follow();
        assertEquals("com.zalraro.LinkDispatcherActivity", dispatcher.getClass().getName());
        Activity form = follow();
        // The form shows the card only once its template has loaded, so the test waits for the
        // card name; idleUntil fails after 20 s.
        idleUntil("the card form", () -> texts(form).contains(cardName));
        assertTrue(texts(form).contains(organisation));
    }

    @Test
    public void bothInvitationsShowOneIsDeletedTheOtherOpensItsCardRequest() throws Exception {
        // Both invitations exist at the server before sign-in, so the list opened afterwards
        // should hold both.
        LocalServerRule.host("invite", "{\"email\":\"ann@example.com\",\"template-id\":\"2002\"}");
        LocalServerRule.host("invite", "{\"email\":\"ann@example.com\",\"template-id\":\"2003\"}");
        Activity a = AppDriver.signIn("ann@example.com");
        click(a, R.id.menu_settings);
        click(a, a.getString(R.string.my_cards));
        click(a, R.id.view_button);
        List<String> shown = texts(a);
        assertTrue(shown.contains("Northfield University") && shown.contains("Riverside Fitness Club"));

        // The text view itself takes no long press, so the loop climbs to its nearest
        // long-clickable ancestor, the row.
        View row = find(a, "Riverside Fitness Club");
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        // Lets the long press's choices show, so that Delete can be found among the shown dialogs.
        idle();
        click(a, a.getString(R.string.id123_delete));
        // The deletion is checked twice: by the latest toast and by the row's absence from the
        // visible texts.
        assertEquals("The card invitation was deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(a).contains("Riverside Fitness Club"));

        // The remaining invitation, when tapped, takes the same dispatcher-then-dashboard path as
        // a link.
        click(a, "Northfield University");
        assertCardRequestOpens("Staff ID", "Northfield University");
    }

    @Test
    public void aScannedCodeOpensTheInvitationOrTheIdentityRequest() throws Exception {
        // The invitation link and the request's jwt come from the server's answers; they are what
        // the QR codes would hold.
        String link = hostData("invite", "{\"email\":\"ann@example.com\",\"template-id\":\"2003\"}", "invitation-link");
        String request = hostData("identity-request", "{\"email\":\"ann@example.com\",\"template-id\":\"2001\"}", "jwt");
        Activity a = AppDriver.signIn("ann@example.com");
        click(a, R.id.menu_add_card);
        click(a, R.id.relative_scan_qr);
        // follow() resumes the QR screen and stops the dashboard below it; the cast fails if any
        // other screen was started.
        QRCodeInviteActivity scanner = (QRCodeInviteActivity) follow();
        // With this set, starting an intent that no activity resolves throws, so the plain-text
        // payload must be handled by a screen inside the app.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).checkActivities(true); // a device has no screen for other links

        // This payload is neither a link nor a request, so the app answers with its
        // invalid-payload screen.
        scanner.onBarcodeDetected(new Barcode("hello there"));
        Activity answer = follow();
        assertTrue(texts(answer).contains(answer.getString(R.string.invalid_payload)));
        answer.finish();
        // back() waits for that screen to finish, destroys it, and restarts and resumes the
        // scanner, so the next scan reaches a live screen.
        AppDriver.back();

        scanner.onBarcodeDetected(new Barcode(request));
        Activity identity = follow();
        // The test waits for ACCEPT to appear before it reads the organisation's name.
        idleUntil("the request's actions", () -> texts(identity).contains("ACCEPT"));
        assertTrue(texts(identity).contains("Northfield University"));
        click(identity, "ACCEPT");
        // After ACCEPT, the same screen shows the success text; no new activity is followed.
        assertTrue(texts(identity).contains(identity.getString(R.string.your_id_info_submitted_successfully)));
        identity.finish();
        AppDriver.back();

        // Last comes the invitation link, which opens its card request the way a tapped invitation
        // does.
        scanner.onBarcodeDetected(new Barcode(link));
        assertCardRequestOpens("Member card", "Riverside Fitness Club");
    }

    /**
     * The text the dashboard shows when the device has lost its link to the account; a signed-out
     * scan must not lead to it.
     */
    private static final String NOT_LINKED = "This device is no longer linked to your account";

    /** Signed out, from the welcome screen's QR code invite: the scanned link opens the dashboard that hosts its screen. */
    private static Activity scanSignedOut(String link) {
        // launch() closes any screens left from earlier in the test, as a restart does, and
        // returns the welcome screen the splash routes to.
        Activity welcome = AppDriver.launch();
        click(welcome, R.id.relative_scan_qr);
        ((QRCodeInviteActivity) follow()).onBarcodeDetected(new Barcode(link));
        // The first activity the scan starts is followed without being checked; the second is the
        // dashboard that hosts the link's screen.
        follow();
        Activity d = follow();
        assertFalse(texts(d).contains(NOT_LINKED));
        return d;
    }

    @Test
    public void aSignedOutInvitationSignsUpTheInviteeAndOpensTheInvitedCard() throws Exception {
        // An invite to an address with no account yet, so the dashboard's prompt asks to register
        // it.
        String eve = hostData("invite", "{\"email\":\"eve@northfield.edu\",\"template-id\":\"2002\"}", "invitation-link");
        String prompt = "Are you sure you would like to register with eve@northfield.edu?";
        // A scan of junk text while signed out gets the same invalid-payload screen as it does
        // when signed in.
        click(AppDriver.launch(), R.id.relative_scan_qr);
        shadowOf((Application) ApplicationProvider.getApplicationContext()).checkActivities(true); // a device has no screen for other links
        ((QRCodeInviteActivity) follow()).onBarcodeDetected(new Barcode("hello there"));
        Activity answer = follow();
        assertTrue(texts(answer).contains(answer.getString(R.string.invalid_payload)));

        Activity d = scanSignedOut(eve);
        idleUntil("the prompt", () -> texts(d).contains(prompt));
        click(d, d.getString(R.string.cancel));
        assertEquals(WelcomeAddIdCard.class, follow().getClass());

        Activity form = scanSignedOut(eve);
        idleUntil("the prompt", () -> texts(form).contains(prompt));
        click(form, form.getString(R.string.continue_text));
        idleUntil("the card form", () -> texts(form).contains("Staff ID"));
        assertTrue(texts(form).contains("Northfield University"));
        // CardRequestTest.field fills the form field with this label; the asterisks are part of
        // the labels.
        CardRequestTest.field(form, "Name*", "Eve Evans");
        CardRequestTest.field(form, "Employee number*", "E-77");
        click(form, R.id.next_menu_item);
        // Storage permission is granted before the photo step, whose Next then goes on without a
        // photo.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        click(form, R.id.next_menu_item); // the photo is optional
        click(form, R.id.save_menu_item);
        // The holder's name appearing on the dashboard shows the card was saved. The server's copy
        // is checked next.
        idleUntil("the new card on the dashboard", () -> texts(form).contains("Eve Evans"));
        assertFalse(texts(form).contains(NOT_LINKED));
        // The cards array is compared as JSON text, so the check asks only that the employee
        // number appear somewhere in it.
        assertTrue(AppDriver.atServer("sync-user-data", "").getAsJsonArray("cards").toString().contains("E-77"));
    }

    @Test
    public void aSignedOutInvitationOfAnAccountSignsInAndOpensTheInvitedCard() throws Exception {
        // An invite to an address that already has an account, so the prompt offers sign-in
        // instead.
        String ann = hostData("invite", "{\"email\":\"ann@example.com\",\"template-id\":\"2002\"}", "invitation-link");
        Activity login = scanSignedOut(ann);
        click(login, login.getString(R.string.yes_continue));
        // Continuing starts the code screen, and the server's last mailed code for that address is
        // typed into it.
        Activity code = follow();
        AppDriver.type(code, R.id.verificationInput, LocalServerRule.lastCode("ann@example.com"));
        // back() waits for the code screen to finish and hands its result to the screen below,
        // which then shows the invited card's form.
        Activity annForm = AppDriver.back();
        idleUntil("the card form", () -> texts(annForm).contains("Staff ID"));
        assertTrue(texts(annForm).contains("Employee number*"));
        assertFalse(texts(annForm).contains(NOT_LINKED));
    }
}
