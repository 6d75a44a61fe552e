/*
 * Resolves a user-facing error message from an error code, using a JSON table in the raw resource
 * errorcode. The table is read only when the code is "ENO01" or no usable default message was
 * given. Otherwise the caller's default message is returned unchanged. Two further methods return
 * fixed lists of special codes.
 */
package app.util;

import android.app.Activity;
import android.content.Context;

import io.id123.professionalid.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;

public class ErrorMessages {

    public static String getErrorMessage(Context context, String code, String defaultMessage) {
        // && binds tighter than ||, so the table is read when code is "ENO01" or when
        // defaultMessage is null, empty or the text "null". For example, code "X12" with default
        // "Timeout" returns "Timeout" without touching the file.
        if (!AppUtils.isNullOrEmpty(code) && code.equals("ENO01")
                || defaultMessage == null || defaultMessage.isEmpty() || defaultMessage.equalsIgnoreCase("null")) {
            // The context has to be an Activity, or this cast throws ClassCastException.
            Activity activity = (Activity) context;
            String message = "";

            String json;
            try {
                InputStream is = activity.getResources().openRawResource(R.raw.errorcode);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new String(buffer, StandardCharsets.UTF_8);

            } catch (IOException e) {
                Logger.logError(e);
                // A failure to read the resource returns null rather than a message.
                return null;
            }

            try {
                // Try to get the error message
                if (code == null || code.isEmpty() || code.equalsIgnoreCase("null")) {
                    if (defaultMessage == null || defaultMessage.isEmpty() || defaultMessage.equalsIgnoreCase("null")) {
                        message = "Oops...Something went wrong!";
                    } else {
                        message = defaultMessage;
                    }
                } else {
                    // Iterate through the json file and search for the error code message
                    JSONArray values = new JSONArray(json);
                    // The table is an array of objects; every key of each object is compared
                    // case-sensitively with the code.
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject code1 = values.getJSONObject(i);

                        Iterator<String> keys = code1.keys();
                        while (keys.hasNext()) {
                            // set key received from json
                            String codeJson = keys.next();

                            // check if codeJson is the error code
                            if (codeJson.equals(code)) {
                                message = code1.getString(codeJson);
                                // Leaves only the key loop; the outer loop is stopped by the check
                                // below once a message is set.
                                break;
                            }
                        }
                        // stop once the error code message is found
                        if (!message.isEmpty()) {
                            break;
                        }
                    }
                    // if error code not found then set default error message
                    if (message.isEmpty()) {
                        if (defaultMessage == null || defaultMessage.isEmpty() || defaultMessage.equalsIgnoreCase("null")) {
                            message = "Oops...Something went wrong!";
                        } else {
                            message = defaultMessage;
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse failure is logged, and whatever message was built so far is returned,
                // which may be "".
                Logger.logError(e);
            }

            return message;
        }

        return defaultMessage;
    }

    // Other names callers use for getErrorMessage
    public static String getJsonErrorMsgFromAsset(Context context, String code, String defaultMessage) {
        // Delegates with the same arguments, so all three names behave identically.
        return getErrorMessage(context, code, defaultMessage);
    }

    public static String getMessage(Context context, String code, String defaultMessage) {
        return getErrorMessage(context, code, defaultMessage);
    }

    /**
     * Each call returns a new list holding only "SB401".
     */
    public ArrayList<String> getBlockedCodes() {
        ArrayList<String> blockedCodes = new ArrayList<>();
        blockedCodes.add("SB401");
        return blockedCodes;
    }

    public ArrayList<String> getAlternateCodes() {
        // Holds the same single code as getBlockedCodes.
        ArrayList<String> alternateCodes = new ArrayList<>();
        alternateCodes.add("SB401");
        return alternateCodes;
    }
}
