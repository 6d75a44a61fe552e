/*
 * Callback invoked when a view is closed.
 */
package app.util;

public interface ClickListener {
    void onClose();
}
