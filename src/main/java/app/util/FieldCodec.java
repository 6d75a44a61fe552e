package app.util;

import android.text.TextUtils;

/** Text casing for the labels and action buttons of the identity-request screen. */
public class FieldCodec {
    public static String toTitleCase(String text) { return AppUtils.toTitleCase(text); }

    /** The text with its first letter in upper case. */
    public static String getFirstLatterCapitalized(String text) {
        return TextUtils.isEmpty(text) ? text : text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
