package auth2;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.device.DeviceInfo;
import app.prefs.SecurePreferences;

/**
 * Body of POST v02/check-user: who is signing in (an e-mail address, a phone number, or a token
 * from a link, as identifier-type says). The server answers with an auth-token for the next step.
 * A device that is already signed in also sends its user and device tokens.
 */
public class CheckUserData extends DeviceInfo {
    @Expose @SerializedName("identifier") private final String identifier;
    @Expose @SerializedName("identifier-type") private final String identifierType;
    @Expose @SerializedName("app-version") private final String appVersion;
    @Expose @SerializedName("app-type") private final String appType;
    @Expose @SerializedName("region") private final String region;
    @Expose @SerializedName("language") private final String language;
    @Expose @SerializedName("user-token") private final String userToken;
    @Expose @SerializedName("device-token") private final String deviceToken;

    private CheckUserData(Builder b) {
        super(b.context);
        identifier = b.identifier;
        identifierType = b.identifierType;
        appVersion = b.appVersion;
        appType = b.appType;
        region = b.region;
        language = b.language;
        userToken = b.preferences == null ? null : b.preferences.getString2(b.context, "USER_TOKEN");
        deviceToken = b.preferences == null ? null : b.preferences.getString2(b.context, "DEVICE_TOKEN");
        if (b.deviceId != null) setDeviceId(b.deviceId);
    }

    public static class Builder {
        private Context context;
        private SecurePreferences preferences;
        private String identifier, identifierType, deviceId, appVersion, appType, region, language;

        public Builder context(Context context) { this.context = context; return this; }
        public Builder securePreferences(SecurePreferences preferences) { this.preferences = preferences; return this; }
        public Builder region(String region) { this.region = region; return this; }
        public Builder language(String language) { this.language = language; return this; }
        public Builder identifier(String identifier) { this.identifier = identifier; return this; }
        public Builder identifierType(String identifierType) { this.identifierType = identifierType; return this; }
        public Builder deviceId(String deviceId) { this.deviceId = deviceId; return this; }
        public Builder appVersion(String appVersion) { this.appVersion = appVersion; return this; }
        public Builder appType(String appType) { this.appType = appType; return this; }
        /** The request carries no location. */
        public Builder withoutLocation() { return this; }
        /** The request carries no one-time code. */
        public Builder withoutOtp() { return this; }
        public CheckUserData build() { return new CheckUserData(this); }
    }
}
