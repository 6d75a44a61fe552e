/*
 * Gson fills the logout answer's four strings; a key absent from the JSON leaves its getter
 * returning null.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Answer of v02/logout. */
public class LogoutDataResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("message") private String message;
    /**
     * The error details come under their own keys, apart from status and message.
     */
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String errorMessage;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
}
