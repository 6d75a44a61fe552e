/*
 * Forwards every call straight to Timber at a fixed priority, so many differently named methods
 * here do the same thing. The d, debug and log families log at debug, info and notice log at info,
 * and the warn family logs at warn. The error, exception, failure and report families log at
 * error. Tagged instances do the same through a one-time Timber tag.
 */
package logging

import timber.log.Timber

/**
 * The app's one logger, over Timber: static calls log through Timber's forest, and tag(..)
 * gives a tagged logger for one call.
 */
object Logger {

    /**
     * All three return the object itself, so Java callers reach the same logger under any of these
     * names.
     */
    @JvmStatic val instance: Logger get() = this
    @JvmStatic val forest: Logger get() = this
    @JvmStatic val shared: Logger get() = this

    /**
     * Each call builds a new Tagged. A null tag is allowed and becomes an empty tag when logging.
     */
    @JvmStatic fun tag(tag: String?): Tagged = Tagged(tag)
    @JvmStatic fun withTag(tag: String?): Tagged = Tagged(tag)
    @JvmStatic fun forTag(tag: String?): Tagged = Tagged(tag)

    @JvmStatic fun log(message: String?) = Timber.d(message)
    @JvmStatic fun log(t: Throwable?) = Timber.d(t)
    @JvmStatic fun logMessage(message: String?) = Timber.d(message)
    /**
     * Message and args go to Timber, which formats them with String.format when args are given;
     * for example, ("%d items", 3) logs "3 items".
     */
    @JvmStatic fun logDebug(message: String?, vararg args: Any?) = Timber.d(message, *args)
    @JvmStatic fun logD(message: String?, vararg args: Any?) = Timber.d(message, *args)
    @JvmStatic fun debug(message: String?, vararg args: Any?) = Timber.d(message, *args)
    @JvmStatic fun d(message: String?, vararg args: Any?) = Timber.d(message, *args)
    @JvmStatic fun info(message: String?, vararg args: Any?) = Timber.i(message, *args)
    @JvmStatic fun notice(message: String?, vararg args: Any?) = Timber.i(message, *args)
    @JvmStatic fun warn(message: String?, vararg args: Any?) = Timber.w(message, *args)
    @JvmStatic fun warn(t: Throwable?) = Timber.w(t)
    @JvmStatic fun w(t: Throwable?) = Timber.w(t)
    @JvmStatic fun w(message: String?, vararg args: Any?) = Timber.w(message, *args)
    @JvmStatic fun logWarning(t: Throwable?) = Timber.w(t)
    @JvmStatic fun logWarning(t: Throwable?, message: String?, vararg args: Any?) = Timber.w(t, message, *args)
    @JvmStatic fun error(t: Throwable?) = Timber.e(t)
    @JvmStatic fun error(t: Throwable?, message: String?, vararg args: Any?) = Timber.e(t, message, *args)
    @JvmStatic fun error(message: String?, vararg args: Any?) = Timber.e(message, *args)
    @JvmStatic fun e(t: Throwable?) = Timber.e(t)
    @JvmStatic fun e(message: String?, vararg args: Any?) = Timber.e(message, *args)
    /**
     * Logs the throwable at error priority, like e(t).
     */
    @JvmStatic fun b(t: Throwable?) = Timber.e(t)
    @JvmStatic fun logError(t: Throwable?) = Timber.e(t)
    @JvmStatic fun logError(t: Throwable?, message: String?, vararg args: Any?) = Timber.e(t, message, *args)
    @JvmStatic fun logError(message: String?, vararg args: Any?) = Timber.e(message, *args)
    @JvmStatic fun logException(t: Throwable?) = Timber.e(t)
    @JvmStatic fun logException(t: Throwable?, message: String?) = Timber.e(t, message)
    @JvmStatic fun logFailure(t: Throwable?) = Timber.e(t)
    @JvmStatic fun report(t: Throwable?) = Timber.e(t)

    /** A logger whose lines carry one tag. */
    class Tagged(private val tag: String?) {
        // Timber.tag sets a tag for the next logging call only, so the tag is applied afresh on
        // every call rather than once in the constructor.
        private fun tree(): Timber.Tree = Timber.tag(tag ?: "")

        fun log(message: String?, vararg args: Any?) = tree().d(message, *args)
        fun debug(message: String?, vararg args: Any?) = tree().d(message, *args)
        fun logDebug(message: String?, vararg args: Any?) = tree().d(message, *args)
        fun verbose(message: String?, vararg args: Any?) = tree().v(message, *args)
        fun info(message: String?, vararg args: Any?) = tree().i(message, *args)
        fun logFormat(message: String?, vararg args: Any?) = tree().i(message, *args)
        // Takes a ready array instead of varargs and spreads it into the same info call as
        // logFormat.
        fun logFormatArray(message: String?, args: Array<out Any?>) = tree().i(message, *args)
        fun warn(message: String?, vararg args: Any?) = tree().w(message, *args)
        fun warn(t: Throwable?) = tree().w(t)
        fun error(t: Throwable?) = tree().e(t)
        fun error(t: Throwable?, message: String?, vararg args: Any?) = tree().e(t, message, *args)
        fun error(message: String?, vararg args: Any?) = tree().e(message, *args)
        fun e(t: Throwable?) = tree().e(t)
        fun logException(t: Throwable?) = tree().e(t)
    }
}
