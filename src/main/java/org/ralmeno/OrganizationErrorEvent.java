package org.ralmeno;

/**
 * Posted when an organisation lookup failed: status, message (the status again, or the HTTP reason), the server's
 * error message as detail, and the error code ("ENO01" when no answer came).
 */
public class OrganizationErrorEvent {
    private final String status;
    private final String message;
    private final String detail;
    private final String code;

    public OrganizationErrorEvent(String status, String message, String detail, String code) {
        this.status = status;
        this.message = message;
        this.detail = detail;
        this.code = code;
    }

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public String getDetail() { return detail; }
    public String getCode() { return code; }
    public String getErrorCode() { return code; }
    public String getErrorMessage() { return detail == null || detail.isEmpty() ? message : detail; }
}
