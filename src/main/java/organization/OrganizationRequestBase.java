package organization;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.device.DeviceInfo;
import app.prefs.SecurePreferences;

/**
 * What both organisation requests carry besides their own fields: the caller's ids, language and
 * flow, and with addAppDetails the app's version and this device's stored user and device tokens.
 */
abstract class OrganizationRequestBase extends DeviceInfo {
    @Expose @SerializedName("user-id") private final String userId;
    @Expose @SerializedName("session-id") private final String sessionId;
    @Expose @SerializedName("language") private final String language;
    @Expose @SerializedName("flow") private final String flow;
    @Expose @SerializedName("app-version") private final String appVersion;
    @Expose @SerializedName("user-token") private final String userToken;
    @Expose @SerializedName("device-token") private final String deviceToken;

    OrganizationRequestBase(Context context, SecurePreferences preferences, String userId, String sessionId,
                            String language, String flow, boolean appDetails) {
        super(context);
        this.userId = userId;
        this.sessionId = sessionId;
        this.language = language;
        this.flow = flow;
        String version = null, user = null, device = null;
        if (appDetails) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = info.versionName;
            } catch (Exception e) {
                version = null; // the package is always there; no version is sent otherwise
            }
            if (preferences != null) {
                user = preferences.getString2(context, "USER_TOKEN");
                device = preferences.getString2(context, "DEVICE_TOKEN");
            }
        }
        this.appVersion = version;
        this.userToken = user;
        this.deviceToken = device;
    }
}
