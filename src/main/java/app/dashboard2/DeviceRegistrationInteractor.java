/*
 * Sends one device registration request, with or without a push notification token, and turns the
 * reply into bus events. The HTTP client falls back to a default client if the TLS builder throws,
 * but a failure building Retrofit propagates to the caller. Server errors and HTTP errors are also
 * logged to analytics through a map kept per instance. No progress is shown and no shared state
 * tracks the request.
 */
package app.dashboard2;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

import java.util.HashMap;

import app.account.EventBus;
import app.account.WebUrls;
import app.analytics.AnalyticsTracker;
import app.api.DeviceNotificationRequest;
import app.api.DeviceResponse;
import app.prefs.SecurePreferences;
import app.util.AppUtils;
import app.util.ErrorMessages;
import app.util.LanguageHelper;
import app.util.ResponseBodyConverterFactory;
import app.util.TlsSocketFactory;
import app.util.TrustManagerProvider;

import com.squareup.otto.Produce;

/**
 * Registers the device for the user and reports the result on the shared bus as
 * RegistrationSuccessEvent or DeviceRegistrationErrorEvent.
 */
public class DeviceRegistrationInteractor implements WebUrls {
    /**
     * Stored on each call so the callbacks can resolve error messages with the most recent
     * caller's Context.
     */
    private Context context;
    /**
     * Reused for every report from this instance and never cleared; the server-error branch
     * removes nothing, so a status-code put by an earlier HTTP error is still present when a later
     * server error is logged.
     */
    private final HashMap<String, Object> eventDetails = new HashMap<>();
    /**
     * Builds the failure event for all three error paths: server status, HTTP error and transport
     * failure.
     */
    @Produce
    private DeviceRegistrationErrorEvent createRegistrationFailure(String status, String errorMessage, String errorCode) {
        return new DeviceRegistrationErrorEvent(status, errorMessage,errorCode);
    }

    /**
     * Wraps the parsed reply when the server reports success.
     */
    @Produce
    private RegistrationSuccessEvent createRegistrationSuccess(DeviceResponse response) {
        return new RegistrationSuccessEvent(response);
    }
    /**
     * Returns as soon as the call is enqueued; the outcome arrives later as a bus event.
     */
    public void registerDevice(final Context context,
                               String appVersion,
                               String appType,
                               String appName,
                               String deviceType,
                               String deviceVariant,
                               String userToken,
                               String deviceName,
                               String deviceToken,
                               String deviceNotificationToken,
                               String deviceId, final String region) {

        this.context = context;
        // Kept if the builder below throws, so registration still goes ahead without the custom
        // TLS settings.
        OkHttpClient okHttpClient = new OkHttpClient();
        Retrofit restAdapter = null;
        HttpLoggingInterceptor interceptor1 = new HttpLoggingInterceptor();
        interceptor1.setLevel(HttpLoggingInterceptor.Level.NONE);
        try {
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(interceptor1)
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                    .build();
        } catch (Exception ex) {
            Timber.e(ex);
        }
        // Sits outside any try, so a failure here, such as an invalid base URL, throws to the
        // caller before any request is sent.
        restAdapter = new Retrofit.Builder()
                .baseUrl(AppUtils.getBaseUrl(context))
                .client(okHttpClient)
                .addConverterFactory(new ResponseBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        DeviceNotificationRequest request;

        // The notification token is only sent when one is available
        if (AppUtils.isNullOrEmpty(deviceNotificationToken)) {

            // A null or empty notification token takes this branch, and the request leaves the
            // notification field out.
            request = new DeviceNotificationRequest.Builder()
                    .setAppVersion(appVersion)
                    .setAppType(appType)
                    .setContext(context)
                    .setSession(new SecurePreferences())
                    .setUserToken(userToken)
                    .setLanguage(LanguageHelper.getLanguage(context))
                    .setDeviceToken(deviceToken)
                    .setDeviceId(deviceId)
                    .setDefaultTimezone()
                    .setRegion(region)
                    .setCurrentTimestamp()
                    .build();
        } else {
            // Same fields as the branch above, plus the non-empty notification token.
            request = new DeviceNotificationRequest.Builder()
                    .setAppVersion(appVersion)
                    .setAppType(appType)
                    .setContext(context)
                    .setSession(new SecurePreferences())
                    .setUserToken(userToken)
                    .setLanguage(LanguageHelper.getLanguage(context))
                    .setDeviceToken(deviceToken)
                    .setDeviceId(deviceId)
                    .setDefaultTimezone()
                    .setCurrentTimestamp()
                    .setRegion(region)
                    .setDeviceNotificationToken(deviceNotificationToken)
                    .build();
        }


        SyncApi service = restAdapter.create(SyncApi.class);
        Call<DeviceResponse> call = service.registerUserDevice(request);

        call.enqueue(new Callback<DeviceResponse>() {

            @Override
            public void onResponse(Call<DeviceResponse> call, Response<DeviceResponse> response) {
                {

                    // Retrofit leaves the body null for non-2xx replies, which sends them to the
                    // HTTP error branch.
                    if (response.body() != null) {
                        // A reply without a status posts no event at all.
                        if (response.body().status == null) {
                            return;
                        }
                        if (response.body().status.equalsIgnoreCase("success")) {
                            EventBus.getBus().post(createRegistrationSuccess(response.body()));
                        } else {
                            // A server error keeps the body's status and error text and converts
                            // errorCode with String.valueOf; the analytics cause, by contrast, is
                            // built from the HTTP code and reason, not from the body's code.
                            EventBus.getBus().post(createRegistrationFailure(response.body().status, response.body().errorMessage, String.valueOf(response.body().errorCode)));
                            eventDetails.put("API", "Sync API");
                            eventDetails.put("cause", ErrorMessages.getErrorMessage(DeviceRegistrationInteractor.this.context, String.valueOf(response.raw().code()), response.message()));
                            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, eventDetails);

                        }
                    } else {
                        // For an HTTP error the status is empty and the HTTP code becomes the
                        // error code, for example "500".
                        EventBus.getBus().post(createRegistrationFailure("", response.raw().message(), String.valueOf(response.raw().code())));
                        eventDetails.put("API", "Sync API");
                        eventDetails.put("cause", ErrorMessages.getErrorMessage(DeviceRegistrationInteractor.this.context, String.valueOf(response.raw().code()), response.message()));
                        eventDetails.put("status-code", String.valueOf(response.raw().code()));

                        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, eventDetails);
                    }

                }
            }

            @Override
            public void onFailure(Call<DeviceResponse> call, Throwable t) {
                Timber.e(t);
                // Transport failures post the fixed code ENO01 with the throwable's message, which
                // can be null.
                EventBus.getBus().post(createRegistrationFailure("",t.getMessage(), "ENO01"));

            }

        });
    }
}
