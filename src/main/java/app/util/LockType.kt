package app.util

/** How a door lock is opened from the app. */
enum class LockType {
    FINGERPRINT_UNLOCK,
    TAP_UNLOCK,
    PROXIMITY_UNLOCK,
    NONE
}
