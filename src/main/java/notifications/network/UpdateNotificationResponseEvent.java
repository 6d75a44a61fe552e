package notifications.network;

/** Posted when a message status change succeeded. */
public class UpdateNotificationResponseEvent {
    private final UpdateNotificationResponse response;

    public UpdateNotificationResponseEvent(UpdateNotificationResponse response) {
        this.response = response;
    }

    public UpdateNotificationResponse getResponse() { return response; }
}
