/*
 * Records a fixed app version string and the build_env string resource as the app_version and
 * build_env user properties through AnalyticsTracker, so it only takes effect after
 * AnalyticsTracker.init.
 */
package app.analytics

import android.content.Context
import io.id123.professionalid.R

object BuildInfoTracker {

    @JvmStatic
    fun logBuildEnv(context: Context) {
        AnalyticsTracker.logUserProperties(
            arrayOf("app_version", "build_env"),
            arrayOf("v1.1.51.174", context.resources.getString(R.string.build_env))
        )
    }

    fun logBuildEnvInstance(context: Context) {
        AnalyticsTracker.setUserProperties(
            arrayOf("app_version", "build_env"),
            arrayOf("v1.1.51.174", context.resources.getString(R.string.build_env))
        )
    }

}
