package com.fragment.settings.accountsettings.countrysettings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.CountryAdapter;
import app.util.CountryRepository;
import io.id123.professionalid.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Country picker, started for result 18. Lists the bundled countries (assets/countries.json)
 * under sticky letter headers; tapping one finishes with the string list KEY_ARRAY_DATA
 * [code, dial code, min digits, name] (CountryAdapter).
 */
public class CountrySelectionList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_selection_list);
        StickyListHeadersListView countryList = findViewById(R.id.country_list);
        countryList.setAdapter(new CountryAdapter(this, new CountryRepository().loadCountries(this)));
    }
}
