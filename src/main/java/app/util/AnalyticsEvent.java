/*
 * Analytics events, each carrying the event name string that is reported for it.
 */
package app.util;

public enum AnalyticsEvent {
    ADD_ALTERNATE_EMAIL("add-alternate-email"),
    ADD_CREDENTIAL("add-credential"),
    UNLINK_CARD("unlink-card"),
    UPDATE_CREDENTIAL("update-credential"),
    UNLINK_CREDENTIAL("unlink-credential"),
    UNLINK_DEVICE("unlink-device"),
    UNLINK_ALTERNATE_EMAIL("unlink-alternate-email"),
    REGISTER("register"),
    RESTORE("restore"),
    OPEN_SETTINGS("open_settings"),
    OPEN_SECURITY_SETTINGS("open_security_settings"),
    OPEN_DASHBOARD("open_dashboard"),
    MULTI_REGION_LOGIN_CLICKED("multi_region_login_clicked"),
    GOOGLE_ONE_TAP_CLICKED("google_one_tap_clicked"),
    OPEN_ACCOUNT_REGIONS("open_account_regions"),
    SSO_REGION_CHANGE("sso_region_change"),
    NONE("none");

    /**
     * The names mix hyphenated forms such as "add-credential" and underscored forms such as
     * "open_settings", so callers read getEventName instead of deriving the name from the
     * constant.
     */
    private final String eventName;

    AnalyticsEvent(String eventName) {
        this.eventName = eventName;
    }

    public final String getEventName() {
        return this.eventName;
    }
}
