package app.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Retrofit answers on the main thread on a device: it picks its Android platform by the VM's name
 * ("Dalvik"), which a desktop JVM doesn't have, and would then answer on OkHttp's threads, where the
 * app's Otto bus refuses posts. This shadow (enabled for every test in robolectric.properties) gives
 * Retrofit the device's main-thread callback executor, as its Android platform does.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected Executor defaultCallbackExecutor() {
        Handler main = new Handler(Looper.getMainLooper());
        return main::post;
    }
}
