package app.util

/** Categories of the app's diagnostic log lines. */
enum class LogEvent(val value: String) {
    CARD_UPDATED("CARD_UPDATED");

    val label: String get() = value
}
