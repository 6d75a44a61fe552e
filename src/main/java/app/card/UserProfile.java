/*
 * Holds a user's profile: names, gender, birth date, address, photo and thumbnail, contact
 * details, alternate emails, region and migration data, mapped by Gson under the annotated keys.
 * It can also travel as a Parcel, and it converts its alternate emails to and from a JSON array
 * string. The public no-arg constructor gives an empty profile for the setters to fill.
 */
package app.card;

import android.os.Parcel;
import android.os.Parcelable;

import logging.Logger;
import app.region.MigrationInfo;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Class to hold the user profile data
 */
public class UserProfile implements Parcelable {
    @Expose
    @SerializedName("user-token")
    private String userToken;
    @Expose
    @SerializedName("full-name")
    private String fullName;
    @Expose
    @SerializedName("first-name")
    private String firstName;
    @Expose
    @SerializedName("last-name")
    private String lastName;
    @Expose
    @SerializedName("gender")
    private String gender;

    @Expose
    @SerializedName("dob")
    private String dob;

    @Expose
    @SerializedName("street")
    private String street;
    @Expose
    @SerializedName("city")
    private String city;
    @Expose
    @SerializedName("zip")
    private String zip;
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("country")
    private String country;

    @Expose
    @SerializedName("photo")
    private String photo;
    @Expose
    @SerializedName("thumb")
    private String thumb;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("country-shortname")
    private String countryShortname;

    @Expose
    @SerializedName("phone-country-shortname")
    private String phoneCountryShortname;

    @Expose
    @SerializedName("alternate-emails")
    private ArrayList<String> alternateEmails;

    @Expose
    @SerializedName("region")
    private String region;

    /**
     * Left out of the parcel, so a profile rebuilt through CREATOR has it null.
     */
    @Expose
    @SerializedName("migration-info")
    private MigrationInfo migrationInfo = null;


    /**
     * Reads fields in the same order writeToParcel writes them, with the alternate emails list
     * eighteenth, between phoneCountryShortname and region. A change to one method must be
     * mirrored in the other, or later fields are read from the wrong slots.
     */
    protected UserProfile(Parcel in) {
        userToken = in.readString();
        fullName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        gender = in.readString();
        dob = in.readString();
        street = in.readString();
        city = in.readString();
        zip = in.readString();
        state = in.readString();
        country = in.readString();
        photo = in.readString();
        thumb = in.readString();
        email = in.readString();
        phone = in.readString();
        countryShortname = in.readString();
        phoneCountryShortname = in.readString();
        // A null list written by writeStringList comes back as null here, not as an empty list.
        alternateEmails = in.createStringArrayList();
        region = in.readString();
    }

    public UserProfile() {
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstname) {
        this.firstName = firstname;
    }

    public void setFullName(String name) {
        this.fullName = name;
    }

    public void setLastName(String lastname) {
        this.lastName = lastname;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoneCountryShortname(String phoneCountryShortname) {
        this.phoneCountryShortname = phoneCountryShortname;
    }

    public void setPhoto(String profilePic) {
        this.photo = profilePic;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setUserToken(String token) {
        this.userToken = token;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Returns the live list, not a copy, so edits by the caller change this profile.
     */
    public ArrayList<String> getAlternateEmails() {
        return alternateEmails;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryShortname() {
        return countryShortname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDob() {
        return dob;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getGender() {
        return gender;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneCountryShortname() {
        return phoneCountryShortname;
    }

    public String getPhoto() {
        return photo;
    }

    public String getState() {
        return state;
    }

    public String getStreet() {
        return street;
    }

    public String getThumb() {
        return thumb;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getZip() {
        return zip;
    }

    public void setAlternateEmails(ArrayList<String> alternateEmails) {
        this.alternateEmails = alternateEmails;
    }

    /**
     * Convert the alternate emails list into a JSON string
     */
    public String alternateEmailsToJson() {
        // A null list gives the text [], so the result is always a JSON array; for example, a list
        // holding one and two becomes ["one","two"].
        if (alternateEmails != null)
            return new Gson().toJson(alternateEmails);
        else return "[]";
    }

    /**
     * Set the alternate emails from a JSON String.
     *
     * @param json JSON encoded string
     */
    public void setAlternateEmailsFromJson(String json) {
        try {
            // The anonymous TypeToken subclass keeps the generic type ArrayList<String> at run
            // time, which a plain ArrayList.class would lose.
            alternateEmails = new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
        } catch (Exception ex) {
            // On malformed JSON the error goes to Logger.logError and the existing list stays as
            // it was, because the assignment never runs.
            Logger.logError(ex);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userToken);
        dest.writeString(fullName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(gender);
        dest.writeString(dob);
        dest.writeString(street);
        dest.writeString(city);
        dest.writeString(zip);
        dest.writeString(state);
        dest.writeString(country);
        dest.writeString(photo);
        dest.writeString(thumb);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(countryShortname);
        dest.writeString(phoneCountryShortname);
        dest.writeStringList(alternateEmails);
        dest.writeString(region);
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryShortname(String countryshortname) {
        this.countryShortname = countryshortname;
    }
}
