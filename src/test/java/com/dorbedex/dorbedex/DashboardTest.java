package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.google.firebase.messaging.FirebaseMessaging;
import io.id123.professionalid.AppDriver;
import io.id123.professionalid.FakeAndroidKeyStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import io.id123.professionalid.R;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import localserver.LocalServerRule;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7, the dashboard: a user whose two cards the server holds signs in from the launcher; the
 * dashboard syncs and shows both cards (name, organisation, a field value, the barcode), registers
 * the device for push, counts the unread messages and opens Settings from its toolbar. A card's rows on its page
 * open its feedback and terms pages, edit it and delete it. A card that asks for a signature is signed by
 * typing, from its face, and its date is changed in Edit card.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    /** The card page in the dashboard's pager that shows this card name. */
    private static View cardPage(Activity dashboard, String name) {
        ViewPager pager = dashboard.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (name.equals(String.valueOf(((android.widget.TextView) page.findViewById(R.id.title)).getText()))) return page;
        }
        throw new AssertionError("no card page " + name);
    }

    @Test
    public void syncedCardsShowAndSettingsOpens() throws Exception {
        // The organisations' part: each issues a card to the user at the server.
        LocalServerRule.host("issue-card", "{\"email\":\"dana@example.com\",\"template-id\":\"2001\","
                + "\"fields\":{\"primary-1\":\"Dana Quill\",\"sec-1\":\"S-4471\",\"thumb\":\"\"}}");
        LocalServerRule.host("issue-card", "{\"email\":\"dana@example.com\",\"template-id\":\"2003\","
                + "\"fields\":{\"primary-1\":\"Dana Quill\",\"sec-1\":\"03/14/1990\"}}");

        Activity dashboard = AppDriver.signIn("dana@example.com");
        assertEquals(DashboardNativeActivity.class, dashboard.getClass());
        AppDriver.idleUntil("both cards", () -> AppDriver.texts(dashboard).containsAll(List.of("Student ID", "Member card")));
        assertTrue(AppDriver.texts(dashboard).contains("S-4471"));
        for (String[] card : new String[][] {{"Student ID", "Northfield University"}, {"Member card", "Riverside Fitness Club"}}) {
            View page = cardPage(dashboard, card[0]);
            assertEquals(card[1] + " Institution logo",
                    String.valueOf(page.findViewById(R.id.small_logo).createAccessibilityNodeInfo().getContentDescription()));
            ImageView code = page.findViewById(card[0].equals("Student ID") ? R.id.barcode_image : R.id.qrcode_image);
            assertTrue(code.isShown());
            assertNotNull(code.getDrawable());
        }

        // The server pushes a message to the device the dashboard registered with its push token.
        LocalServerRule.host("message", "{\"email\":\"dana@example.com\",\"title\":\"Welcome\",\"message\":\"Hello\"}");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(Files.readAllLines(LocalServerRule.outbox().toPath()).contains("push to " + token + ": Welcome"));

        // The toolbar's Settings carries the inbox count: the two "New card" messages, unread.
        assertTrue(AppDriver.texts(dashboard).contains("Settings (2)"));
        AppDriver.click(dashboard, R.id.menu_settings);
        assertTrue(AppDriver.texts(dashboard).containsAll(List.of("My cards", "My devices", "Messages", "Logout")));
    }

    /** The card's menu row on its dashboard page: taps it. */
    private static void tapRow(Activity dashboard, String card, int row) {
        cardPage(dashboard, card).findViewById(row).performClick();
        AppDriver.idle();
    }

    /** The page the card row opened: its web view loads the card's address (with the app's parameters), which the server answers. */
    private static String webPage(Activity dashboard, String address) throws Exception {
        String loaded = shadowOf((WebView) AppDriver.find(dashboard, R.id.web_view_feedback_terms)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(address + "&"));
        return new String(new URL(loaded).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void cardRowsEditFeedbackTermsAndDelete() throws Exception {
        // The organisations' part: each issues a card to the user at the server.
        LocalServerRule.host("issue-card", "{\"email\":\"rae@example.com\",\"template-id\":\"2001\","
                + "\"fields\":{\"primary-1\":\"Rae Moss\",\"sec-1\":\"S-5120\",\"thumb\":\"\"}}");
        LocalServerRule.host("issue-card", "{\"email\":\"rae@example.com\",\"template-id\":\"2004\","
                + "\"fields\":{\"primary-1\":\"Rae Moss\",\"sec-1\":\"4 Mill Lane\"}}");
        Activity d = AppDriver.signIn("rae@example.com");
        AppDriver.idleUntil("both cards", () -> AppDriver.texts(d).containsAll(List.of("Student ID", "Library card")));
        // The holder's name is drawn in the card's label colour (white on the card's blue).
        assertEquals(Color.WHITE, ((TextView) cardPage(d, "Student ID").findViewById(R.id.tv_profile_name)).getCurrentTextColor());
        JsonObject student = AppDriver.atServer("sync-user-data", "").getAsJsonArray("cards").get(0).getAsJsonObject();

        // Feedback and Terms of use: the card's pages at its addresses, which the server answers with the card's texts.
        tapRow(d, "Student ID", R.id.table_give_feed_back);
        assertTrue(AppDriver.texts(d).contains(d.getString(R.string.card_feedback)));
        assertTrue(webPage(d, student.get("feedback-url").getAsString()).contains("Feedback on your Student ID from Northfield University"));
        d.onBackPressed();
        AppDriver.idle();
        tapRow(d, "Student ID", R.id.table_terms_of_use);
        assertTrue(AppDriver.texts(d).contains(d.getString(R.string.terms_and_conditions_amp)));
        assertTrue(webPage(d, student.get("terms-url").getAsString()).contains("Card stays the property of Northfield University."));
        d.onBackPressed();
        AppDriver.idle();

        // Edit card: that card's form, a new address, Next, Save; the server and the dashboard have it.
        tapRow(d, "Library card", R.id.table_edit_card);
        EditText address = CardRequestTest.input(d, "Address*");
        assertEquals("4 Mill Lane", address.getText().toString());
        address.setText("9 Quay Road");
        AppDriver.click(d, R.id.next_menu_item);
        AppDriver.click(d, R.id.save_menu_item);
        AppDriver.idleUntil("the new address", () -> AppDriver.texts(d).contains("9 Quay Road"));
        assertTrue(AppDriver.atServer("sync-user-data", "").getAsJsonArray("cards").toString().contains("9 Quay Road"));

        // Delete card: Yes, the code mailed for it; the card is gone from the dashboard and the server, the other stays.
        tapRow(d, "Library card", R.id.table_delete_card);
        AppDriver.click(d, d.getString(R.string.yes_continue));
        Activity code = AppDriver.follow();
        assertEquals(EmailVerifyCodeActivity.class, code.getClass());
        AppDriver.type(code, R.id.verificationInput, LocalServerRule.lastCode("rae@example.com"));
        AppDriver.back();
        ViewPager pager = d.findViewById(R.id.view_pager);
        AppDriver.idleUntil("one card on the dashboard", () -> pager.getAdapter().getCount() == 1);
        assertTrue(AppDriver.texts(d).contains("Student ID"));
        assertFalse(AppDriver.texts(d).contains("Library card"));
        JsonArray left = AppDriver.atServer("sync-user-data", "").getAsJsonArray("cards");
        assertEquals(1, left.size());
        assertEquals("Student ID", left.get(0).getAsJsonObject().get("card-name").getAsString());
    }

    /** The day shown in the three parts of the form's date row under this label, as MM/dd/yyyy. */
    private static String shownDate(Activity d, String label) {
        return CardRequestTest.<EditText>inRow(d, label, R.id.et_mm).getText() + "/" + CardRequestTest.<EditText>inRow(d, label, R.id.et_dd).getText()
                + "/" + CardRequestTest.<EditText>inRow(d, label, R.id.et_yyyy).getText();
    }

    @Test
    public void memberCardSignedByTypeAndItsDateChanged() throws Exception {
        // The organisation's part: it issues the card to the user at the server.
        LocalServerRule.host("issue-card", "{\"email\":\"tess@example.com\",\"template-id\":\"2003\","
                + "\"fields\":{\"primary-1\":\"Tess Holt\",\"sec-1\":\"03/14/1990\"}}");
        Activity d = AppDriver.signIn("tess@example.com");
        AppDriver.idleUntil("the card", () -> AppDriver.texts(d).contains("Member card"));
        assertTrue(AppDriver.texts(d).containsAll(List.of("03/14/1990", "Missing signature")));

        // The card face's Missing signature: Type, the name, Save signature; back on the cards, the card shows it.
        AppDriver.click(d, "Missing signature");
        AppDriver.click(d, "Type");
        AppDriver.type(d, R.id.edtSignature, "Tess Holt");
        AppDriver.click(d, R.id.next_button);
        assertFalse(AppDriver.texts(d).contains("Missing signature"));
        assertNotNull(((ImageView) cardPage(d, "Member card").findViewById(R.id.digital_sig_image_vertical)).getDrawable());

        // Edit card: the date shows in its parts; a new day, Next, Save; the server and the dashboard have it, and so has the form opened again.
        tapRow(d, "Member card", R.id.table_edit_card);
        assertEquals("03/14/1990", shownDate(d, "Date of birth (MM/dd/yyyy)*"));
        CardRequestTest.date(d, "Date of birth (MM/dd/yyyy)*", "04", "15", "1991");
        AppDriver.click(d, R.id.next_menu_item);
        AppDriver.click(d, R.id.save_menu_item);
        AppDriver.idleUntil("the new day", () -> AppDriver.texts(d).contains("04/15/1991"));
        assertTrue(AppDriver.atServer("sync-user-data", "").getAsJsonArray("cards").toString().contains("1991-04-15T00:00:00+0000"));
        tapRow(d, "Member card", R.id.table_edit_card);
        assertEquals("04/15/1991", shownDate(d, "Date of birth (MM/dd/yyyy)*"));
    }
}
