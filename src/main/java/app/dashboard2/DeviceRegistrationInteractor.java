package app.dashboard2;

import android.content.Context;

import hg.d0_2;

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
 * RegistrationSuccessEvent or EmailVerificationManager.
 */
public class DeviceRegistrationInteractor implements WebUrls {
    /**
     * Replaced on each call; callbacks read it through the outer instance.
     */
    private Context context;
    private final HashMap<String, Object> eventDetails = new HashMap<>();
    @Produce
    private EmailVerificationManager createRegistrationFailure(String status, String errorMessage, String errorCode) {
        return new EmailVerificationManager(status, errorMessage,errorCode);
    }

    @Produce
    private RegistrationSuccessEvent createRegistrationSuccess(DeviceResponse response) {
        return new RegistrationSuccessEvent(response);
    }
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
        // Used as is if building the configured client below throws.
        d0_2 okHttpClient = new d0_2();
        jh.u_2 restAdapter = null;
        rg.a_2 interceptor1 = new rg.a_2();
        interceptor1.d(rg.a_2.a_3.NONE);
        try {
            okHttpClient = new d0_2.b_2()
                    .a(interceptor1)
                    .f(false)
                    .g(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                    .b();
        } catch (Exception ex) {
            mh.a_2.c(ex);
        }
        // Built outside any try, so an exception here reaches the caller and no request is sent.
        restAdapter = new jh.u_2.b_2()
                .c(AppUtils.getBaseUrl(context))
                .f(okHttpClient)
                .a(new ResponseBodyConverterFactory())
                .a(kh.a_2.f())
                .d();

        DeviceNotificationRequest request;

        // The notification token is only sent when one is available
        if (AppUtils.isNullOrEmpty(deviceNotificationToken)) {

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


        SyncApi service = restAdapter.b(SyncApi.class);
        jh.b_2<DeviceResponse> call = service.registerUserDevice(request);

        call.v(new jh.d_2<DeviceResponse>() {

            @Override
            public void a(jh.b_2<DeviceResponse> call, jh.t_2<DeviceResponse> response) {
                {

                    if (response.a() != null) {
                        // A body with no status ends here, and no event is posted.
                        if (response.a().status == null) {
                            return;
                        }
                        // Status is compared case-insensitively. Failures take status, message and
                        // code from the body, with the code turned into text by String.valueOf.
                        if (response.a().status.equalsIgnoreCase("success")) {
                            EventBus.getBus().i(createRegistrationSuccess(response.a()));
                        } else {
                            EventBus.getBus().i(createRegistrationFailure(response.a().status, response.a().errorMessage, String.valueOf(response.a().errorCode)));
                            eventDetails.put("API", "Sync API");
                            eventDetails.put("cause", ErrorMessages.getErrorMessage(DeviceRegistrationInteractor.this.context, String.valueOf(response.f().f()), response.e()));
                            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, eventDetails);

                        }
                    } else {
                        // Without a parsed body, the event and the analytics entry carry the value
                        // also logged as "status-code".
                        EventBus.getBus().i(createRegistrationFailure("", response.f().v(), String.valueOf(response.f().f())));
                        eventDetails.put("API", "Sync API");
                        eventDetails.put("cause", ErrorMessages.getErrorMessage(DeviceRegistrationInteractor.this.context, String.valueOf(response.f().f()), response.e()));
                        eventDetails.put("status-code", String.valueOf(response.f().f()));

                        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, eventDetails);
                    }

                }
            }

            // Failures with a Throwable use the fixed code ENO01; getMessage may be null.
            @Override
            public void b(jh.b_2<DeviceResponse> call, Throwable t) {
                mh.a_2.c(t);
                EventBus.getBus().i(createRegistrationFailure("",t.getMessage(), "ENO01"));

            }

        });
    }
}
