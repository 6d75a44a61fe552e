package app.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import country.Country;
import logging.Logger;

/**
 * Lookups over the bundled countries.json array. Each static lookup rereads and parses the whole
 * asset on every call.
 */
public class CountryRepository {

    /**
     * Case-insensitive scan in which every matching entry overwrites the result, so the last match
     * wins. With shortCode, lookup is a dial code and the entry's min-digits is returned.
     * Otherwise a code match yields the name and a dial-code match yields the code. No match gives
     * "".
     */
    public static String lookupCountry(Context context, String lookup, boolean shortCode) {
        String iso3Country = "";
        String text;
        try (InputStream is = context.getAssets().open("countries.json")) {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            text = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logWarning(e);
            // A read failure returns null, unlike the empty string returned when nothing matches.
            return null;
        }

        try {
            JSONArray json = new JSONArray(text);
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                if (shortCode) {
                    // dial code -> minimum number of digits
                    if (jsonObject.optString("dial_code", "").equalsIgnoreCase(lookup)) {
                        iso3Country = jsonObject.optString("min-digits", "");
                    }
                } else {
                    // country code -> name, or dial code -> country code
                    if (jsonObject.optString("code", "").equalsIgnoreCase(lookup)) {
                        iso3Country = jsonObject.optString("name", "");
                    } else if (jsonObject.optString("dial_code", "").equalsIgnoreCase(lookup)) {
                        iso3Country = jsonObject.optString("code", "");
                    }
                }
            }
        } catch (JSONException e) {
            Logger.logWarning(e);
        }

        return iso3Country;
    }

    /**
     * Returns the dial_code of the first entry whose code matches, ignoring case. Gives "" when
     * none matches and null when the asset cannot be read.
     */
    public static String getDialCode(Context context, String code) {
        String text;
        try {
            InputStream is = context.getAssets().open("countries.json");

            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);

            is.close();

            text = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logError(e);
            return null;
        }

        try {
            JSONArray json = new JSONArray(text);

            String dialcode = "";
            // loop through each country object looking for
            // the code that matches the one we need the dialcode for
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                // getString throws if an entry lacks code or dial_code. The JSONException ends the
                // scan and "" is returned.
                if (jsonObject.getString("code").equalsIgnoreCase(code)) {
                    // found a match, get the country dialcode
                    dialcode = jsonObject.getString("dial_code");
                    break;
                }
            }

            // if we loaded the json file and searched all the country objects
            // but did not find a match, then return the default of ""
            return dialcode;
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return "";
    }

    /**
     * Same scan as getDialCode but returns the first match's zip-type, with the same null and ""
     * results.
     */
    public static String getZipType(Context context, String code) {
        String text;
        try {
            InputStream is = context.getAssets().open("countries.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logError(e);
            return null;
        }

        try {
            JSONArray json = new JSONArray(text);

            String zipType = "";
            // loop through each country object looking for
            // the code that matches the one we need the zip type for
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                if (jsonObject.getString("code").equalsIgnoreCase(code)) {
                    // found a match, get the country zip type
                    zipType = jsonObject.getString("zip-type");
                    break;
                }
            }

            // if we loaded the json file and searched all the country objects
            // but did not find a match, then return the default of ""
            return zipType;
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return "";
    }

    /**
     * Scans the given list, not the asset. The last match wins, no match gives "", and a null code
     * throws.
     */
    public String findNameByCode(String code, ArrayList<Country> countries) {
        String countryName = "";
        for (int i = 0; i < countries.size(); i++) {
            if (code.equalsIgnoreCase(countries.get(i).getCode())) {
                countryName = countries.get(i).getName();
            }
        }
        return countryName;
    }

    /**
     * Same as findNameByCode but returns the dial code.
     */
    public String findDialCodeByCode(String code, ArrayList<Country> countries) {
        String countryName = "";
        for (int i = 0; i < countries.size(); i++) {
            if (code.equalsIgnoreCase(countries.get(i).getCode())) {
                countryName = countries.get(i).getDialCode();
            }
        }
        return countryName;
    }

    /**
     * Reads a different asset path from the other lookups. Returns the first match's
     * region_short_code, and null for no match, a read failure or a parse failure.
     */
    public String getRegionShortCode(Context context, String code) {
        String text;
        try {
            InputStream in = context.getAssets().open("id123-vertical-apps-configfile/countries.json");
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            text = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logError(e);
            return null;
        }

        try {
            JSONArray json = new JSONArray(text);

            String region_shortcode;
            // loop through each country object looking for
            // the code that matches the one we need the region_shortcode for
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                if (jsonObject.getString("code").equalsIgnoreCase(code)) {
                    // found a match, get the region code
                    region_shortcode = jsonObject.getString("region_short_code");
                    return region_shortcode;
                }
            }
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return null;
    }

    /** The name LinkDispatcherActivity and DeepLinkRouter use for getRegionShortCode. */
    public String getRegionAbbr(Context context, String code) {
        return getRegionShortCode(context, code);
    }

    /**
     * Builds one Country per entry, using "" for any missing field. A read failure gives an empty
     * list, and a parse failure keeps the entries built before it.
     */
    public ArrayList<Country> loadCountries(Context context) {
        String text;
        try {
            InputStream is = context.getAssets().open("countries.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            text = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logError(e);
            return new ArrayList<>();
        }

        ArrayList<Country> countries = new ArrayList<Country>();

        try {
            JSONArray json = new JSONArray(text);
            // build a country entry from each country object
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                Country country = new Country();
                country.setName(jsonObject.optString("name", ""));
                country.setCode(jsonObject.optString("code", ""));
                country.setDialCode(jsonObject.optString("dial_code", ""));
                country.setFlagIcon(jsonObject.optString("flag-icon", ""));
                country.setMinDigits(jsonObject.optString("min-digits", ""));
                country.setZipType(jsonObject.optString("zip-type", ""));
                countries.add(country);
            }
        } catch (JSONException e) {
            Logger.logError(e);
        }

        return countries;
    }
}
