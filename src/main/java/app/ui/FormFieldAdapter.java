/*
 * Shows a list of form fields in a RecyclerView, one card per field. Each row is either a single
 * text input or, for the types "date" and "date and time", three day/month/year inputs laid out in
 * the system locale's order. Binding fills a row in stages, and later stages overwrite earlier
 * ones: the model value or a profile/deep-link lookup, then the shared FormStateViewModel maps,
 * then texts given to setSavedTexts, then the auth and customer strings. Text watchers write edits
 * back into the view model by field key, so values survive view recycling. Per-position arrays of
 * inputs and error views let showFieldErrors and onDateSet reach a row later, and the picker's
 * date returns through onDateSet to the row recorded in datePickerPosition.
 */
package app.ui;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.id123.professionalid.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import app.card.FieldDisplayInfo;
import app.card.FormField;

import app.dashboard.db.DashboardDatabase;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DateUtils;
import app.util.ProfileUtils;
import app.util.TitledDatePickerDialog;

import formstate.FormStateViewModel;

import logging.Logger;

import model.CardResponse;

/**
 * Adapter for a dynamic form. Each row can collect free text, a date or a
 * date-and-time value. The adapter handles locale date-part order, date picker interactions,
 * saved values, server field errors, and optional auth/customer references.
 */
public class FormFieldAdapter extends RecyclerView.Adapter<FormFieldAdapter.FieldViewHolder> implements DatePickerDialog.OnDateSetListener {

    /**
     * Must be an Activity whenever a date picker is shown, because showDatePicker casts it. It is
     * also used for resources, layout inflation and the database lookup.
     */
    private final Context context;
    /**
     * Passed to AppUtils.createLocaleResources to pick the resources for the translated
     * "Expiration", "full name" and "Barcode" headers.
     */
    private final String scopeKey;
    /**
     * Adapter-wide flag applied early in onBindViewHolder. The per-field editable flag is applied
     * later in the same bind and can turn focus back on. onFieldClicked needs both flags to open
     * the picker.
     */
    private final boolean editable;
    /**
     * Its size fixes the lengths of the per-position arrays at construction, so the list must not
     * grow or shrink while this adapter is in use.
     */
    private final ArrayList<FormField> fieldModels;
    /**
     * Value input of each adapter position, null until that position is bound. Read by getInputs,
     * showFieldErrors and onDateSet.
     */
    private final EditText[] inputArray;
    /**
     * Selects the formatted branch in onBindViewHolder, which formats date values and resolves
     * profile or deep-link sources.
     */
    private final boolean formatValues;
    /**
     * Read only when formatValues is false. Then a field whose source is "external:deeplink" is
     * read through ProfileUtils.getConfigValue instead of resolveProfileField.
     */
    private final boolean preferDeepLink;
    /**
     * Grows on the first bind of each position, so entries are in first-bind order.
     */
    private final ArrayList<EditText> inputViews = new ArrayList<>();
    /**
     * Appended on every bind, rebinds included. It can therefore hold the same header view more
     * than once, and its order follows bind calls rather than positions.
     */
    private final ArrayList<TextView> headerViews = new ArrayList<>();
    /**
     * Error label per position, set on every bind, so it points at whichever holder last showed
     * that position.
     */
    private final TextView[] errorViews;
    /**
     * Per position: the day, month and year inputs for date fields, an empty list for other bound
     * fields, and null for positions never bound.
     */
    private final ArrayList<EditText>[] dateFieldGroups;

    /**
     * Shared store keyed by field key. Its values map holds each text input's content. Its errors,
     * hints and labels maps hold the day, month and year sub-field texts, as written by the date
     * watcher.
     */
    private final FormStateViewModel valueStore;

    private String[] localeOrder;   // date-part order for the system locale
    /**
     * Position of the row whose picker was opened last. onDateSet writes to this row, so only one
     * picker result is expected at a time.
     */
    private int datePickerPosition = 0;
    /**
     * Number of positions hidden as thumb, logo or keyless, counted once per position on its first
     * bind. onFieldEditorAction uses it to decide where the keyboard is hidden.
     */
    private int skippedCount = 0;
    /**
     * Lowercased pattern built by the first date row laid out, such as " (dd/mm/yyyy)". Because
     * localeOrder is the same for all rows, it drives the focus-advance rules of every date row.
     */
    private String dateFormatPattern = "";
    /**
     * Used only for the field keyed "authstring-1"; the first constructor leaves it null.
     */
    private String authString;
    /**
     * Used only for the field keyed "customer-ref"; the first constructor leaves it null.
     */
    private String customerRef;
    /**
     * Texts to restore, by adapter position. Non-empty entries replace the bound value late in
     * onBindViewHolder. Null until setSavedTexts is called.
     */
    private SparseArray<String> savedTexts;

    /**
     * Views of one row. configureDateLayout detaches the day, month and year inputs and both
     * separators and re-adds them inside dateFieldsLayout.
     */
    static class FieldViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout cardLayout;
        final TextView headerText;
        final TextView errorText;
        final EditText valueInput;
        final View divider;
        final TextView valueText;
        final TextView dateFormatHint;
        final LinearLayout dateFieldsLayout;
        final EditText dayInput;
        final EditText monthInput;
        final EditText yearInput;
        final TextView mandatoryStar;
        final TextView firstSeparator;
        final TextView secondSeparator;
        /**
         * Input type from the layout, captured before any bind changes it, so a recycled row that
         * was switched to numeric input can be restored for text fields.
         */
        final int defaultInputType;
        /**
         * Every text watcher this adapter attaches to this row's inputs, so removeWatchers can
         * detach them before the row is bound to another position.
         */
        final Map<EditText, TextWatcher> watchers = new HashMap<>();

        FieldViewHolder(View view) {
            super(view);
            cardLayout = view.findViewById(R.id.card_detail_linear);
            headerText = view.findViewById(R.id.edit_text_header);
            errorText = view.findViewById(R.id.tv_error_text);
            valueInput = view.findViewById(R.id.edit_text_input);
            divider = view.findViewById(R.id.view_edit_line);
            valueText = view.findViewById(R.id.tv_field_value);
            dateFormatHint = view.findViewById(R.id.tv_date_format_hint);
            dateFieldsLayout = view.findViewById(R.id.layout_date_fields);
            dayInput = view.findViewById(R.id.et_dd);
            monthInput = view.findViewById(R.id.et_mm);
            yearInput = view.findViewById(R.id.et_yyyy);
            mandatoryStar = view.findViewById(R.id.text_view_name_mandatory_star);
            firstSeparator = view.findViewById(R.id.tv_date_first_separator);
            secondSeparator = view.findViewById(R.id.tv_date_second_separator);
            defaultInputType = valueInput.getInputType();
        }
    }

    /**
     * editable is unboxed here, so it must not be null. All three per-position arrays are sized
     * once from the model list.
     */
    public FormFieldAdapter(Context context, Boolean editable, ArrayList<FormField> fieldModels,
            boolean formatValues, boolean preferDeepLink, String scopeKey, FormStateViewModel valueStore) {
        this.context = context;
        this.scopeKey = scopeKey;
        this.editable = editable;
        this.fieldModels = fieldModels;
        this.formatValues = formatValues;
        this.preferDeepLink = preferDeepLink;
        this.inputArray = new EditText[fieldModels.size()];
        this.errorViews = new TextView[fieldModels.size()];
        this.dateFieldGroups = new ArrayList[fieldModels.size()];
        // Reads the system locale rather than the app's own configuration. The resulting
        // three-entry order is used for every date row.
        this.localeOrder = DateUtils.dateFieldOrder(Resources.getSystem().getConfiguration().locale);
        this.valueStore = valueStore;
    }

    /** Constructor that also pre-fills auth/customer fields. */
    public FormFieldAdapter(Context context, boolean editable, ArrayList<FormField> fieldModels,
            boolean formatValues, boolean preferDeepLink, String scopeKey,
            String authString, String customerRef, FormStateViewModel valueStore) {
        this.context = context;
        this.scopeKey = scopeKey;
        this.editable = editable;
        this.fieldModels = fieldModels;
        this.formatValues = formatValues;
        this.preferDeepLink = preferDeepLink;
        this.authString = authString;
        this.customerRef = customerRef;
        this.inputArray = new EditText[fieldModels.size()];
        this.errorViews = new TextView[fieldModels.size()];
        this.dateFieldGroups = new ArrayList[fieldModels.size()];
        this.localeOrder = DateUtils.dateFieldOrder(Resources.getSystem().getConfiguration().locale);
        this.valueStore = valueStore;
    }

    /** Adds the default time zone's offset at the given instant to the timestamp. */
    public static long toLocalMillis(long utcMillis) {
        // getOffset takes the instant, so any daylight-saving shift at that moment is included.
        // For example, with a zone two hours ahead of UTC, 0 becomes 7,200,000.
        return utcMillis + TimeZone.getDefault().getOffset(utcMillis);
    }

    /**
     * Editor-action handler for a row's value input. It always returns false, so the framework
     * still runs its default action for the key afterwards.
     */
    private boolean onFieldEditorAction(int position, FieldViewHolder holder, TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        boolean hide = false;

        // inputViews holds value inputs in first-bind order, and hidden rows count toward it. With
        // one hidden row the keyboard hides only when the position equals the last index; for
        // example, five bound rows give position 4. With two hidden rows it hides at the
        // second-to-last index. With none, or more than two, it hides on every action.
        switch (skippedCount) {
            case 1:
                hide = position == inputViews.size() - 1;
                break;
            case 2:
                hide = position == inputViews.size() - 2;
                break;
            default:
                hide = true;
                break;
        }

        if (hide) {
            AppUtils.hideKeyboardForContext(context);
        }

        // Date rows take their value from the picker, so the keyboard is dismissed and, if the
        // field is editable, the picker opens titled with the field label. Setting
        // datePickerPosition after the picker opens is still in time, since onDateSet runs only
        // once the user picks.
        if (fieldModels.get(position).getType() != null &&
                (fieldModels.get(position).getType().equalsIgnoreCase("date and time")
                        || fieldModels.get(position).getType().equalsIgnoreCase("date"))) {
            AppUtils.hideKeyboardForContext(context);
            if (fieldModels.get(position).getEditable()) {
                holder.errorText.setText("");
                holder.errorText.setVisibility(GONE);
                showDatePicker(fieldModels.get(position).getLabel());
                datePickerPosition = position;
            }
        }

        // Read-only fields never keep the keyboard open after an editor action.
        if (!fieldModels.get(position).getEditable()) {
            AppUtils.hideKeyboardForContext(context);
        }

        return handled;
    }

    /**
     * Click handler for a row's value input. It clears that position's error first, so a server
     * error disappears once the user touches the field.
     */
    private void onFieldClicked(int position, FieldViewHolder holder, View v) {
        errorViews[position].setText("");
        errorViews[position].setVisibility(GONE);

        if (fieldModels.get(position).getType() != null &&
                (fieldModels.get(position).getType().equalsIgnoreCase("date and time")
                        || fieldModels.get(position).getType().equalsIgnoreCase("date"))) {
            AppUtils.hideKeyboardForContext(context);
            // Unlike the editor-action path, this also requires the adapter-wide editable flag.
            if (fieldModels.get(position).getEditable() && editable) {
                holder.errorText.setText("");
                holder.errorText.setVisibility(GONE);
                showDatePicker(fieldModels.get(position).getLabel());
                datePickerPosition = position;
            }
        }
    }

    /**
     * Overwrites the row's inputs with whatever the view model holds for this field's key, so
     * edits made before recycling win over the model value. onBindViewHolder calls it again after
     * each place that sets text from the model.
     */
    private void bindStoredValues(FieldViewHolder holder, FormField field) {
        final String key = field.getKey();
        if (valueStore.getValues().containsKey(key)) {
            holder.valueInput.setText(valueStore.getValues().get(key));
        }
        // The errors, hints and labels maps carry the day, month and year texts written in the
        // date watcher's afterTextChanged, not messages.
        if (valueStore.getErrors().containsKey(key)) {
            holder.dayInput.setText(valueStore.getErrors().get(key));
        }
        if (valueStore.getHints().containsKey(key)) {
            holder.monthInput.setText(valueStore.getHints().get(key));
        }
        if (valueStore.getLabels().containsKey(key)) {
            holder.yearInput.setText(valueStore.getLabels().get(key));
        }
    }

    /**
     * Attaches a watcher to one date sub-field. The same logic is added to all three sub-fields of
     * a row, so a change in any of them recomposes the value input and stores all three parts.
     */
    private void addDateTextWatcher(EditText editText, FieldViewHolder holder, int itemPosition) {
        final TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads all three sub-fields, not only the one that changed, so the composed value
                // always reflects the whole date.
                final String day = holder.dayInput.getText().toString();
                final String month = holder.monthInput.getText().toString();
                final String year = holder.yearInput.getText().toString();

                // Month "3" picks index 2 of the default locale's short month names, for example
                // "Mar", giving "Mar 5, 2020" for day "5" and year "2020". A month outside 1 to 12
                // gives the "00/00/0000" placeholder instead.
                if (!month.isEmpty() && Integer.parseInt(month) <= 12 && Integer.parseInt(month) > 0) {
                    final String monthShort = new DateFormatSymbols().getShortMonths()[Integer.parseInt(month) - 1];
                    final String dob = monthShort + " " + day + ", " + year;
                    holder.valueInput.setText(dob);
                } else {
                    holder.valueInput.setText("00/00/0000");
                }

                // Runs after the branch above, so clearing all three sub-fields leaves an empty
                // value rather than the placeholder.
                if (day.isEmpty() && month.isEmpty() && year.isEmpty()) {
                    holder.valueInput.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exceptions from the store or the focus change are logged instead of leaving the
                // text callback.
                try {
                    final String key = fieldModels.get(itemPosition).getKey();
                    // Stores the three parts under the field key, in the same maps
                    // bindStoredValues reads back on the next bind.
                    valueStore.getErrors().put(key, holder.dayInput.getText().toString());
                    valueStore.getHints().put(key, holder.monthInput.getText().toString());
                    valueStore.getLabels().put(key, holder.yearInput.getText().toString());

                    final int mm = holder.monthInput.getText().length();
                    final int dd = holder.dayInput.getText().length();
                    final int yyyy = holder.yearInput.getText().length();

                    // Moves focus to the next sub-field once one is filled, or back once one is cleared.
                    final EditText next;
                    // The stored pattern starts with a space, so it is trimmed before matching.
                    // The default branch covers month-first order and any pattern not listed.
                    final String pattern = dateFormatPattern == null ? "" : dateFormatPattern.trim();
                    switch (pattern) {
                        case "(dd/mm/yyyy)":
                            next = dd == 2 && holder.dayInput.hasFocus() ? holder.monthInput
                                    : (holder.monthInput.hasFocus() ? (mm == 2 ? holder.yearInput : (mm == 0 ? holder.dayInput : null))
                                    : (yyyy == 0 && holder.yearInput.hasFocus() ? holder.monthInput : null));
                            break;
                        case "(yyyy/dd/mm)":
                            next = yyyy == 4 && holder.yearInput.hasFocus() ? holder.dayInput
                                    : (holder.dayInput.hasFocus() ? (dd == 2 ? holder.monthInput : (dd == 0 ? holder.yearInput : null))
                                    : (mm == 0 && holder.monthInput.hasFocus() ? holder.dayInput : null));
                            break;
                        case "(yyyy/mm/dd)":
                            next = yyyy == 4 && holder.yearInput.hasFocus() ? holder.monthInput
                                    : (holder.monthInput.hasFocus() ? (mm == 2 ? holder.dayInput : (mm == 0 ? holder.yearInput : null))
                                    : (dd == 0 && holder.dayInput.hasFocus() ? holder.monthInput : null));
                            break;
                        // Month-first example: two month digits move focus to day, and two day
                        // digits move it to year. Emptying day returns focus to month, and
                        // emptying year returns it to day.
                        default:
                            next = holder.monthInput.hasFocus() ? (mm == 2 ? holder.dayInput : null)
                                    : (holder.dayInput.hasFocus() ? (dd == 2 ? holder.yearInput : (dd == 0 ? holder.monthInput : null))
                                    : (yyyy == 0 && holder.yearInput.hasFocus() ? holder.dayInput : null));
                    }
                    if (next != null) next.requestFocus();
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        };
        // Recorded in the holder before it is attached, so removeWatchers can take it off again on
        // the next bind.
        holder.watchers.put(editText, watcher);
        editText.addTextChangedListener(watcher);
    }

    /**
     * Shows either the date sub-field layout or the plain input, and sets the header label. Date
     * rows get the locale pattern appended, for example "Date (dd/MM/yyyy)".
     */
    private void configureDateLayout(FieldViewHolder holder, int position) {
        final String label = fieldModels.get(position).getLabel();

        if (fieldModels.get(position).getType() != null &&
                (fieldModels.get(position).getType().equalsIgnoreCase("date and time")
                        || fieldModels.get(position).getType().equalsIgnoreCase("date"))) {
            holder.valueInput.setVisibility(GONE);
            holder.dateFieldsLayout.setVisibility(VISIBLE);
            // Clearing first lets a recycled row be rebuilt; the holder's own sub-field and
            // separator views are re-added in the order below.
            holder.dateFieldsLayout.removeAllViews();
            final ArrayList<EditText> dateInputs = new ArrayList<>();

            String pattern = " (";

            // Each of the three slots adds the sub-field whose key matches localeOrder at that
            // index, and the pattern grows alongside. For day, month, year order it ends as "
            // (dd/MM/yyyy)".
            if (Objects.equals(localeOrder[0], DateUtils.dayKey)) {
                holder.dateFieldsLayout.addView(holder.dayInput);
                dateInputs.add(holder.dayInput);
                pattern += "dd";
            }
            if (Objects.equals(localeOrder[0], DateUtils.monthKey)) {
                holder.dateFieldsLayout.addView(holder.monthInput);
                dateInputs.add(holder.monthInput);
                pattern += "MM";
            }
            if (Objects.equals(localeOrder[0], DateUtils.yearKey)) {
                holder.dateFieldsLayout.addView(holder.yearInput);
                dateInputs.add(holder.yearInput);
                pattern += "yyyy";
            }

            // Separators go between slots, giving sub-field, separator, sub-field, separator,
            // sub-field.
            holder.dateFieldsLayout.addView(holder.firstSeparator);
            pattern += "/";

            if (Objects.equals(localeOrder[1], DateUtils.dayKey)) {
                pattern += "dd";
                dateInputs.add(holder.dayInput);
                holder.dateFieldsLayout.addView(holder.dayInput);
            }
            if (Objects.equals(localeOrder[1], DateUtils.monthKey)) {
                pattern += "MM";
                dateInputs.add(holder.monthInput);
                holder.dateFieldsLayout.addView(holder.monthInput);
            }
            if (Objects.equals(localeOrder[1], DateUtils.yearKey)) {
                holder.dateFieldsLayout.addView(holder.yearInput);
                dateInputs.add(holder.yearInput);
                pattern += "yyyy";
            }

            holder.dateFieldsLayout.addView(holder.secondSeparator);
            pattern += "/";

            if (Objects.equals(localeOrder[2], DateUtils.dayKey)) {
                holder.dateFieldsLayout.addView(holder.dayInput);
                dateInputs.add(holder.dayInput);
                pattern += "dd";
            }
            if (Objects.equals(localeOrder[2], DateUtils.monthKey)) {
                holder.dateFieldsLayout.addView(holder.monthInput);
                dateInputs.add(holder.monthInput);
                pattern += "MM";
            }
            if (Objects.equals(localeOrder[2], DateUtils.yearKey)) {
                holder.dateFieldsLayout.addView(holder.yearInput);
                dateInputs.add(holder.yearInput);
                pattern += "yyyy";
            }

            pattern += ")";

            // Only the first date row sets the shared pattern; later rows build the same string
            // because localeOrder is fixed.
            if (dateFormatPattern.isEmpty()) {
                dateFormatPattern = pattern.toLowerCase(Locale.ROOT);
            }

            holder.dateFormatHint.setText(pattern);
            holder.dateFormatHint.setVisibility(GONE);

            // For required fields, setLabel appends a red asterisk after this combined label.
            final String finalLabel = label + pattern;
            setLabel(holder.headerText, finalLabel, position);

            // With three inputs the loop bound is 1, so only the first sub-field's focus-down
            // target is set, pointing at the second.
            for (int i = 0; i < dateInputs.size() - 2; i++) {
                dateInputs.get(i).setNextFocusDownId(dateInputs.get(i + 1).getId());
            }
        } else {
            setLabel(holder.headerText, label, position);
            holder.valueInput.setVisibility(VISIBLE);
            holder.dateFieldsLayout.setVisibility(GONE);
            holder.dateFormatHint.setVisibility(GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void fillDateFields(FieldViewHolder holder, Date shortDobValue) {
        // Reads day, month and year in UTC, so the fields show the instant's calendar date as seen
        // in UTC, whatever the device zone.
        final Calendar designDOB = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        designDOB.setTime(shortDobValue);

        // Day and month are padded to two digits, and the month is shifted from zero-based; for
        // example, 5 March 2020 gives "05", "03" and "2020". Each setText fires any date watchers
        // already attached to these inputs.
        holder.dayInput.setText(designDOB.get(Calendar.DAY_OF_MONTH) <= 9 ? "0" + designDOB.get(Calendar.DAY_OF_MONTH) : designDOB.get(Calendar.DAY_OF_MONTH) + "");
        holder.monthInput.setText(designDOB.get(Calendar.MONTH) + 1 <= 9 ? "0" + (designDOB.get(Calendar.MONTH) + 1) : ((designDOB.get(Calendar.MONTH) + 1) + ""));
        holder.yearInput.setText(designDOB.get(Calendar.YEAR) + "");
    }

    /**
     * Registers a date row's sub-fields in dateFieldGroups and attaches the date watchers before
     * laying the row out. Because removeWatchers runs at the start of each bind, these watchers do
     * not pile up on recycled rows.
     */
    @SuppressLint("SetTextI18n")
    private void prepareField(FieldViewHolder holder, int position) {
        if (fieldModels.get(position).getType() != null &&
                (fieldModels.get(position).getType().equalsIgnoreCase("date and time")
                        || fieldModels.get(position).getType().equalsIgnoreCase("date"))) {
            final ArrayList<EditText> dateFieldList = new ArrayList<>();
            dateFieldList.add(holder.dayInput);
            dateFieldList.add(holder.monthInput);
            dateFieldList.add(holder.yearInput);
            dateFieldGroups[position] = dateFieldList;

            addDateTextWatcher(holder.dayInput, holder, position);
            addDateTextWatcher(holder.monthInput, holder, position);
            addDateTextWatcher(holder.yearInput, holder, position);
        } else {
            dateFieldGroups[position] = new ArrayList<>();
        }

        configureDateLayout(holder, position);
    }

    /**
     * Detaches every watcher recorded for this holder and forgets them. onBindViewHolder calls
     * this first, so text set during binding does not fire listeners left from the previous
     * position.
     */
    private void removeWatchers(FieldViewHolder holder) {
        for (Map.Entry<EditText, TextWatcher> entry : holder.watchers.entrySet()) {
            entry.getKey().removeTextChangedListener(entry.getValue());
        }
        holder.watchers.clear();
    }

    /**
     * Replaces all input filters on the view with a single length filter of maxLen characters.
     */
    private void setMaxLength(EditText editText, int maxLen) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLen);
        editText.setFilters(FilterArray);
    }

    /**
     * Makes the value input and all three date sub-fields non-focusable and cursorless, with a
     * gray underline. Only the value input gets the lock icon.
     */
    private void lockDateFields(FieldViewHolder holder) {
        holder.valueInput.setCursorVisible(false);
        holder.valueInput.setFocusable(false);
        holder.valueInput.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_bottom_line));
        holder.valueInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_field_locked, 0);

        holder.monthInput.setCursorVisible(false);
        holder.monthInput.setFocusable(false);
        holder.monthInput.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_bottom_line));

        holder.dayInput.setCursorVisible(false);
        holder.dayInput.setFocusable(false);
        holder.dayInput.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_bottom_line));

        holder.yearInput.setCursorVisible(false);
        holder.yearInput.setFocusable(false);
        holder.yearInput.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_bottom_line));
    }

    /**
     * Required fields get "*" appended, with a red span on that character alone. For example,
     * "Name" becomes "Name*" with the span from index 4 to 5.
     */
    private void setLabel(TextView textView, String labelText, int position) {
        if (fieldModels.get(position).getRequired()) {
            int red = ContextCompat.getColor(textView.getContext(), R.color.red);
            String str = labelText + "*";
            Spannable spanRequired = new SpannableString(str);
            int start = labelText.length();
            spanRequired.setSpan(new ForegroundColorSpan(red), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spanRequired);
        } else {
            textView.setText(labelText);
        }
    }

    /**
     * Opens a date picker starting at today, with this adapter as the callback. Large and
     * extra-large screens use the dialog's default theme; smaller screens use a light material
     * dialog theme with minimum width.
     */
    private void showDatePicker(String Title) {
        final Calendar c = Calendar.getInstance();
        // Requires the adapter's context to be an Activity; any other context makes this cast
        // throw.
        final int deviceType = ((Activity) context).getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (deviceType == Configuration.SCREENLAYOUT_SIZE_LARGE || deviceType == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            TitledDatePickerDialog datePickerDialog = new TitledDatePickerDialog(
                    context, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setTitleText(Title);
            datePickerDialog.show();
        } else {
            TitledDatePickerDialog datePickerDialog = new TitledDatePickerDialog(
                    context, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                    android.R.style.Theme_Material_Light_Dialog_MinWidth);
            datePickerDialog.setTitleText(Title);
            datePickerDialog.show();
        }
    }

    /**
     * Exposes the live array, one entry per position.
     */
    public ArrayList<EditText>[] getDateFieldGroups() {
        return dateFieldGroups;
    }

    /**
     * Copies the per-position inputs and drops nulls for positions not yet bound. The result
     * follows position order but can be shorter than the item count.
     */
    public ArrayList<EditText> getInputs() {
        final ArrayList<EditText> inputs = new ArrayList<>(Arrays.asList(inputArray));
        inputs.removeAll(Collections.singleton(null));
        return inputs;
    }

    /**
     * Live list; entries accumulate on every bind as described at the field.
     */
    public ArrayList<TextView> getHeaderViews() {
        return headerViews;
    }

    /**
     * Live array indexed by position; entries stay null until bound.
     */
    public TextView[] getErrorViews() {
        return errorViews;
    }

    /**
     * Binds one row in stages. It resets watchers, records the row's views by position, fills the
     * value from the model or a source, and applies editability and locking. It then restores
     * saved and prefilled texts and sets up a clickable display value. The value watcher is
     * attached last, so text set during binding is not written to the store through it.
     */
    @Override
    @SuppressLint("RecyclerView")
    public void onBindViewHolder(FieldViewHolder holder, int position) {
        removeWatchers(holder);
        // Checked before inputArray is written below, so it is true only the first time this
        // position is bound.
        final boolean firstBind = inputArray[position] == null;
        if (firstBind) inputViews.add(holder.valueInput);
        errorViews[position] = holder.errorText;
        inputArray[position] = holder.valueInput;
        // Added on each bind, unlike inputViews.
        headerViews.add(holder.headerText);

        // Later steps reapply focusability per field type and per field editability, overriding
        // this.
        if (!editable) {
            holder.valueInput.setCursorVisible(false);
            holder.valueInput.setFocusable(false);
        } else {
            holder.valueInput.setCursorVisible(true);
            holder.valueInput.setFocusable(true);
        }

        // The tag is the field key; showFieldErrors matches server errors against it.
        holder.valueInput.setTag(fieldModels.get(position).getKey());

        // Applies stored values before the model value is set below. Each later setText is
        // followed by another call, so stored edits still win.
        bindStoredValues(holder, fieldModels.get(position));

        // The lambda captures this bind's position, so the listener is replaced on every bind to
        // follow recycling.
        holder.valueInput.setOnEditorActionListener((v, actionId, event) -> onFieldEditorAction(position, holder, v, actionId, event));

        // Rows with no key, or keyed thumb or logo, are hidden. Counting only on first bind keeps
        // skippedCount from growing when the row binds again.
        if (fieldModels.get(position).getKey() == null || fieldModels.get(position).getKey().equalsIgnoreCase("thumb")
                || fieldModels.get(position).getKey().equalsIgnoreCase("logo")) {
            if (firstBind) skippedCount++;
            holder.cardLayout.setVisibility(GONE);
        } else {
            // Invisible fields keep their position, but their card is hidden.
            final boolean visible = fieldModels.get(position).getVisible();
            if (visible) {
                holder.headerText.setText(fieldModels.get(position).getLabel());
                // These three labels are swapped for strings from the scope's locale resources,
                // matched case-insensitively.
                if (holder.headerText.getText().toString().equalsIgnoreCase("Expiration")) {
                    holder.headerText.setText(AppUtils.createLocaleResources(context, scopeKey).getString(R.string.expiration_text));
                } else if (holder.headerText.getText().toString().equalsIgnoreCase("full name")) {
                    holder.headerText.setText(AppUtils.createLocaleResources(context, scopeKey).getString(R.string.full_name));
                } else if (holder.headerText.getText().toString().equalsIgnoreCase("Barcode")) {
                    holder.headerText.setText(AppUtils.createLocaleResources(context, scopeKey).getString(R.string.barcode));
                }

                // Sets up each editor depending on whether it's a date field or plain text.
                prepareField(holder, position);
                // Uses the raw label, without the date pattern or asterisk, for accessibility.
                holder.valueInput.setContentDescription(fieldModels.get(position).getLabel());

                if (formatValues) {
                    // Formatted rendering.
                    if (!AppUtils.isNullOrEmpty(fieldModels.get(position).getType())) {
                        if (fieldModels.get(position).getType().equalsIgnoreCase("date and time")
                                || fieldModels.get(position).getType().equalsIgnoreCase("date")) {
                            try {
                                // Shows the formatted date in the value input and fills the three
                                // sub-fields from the parsed date. A parse or format failure is
                                // logged, and the row keeps whatever was set before the failure.
                                holder.valueInput.setText(new DateUtils().formatTimestamp(
                                        fieldModels.get(position).getValue(), fieldModels.get(position).getFormat()));
                                fillDateFields(holder, new DateUtils().parseTimestamp(
                                        fieldModels.get(position).getValue(), fieldModels.get(position).getFormat()));
                                // Stored sub-field texts from the view model override those just
                                // filled from the model date.
                                bindStoredValues(holder, fieldModels.get(position));
                            } catch (Exception e) {
                                Logger.logError(e);
                            }
                        } else {
                            // With no source, the field shows its value, or its tip as a hint when
                            // the value is null or empty.
                            if (AppUtils.isNullOrEmpty(fieldModels.get(position).getSource())) {
                                if (AppUtils.isNullOrEmpty(fieldModels.get(position).getValue())) holder.valueInput.setHint(fieldModels.get(position).getTip());
                                else {
                                    holder.valueInput.setText(fieldModels.get(position).getValue());
                                    bindStoredValues(holder, fieldModels.get(position));
                                }
                            } else if (fieldModels.get(position).getSource().equalsIgnoreCase("profile:user")
                                    || fieldModels.get(position).getSource().equalsIgnoreCase("external:deeplink")) {
                                // Profile and deep-link sources are resolved against the dashboard
                                // database; an empty result falls back to the model value.
                                String value = ProfileUtils.resolveProfileField(fieldModels.get(position).getSource(),
                                        fieldModels.get(position).getSourceKey(), fieldModels.get(position).getFormat(),
                                        DashboardDatabase.getInstance(context.getApplicationContext()));
                                if (!value.isEmpty()) holder.valueInput.setText(value);
                                else holder.valueInput.setText(fieldModels.get(position).getValue());
                                bindStoredValues(holder, fieldModels.get(position));
                            } else {
                                if (AppUtils.isNullOrEmpty(fieldModels.get(position).getValue())) holder.valueInput.setHint(fieldModels.get(position).getTip());
                                else {
                                    holder.valueInput.setText(fieldModels.get(position).getValue());
                                    bindStoredValues(holder, fieldModels.get(position));
                                }
                            }
                        }
                    } else {
                        if (AppUtils.isNullOrEmpty(fieldModels.get(position).getSource())) {
                            if (AppUtils.isNullOrEmpty(fieldModels.get(position).getValue())) holder.valueInput.setHint(fieldModels.get(position).getTip());
                            else {
                                holder.valueInput.setText(fieldModels.get(position).getValue());
                                bindStoredValues(holder, fieldModels.get(position));
                            }
                        } else if (fieldModels.get(position).getSource().equalsIgnoreCase("profile:user")
                                || fieldModels.get(position).getSource().equalsIgnoreCase("external:deeplink")) {
                            String value = ProfileUtils.resolveProfileField(fieldModels.get(position).getSource(),
                                    fieldModels.get(position).getSourceKey(), fieldModels.get(position).getFormat(),
                                    DashboardDatabase.getInstance(context.getApplicationContext()));
                            if (!value.isEmpty()) holder.valueInput.setText(value);
                            else holder.valueInput.setText(fieldModels.get(position).getValue());
                            bindStoredValues(holder, fieldModels.get(position));
                        } else {
                            if (AppUtils.isNullOrEmpty(fieldModels.get(position).getValue())) holder.valueInput.setHint(fieldModels.get(position).getTip());
                            else {
                                holder.valueInput.setText(fieldModels.get(position).getValue());
                                bindStoredValues(holder, fieldModels.get(position));
                            }
                        }
                    }
                } else {
                    // Unformatted rendering; deep-link values are read directly when preferred.
                    if (preferDeepLink) {
                        String value;
                        if (fieldModels.get(position).getSource() != null
                                && fieldModels.get(position).getSource().equalsIgnoreCase("external:deeplink")) {
                            // Deep-link fields here are read from config values by source key;
                            // every other field goes through the profile resolver.
                            value = ProfileUtils.getConfigValue(fieldModels.get(position).getSourceKey());
                        } else {
                            value = ProfileUtils.resolveProfileField(fieldModels.get(position).getSource(),
                                    fieldModels.get(position).getSourceKey(), fieldModels.get(position).getFormat(),
                                    DashboardDatabase.getInstance(context.getApplicationContext()));
                        }
                        // A resolved value takes precedence. Only when it is empty does the field
                        // type choose between date formatting and the plain value or hint.
                        if (!value.isEmpty()) {
                            holder.valueInput.setText(value);
                            bindStoredValues(holder, fieldModels.get(position));
                        } else if (!AppUtils.isNullOrEmpty(fieldModels.get(position).getType())) {
                            if (fieldModels.get(position).getType().equalsIgnoreCase("date and time")
                                    || fieldModels.get(position).getType().equalsIgnoreCase("date")) {
                                try {
                                    holder.valueInput.setHint(fieldModels.get(position).getTip());
                                    holder.valueInput.setText(new DateUtils().formatTimestamp(
                                            fieldModels.get(position).getValue(), fieldModels.get(position).getFormat()));
                                    fillDateFields(holder, new DateUtils().parseTimestamp(
                                            fieldModels.get(position).getValue(), fieldModels.get(position).getFormat()));
                                    bindStoredValues(holder, fieldModels.get(position));
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }
                            } else {
                                if (AppUtils.isNullOrEmpty(fieldModels.get(position).getValue())) holder.valueInput.setHint(fieldModels.get(position).getTip());
                                else {
                                    holder.valueInput.setText(fieldModels.get(position).getValue());
                                    bindStoredValues(holder, fieldModels.get(position));
                                }
                            }
                        } else {
                            if (AppUtils.isNullOrEmpty(fieldModels.get(position).getValue())) holder.valueInput.setHint(fieldModels.get(position).getTip());
                            else {
                                holder.valueInput.setText(fieldModels.get(position).getValue());
                                bindStoredValues(holder, fieldModels.get(position));
                            }
                        }
                    } else {
                        // Same resolution as the preferDeepLink path, except that deep-link
                        // sources also go through the profile resolver.
                        String value = ProfileUtils.resolveProfileField(fieldModels.get(position).getSource(),
                                fieldModels.get(position).getSourceKey(), fieldModels.get(position).getFormat(),
                                DashboardDatabase.getInstance(context.getApplicationContext()));
                        if (!value.isEmpty()) {
                            holder.valueInput.setText(value);
                            bindStoredValues(holder, fieldModels.get(position));
                        } else if (!AppUtils.isNullOrEmpty(fieldModels.get(position).getType())) {
                            if (fieldModels.get(position).getType().equalsIgnoreCase("date and time")
                                    || fieldModels.get(position).getType().equalsIgnoreCase("date")) {
                                try {
                                    holder.valueInput.setHint(fieldModels.get(position).getTip());
                                    holder.valueInput.setText(new DateUtils().formatTimestamp(
                                            fieldModels.get(position).getValue(), fieldModels.get(position).getFormat()));
                                    fillDateFields(holder, new DateUtils().parseTimestamp(
                                            fieldModels.get(position).getValue(), fieldModels.get(position).getFormat()));
                                    bindStoredValues(holder, fieldModels.get(position));
                                    // A visible read-only date row keeps the locked single value
                                    // input. Otherwise the date layout is rebuilt, and the divider
                                    // and display text are hidden.
                                    if (!fieldModels.get(position).getEditable() && fieldModels.get(position).getVisible()) {
                                        holder.valueInput.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_bottom_line));
                                        holder.valueInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_field_locked, 0);
                                    } else {
                                        configureDateLayout(holder, position);
                                        holder.divider.setVisibility(INVISIBLE);
                                        holder.valueText.setVisibility(GONE);
                                    }
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }
                            } else {
                                if (AppUtils.isNullOrEmpty(fieldModels.get(position).getValue())) holder.valueInput.setHint(fieldModels.get(position).getTip());
                                else {
                                    holder.valueInput.setText(fieldModels.get(position).getValue());
                                    bindStoredValues(holder, fieldModels.get(position));
                                }
                            }
                        } else {
                            if (AppUtils.isNullOrEmpty(fieldModels.get(position).getValue())) holder.valueInput.setHint(fieldModels.get(position).getTip());
                            else {
                                holder.valueInput.setText(fieldModels.get(position).getValue());
                                bindStoredValues(holder, fieldModels.get(position));
                            }
                        }
                    }
                }
            } else {
                holder.cardLayout.setVisibility(GONE);
            }
        }

        // Date rows and read-only rows lose focus and cursor here; editable rows regain both a few
        // steps later.
        try {
            final FormField dobField = fieldModels.get(position);
            final String dobType = dobField.getType();
            if (!AppUtils.isNullOrEmpty(dobType) && (dobType.equalsIgnoreCase("date and time") || dobType.equalsIgnoreCase("date"))) {
                holder.valueInput.setCursorVisible(false);
                holder.valueInput.setFocusable(false);
            }

            // When read-only, the last position is also disabled. Other visible read-only rows get
            // the lock styling and may wrap onto several lines.
            if (!fieldModels.get(position).getEditable()) {
                holder.valueInput.setCursorVisible(false);
                holder.valueInput.setFocusable(false);
                if (position == fieldModels.size() - 1) {
                    holder.valueInput.setEnabled(false);
                    holder.valueInput.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_bottom_line));
                    holder.valueInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_field_locked, 0);
                } else if (!fieldModels.get(position).getEditable() && dobField.getVisible()) {
                    holder.valueInput.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_bottom_line));
                    holder.valueInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_field_locked, 0);
                    holder.valueInput.setSingleLine(false);
                } else {
                    configureDateLayout(holder, position);
                    holder.divider.setVisibility(INVISIBLE);
                    holder.valueText.setVisibility(GONE);
                    holder.valueInput.setEnabled(true);
                    holder.valueInput.setSingleLine(true);
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }

        // Read-only fields lock their value input and all date sub-fields.
        if (!fieldModels.get(position).getEditable()) {
            lockDateFields(holder);
            try {
                if (!fieldModels.isEmpty()) {
                    if (position == fieldModels.size()) {
                        holder.valueInput.setEnabled(false);
                        holder.valueInput.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_bottom_line));
                        holder.valueInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_field_locked, 0);
                    } else if (fieldModels.get(position).getEditable() || !fieldModels.get(position).getVisible()) {
                        configureDateLayout(holder, position);
                        holder.divider.setVisibility(INVISIBLE);
                        holder.valueText.setVisibility(GONE);
                        holder.valueInput.setEnabled(true);
                        holder.valueInput.setSingleLine(true);
                    } else {
                        holder.valueInput.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_bottom_line));
                        holder.valueInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_field_locked, 0);
                    }
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        } else {
            // Editable fields get focus and cursor back, including date rows made non-focusable
            // above.
            holder.valueInput.setCursorVisible(true);
            holder.valueInput.setFocusable(true);
            // Number, currency and numeric types use a numeric keyboard. Other types get the input
            // type captured when the holder was created, so a recycled numeric row does not keep
            // number input.
            if (fieldModels.get(position).getType() != null && (fieldModels.get(position).getType().equalsIgnoreCase("number")
                    || fieldModels.get(position).getType().equalsIgnoreCase("currency")
                    || fieldModels.get(position).getType().equalsIgnoreCase("numeric"))) {
                holder.valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                holder.valueInput.setInputType(holder.defaultInputType);
            }
        }

        // Set on every bind so the click handler uses the current position.
        holder.valueInput.setOnClickListener(v -> onFieldClicked(position, holder, v));

        try {
            // A saved entry replaces the bound text only when it is non-empty; the stored
            // view-model values are then reapplied on top.
            if (savedTexts != null && savedTexts.get(position, null) != null) {
                if (!savedTexts.get(position).isEmpty()) {
                    holder.valueInput.setText(savedTexts.get(position));
                    bindStoredValues(holder, fieldModels.get(position));
                }
                try {
                    if (fieldModels.get(position).getType() != null &&
                            (fieldModels.get(position).getType().equalsIgnoreCase("date and time")
                                    || fieldModels.get(position).getType().equalsIgnoreCase("date"))) {
                        // For date rows, the saved text is parsed as a short date and shifted to
                        // local time before filling the sub-fields. A null parse result becomes 0,
                        // which fills them with "01", "01" and "1970".
                        Date date = new DateUtils().parseShortDate(savedTexts.get(position));
                        long timeInMillis = date != null ? toLocalMillis(date.getTime()) : 0;
                        fillDateFields(holder, new Date(timeInMillis));
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        } catch (Exception ignored) {}

        // Prefills the "authstring-1" and "customer-ref" fields when such values were given.
        try {
            // Keys match case-insensitively. A matching key whose string is empty falls through to
            // the mirroring branch.
            if (fieldModels.get(position).getKey() != null
                    && fieldModels.get(position).getKey().equalsIgnoreCase("authstring-1")
                    && !authString.isEmpty()) {
                holder.valueInput.setText(authString);
                bindStoredValues(holder, fieldModels.get(position));
            } else if (fieldModels.get(position).getKey() != null
                    && fieldModels.get(position).getKey().equalsIgnoreCase("customer-ref")
                    && !customerRef.isEmpty()) {
                holder.valueInput.setText(customerRef);
                bindStoredValues(holder, fieldModels.get(position));
            } else {
                // For every other row, the display text mirrors the input's current text.
                holder.valueText.setText(holder.valueInput.getText());
            }
        } catch (Exception e) {
            Logger.logError(e);
        }

        try {
            // Runs only while the display text view is visible. The link text falls back to the
            // display value when none is given.
            FieldDisplayInfo displayInfo = fieldModels.get(position).getDisplayInfo();
            if (displayInfo != null && holder.valueText.getVisibility() == VISIBLE) {
                String link = (displayInfo.getLinkText() != null) ? displayInfo.getLinkText() : displayInfo.getValue();
                String displayType = displayInfo.getDisplayType();
                String value = displayInfo.getValue();
                String descPrefix = "Link";
                // Only "phone" changes the accessibility suffix, to "Phone Number"; every other
                // type, "website" included, keeps "Link".
                switch (displayType) {
                    case "phone":
                        descPrefix = "Phone Number";
                        break;
                    case "website":
                        break;
                }
                // The same view is passed as both target arguments.
                AppUtils2.INSTANCE.setClickableText(context, holder.valueText, holder.valueText, link, value, displayType, 0);
                AppUtils.setAccessibilityDescription(holder.valueText, holder.valueText.getText().toString() + " " + descPrefix);
            }
        } catch (Exception e) {
            Logger.logError(e);
        }

        // Attached last in the bind, so it only sees text changes made after binding, such as user
        // edits and picker results.
        final TextWatcher valueWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text is handed to AppUtils.removeSpaces together with its input.
                if (s == holder.valueInput.getEditableText() && holder.valueInput.getText().toString().trim().isEmpty()) {
                    AppUtils.removeSpaces(s, holder.valueInput);
                }
                // The length filter is installed once the text reaches the field's limit. With a
                // limit of 10, it is set at the tenth character and then caps input at 10. A limit
                // of 0 or less never sets one.
                if (fieldModels.get(position).getMaxLength() > 0 && holder.valueInput.getText().toString().length() >= fieldModels.get(position).getMaxLength()) {
                    setMaxLength(holder.valueInput, fieldModels.get(position).getMaxLength());
                }
                final String key = fieldModels.get(position).getKey();
                // Every change is stored under the field key, which bindStoredValues reads when
                // the row binds again.
                valueStore.getValues().put(key, s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        // Recorded in the holder so removeWatchers detaches it before the next bind.
        holder.watchers.put(holder.valueInput, valueWatcher);
        holder.valueInput.addTextChangedListener(valueWatcher);
    }

    /**
     * Every row uses the same layout, and the view type is ignored.
     */
    @Override
    public FieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(context).inflate(R.layout.list_item_card_detail_fill_form, parent, false);

        return new FieldViewHolder(mView);
    }

    /**
     * Shows each server error under the bound input whose tag equals the error's field. A null
     * list is ignored.
     */
    public void showFieldErrors(List<CardResponse.FieldError> errors) {
        if (errors == null)
            return;
        for (CardResponse.FieldError fieldError : errors) {
            // Each error goes only to the first matching position; errors for unbound or unknown
            // fields show nowhere.
            for (int i = 0; i < inputArray.length; i++) {
                // Tags are field keys set in onBindViewHolder; unbound positions are skipped.
                if (inputArray[i] != null && fieldError.getField() != null && fieldError.getField().equals(inputArray[i].getTag())) {
                    errorViews[i].setText(fieldError.getError());
                    errorViews[i].setVisibility(VISIBLE);
                    inputArray[i].setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                    inputArray[i].setTextColor(context.getResources().getColor(R.color.black_color));
                    break;
                }
            }
        }
    }

    /**
     * Rows bound after this call use the texts; already bound rows are not rebound here.
     */
    public void setSavedTexts(SparseArray<String> savedTexts) {
        this.savedTexts = savedTexts;
    }

    /**
     * One row per model entry, hidden rows included.
     */
    @Override
    public int getItemCount() {
        return fieldModels.size();
    }

    /**
     * Receives the picker's result. The month arrives zero-based, so 1 is added below.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // No zero padding is added: 5 March 2020 gives "5-3-2020". DateUtils converts this to ISO,
        // and it is then formatted with the field's own format.
        final String creationDate = day + "-" + (month + 1) + "-" + year;
        // A position never bound has a null entry, and the resulting exception is logged. Setting
        // the text fires that row's value watcher, which stores the new value.
        try {
            // Writes through inputArray, which is indexed by adapter position.
            inputArray[datePickerPosition].setText(new DateUtils().formatTimestamp(new DateUtils().toIsoFromDmy(creationDate), fieldModels.get(datePickerPosition).getFormat()));
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

}
