/*
 * Makes the intents for deep-link targets. Each public method passes a mode to the private
 * build(), which sets the target class, the link as data, any extras bundle, the mode and the task
 * flags. Search intents also carry the criteria bundle that buildCriteria() makes. The navigate
 * methods start the intent and then finish the calling activity. The EXTRA_ constants are the keys
 * the target screens read.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;

import model.Organization;

/**
 * Builds the intents a deep link leads to (DeepLinkRouter, LinkDispatcherActivity). Every intent
 * carries the link as its data, starts the target on a fresh task, and says in EXTRA_MODE whether
 * the target opens the linked content, redirects to its own flow, or updates what it shows.
 */
public class IntentBuilder {

    public static final String EXTRA_MODE = "DEEP_LINK_MODE";
    public static final String MODE_OPEN = "open";
    public static final String MODE_REDIRECT = "redirect";
    public static final String MODE_UPDATE = "update";
    public static final String MODE_SEARCH = "search";

    public static final String EXTRA_CRITERIA = "SEARCH_CRITERIA";
    public static final String EXTRA_POSITION = "SELECT_DATA_POSITION";
    public static final String EXTRA_VALUE = "SELECT_DATA_VALUE";
    public static final String EXTRA_ORGANIZATION = "ORGANIZATION_MODEL";
    public static final String EXTRA_CODE = "DEEP_LINK_CODE";
    public static final String EXTRA_LABEL = "DEEP_LINK_LABEL";

    public Intent createIntent(Context context, Uri uri, Class<?> target) {
        return build(context, uri, target, MODE_OPEN, null);
    }

    public Intent createRedirectIntent(Context context, Uri uri, Class<?> target) {
        return build(context, uri, target, MODE_REDIRECT, null);
    }

    public Intent createUpdateIntent(Context context, Uri uri, Class<?> target) {
        return build(context, uri, target, MODE_UPDATE, null);
    }

    public Intent createSearchIntent(Context context, Class<?> target, Bundle extras, Bundle criteria, Uri uri) {
        Intent intent = build(context, uri, target, MODE_SEARCH, extras);
        // Put after build(), so it replaces any SEARCH_CRITERIA key the extras bundle carried.
        intent.putExtra(EXTRA_CRITERIA, criteria);
        return intent;
    }

    /**
     * An organisation search (or the one organisation found) that the target screen opens with: the
     * search results screen's arguments, its search map under HASH_MAP_KEY.
     */
    public static Bundle buildCriteria(String instituteValue, String instituteName, String organisationName, String countryCode,
                                      String latitude, String longitude, String zipCode, String radius, String userCountry,
                                      String phoneCountry, Organization organization) {
        // Every key is put even when its value is null, so the target finds the key with a null
        // value. The organisation, if there is one, goes in only as its toString() text.
        HashMap<String, String> search = new HashMap<>();
        search.put("INSTITUTE_VALUE", instituteValue);
        search.put("INSTITUTE_NAME", instituteName);
        search.put("ORGANISATION_NAME", organisationName);
        search.put("ORGANISATION_COUNTRY_CODE", countryCode);
        search.put("ORGANISATION_LATITUDE", latitude);
        search.put("ORGANISATION_LONGITUDE", longitude);
        search.put("ORGANISATION_ZIP_CODE", zipCode);
        search.put("ORGANISATION_RADIUS", radius);
        search.put("USER_COUNTRY_SHORT_NAME", userCountry);
        search.put("PHONE_COUNTRY_SHORT_NAME", phoneCountry);
        if (organization != null) {
            search.put("ORGANISATION_MODEL", organization.toString());
        }
        Bundle criteria = new Bundle();
        // HashMap is Serializable, so the whole map travels as one entry under HASH_MAP_KEY and
        // the receiver has to cast it back to a map.
        criteria.putSerializable("HASH_MAP_KEY", search);
        return criteria;
    }

    public static Bundle createInstitute(String instituteValue, String instituteName, String organisationName, String countryCode,
                                         String latitude, String longitude, String zipCode, String radius, String userCountry,
                                         String phoneCountry, Organization organization) {
        // Returns the same bundle as buildCriteria() under another name; it only delegates, so the
        // two cannot drift apart.
        return buildCriteria(instituteValue, instituteName, organisationName, countryCode, latitude, longitude, zipCode, radius,
                userCountry, phoneCountry, organization);
    }

    /** Opens the target with the organisation (and the card template position and value) the link chose. */
    public void navigate(Activity activity, Class<?> target, Bundle extras, String position, String value,
                         Organization organization, String code, String label, Uri uri) {
        // Uses MODE_OPEN, then puts the chosen values after the extras, so they win over any keys
        // of the same name in extras. A null position, value, code or label is still put as a null
        // entry.
        Intent intent = build(activity, uri, target, MODE_OPEN, extras);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_VALUE, value);
        // Skipped when null, so the target finds no ORGANIZATION_MODEL key at all rather than a
        // null one.
        if (organization != null) {
            intent.putExtra(EXTRA_ORGANIZATION, organization);
        }
        intent.putExtra(EXTRA_CODE, code);
        intent.putExtra(EXTRA_LABEL, label);
        activity.startActivity(intent);
        // The activity finishes right after starting the target, and with the clear-task flag the
        // old task is replaced, so Back does not return here.
        activity.finish();
    }

    /** Opens the target on an organisation search. */
    public void navigateToInstitute(Activity activity, Class<?> target, Bundle extras, Bundle criteria, Uri uri) {
        activity.startActivity(createSearchIntent(activity, target, extras, criteria, uri));
        activity.finish();
    }

    private static Intent build(Context context, Uri uri, Class<?> target, String mode, Bundle extras) {
        Intent intent = new Intent(context, target);
        intent.setData(uri);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Put after the extras, so a DEEP_LINK_MODE key in the extras cannot override the chosen
        // mode.
        intent.putExtra(EXTRA_MODE, mode);
        // NEW_TASK lets a non-activity context start the intent. CLEAR_TASK, which works only
        // together with NEW_TASK, removes the activities already in that task, so the target
        // becomes its root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
