/*
 * Backs a picker list of icon-and-text options and inflates a fresh row for each position. The
 * same list is handed to ArrayAdapter and kept in items, and getItem and getCount read that
 * reference directly.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.id123.professionalid.R;

import java.util.ArrayList;

import app.util.IconTextItem;

public class SelectPickerAdapter extends ArrayAdapter<IconTextItem> {
    private ArrayList<IconTextItem> items;

    public SelectPickerAdapter(Context context, ArrayList<IconTextItem> items) {
        super(context, 0, items);
        this.items = items;
    }

    @Override
    public IconTextItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // convertView is never reused, so each call builds a new row.
        View view = inflater.inflate(R.layout.item_select_picker, null);
        // Any failure while filling the row is swallowed, and the inflated row is still returned.
        try {
            ImageView icon = view.findViewById(R.id.icon);
            TextView name = view.findViewById(R.id.name);
            RelativeLayout root = view.findViewById(R.id.root_layout);

            icon.setImageDrawable(items.get(position).icon);
            name.setText(items.get(position).text);

            // The row whose text matches the remove-profile-photo string, ignoring case, is drawn
            // in dark pink.
            if (name.getText().toString().
                    equalsIgnoreCase(view.getResources().getString(R.string.remove_profile_photo))) {
                name.setTextColor(view.getResources().getColor(R.color.dark_pink));
            }

            // TalkBack reads the option text followed by the button string.
            root.setContentDescription(items.get(position).text + getContext().
                    getString(R.string.button));

        } catch (Exception ignored) {
        }
        return view;
    }
}
