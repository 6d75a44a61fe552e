/*
 * Starts a user data sync against the backend and reports the outcome as events on the shared bus
 * rather than as a return value. syncUserData tracks in-flight requests in the shared AppState
 * counter and hides progress only when that count drops to zero. syncUserDataIfIdle does nothing
 * while AppState's deleted flag is set; both methods raise that flag before enqueueing and clear
 * it in every callback. Each call stores its Context and ProgressListener in fields that the
 * asynchronous callbacks read, so a later call replaces them for any callbacks still pending.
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

public class DashboardInteractor implements WebUrls {
    /**
     * Set on every call and read from the callbacks to resolve localized error messages, so the
     * most recent caller's Context is the one used.
     */
    private Context context;
    /**
     * Reused across calls and never cleared; each error report overwrites its keys before logging,
     * and a server-reported error first drops "status-code".
     */
    private final HashMap<String, Object> eventDetails = new HashMap<>();
    /**
     * Progress listener read by the callbacks; because it is a field, a request started earlier
     * finishes by calling onFinish on whichever listener the latest call stored.
     */
    private ProgressListener view;

    /**
     * Builds the failure event that syncUserData posts, and that syncUserDataIfIdle posts for
     * replies with no body.
     */
    @Produce
    private DashboardErrorEvent createSyncFailure(String status, String errorMessage, String errorCode) {
        return new DashboardErrorEvent(status, errorMessage, errorCode);
    }

    /**
     * Wraps a successful sync reply; origin carries the region passed to syncUserData.
     */
    @Produce
    private SyncSuccessEvent createSyncSuccess(DashboardDataResponse response, String origin) {
        return new SyncSuccessEvent(response, origin);
    }

    /**
     * Failure event for syncUserDataIfIdle when the server reports an error or the call itself
     * fails.
     */
    @Produce
    private SyncErrorEvent createInitFailure(String status, String errorMessage, String errorCode) {
        return new SyncErrorEvent(status, errorMessage, errorCode);
    }

    /**
     * Success event for syncUserDataIfIdle; it is a different type from the one syncUserData
     * posts, so the two paths reach different subscribers.
     */
    @Produce
    private SyncResponseEvent createInitSuccess(DashboardDataResponse response, String origin) {
        return new SyncResponseEvent(response, origin);
    }

    /**
     * Unlike syncUserDataIfIdle, starts a request even while another is in flight, counting it in
     * AppState so overlapping calls share one progress indicator.
     */
    public void syncUserData(final Context context,
                             String appName,
                             String appVersion,
                             String appType,
                             String userToken,
                             String deviceToken,
                             final ProgressListener listener,
                             final String region) {
        OkHttpClient okHttpClient = null;
        Retrofit restAdapter = null;
        try {
            this.view = listener;
            this.context = context;

            // Progress starts and the counter rises before the client is built, so every exit
            // below must decrement it once; a failure here is only logged and the method carries
            // on.
            listener.onStart2();
            view.onPrepare();
            AppState.getSharedInstance().incrementCounter();

        } catch (Exception e) {
            Timber.tag("DashboardInteractor").e(e);
        }
        try {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Level NONE keeps the interceptor in the chain but logs nothing.
            interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            // Connection failures are not retried, so one failure goes straight to onFailure; TLS
            // uses the app's socket factory with the platform trust manager.
            okHttpClient = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                    .addInterceptor(interceptor)
                    .build();
            // Retrofit consults converter factories in the order they are added, so
            // ResponseBodyConverterFactory gets the first chance at each type and Gson handles the
            // rest.
            restAdapter = new Retrofit.Builder()
                    .baseUrl(AppUtils.getBaseUrl(context))
                    .client(okHttpClient)
                    .addConverterFactory(new ResponseBodyConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

        } catch (Exception e) {
            Timber.tag("DashboardInteractor").e(e);

        }
        // A null adapter means building the client or Retrofit threw; the count raised above is
        // released here, and progress is hidden if nothing else is pending.
        if (restAdapter == null) {
            AppState.getSharedInstance().decrementCounter();
            if (AppState.getSharedInstance().getCounter() == 0) {
                view.onFinish();
            }
            return;

        }
        // The region goes into the request body, and on success it is handed back as the event's
        // origin.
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

        SyncApi service = restAdapter.create(SyncApi.class);
        Call<DashboardDataResponse> call = service.syncUserData(userRequest);
        // Raised just before enqueueing so syncUserDataIfIdle will not start while this request is
        // pending; every callback path clears it first.
        AppState.getSharedInstance().setDeleted(true);
        call.enqueue(new Callback<DashboardDataResponse>() {
            @Override
            public void onResponse(Call<DashboardDataResponse> call, Response<DashboardDataResponse> response) {
                // Flag and counter are released before anything else, so the early return on a
                // null status below still leaves the shared state balanced.
                AppState.getSharedInstance().setDeleted(false);
                AppState.getSharedInstance().decrementCounter();
                // Hide the progress only when no other request is still pending
                if (AppState.getSharedInstance().getCounter() == 0) {
                    view.onFinish();
                }
                // Retrofit gives a null body for non-2xx replies, and those land in the else
                // branch as HTTP errors.
                if (response.body() != null) {
                    // A body without a status is dropped with no event, so subscribers hear
                    // nothing about this reply.
                    if (response.body().getStatus() == null) {
                        return;
                    }
                    // The status is compared ignoring case, so "SUCCESS" also counts as success.
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        EventBus.getBus().post(createSyncSuccess(response.body(), region));

                    } else {
                        // For a server-side error the status is empty, and the user-facing text is
                        // resolved by ErrorMessages from the body's error code and error message.
                        EventBus.getBus().post(createSyncFailure("",
                                ErrorMessages.getErrorMessage(DashboardInteractor.this.context, response.body().getErrorCode(), response.body().getErrorMessage()),
                                response.body().getErrorCode()));
                        // Removes any status-code left by an earlier HTTP error, since the map is
                        // reused; the analytics cause uses the body's message field, not
                        // errorMessage.
                        eventDetails.remove("status-code");
                        eventDetails.put("API", "Sync API");
                        eventDetails.put("cause", ErrorMessages.getErrorMessage(DashboardInteractor.this.context, response.body().getErrorCode(), response.body().getMessage()));
                        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, eventDetails);

                    }

                } else {
                    // For an HTTP error the status is null and the code becomes a string: a 503
                    // reply posts errorCode "503" with the raw reason phrase as its message.
                    EventBus.getBus().post(createSyncFailure(null, response.raw().message(),
                            String.valueOf(response.raw().code())));
                    eventDetails.put("API", "Sync API");
                    eventDetails.put("cause", ErrorMessages.getErrorMessage(DashboardInteractor.this.context, String.valueOf(response.raw().code()), response.message()));
                    eventDetails.put("status-code", String.valueOf(response.raw().code()));

                    AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, eventDetails);
                }

            }

            @Override
            public void onFailure(Call<DashboardDataResponse> call, Throwable t) {
                // Covers network and conversion failures; the body is wrapped so that an exception
                // from the listener or the bus is only logged.
                try {
                    AppState.getSharedInstance().setDeleted(false);
                    AppState.getSharedInstance().decrementCounter();
                    if (AppState.getSharedInstance().getCounter() == 0) {
                        view.onFinish();
                    }
                    Timber.tag("DashboardInteractor").e(t);
                    // Every transport failure posts the fixed code ENO01, with t.toString() (class
                    // name plus message) as the text.
                    EventBus.getBus().post(createSyncFailure(null, t.toString(), "ENO01"));
                } catch (Exception ex) {
                    Timber.tag("DashboardInteractor").e(ex);
                }
            }
        });
    }

    /**
     * Starts a sync only when AppState's deleted flag is clear, that is, when neither method has a
     * request in flight; otherwise it returns without touching the listener. Unlike syncUserData
     * it leaves the shared counter alone and hides progress on every outcome.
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

            // Starts from a default client, so if the builder below throws, the call still goes
            // out, only without the custom TLS settings.
            OkHttpClient okHttpClient = new OkHttpClient();
            try {
                okHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(false)
                        .sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                        .build();

            } catch (Exception e) {
                Timber.tag("DashboardInteractor").e(e);
            }
            Retrofit restAdapter = null;
            try {
                // The base URL here is built from the region, whereas syncUserData uses
                // AppUtils.getBaseUrl.
                restAdapter = new Retrofit.Builder()
                        .baseUrl(AppUtils.buildApiUrl(context, region))
                        .client(okHttpClient)
                        .addConverterFactory(new ResponseBodyConverterFactory())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
            } catch (Exception e) {
                Timber.tag("DashboardInteractor").e(e);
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

            // Checked after the request is built; progress is hidden, and since the deleted flag
            // was never raised, nothing else needs undoing.
            if (restAdapter == null) {
                view.onFinish();
                return;
            }
            SyncApi service = restAdapter.create(SyncApi.class);
            Call<DashboardDataResponse> call = service.syncUserData(userRequest);
            AppState.getSharedInstance().setDeleted(true);
            call.enqueue(new Callback<DashboardDataResponse>() {
                @Override
                public void onResponse(Call<DashboardDataResponse> call, Response<DashboardDataResponse> response) {
                    AppState.getSharedInstance().setDeleted(false);
                    // Progress is hidden unconditionally, before any event is posted.
                    view.onFinish();
                    if (response.body() != null) {
                        if (response.body().getStatus() == null) {
                            return;
                        }
                        if (response.body().getStatus().equalsIgnoreCase("success")) {
                            // Posts a SyncResponseEvent rather than a SyncSuccessEvent, so only
                            // subscribers of that type see this result.
                            EventBus.getBus().post(createInitSuccess(response.body(), region));

                        } else {
                            EventBus.getBus().post(createInitFailure("",
                                    ErrorMessages.getErrorMessage(DashboardInteractor.this.context, response.body().getErrorCode(), response.body().getErrorMessage()),
                                    response.body().getErrorCode()));
                            eventDetails.remove("status-code");
                            eventDetails.put("API", "Sync API");
                            eventDetails.put("cause", ErrorMessages.getErrorMessage(DashboardInteractor.this.context, response.body().getErrorCode(), response.body().getMessage()));
                            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, eventDetails);

                        }

                    } else {
                        // A null body posts a DashboardErrorEvent with an empty status (the same
                        // type syncUserData uses), not a SyncErrorEvent.
                        EventBus.getBus().post(createSyncFailure("", response.raw().message(),
                                String.valueOf(response.raw().code())));
                        eventDetails.put("API", "Sync API");
                        eventDetails.put("cause", ErrorMessages.getErrorMessage(DashboardInteractor.this.context, String.valueOf(response.raw().code()), response.message()));
                        eventDetails.put("status-code", String.valueOf(response.raw().code()));
                        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, eventDetails);
                    }

                }

                @Override
                public void onFailure(Call<DashboardDataResponse> call, Throwable t) {
                    AppState.getSharedInstance().setDeleted(false);
                    // Uses the captured listener, which is the one this call was given, whereas
                    // onResponse reads the view field that a later call may have replaced.
                    listener.onFinish();
                    Timber.tag("DashboardInteractor").e(t);
                    // t.getMessage() can be null, in which case the event carries a null message.
                    EventBus.getBus().post(createInitFailure(null, t.getMessage(), "ENO01"));
                }
            });
        }
    }
}
