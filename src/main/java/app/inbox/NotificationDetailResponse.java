/*
 * Gson fills these fields from the fetch-detail JSON by their serialized names, and callers read
 * them through plain getters with no defaults. Any key the answer leaves out stays null, the
 * message list included.
 */
package app.inbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** Answer of v02/fetch-detail: a page of inbox messages, newest first. */
public class NotificationDetailResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String errorMessage;
    @Expose @SerializedName("data") private ArrayList<InboxMessage> notifications;
    /**
     * A boxed Integer, so a missing total reads as null rather than 0, and unboxing it unchecked
     * would throw.
     */
    @Expose @SerializedName("total-found") private Integer totalFound;

    public String getStatus() { return status; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public ArrayList<InboxMessage> getNotifications() { return notifications; }
    public Integer getTotalFound() { return totalFound; }
}
