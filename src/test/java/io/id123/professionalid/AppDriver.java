package io.id123.professionalid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import app.prefs.SecurePreferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import localserver.LocalServerRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test driver shared by the job tests: starts the app from its launcher and works its screens as a
 * user would (tap, type, read), doing the device's part (lifecycle of the screens left behind) and
 * letting the main looper run while the local server answers. Needs the LocalServerRule and
 * FakeAndroidKeyStore.install() in the test class.
 */
public final class AppDriver {
    /** The screens of the task, oldest first; the last one is resumed, the others stopped. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    private AppDriver() {}

    /** Closes the screens left from before (as a restart does), launches the LAUNCHER activity and returns the screen its splash routes to. */
    public static Activity launch() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = screens.get(i);
            if (i == screens.size() - 1) c.pause().stop();
            c.destroy();
        }
        screens.clear();
        shadowOf((Application) ApplicationProvider.getApplicationContext()).clearNextStartedActivities();
        // the device's part: the manifest's content providers exist from the app's start (Picasso's gives it its context)
        Robolectric.setupContentProvider(PicassoProvider.class, "io.id123.professionalid.com.squareup.picasso");
        Context ctx = ApplicationProvider.getApplicationContext();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        String name = ctx.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        start(main.setClassName(ctx, name));
        return follow();
    }

    /** Another app opens the link: the system starts the activity that the manifest gives it to; returns the screen that one leads to. */
    public static Activity open(String link) {
        Context ctx = ApplicationProvider.getApplicationContext();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(ctx.getPackageName());
        String target = ctx.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        ctx.startActivity(view.setClassName(ctx, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        follow();
        return follow();
    }

    /** Runs the main looper in short steps with small sleeps until no request to the local server is in flight. */
    public static void idle() {
        int quiet = 0;
        for (long end = System.currentTimeMillis() + 20_000; quiet < 5 && System.currentTimeMillis() < end; ) {
            step();
            quiet = requestInFlight() ? 0 : quiet + 1;
        }
    }

    /** Runs the main looper (and its clock) in short steps until the condition holds; fails after 20 s. */
    public static void idleUntil(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); step()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Waits for the next activity the app starts, resumes it, and pauses/stops (destroys, if finished or cleared) the screens left behind. */
    public static Activity follow() {
        Application app = ApplicationProvider.getApplicationContext();
        Intent[] next = new Intent[1];
        idleUntil("a started activity", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        ActivityController<? extends Activity> left = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (left != null) left.pause();
        Activity a = start(next[0]);
        boolean clearTask = (next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
            if (c == left) c.stop();
            if (c.get() != a && (c.get().isFinishing() || clearTask)) {
                c.destroy();
                screens.remove(c);
            }
        }
        idle();
        return a;
    }

    /**
     * The top screen, started for a result, finishes (the main looper runs until it does): as the system does, destroys it, restarts the screen
     * below, hands it the result and resumes it; returns that screen.
     */
    public static Activity back() {
        Activity finishing = screens.get(screens.size() - 1).get();
        idleUntil("the top screen to finish", finishing::isFinishing);
        ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
        top.pause().stop().destroy();
        ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
        Activity done = top.get();
        below.restart();
        shadowOf(below.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        below.resume();
        idle();
        return below.get();
    }

    /** The device turns: the system recreates the top screen (its fragments restored from saved state); returns the new one. */
    public static Activity turn() {
        ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
        top.recreate();
        idle();
        return top.get();
    }

    /** The visible view whose text is exactly this, the topmost (a shown dialog, then the screen); fails if none. */
    public static View find(Activity a, String text) {
        return find(a, "\"" + text + "\"", v -> v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim()));
    }

    /** The visible view with this id, the topmost (a shown dialog, then the screen); fails if none. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity a, int id) {
        return (T) find(a, a.getResources().getResourceEntryName(id), v -> v.getId() == id);
    }

    /** Taps the visible view with this text (or its clickable parent, as a finger would) and idles. */
    public static void click(Activity a, String text) {
        tap(find(a, text));
    }

    /** Taps the visible view with this id and idles. */
    public static void click(Activity a, int id) {
        find(a, id).performClick();
        idle();
    }

    /** Types the text into the visible field with this id (replacing what it held) and idles. */
    public static void type(Activity a, int id, String text) {
        EditText field = find(a, id);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /** The visible texts of the screen and of the dialogs shown over it. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (View root : roots(a)) out.addAll(ScreenCapture.visibleTexts(root));
        return out;
    }

    /**
     * Signs in from the launcher through the real screens: welcome "Log in", the e-mail, Next, the first region
     * offered, the code the server mailed; returns the DashboardNativeActivity that is started.
     */
    public static Activity signIn(String email) throws IOException {
        Activity a = launch();
        click(a, a.getString(R.string.log_in));
        a = follow();
        type(a, R.id.verificationInput, email);
        click(a, R.id.login_button);
        ViewGroup regions = find(a, R.id.recycler_view);
        idleUntil("the region list", () -> regions.getChildCount() > 0);
        tap(regions.getChildAt(0).findViewById(R.id.tv_card_name));
        a = follow();
        type(a, R.id.verificationInput, LocalServerRule.lastCode(email));
        return follow();
    }

    /** What the server holds for the signed-in user: its answer to v02/&lt;name&gt; asked with the app's stored tokens. */
    public static JsonObject atServer(String name, String action) throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        JsonObject req = new JsonObject();
        req.addProperty("user-token", new SecurePreferences().getString2(ctx, "USER_TOKEN"));
        req.addProperty("device-token", new SecurePreferences().getString2(ctx, "DEVICE_TOKEN"));
        req.addProperty("action", action);
        return JsonParser.parseString(LocalServerRule.api(name, req.toString())).getAsJsonObject();
    }

    /** A row of a list that takes no click itself is tapped as the list's item, as a finger on it is. */
    private static void tap(View v) {
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (!v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        idle();
    }

    private static Activity start(Intent intent) {
        if (intent.getComponent() == null) { // an implicit intent goes to the activity whose filter takes it, as the system resolves it
            android.content.pm.ActivityInfo info = ApplicationProvider.getApplicationContext().getPackageManager().resolveActivity(intent, 0).activityInfo;
            intent.setClassName(info.packageName, info.name);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            screens.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** OkHttp names the thread that runs a call after its URL while the call is in flight. */
    private static boolean requestInFlight() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("OkHttp http")) return true;
        }
        return false;
    }

    private static List<View> roots(Activity a) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context owner = dialogs.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (owner == a && dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(a.getWindow().getDecorView());
        return roots;
    }

    private static View find(Activity a, String what, Predicate<View> match) {
        for (View root : roots(a)) {
            View v = findTop(root, match);
            if (v != null) return v;
        }
        throw new AssertionError("no visible " + what + " in " + texts(a));
    }

    private static View findTop(View v, Predicate<View> match) {
        if (!v.isShown()) return null;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) { // the last drawn is on top
                View found = findTop(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return match.test(v) ? v : null;
    }
}
