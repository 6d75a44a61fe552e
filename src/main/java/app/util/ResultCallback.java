package app.util;

/**
 * Callback for confirming a result or retrying.
 */
public interface ResultCallback {
    void onConfirm();
    void onRetry();
}
