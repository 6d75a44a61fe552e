package app.util

/** Kinds of event put in front of log lines (Java reads getValue(), Kotlin callers read label). */
enum class LogEvent(val value: String) {
    CARD_UPDATED("Card updated");

    val label: String get() = value
}
