package td

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import timber.log.Timber

/**
 * Registered by IdentityRequestFragment while its answer is sent (see JwtIntentFilter). Nothing in
 * the code says what it did with a broadcast; it only logs it.
 */
class JwtReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("JwtReceiver: %s", intent?.action)
    }
}
