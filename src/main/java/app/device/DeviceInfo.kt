/*
 * Holds device details for Gson serialization: each @Expose field is written under its
 * @SerializedName key. Model, maker and OS version are read from Build when an instance is
 * constructed. The device id comes from DeviceIdProvider in init. The setters replace the id or
 * model afterwards.
 */
package app.device

import android.content.Context
import android.os.Build
import app.util.AppState
import app.util.DeviceIdProvider
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

abstract class DeviceInfo (context: Context) {
    @SerializedName("app")
    @Expose
    private val appName: String = "professionalid123"

    @SerializedName("device-id")
    @Expose
    private var deviceId: String?

    @SerializedName("device-model")
    @Expose
    private var deviceModel: String? = Build.MODEL

    @SerializedName("device-make")
    @Expose
    private var deviceMake: String? = Build.MANUFACTURER

    @SerializedName("device-os-version")
    @Expose
    private var deviceOsVersion: String? = Build.VERSION.RELEASE

    @SerializedName("device-rooted")
    @Expose
    private var deviceRooted: Boolean? = AppState.ratingShown

    init {
        val deviceIdProvider = DeviceIdProvider()
        deviceId = deviceIdProvider.getDeviceId(context)
    }

    fun setDeviceId(deviceId: String?) {
        this.deviceId = deviceId
    }

    fun setDeviceModel(deviceModel: String?) {
        this.deviceModel = deviceModel
    }
}
