/*
 * Carries one issue-card request, assembled through Builder and fixed at build. The builder
 * collects values through chained setters, prepare() fills missing tokens from stored preferences
 * and stamps the UTC time, and build() copies everything into final fields. Only identity and
 * token stay settable afterwards. The @SerializedName annotations give the JSON keys.
 */
package model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.device.DeviceInfo;
import app.prefs.SecurePreferences;
import auth2.AuthIdentity;

/**
 * The "json" part of v02/issue-card: a card asked for from a template (or a step of its workflow,
 * as action says: "initialize", "check-card-exists", ...), or an update of the card card-id; with
 * the filled-in fields, and for single sign-on cards the identity.
 */
public class IssueCardRequest extends DeviceInfo {
    @Expose @SerializedName("app-version") private final String appVersion;
    @Expose @SerializedName("app-type") private final String appType;
    @Expose @SerializedName("user-token") private final String userToken;
    @Expose @SerializedName("device-token") private final String deviceToken;
    @Expose @SerializedName("source") private final String source;
    @Expose @SerializedName("api-token") private final String apiToken;
    @Expose @SerializedName("access-token") private final String accessToken;
    @Expose @SerializedName("template-id") private final String templateId;
    @Expose @SerializedName("institution-id") private final String institutionId;
    @Expose @SerializedName("card-id") private final String cardId;
    @Expose @SerializedName("action") private final String action;
    @Expose @SerializedName("version") private final Integer version;
    @Expose @SerializedName("fields") private final ArrayList<CardField> fields;
    @Expose @SerializedName("region") private final String region;
    @Expose @SerializedName("language") private final String language;
    @Expose @SerializedName("request-timestamp") private final String requestTimestamp;
    /**
     * identity is not part of the builder; it is set with setIdentity after build and stays null
     * otherwise.
     */
    @Expose @SerializedName("identity") private AuthIdentity identity;
    @Expose @SerializedName("token") private String token;

    /**
     * Passes the builder's context to DeviceInfo first, since Java requires the super call before
     * any field is set.
     */
    private IssueCardRequest(Builder b) {
        super(b.context);
        appVersion = b.appVersion;
        appType = b.appType;
        userToken = b.userToken;
        deviceToken = b.deviceToken;
        source = b.source;
        apiToken = b.apiToken;
        accessToken = b.accessToken;
        // token starts as a copy of the access token, so both keys carry the same value until
        // setToken replaces it.
        token = b.accessToken;
        templateId = b.templateId;
        institutionId = b.institutionId;
        cardId = b.cardId;
        action = b.action;
        version = b.version;
        // The request keeps the builder's list itself, not a copy, so changes to that list after
        // build show up in it.
        fields = b.fields;
        region = b.region;
        language = b.language;
        requestTimestamp = b.requestTimestamp;
    }

    public void setIdentity(AuthIdentity identity) { this.identity = identity; }

    public void setToken(String token) { this.token = token; }

    public static class Builder {
        /**
         * context goes to DeviceInfo and to prepare's preference reads; preferences only feeds
         * prepare.
         */
        private Context context;
        private SecurePreferences preferences;
        private String appVersion, appType, userToken, deviceToken, source, apiToken, accessToken, templateId,
                institutionId, cardId, action, region, language, requestTimestamp;
        /**
         * version is an Integer, so it stays null when setVersion is never called.
         */
        private Integer version;
        private ArrayList<CardField> fields;

        public Builder context(Context v) { context = v; return this; }
        public Builder preferences(SecurePreferences v) { preferences = v; return this; }
        public Builder language(String v) { language = v; return this; }
        public Builder setAppVersion(String v) { appVersion = v; return this; }
        public Builder setAppType(String v) { appType = v; return this; }
        public Builder setUserToken(String v) { userToken = v; return this; }
        public Builder setDeviceToken(String v) { deviceToken = v; return this; }
        public Builder setSource(String v) { source = v; return this; }
        public Builder setApiToken(String v) { apiToken = v; return this; }
        public Builder setAccessToken(String v) { accessToken = v; return this; }
        public Builder setTemplateId(String v) { templateId = v; return this; }
        public Builder setInstitutionId(String v) { institutionId = v; return this; }
        public Builder setCardId(String v) { cardId = v; return this; }
        public Builder setAction(String v) { action = v; return this; }
        public Builder setVersion(int v) { version = v; return this; }
        public Builder setFields(ArrayList<CardField> v) { fields = v; return this; }
        public Builder setRegion(String v) { region = v; return this; }

        /** Fills what the caller left out from this device's stored tokens, and stamps the time. */
        public Builder prepare() {
            // Tokens are only looked up when preferences were given and the caller left that token
            // null. A token set through its setter, even an empty one, is kept. Call context(..)
            // and preferences(..) before prepare().
            if (preferences != null && userToken == null) userToken = preferences.getString2(context, "USER_TOKEN");
            if (preferences != null && deviceToken == null) deviceToken = preferences.getString2(context, "DEVICE_TOKEN");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The timestamp is always the current UTC time and overwrites any earlier one. The
            // offset is a literal '+0000' in the pattern, which matches since the zone is UTC; for
            // example, 09:05:03 UTC ends in "T09:05:03+0000".
            requestTimestamp = format.format(new Date());
            return this;
        }

        /** The request is logged by the client's HTTP logging, at BASIC level. */
        public Builder enableLogging() { return this; }

        /**
         * Without a prior prepare(), requestTimestamp is null and the tokens are only what the
         * setters gave.
         */
        public IssueCardRequest build() { return new IssueCardRequest(this); }
    }
}
