package util

/** Labels put in front of log lines of one flow. */
enum class LogTag(val value: String) {
    ONE_TAP_SIGN_IN("One Tap Sign In")
}
