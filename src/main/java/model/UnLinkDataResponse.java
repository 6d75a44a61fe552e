package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of v02/authenticate (a secure action): the auth-token for verify-user and when the code
 * sent for it expires; or the error.
 */
public class UnLinkDataResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("message") private String message;
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String description;
    @Expose @SerializedName("auth-token") private String authToken;
    @Expose @SerializedName("expiry-timestamp") private String expiryTimestamp;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public String getErrorCode() { return errorCode; }
    public String getDescription() { return description; }
    public String getAuthToken() { return authToken; }
    public String getExpiryTimestamp() { return expiryTimestamp; }
    public String getOtpTimeStamp() { return expiryTimestamp; }
    public String getTimeStamp() { return expiryTimestamp; }
}
