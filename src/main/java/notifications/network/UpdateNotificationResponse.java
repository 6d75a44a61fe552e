/*
 * Gson fills these fields from the JSON answer of a message status change, using their hyphenated
 * keys. UpdateNotificationResponseEvent then carries the object to the screens.
 */
package notifications.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Answer of v02/update-notification-status: the action applied and how many messages it changed. */
public class UpdateNotificationResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("message") private String message;
    @Expose @SerializedName("action") private String action;
    /**
     * Boxed, so an answer without a changed count reads as null rather than 0.
     */
    @Expose @SerializedName("changed") private Integer changed;
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String errorMessage;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public String getAction() { return action; }
    public Integer getChanged() { return changed; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
}
