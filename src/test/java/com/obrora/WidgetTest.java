package com.obrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import io.id123.professionalid.AppDriver;
import io.id123.professionalid.FakeAndroidKeyStore;
import io.id123.professionalid.R;
import java.util.List;
import localserver.LocalServerRule;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Job 17, the home-screen card widget: placed on the home screen, it offers the app while no card is chosen; set
 * in Settings to one of the user's cards, it shows that card's organisation, name and holder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ProviderUpdates.class)
public class WidgetTest {
    @ClassRule public static final LocalServerRule server = new LocalServerRule();

    /** The system's part that Robolectric lacks: views sent to a provider reach each widget placed from it. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @BeforeClass
    public static void keyStore() {
        FakeAndroidKeyStore.install();
    }

    /** The system runs the widgets' service: the intent the app or its alarm started it with. */
    private static void runService(Intent intent) {
        Robolectric.buildService(WidgetsService.class, intent).create().startCommand(0, 1);
        AppDriver.idle();
    }

    /** Whether the view and every view around it in the widget are visible. */
    private static boolean shown(View v) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    private static String text(View widget, int id) {
        return String.valueOf(((TextView) widget.findViewById(id)).getText());
    }

    @Test
    public void placedWidgetShowsTheChosenCard() throws Exception {
        // The organisations' part: each issues a card to the user at the server.
        LocalServerRule.host("issue-card", "{\"email\":\"kim@example.com\",\"template-id\":\"2001\","
                + "\"fields\":{\"primary-1\":\"Kim Lo\",\"sec-1\":\"S-4711\",\"thumb\":\"\"}}");
        LocalServerRule.host("issue-card", "{\"email\":\"kim@example.com\",\"template-id\":\"2004\","
                + "\"fields\":{\"primary-1\":\"Kim Lo\",\"sec-1\":\"1 Lake Road\"}}");

        // The launcher places the widget: a new widget id bound to the provider (its XML names no configure
        // activity), then the system's update broadcast; the provider schedules the widgets' service.
        Application app = ApplicationProvider.getApplicationContext();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        ComponentName provider = new ComponentName(app, WidgetIdCardProvider.class);
        int id = 1;
        shadowOf(widgets).bindAppWidgetId(id, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        AppDriver.idle();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        runService(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        // Signed out, it offers the app.
        View widget = shadowOf(widgets).getViewFor(id);
        assertTrue(shown(widget.findViewById(R.id.add_card_button)));
        assertEquals("", text(widget, R.id.text_card_name));

        Activity d = AppDriver.signIn("kim@example.com");
        AppDriver.idleUntil("both cards", () -> AppDriver.texts(d).containsAll(List.of("Student ID", "Library card")));
        AppDriver.click(d, R.id.menu_settings);
        AppDriver.click(d, R.id.id_card_table);
        String[][] cards = {{"Library card", "Lakeside Library", "Address", "1 Lake Road"},
                {"Student ID", "Northfield University", "Student number", "S-4711"}};
        for (String[] card : cards) {
            AppDriver.click(d, card[0]);
            runService(shadowOf(app).getNextStartedService());
            widget = shadowOf(widgets).getViewFor(id);
            assertEquals(card[1], text(widget, R.id.text_institute_name));
            assertEquals(card[0], text(widget, R.id.text_card_name));
            assertEquals("Kim Lo", text(widget, R.id.text_name));
            assertEquals(card[2], text(widget, R.id.sec_id_label));
            assertEquals(card[3], text(widget, R.id.sec_id_value));
            assertTrue(shown(widget.findViewById(R.id.text_name)));
            assertEquals(View.GONE, widget.findViewById(R.id.add_card_button).getVisibility());
        }
    }
}
