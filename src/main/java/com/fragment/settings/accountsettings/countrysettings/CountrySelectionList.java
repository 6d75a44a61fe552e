package com.fragment.settings.accountsettings.countrysettings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.util.AppUtils;
import logging.Logger;

/**
 * Country picker (request 18): lists the countries of the countries.json asset by name; a tap
 * finishes with KEY_ARRAY_DATA = [code, dial code, min digits, name].
 */
public class CountrySelectionList extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final JSONArray countries = readCountries();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < countries.length(); i++) {
            JSONObject country = countries.optJSONObject(i);
            names.add(country.optString("name") + "  " + country.optString("dial_code"));
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject country = countries.optJSONObject(position);
            ArrayList<String> keys = new ArrayList<>();
            keys.add(country.optString("code"));
            keys.add(country.optString("dial_code"));
            keys.add(country.optString("min-digits"));
            keys.add(country.optString("name"));
            AppUtils.finishWithList(this, "KEY_ARRAY_DATA", keys);
        });
        setContentView(listView);
    }

    private JSONArray readCountries() {
        try (InputStream is = getAssets().open("countries.json")) {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            return new JSONArray(new String(buffer, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.logError(e);
            return new JSONArray();
        }
    }
}
