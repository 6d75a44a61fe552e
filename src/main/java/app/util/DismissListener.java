package app.util;

/**
 * Callback invoked when something is dismissed.
 */
public interface DismissListener {
    void onDismiss();
}
