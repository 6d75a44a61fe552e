/*
 * Holds a registration's personal details, assembled through Builder and sent nested inside
 * AuthenticateUserData. Fields are final and copied once at build(). Any detail not given stays
 * null.
 */
package auth2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The new user's details that a registration sends with authenticate-user ("user-auth-data").
 */
public class UserAuthData {
    @Expose @SerializedName("first-name") private final String firstName;
    @Expose @SerializedName("last-name") private final String lastName;
    @Expose @SerializedName("gender") private final String gender;
    @Expose @SerializedName("date-of-birth") private final String dateOfBirth;
    @Expose @SerializedName("country-code") private final String countryCode;

    /**
     * Private, so Builder.build is the only way in.
     */
    private UserAuthData(Builder b) {
        firstName = b.firstName;
        lastName = b.lastName;
        gender = b.gender;
        dateOfBirth = b.dateOfBirth;
        countryCode = b.countryCode;
    }

    /**
     * Each setter returns the same builder for chaining. Each build() call makes a new object from
     * the builder's current values.
     */
    public static class Builder {
        private String firstName, lastName, gender, dateOfBirth, countryCode;

        public Builder firstName(String firstName) { this.firstName = firstName; return this; }
        public Builder lastName(String lastName) { this.lastName = lastName; return this; }
        public Builder gender(String gender) { this.gender = gender; return this; }
        public Builder dateOfBirth(String dateOfBirth) { this.dateOfBirth = dateOfBirth; return this; }
        public Builder countryCode(String countryCode) { this.countryCode = countryCode; return this; }
        public UserAuthData build() { return new UserAuthData(this); }
    }
}
