/*
 * Maps one organisation entry of the server JSON through Gson annotations, with a nested
 * Verification status and a list of OrganizationItem templates. The same Gson mapping serves both
 * directions: toString writes the object as JSON, and fromString reads it back. The Parcelable
 * methods pass that JSON string through a Parcel, so whatever Gson round-trips survives a bundle.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * An organisation that issues cards, as the server's organisation search returns it, with the
 * card templates it offers. Screens hand it on in bundles (Parcelable, as its JSON).
 */
public class Organization implements Parcelable {

    /**
     * The institution-id key lands here; getId, getIid, getInstituteId and getOrganisationId all
     * return it.
     */
    @Expose @SerializedName("institution-id") private String id;
    @Expose @SerializedName("name") private String name;
    @Expose @SerializedName("description") private String description;
    @Expose @SerializedName("type") private String type;
    @Expose @SerializedName("category-id") private String categoryId;
    @Expose @SerializedName("region") private String region;
    @Expose @SerializedName("country") private String country;
    @Expose @SerializedName("state") private String state;
    @Expose @SerializedName("city") private String city;
    @Expose @SerializedName("locality") private String locality;
    @Expose @SerializedName("street") private String street;
    @Expose @SerializedName("house-number") private String houseNumber;
    @Expose @SerializedName("isolated") private String isolated;
    @Expose @SerializedName("sso-url") private String ssoUrl;
    /**
     * ssoEnabled and ssoLoginRequired are Boolean and stay null when their key is missing.
     * loginRequired is a primitive and reads false then.
     */
    @Expose @SerializedName("sso-enabled") private Boolean ssoEnabled;
    @Expose @SerializedName("login-required") private boolean loginRequired;
    @Expose @SerializedName("sso-login-required") private Boolean ssoLoginRequired;
    /**
     * forceSso and otpRequired are kept as the strings the server sent, not parsed to booleans.
     */
    @Expose @SerializedName("force-sso") private String forceSso;
    @Expose @SerializedName("otp-required") private String otpRequired;
    /**
     * Starts empty, so an entry without a cards key gives an empty list; getCards and getItems
     * return this same list.
     */
    @Expose @SerializedName("cards") private ArrayList<OrganizationItem> cards = new ArrayList<>();
    @Expose @SerializedName("verification") private Verification verification;
    @Expose @SerializedName("error") private OrganisationError error;

    public static Organization fromString(String json) {
        // A new Gson is made per call; a null string gives null rather than an exception.
        return new Gson().fromJson(json, Organization.class);
    }

    @Override
    public String toString() {
        // Writes all fields under their serialized names; this JSON is what writeToParcel sends.
        return new Gson().toJson(this);
    }

    public String getId() { return id; }
    public String getIid() { return id; }
    public String getInstituteId() { return id; }
    public String getOrganisationId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getType() { return type; }
    public String getCategoryId() { return categoryId; }
    public String getRegion() { return region; }
    public String getCountry() { return country; }
    public String getState() { return state; }
    public String getCity() { return city; }
    public String getLocality() { return locality; }
    public String getStreet() { return street; }
    public String getHouseNumber() { return houseNumber; }
    public String getIsolated() { return isolated; }
    public String getSsoUrl() { return ssoUrl; }
    public Boolean getSsoEnabled() { return ssoEnabled; }
    public boolean isLoginRequired() { return loginRequired; }
    public Boolean getSsoLoginRequired() { return ssoLoginRequired; }
    public String getForceSso() { return forceSso; }
    public String getOtpRequired() { return otpRequired; }
    public ArrayList<OrganizationItem> getCards() { return cards; }
    public ArrayList<OrganizationItem> getItems() { return cards; }
    public Verification getVerification() { return verification; }
    public OrganisationError getError() { return error; }

    /** The organisation's verification badge. */
    public static class Verification {
        /**
         * Verification wraps a single status object of code, label and color strings.
         */
        @Expose @SerializedName("status") private Status status;

        public Status getStatus() { return status; }

        public static class Status {
            @Expose @SerializedName("code") private String code;
            @Expose @SerializedName("label") private String label;
            @Expose @SerializedName("color") private String color;

            public String getCode() { return code; }
            public String getLabel() { return label; }
            public String getColor() { return color; }
        }
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds only a string, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object goes as one JSON string, read back by CREATOR.createFromParcel.
        dest.writeString(toString());
    }

    public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel in) {
            // Reverses writeToParcel by parsing the string back with Gson.
            return fromString(in.readString());
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };
}
