package app.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Answer of a lock request: the lock's state afterwards. */
class UnlockResponse {
    @Expose
    @SerializedName("lock_status")
    var lock_status: String? = null
}
