/*
 * Holds the device's notification token, type, model and make under JSON keys. Only the token has
 * a getter, and every field starts as an empty string.
 */
package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class DeviceInfo {
    @Expose
    @SerializedName("device-notification-token")
    private String notificationToken = "";

    @Expose
    @SerializedName("device-type")
    private String deviceType = "";

    @Expose
    @SerializedName("device-model")
    private String deviceModel = "";

    @Expose
    @SerializedName("device-make")
    private String deviceMake = "";

    public final String getNotificationToken() {
        return this.notificationToken;
    }
}
