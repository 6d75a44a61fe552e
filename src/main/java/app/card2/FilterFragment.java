/*
 * Shows the institution search filters and opens the organisation search with the chosen values.
 * The fragment reads a serialized string map from its arguments and prefills the institute name,
 * zip code, radius and country from it. The user edits the name directly, the zip code through a
 * dialog, the radius with a spinner and the country through a separate activity whose result
 * arrives in onActivityResult. The fields radius, countryShortName and numericOnly carry the
 * current choices between these callbacks. Applying checks that a name or zip code was given, then
 * rebuilds the map from the current widget values and opens OrganisationSearchFragment with it.
 */
package app.card2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.analytics.AnalyticsTracker;
import app.util.ActionCallback;
import app.util.AppDialogs;
import app.util.AppUtils;
import app.util.CountryRepository;

import com.fragment.settings.accountsettings.countrysettings.CountrySelectionList;

import io.id123.professionalid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import model.Organization;

public class FilterFragment extends BaseProgressFragment implements TextWatcher, View.OnClickListener {
    public static String TAG = "FilterFragment";
    /**
     * Appended to each radius number for display and stripped again when a selection is read back,
     * so radius itself holds only the number, e.g. "5".
     */
    private final String unitSuffix = " mi";
    private String radius = "";
    private CoordinatorLayout coordinatorLayout;
    private TextView requestInstituteName, selectInstituteName, countryNameView, zipButton, applyButton;
    private LinearLayout addRequestLayout, searchByLayout;
    private EditText instituteEditText;
    private Spinner radiusSpinner;
    private String countryShortName = "";
    /**
     * Set by updateSearchModeVisibility and read by the zip dialog to choose between a number
     * keypad and a text keypad.
     */
    private boolean numericOnly = false;
    private TableRow countryTableRow;
    private View countryDivider;
    private RelativeLayout locationLayout;

    /**
     * The width depends on zipButton's text, not on the button argument. Empty text or fewer than
     * 6 characters gives a fixed 62dp width, and exactly 6 or more gives WRAP_CONTENT. For
     * example, "12345" stays 62dp wide, while "123456" and "SW1A1AA" wrap. The height is always
     * the 48dp dimension.
     */
    private void setZipButtonLayoutParams(TextView button) {
        button.setLayoutParams(
                (zipButton.getText().toString().isEmpty() ? new FrameLayout.LayoutParams(AppUtils.dpToPxTyped(getActivity(), getResources().getDimension(R.dimen.dp_62)), AppUtils.dpToPxTyped(getActivity(), getResources().getDimension(R.dimen.dp_48))) : zipButton.getText().toString().length() > 6 ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dpToPxTyped(getActivity(), getResources().getDimension(R.dimen.dp_48))) : zipButton.getText().toString().length() < 6 ? new FrameLayout.LayoutParams(AppUtils.dpToPxTyped(getActivity(), getResources().getDimension(R.dimen.dp_62)), AppUtils.dpToPxTyped(getActivity(), getResources().getDimension(R.dimen.dp_48))) : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dpToPxTyped(getActivity(), getResources().getDimension(R.dimen.dp_48))))
        );
    }

    /**
     * Runs from both the apply button and the apply menu item.
     */
    private void applySearch() {
        // Whitespace-only names count as empty, so a search needs at least a non-blank name or a
        // non-empty zip code.
        if (instituteEditText.getText().toString().trim().isEmpty() && zipButton.getText().toString().isEmpty()) {
            // Clears any leftover spaces so the field shows its hint again behind the error
            // dialog.
            instituteEditText.setText("");
            // The message is assembled from the institute label passed in the arguments, e.g. the
            // label followed by "name and/or zip code". Every callback is a no-op because the
            // dialog only informs.
            new AppDialogs(getActivity(), getResources().getString(R.string.error_title), getResources().getString(R.string.please_enter) + " " + getFilterArguments().get("INSTITUTE_NAME") + " " + getResources().getString(R.string.name_and_or) + " " + getResources().getString(R.string.zip_code) + ".", getResources().getString(R.string.ok), new ActionCallback() {
                @Override
                public void onResult(int resultCode, String result, String selectedConsent, Organization organization) {
                }

                @Override
                public void onMessage(CharSequence message) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onDone() {

                }
            });
        } else {
            // The map is rebuilt from the current widget state, so edits made here replace the
            // values that arrived in the arguments. Only INSTITUTE_VALUE, INSTITUTE_NAME and
            // PHONE_COUNTRY_SHORT_NAME are copied through unchanged.
            AppUtils.showHashMapFragment(new OrganisationSearchFragment(),
                    getActivity(), OrganisationSearchFragment.TAG, new Bundle(),
                    buildFilterMap(
                            getFilterArguments().get("INSTITUTE_VALUE"),     // INSTITUTE_VALUE
                            getFilterArguments().get("INSTITUTE_NAME"),       // INSTITUTE_NAME
                            instituteEditText.getText().toString(),           // ORGANISATION_NAME
                            zipButton.getText().toString(),                   // ORGANISATION_ZIP_CODE
                            radius,                                           // ORGANISATION_RADIUS
                            countryShortName,                                 // USER_COUNTRY_SHORT_NAME
                            getFilterArguments().get("PHONE_COUNTRY_SHORT_NAME"), // PHONE_COUNTRY_SHORT_NAME
                            countryNameView.getText().toString()             // PHONE_COUNTRY_FULL_NAME
                    ),
                    false
            );
        }
    }

    /**
     * Parses the arguments again on every call, so get(...) on the result returns null for any key
     * that was not passed. Arguments must be set, because getArguments() is used without a null
     * check. A missing HASH_MAP_KEY gives an empty map.
     */
    private HashMap<String, String> getFilterArguments() {
        HashMap<String, String> passedHashmap = new HashMap<>();
        Bundle arguments = getArguments();
        if (null != arguments.getSerializable("HASH_MAP_KEY")) {
            passedHashmap = (HashMap<String, String>) arguments.getSerializable("HASH_MAP_KEY");
        }
        return passedHashmap;
    }

    /**
     * Uses the same key names that getFilterArguments and createContentView read, so the search
     * fragment can hand the map back here unchanged.
     */
    private HashMap<String, String> buildFilterMap(
            String instituteValue,
            String instituteName,
            String organisationName,
            String zipCode,
            String radius,
            String userCountryShortName,
            String phoneCountryShortName,
            String phoneCountryFullName
    ) {
        HashMap<String, String> filterArguments = new HashMap<>();
        filterArguments.put("INSTITUTE_VALUE", instituteValue);
        filterArguments.put("INSTITUTE_NAME", instituteName);
        filterArguments.put("ORGANISATION_NAME", organisationName);
        filterArguments.put("ORGANISATION_ZIP_CODE", zipCode);
        filterArguments.put("ORGANISATION_RADIUS", radius);
        filterArguments.put("USER_COUNTRY_SHORT_NAME", userCountryShortName);
        filterArguments.put("PHONE_COUNTRY_SHORT_NAME", phoneCountryShortName);
        filterArguments.put("PHONE_COUNTRY_FULL_NAME", phoneCountryFullName);
        return filterArguments;
    }

    /**
     * Asks CountryRepository how the current country's postal codes look. A null answer leaves the
     * visibility and numericOnly unchanged.
     */
    private void updateSearchModeVisibility() {
        String type = CountryRepository.getZipType(getActivity(), countryShortName);
        if(null != type) {
            // "numeric" and "alpha-numeric" both keep the zip row visible, and only "numeric"
            // restricts the dialog to digits.
            if (type.equalsIgnoreCase("numeric")) {
                numericOnly = true;
            } else {
                numericOnly = false;
                // Any other type hides the zip row and clears the code, so a stale zip from a
                // previous country is not sent with the search.
                if (!type.equalsIgnoreCase("alpha-numeric")) {
                    locationLayout.setVisibility(View.GONE);
                    zipButton.setText("");
                    countryDivider.setVisibility(View.GONE);
                    return;
                }
            }
            locationLayout.setVisibility(View.VISIBLE);
            countryDivider.setVisibility(View.VISIBLE);
            // Re-sizes the button because the row may just have become visible with text already
            // in it.
            updateZipButtonLayout();
        }
    }

    /**
     * organizationName is dereferenced directly, so the arguments must carry ORGANISATION_NAME,
     * even if it is empty. A null fullCountryName falls back to the device's country name from
     * AppUtils.
     */
    private void setupInstitute(TextView textView, String instituteName, String zipCode, String organizationName, String fullCountryName) {
        setupRequestLabel(instituteName);
        textView.setText(getResources().getString(R.string.institution));
        zipButton.setText(zipCode);
        if (!organizationName.isEmpty()) {
            instituteEditText.setText(organizationName);
        } else {
            instituteEditText.setHint(getResources().getString(R.string.enter_small) + " " + textView.getText().toString() + " " + getResources().getString(R.string.name_small));
        }
        countryNameView.setText(fullCountryName == null ? AppUtils.getCountryName(getActivity()) : fullCountryName);
        String searchTitle = getResources().getString(R.string.select_by) + " "+ instituteName + " " + getResources().getString(R.string.name_capital);
        searchByLayout.setContentDescription(searchTitle);
    }

    /**
     * The spinner_textview layout renders each "N mi" string.
     */
    private void setRadiusAdapter(ArrayList<String> items, Spinner spinner) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_textview, items);
        spinner.setAdapter(adapter);
    }

    /**
     * Lower-cases the label and adds a question mark, e.g. "School" becomes "school?". A null or
     * empty name leaves the label and its content description untouched.
     */
    private void setupRequestLabel(String instituteName) {
        if(!AppUtils.isNullOrEmpty(instituteName)) {
            String name = instituteName.toLowerCase() + "?";
            requestInstituteName.setText(name);
            String addText = getResources().getString(R.string.request_to_add_your) +  instituteName;
            addRequestLayout.setContentDescription(addText);
        }
    }

    /**
     * Assumes the host is an AppCompatActivity with a support action bar, because the cast and
     * getSupportActionBar() are not checked.
     */
    private void setupActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.filters));
    }

    private void updateZipButtonLayout() {
        setZipButtonLayoutParams(zipButton);
    }

    /**
     * Binds every view field. This must run before onPostResume or any setup method, because all
     * of them dereference these fields.
     */
    @Override
    public void onViewCreated2(View view) {
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        requestInstituteName = (TextView) view.findViewById(R.id.request_institute_name);
        addRequestLayout = (LinearLayout) view.findViewById(R.id.add_request_linear);
        selectInstituteName = (TextView) view.findViewById(R.id.select_institute_name);
        zipButton = (TextView) view.findViewById(R.id.zip_button);
        applyButton = (TextView) view.findViewById(R.id.apply_button);
        instituteEditText = (EditText) view.findViewById(R.id.edit_text_institute);
        radiusSpinner = (Spinner) view.findViewById(R.id.radius_spinner);
        locationLayout = (RelativeLayout) view.findViewById(R.id.location_relative);
        countryDivider = view.findViewById(R.id.view_line_country);
        countryTableRow = (TableRow) view.findViewById(R.id.table_layout_country);
        countryNameView = (TextView) view.findViewById(R.id.text_country_name);
        searchByLayout = (LinearLayout) view.findViewById(R.id.linear_search_by);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);


        // Records one analytics event each time the filter screen's view is built.
        AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_INSTITUTION_SEARCH_FILTERS, null, null);
        onViewCreated2(view);
        // Called directly here so the click listeners are attached as soon as the views are bound.
        onPostResume();

        setupActionBar();
        setHasOptionsMenu(true);

        setupInstitute(
                selectInstituteName,
                getFilterArguments().get("INSTITUTE_NAME"),
                getFilterArguments().get("ORGANISATION_ZIP_CODE"),
                getFilterArguments().get("ORGANISATION_NAME"),
                getFilterArguments().get("PHONE_COUNTRY_FULL_NAME")
        );

        // countryShortName must be set before updateSearchModeVisibility at the end of this
        // method, because that method looks up the zip type for it.
        countryShortName = getFilterArguments().get("USER_COUNTRY_SHORT_NAME");
        // Builds twenty choices from "1 mi" to "20 mi", so position p holds p+1 miles.
        final String[] radiusItems = new String[]{"1"+unitSuffix, "2"+unitSuffix, "3"+unitSuffix, "4"+unitSuffix, "5"+unitSuffix, "6"+unitSuffix, "7"+unitSuffix, "8"+unitSuffix, "9"+unitSuffix, "10"+unitSuffix, "11"+unitSuffix, "12"+unitSuffix, "13"+unitSuffix, "14"+unitSuffix, "15"+unitSuffix, "16"+unitSuffix, "17"+unitSuffix, "18"+unitSuffix, "19"+unitSuffix, "20"+unitSuffix};
        final ArrayList<String> radiusOptions = new ArrayList<>(Arrays.asList(radiusItems));
        radius = getFilterArguments().get("ORGANISATION_RADIUS");
        setRadiusAdapter(radiusOptions, radiusSpinner);
        // radius must not be null here, so ORGANISATION_RADIUS has to be present in the arguments.
        // A stored "5" becomes "5 mi", found at index 4.
        if(!radius.isEmpty()) {
            String radiusItem = radius + unitSuffix;
            int selectedPosition = radiusOptions.indexOf(radiusItem);
            radiusSpinner.setSelection(selectedPosition);
        }
        // Each selection overwrites radius with the bare number, e.g. "7 mi" becomes "7", which is
        // the form applySearch sends.
        radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                radius = radiusOptions.get(position).replace(unitSuffix, "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // This fragment is the watcher, so afterTextChanged below receives the field's edits.
        instituteEditText.addTextChangedListener(this);
        if (!instituteEditText.getText().toString().isEmpty()) {
            // Once a name is prefilled, the hint is switched to the shorter form without the
            // institute label, matching afterTextChanged.
            instituteEditText.setHint(getResources().getString(R.string.enter_small) + " " + getResources().getString(R.string.name_small));
        }
        // Sizes the zip button for the prefilled code first, and the visibility check below may
        // then hide the row and clear it.
        updateZipButtonLayout();
        updateSearchModeVisibility();
        return view;
    }

    @Override
    public void onPostResume() {
        // All four views route to onClick, which tells them apart by view id.
        addRequestLayout.setOnClickListener(this);
        zipButton.setOnClickListener(this);
        countryTableRow.setOnClickListener(this);
        applyButton.setOnClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int before) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Compares by identity so that only edits to the institute field are handled.
        if (s == instituteEditText.getEditableText()) {
            if (!instituteEditText.getText().toString().isEmpty()) {
                instituteEditText.setHint(getResources().getString(R.string.enter_small) + " " + getResources().getString(R.string.name_small));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 18 matches the one passed when the country list is opened in onClick.
        if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
            // The result list holds the short country code at index 0 and the display name at
            // index 3. The zip rules are then recomputed for the new country.
            countryShortName = data.getStringArrayListExtra("KEY_ARRAY_DATA").get(0);
            countryNameView.setText(data.getStringArrayListExtra("KEY_ARRAY_DATA").get(3));
            updateSearchModeVisibility();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.add_request_linear:
                // Passes the zip code from the original arguments rather than the one currently
                // shown on the button.
                AppUtils.showThreeKeyFragment(new AddRequestFragment(), getActivity(), "AddRequestFragment", new Bundle(),
                        "INSTITUTE_TYPE", getFilterArguments().get("INSTITUTE_VALUE"),
                        "ORGANISATION_ZIP_CODE", getFilterArguments().get("ORGANISATION_ZIP_CODE"),
                        "PHONE_COUNTRY_SHORT_NAME" , getFilterArguments().get("PHONE_COUNTRY_SHORT_NAME")
                );
                break;
            case R.id.zip_button:
                // Opens an input dialog prefilled with the current code, using a numeric keyboard
                // when numericOnly is set.
                new AppDialogs(getActivity(), zipButton.getText().toString(), numericOnly ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT, new ActionCallback() {
                    @Override
                    public void onResult(int resultCode, String result, String selectedConsent, Organization organization) {

                    }

                    @Override
                    public void onMessage(CharSequence message) {
                        // An empty entry sets the text to null, which clears the button, so the
                        // next layout pass picks the fixed 62dp width.
                        if (!message.toString().isEmpty()) {
                            zipButton.setText(message.toString());
                        } else if (message.toString().isEmpty()) {
                            zipButton.setText(null);
                        }
                        updateZipButtonLayout();
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onDone() {

                    }

                });
                break;
            case R.id.table_layout_country:
                // Hides the keyboard before the country list activity covers the screen.
                AppUtils.hideSoftInput(getActivity(), v);
                AppUtils.startActivityForResultSimple(getActivity(), CountrySelectionList.class, 18, true);
                break;
            case R.id.apply_button:
                applySearch();
                break;

            default: break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the host before this fragment's menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.fragment_filter, menu);
        super.onCreateOptionsMenu(menu, inflater);
        AppUtils.styleMenuItems(getActivity(), menu);
        MenuItem applyIcon = menu.findItem(R.id.apply_menu_item);
        // The apply item stays hidden, so searches normally start from the apply button, though
        // onOptionsItemSelected still handles the item.
        applyIcon.setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shares the validation and navigation in applySearch with the apply button.
        if (item.getItemId() == R.id.apply_menu_item) {
            applySearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
