package app.account;

/**
 * Bus event for an authenticate-user request that failed: the server's status, message and error
 * code, or an empty status and the HTTP code.
 */
public class AuthenticateEmailErrorEvent {
    private final String status;
    private final String message;
    private final String code;

    public AuthenticateEmailErrorEvent(String status, String message, String code) {
        this.status = status;
        this.message = message;
        this.code = code;
    }

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public String getErrorMessage() { return message; }
    public String getErrorMsg() { return message; }
    public String getCode() { return code; }
    public String getErrorCode() { return code; }
}
