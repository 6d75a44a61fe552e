/*
 * Sends the account requests declared in AccountApi (authenticate, authenticate with a photo,
 * auto-register and check-user) and turns each reply into an event posted on the shared Otto bus
 * from EventBus. Each public request method stores the caller's listener and context in fields,
 * calls onStart2 and then onPrepare, builds its own OkHttp client and Retrofit instance, fills a
 * request builder and enqueues the call. Each callback calls listener.onFinish first. It then
 * posts a success event when the body's status equals "success" ignoring case, or a failure event
 * plus an analytics record for other statuses (for checkUser, only the status "failure"). The
 * short methods sendOtp, linkPhone, authenticatePhone and loginPhone only forward to
 * authenticateUser or checkUser.
 */
package app.account;

import android.app.Activity;
import android.content.Context;

import app.analytics.AnalyticsTracker;
import app.dashboard.db.DashboardDatabase;
import app.prefs.SecurePreferences;
import app.util.AppState;
import app.util.AppUtils;
import app.util.ClickListener;
import app.util.ErrorMessages;
import app.util.LanguageHelper;
import app.util.PermissionRequester;
import app.util.ResponseBodyConverterFactory;
import app.util.TlsSocketFactory;
import app.util.TrustManagerProvider;

import auth.JwtUtils;
import auth2.AuthenticateDataResponse;
import auth2.AuthenticateUserData;
import auth2.AutoRegisterData;
import auth2.AutoRegisterDataResponse;
import auth2.CheckUserData;
import auth2.CheckUserResponse;
import auth2.PlayIntegrityModel;
import auth2.UserAuthData;

import com.squareup.otto.Produce;

import io.id123.professionalid.R;

import java.io.File;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

public class AuthPresenter implements WebUrls {

    /**
     * Listener of the latest request. Each public method overwrites it, so the callbacks of an
     * earlier request still in flight report onFinish to the most recent listener.
     */
    private ProgressListener listener;

    /**
     * Context of the latest request. The callbacks read it through AuthPresenter.this to build
     * localized error texts, so it also reflects the most recent call rather than the one that
     * started the request.
     */
    private Context context;

    /**
     * Set by casting the context, so every request method needs an Activity context or the cast
     * throws ClassCastException; only showPermissionDialog reads it.
     */
    private Activity activity;

    /**
     * The map is reused across calls. "status-code" is removed before a server-reported error is
     * logged, so only HTTP errors carry it.
     */
    private final HashMap<String, Object> trackingData = new HashMap();

    private final HashMap<String, Object> trackingParams = new HashMap();

    /**
     * Reached from the photo upload's failure path when the file could not be read. Asks for the
     * permissions in AppState.READ_STORAGE_PERMISSIONS, with texts from the stored activity's
     * resources; its close handler does nothing.
     */
    private void showPermissionDialog() {

        new PermissionRequester(AppState.READ_STORAGE_PERMISSIONS, 7, activity, true,
                activity.getResources().getString(R.string.need_multiple_permissions),
                activity.getResources().getString(R.string.here_needs_read_and_write_storage_permission), new ClickListener() {
            @Override
            public void onClose() {
            }
        });

    }

    /**
     * Each create method only wraps its arguments in the event type that a callback posts and
     * keeps no state, so each post carries a fresh object.
     */
    @Produce
    private AuthenticateEmailErrorEvent createAuthFailure(String status, String message, String errorCode) {
        return new AuthenticateEmailErrorEvent(status, message, errorCode);
    }

    @Produce
    private AuthSuccessEvent createAuthSuccess(AuthenticateDataResponse response) {
        return new AuthSuccessEvent(response);
    }

    @Produce
    private AutoRegisterDataErrorEvent createRegisterFailure(String status, String message, String errorCode) {
        return new AutoRegisterDataErrorEvent(status, message, errorCode);
    }

    @Produce
    private RegisterSuccessEvent createRegisterSuccess(AutoRegisterDataResponse response) {
        return new RegisterSuccessEvent(response);
    }

    /**
     * Takes the code first and the message second, the reverse of the (status, message, code)
     * order of the auth and register failure factories.
     */
    @Produce
    private LoginEmailDataErrorEvent createCheckFailure(String code, String message) {
        return new LoginEmailDataErrorEvent(code, message);
    }

    @Produce
    private CheckUserSuccess createCheckSuccess(CheckUserResponse response) {
        return new CheckUserSuccess(response);
    }

    /**
     * Authenticates with a JSON body that carries the Play Integrity token pIToken. packageName
     * and os are not passed to the builder.
     */
    public void authenticateUser(
            Context context,
            String packageName, String appVersion, String appType, String authToken,
            String action, String deviceId, String platform, String deviceModel, String os,
            ProgressListener listener, String pIToken, String location) {

        this.listener = listener;
        // Kept in the field because the callbacks read AuthPresenter.this.context later, after
        // this method has returned.
        this.context = context;

        // Both progress callbacks run synchronously on the caller's thread before any network
        // work; onFinish comes later from the Retrofit callback.
        listener.onStart2();
        this.listener.onPrepare();

        // Throws ClassCastException unless the context passed in is an Activity.
        activity = (Activity) this.context;
        // An empty location falls back to "US": for example "" gives "US", while "CA" is sent as
        // is. location must not be null, because equals is called on it.
        String countryCode = "US";
        if (!location.equals("")) {
            countryCode = location;
        }

        // BASIC logs the request and response lines with the status and body size, but no headers
        // or bodies.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Fallback client. If building the configured client throws, the request still goes out
        // over this default client, without the TLS socket factory, the logging interceptor or the
        // no-retry setting.
        OkHttpClient client = new OkHttpClient();

        try {
            // With retryOnConnectionFailure(false), OkHttp does not send the POST again on its own
            // after a connection failure, so the failure reaches onFailure instead.
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                    .addInterceptor(logging)
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        // Retrofit tries converter factories in the order they were added, so
        // ResponseBodyConverterFactory gets the first chance at each type and Gson handles the
        // types it declines. The base URL is read from AppUtils on every call.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(AppUtils.getBaseUrl(context)).client(client).addConverterFactory(new ResponseBodyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build();

        // The token is wrapped even when empty, as it is when authenticatePhone forwards here with
        // "".
        PlayIntegrityModel playIntegrityModelcx = new PlayIntegrityModel(pIToken, "");

        AuthenticateUserData.Builder builderx = new AuthenticateUserData.Builder();
        // As in every builder chain in this class, withoutLocation and withoutOtp are set. The
        // country sent is the countryCode worked out above.
        AuthenticateUserData authData = builderx
                .context(context)
                .securePreferences(new SecurePreferences())
                .language(LanguageHelper.getLanguage(context))
                .deviceId(deviceId)
                .deviceModel(deviceModel)
                .countryCode(countryCode)
                .authToken(authToken)
                .appVersion(appVersion)
                .platform(platform)
                .action(action)
                .appType(appType)
                .withoutLocation()
                .withoutOtp()
                .integrity(playIntegrityModelcx)
                .build();

        // A new Retrofit and OkHttpClient are built per call, so requests share no client or
        // connection pool.
        AccountApi accountApi = retrofit.create(AccountApi.class);

        // On Android, Retrofit runs these callbacks on the main thread, which is the thread a
        // default Otto Bus expects for posts.
        Callback<AuthenticateDataResponse> callback = new Callback<AuthenticateDataResponse>() {

            @Override
            public void onResponse(Call<AuthenticateDataResponse> call, Response<AuthenticateDataResponse> response) {
                // onFinish runs before any branch, so the listener is finished even for replies
                // that post no event.
                AuthPresenter.this.listener.onFinish();

                // Retrofit leaves the body null for non-2xx responses and for an empty body, which
                // routes those to the HTTP-error branch below.
                if (response.body() != null) {
                    if (response.body().status == null) {
                        // A body without a status is ignored.
                    } else {
                        if (response.body().status.equalsIgnoreCase("success")) {
                            // The comparison ignores case, so "SUCCESS" and "Success" also count,
                            // and the whole response body goes into the event.
                            EventBus.getBus().post(createAuthSuccess(response.body()));
                        } else {
                            // The failure event carries the server's status, message and code. The
                            // shared map then gets "API" and a localized "cause" from
                            // ErrorMessages and is logged as EVENT_ERROR.
                            EventBus.getBus().post(createAuthFailure(response.body().status, response.body().errorMessage, response.body().errorCode));
                            trackingData.remove("status-code");
                            trackingData.put("API", "Authenticate User API");
                            trackingData.put("cause", ErrorMessages.getErrorMessage(AuthPresenter.this.context, response.body().errorCode, response.body().errorMessage));
                            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, trackingData);
                        }
                    }
                } else {
                    // HTTP-error path: the status is empty and the numeric HTTP code becomes the
                    // error code. For example, a 503 reply posts code "503" with the reason phrase
                    // from response.message().
                    EventBus.getBus().post(createAuthFailure("", response.message(), String.valueOf(response.raw().code())));
                    trackingData.put("API", "Authenticate User API");
                    trackingData.put("cause", ErrorMessages.getErrorMessage(AuthPresenter.this.context, String.valueOf(response.raw().code()), response.message()));
                    trackingData.put("status-code", String.valueOf(response.raw().code()));
                    AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, trackingData);
                }
            }

            @Override
            public void onFailure(Call<AuthenticateDataResponse> call, Throwable t) {
                AuthPresenter.this.listener.onFinish();

                if (t != null) {
                    Timber.e(t);
                }
                // Transport failures such as no connection, a timeout or a read error post a
                // LoginEmailDataErrorEvent with code "ENO01" and the throwable's message.
                EventBus.getBus().post(createCheckFailure("ENO01", t.getMessage()));
            }
        };

        Call<AuthenticateDataResponse> call = accountApi.authenticateUser(authData);
        // enqueue returns at once, and the reply arrives later through callback.
        call.enqueue(callback);

    }

    /**
     * Same flow as authenticateUser, but sends a multipart request: authData as the "json" part
     * and the optional photo as a "photo" form-data part. Unlike authenticateUser, its client has
     * no logging interceptor and no integrity token is set.
     */
    public void authenticateUserWithPhoto(
            Context context,
            String packageName, String appVersion, String appType, String authToken,
            String action, String deviceId, String platform, String deviceModel,
            String os, UserAuthData userAuthData, String photoPath, ProgressListener listener, String location) {

        this.listener = listener;

        this.context = context;

        listener.onStart2();
        this.listener.onPrepare();

        this.activity = (Activity) this.context;
        // Same defaulting as in authenticateUser, written the other way round: an empty location
        // gives "US".
        String countryCode = location;
        if (location.equals("")) {
            countryCode = "US";
        }
        OkHttpClient client = new OkHttpClient();

        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())

                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        Retrofit retrofit = new Retrofit.Builder().baseUrl(AppUtils.getBaseUrl(context)).client(client).addConverterFactory(new ResponseBodyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build();

        AuthenticateUserData.Builder builderx = new AuthenticateUserData.Builder();
        // userAuthData is added only in this builder chain.
        AuthenticateUserData authData = builderx
                .countryCode(countryCode)
                .context(context)
                .securePreferences(new SecurePreferences())
                .language(LanguageHelper.getLanguage(context))
                .deviceId(deviceId)
                .deviceModel(deviceModel)
                .authToken(authToken)
                .appVersion(appVersion)
                .platform(platform)
                .action(action)
                .appType(appType)
                .userAuthData(userAuthData)
                .withoutLocation()
                .withoutOtp()
                .countryCode(countryCode)
                .build();
        // Stays null when photoPath is null. Retrofit leaves a null @Part out, so the request then
        // carries only the json part.
        MultipartBody.Part fileBody = null;

        if (photoPath != null) {
            // The file is not read here. OkHttp reads it while writing the request, so a missing
            // or unreadable file shows up in onFailure below rather than as an exception in this
            // method.
            File file = new File(photoPath);
            // Create a request body for the file, with the media type parsed from its name
            RequestBody fileReqBody = RequestBody.create(MediaType.parse(file.getName()), file);
            // Create MultipartBody.Part using file request-body,
            // file name and part name
            fileBody = MultipartBody.Part.createFormData("photo", file.getName(),
                    fileReqBody);
        }

        AccountApi accountApi = retrofit
                .create(AccountApi.class);

        // Reply handling is the same as in authenticateUser; only onFailure differs.
        Callback<AuthenticateDataResponse> callback = new Callback<AuthenticateDataResponse>() {
            @Override
            public void onResponse(Call<AuthenticateDataResponse> call, Response<AuthenticateDataResponse> response) {
                AuthPresenter.this.listener.onFinish();

                if (response.body() != null) {
                    if (response.body().status == null) {
                        // A body without a status is ignored.
                    } else {
                        if (response.body().status.equalsIgnoreCase("success")) {
                            EventBus.getBus().post(createAuthSuccess(response.body()));
                        } else {
                            EventBus.getBus().post(createAuthFailure(response.body().status, response.body().errorMessage, response.body().errorCode));
                            trackingData.remove("status-code");
                            trackingData.put("API", "Authenticate User API");
                            trackingData.put("cause", ErrorMessages.getErrorMessage(AuthPresenter.this.context, response.body().errorCode, response.body().errorMessage));
                            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, trackingData);
                        }
                    }
                } else {
                    EventBus.getBus().post(createAuthFailure("", response.message(), String.valueOf(response.raw().code())));
                    trackingData.put("API", "Authenticate User API");
                    trackingData.put("cause", ErrorMessages.getErrorMessage(AuthPresenter.this.context, String.valueOf(response.raw().code()), response.message()));
                    trackingData.put("status-code", String.valueOf(response.raw().code()));
                    AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, trackingData);
                }
            }

            @Override
            public void onFailure(Call<AuthenticateDataResponse> call, Throwable t) {
                AuthPresenter.this.listener.onFinish();

                // A null throwable posts nothing, so subscribers then get no event at all.
                if (t != null) {
                    // A missing or unreadable photo is detected by the throwable's string form
                    // containing FileNotFoundException. In that case the permission dialog is
                    // shown and no event is posted.
                    if (String.valueOf(t).contains("java.io.FileNotFoundException")) {
                        showPermissionDialog();
                    } else {
                        // Other failures post an auth failure with "ENO01" as both status and
                        // code, and nothing is logged with Timber on this path.
                        EventBus.getBus().post(createAuthFailure("ENO01", t.getMessage(), "ENO01"));
                    }
                }
            }
        };

        // authData goes through the Retrofit converters to become the "json" part, just as a @Body
        // would.
        Call<AuthenticateDataResponse> call = accountApi.authenticateUserMultipart(authData, fileBody);

        call.enqueue(callback);

    }

    /**
     * Registers through v02/auto-register with both authToken and idToken, plus signInOption and
     * region. packageName, platform and os are not passed to the builder.
     */
    public void autoRegister(
            Context context,
            String packageName, String appVersion, String appType, String authToken, String idToken, String deviceId, String platform, String deviceModel, String os,
            ProgressListener listener, String region, String signInOption) {

        this.listener = listener;
        this.context = context;

        listener.onStart2();
        this.listener.onPrepare();
        this.activity = (Activity) this.context;

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient();

        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                    .addInterceptor(logging)
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        Retrofit retrofit = new Retrofit.Builder().baseUrl(AppUtils.getBaseUrl(context)).client(client).addConverterFactory(new ResponseBodyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build();

        AutoRegisterData.Builder builder = new AutoRegisterData.Builder();
        AutoRegisterData registerData = builder
                .idToken(idToken)
                .authToken(authToken)
                .signInOption(signInOption)
                .context(context)
                .securePreferences(new SecurePreferences())
                .language(LanguageHelper.getLanguage(context))
                .appVersion(appVersion)
                .appType(appType)
                .deviceId(deviceId)
                .deviceModel(deviceModel)
                .region(region)
                .withoutLocation()
                .withoutOtp()
                .build();

        AccountApi accountApi = retrofit.create(AccountApi.class);

        Callback<AutoRegisterDataResponse> callback = new Callback<AutoRegisterDataResponse>() {
            @Override
            public void onResponse(Call<AutoRegisterDataResponse> call, Response<AutoRegisterDataResponse> response) {
                AuthPresenter.this.listener.onFinish();

                if (response.body() != null) {
                    if (response.body().getStatus() == null) {
                        // A body without a status is ignored.
                    } else {
                        if (response.body().getStatus().equalsIgnoreCase("success")) {
                            EventBus.getBus().post(createRegisterSuccess(response.body()));
                        } else {
                            // Failure handling matches authentication's but reads the fields
                            // through getters and posts an AutoRegisterDataErrorEvent. The
                            // analytics "API" label is "Authenticate User API" here too.
                            EventBus.getBus().post(createRegisterFailure(response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                            trackingData.remove("status-code");
                            trackingData.put("API", "Authenticate User API");
                            trackingData.put("cause", ErrorMessages.getErrorMessage(AuthPresenter.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));
                            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, trackingData);
                        }
                    }
                } else {
                    // For an HTTP error the status is empty and the HTTP code is the error code; a
                    // 404, for example, gives code "404".
                    EventBus.getBus().post(createRegisterFailure("", response.message(), String.valueOf(response.raw().code())));
                    trackingData.put("API", "Authenticate User API");
                    trackingData.put("cause", ErrorMessages.getErrorMessage(AuthPresenter.this.context, String.valueOf(response.raw().code()), response.message()));
                    trackingData.put("status-code", String.valueOf(response.raw().code()));
                    AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, trackingData);
                }
            }

            @Override
            public void onFailure(Call<AutoRegisterDataResponse> call, Throwable t) {
                AuthPresenter.this.listener.onFinish();
                if (t != null) {
                    Timber.e(t);
                }
                // Transport failures post an empty status, the throwable's message and code
                // "ENO01".
                EventBus.getBus().post(createRegisterFailure("", t.getMessage(), "ENO01"));
            }
        };

        Call<AutoRegisterDataResponse> call = accountApi.autoRegister(registerData);
        call.enqueue(callback);

    }

    /**
     * Same registration call as autoRegister, but sends provider in place of authToken. Success
     * and failure handling are the same.
     */
    public void autoRegisterSimple(
            Context context,
            String packageName, String appVersion, String appType, String idToken, String deviceId, String platform, String deviceModel, String os,
            ProgressListener listener, String region, String signInOption, String provider) {

        this.listener = listener;
        this.context = context;

        listener.onStart2();
        this.listener.onPrepare();
        this.activity = (Activity) this.context;

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient();

        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                    .addInterceptor(logging)
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        Retrofit retrofit = new Retrofit.Builder().baseUrl(AppUtils.getBaseUrl(context)).client(client).addConverterFactory(new ResponseBodyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build();

        AutoRegisterData.Builder builder = new AutoRegisterData.Builder();
        AutoRegisterData registerData = builder
                .idToken(idToken)
                .provider(provider)
                .context(context)
                .securePreferences(new SecurePreferences())
                .language(LanguageHelper.getLanguage(context))
                .appVersion(appVersion)
                .appType(appType)
                .deviceId(deviceId)
                .deviceModel(deviceModel)
                .signInOption(signInOption)
                .region(region)
                .withoutLocation()
                .withoutOtp()
                .build();

        AccountApi accountApi = retrofit.create(AccountApi.class);

        Callback<AutoRegisterDataResponse> callback = new Callback<AutoRegisterDataResponse>() {

            @Override
            public void onResponse(Call<AutoRegisterDataResponse> call, Response<AutoRegisterDataResponse> response) {
                AuthPresenter.this.listener.onFinish();

                if (response.body() != null) {
                    if (response.body().getStatus() == null) {
                        // A body without a status is ignored.
                    } else {
                        if (response.body().getStatus().equalsIgnoreCase("success")) {
                            EventBus.getBus().post(createRegisterSuccess(response.body()));
                        } else {
                            EventBus.getBus().post(createRegisterFailure(response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                            trackingData.remove("status-code");
                            trackingData.put("API", "Authenticate User API");
                            trackingData.put("cause", ErrorMessages.getErrorMessage(AuthPresenter.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));
                            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, trackingData);
                        }
                    }
                } else {
                    EventBus.getBus().post(createRegisterFailure("", response.message(), String.valueOf(response.raw().code())));
                    trackingData.put("API", "Authenticate User API");
                    trackingData.put("cause", ErrorMessages.getErrorMessage(AuthPresenter.this.context, String.valueOf(response.raw().code()), response.message()));
                    trackingData.put("status-code", String.valueOf(response.raw().code()));
                    AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, trackingData);
                }
            }

            @Override
            public void onFailure(Call<AutoRegisterDataResponse> call, Throwable t) {
                AuthPresenter.this.listener.onFinish();

                if (t != null) {
                    Timber.e(t);
                }
                EventBus.getBus().post(createRegisterFailure("", t.getMessage(), "ENO01"));
            }
        };

        Call<AutoRegisterDataResponse> call = accountApi.autoRegister(registerData);
        call.enqueue(callback);

    }

    /**
     * Registers with names, password and idToken, passing signInOption as the provider, and on
     * success may store SSO details locally before posting the success event. The String parameter
     * client is unrelated to the HTTP client, hence the name client1. middleName, client, osType,
     * appVersion, packageName and email are not passed to the builder.
     */
    public void autoRegisterAndSaveEmail(Context context,
                                         String packageName, String lastName, String middleName, String idToken,
                                         String password, String client, String osType, String firstName, String appVersion,
                                         String email, ProgressListener listener, String signInOption) {

        this.listener = listener;
        this.context = context;

        listener.onStart2();
        this.listener.onPrepare();

        this.activity = (Activity) this.context;

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client1 = new OkHttpClient();
        try {
            client1 = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                    .addInterceptor(logging)
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        Retrofit retrofit = new Retrofit.Builder().baseUrl(AppUtils.getBaseUrl(context)).client(client1).addConverterFactory(new ResponseBodyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build();

        AutoRegisterData.Builder builder = new AutoRegisterData.Builder();
        AutoRegisterData registerData = builder
                .provider(signInOption)
                .context(context)
                .securePreferences(new SecurePreferences())
                .lastName(lastName)
                .idToken(idToken)
                .password(password)
                .language(LanguageHelper.getLanguage(context))
                .firstName(firstName)
                .withoutLocation()
                .withoutOtp()
                .build();
        AccountApi accountApi = retrofit.create(AccountApi.class);

        Callback<AutoRegisterDataResponse> callback = new Callback<AutoRegisterDataResponse>() {
            @Override
            public void onResponse(Call<AutoRegisterDataResponse> call, Response<AutoRegisterDataResponse> response) {
                AuthPresenter.this.listener.onFinish();

                if (response.body() != null) {
                    if (response.body().getStatus() == null) {
                        // A body without a status is ignored.
                    } else {
                        if (response.body().getStatus().equalsIgnoreCase("success")) {
                            // SSO details are saved only when both idToken and email are
                            // non-empty, and the insert is called before the success event is
                            // posted.
                            if (!AppUtils.isNullOrEmpty(idToken) && !AppUtils.isNullOrEmpty(email)) {
                                String emailAddress = null;
                                try {
                                    // Reads the "email" claim from the token. If parsing throws,
                                    // emailAddress stays null and the row is still inserted with
                                    // that null.
                                    emailAddress = new JwtUtils().getClaim(idToken, "email");
                                } catch (Exception e) {
                                    Timber.e(e);
                                }
                                // Uses the method's own context parameter, captured by the
                                // callback, not the context field that a later call may have
                                // replaced. The row gets the passed email, the token, the claim's
                                // address, "OK" and signInOption, with two columns left empty.
                                DashboardDatabase.getInstance(context).insertSsoDetails(email, idToken, "", emailAddress, "OK", "", signInOption);
                            }
                            EventBus.getBus().post(createRegisterSuccess(response.body()));
                        } else {
                            EventBus.getBus().post(createRegisterFailure(response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                            trackingData.remove("status-code");
                            trackingData.put("API", "Authenticate User API");
                            trackingData.put("cause", ErrorMessages.getErrorMessage(AuthPresenter.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));
                            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, trackingData);
                        }
                    }
                } else {
                    EventBus.getBus().post(createRegisterFailure("", response.message(), String.valueOf(response.raw().code())));
                    trackingData.put("API", "Authenticate User API");
                    trackingData.put("cause", ErrorMessages.getErrorMessage(AuthPresenter.this.context, String.valueOf(response.raw().code()), response.message()));
                    trackingData.put("status-code", String.valueOf(response.raw().code()));
                    AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, trackingData);
                }
            }

            @Override
            public void onFailure(Call<AutoRegisterDataResponse> call, Throwable t) {
                AuthPresenter.this.listener.onFinish();
                if (t != null) {
                    Timber.e(t);
                }
                EventBus.getBus().post(createRegisterFailure("", t.getMessage(), "ENO01"));
            }
        };

        Call<AutoRegisterDataResponse> call = accountApi.autoRegister(registerData);

        call.enqueue(callback);

    }

    /** Names screens call checkUser by: the e-mail code sender (VerifyEmailChange) and the phone linker (EditPhone). */
    public void sendOtp(Context context, String packageName, String appVersion, String appType, String identifier, String identifierType, String deviceId, ProgressListener listener, String location) { checkUser(context, packageName, appVersion, appType, identifier, identifierType, deviceId, listener, location); }
    public void linkPhone(Context context, String packageName, String appVersion, String appType, String identifier, String identifierType, String deviceId, ProgressListener listener, String location) { checkUser(context, packageName, appVersion, appType, identifier, identifierType, deviceId, listener, location); }

    /**
     * Asks v02/check-user about an identifier of the given identifierType. The region comes from
     * AppUtils.getCurrentRegion, not from location, and packageName is not passed to the builder.
     */
    public void checkUser(
            Context context,
            String packageName, String appVersion, String appType, String identifier, String identifierType,
            String deviceId, ProgressListener listener, String location) {

        this.listener = listener;

        this.context = context;

        listener.onStart2();
        this.listener.onPrepare();

        activity = (Activity) this.context;

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient();

        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                    .addInterceptor(logging)
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        Retrofit retrofit = new Retrofit.Builder().baseUrl(AppUtils.getBaseUrl(context)).client(client).addConverterFactory(new ResponseBodyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build();
        CheckUserData.Builder builder = new CheckUserData.Builder();

        CheckUserData checkUserData = builder
                .context(context)
                .region(AppUtils.getCurrentRegion(context))
                .securePreferences(new SecurePreferences())
                .language(LanguageHelper.getLanguage(context))
                .language(LanguageHelper.getLanguage(context))
                .identifier(identifier)
                .identifierType(identifierType)
                .deviceId(deviceId)
                .appVersion(appVersion)
                .appType(appType)
                .withoutLocation()
                .withoutOtp()
                .build();
        AccountApi accountApi = retrofit.create(AccountApi.class);

        Callback<CheckUserResponse> callback = new Callback<CheckUserResponse>() {

            @Override
            public void onResponse(Call<CheckUserResponse> call, Response<CheckUserResponse> response) {

                AuthPresenter.this.listener.onFinish();

                if (response.body() != null) {
                    if (response.body().getStatus() == null) {
                        // A body without a status is ignored.
                    } else {
                        // Only the statuses "success" and "failure" post an event. Any other
                        // status, "pending" for example, posts nothing after onFinish.
                        if (response.body().getStatus().equalsIgnoreCase("success")) {

                            EventBus.getBus().post(createCheckSuccess(response.body()));
                        } else if (response.body().getStatus().equalsIgnoreCase("failure")) {
                            EventBus.getBus().post(createCheckFailure(response.body().getErrorCode(), response.body().getErrorMessage()));
                            trackingData.remove("status-code");
                            trackingData.put("API", "Check User API");
                            trackingData.put("cause", ErrorMessages.getErrorMessage(AuthPresenter.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));
                            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, trackingData);
                        }
                    }
                } else {
                    // HTTP errors pass the HTTP code, such as "500", as the code argument and the
                    // reason phrase as the message.
                    EventBus.getBus().post(createCheckFailure(String.valueOf(response.raw().code()), response.message()));
                    trackingData.put("API", "Check User API");
                    trackingData.put("cause", ErrorMessages.getErrorMessage(AuthPresenter.this.context, String.valueOf(response.raw().code()), response.message()));
                    trackingData.put("status-code", String.valueOf(response.raw().code()));
                    AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, trackingData);
                }
            }

            @Override
            public void onFailure(Call<CheckUserResponse> call, Throwable t) {

                AuthPresenter.this.listener.onFinish();

                if (t != null) {
                    Timber.e(t);
                }
                // Transport failures post code "ENO01" with the throwable's message.
                EventBus.getBus().post(createCheckFailure("ENO01", t.getMessage()));
            }
        };

        Call<CheckUserResponse> call = accountApi.checkUser(checkUserData);
        call.enqueue(callback);

    }

    /** The phone screens' name for authenticateUser: sends (or resends) the code, without integrity token or country. */
    public void authenticatePhone(Context context, String packageName, String appVersion, String appType, String authToken,
            String action, String deviceId, String platform, String deviceModel, String os, ProgressListener listener) {
        // The empty location makes authenticateUser fall back to country "US", and the empty token
        // is still wrapped in a PlayIntegrityModel.
        authenticateUser(context, packageName, appVersion, appType, authToken, action, deviceId, platform, deviceModel, os, listener, "", "");
    }

    /** The phone screens' name for checkUser. */
    public void loginPhone(Context context, String packageName, String appVersion, String appType, String identifier,
            String identifierType, String deviceId, ProgressListener listener, String location) {
        checkUser(context, packageName, appVersion, appType, identifier, identifierType, deviceId, listener, location);
    }
}
