package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of verify-user: on success the user's and this device's tokens and the action carried
 * out; on failure the error and how many tries the code has left.
 */
public class VerifyUserResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("message") private String message;
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String errorMessage;
    @Expose @SerializedName("user-token") private String userToken;
    @Expose @SerializedName("device-token") private String deviceToken;
    @Expose @SerializedName("action") private String action;
    @Expose @SerializedName("validation-tries-left") private String validationTriesLeft;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public String getUserToken() { return userToken; }
    public String getDeviceToken() { return deviceToken; }
    public String getAction() { return action; }
    public String getValidationTriesLeft() { return validationTriesLeft; }
}
