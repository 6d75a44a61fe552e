/*
 * Builds the get-lanle-ria body through LanleRiaRequestBuilder. The caller sets only the fields it
 * needs, and build() hands the builder to the private constructor. The constructor passes the
 * context to DeviceInfo, copies each value and reads the user and device tokens from the stored
 * preferences. Fields that were never set stay null.
 */
package app.lanleria.api;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.device.DeviceInfo;
import app.prefs.SecurePreferences;

/**
 * Body of v02/get-lanle-ria: the user's addresses (email-ids, email) whose card invitations are
 * wanted; a card-type-id (a template) asks for an invitation to that card for the given person.
 */
public class LanleRiaRequest extends DeviceInfo {
    @Expose @SerializedName("user-token") private final String userToken;
    @Expose @SerializedName("device-token") private final String deviceToken;
    @Expose @SerializedName("region") private final String region;
    @Expose @SerializedName("server-region") private final String serverRegion;
    @Expose @SerializedName("email-ids") private final ArrayList<String> emailIds;
    @Expose @SerializedName("first-name") private final String firstName;
    @Expose @SerializedName("last-name") private final String lastName;
    @Expose @SerializedName("phone") private final String phone;
    @Expose @SerializedName("email") private final String email;
    @Expose @SerializedName("card-type-id") private final Integer cardTypeId;
    @Expose @SerializedName("zone-id") private final Integer zoneId;
    @Expose @SerializedName("language") private final String language;

    private LanleRiaRequest(LanleRiaRequestBuilder b) {
        super(b.context);
        // The tokens cannot be set on the builder. They come only from the preferences under
        // USER_TOKEN and DEVICE_TOKEN, read with the builder's context, and with no preferences
        // both stay null.
        userToken = b.preferences == null ? null : b.preferences.getString2(b.context, "USER_TOKEN");
        deviceToken = b.preferences == null ? null : b.preferences.getString2(b.context, "DEVICE_TOKEN");
        region = b.region;
        serverRegion = b.serverRegion;
        // The list is kept by reference, so changing it after build() but before the body is
        // serialized changes what is sent.
        emailIds = b.emailIds;
        firstName = b.firstName;
        lastName = b.lastName;
        phone = b.phone;
        email = b.email;
        cardTypeId = b.cardTypeId;
        zoneId = b.zoneId;
        language = b.language;
    }

    /**
     * Each setter overwrites the earlier value and returns the same builder, so the calls chain in
     * any order. build() may be called again, and each call makes a new request from the current
     * values.
     */
    public static class LanleRiaRequestBuilder {
        private Context context;
        private SecurePreferences preferences;
        private String region, serverRegion, firstName, lastName, phone, email, language;
        private ArrayList<String> emailIds;
        private Integer cardTypeId, zoneId;

        public LanleRiaRequestBuilder context(Context v) { context = v; return this; }
        public LanleRiaRequestBuilder preferences(SecurePreferences v) { preferences = v; return this; }
        public LanleRiaRequestBuilder region(String v) { region = v; return this; }
        public LanleRiaRequestBuilder serverRegion(String v) { serverRegion = v; return this; }
        /**
         * Sets the list sent as email-ids, stored exactly as given.
         */
        public LanleRiaRequestBuilder emailIdJson(ArrayList<String> v) { emailIds = v; return this; }
        public LanleRiaRequestBuilder firstName(String v) { firstName = v; return this; }
        public LanleRiaRequestBuilder lastName(String v) { lastName = v; return this; }
        public LanleRiaRequestBuilder phone(String v) { phone = v; return this; }
        public LanleRiaRequestBuilder email(String v) { email = v; return this; }
        public LanleRiaRequestBuilder cardTypeId(Integer v) { cardTypeId = v; return this; }
        public LanleRiaRequestBuilder zoneId(Integer v) { zoneId = v; return this; }
        public LanleRiaRequestBuilder language(String v) { language = v; return this; }
        /** The device's details (DeviceInfo) go with every request. */
        public LanleRiaRequestBuilder withDeviceInfo() { return this; }
        /** The signed-in user's tokens come from the preferences. */
        public LanleRiaRequestBuilder withAppInfo() { return this; }
        /**
         * Set the context and preferences before this call if tokens are wanted, because the
         * constructor reads them now. A token stored later is not seen by a request that is
         * already built.
         */
        public LanleRiaRequest build() { return new LanleRiaRequest(this); }
    }
}
