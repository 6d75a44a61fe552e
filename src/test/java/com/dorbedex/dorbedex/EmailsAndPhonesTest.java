package com.dorbedex.dorbedex;

import static io.id123.professionalid.AppDriver.click;
import static io.id123.professionalid.AppDriver.find;
import static io.id123.professionalid.AppDriver.follow;
import static io.id123.professionalid.AppDriver.texts;
import static io.id123.professionalid.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import com.google.gson.JsonObject;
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

/**
 * Job 13, e-mails and phones on the profile (Settings, My account), each proven with the code the
 * server sends: a user without a phone adds one, then changes it; adds an alternate e-mail (a wrong
 * code first); changes the primary e-mail with the codes sent to the old and the new address. A
 * phone the server holds is changed on a device that signs in afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailsAndPhonesTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    /** A call to the server's API, as another device of the user makes it. */
    private static JsonObject api(String name, String json) throws Exception {
        return JsonParser.parseString(LocalServerRule.api(name, json)).getAsJsonObject();
    }

    private static JsonObject user() throws Exception {
        return AppDriver.atServer("sync-user-data", "").getAsJsonObject("user");
    }

    /** The profile's phone row, edit phone: the new number (+1), Done, Yes, the texted code; it shows and the server holds it. */
    private static Activity changePhone(Activity d, String number) throws Exception {
        click(d, R.id.table_layout_edit_phone);
        type(d, R.id.edit_phone_input, number);
        click(d, R.id.edit_phone_menu_item);
        click(d, d.getString(R.string.yes_continue));
        type(follow(), R.id.verificationInput, LocalServerRule.lastCode("+1" + number));
        d = AppDriver.back();
        assertTrue(texts(d).contains("+1 " + number));
        assertEquals(number, user().get("phone").getAsString());
        return d;
    }

    @Test
    public void phonesAndEmailsChangeWithTheirCodes() throws Exception {
        LocalServerRule.host("issue-card", "{\"email\":\"cy@example.com\",\"template-id\":\"2003\","
                + "\"fields\":{\"primary-1\":\"Cy Moss\",\"sec-1\":\"03/14/1990\"}}");
        Activity d = AppDriver.signIn("cy@example.com");
        click(d, R.id.menu_settings);
        click(d, "My account");

        click(d, R.id.table_layout_edit_phone);
        assertTrue(texts(d).contains(d.getString(R.string.add_phone_number)));
        type(d, R.id.verificationInput, "5551234567");
        click(d, R.id.submit_button);
        type(follow(), R.id.verificationInput, LocalServerRule.lastCode("+15551234567"));
        d = AppDriver.back();
        assertTrue(texts(d).contains("+1 5551234567"));
        assertEquals("5551234567", user().get("phone").getAsString());

        d = changePhone(d, "5559876543");

        click(d, R.id.table_layout_edit_email);
        click(d, d.getString(R.string.add_another_email));
        type(d, R.id.edit_email_input, "cy.alt@example.com");
        click(d, R.id.submit_button);
        Activity code = follow();
        String mailed = LocalServerRule.lastCode("cy.alt@example.com");
        type(code, R.id.verificationInput, mailed.equals("000000") ? "111111" : "000000");
        assertTrue(texts(code).contains("The verification code is not correct"));
        type(code, R.id.verificationInput, mailed);
        d = AppDriver.back();
        assertTrue(texts(d).contains("cy.alt@example.com"));
        assertEquals("cy.alt@example.com", user().getAsJsonArray("alternate-emails").get(0).getAsString());

        click(d, "cy@example.com (Primary)");
        type(d, R.id.edit_email_nput, "cy.new@example.com");
        click(d, R.id.submit_button);
        type(d, R.id.edit_old_email_verify_code, LocalServerRule.lastCode("cy@example.com"));
        type(d, R.id.edit_new_email_verify_code, LocalServerRule.lastCode("cy.new@example.com"));
        click(d, R.id.verify_button);
        assertTrue(texts(d).contains("cy.new@example.com (Primary)"));
        assertEquals("cy.new@example.com", user().get("email").getAsString());

        // Again, the new address's code by the link mailed with it: the change's code screen opens holding it.
        click(d, "cy.new@example.com (Primary)");
        type(d, R.id.edit_email_nput, "cy.next@example.com");
        click(d, R.id.submit_button);
        String linked = LocalServerRule.lastCode("cy.next@example.com");
        Activity v = AppDriver.open("id123://otp123?action=update-credential&new-email=cy.next@example.com&otp=" + linked);
        assertEquals(linked, ((EditText) find(v, R.id.edit_new_email_verify_code)).getText().toString());
        type(v, R.id.edit_old_email_verify_code, LocalServerRule.lastCode("cy.new@example.com"));
        click(v, R.id.verify_button);
        assertTrue(texts(v).containsAll(List.of(v.getString(R.string.my_account), "cy.next@example.com")));
        assertEquals("cy.next@example.com", user().get("email").getAsString());
    }

    @Test
    public void aPhoneFromTheServerIsChangedWithItsCode() throws Exception {
        // The other device's part: the user signs in there with the mailed code and adds a phone with the texted one.
        String auth = api("check-user", "{\"identifier\":\"di@example.com\"}").getAsJsonObject("data").get("auth-token").getAsString();
        api("authenticate-user", "{\"auth-token\":\"" + auth + "\"}");
        JsonObject tablet = api("verify-user", "{\"auth-token\":\"" + auth + "\",\"code\":\"" + LocalServerRule.lastCode("di@example.com") + "\",\"device-id\":\"tablet-2\"}");
        auth = api("authenticate", "{\"user-token\":\"" + tablet.get("user-token").getAsString() + "\",\"device-token\":\""
                + tablet.get("device-token").getAsString() + "\",\"action\":\"add-credential\",\"value\":\"+15550102030\"}").get("auth-token").getAsString();
        api("verify-user", "{\"auth-token\":\"" + auth + "\",\"code\":\"" + LocalServerRule.lastCode("+15550102030") + "\"}");

        Activity d = AppDriver.signIn("di@example.com");
        click(d, R.id.menu_settings);
        click(d, "My account");
        assertTrue(texts(d).contains("+1 5550102030"));
        changePhone(d, "5559870001");
    }
}
