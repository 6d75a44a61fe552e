package app.dashboard2;

/**
 * Posted when refreshing single sign-on tokens failed: a status, the message and the error code (the HTTP code on an HTTP error,
 * "ENO01" when no answer came).
 */
public class TokenRefreshErrorEvent {
    private final String status;
    private final String errorMessage;
    private final String errorCode;

    public TokenRefreshErrorEvent(String status, String errorMessage, String errorCode) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public String getStatus() { return status; }
    public String getErrorMessage() { return errorMessage; }
    public String getMessage() { return errorMessage; }
    public String getErrorCode() { return errorCode; }
    public String getCode() { return errorCode; }
}
