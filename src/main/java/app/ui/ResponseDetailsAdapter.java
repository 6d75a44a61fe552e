/*
 * Builds the rows of a response-details screen from a request map, and along the way resolves each
 * requested profile and card field against stored user data. The constructor runs populateLists
 * once. That fills parallel keys and values lists for display and two maps of resolved values,
 * then hands the maps and two flags to ResponseDetailsCallback. onBindViewHolder only reformats
 * the stored strings and never reads the database. If populateLists throws, the exception is
 * logged and the callback is not called.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import io.id123.professionalid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import app.card.Card;
import app.card.FormField;
import app.dashboard.db.DashboardDatabase;
import app.prefs.SecurePreferences;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.ProfileUtils;

import callbacks.ResponseDetailsCallback;

import logging.Logger;

import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;

import org.apache.commons.text.StringEscapeUtils;

public class ResponseDetailsAdapter extends RecyclerView.Adapter<ResponseDetailsAdapter.ResponseDetailViewHolder> {

    private final Context context;
    private final ResponseDetailsCallback callback;
    /**
     * Display label per map entry, uppercased with a trailing colon: "callbackUrl" becomes
     * "CALLBACKURL:".
     */
    private final ArrayList<String> keys = new ArrayList<>();
    private final ArrayList<String> values = new ArrayList<>();
    private final String userKey;
    /**
     * Cleared when any requested card field finds no matching label on the user's card.
     */
    private boolean allMatched = true;
    private boolean hasCardField = false;
    /**
     * resolvedValues is keyed by the requested profile field, by the matched card label as stored
     * on the card, or by an unmatched card field name. responseValues is keyed by the requested
     * field string as written in the request.
     */
    private final LinkedHashMap<String, Object> resolvedValues = new LinkedHashMap<>();
    private final LinkedHashMap<String, Object> responseValues = new LinkedHashMap<>();
    private final SecurePreferences preferences;

    public ResponseDetailsAdapter(Context context, String userKey, Map<String, Object> data, ResponseDetailsCallback callback) {
        this.context = context;
        preferences = new SecurePreferences();
        this.userKey = userKey;
        this.callback = callback;
        try {
            populateLists(data, DashboardDatabase.getInstance(context.getApplicationContext()));
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * List-valued entries are split into field names and resolved one by one; other entries are
     * stored with brackets and quotes removed. Each key is added before its value, so an exception
     * escaping mid-entry leaves keys one longer than values.
     */
    private void populateLists(Map<String, Object> map, DashboardDatabase database) {
        ArrayList<String> cardFields = new ArrayList<>();
        ArrayList<String> matchedFieldNames = new ArrayList<>();

        for (Object key : map.keySet()) {
            keys.add(key.toString().toUpperCase() + ":");

            String rawValue = new Gson().toJson(map.get(key.toString()));

            // Gson renders a list as JSON starting with "[". For example,
            // ["profile.first_name","card.Member ID"] unescapes and strips down to the names
            // profile.first_name and card.Member ID.
            if (rawValue.startsWith("[")) {
                String[] requestedFields = StringEscapeUtils.unescapeJava(rawValue).replace("[", "").replace("]", "").replace("\"", "").split(",");
                ArrayList<String> fieldList = new ArrayList<>();

                for (String field : requestedFields) {
                    if (field.contains("profile.")) {
                        String fieldName = field.replace("profile.", "");
                        // Profile fields resolve against the "profile:user" record, with dates
                        // written as "MMMM d, yyyy"; an empty result still goes into both maps.
                        String resolvedProfileValue = ProfileUtils.resolveProfileField("profile:user", fieldName, "MMMM d, yyyy", DashboardDatabase.getInstance(context.getApplicationContext()));

                        if (!resolvedProfileValue.isEmpty()) {
                            fieldList.add(resolvedProfileValue);
                        }
                        resolvedValues.put(field, resolvedProfileValue);
                        responseValues.put(field, resolvedProfileValue);

                    } else if (field.contains("card.")) {
                        cardFields.add(field);
                        hasCardField = true;
                        String fieldValue = "";

                        try {
                            // Loads and parses the card definitions for the region stored under
                            // DEFAULT_REGION for each card field, inside a try so that a failed
                            // lookup loses only this field.
                            JSONArray jsonArray = DashboardDatabase.getInstance(context.getApplicationContext())
                                    .getCardFieldsJson(preferences.getString(context, "DEFAULT_REGION"));
                            ArrayList<Card> cardList = new Gson().fromJson(jsonArray.toString(),
                                    new TypeToken<ArrayList<Card>>() {}.getType());

                            if (userKey != null) {
                                for (int index = 0; index < cardList.size(); index++) {
                                    // Only the card whose key equals userKey, ignoring case, is
                                    // searched; with a null userKey no card field can match.
                                    if (cardList.get(index).getKey().equalsIgnoreCase(userKey) && field.contains("card.")) {
                                        for (int i = 0; i < cardList.get(index).getFields().size(); i++) {
                                            // Both sides are trimmed and lowercased before
                                            // comparing, so "card. Member ID " matches a label
                                            // "member id".
                                            if (((FormField) cardList.get(index).getFields().get(i)).getLabel().trim().toLowerCase().equalsIgnoreCase(field.replace("card.", "").trim().toLowerCase())) {
                                                if (((FormField) cardList.get(index).getFields().get(i)).getValue() != null) {
                                                    // Date and date-and-time fields are formatted as
                                                    // "MMMM d, yyyy"; if formatting throws, the error is
                                                    // logged and fieldValue keeps its earlier value.
                                                    if (((FormField) cardList.get(index).getFields().get(i)).getType().equalsIgnoreCase("date and time") ||
                                                            ((FormField) cardList.get(index).getFields().get(i)).getType().equalsIgnoreCase("date")) {
                                                        try {
                                                            fieldValue = new DateUtils().formatTimestamp(((FormField) cardList.get(index).getFields().get(i)).getValue(), "MMMM d, yyyy");
                                                        } catch (Exception e) {
                                                            Logger.log(e);
                                                        }
                                                    } else {
                                                        fieldValue = ((FormField) cardList.get(index).getFields().get(i)).getValue();
                                                    }
                                                }
                                                // Every matching label is recorded even when its
                                                // value is null, so it counts as matched when
                                                // allMatched is computed.
                                                matchedFieldNames.add(((FormField) cardList.get(index).getFields().get(i)).getLabel().trim().toLowerCase());
                                                fieldList.add(fieldValue);
                                                resolvedValues.put(((FormField) cardList.get(index).getFields().get(i)).getLabel(), fieldValue);
                                                responseValues.put(field, fieldValue);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.log(e);
                        }
                    } else {
                        fieldList.add(field);
                    }
                }
                // Array values keep their brackets here; onBindViewHolder removes them.
                values.add(rawValue.replace("\"", ""));
            } else {
                values.add(rawValue.replace("[", "").replace("]", "").replace("\"", ""));
            }
        }

        // The matched names are appended, so the loop below checks them as well; they are already
        // in matchedFieldNames, so only requested card fields can fail. Example: requesting
        // card.Member ID and card.Expiry when only "member id" matches gives cardFields
        // [card.Member ID, card.Expiry, member id]. "expiry" is missing from the matched names, so
        // resolvedValues maps card.Expiry to "" and allMatched becomes false.
        cardFields.addAll(matchedFieldNames);

        for (int i = 0; i < cardFields.size(); i++) {
            if (!matchedFieldNames.contains(cardFields.get(i).replace("card.", "").trim().toLowerCase())) {
                resolvedValues.put(cardFields.get(i), "");
                allMatched = false;
            }
        }

        // Runs synchronously inside the constructor, before any RecyclerView holds this adapter.
        callback.onCardDataReceived(resolvedValues, responseValues, hasCardField, allMatched);
    }

    @Override
    public int getItemCount() {
        // The minimum covers the case where populateLists stopped after adding a key but before
        // adding its value.
        return Math.min(keys.size(), values.size());
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(ResponseDetailViewHolder holder, int position) {
        // The response format row is hidden by setting both texts to GONE, so every other row must
        // set them back to VISIBLE on recycled holders.
        if (keys.get(position).equalsIgnoreCase("RESPONSEFORMAT:")) {
            holder.keyText.setVisibility(View.GONE);
            holder.valueText.setVisibility(View.GONE);
        } else {
            holder.keyText.setVisibility(View.VISIBLE);
            holder.valueText.setVisibility(View.VISIBLE);
            // "REQUESTED:" is shown as "REQUESTED DATA:".
            if (keys.get(position).contains("REQUESTED:")) {
                holder.keyText.setText(keys.get(position).replace(":", "") + " DATA:");
            } else if (keys.get(position).contains("CALLBACKURL:")) {
                holder.keyText.setText(AppUtils.formatLabel("CALLBACK URL:"));
            } else {
                holder.keyText.setText(AppUtils.formatLabel(keys.get(position)));
            }

            // Field lists drop their prefixes for display: "[profile.first_name,card.Member ID]"
            // shows as "first_name,Member ID". The "card." pass runs only when a card field is
            // present; without one, the split and join give back the same string.
            if (values.get(position).contains("profile.") || values.get(position).contains("card.")) {
                String cleanedValue = values.get(position).replace("profile.", "").replace("[", "").replace("]", "");
                String[] split = cleanedValue.split(",");
                ArrayList<String> formattedFields = new ArrayList<>();

                if (cleanedValue.contains("card.")) {
                    for (String field : split) {
                        formattedFields.add(field.replace("card.", ""));
                    }
                } else {
                    formattedFields.addAll(Arrays.asList(split));
                }

                holder.valueText.setText(StringEscapeUtils.unescapeJava(TextUtils.join(",", formattedFields)));
            } else {
                if (AppUtils.isNullOrEmpty(values.get(position))) {
                    holder.valueText.setText("");
                } else {
                    holder.valueText.setText(StringEscapeUtils.unescapeJava(values.get(position).replace("[", "").replace("]", "")));
                }
            }
        }
    }

    @Override
    public ResponseDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_request_details, parent, false);
        return new ResponseDetailViewHolder(view);
    }

    static class ResponseDetailViewHolder extends RecyclerView.ViewHolder {
        final TextView keyText;
        final TextView valueText;

        ResponseDetailViewHolder(View itemView) {
            super(itemView);
            keyText = itemView.findViewById(R.id.text_key_of_request_details);
            valueText = itemView.findViewById(R.id.text_value_of_request_details);
        }
    }
}
