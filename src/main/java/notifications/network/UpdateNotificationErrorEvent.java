package notifications.network;

/**
 * Posted when a message status change failed: the server's status, message and error code, or an
 * empty status with the HTTP code ("ENO01" when no answer came). Screens read the message as
 * errorMessage, detail or payload.
 */
public class UpdateNotificationErrorEvent {
    private final String status;
    private final String message;
    private final String code;

    public UpdateNotificationErrorEvent(String status, String message, String code) {
        this.status = status;
        this.message = message;
        this.code = code;
    }

    public String getStatus() { return status; }
    public String getErrorMessage() { return message; }
    public String getDetail() { return message; }
    public String getPayload() { return message; }
    public String getErrorCode() { return code; }
    public String getCode() { return code; }
}
