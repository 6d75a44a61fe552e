package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.id123.professionalid.R;

/**
 * Asks which e-mail address to sign in with for another region: the message, the address, and the
 * buttons change e-mail (R.id.btn_change_email), continue (R.id.btn_continue) and cancel
 * (R.id.btn_cancel). A button closes the dialog and is handed to the listener.
 */
public class EmailActionDialog {
    private final AlertDialog dialog;

    public EmailActionDialog(Activity activity, String message, String email, View.OnClickListener listener) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = AppUtils.dpToPxRounded(activity, 20);
        layout.setPadding(pad, pad, pad, pad);
        TextView messageView = new TextView(activity);
        messageView.setText(message);
        layout.addView(messageView);
        TextView emailView = new TextView(activity);
        emailView.setText(email);
        layout.addView(emailView);
        dialog = new AlertDialog.Builder(activity).setView(layout).create();
        int[] ids = {R.id.btn_change_email, R.id.btn_continue, R.id.btn_cancel};
        int[] texts = {R.string.change_email_address, R.string.continue_text, R.string.cancel};
        for (int i = 0; i < ids.length; i++) {
            Button button = new Button(activity);
            button.setId(ids[i]);
            button.setText(texts[i]);
            button.setOnClickListener(view -> {
                dialog.dismiss();
                listener.onClick(view);
            });
            layout.addView(button);
        }
    }

    public void show() {
        dialog.show();
    }
}
