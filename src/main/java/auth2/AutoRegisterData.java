/*
 * Carries one auto-register request, assembled through Builder and frozen at build(). The body can
 * hold both a provider's id-token and check-user's auth-token, plus optional registration details:
 * names, date of birth, password and country code. No field is required or checked here. Whatever
 * the builder was not given is null, and device details come from DeviceInfo through the context.
 */
package auth2;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.device.DeviceInfo;
import app.prefs.SecurePreferences;

/**
 * Body of POST v02/auto-register: signs in, or registers, the holder of an identity provider's
 * id-token (Google, Microsoft, or an invitation link's token, with the auth-token check-user gave),
 * without a one-time code.
 */
public class AutoRegisterData extends DeviceInfo {
    /**
     * Copied exactly as given. Nothing here checks that id-token, provider or auth-token match
     * each other or are present.
     */
    @Expose @SerializedName("id-token") private final String idToken;
    @Expose @SerializedName("auth-token") private final String authToken;
    @Expose @SerializedName("provider") private final String provider;
    @Expose @SerializedName("sign-in-option") private final String signInOption;
    @Expose @SerializedName("app-version") private final String appVersion;
    @Expose @SerializedName("app-type") private final String appType;
    @Expose @SerializedName("region") private final String region;
    @Expose @SerializedName("language") private final String language;
    /**
     * The registration details through country-code are set only when the caller supplies them.
     * For a sign-in of an existing account they can all stay null.
     */
    @Expose @SerializedName("first-name") private final String firstName;
    @Expose @SerializedName("last-name") private final String lastName;
    @Expose @SerializedName("date-of-birth") private final String dateOfBirth;
    @Expose @SerializedName("password") private final String password;
    @Expose @SerializedName("country-code") private final String countryCode;

    /**
     * Private, so only Builder.build creates one. DeviceInfo gets the context before any field is
     * copied. The device id and model from the builder then go through DeviceInfo's setters only
     * when non-null, keeping DeviceInfo's own values otherwise.
     */
    private AutoRegisterData(Builder b) {
        super(b.context);
        idToken = b.idToken;
        authToken = b.authToken;
        provider = b.provider;
        signInOption = b.signInOption;
        appVersion = b.appVersion;
        appType = b.appType;
        region = b.region;
        language = b.language;
        firstName = b.firstName;
        lastName = b.lastName;
        dateOfBirth = b.dateOfBirth;
        password = b.password;
        countryCode = b.countryCode;
        if (b.deviceId != null) setDeviceId(b.deviceId);
        if (b.deviceModel != null) setDeviceModel(b.deviceModel);
    }

    /**
     * Every setter stores one value and returns this for chaining. Calling a setter again
     * overwrites the earlier value, and nothing is validated until the server reads the request.
     */
    public static class Builder {
        private Context context;
        private SecurePreferences preferences;
        private String idToken, authToken, provider, signInOption, appVersion, appType, region, language, firstName,
                lastName, dateOfBirth, password, countryCode, deviceId, deviceModel;

        /**
         * Handed to DeviceInfo's constructor at build(), so it should be set before build().
         */
        public Builder context(Context context) { this.context = context; return this; }
        public Builder securePreferences(SecurePreferences preferences) { this.preferences = preferences; return this; }
        public Builder language(String language) { this.language = language; return this; }
        public Builder idToken(String idToken) { this.idToken = idToken; return this; }
        public Builder authToken(String authToken) { this.authToken = authToken; return this; }
        public Builder provider(String provider) { this.provider = provider; return this; }
        public Builder signInOption(String signInOption) { this.signInOption = signInOption; return this; }
        public Builder appVersion(String appVersion) { this.appVersion = appVersion; return this; }
        public Builder appType(String appType) { this.appType = appType; return this; }
        public Builder region(String region) { this.region = region; return this; }
        public Builder deviceId(String deviceId) { this.deviceId = deviceId; return this; }
        public Builder deviceModel(String deviceModel) { this.deviceModel = deviceModel; return this; }
        public Builder firstName(String firstName) { this.firstName = firstName; return this; }
        public Builder lastName(String lastName) { this.lastName = lastName; return this; }
        public Builder dateOfBirth(String dateOfBirth) { this.dateOfBirth = dateOfBirth; return this; }
        public Builder password(String password) { this.password = password; return this; }
        public Builder countryCode(String countryCode) { this.countryCode = countryCode; return this; }
        /** The request carries no location. */
        public Builder withoutLocation() { return this; }
        /** The request carries no one-time code. */
        public Builder withoutOtp() { return this; }
        /**
         * Builds a new request from the builder's values at this moment. Later changes to the
         * builder do not reach requests already built.
         */
        public AutoRegisterData build() { return new AutoRegisterData(this); }
    }
}
