/*
 * Gson fills these fields from the update-user answer, and any field the answer lacks stays null.
 */
package app.profile.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.card.UserProfile;

/** Answer of v02/update-user: the profile as it now stands, or the error. */
public class ProfileUpdateDataResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String errorMessage;
    /**
     * The updated profile as a UserProfile, or null when the answer has no user key.
     */
    @Expose @SerializedName("user") private UserProfile user;
    @Expose @SerializedName("message") private String message;

    public String getStatus() { return status; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public UserProfile getUser() { return user; }
    /**
     * Reads the same field as getUser() and returns the same object, so either name works.
     */
    public UserProfile getUserProfile() { return user; }
    public String getMessage() { return message; }
}
