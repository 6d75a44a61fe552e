/*
 * Lists the app's locales as selectable rows and restarts into the dashboard when the user picks a
 * different one. The row label comes from the locale_names resource array and the value passed to
 * LanguageHelper from locale_values at the same index, so the two arrays must line up.
 * onBindViewHolder marks the row whose value matches LanguageHelper.getLanguage, and a tap runs
 * onLanguageSelected.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import io.id123.professionalid.R;

import app.prefs.SecurePreferences;
import app.settings.LanguageFragment;
import app.util.AppState;
import app.util.LanguageHelper;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

    private final Context context;
    private final String[] localeNames;
    private final String[] localeValues;
    private final SecurePreferences preferences;
    private boolean changed = false;
    private int selectedPosition = 0;

    /**
     * Failures in preference setup are swallowed, so construction still succeeds when
     * initPreferences throws.
     */
    public LanguageAdapter(Context context) {
        this.context = context;
        preferences = new SecurePreferences();
        try {
            preferences.initPreferences(context);
        } catch (Exception e) {
        }
        localeNames = context.getResources().getStringArray(R.array.locale_names);
        localeValues = context.getResources().getStringArray(R.array.locale_values);
    }

    /**
     * Picking the language that LanguageFragment already reports does nothing. Otherwise it sets
     * AppState.updateChecked, stores the new language, finishes the hosting screen and starts the
     * dashboard with CLEAR_TOP so the UI is rebuilt in the new locale. The context must be an
     * Activity or the cast throws ClassCastException.
     */
    private void onLanguageSelected(int position, View view) {
        if (LanguageFragment.Companion.getCurrentLanguage().equals(localeValues[position])) {
            return;
        }
        AppState.updateChecked = true;
        LanguageHelper.setLanguage(context, localeValues[position]);
        ((Activity) context).finish();
        Intent intent = new Intent(context, DashboardNativeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // The count comes from the names array; if the values array were shorter, bind or tap
        // would throw on the missing index.
        return localeNames.length;
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {
        holder.container.setContentDescription(localeNames[position]);
        holder.nameText.setText(localeNames[position]);

        holder.container.setOnClickListener(view -> onLanguageSelected(position, view));

        boolean isSelected = LanguageHelper.getLanguage(context).equals(localeValues[position]);
        // INVISIBLE rather than GONE keeps the icon's space, so the names stay aligned across
        // rows.
        holder.checkIcon.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_language, parent, false);
        return new LanguageViewHolder(view);
    }

    static class LanguageViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout container;
        final TextView nameText;
        final ImageView checkIcon;

        LanguageViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.linear_card_name);
            nameText = itemView.findViewById(R.id.card_name);
            checkIcon = itemView.findViewById(R.id.icon_right);
        }
    }
}
