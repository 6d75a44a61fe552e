package app.util

/** Labels put in front of log lines. */
object LogTags {
    const val LIFECYCLE_METHODS = "Lifecycle methods"
}
