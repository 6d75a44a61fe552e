package app.util;

/** Query parameters of the app's deep links. */
public enum QueryParam {
    REGION("region");

    private final String key;

    QueryParam(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
