package app.util;

/** Told when the user confirms removing the profile photo (AppDialogs' photo menu). */
public interface PhotoRemoveListener {
    void onRemove();
}
