/*
 * Builds the verify-user body with Builder. The setters fill fields, sign() fills missing tokens,
 * finish() sets the timestamp, and build() copies everything into the request's final fields.
 * sign() and finish() act only on the builder's state at the moment they run. For that reason they
 * go after the context, the preferences and the setters they depend on, and before build(). A
 * device id, if one is given, is passed to setDeviceId after DeviceInfo has been built from the
 * context.
 */
package app.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.device.DeviceInfo;
import app.prefs.SecurePreferences;

/**
 * Body of the verify-user request: the one-time code the user typed for the sign-in or action that
 * auth-token names, or, once a code was checked, a follow-up action (e.g. "add-credential") for
 * that auth-token. sign() adds the stored user and device tokens unless given; finish() stamps the
 * time.
 */
public class VerifyUserRequest extends DeviceInfo {
    @Expose @SerializedName("auth-token") private final String token;
    @Expose @SerializedName("code") private final String code;
    @Expose @SerializedName("action") private final String action;
    @Expose @SerializedName("user-token") private final String userToken;
    @Expose @SerializedName("device-token") private final String deviceToken;
    @Expose @SerializedName("app-version") private final String appVersion;
    @Expose @SerializedName("app-type") private final String appType;
    @Expose @SerializedName("region") private final String region;
    @Expose @SerializedName("language") private final String language;
    @Expose @SerializedName("request-timestamp") private final String requestTimestamp;

    private VerifyUserRequest(Builder b) {
        super(b.context);
        token = b.token;
        code = b.code;
        action = b.action;
        userToken = b.userToken;
        deviceToken = b.deviceToken;
        appVersion = b.appVersion;
        appType = b.appType;
        region = b.region;
        language = b.language;
        requestTimestamp = b.requestTimestamp;
        // Called only with a non-null id, so a builder without one leaves the inherited device id
        // untouched.
        if (b.deviceId != null) setDeviceId(b.deviceId);
    }

    public static class Builder {
        private Context context;
        private SecurePreferences preferences;
        private String token, code, action, userToken, deviceToken, appVersion, appType, region, language,
                deviceId, requestTimestamp;

        public Builder setContext(Context context) { this.context = context; return this; }
        public Builder setPreferences(SecurePreferences preferences) { this.preferences = preferences; return this; }
        public Builder setLanguage(String language) { this.language = language; return this; }
        public Builder setToken(String token) { this.token = token; return this; }
        public Builder setCode(String code) { this.code = code; return this; }
        public Builder setAction(String action) { this.action = action; return this; }
        public Builder setUserToken(String userToken) { this.userToken = userToken; return this; }
        public Builder setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; return this; }
        public Builder setAppVersion(String appVersion) { this.appVersion = appVersion; return this; }
        public Builder setAppType(String appType) { this.appType = appType; return this; }
        public Builder setDeviceId(String deviceId) { this.deviceId = deviceId; return this; }
        public Builder setRegion(String region) { this.region = region; return this; }

        /** Adds this device's stored user and device tokens, unless they were set. */
        public Builder sign() {
            // Each token is checked separately, so a caller may set one and let the other come
            // from the preferences. With no preferences set, unset tokens stay null. Set the
            // context first, because it is passed to the lookup.
            if (preferences != null && userToken == null) userToken = preferences.getString2(context, "USER_TOKEN");
            if (preferences != null && deviceToken == null) deviceToken = preferences.getString2(context, "DEVICE_TOKEN");
            return this;
        }

        /** Stamps the request with the current UTC time. */
        public Builder finish() {
            // The +0000 suffix is literal text, so the time has to be formatted in UTC for it to
            // be correct, for example 14:05:09 UTC ends in T14:05:09+0000. A new formatter is made
            // on each call, so no SimpleDateFormat instance is shared between threads.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            requestTimestamp = format.format(new Date());
            return this;
        }

        /**
         * Without finish() the timestamp is null, and without sign() only the tokens that were set
         * explicitly are sent.
         */
        public VerifyUserRequest build() { return new VerifyUserRequest(this); }
    }
}
