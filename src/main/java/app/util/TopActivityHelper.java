package app.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/** Names the activity on top of this app's current task. */
public class TopActivityHelper {

    /** The top activity's class name, or "" when the app has no task. */
    public static String getTopActivityClassName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am == null ? null : am.getAppTasks();
        if (tasks == null || tasks.isEmpty()) {
            return "";
        }
        ComponentName top = tasks.get(0).getTaskInfo().topActivity;
        return top == null ? "" : top.getClassName();
    }
}
