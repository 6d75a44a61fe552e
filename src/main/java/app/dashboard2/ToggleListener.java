/*
 * Callback that receives the new state whenever a toggle changes.
 */
package app.dashboard2;

public interface ToggleListener {
    void onToggled(boolean toggled);
}
