/*
 * Carries one authenticate-user request, assembled through Builder and frozen at build(). Every
 * field is final and is copied once from the builder. The builder checks nothing, so any value
 * never set stays null in the request. Device details come from DeviceInfo, which receives the
 * context. Only the builder's device id and model can override those details.
 */
package auth2;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.device.DeviceInfo;
import app.prefs.SecurePreferences;

/**
 * Body of POST v02/authenticate-user (as JSON, or as the "json" part next to a "photo"): asks the
 * server to send a one-time code for the sign-in that check-user opened (auth-token), for an
 * action such as "restore" or "register". A registration adds the new user's details.
 */
public class AuthenticateUserData extends DeviceInfo {
    @Expose @SerializedName("auth-token") private final String authToken;
    @Expose @SerializedName("action") private final String action;
    @Expose @SerializedName("app-version") private final String appVersion;
    @Expose @SerializedName("app-type") private final String appType;
    @Expose @SerializedName("platform") private final String platform;
    @Expose @SerializedName("country-code") private final String countryCode;
    @Expose @SerializedName("language") private final String language;
    /**
     * A nested object whose own five fields are sent under this key. It is null unless the builder
     * was given one.
     */
    @Expose @SerializedName("user-auth-data") private final UserAuthData userAuthData;
    /**
     * The attestation object under app-attestation. It is null when the builder was given none.
     */
    @Expose @SerializedName("app-attestation") private final PlayIntegrityModel integrity;

    /**
     * Private, so build() is the only way to create one. DeviceInfo is given the context first.
     * Lines below then replace the device id and model only when the builder holds them, and a
     * null leaves DeviceInfo's value in place.
     */
    private AuthenticateUserData(Builder b) {
        super(b.context);
        authToken = b.authToken;
        action = b.action;
        appVersion = b.appVersion;
        appType = b.appType;
        platform = b.platform;
        countryCode = b.countryCode;
        language = b.language;
        userAuthData = b.userAuthData;
        integrity = b.integrity;
        if (b.deviceId != null) setDeviceId(b.deviceId);
        if (b.deviceModel != null) setDeviceModel(b.deviceModel);
    }

    /**
     * Each setter stores its value and returns the same builder for chaining. A later call to the
     * same setter overwrites the earlier value.
     */
    public static class Builder {
        private Context context;
        private SecurePreferences preferences;
        private String authToken, action, appVersion, appType, platform, countryCode, language, deviceId, deviceModel;
        private UserAuthData userAuthData;
        private PlayIntegrityModel integrity;

        /**
         * Passed on to DeviceInfo's constructor, so it should be set before build().
         */
        public Builder context(Context context) { this.context = context; return this; }
        public Builder securePreferences(SecurePreferences preferences) { this.preferences = preferences; return this; }
        public Builder language(String language) { this.language = language; return this; }
        public Builder authToken(String authToken) { this.authToken = authToken; return this; }
        public Builder action(String action) { this.action = action; return this; }
        public Builder appVersion(String appVersion) { this.appVersion = appVersion; return this; }
        public Builder appType(String appType) { this.appType = appType; return this; }
        public Builder deviceId(String deviceId) { this.deviceId = deviceId; return this; }
        public Builder deviceModel(String deviceModel) { this.deviceModel = deviceModel; return this; }
        public Builder platform(String platform) { this.platform = platform; return this; }
        public Builder countryCode(String countryCode) { this.countryCode = countryCode; return this; }
        public Builder userAuthData(UserAuthData userAuthData) { this.userAuthData = userAuthData; return this; }
        public Builder integrity(PlayIntegrityModel integrity) { this.integrity = integrity; return this; }
        /** The request carries no location. */
        public Builder withoutLocation() { return this; }
        /** The request carries no one-time code: the server sends one. */
        public Builder withoutOtp() { return this; }
        /**
         * Each call makes a new object from the builder's current values. The same builder can
         * therefore produce several requests.
         */
        public AuthenticateUserData build() { return new AuthenticateUserData(this); }
    }
}
