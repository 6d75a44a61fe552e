package location

import android.content.Context
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.os.Message
import java.util.Locale

/**
 * Turns coordinates into "<zip code>&@<country code>#<country name>" off the main thread and hands
 * it to the handler as message 1 (bundle key "address"); message 0 when no address is found.
 */
object GeocodeUtils {
    @JvmStatic
    fun reverseGeocode(latitude: Double, longitude: Double, context: Context, handler: Handler) {
        Thread {
            val message = Message.obtain(handler)
            try {
                @Suppress("DEPRECATION")
                val address = Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)?.firstOrNull()
                if (address != null) {
                    message.what = 1
                    message.data = Bundle().apply {
                        putString("address", "${address.postalCode}&@${address.countryCode}#${address.countryName}")
                    }
                } else {
                    message.what = 0
                }
            } catch (e: Exception) {
                message.what = 0
            }
            message.sendToTarget()
        }.start()
    }
}
