package auth2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of v02/auto-register: the user's and this device's tokens, and whether the user was
 * registered now ("register") or already had an account ("restore"); screens read it as action or
 * type.
 */
public class AutoRegisterDataResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String errorMessage;
    @Expose @SerializedName("user-token") private String userToken;
    @Expose @SerializedName("device-token") private String deviceToken;
    @Expose @SerializedName("action") private String action;

    public String getStatus() { return status; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public String getUserToken() { return userToken; }
    public String getDeviceToken() { return deviceToken; }
    public String getAction() { return action; }
    public String getType() { return action; }
}
