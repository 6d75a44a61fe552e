package app.dashboard2;

import android.content.Context;

import hg.d0_2;

import java.util.HashMap;

import app.account.EventBus;
import app.account.ProgressListener;
import app.account.WebUrls;
import app.analytics.AnalyticsTracker;
import app.api.DashboardDataResponse;
import app.api.UserRequest;
import app.util.AppUtils;
import app.util.ErrorMessages;
import app.util.LanguageHelper;
import app.util.ResponseBodyConverterFactory;
import app.util.TlsSocketFactory;
import app.util.TrustManagerProvider;

import com.dorbedex.dorbedex.AppState;

import com.squareup.otto.Produce;

/**
 * Sends the user data sync request and reports the outcome only as events on the shared bus. Each
 * call replaces the stored context and listener, so callbacks of an earlier call use the later
 * ones.
 */
public class DashboardInteractor implements WebUrls {
    private Context context;
    /**
     * Reused across calls and never cleared; each error report overwrites its keys before logging.
     */
    private final HashMap<String, Object> eventDetails = new HashMap<>();
    private ProgressListener view;

    /**
     * The sync path posts DashboardErrorEvent and SyncSuccessEvent, while syncUserDataIfIdle posts
     * SyncErrorEvent and SyncResponseEvent.
     */
    @Produce
    private DashboardErrorEvent createSyncFailure(String status, String errorMessage, String errorCode) {
        return new DashboardErrorEvent(status, errorMessage, errorCode);
    }

    @Produce
    private SyncSuccessEvent createSyncSuccess(DashboardDataResponse response, String origin) {
        return new SyncSuccessEvent(response, origin);
    }

    @Produce
    private SyncErrorEvent createInitFailure(String status, String errorMessage, String errorCode) {
        return new SyncErrorEvent(status, errorMessage, errorCode);
    }

    @Produce
    private SyncResponseEvent createInitSuccess(DashboardDataResponse response, String origin) {
        return new SyncResponseEvent(response, origin);
    }

    /**
     * Shows progress and counts the request as pending. While the request is in flight, it keeps
     * the flag set that makes syncUserDataIfIdle skip.
     */
    public void syncUserData(final Context context,
                             String appName,
                             String appVersion,
                             String appType,
                             String userToken,
                             String deviceToken,
                             final ProgressListener listener,
                             final String region) {
        d0_2 okHttpClient = null;
        jh.u_2 restAdapter = null;
        try {
            this.view = listener;
            this.context = context;

            // The start callbacks and the counter increment run before any setup, so the decrement
            // in either callback balances this one.
            listener.onStart2();
            view.onPrepare();
            AppState.getSharedInstance().incrementCounter();

        } catch (Exception e) {
            mh.a_2.i("DashboardInteractor").b(e);
        }
        // Errors building the client or the adapter are only logged; a null adapter then ends the
        // call below without a request.
        try {
            rg.a_2 interceptor = new rg.a_2();
            interceptor.d(rg.a_2.a_3.NONE);
            okHttpClient = new d0_2.b_2()
                    .f(false)
                    .g(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                    .a(interceptor)
                    .b();
            restAdapter = new jh.u_2.b_2()
                    .c(AppUtils.getBaseUrl(context))
                    .f(okHttpClient)
                    .a(new ResponseBodyConverterFactory())
                    .a(kh.a_2.f())
                    .d();

        } catch (Exception e) {
            mh.a_2.i("DashboardInteractor").b(e);

        }
        if (restAdapter == null) {
            return;

        }
        UserRequest userRequest = new UserRequest.Builder()
                .setContext(context)
                .setLanguage(LanguageHelper.getLanguage(context))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setDefaultTimezone()
                .setCurrentTimestamp()
                .setRegion(region)
                .build();

        SyncApi service = restAdapter.b(SyncApi.class);
        jh.b_2<DashboardDataResponse> call = service.syncUserData(userRequest);
        // Set before enqueueing and cleared in both callbacks; syncUserDataIfIdle does nothing
        // while it is true.
        AppState.getSharedInstance().setDeleted(true);
        call.v(new jh.d_2<DashboardDataResponse>() {
            @Override
            public void a(jh.b_2<DashboardDataResponse> call, jh.t_2<DashboardDataResponse> response) {
                AppState.getSharedInstance().setDeleted(false);
                // With two syncs pending, the first reply drops the counter to 1, so progress
                // stays up until the second reply.
                AppState.getSharedInstance().decrementCounter();
                // Hide the progress only when no other request is still pending
                if (AppState.getSharedInstance().getCounter() == 0) {
                    view.onFinish();
                }
                if (response.a() != null) {
                    // A body without a status posts no event at all.
                    if (response.a().getStatus() == null) {
                        return;
                    }
                    // Status is matched case-insensitively, and any other value is a failure. The
                    // region passed in becomes the event's origin.
                    if (response.a().getStatus().equalsIgnoreCase("success")) {
                        EventBus.getBus().i(createSyncSuccess(response.a(), region));

                    } else {
                        view.onFinish();
                        EventBus.getBus().i(createSyncFailure("",
                                ErrorMessages.getErrorMessage(DashboardInteractor.this.context, response.a().getErrorCode(), response.a().getErrorMessage()),
                                response.a().getErrorCode()));
                        eventDetails.put("API", "Sync API");
                        eventDetails.put("cause", ErrorMessages.getErrorMessage(DashboardInteractor.this.context, response.a().getErrorCode(), response.a().getMessage()));
                        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, eventDetails);

                    }

                } else {
                    // Without a parsed body, the event and the analytics entry carry the same
                    // value that is logged as "status-code".
                    view.onFinish();
                    EventBus.getBus().i(createSyncFailure(null, response.f().v(),
                            String.valueOf(response.f().f())));
                    eventDetails.put("API", "Sync API");
                    eventDetails.put("cause", ErrorMessages.getErrorMessage(DashboardInteractor.this.context, String.valueOf(response.f().f()), response.e()));
                    eventDetails.put("status-code", String.valueOf(response.f().f()));

                    AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, eventDetails);
                }

            }

            @Override
            public void b(jh.b_2<DashboardDataResponse> call, Throwable t) {
                // Wrapped so an exception while reporting is logged instead of escaping the
                // callback.
                try {
                    AppState.getSharedInstance().setDeleted(false);
                    AppState.getSharedInstance().decrementCounter();
                    if (AppState.getSharedInstance().getCounter() == 0) {
                        view.onFinish();
                    }
                    mh.a_2.i("DashboardInteractor").b(t);
                    // Failures with a Throwable use the fixed code ENO01 and the Throwable's
                    // toString text.
                    EventBus.getBus().i(createSyncFailure(null, t.toString(), "ENO01"));
                } catch (Exception ex) {
                    mh.a_2.i("DashboardInteractor").b(ex);
                }
            }
        });
    }

    /**
     * Same request as syncUserData, but sent only when no syncUserData call is in flight. It goes
     * to the region-specific URL and never touches the pending counter.
     */
    public void syncUserDataIfIdle(final Context context,
                                   String appName,
                                   String appVersion,
                                   String appType,
                                   String userToken,
                                   String deviceToken,
                                   final ProgressListener listener,
                                   final String region) {

        if (!AppState.getSharedInstance().isDeleted()) {
            this.view = listener;
            this.context = context;

            listener.onStart2();
            view.onPrepare();

            // If building the configured client throws, this default instance is used instead.
            d0_2 okHttpClient = new d0_2();
            try {
                okHttpClient = new d0_2.b_2()
                        .f(false)
                        .g(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                        .b();

            } catch (Exception e) {
                mh.a_2.i("DashboardInteractor").b(e);
            }
            jh.u_2 restAdapter = null;
            try {
                restAdapter = new jh.u_2.b_2()
                        .c(AppUtils.buildApiUrl(context, region))
                        .f(okHttpClient)
                        .a(new ResponseBodyConverterFactory())
                        .a(kh.a_2.f())
                        .d();
            } catch (Exception e) {
                mh.a_2.i("DashboardInteractor").b(e);
            }

            UserRequest userRequest = new UserRequest.Builder()
                    .setContext(context)
                    .setLanguage(LanguageHelper.getLanguage(context))
                    .setAppVersion(appVersion)
                    .setAppType(appType)
                    .setUserToken(userToken)
                    .setDeviceToken(deviceToken)
                    .setDefaultTimezone()
                    .setCurrentTimestamp()
                    .setRegion(region)
                    .build();

            SyncApi service = restAdapter.b(SyncApi.class);
            jh.b_2<DashboardDataResponse> call = service.syncUserData(userRequest);
            AppState.getSharedInstance().setDeleted(true);
            call.v(new jh.d_2<DashboardDataResponse>() {
                @Override
                public void a(jh.b_2<DashboardDataResponse> call, jh.t_2<DashboardDataResponse> response) {
                    // Progress is hidden on every reply, regardless of other pending requests.
                    view.onFinish();
                    if (response.a() != null) {
                        if (response.a().getStatus() == null) {
                            return;
                        }
                        if (response.a().getStatus().equalsIgnoreCase("success")) {
                            EventBus.getBus().i(createInitSuccess(response.a(), region));

                        } else {
                            EventBus.getBus().i(createInitFailure("",
                                    ErrorMessages.getErrorMessage(DashboardInteractor.this.context, response.a().getErrorCode(), response.a().getErrorMessage()),
                                    response.a().getErrorCode()));
                            eventDetails.put("API", "Sync API");
                            eventDetails.put("cause", ErrorMessages.getErrorMessage(DashboardInteractor.this.context, response.a().getErrorCode(), response.a().getMessage()));
                            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, eventDetails);

                        }

                    } else {
                        // A missing body is reported as DashboardErrorEvent, the same type
                        // syncUserData uses, not SyncErrorEvent.
                        EventBus.getBus().i(createSyncFailure("", response.f().v(),
                                String.valueOf(response.f().f())));
                        eventDetails.put("API", "Sync API");
                        eventDetails.put("cause", ErrorMessages.getErrorMessage(DashboardInteractor.this.context, String.valueOf(response.f().f()), response.e()));
                        eventDetails.put("status-code", String.valueOf(response.f().f()));
                        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, eventDetails);
                    }

                }

                @Override
                public void b(jh.b_2<DashboardDataResponse> call, Throwable t) {
                    listener.onFinish();
                    mh.a_2.i("DashboardInteractor").b(t);
                    // Uses getMessage, which may be null, where syncUserData uses toString.
                    EventBus.getBus().i(createInitFailure(null, t.getMessage(), "ENO01"));
                }
            });
        }
    }
}
