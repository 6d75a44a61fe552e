package app.cache;

/**
 * Posted when a card request failed: the server's status, message and code, or the HTTP reason
 * twice and the HTTP code ("ENO01" when no answer came).
 */
public class CardDetailErrorEvent {
    private final String status;
    private final String message;
    private final String code;

    public CardDetailErrorEvent(String status, String message, String code) {
        this.status = status;
        this.message = message;
        this.code = code;
    }

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public String getErrorMessage() { return message; }
    public String getCode() { return code; }
    public String getErrorCode() { return code; }
}
