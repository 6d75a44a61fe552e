/*
 * Reads Firebase Sessions settings from the app's manifest meta-data once, at construction, and
 * exposes them through SessionState. Each getter returns null when its key is missing, so callers
 * can tell an unset value from an explicit one. Present values are read with the bundle's typed
 * getter. The names getScope and getTimeout return the restart timeout and the sampling rate
 * respectively.
 */
package app.session

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class ManifestSessionsConfig(context: Context) : SessionState {

    private val metaData: Bundle

    init {
        val packageManager = context.packageManager
        val appInfo =
            packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // metaData is null when the manifest declares no meta-data; falling back to an empty
        // bundle makes every getter return null.
        metaData = appInfo.metaData ?: Bundle.EMPTY
    }

    /**
     * If Firebase Sessions is enabled or disabled.
     */
    override fun isEnabled(): Boolean? =
        if (metaData.containsKey(ENABLED)) {
            metaData.getBoolean(ENABLED)
        } else {
            null
        }

    /**
     * The session restart timeout from the manifest, given in seconds.
     */
    override fun getScope(): Duration? =
        if (metaData.containsKey(SESSION_RESTART_TIMEOUT)) {
            val scope = metaData.getInt(SESSION_RESTART_TIMEOUT)
            // The stored whole number of seconds is converted to a Duration; for example, 1800
            // becomes 30 minutes.
            scope.toDuration(DurationUnit.SECONDS)
        } else {
            null
        }

    /**
     * The sessions sampling rate from the manifest.
     */
    override fun getTimeout(): Double? =
        if (metaData.containsKey(SAMPLING_RATE)) {
            metaData.getDouble(SAMPLING_RATE)
        } else {
            null
        }

    private companion object {
        const val ENABLED = "firebase_sessions_enabled"
        const val SESSION_RESTART_TIMEOUT = "firebase_sessions_sessions_restart_timeout"
        const val SAMPLING_RATE = "firebase_sessions_sampling_rate"
    }
}
