package app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

import logging.Logger;

/** The app's modal "please wait" spinner, shown while a server call runs. */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /** A spinner dialog, not yet shown; null when the context can't host one. */
    public static LoadingDialog create(Context context) {
        try {
            LoadingDialog dialog = new LoadingDialog(context);
            dialog.setContentView(new ProgressBar(context));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            return dialog;
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /** The spinner dialog, shown. */
    public static LoadingDialog show(Context context) {
        LoadingDialog dialog = create(context);
        if (dialog != null) {
            dialog.show();
        }
        return dialog;
    }
}
