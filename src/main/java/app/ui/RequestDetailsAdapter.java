/*
 * Renders a map of requested field names to values as key/value rows. The constructor flattens the
 * map once into parallel keys and values lists in the map's iteration order. onBindViewHolder then
 * styles each row by key prefix: plain keys show their value, and profile keys on an allow-list
 * show an unescaped value. Card keys and other profile keys appear in the contrast red with "N/A".
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import io.id123.professionalid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import app.util.FieldCodec;

import org.apache.commons.text.StringEscapeUtils;

public class RequestDetailsAdapter extends RecyclerView.Adapter<RequestDetailsAdapter.RequestDetailViewHolder> {

    private final Context context;
    private final Map<String, Object> data;
    /**
     * keys and values share indices: entry i of each comes from the same map entry.
     */
    private final ArrayList<String> keys = new ArrayList<>();
    private final ArrayList<String> values = new ArrayList<>();
    /**
     * Profile keys whose values are displayed; any other key containing "profile." is shown as
     * N/A.
     */
    private final String[] profileKeys = {
            "profile.full_name", "profile.first_name", "profile.last_name",
            "profile.street", "profile.city", "profile.state",
            "profile.country", "profile.zip"
    };

    public RequestDetailsAdapter(Context context, Map<String, Object> data) {
        this.context = context;
        this.data = data;
        populateLists(data);
    }

    private void populateLists(Map<String, Object> map) {
        for (Object key : map.keySet()) {
            keys.add(key.toString());
            String rawValue = new Gson().toJson(map.get(key.toString()));
            values.add(rawValue.replace("\"", ""));
        }
    }

    @Override
    public int getItemCount() {
        // Uses the map's size, which matches the lists only while the map is not changed after
        // construction.
        return data.size();
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RequestDetailViewHolder holder, int position) {
        if (position == 0) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        // Colors go back to the defaults captured at inflation because a recycled holder may still
        // carry the red from a card or unlisted profile row.
        holder.keyText.setTextColor(holder.defaultKeyColors);
        holder.valueText.setTextColor(holder.defaultValueColors);

        String key = keys.get(position);
        // A "card." anywhere in the key selects this branch, and it is checked before "profile.".
        if (key.contains("card.")) {
            holder.keyText.setTextColor(context.getResources().getColor(R.color.ada_red_color_contrast_4_5));
            holder.keyText.setText(key.replace("card.", "") + ":");
            holder.valueText.setTextColor(context.getResources().getColor(R.color.ada_red_color_contrast_4_5));
            holder.valueText.setText("N/A");
        } else if (key.contains("profile.")) {
            if (Arrays.asList(profileKeys).contains(keys.get(position))) {
                // For example, "profile.first_name" reaches toTitleCase as "first name:".
                holder.keyText.setText(FieldCodec.toTitleCase(keys.get(position).replace("profile.", "").replace("_", " ") + ":"));
                holder.valueText.setText(StringEscapeUtils.unescapeJava(values.get(position)));
            } else {
                holder.keyText.setTextColor(context.getResources().getColor(R.color.ada_red_color_contrast_4_5));
                holder.keyText.setText(key.replace("profile.", "") + ":");
                holder.valueText.setTextColor(context.getResources().getColor(R.color.ada_red_color_contrast_4_5));
                holder.valueText.setText("N/A");
            }
        } else {
            // For example, "request_id" reaches toTitleCase as "request id:"; the value is shown
            // unchanged.
            holder.keyText.setText(FieldCodec.toTitleCase(keys.get(position).replace("_", " ") + ":"));
            holder.valueText.setText(values.get(position));
        }
    }

    @Override
    public RequestDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_request_details, parent, false);
        return new RequestDetailViewHolder(view);
    }

    static class RequestDetailViewHolder extends RecyclerView.ViewHolder {
        final TextView keyText;
        final TextView valueText;
        final View divider;
        final ColorStateList defaultKeyColors;
        final ColorStateList defaultValueColors;

        RequestDetailViewHolder(View itemView) {
            super(itemView);
            keyText = itemView.findViewById(R.id.text_key_of_request_details);
            valueText = itemView.findViewById(R.id.text_value_of_request_details);
            divider = itemView.findViewById(R.id.viewLine);
            defaultKeyColors = keyText.getTextColors();
            defaultValueColors = valueText.getTextColors();
        }
    }
}
