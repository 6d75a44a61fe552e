/*
 * Builds the JSON part of update-user through ProfileUpdateRequestBuilder. The setters store
 * values, and build() passes the builder to the private constructor. The constructor hands the
 * context to DeviceInfo and copies every field one to one. Unlike LanleRiaRequest, nothing here
 * reads the tokens from storage, so the caller has to supply them. Only the fields the chosen
 * action needs are set, and the rest stay null.
 */
package app.profile.api;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.device.DeviceInfo;
import app.prefs.SecurePreferences;
import app.profile.model.ApiRequestConfig;
import app.profile.model.MigrationInfo;

/**
 * The "json" part of v02/update-user: who asks (user and device tokens), the action ("update",
 * "unlink-photo", "update-migration-info", "add-alternate-email", ...) and what it changes.
 */
public class ProfileUpdateRequest extends DeviceInfo {
    @Expose @SerializedName("user-token") private final String userToken;
    @Expose @SerializedName("device-token") private final String deviceToken;
    @Expose @SerializedName("app-version") private final String appVersion;
    @Expose @SerializedName("app-type") private final String appType;
    @Expose @SerializedName("action") private final String action;
    @Expose @SerializedName("state") private final String state;
    @Expose @SerializedName("language") private final String language;
    @Expose @SerializedName("photo-url") private final String photoUrl;
    @Expose @SerializedName("thumb-url") private final String thumbUrl;
    /**
     * Nested objects: migration-info holds a MigrationInfo whose details sit under its migration
     * key, and config holds an ApiRequestConfig.
     */
    @Expose @SerializedName("migration-info") private final MigrationInfo migrationInfo;
    @Expose @SerializedName("config") private final ApiRequestConfig config;
    @Expose @SerializedName("config-code") private final String configCode;
    @Expose @SerializedName("config-name") private final String configName;

    /**
     * Copies each value as it is, with no checks or defaults, so a missing action or token simply
     * stays null in the request.
     */
    private ProfileUpdateRequest(ProfileUpdateRequestBuilder b) {
        super(b.context);
        userToken = b.userToken;
        deviceToken = b.deviceToken;
        appVersion = b.appVersion;
        appType = b.appType;
        action = b.action;
        state = b.state;
        language = b.language;
        photoUrl = b.photoUrl;
        thumbUrl = b.thumbUrl;
        migrationInfo = b.migrationInfo;
        config = b.config;
        configCode = b.configCode;
        configName = b.configName;
    }

    /**
     * Each setter overwrites the earlier value and returns the same builder. build() can be called
     * more than once, and each call copies the current values into a new request.
     */
    public static class ProfileUpdateRequestBuilder {
        private Context context;
        private SecurePreferences preferences;
        /**
         * All plain Strings, so states, URLs and config codes are sent exactly as the caller
         * formats them.
         */
        private String userToken, deviceToken, appVersion, appType, action, state, language, photoUrl, thumbUrl,
                configCode, configName;
        private MigrationInfo migrationInfo;
        private ApiRequestConfig config;

        public ProfileUpdateRequestBuilder context(Context v) { context = v; return this; }
        public ProfileUpdateRequestBuilder preferences(SecurePreferences v) { preferences = v; return this; }
        /**
         * The tokens are not filled in automatically. userToken and deviceToken have to be set
         * explicitly, or the request carries null for them.
         */
        public ProfileUpdateRequestBuilder userToken(String v) { userToken = v; return this; }
        public ProfileUpdateRequestBuilder deviceToken(String v) { deviceToken = v; return this; }
        public ProfileUpdateRequestBuilder appVersion(String v) { appVersion = v; return this; }
        public ProfileUpdateRequestBuilder appType(String v) { appType = v; return this; }
        public ProfileUpdateRequestBuilder action(String v) { action = v; return this; }
        public ProfileUpdateRequestBuilder state(String v) { state = v; return this; }
        public ProfileUpdateRequestBuilder language(String v) { language = v; return this; }
        public ProfileUpdateRequestBuilder photoUrl(String v) { photoUrl = v; return this; }
        public ProfileUpdateRequestBuilder thumbUrl(String v) { thumbUrl = v; return this; }
        public ProfileUpdateRequestBuilder migrationInfo(MigrationInfo v) { migrationInfo = v; return this; }
        public ProfileUpdateRequestBuilder config(ApiRequestConfig v) { config = v; return this; }
        public ProfileUpdateRequestBuilder configCode(String v) { configCode = v; return this; }
        public ProfileUpdateRequestBuilder configName(String v) { configName = v; return this; }
        /** The device's details (DeviceInfo) go with every request. */
        public ProfileUpdateRequestBuilder withDeviceInfo() { return this; }
        /** The app's version and type go with every request. */
        public ProfileUpdateRequestBuilder withAppInfo() { return this; }
        /**
         * The context goes straight to DeviceInfo, so set it before calling this.
         */
        public ProfileUpdateRequest build() { return new ProfileUpdateRequest(this); }
    }
}
