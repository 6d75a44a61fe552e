package app.util;

import android.content.Context;
import android.provider.Settings;

/** The id that the server knows this device by: the platform's ANDROID_ID. */
public class DeviceIdProvider {

    public String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
