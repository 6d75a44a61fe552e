/*
 * Looks up user profile fields from the dashboard database and app settings values by name,
 * returning "" instead of null. resolveValue and getDeepLinkValue are alternative entry points to
 * the two lookups.
 */
package app.util;

import java.util.Map;

import app.dashboard.db.DashboardDatabase;

import com.dorbedex.dorbedex.AppState;

import logging.Logger;

public class ProfileUtils {

    public static String resolveProfileField(String source, String field, String format, DashboardDatabase db) {
        String value = "";

        // String.valueOf turns a null source into "null", so a null source yields "" instead of
        // throwing. Only "profile:user" in any letter case reads the database.
        if (String.valueOf(source).equalsIgnoreCase("profile:user")) {
            // Field names are matched case-sensitively, and a null field becomes "null" and falls
            // to the default case.
            switch (String.valueOf(field)) {
                case "first_name":
                    value = db.getUserString("first_name");
                    break;
                case "last_name":
                    value = db.getUserString("last_name");
                    break;
                case "full_name":
                    value = db.getUserString("full_name");
                    break;
                case "dob":
                    try {
                        // The stored user_dob is converted with toIsoFromMdy, then formatted with
                        // the caller's format; any failure is logged and leaves "".
                        String dob = new DateUtils().toIsoFromMdy(db.getUserString("user_dob"));
                        value = new DateUtils().formatTimestamp(dob, format);
                    } catch(Exception e) {
                        Logger.logError(e);
                    }
                    break;
                case "gender":
                    value = db.getUserString("user_gender");
                    break;
                case "street":
                    value = db.getUserString("user_street");
                    break;
                case "city":
                    value = db.getUserString("user_city");
                    break;
                case "zip":
                    value = db.getUserString("user_zip");
                    break;
                case "state":
                    value = db.getUserString("user_state");
                    break;
                case "country":
                    value = db.getUserString("user_country");
                    break;
                default:
                    value = "";
                    break;
            }
        }

        // The database may return null, which is turned into "" here.
        return value != null ? value : "";
    }

    /**
     * Same result as resolveProfileField for the same arguments.
     */
    public static String resolveValue(String source, String field, String format, DashboardDatabase db) { return resolveProfileField(source, field, format, db); }

    public static String getDeepLinkValue(String key) { return getConfigValue(key); }

    /**
     * Scans all app settings with a case-insensitive key match; if several keys match, the last
     * one seen wins.
     */
    public static String getConfigValue(String configName) {
        String configValue = null;
        for (Map.Entry entry : AppState.getInstance().getSettings().entrySet()) {
            if (configName.equalsIgnoreCase(entry.getKey().toString())) {
                // Plus signs become spaces, so "New+York" is returned as "New York".
                configValue = entry.getValue().toString().replace("+", " ");
            }
        }
        // A missing or empty value is returned as "".
        return AppUtils.isNullOrEmpty(configValue) ? "" : configValue;
    }
}
