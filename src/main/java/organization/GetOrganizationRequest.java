/*
 * Builds the get-organization body. Builder collects the values, and build hands them to the
 * private constructor. The constructor passes the shared ones (context, preferences, ids,
 * language, flow and the app-details switch) up to OrganizationRequestBase and keeps the
 * organisation, template and type here. Gson writes each field under its hyphenated key.
 */
package organization;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.prefs.SecurePreferences;

/** Body of v02/get-organization: which organisation, and which of its card templates a link names. */
public class GetOrganizationRequest extends OrganizationRequestBase {
    /**
     * Values not set on the builder stay null.
     */
    @Expose @SerializedName("organization-id") private final String organizationId;
    @Expose @SerializedName("template-id") private final String templateId;
    @Expose @SerializedName("organization-type") private final String organizationType;

    private GetOrganizationRequest(Builder b) {
        super(b.context, b.preferences, b.userId, b.sessionId, b.language, b.flow, b.appDetails);
        organizationId = b.organizationId;
        templateId = b.templateId;
        organizationType = b.organizationType;
    }

    public static class Builder {
        private Context context;
        private SecurePreferences preferences;
        private String language, userId, sessionId, organizationId, templateId, organizationType, flow;
        /**
         * Stays off unless addAppDetails is called. Only then does the base add the app version
         * and the stored user and device tokens, which it reads through the context and
         * preferences set here.
         */
        private boolean appDetails;

        public Builder setContext(Context v) { context = v; return this; }
        public Builder setPreferences(SecurePreferences v) { preferences = v; return this; }
        public Builder setLanguage(String v) { language = v; return this; }
        public Builder setUserId(String v) { userId = v; return this; }
        public Builder setSessionId(String v) { sessionId = v; return this; }
        public Builder setOrganizationId(String v) { organizationId = v; return this; }
        public Builder setTemplateId(String v) { templateId = v; return this; }
        public Builder setOrganizationType(String v) { organizationType = v; return this; }
        public Builder setFlow(String v) { flow = v; return this; }
        /** The device's details (DeviceInfo) go with every request. */
        public Builder addDeviceDetails() { return this; }
        public Builder addAppDetails() { appDetails = true; return this; }
        /**
         * Each call makes a new request from the builder's current values, so one builder can
         * produce several requests.
         */
        public GetOrganizationRequest build() { return new GetOrganizationRequest(this); }
    }
}
