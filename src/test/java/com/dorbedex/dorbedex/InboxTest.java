package com.dorbedex.dorbedex;

import static io.id123.professionalid.AppDriver.click;
import static io.id123.professionalid.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import com.google.gson.JsonArray;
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
 * Job 11, the inbox: a signed-in user opens Messages from Settings, reads one message (marked read
 * at the server, its detail opens) and archives the other with a long press and its confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    @Test
    public void listsReadsAndArchivesMessages() throws Exception {
        // The host's part: the club issues a card (its "New card" message) and sends a message.
        LocalServerRule.host("issue-card", "{\"email\":\"iris@example.com\",\"template-id\":\"2003\","
                + "\"fields\":{\"primary-1\":\"Iris Vale\",\"sec-1\":\"03/14/1990\"}}");
        Activity d = AppDriver.signIn("iris@example.com");
        LocalServerRule.host("message", "{\"email\":\"iris@example.com\",\"title\":\"Gym hours\",\"message\":\"Open till ten\"}");

        click(d, R.id.menu_settings);
        click(d, "Messages");
        assertTrue(texts(d).containsAll(List.of("Messages inbox", "Gym hours", "Open till ten", "New card")));

        click(d, "Gym hours");
        assertTrue(texts(d).containsAll(List.of("Gym hours", "Open till ten", "Archive")));
        assertFalse(texts(d).contains("New card"));
        d.onBackPressed();
        AppDriver.idle();

        View row = AppDriver.find(d, "New card"); // a long press on the message's row
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        click(d, d.getString(R.string.yes_continue));
        assertFalse(texts(d).contains("New card"));
        assertTrue(texts(d).contains("Gym hours"));

        JsonArray inbox = AppDriver.atServer("fetch-detail", "").getAsJsonArray("data");
        assertEquals(1, inbox.size());
        assertEquals("Gym hours", ((JsonObject) inbox.get(0)).get("title").getAsString());
        assertEquals("true", ((JsonObject) inbox.get(0)).get("read").getAsString());
        JsonArray archived = AppDriver.atServer("fetch-detail", "archive").getAsJsonArray("data");
        assertEquals("New card", ((JsonObject) archived.get(0)).get("title").getAsString());
    }
}
