/*
 * Reads the newest cached fix across the enabled providers once, at construction, and keeps it.
 * The coordinate getters and both availability checks only read that stored fix, so a helper never
 * refreshes and a new one must be built for a newer position.
 */
package location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * The device's last known position, read once when built. Without the location permission or a
 * fix, there is no location and both coordinates are null.
 */
class LocationHelper(activity: Activity?) {

    private val location: Location? = activity?.let { lastKnownLocation(it) }

    val isAvailable: Boolean get() = location != null

    val latitude: Double? get() = location?.latitude

    val longitude: Double? get() = location?.longitude

    fun hasLocation(): Boolean = isAvailable

    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(context: Context): Location? {
        // Either the fine or the coarse location permission is enough to go on.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // Of the enabled providers' cached fixes, the one with the latest time wins: a network fix
        // at time 2000 beats a GPS fix at 1000. With no fixes the result is null.
        return manager.getProviders(true).mapNotNull { provider -> manager.getLastKnownLocation(provider) }
            .maxByOrNull { it.time }
    }
}
