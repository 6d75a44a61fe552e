/*
 * Shows a country list for picking a country, grouped under sticky section headers taken from the
 * first character of each country's section name. getView fills each row with the country's name,
 * code, dial code and a flag loaded from app assets. Tapping a row, or its ripple overlay, passes
 * the country's code, dial code, detail and name back to the hosting activity through
 * AppUtils.finishWithList. getPositionForLetter lets a letter index jump to a section.
 * setCountries swaps the backing list and redraws it.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import country.Country;

import com.utilities.RobotoRippleTextView;

import io.id123.professionalid.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import logging.Logger;
import app.util.AppUtils;

public class CountryAdapter extends BaseAdapter implements se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private ArrayList<Country> countries;
    private final Activity activity;
    /**
     * Holds the strings returned on a tap, in the order code, dial code, detail, name, all under
     * the key KEY_ARRAY_DATA.
     */
    private  final ArrayList<String> keys = new ArrayList<>();

    private class CountryViewHolder {
       TextView countryName, countryCode, dialCodeView;
       ImageView flagView;
       ConstraintLayout rowContainer;
       RobotoRippleTextView rippleOverlay;
    }

    static class SectionHeaderHolder {
        TextView headText;
        SectionHeaderHolder(View view) {
            headText = view.findViewById(R.id.headText);
        }
    }

    /**
     * The context must be an Activity, because the same object is cast and kept to finish the
     * screen with the chosen country.
     */
    public CountryAdapter(Context context, ArrayList<Country> countries) {
        this.context = context;
        this.countries = countries;
        this.inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity= (Activity) context;
    }

    /**
     * Opens the asset flags/<key>.png, for example flags/US.png for the key US. If the asset
     * cannot be opened, the IOException is logged and null is returned, so the row's flag image is
     * cleared.
     */
    private Drawable loadFlag(Context context, String key) {
        final AssetManager am = context.getAssets();
        Drawable drawable = null;
        try (InputStream is = am.open("flags/" + key + ".png")) {
            drawable = Drawable.createFromStream(is, null);
        } catch (IOException e) {
            Logger.logError(e);
        }
        return drawable;
    }

    /**
     * Adds the tapped country's four fields to keys and has AppUtils.finishWithList deliver that
     * list to the activity under KEY_ARRAY_DATA.
     */
    private void onCountryClicked(final int pos, View v) {
        keys.add(countries.get(pos).getCode());
        keys.add(countries.get(pos).getDialCode());
        keys.add(countries.get(pos).getDetail());
        keys.add(countries.get(pos).getName());
        AppUtils.finishWithList(activity, "KEY_ARRAY_DATA", keys);
    }

    /**
     * Adds the same four fields and delivers them the same way as a row tap, so both targets give
     * the same result.
     */
    private void onCountryFlagClicked(final int pos, View v) {
        keys.add(countries.get(pos).getCode());
        keys.add(countries.get(pos).getDialCode());
        keys.add(countries.get(pos).getDetail());
        keys.add(countries.get(pos).getName());
        AppUtils.finishWithList(activity, "KEY_ARRAY_DATA", keys);
    }

    /**
     * Inflates the header layout without a parent, hence the suppression. A recycled header view
     * gets its holder back from the view's tag. The header text is the first character of the
     * section name.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getHeaderView(final int pos,  View convertView, ViewGroup parent) {
        SectionHeaderHolder holder;
        if ( convertView!= null ) {
            holder = (SectionHeaderHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selectcountry_layout, null);
            holder = new SectionHeaderHolder(convertView);
           convertView.setTag(holder);
        }
        String s = "" + countries.get(pos).getSectionName().charAt(0);
        holder.headText.setText(s);
        return convertView;
    }

    /**
     * Uses the first character of the section name as the header id, so consecutive rows whose
     * names start with the same character share one header. For example, "Austria" and "Albania"
     * both give 'A' (65). The character is not upper-cased here.
     */
    @Override
    public long getHeaderId(int pos) {
        return countries.get(pos).getSectionName().charAt(0);
    }


    /**
     * Despite its name, pos is a character code, and the first character of each section name is
     * upper-cased before it is compared. Returns the index of the first match, or -1 if no section
     * starts with that letter, so callers must check for -1 before scrolling.
     */
    public int getPositionForLetter(int pos) {
        for(int i = 0; i< getCount(); i++) {
            if (countries.get(i).getSectionName().toUpperCase().charAt(0) == pos) {
                return i;
            }
        }
       return -1;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        final CountryViewHolder holder;
        final View rowView;
        if (convertView == null) {
            holder = new CountryViewHolder();
            rowView = inflater.inflate(R.layout.list_item_select_country, parent, false);
            holder.rowContainer = rowView.findViewById(R.id.linearLayout);
            holder.rippleOverlay = rowView.findViewById(R.id.tv_ripple_overlay);
            holder.countryName = rowView.findViewById(R.id.country_name);
            holder.flagView = rowView.findViewById(R.id.country_flag);
            holder.countryCode = rowView.findViewById(R.id.country_code);
            holder.dialCodeView = rowView.findViewById(R.id.country_dial_code);
            rowView.setTag(holder);

        } else {
            holder = (CountryViewHolder) convertView.getTag();
            rowView = convertView;
        }
        // The overlay's radius is reset on every bind, recycled rows included.
        holder.rippleOverlay.setRadius(0);

        holder.countryName.setText(countries.get(position).getName());
        holder.countryCode.setText(countries.get(position).getCode());
        holder.dialCodeView.setText(countries.get(position).getDialCode());
        holder.flagView.setImageDrawable(loadFlag(context, countries.get(position).getCode()));
        // Listeners are attached again on every bind with the current position, so a recycled row
        // reports its new country rather than the one it first showed.
        holder.rowContainer.setOnClickListener(v -> onCountryClicked(position, v));
        holder.rippleOverlay.setOnClickListener(v -> onCountryFlagClicked(position, v));

        return rowView;
    }

    /**
     * Replaces the list reference, with no copy made, and calls notifyDataSetChanged so the list
     * view asks for the counts, rows and headers again.
     */
    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
        notifyDataSetChanged();

    }
}
