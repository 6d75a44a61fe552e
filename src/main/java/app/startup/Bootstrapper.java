package app.startup;

import android.content.Context;

import timber.log.Timber;

/** Last start-up step: gives the app's logger (logging.Logger, over Timber) somewhere to write. */
public class Bootstrapper {

    public static void initialize(Context context) {
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }
}
