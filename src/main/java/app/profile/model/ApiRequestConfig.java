/*
 * Builds, through Builder, the config object that a profile update sends. Each setter stores one
 * string, and build() copies them all into final fields, so a built config cannot change and can
 * be shared by several requests. Only code and name can be read back; the other values exist only
 * to be serialized under their hyphenated names. Which fields are set depends on the update's
 * action, and unset ones stay null.
 */
package app.profile.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * What a profile update changes: the user's details (names, photo file name, gender, date of birth,
 * address), or a credential or config to add (code and name, or a tag, url and type).
 */
public class ApiRequestConfig {
    @Expose @SerializedName("first-name") private final String firstName;
    @Expose @SerializedName("last-name") private final String lastName;
    @Expose @SerializedName("file-name") private final String fileName;
    @Expose @SerializedName("gender") private final String gender;
    /**
     * A plain String sent in whatever format the caller gives; nothing here checks or parses it.
     */
    @Expose @SerializedName("date-of-birth") private final String dob;
    @Expose @SerializedName("street") private final String street;
    @Expose @SerializedName("city") private final String city;
    @Expose @SerializedName("zip") private final String zip;
    @Expose @SerializedName("state") private final String state;
    @Expose @SerializedName("country-code") private final String countryCode;
    @Expose @SerializedName("code") private final String code;
    @Expose @SerializedName("name") private final String name;
    @Expose @SerializedName("tag") private final String tag;
    @Expose @SerializedName("url") private final String url;
    @Expose @SerializedName("type") private final String type;

    /**
     * A plain copy with no checks, so a config may mix profile and credential fields or be
     * entirely empty.
     */
    private ApiRequestConfig(Builder b) {
        firstName = b.firstName;
        lastName = b.lastName;
        fileName = b.fileName;
        gender = b.gender;
        dob = b.dob;
        street = b.street;
        city = b.city;
        zip = b.zip;
        state = b.state;
        countryCode = b.countryCode;
        code = b.code;
        name = b.name;
        tag = b.tag;
        url = b.url;
        type = b.type;
    }

    public String getCode() { return code; }
    public String getName() { return name; }

    public static class Builder {
        /**
         * All values start as null, and calling a setter again replaces the earlier value.
         */
        private String firstName, lastName, fileName, gender, dob, street, city, zip, state, countryCode, code, name, tag, url, type;

        public Builder firstName(String v) { firstName = v; return this; }
        public Builder lastName(String v) { lastName = v; return this; }
        public Builder fileName(String v) { fileName = v; return this; }
        public Builder gender(String v) { gender = v; return this; }
        public Builder dob(String v) { dob = v; return this; }
        public Builder street(String v) { street = v; return this; }
        public Builder city(String v) { city = v; return this; }
        public Builder zip(String v) { zip = v; return this; }
        public Builder state(String v) { state = v; return this; }
        public Builder countryCode(String v) { countryCode = v; return this; }
        public Builder setCode(String v) { code = v; return this; }
        public Builder setName(String v) { name = v; return this; }
        public Builder setTag(String v) { tag = v; return this; }
        public Builder setUrl(String v) { url = v; return this; }
        public Builder setType(String v) { type = v; return this; }
        /**
         * Each call makes a new config from the current values, so one builder can produce several
         * configs that differ only in the setters called in between.
         */
        public ApiRequestConfig build() { return new ApiRequestConfig(this); }
    }
}
