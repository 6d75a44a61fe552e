package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import androidx.viewpager.widget.ViewPager;
import com.google.firebase.messaging.FirebaseMessaging;
import io.id123.professionalid.AppDriver;
import io.id123.professionalid.FakeAndroidKeyStore;
import io.id123.professionalid.R;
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
 * the device for push, counts the unread messages and opens Settings from its toolbar.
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
}
