/*
 * Names the kinds of custom and device actions, plus a cancelled state and a no-action state.
 */
package app.util;

public enum ActionType {
    CUSTOM("CUSTOM"),
    CUSTOM_FROM_DEVICE("CUSTOM_FROM_DEVICE"),
    DISABLE_CUSTOM("DISABLE_CUSTOM"),
    DEVICE("DEVICE"),
    DEVICE_FROM_CUSTOM("DEVICE_FROM_CUSTOM"),
    DISABLE_DEVICE("DISABLE_DEVICE"),
    CHANGE_PIN("CHANGE_PIN"),
    CANCELLED("CANCELLED"),
    NONE("NONE");

    /**
     * Each label is spelled the same as its constant's name.
     */
    private final String label;

    ActionType(String label) {
        this.label = label;
    }
}
