package org.ralmeno;

/**
 * Posted when an organisation search failed: status, message (the status again, or the HTTP reason), the server's
 * error message as detail, and the error code ("ENO01" when no answer came). It is an organisation error, so the
 * screens that search hear it where they hear OrganizationErrorEvent.
 */
public class SearchErrorEvent extends OrganizationErrorEvent {
    public SearchErrorEvent(String status, String message, String detail, String code) {
        super(status, message, detail, code);
    }
}
