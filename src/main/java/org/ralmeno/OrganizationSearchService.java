/*
 * Sends organization search and lookup requests to a backend chosen per call and turns each
 * outcome into an event on the shared EventBus. Each public method stores the context, signals the
 * progress listener, builds an OkHttp client and Retrofit instance, builds a request body, and
 * enqueues it through OrganizationApi. The callback ends progress first, then sorts the result
 * into a success event, a body-reported error, an HTTP error or a transport failure. The two error
 * kinds that have a response are also sent to AnalyticsTracker through the shared eventParams map.
 */
package org.ralmeno;

import android.content.Context;

import okhttp3.OkHttpClient;

import java.util.HashMap;

import app.account.EventBus;
import app.account.ProgressListener;
import app.account.WebUrls;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import com.squareup.otto.Produce;

import app.util.TrustManagerProvider;
import app.util.ErrorMessages;
import app.util.TlsSocketFactory;
import app.util.LanguageHelper;
import app.util.AppUtils;
import app.util.ResponseBodyConverterFactory;
import app.util.CountryRepository;
import app.prefs.SecurePreferences;
import app.analytics.AnalyticsTracker;
import retrofit2.converter.gson.GsonConverterFactory;
import logging.Logger;
import okhttp3.logging.HttpLoggingInterceptor;
import organization.GetOrganizationRequest;
import organization.GetOrganizationResponse;
import organization.SearchCriteria;
import organization.SearchOrganizationsRequest;
import organization.SearchOrganizationsResponse;

/**
 * Each request builds its own HTTP client and Retrofit instance. It reports its outcome only as
 * EventBus events and analytics logs, never as a return value. The callbacks read
 * context from a field, so a newer call replaces it for any request still in flight.
 */
public class OrganizationSearchService implements WebUrls {

    /**
     * Assigned first in every public method; the callbacks read it when building the analytics
     * cause text.
     */
    private Context context;
    /**
     * Shared by all three calls. Entries are overwritten per error, and status-code is removed for
     * errors that carry no HTTP status.
     */
    private final HashMap<String, Object> eventParams = new HashMap();

    /**
     * The error factories take fields in the order status, message, detail, code; the callbacks
     * fill them differently for each failure kind.
     */
    @Produce
    private SearchErrorEvent createSearchErrorEvent(String status, String message, String detail, String code) {
        return new SearchErrorEvent(status, message, detail, code);
    }

    @Produce
    private OrganizationErrorEvent createOrganizationErrorEvent(String status, String message, String detail, String code) {
        return new OrganizationErrorEvent(status, message, detail, code);
    }

    /**
     * Success factories wrap the converted body unchanged; a successful result from either search
     * method yields the same OrganizationSearchEvent type.
     */
    @Produce
    private OrganizationSearchEvent createSearchSuccessEvent(SearchOrganizationsResponse getOrganizationResponse2) {
        return new OrganizationSearchEvent(getOrganizationResponse2);
    }

    @Produce
    private OrganizationEvent createOrganizationSuccessEvent(GetOrganizationResponse getOrganizationResponse) {
        return new OrganizationEvent(getOrganizationResponse);
    }

    /**
     * Runs a location or keyword search; the base URL comes from the region short code of
     * userCountry, while the request carries keyword, zip code, paging and country.
     */
    public void searchOrganizations(Context context, String customerId, String userId, String sessionId, String filterBy, String searchType, String country, String latitude, String longitude, String zipCode, String radius, String distanceUnit, String keyword, String pageNumber, String pageSize, String userCountry, String userPhoneCountry, ProgressListener progressListener, String flow) {
        this.context = context;
        // Both listener calls run synchronously before any network work; the matching onFinish
        // comes from the callbacks.
        progressListener.onStart2();
        progressListener.onPrepare();
        // Default client kept as a fallback: if building the configured client throws, the
        // exception is logged and this plain client, without the logging interceptor or custom
        // socket factory, is used.
        OkHttpClient clientBuilder = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        try {
            // Connection retries are disabled, so a failed connection goes straight to onFailure;
            // BASIC logging records request and response lines, and TLS uses TlsSocketFactory with
            // the system trust manager.
            clientBuilder = new OkHttpClient.Builder().retryOnConnectionFailure(false).addInterceptor(logging).sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager()).build();
        } catch (Exception e) {
            Logger.logException(e);
        }

        // The base URL depends on the region short code looked up for the user's country.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.buildApiUrl(context, new CountryRepository().getRegionShortCode(context, userCountry)))
                .client(clientBuilder)
                .addConverterFactory(new ResponseBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        try {
            new CountryRepository().getRegionShortCode(context, userCountry);
        } catch (Exception ignored) {
        }

        // The request adds the device language and device and app details alongside the caller's
        // fields; flow is set last.
        SearchOrganizationsRequest apiRequest = new SearchOrganizationsRequest.Builder()
                .setContext(context)
                .setPreferences(new SecurePreferences())
                .setLanguage(LanguageHelper.getLanguageCode(context))
                .setUserId(userId).setSessionId(sessionId).setKeyword(keyword)
                .setZipCode(zipCode).setPageNumber(pageNumber).setPageSize(pageSize).setCountry(country)
                .addDeviceDetails().addAppDetails().setFlow(flow)
                .build();

        // enqueue returns at once; on Android, Retrofit delivers the callback on the main thread
        // by default.
        retrofit.create(OrganizationApi.class).searchOrganizations(apiRequest).enqueue(new Callback<SearchOrganizationsResponse>() {
            @Override
            public void onResponse(Call<SearchOrganizationsResponse> call, Response<SearchOrganizationsResponse> response) {
                // Called before any branch so the listener stops even when the callback returns
                // early.
                progressListener.onFinish();
                String eventName;
                // A null body, as Retrofit gives for a non-2xx status, takes the HTTP error
                // branch; a body means the server replied and reports its own status.
                if (response != null && response.body() != null) {
                    // Without a status there is no event and no analytics, so subscribers waiting
                    // for a result hear nothing.
                    if (response.body().getStatus() == null) {
                        return;
                    }
                    // The match ignores case, so "SUCCESS" and "Success" both count as success.
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        EventBus.getBus().post(OrganizationSearchService.this.createSearchSuccessEvent(response.body()));
                        return;
                    }
                    // The body status fills both status and message; errorMessage becomes detail
                    // and errorCode becomes the code.
                    EventBus.getBus().post(OrganizationSearchService.this.createSearchErrorEvent(response.body().getStatus(), response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                    OrganizationSearchService.this.eventParams.put("API", "Organization Search API");
                    // The cause text comes from ErrorMessages, keyed by the body's error code with
                    // its message passed along.
                    OrganizationSearchService.this.eventParams.put("cause", ErrorMessages.getErrorMessage(OrganizationSearchService.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));
                    OrganizationSearchService.this.eventParams.remove("status-code");
                    eventName = AnalyticsTracker.EVENT_ERROR;
                } else if (response != null) {
                    // Example: a 404 reply posts ("", a reason phrase such as "Not Found", "",
                    // "404") and logs status-code "404".
                    EventBus.getBus().post(OrganizationSearchService.this.createSearchErrorEvent("", response.raw().message(), "", String.valueOf(response.raw().code())));
                    OrganizationSearchService.this.eventParams.put("API", "Organization Search API");
                    OrganizationSearchService.this.eventParams.put("cause", ErrorMessages.getErrorMessage(OrganizationSearchService.this.context, String.valueOf(response.raw().code()), response.message()));
                    OrganizationSearchService.this.eventParams.put("status-code", String.valueOf(response.raw().code()));
                    eventName = AnalyticsTracker.EVENT_HTTP_ERROR;
                } else {
                    return;
                }
                // Reached only by the two error branches; success and a missing status returned
                // earlier.
                AnalyticsTracker.logEventMap(eventName, OrganizationSearchService.this.eventParams);
            }

            @Override
            public void onFailure(Call<SearchOrganizationsResponse> call, Throwable throwable) {
                progressListener.onFinish();
                // Transport or conversion failure: fixed code ENO01, the throwable message as both
                // message and detail, and no analytics.
                EventBus.getBus().post(OrganizationSearchService.this.createSearchErrorEvent("", throwable.getMessage(), throwable.getMessage(), "ENO01"));
            }
        });
    }

    /**
     * Looks up one organization by id, type and template; here the base URL is derived from flow
     * instead of a country.
     */
    public void getOrganization(Context context, String customerId, String userId, String sessionId, String organizationId, String organizationName, String organizationType, String templateId, ProgressListener progressListener, String flow, boolean forceRefresh) {
        this.context = context;
        progressListener.onStart2();
        progressListener.onPrepare();
        OkHttpClient builder = new OkHttpClient();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        try {
            builder = new OkHttpClient.Builder().retryOnConnectionFailure(false).addInterceptor(interceptor).sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager()).build();
        } catch (Exception e) {
            Logger.logException(e);
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.buildApiUrl(context, flow))
                .client(builder)
                .addConverterFactory(new ResponseBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Carries organization id, template id and type along with the same language, device and
        // app details as the searches.
        GetOrganizationRequest getOrganizationRequest = new GetOrganizationRequest.Builder()
                .setContext(context)
                .setFlow(flow)
                .setPreferences(new SecurePreferences())
                .setLanguage(LanguageHelper.getLanguageCode(context))
                .setUserId(userId).setSessionId(sessionId).setOrganizationId(organizationId).setTemplateId(templateId).setOrganizationType(organizationType)
                .addDeviceDetails().addAppDetails().build();

        retrofit.create(OrganizationApi.class).getOrganization(getOrganizationRequest).enqueue(new Callback<GetOrganizationResponse>() {
            @Override
            public void onResponse(Call<GetOrganizationResponse> call, Response<GetOrganizationResponse> response) {
                progressListener.onFinish();
                String eventName;
                // Any reply without a converted body, such as one with a non-2xx status, takes the
                // HTTP error branch.
                if (response.body() != null) {
                    if (response.body().getStatus() == null) {
                        return;
                    }
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        EventBus.getBus().post(OrganizationSearchService.this.createOrganizationSuccessEvent(response.body()));
                        return;
                    }
                    // Posts OrganizationErrorEvent, not SearchErrorEvent, so lookup failures reach
                    // different subscribers than search failures.
                    EventBus.getBus().post(OrganizationSearchService.this.createOrganizationErrorEvent(response.body().getStatus(), response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                    OrganizationSearchService.this.eventParams.put("API", "Organization Search API");
                    OrganizationSearchService.this.eventParams.remove("status-code");
                    OrganizationSearchService.this.eventParams.put("cause", ErrorMessages.getErrorMessage(OrganizationSearchService.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));
                    eventName = AnalyticsTracker.EVENT_ERROR;
                } else {
                    // The HTTP status code becomes both the event code and the analytics
                    // status-code, e.g. "500".
                    EventBus.getBus().post(OrganizationSearchService.this.createOrganizationErrorEvent("", response.raw().message(), "", String.valueOf(response.raw().code())));
                    OrganizationSearchService.this.eventParams.put("API", "Organization Search API");
                    OrganizationSearchService.this.eventParams.put("cause", ErrorMessages.getErrorMessage(OrganizationSearchService.this.context, String.valueOf(response.raw().code()), response.message()));
                    OrganizationSearchService.this.eventParams.put("status-code", String.valueOf(response.raw().code()));
                    eventName = AnalyticsTracker.EVENT_HTTP_ERROR;
                }
                AnalyticsTracker.logEventMap(eventName, OrganizationSearchService.this.eventParams);
            }

            @Override
            public void onFailure(Call<GetOrganizationResponse> call, Throwable throwable) {
                progressListener.onFinish();
                // Unlike the search failure, detail is left empty here and only message carries
                // the throwable text.
                EventBus.getBus().post(OrganizationSearchService.this.createOrganizationErrorEvent("", throwable.getMessage(), "", "ENO01"));
            }
        });
    }

    /**
     * Searches with a SearchCriteria object instead of location fields, through the same endpoint
     * and event types as searchOrganizations, so subscribers cannot tell the two apart.
     */
    public void searchOrganizationsWithCriteria(Context context, String sessionId, String customerId, String keyword, String userId, String organizationType, SearchCriteria criteria, String pageNumber, String pageSize, String sortOrder, ProgressListener progressListener, String flow) {
        this.context = context;
        progressListener.onStart2();
        progressListener.onPrepare();
        OkHttpClient clientBuilder = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        try {
            clientBuilder = new OkHttpClient.Builder().retryOnConnectionFailure(false).sslSocketFactory(new TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager()).addInterceptor(logging).build();
        } catch (Exception e) {
            Logger.logException(e);
        }

        // this.context was set from the parameter at the top, so it equals context here.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.buildApiUrl(this.context, flow))
                .client(clientBuilder)
                .addConverterFactory(new ResponseBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        SearchOrganizationsRequest apiRequest = new SearchOrganizationsRequest.Builder()
                .setContext(context)
                .setPreferences(new SecurePreferences())
                .setSessionId(sessionId).setLanguage(LanguageHelper.getLanguageCode(context))
                .setUserId(userId).setCriteria(criteria).setPageNumber(pageNumber).setPageSize(pageSize)
                .addDeviceDetails().addAppDetails().setFlow(flow).build();

        // Success and error handling below mirror getOrganization but post search events.
        retrofit.create(OrganizationApi.class).searchOrganizations(apiRequest).enqueue(new Callback<SearchOrganizationsResponse>() {
            @Override
            public void onResponse(Call<SearchOrganizationsResponse> call, Response<SearchOrganizationsResponse> response) {
                progressListener.onFinish();
                String eventName;
                if (response.body() != null) {
                    // A missing status ends the callback with no event or analytics.
                    if (response.body().getStatus() == null) {
                        return;
                    }
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        EventBus.getBus().post(OrganizationSearchService.this.createSearchSuccessEvent(response.body()));
                        return;
                    }
                    // Same field mapping as the other search: status as both status and message,
                    // error message as detail.
                    EventBus.getBus().post(OrganizationSearchService.this.createSearchErrorEvent(response.body().getStatus(), response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                    OrganizationSearchService.this.eventParams.put("API", "Organization Search API");
                    OrganizationSearchService.this.eventParams.put("cause", ErrorMessages.getErrorMessage(OrganizationSearchService.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));
                    OrganizationSearchService.this.eventParams.remove("status-code");
                    eventName = AnalyticsTracker.EVENT_ERROR;
                } else {
                    EventBus.getBus().post(OrganizationSearchService.this.createSearchErrorEvent("", response.raw().message(), "", String.valueOf(response.raw().code())));
                    OrganizationSearchService.this.eventParams.put("API", "Organization Search API");
                    // The cause lookup uses the HTTP code as the key and passes the response
                    // message alongside.
                    OrganizationSearchService.this.eventParams.put("cause", ErrorMessages.getErrorMessage(OrganizationSearchService.this.context, String.valueOf(response.raw().code()), response.message()));
                    OrganizationSearchService.this.eventParams.put("status-code", String.valueOf(response.raw().code()));
                    eventName = AnalyticsTracker.EVENT_HTTP_ERROR;
                }
                // Logged only for the two error branches.
                AnalyticsTracker.logEventMap(eventName, OrganizationSearchService.this.eventParams);
            }

            @Override
            public void onFailure(Call<SearchOrganizationsResponse> call, Throwable throwable) {
                progressListener.onFinish();
                // Detail is empty here, whereas searchOrganizations repeats the throwable message
                // in it.
                EventBus.getBus().post(OrganizationSearchService.this.createSearchErrorEvent("", throwable.getMessage(), "", "ENO01"));
            }
        });
    }

}
