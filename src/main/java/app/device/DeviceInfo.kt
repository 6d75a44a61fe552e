package app.device

import android.content.Context
import android.os.Build
import app.util.AppState
import app.util.DeviceIdProvider
import lb.a_2
import lb.c_2

/**
 * Values are read once at construction from Build and AppState. deviceId comes from
 * DeviceIdProvider unless replaced through setDeviceId.
 */
abstract class DeviceInfo (context: Context) {
    @c_2("app")
    @a_2
    private val appName: String = "professionalid123"

    @c_2("device-id")
    @a_2
    private var deviceId: String?

    @c_2("device-model")
    @a_2
    private var deviceModel: String? = Build.MODEL

    @c_2("device-make")
    @a_2
    private var deviceMake: String? = Build.MANUFACTURER

    @c_2("device-os-version")
    @a_2
    private var deviceOsVersion: String? = Build.VERSION.RELEASE

    @c_2("device-rooted")
    @a_2
    private var deviceRooted: Boolean? = AppState.isRatingShown

    /**
     * Runs after the property initializers above, in declaration order.
     */
    init {
        val deviceIdProvider = DeviceIdProvider()
        deviceId = deviceIdProvider.getDeviceId(context)
    }

    fun setDeviceId(deviceId: String?) {
        this.deviceId = deviceId
    }
}
