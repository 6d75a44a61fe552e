package app.account;

/**
 * Bus event for an auto-register request that failed: the server's status, message and error code,
 * or an empty status and the HTTP code ("ENO01" when no answer came).
 */
public class AutoRegisterDataErrorEvent {
    private final String status;
    private final String message;
    private final String code;

    public AutoRegisterDataErrorEvent(String status, String message, String code) {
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
