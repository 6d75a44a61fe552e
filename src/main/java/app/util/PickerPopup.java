package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.SelectPickerAdapter;
import io.id123.professionalid.R;

/**
 * A list of choices (icon and label rows) that slides up from the bottom of the screen; a tap on a
 * row goes to the listener, which dismisses the popup.
 */
public class PickerPopup extends Dialog {

    private ListView listView;

    public PickerPopup(Activity activity, SelectPickerAdapter adapter, AdapterView.OnItemClickListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
        setContentView(listView);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.DialogStyle);
        }
    }

    /** Lets go of the rows and the listener once the popup is done with. */
    public void cleanup() {
        if (listView != null) {
            listView.setOnItemClickListener(null);
            listView.setAdapter(null);
            listView = null;
        }
    }
}
