package app.dashboard2;

/**
 * Posted when registering the device for push messages failed: the server's status, message and
 * error code, or an empty status with the HTTP code ("ENO01" when no answer came).
 */
public class DeviceRegistrationErrorEvent {
    private final String status;
    private final String errorMessage;
    private final String errorCode;

    public DeviceRegistrationErrorEvent(String status, String errorMessage, String errorCode) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public String getStatus() { return status; }
    public String getErrorMessage() { return errorMessage; }
    public String getErrorCode() { return errorCode; }
}
