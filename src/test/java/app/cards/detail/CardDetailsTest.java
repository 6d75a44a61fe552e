package app.cards.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.MediaScreenActivity;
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
 * Job 9, a card's details: signed in with two cards, the user finds both in My cards, edits a field of one (the
 * server stores it, the dashboard shows it), unlinks that card with the mailed code (one card stays), and opens the
 * other's card information and its media.
 */
@RunWith(RobolectricTestRunner.class)
public class CardDetailsTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    private static void openMyCards(Activity dashboard) {
        AppDriver.click(dashboard, R.id.menu_settings);
        AppDriver.click(dashboard, "My cards");
    }

    @Test
    public void detailsUpdateUnlinkAndMedia() throws Exception {
        // The organisations' part: each issues a card to the user at the server.
        LocalServerRule.host("issue-card", "{\"email\":\"lee@example.com\",\"template-id\":\"2001\","
                + "\"fields\":{\"primary-1\":\"Lee Park\",\"sec-1\":\"S-4711\",\"thumb\":\"\"}}");
        LocalServerRule.host("issue-card", "{\"email\":\"lee@example.com\",\"template-id\":\"2004\","
                + "\"fields\":{\"primary-1\":\"Lee Park\",\"sec-1\":\"1 Lake Road\"}}");
        Activity d = AppDriver.signIn("lee@example.com");
        AppDriver.idleUntil("both cards", () -> AppDriver.texts(d).containsAll(List.of("Student ID", "Library card")));

        openMyCards(d);
        assertTrue(AppDriver.texts(d).containsAll(List.of("Northfield University", "Student ID", "Lakeside Library", "Library card")));

        // Update: the card's details, Edit card, a new address, Next, Save.
        AppDriver.click(d, "Library card");
        assertTrue(AppDriver.texts(d).containsAll(List.of("Lakeside Library", "Library card", "Edit card", "Delete card")));
        AppDriver.click(d, R.id.edit_button);
        ViewGroup fields = AppDriver.find(d, R.id.card_detail_list_view);
        for (int i = 0; i < fields.getChildCount(); i++) {
            View row = fields.getChildAt(i);
            if ("Address*".contentEquals(((TextView) row.findViewById(R.id.edit_text_header)).getText())) {
                ((EditText) row.findViewById(R.id.edit_text_input)).setText("2 Harbour Street");
            }
        }
        AppDriver.click(d, R.id.next_menu_item);
        AppDriver.click(d, R.id.save_menu_item);
        // Back on the cards, they are synced again: the address shown is the one the server stored.
        AppDriver.idleUntil("the new address", () -> AppDriver.texts(d).contains("2 Harbour Street"));
        assertFalse(AppDriver.texts(d).contains("1 Lake Road"));

        // Unlink: Delete card, Yes, and the code mailed for it (a wrong one is refused).
        openMyCards(d);
        AppDriver.click(d, "Library card");
        AppDriver.click(d, R.id.delete_button);
        AppDriver.click(d, d.getString(R.string.yes_continue));
        Activity code = AppDriver.follow();
        assertEquals(EmailVerifyCodeActivity.class, code.getClass());
        AppDriver.type(code, R.id.verificationInput, "000000");
        assertTrue(AppDriver.texts(code).contains("The verification code is not correct"));
        AppDriver.type(code, R.id.verificationInput, LocalServerRule.lastCode("lee@example.com"));
        assertTrue(code.isFinishing());
        AppDriver.back();
        d.onBackPressed();
        AppDriver.idle();
        List<String> myCards = AppDriver.texts(d);
        assertTrue(myCards.contains("Student ID"));
        assertFalse(myCards.contains("Library card"));

        // The other card's information: organisation, name, fields; then its two media items.
        d.onBackPressed();
        d.onBackPressed();
        AppDriver.idle();
        ViewPager pager = d.findViewById(R.id.view_pager);
        AppDriver.idleUntil("one card on the dashboard", () -> pager.getAdapter().getCount() == 1);
        AppDriver.click(d, R.id.fab_card_info);
        assertTrue(AppDriver.texts(d).containsAll(List.of("Card information", "Northfield University", "STUDENT ID",
                "Name", "Lee Park", "Student number", "S-4711")));
        ViewGroup media = AppDriver.find(d, R.id.recycle_media);
        media.getChildAt(0).findViewById(R.id.image_view).performClick();
        Activity viewer = AppDriver.follow();
        assertEquals(MediaScreenActivity.class, viewer.getClass());
        assertTrue(AppDriver.texts(viewer).contains("Campus map"));
        ViewPager2 pages = viewer.findViewById(R.id.viewPager);
        assertEquals(2, pages.getAdapter().getItemCount());
        pages.setCurrentItem(1, false);
        AppDriver.idle();
        assertTrue(AppDriver.texts(viewer).contains("Library rules"));
    }
}
