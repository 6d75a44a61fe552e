package app.security;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

/** Keeps a dialog's window out of screenshots and the recent-apps preview (FLAG_SECURE). */
public final class WindowSecurity {

    private WindowSecurity() {
    }

    public static void secure(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
