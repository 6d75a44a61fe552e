package app.login.region;

import static io.id123.professionalid.AppDriver.click;
import static io.id123.professionalid.AppDriver.find;
import static io.id123.professionalid.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
 * Job 5, switch region: signed in in the United States (ann@example.com), the user logs in to Europe
 * with the account there (bob@example.org) from Settings, Account regions, Can't find your region;
 * the screen names both regions, and each switch signs in to that region's account.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionSwitchTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    private static void switchTo(Activity a, String region, String email) throws Exception {
        click(a, region);
        click(a, a.getString(R.string.yes_continue));
        assertEquals(email, AppDriver.atServer("sync-user-data", "").getAsJsonObject("user").get("email").getAsString());
    }

    @Test
    public void accountRegionsNameBothRegionsAndSwitchBetweenThem() throws Exception {
        Activity d = AppDriver.signIn("ann@example.com");
        click(d, R.id.menu_settings);
        click(d, d.getString(R.string.account_regions));
        click(d, R.id.tv_cant_find_region);
        click(d, R.id.layout_region);
        click(d, "Europe");
        type(d, R.id.verificationInput, "bob@example.org");
        click(d, R.id.login_button);
        type(AppDriver.follow(), R.id.verificationInput, LocalServerRule.lastCode("bob@example.org"));
        d = AppDriver.back();
        for (String name : new String[] {"United States", "Europe"}) assertTrue(name, find(d, name).getWidth() > 0);

        switchTo(d, "United States", "ann@example.com");
        switchTo(d, "Europe", "bob@example.org");
    }
}
