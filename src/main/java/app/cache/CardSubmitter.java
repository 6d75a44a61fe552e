/*
 * Sends card requests to the server asynchronously with Retrofit and reports their replies on
 * EventBus. issueCard, updateCard and submitCard each store the caller's context and listener,
 * start the listener (submitCard only while the activity is not finishing), build their own OkHttp
 * client and Retrofit instance, build an IssueCardRequest, and enqueue it through CardApi. The
 * callbacks stop the listener, then branch on a missing body (reported as an HTTP error), a
 * missing status (silent return), "success", a non-empty server message, or field errors.
 * issueCard also attaches an SSO identity and an optional thumb, updateCard attaches an optional
 * thumb for a given card id, and submitCard sends JSON only. Callers must pass an Activity as
 * context, because each of these methods casts it.
 */
package app.cache;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import com.google.gson.Gson;

import com.dorbedex.dorbedex.AppState;

import app.account.EventBus;
import app.account.ProgressListener;
import app.account.WebUrls;
import app.analytics.AnalyticsTracker;
import app.dashboard.db.DashboardDatabase;
import app.prefs.SecurePreferences;
import app.util.AppUtils;
import app.util.ErrorMessages;
import app.util.LanguageHelper;
import app.util.MessageActionDialog;
import app.util.ResponseBodyConverterFactory;
import app.util.TlsSocketFactory;
import app.util.TrustManagerProvider;

import auth.JwtUtils;

import auth2.AuthIdentity;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import io.id123.professionalid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import logging.Logger;

import androidx.annotation.Keep;

import model.CardField;
import model.CardResponse;
import model.IssueCardRequest;

/**
 * Sends card issue, update and submit requests to v02/issue-card. Each outcome is reported on
 * EventBus as CardSuccess, CardDetailErrorEvent or CardResult, and errors are also logged to
 * analytics. Each call overwrites context, activity and loader. The callbacks read loader and
 * CardSubmitter.this.context from these fields, so with two calls in flight the later call's
 * listener and context serve both. The two result maps live as long as the instance;
 * "status-code" is removed before a server-reported error is logged.
 */
public class CardSubmitter implements WebUrls {
    /**
     * Callbacks use this field for ErrorMessages lookups, while the dialogs and database calls
     * inside them use the method's own context parameter, so those two can differ when calls
     * overlap.
     */
    private Context context;
    /**
     * Set by casting context, so a call made with a non-Activity context fails with
     * ClassCastException before any request is built.
     */
    private Activity activity;
    /**
     * The issueCard and updateCard callbacks always call onFinish on this listener; submitCard
     * calls it only while the activity is not finishing.
     */
    private ProgressListener loader;
    /**
     * Analytics map for issueCard and submitCard failures, and for updateCard's field-error
     * failures. Its "API" and "cause" keys are overwritten on each failure rather than cleared.
     */
    private final HashMap<String, Object> createResult = new HashMap<>();
    /**
     * Analytics map for updateCard's message errors and HTTP errors. It is filled with the same
     * keys as createResult but kept apart from it.
     */
    private final HashMap<String, Object> updateResult = new HashMap<>();

    @Keep
    private CardDetailErrorEvent buildFailure(String status, String message, String code){
        return new CardDetailErrorEvent(status, message, code);
    }

    /**
     * CardResult takes the status as its message and the action as its code, so getCode on the
     * result returns the action, for example "initialize", not a server code.
     */
    @Keep
    private CardResult buildCardResult(String status, List<CardResponse.FieldError> items, String action){
        return new CardResult(status, items,action);
    }

    /**
     * The action is handed to CardSuccess as its message, so subscribers can tell which step
     * succeeded.
     */
    @Keep
    private CardSuccess buildSuccess(CardResponse card, String message){
        return new CardSuccess(card, message);
    }

     /**
      * Issues a card, optionally with a thumbnail and, for source "sso", an SSO identity. The
      * method returns as soon as the call is enqueued, and the outcome reaches callers only
      * through EventBus events.
      */
     public void issueCard(Context context, String app, String appVersion, String appType, String source,
                          String apiToken, String templateId, String userToken, String deviceToken, ArrayList<CardField> fields,
                          String media, boolean mediaTooLarge, String token, String action, String iid, ProgressListener progressListener, String region){
         this.loader=progressListener;
         this.context = context;
         this.activity = (Activity)context;
         // onStart2 and then onPrepare run on the calling thread before any network setup. Both
         // callbacks later call onFinish.
         progressListener.onStart2();
         progressListener.onPrepare();
         // A plain client is made first, so if the builder throws (for example while creating
         // TlsSocketFactory) the request still goes out on this default client, but without
         // logging, the TLS factory or the 100-second timeouts.
         OkHttpClient okHttpClient = new OkHttpClient();
         HttpLoggingInterceptor loggingInterceptor = null;
         loggingInterceptor = new HttpLoggingInterceptor();
         // BASIC logs only the request and response lines, not headers or bodies.
         loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
         try {
             // Failed connections are not retried, so a dropped connection goes straight to
             // onFailure. Connecting and reading may each wait up to 100 seconds.
             okHttpClient = new OkHttpClient.Builder()
                     .addInterceptor(loggingInterceptor)
                     .retryOnConnectionFailure(false)
                     .sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                     .connectTimeout(100, TimeUnit.SECONDS)
                     .readTimeout(100, TimeUnit.SECONDS)
                     .build();
         }catch (Exception e){
             Logger.logException(e);
         }         
         // Retrofit asks converter factories in the order they are added.
         // ResponseBodyConverterFactory therefore gets the first chance at each type, and Gson
         // handles the rest, including the IssueCardRequest written into the "json" part.
         Retrofit retrofit = new Retrofit.Builder()
                 .baseUrl(AppUtils.getBaseUrl(context))
                 .client(okHttpClient)
                 .addConverterFactory(new ResponseBodyConverterFactory())

                 .addConverterFactory(GsonConverterFactory.create(new Gson()))
                 .build();
         // The builder combines the caller's values with secure preferences and the context's
         // language. setAccessToken receives token exactly as passed; the empty-token case is
         // handled after build.
         IssueCardRequest request = new IssueCardRequest.Builder()
                 .context(context)
                 .preferences(new SecurePreferences())
                 .language(LanguageHelper.forContext(context))
                 .setAppVersion(appVersion)
                 .setAppType(appType)
                 .setSource(source)
                 .setApiToken(apiToken)
                 .setTemplateId(templateId)
                 .setUserToken(userToken)
                 .setDeviceToken(deviceToken)
                 .setFields(fields)
                 .prepare()
                 .enableLogging()
                 .setAccessToken(token)
                 .setAction(action)
                 .setRegion(region)
                 .build();
         // SSO cards send the stored SSO token (or the one saved for this iid) as identity
         if(source.equals("sso")) {
             // Used only for SSO cards, to read or store the SSO token under iid.
             DashboardDatabase db = DashboardDatabase.getInstance(context.getApplicationContext());
             String ssoToken= "";
             SecurePreferences preferences = new SecurePreferences();
             // A token saved under this preference key takes precedence. Only when it is null or
             // empty is the token read from the database row for iid.
             ssoToken = preferences.getString2(context,"GSANDMS_TOKEN");
             if(AppUtils.isNullOrEmpty(ssoToken)){
                 ssoToken = db.getTokenByIid(iid);
             }else{
                 try{
                     // A preference token is copied into the database together with its email and
                     // exp claims. If claim parsing or the insert throws, the error is logged and
                     // the token is still used for the identity below.
                     db.insertSsoDetails(iid, ssoToken, "", new JwtUtils().getClaim(ssoToken,"email"), "OK", new JwtUtils().getClaim(ssoToken,"exp"), region);
                 }catch (Exception e){
                     Logger.logException(e);
                 }
             }
             // When neither source yields a token, no identity is attached and the request is sent
             // without one.
             if (!AppUtils.isNullOrEmpty(ssoToken)) {
                 AuthIdentity identity = new AuthIdentity();
                 identity.source = "sso";
                 identity.token = ssoToken;
                 request.setIdentity(identity);
             }
         }
         // Stays null when no image is attached. Retrofit skips a null @Part, so the request then
         // carries only the json part.
         MultipartBody.Part imageFile = null;
         // an empty token is sent as no token at all
         if (token != null && token.isEmpty()) {
             request.setToken(null);
         }
         // mediaTooLarge overrides a valid path, so nothing is attached when it is true. The file
         // is only referenced here and is read when the body is written, so a missing file shows
         // up in onFailure as FileNotFoundException.
         if(!mediaTooLarge && media != null && !media.isEmpty()) {
             File file = new File(media);
             RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
             // The form field is "thumb", and the uploaded filename is the file's own name.
             imageFile = MultipartBody.Part.createFormData("thumb", file.getName(), requestFile);
         }
         CardApi service = retrofit.create(CardApi.class);
         // This callback runs after issueCard has returned, and it reads loader and the context
         // field as they stand at that time.
         service.postCardWithThumb(request, imageFile).enqueue(new Callback<CardResponse>() {
             @Override
             public void onResponse(Call<CardResponse> call, Response<CardResponse> response) {
                 // The listener is finished before any branch, so it is stopped even when one of
                 // the early returns below is taken.
                 loader.onFinish();
                 String event = "";
                 if(response.body()!=null) {
                     // A body without a status ends the callback here: no event is posted and
                     // nothing is sent to analytics.
                     if (response.body().getStatus()==null) return;
                     // The comparison ignores case, so "SUCCESS" also counts. For the "initialize"
                     // action, the shared initialized flag is reset to false.
                     if (response.body().getStatus().equalsIgnoreCase("success")) {
                         if(action.equalsIgnoreCase("initialize")) {
                             AppState.getSharedInstance().setInitialized(false);
                         }
                         // Returns before the analytics call, so a success leaves createResult
                         // untouched.
                         EventBus.getBus().post(buildSuccess(response.body(), action));
                         return;
                     } else {
                         // Any reply whose status is not "success" deletes the stored SSO row for
                         // iid before the error is reported, whatever the source. A database error
                         // is logged and reporting continues.
                         try {
                             DashboardDatabase db = DashboardDatabase.getInstance(context);
                             db.deleteSsoByIid(iid);
                         }catch (Exception e){
                             Logger.logException(e);
                         }
                         // A non-empty server message becomes a CardDetailErrorEvent carrying
                         // status, message and code. Otherwise the reply is handled as field-level
                         // errors.
                         if(response.body().getMessage()!=null && !response.body().getMessage().equalsIgnoreCase("")) {
                             EventBus.getBus().post(buildFailure(response.body().getStatus(), response.body().getMessage(),response.body().getCode()));
                             createResult.put("API", "Create Card API");
                             // The cause text is built by ErrorMessages from the server code and
                             // message, using the field context.
                             createResult.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context,response.body().getCode(), response.body().getMessage()));
                         }else{
                             if(response.body().getMessage()!= null && !response.body().getMessage().isEmpty() && response.body().getCode()!=null && !response.body().getCode().isEmpty() && !response.body().getCode().equalsIgnoreCase("E1119")){
                                 new MessageActionDialog(
                                         (Activity)context,
                                         context.getString(R.string.error_title),
                                         response.body().getMessage(),
                                         context.getString(R.string.ok),
                                         ()->{

                                         }).show();
                                 return;
                             }
                             // CardResult carries the status, the server's per-field error list
                             // and the action. The "API" label adds the action, so "initialize"
                             // gives "Issue card:initialize".
                             EventBus.getBus().post(buildCardResult(response.body().getStatus(),response.body().getErrors(), action));
                             createResult.put("API", "Issue card:"+action);
                             createResult.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context,response.body().getCode(), response.body().getMessage()));
                         }
                         // createResult lives across calls, so a status-code left by an earlier
                         // HTTP error is removed to keep it out of this server-error record.
                         createResult.remove("status-code");
                         event = AnalyticsTracker.EVENT_ERROR;
                     }
                 }else{
                     // Retrofit gives no body for a non-2xx reply. An HTTP 500, for example, posts
                     // the raw reason phrase as both status and message with code "500", and "500"
                     // is also stored as status-code.
                     EventBus.getBus().post(buildFailure(response.raw().message(), response.raw().message(),String.valueOf(response.raw().code())));
                     createResult.put("API", "Create Card API");
                     createResult.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context, String.valueOf(response.raw().code()), response.message()));
                     createResult.put("status-code", String.valueOf(response.raw().code()));
                     event = AnalyticsTracker.EVENT_HTTP_ERROR;
                 }
                 // Only the two error branches reach this call, with event set to EVENT_ERROR or
                 // EVENT_HTTP_ERROR.
                 AnalyticsTracker.logEventMap(event, createResult);
             }
             @Override
             public void onFailure(Call<CardResponse> call, Throwable t) {
                 // Transport failures and exceptions while writing the request or parsing the
                 // reply arrive here. The throwable is always logged first when it is not null.
                 loader.onFinish();
                 if(t!=null){
                     Logger.logException(t);
                     // The match is made on the throwable's toString, which begins with its class
                     // name, so any FileNotFoundException matches whatever its message. Such a
                     // failure posts no event; any other failure posts one with code ENO01.
                     if(String.valueOf(t).contains("java.io.FileNotFoundException")){
                         Logger.log("java.io.FileNotFoundException");
                     }else {
                         EventBus.getBus().post(buildFailure(t.getMessage(), t.getMessage(), "ENO01"));
                     }
                 }
             }
         });
     }

    /**
     * Updates the card identified by cardId, following the same reply handling as issueCard but
     * with no SSO lookup and no token. When hasMedia is true, media must be a non-null path,
     * because new File rejects null.
     */
    public void updateCard(Context context, String app, String appVersion, String appType,String apiToken, String cardId,
                           String templateId, String userToken, String deviceToken, ArrayList<CardField> fields,
                           String media, boolean hasMedia,String action, ProgressListener progressListener, String region){
        this.loader= progressListener;
        this.context = context;
        this.activity = (Activity)context;
        progressListener.onStart2();
        progressListener.onPrepare();
        // The same fallback as in issueCard applies: the plain client is used if the builder
        // throws.
        OkHttpClient okHttpClient = new OkHttpClient();
        HttpLoggingInterceptor loggingInterceptor = null;
        loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        try {
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(loggingInterceptor)
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)
                    .build();
        }catch (Exception e){
            Logger.logException(e);
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getBaseUrl(context))
                .client(okHttpClient)
                .addConverterFactory(new ResponseBodyConverterFactory())

                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // The request carries the card id but no source, access token or identity, unlike the one
        // built in issueCard.
        IssueCardRequest request = new IssueCardRequest.Builder()
                .context(context)
                .preferences(new SecurePreferences())
                .language(LanguageHelper.forContext(context))
                .language(LanguageHelper.forContext(context))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setApiToken(apiToken)
                .setCardId(cardId)
                .setTemplateId(templateId)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setFields(fields)
                .prepare()
                .enableLogging()
                .setAction(action)
                .setRegion(region)
                .build();
        MultipartBody.Part imageFile = null;
        // Only hasMedia decides whether a thumb is attached; there is no empty-path or size check
        // here.
        if(hasMedia) {
            File file = new File(media);
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            imageFile = MultipartBody.Part.createFormData("thumb", file.getName(), requestFile);
        }
        CardApi service = retrofit.create(CardApi.class);
        // postCardUpdate sends to the same endpoint with the same two parts as postCardWithThumb.
        service.postCardUpdate(request, imageFile).enqueue(new Callback<CardResponse>() {
            @Override
            public void onResponse(Call<CardResponse> call, Response<CardResponse> response) {
                loader.onFinish();
                String event = "";
                // map starts as updateResult and is switched to createResult only in the
                // field-error branch, so the final analytics call logs whichever map that branch
                // filled.
                HashMap<String, Object> map = updateResult;
                if(response.body()!=null) {
                    // A missing status returns without an event or analytics entry, and no SSO row
                    // is touched in this method.
                    if (response.body().getStatus()==null) return;
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        if(action.equalsIgnoreCase("initialize")) {
                            AppState.getSharedInstance().setInitialized(false);
                        }
                        EventBus.getBus().post(buildSuccess(response.body(), action));
                        return;
                    } else {
                        if(response.body().getMessage()!=null && !response.body().getMessage().equalsIgnoreCase("")) {
                            EventBus.getBus().post(buildFailure(response.body().getStatus(), response.body().getMessage(),response.body().getCode()));
                            updateResult.put("API", "Update Card API");
                            updateResult.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context, response.body().getCode(), response.body().getMessage()));
                            // Drops a status-code left by an earlier HTTP failure so it is not
                            // logged with this server error.
                            updateResult.remove("status-code");
                            event = AnalyticsTracker.EVENT_ERROR;
                        }else{
                            if(response.body().getMessage()!= null && !response.body().getMessage().isEmpty() && response.body().getCode()!=null && !response.body().getCode().isEmpty() && !response.body().getCode().equalsIgnoreCase("E1119")){
                                new MessageActionDialog(
                                        (Activity)context,
                                        context.getString(R.string.error_title),
                                        response.body().getMessage(),
                                        context.getString(R.string.ok),
                                        ()->{

                                        }).show();
                                return;
                            }
                            EventBus.getBus().post(buildCardResult(response.body().getStatus(),response.body().getErrors(), action));
                            createResult.put("API", "Issue card:"+action);
                            // The cause comes from the first field error. For errors [{field
                            // "email", error "required"}], ErrorMessages receives "email" and
                            // "required"; with no list, an empty list or a null first entry, it
                            // receives two empty strings.
                            List<CardResponse.FieldError> errors = response.body().getErrors();
                            boolean hasError = errors != null && !errors.isEmpty() && errors.get(0) != null;
                            createResult.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context, hasError ? errors.get(0).getField() : "", hasError ? errors.get(0).getError() : ""));
                            createResult.remove("status-code");
                            event = AnalyticsTracker.EVENT_ERROR;
                            map = createResult;
                        }
                    }
                }else{
                    // An HTTP error without a body goes to updateResult, including status-code,
                    // and is logged as EVENT_HTTP_ERROR.
                    EventBus.getBus().post(buildFailure(response.raw().message(), response.raw().message(),String.valueOf(response.raw().code())));
                    updateResult.put("API", "Update Card API");
                    updateResult.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context, String.valueOf(response.raw().code()), response.message()));
                    updateResult.put("status-code", String.valueOf(response.raw().code()));
                    event = AnalyticsTracker.EVENT_HTTP_ERROR;
                }
                AnalyticsTracker.logEventMap(event, map);
            }

            @Override
            public void onFailure(Call<CardResponse> call, Throwable t) {
                // Unlike issueCard, this handler neither logs the throwable nor checks it for null
                // before reading its message.
                loader.onFinish();
                if(!String.valueOf(t).contains("java.io.FileNotFoundException")){
                    EventBus.getBus().post(buildFailure(t.getMessage(), t.getMessage(), "ENO01"));
                }
            }
        });
    }

    /**
     * Sends only the JSON part, with version and institution id. The listener is used only while
     * the activity is not finishing, and a BadTokenException it throws is logged and swallowed.
     */
    public void submitCard(Context context, String app, String appVersion, String appType, String source,
                           String apiToken, String token, String templateId, String userToken, String deviceToken, ArrayList<CardField> fields,
                           ProgressListener progressListener, String action, int version, String institutionId, String category, String region) {
        this.loader = progressListener;
        this.context = context;
        this.activity = (Activity)context;
        // A finishing activity should no longer show windows, so the listener is skipped.
        // BadTokenException is thrown when a window is added with a token that is no longer valid.
        if (!((Activity)context).isFinishing()){
            try {
                this.loader.onStart2();
                this.loader.onPrepare();
            }catch (WindowManager.BadTokenException e) {
                Logger.logException(e);
            }
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        HttpLoggingInterceptor loggingInterceptor = null;
        loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        try {
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(loggingInterceptor)
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)
                    .build();
        }catch (Exception e){
            Logger.logException(e);
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getBaseUrl(context))
                .client(okHttpClient)
                .addConverterFactory(new ResponseBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();
        IssueCardRequest request = new IssueCardRequest.Builder()
                .context(context)
                .preferences(new SecurePreferences())
                .language(LanguageHelper.forContext(context))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setSource(source)
                .setApiToken(apiToken)
                .setTemplateId(templateId)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setFields(fields)
                .prepare()
                .setVersion(version)
                .setAction(action)
                .setInstitutionId(institutionId)
                .enableLogging()
                .setRegion(region)
                .build();
        // The token is set only when it is non-empty; null or "" leaves the request's token as the
        // builder made it.
        if(token!=null && !token.equals("")){
            request.setToken(token);
        }
        CardApi service = retrofit.create(CardApi.class);
        // postCard sends the request alone, with no file part.
        service.postCard(request).enqueue(new Callback<CardResponse>() {
            @Override
            public void onResponse(Call<CardResponse> call, Response<CardResponse> response) {
                // The finishing check is repeated here because the activity may have begun
                // finishing while the request was in flight.
                if (!((Activity)context).isFinishing()){
                    try {
                        loader.onFinish();
                    }catch (WindowManager.BadTokenException e) {
                        Logger.logException(e);
                    }
                }
                String event = "";
                if(response.body()!=null) {
                    // A body without a status returns without an event or analytics entry.
                    if (response.body().getStatus()==null) return;
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        if(action.equalsIgnoreCase("initialize")) {
                            AppState.getSharedInstance().setInitialized(false);
                        }
                        EventBus.getBus().post(buildSuccess(response.body(), action));
                        return;
                    } else {
                        // These start empty so that missing field-error data still yields a cause
                        // built from two empty strings.
                        String message = "";
                        String errorMessage = "";
                        if(response.body().getMessage()!=null && !response.body().getMessage().equalsIgnoreCase("")) {
                            EventBus.getBus().post(buildFailure(response.body().getStatus(), response.body().getMessage(),response.body().getCode()));
                            // Here even message errors are labelled with the action, for example
                            // "Issue card:initialize", rather than "Create Card API".
                            createResult.put("API", "Issue card:"+action);
                            createResult.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context, response.body().getCode(), response.body().getMessage()));
                        }else{
                            if(response.body().getMessage()!= null && !response.body().getMessage().isEmpty() && response.body().getCode()!=null && !response.body().getCode().isEmpty() && !response.body().getCode().equalsIgnoreCase("E1119")){
                                new MessageActionDialog(
                                        (Activity)context,
                                        context.getString(R.string.error_title),
                                        response.body().getMessage(),
                                        context.getString(R.string.ok),
                                        ()->{

                                        }).show();

                            }else {
                                EventBus.getBus().post(buildCardResult(response.body().getStatus(), response.body().getErrors(), action));
                                createResult.put("API", "Issue card:" + action);
                                // Field and error are each taken from the first entry only when
                                // non-null; a null value leaves its empty string in place.
                                if (response.body().getErrors() != null && !response.body().getErrors().isEmpty() && response.body().getErrors().get(0) != null) {
                                    if (response.body().getErrors().get(0).getField() != null) {
                                        message = response.body().getErrors().get(0).getField();
                                    }
                                    if (response.body().getErrors().get(0).getError() != null) {
                                        errorMessage = response.body().getErrors().get(0).getError();
                                    }
                                }
                                createResult.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context, message, errorMessage));
                            }
                        }
                        // Removes a status-code left in the shared map by an earlier HTTP failure
                        // before this server error is logged.
                        createResult.remove("status-code");
                        event = AnalyticsTracker.EVENT_ERROR;
                    }
                }else{
                    // An HTTP reply without a body, for example a 404, posts the reason phrase
                    // with code "404" and stores "404" as status-code.
                    EventBus.getBus().post(buildFailure(response.raw().message(), response.raw().message(),String.valueOf(response.raw().code())));
                    createResult.put("API", "Create Card API");
                    createResult.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context, String.valueOf(response.raw().code()), response.message()));
                    createResult.put("status-code", String.valueOf(response.raw().code()));
                    event = AnalyticsTracker.EVENT_HTTP_ERROR;
                }
                // Reached by the HTTP-error branch and the server-error branches; success and a
                // missing status return before this line.
                AnalyticsTracker.logEventMap(event, createResult);
            }
            @Override
            public void onFailure(Call<CardResponse> call, Throwable t) {
                // The same finishing guard as in onResponse protects the listener here.
                if (!((Activity)context).isFinishing()){
                    try {
                        loader.onFinish();
                    }catch (WindowManager.BadTokenException e) {
                        Logger.logException(e);
                    }
                }
                // A missing image file cannot occur on this path because no file is sent, but the
                // same filter is kept.
                if(t!=null){
                    Logger.logException(t);
                    if(!String.valueOf(t).contains("java.io.FileNotFoundException")){
                        // With no network, the user sees a snackbar with the ENO01 message and no
                        // event is posted. With a network, subscribers get a CardDetailErrorEvent
                        // carrying the throwable's message and code ENO01.
                        if (!AppUtils.isNetworkConnected(context)){
                            try {
                                // Any exception while showing the snackbar is logged and not
                                // rethrown.
                                AppUtils.showSnackbar(
                                        ErrorMessages.getErrorMessage(context,"ENO01",""),context,true);
                            }catch (Exception e){
                                Logger.logException(e);
                            }
                        }else {
                            EventBus.getBus().post(buildFailure(t.getMessage(), t.getMessage(), "ENO01"));
                        }
                    }
                }
            }
        });
    }

    /** issueCard called with submitCard's arguments (the template list's "initialize" step). */
    public void issueCard(Context context, String app, String appVersion, String appType, String source,
                          String apiToken, String token, String templateId, String userToken, String deviceToken, ArrayList<CardField> fields,
                          ProgressListener progressListener, String action, int version, String institutionId, String category, String region) {
        // Because it delegates directly, this overload sends no thumb part and does no SSO token
        // handling. It follows submitCard's token and finishing-activity rules.
        submitCard(context, app, appVersion, appType, source, apiToken, token, templateId, userToken, deviceToken, fields,
                progressListener, action, version, institutionId, category, region);
    }
}
