package app.account;

/**
 * Bus event for a check-user (or authenticate-user) request that failed: the error code ("ENO01"
 * when no answer came, the HTTP code on an HTTP error) and its message.
 */
public class LoginEmailDataErrorEvent {
    private final String code;
    private final String message;

    public LoginEmailDataErrorEvent(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() { return code; }
    public String getErrorCode() { return code; }
    public String getMessage() { return message; }
    public String getErrorMessage() { return message; }
    public String getErrorMsg() { return message; }
}
