/*
 * Authentication modes, each paired with a string value.
 */
package app.util;

public enum AuthMode {
    LOGIN("login"),
    REGISTER("register"),
    REGION_LOGIN("region_login"),
    /**
     * Its value spells out "none_of_the_above".
     */
    NOTA("none_of_the_above");

    private String value;

    AuthMode(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
