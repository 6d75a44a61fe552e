package app.util;

/**
 * Callback for moving to the next step or editing.
 */
public interface NavigationListener {
    void onNext();
    void onEdit();
}
