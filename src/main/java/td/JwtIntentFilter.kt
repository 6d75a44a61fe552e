package td

import android.content.IntentFilter
import android.net.ConnectivityManager

/** The broadcasts IdentityRequestFragment listens to while its answer is sent: network changes. */
class JwtIntentFilter {
    @Suppress("DEPRECATION")
    fun create(): IntentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
}
