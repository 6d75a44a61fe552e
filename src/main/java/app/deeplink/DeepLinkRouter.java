/*
 * Sends deep links with the id123 scheme to a screen chosen by the URI host, either by returning
 * an Intent to launch or by starting background work. handleIntent checks the URI, marks AppState
 * dirty when the lock preference is set, and asks routeUri for a destination; routeUri hands each
 * host to one handler. A null result means the handler already acted (toast, SSO registration,
 * organization lookup or its own activity start) or ignored the link. Most handlers treat a
 * non-empty SUCCESS_DASHBOARD preference as "logged in". The search and SSO handlers write the
 * token's region claim to the CURRENT_REGION preference.
 */
package app.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.auth0.android.jwt.JWT;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import io.id123.professionalid.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import app.account.AuthPresenter;
import app.account.ProgressListener;

import app.card.Card;

import app.dashboard.db.DashboardDatabase;

import app.navigation.IntentBuilder;

import app.util.AppUtils;
import app.util.DeviceIdProvider;

import app.prefs.SecurePreferences;

import auth.JwtUtils;

import logging.Logger;

import org.ralmeno.OrganizationSearchService;

/**
 * Routes incoming deep-link intents by host:
 * - dashboard123, card123
 * - sso
 * - otp123, search123, profile123
 */
public class DeepLinkRouter {

    /**
     * Also cast to Activity in the constructor, so the router must be built with an Activity or
     * construction fails with ClassCastException.
     */
    private final Context context;
    private final Activity activity;

    private final IntentBuilder intentBuilder;
    private final SecurePreferences preferences;
    /**
     * Shared database instance; ssoIntent checks its list of user regions to decide between a new
     * SSO registration and opening the dashboard.
     */
    private final DashboardDatabase localStorage;
    /**
     * Used only by startProfessionalIdFlow to look up an organization; results go to callback, not
     * back to this class.
     */
    private final OrganizationSearchService loginManager;
    private final AuthPresenter ssoClient;
    /**
     * Passed to both the SSO registration and the organization lookup, so the outcome of those
     * flows reaches the caller here rather than through a returned Intent.
     */
    private final ProgressListener callback;

    /**
     * Passed as the device id in the /institution/create-card search branch; the /institute branch
     * asks DeviceIdProvider instead.
     */
    private String source = "";

    /**
     * Set by the create-card expiry check and read later by showError when the delayed post runs,
     * so the last value written before that moment is the one shown.
     */
    private String errorMessage = "";
    private ArrayList<Card> pendingRequests = new ArrayList<Card>();

    /**
     * Creates its own preferences, organization service and auth presenter for each router, while
     * the dashboard database comes from getInstance and is shared.
     */
    public DeepLinkRouter(Context context,
                          String source,
                          IntentBuilder intentBuilder,
                          ProgressListener callback) {
        this.context = context;
        this.intentBuilder = intentBuilder;
        this.activity = (Activity) context;

        this.preferences = new SecurePreferences();
        this.localStorage = DashboardDatabase.getInstance(context);
        this.loginManager = new OrganizationSearchService();
        this.ssoClient = new AuthPresenter();
        this.callback = callback;
        this.source = source;
    }

    /* =========================
       Public entry point
       ========================= */

    public void handleIntent(Intent intent) throws Exception {
        // Throws IllegalArgumentException when the intent has no data; a URI without a scheme
        // fails with NullPointerException from requireNonNull instead.
        Uri uri = intent.getData();
        if (uri == null) {
            throw new IllegalArgumentException("Uri cannot be null");
        }

        String scheme = Objects.requireNonNull(uri.getScheme()).toLowerCase();
        Intent next = null;

        // Links with any other scheme leave next null, so nothing is launched and no handler runs.
        if ("id123".equals(scheme)) {
            // The result is used without a null check, so this relies on getString2 returning a
            // non-null string when the key is missing.
            String isLockedKey = preferences.getString2(context, "KEY_IS_LOCKED");
            // The dirty flag is set before routing, and routing still goes ahead while locked;
            // whatever reads the flag decides how to react.
            if (isLockedKey.equalsIgnoreCase("IS_LOCKED")) {
                AppState.getSharedInstance().setDirty(true);
            }

            next = routeUri(uri);

        }
        // Only handlers that return an Intent are launched here; the others have already shown a
        // toast, started a flow or started their own activity.
        if (next != null) {
            context.startActivity(next);
        }

    }


    /**
     * Passes its arguments by position into autoRegisterAndSaveEmail, with empty strings in the
     * other slots; the registration result comes back through callback, so callers return null
     * after calling this.
     */
    private void startSso(final Context context,
                          final String deviceModel,
                          final String deviceOs,
                          final String devicePlatform,
                          final String ssoToken,
                          final String provider,
                          final String appName,
                          final String bundleID,
                          final String appVersion,
                          final String appID,
                          final String deviceId) {

        ssoClient.autoRegisterAndSaveEmail(context,
                bundleID,
                "",
                "",
                ssoToken,
                "",
                appName,
                deviceOs,
                "",
                appVersion,
                appID,
                callback,
                provider
        );
    }

    /**
     * Both keys get the same otp value, and both are written when old-email and new-email are both
     * present. Errors are logged and swallowed, so the update-credential route still builds its
     * intent.
     */
    private void saveOtps() {
        try {
            if (AppUtils.getQueryParam(context, "old-email") != null) {
                preferences.putString2(context, "OLD_EMAIL_ID_OTP", AppUtils.getQueryParam(context, "otp"));
            }
            if (AppUtils.getQueryParam(context, "new-email") != null) {
                preferences.putString2(context, "NEW_EMAIL_ID_OTP", AppUtils.getQueryParam(context, "otp"));
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Keeps the query text after the iid value as settings. Example: query
     * "token=t&iid=42&name=Jo%20D&x=1" with iid "42" splits on "42&" into "name=Jo%20D&x=1",
     * giving {name: "Jo D", x: "1"}. If the iid text is not found, the map is empty and the
     * settings are replaced with it.
     */
    private void storeQueryParams(Uri intentURI) throws Exception {
        String[] querySplit = Objects.requireNonNull(intentURI.getEncodedQuery())
                .split(AppUtils.getQueryParam(context, "iid") + "&");
        String rawSplit = querySplit.length > 1 ? querySplit[1] : "";

        String[] pairs = rawSplit.split("&");
        HashMap<String, String> parms = new HashMap<>();
        for (String pair : pairs) {
            if (pair.isEmpty()) continue;
            // A pair without '=' makes kv[1] throw, which ends the loop before setSettings;
            // searchIntent logs the exception and goes on.
            String[] kv = pair.split("=");
            parms.put(kv[0], URLDecoder.decode(kv[1], "utf-8"));
        }
        // Save in app-wide state
        AppState.getSharedInstance().setSettings(parms);
    }


    /**
     * Turns a type code into the label passed to search criteria. Codes "1", "2", "3" and "5" have
     * labels; any other code, e.g. "4", gives null, and that null is passed on as the label.
     */
    private String mapTypeLabel(String code) {
        if (code.equalsIgnoreCase("1")) return "university";
        if (code.equalsIgnoreCase("2")) return "high school";
        if (code.equalsIgnoreCase("3")) return "business";
        if (code.equalsIgnoreCase("5")) return "membership";
        return null;
    }

    /* =========================
       URI routing
       ========================= */

    private Intent routeUri(Uri uri) {
        // The host is matched case-insensitively. A URI with no host or no path goes nowhere, and
        // card123 and dashboard123 share one handler.
        if (uri == null) return null;
        String host = uri.getHost();
        String path = uri.getPath();
        if(host==null || path==null) return null;
         switch (host.toLowerCase()) {
            case "card123":
            case "dashboard123":
                return dashboardIntent(uri);
            case "otp123":
                return otpIntent(uri);
             case "profile123":
                 return profileIntent(uri);
            case "search123":
                return searchIntent(uri);
            case "sso":
                return ssoIntent(uri);
            default:
                return null;

        }

    }

    /* =========================
       Dashboard / Card
       ========================= */

    private Intent dashboardIntent(Uri uri) {
        // Any non-empty SUCCESS_DASHBOARD value counts as logged in. Logged-out users see a toast
        // and get a redirect intent that still carries the original uri.
        String logged = preferences.getString2(context, "SUCCESS_DASHBOARD");
        if (!logged.isEmpty()) {
            return intentBuilder.createIntent(context, uri, DashboardNativeActivity.class);
        } else {
            String msg = context.getResources().getString(R.string.you_must_have_logged_in);
            AppUtils.showToast(msg, context, true);
            return intentBuilder.createRedirectIntent(context, uri, WelcomeAddIdCard.class);
        }
    }

    private Intent otpIntent(Uri uri) {
        // action and identifiertype come from the uri itself, while the search and SSO handlers
        // read their parameters through AppUtils.getQueryParam. A missing action matches no
        // branch.
        String action = uri.getQueryParameter("action");            // restore, register, add-credential, unlink-credential, unlink-device, unlink-card, update-credential
        String identifierType = uri.getQueryParameter("identifiertype"); // e.g., email / phone
        // Logged-in users reach email verification only for an email identifier with a stored,
        // non-empty region; otherwise they get the already-logged-in toast and null. Logged-out
        // users go to email or phone verification by identifier type, and any other type returns
        // null with no toast.
        if ("restore".equalsIgnoreCase(action) || "register".equalsIgnoreCase(action)) {
            String logged = preferences.getString2(context, "SUCCESS_DASHBOARD");
            if (!logged.isEmpty()) {
                // contains2 is checked first, so the region value is only read when the key
                // exists.
                boolean hasRegion = preferences.contains2("CURRENT_REGION", context);
                boolean regionNonEmpty = hasRegion && !preferences.getString2(context, "CURRENT_REGION").isEmpty();
                if (hasRegion && regionNonEmpty && "email".equalsIgnoreCase(identifierType)) {
                    return intentBuilder.createRedirectIntent(context, uri, EmailVerifyCodeActivity.class);
                }
                AppUtils.showToast(context.getResources().getString(R.string.your_are_already_logged_in), context, false);
                return null;
            } else {
                if ("email".equalsIgnoreCase(identifierType)) {
                    return intentBuilder.createRedirectIntent(context, uri, EmailVerifyCodeActivity.class);
                }
                if ("phone".equalsIgnoreCase(identifierType)) {
                    return intentBuilder.createRedirectIntent(context, uri, PhoneVerifyCodeActivity.class);
                }
                return null;
            }
        }
        else if ("add-credential".equalsIgnoreCase(action) || "unlink-credential".equalsIgnoreCase(action)) {
            String logged = preferences.getString2(context, "SUCCESS_DASHBOARD");
            if (!logged.isEmpty()) {
                return intentBuilder.createRedirectIntent(context, uri, PhoneVerifyCodeActivity.class);
            } else {
                String msg = context.getResources().getString(R.string.sorry_unauthorized_access_perform_this_action);
                AppUtils.showToast(msg, context, true);
                return intentBuilder.createRedirectIntent(context, uri, WelcomeAddIdCard.class);
            }
        }
        else if ("unlink-device".equalsIgnoreCase(action) || "unlink-card".equalsIgnoreCase(action)) {
            String logged = preferences.getString2(context, "SUCCESS_DASHBOARD");
            if (!logged.isEmpty()) {
                return intentBuilder.createRedirectIntent(context, uri, EmailVerifyCodeActivity.class);
            } else {
                String msg = context.getResources().getString(R.string.sorry_unauthorized_access_perform_this_action);
                AppUtils.showToast(msg, context, true);
                return intentBuilder.createRedirectIntent(context, uri, WelcomeAddIdCard.class);
            }
        }
        else if ("update-credential".equalsIgnoreCase(action)) {
            String logged = preferences.getString2(context, "SUCCESS_DASHBOARD");
            if (!logged.isEmpty()) {
                // The OTPs are written before the intent is built, so they are already in
                // preferences when DashboardNativeActivity handles the update.
                saveOtps();
                return intentBuilder.createUpdateIntent(context, uri, DashboardNativeActivity.class);
            } else {
                String msg = context.getResources().getString(R.string.sorry_unauthorized_access_perform_this_action);

                AppUtils.showToast(msg, context, true);
                return intentBuilder.createRedirectIntent(context, uri, WelcomeAddIdCard.class);
            }
        }
        // An unknown or missing action returns null with no toast, so the link is silently
        // ignored.
        return null;
    }

    private Intent profileIntent(Uri uri) {
        String logged = preferences.getString2(context, "SUCCESS_DASHBOARD");
        boolean isLoggedIn = !logged.isEmpty();

        if (!isLoggedIn) {
            String msg = context.getResources().getString(R.string.sorry_unauthorized_access_perform_this_action);
            AppUtils.showToast(msg, context, true);
            return intentBuilder.createRedirectIntent(context, uri, WelcomeAddIdCard.class);
        }
        return intentBuilder.createRedirectIntent(context, uri, DashboardNativeActivity.class);
    }

    /* =========================
       Search
       ========================= */

    private Intent searchIntent(Uri uri) {
        // These values come from AppUtils.getQueryParam with the context rather than from uri; an
        // empty token is handled by the create-card branch.
        String token   = AppUtils.getQueryParam(context, "token");
        String iid     = AppUtils.getQueryParam(context, "iid");
        String ctid    = AppUtils.getQueryParam(context, "ctid");
        String appId   = "YOUR_APP_ID";
        String deviceId = source;

        // region stays empty if reading the claim throws. A non-empty claim replaces
        // CURRENT_REGION before any path is checked, so even paths that are not handled update the
        // stored region.
        String region = "";
            try {
                region = new JwtUtils().getClaim(token, "region");
            } catch (Exception ex) {
                Logger.logException(ex);
            }

        if (region != null && !region.isEmpty()) {
            preferences.putString2(context, "CURRENT_REGION", region);
        }

        // Starts the organization lookup with the token and returns null, since the result arrives
        // through callback.
        if ("/institute".equalsIgnoreCase(uri.getPath())) {
            startProfessionalIdFlow(context,
                    appId,
                    AppUtils.getAppVersion(context,false),
                    context.getResources().getString(R.string.app_type),
                    token,
                    new DeviceIdProvider().getDeviceId(context),
                    iid,
                    ctid
            );
            return null;
        }

        if ("/institution/create-card".equalsIgnoreCase(uri.getPath())) {
            try {
                // A parsing failure is only logged; the expiry check and the organization flow
                // still run.
                storeQueryParams(uri);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            // Invitation expiry check
            if (!AppUtils.isNullOrEmpty(token)) {
                // The expiry check runs only when a token is present; an empty token goes straight
                // to the organization flow.
                JwtUtils jwtUtils = new JwtUtils();
                boolean expired = jwtUtils.isTokenExpired(token);
                if (expired) {
                    try {
                        // Only whether this parse throws matters here: if it succeeds the
                        // expired-link message is chosen, and if it throws the invalid-link
                        // message is chosen.
                        new JWT(token).isExpired(10);
                        errorMessage = context.getString(R.string.card_invitation_expired_link);
                    } catch (Exception ex) {
                        Logger.logException(ex);
                        errorMessage = context.getString(R.string.card_invitation_invalid_link);
                    }
                    // After the task is cleared, logged-in users land on the dashboard and others
                    // on the welcome screen.
                    Class<?> targetActivity = (!preferences.getString2(context, "SUCCESS_DASHBOARD").isEmpty())
                            ? DashboardNativeActivity.class
                            : WelcomeAddIdCard.class;

                    AppUtils.startActivityClearTask(activity, targetActivity, new Bundle(), true);
                    // The Handler is bound to the current thread's Looper, and the one-second
                    // delay lets the new activity start before the toast appears.
                    new Handler().postDelayed(this::showError, 1000);
                    return null;
                }
            }
            // The invitation flow starts without the token whether logged in or not.
            String logged = preferences.getString2(context, "SUCCESS_DASHBOARD");
            if (!logged.isEmpty()) {
                startProfessionalIdFlow(context,
                        appId,
                        AppUtils.getAppVersion(context,false),
                        context.getResources().getString(R.string.app_type),
                        "",
                        deviceId,
                        iid,
                        ctid
                );
            } else {
                startProfessionalIdFlow(context,
                        appId,
                        AppUtils.getAppVersion(context,false),
                        context.getResources().getString(R.string.app_type),
                        "",
                        deviceId,
                        iid,
                        ctid
                );
            }
            return null;
        }

        // The /institutes path needs a type parameter; when it is empty, nothing is launched.
        // Because isEmpty is called directly, the parameter lookup must return a non-null string.
        if ("/institutes".equalsIgnoreCase(uri.getPath())) {
            String type = AppUtils.getQueryParam(context, "type");

            if (type.isEmpty()){
                return null;
            }
            // The type code is passed both raw and as its mapped label, the device country code
            // fills two criteria slots, and search-name, zip and radius come from the query.
            return intentBuilder.createSearchIntent(context,
                    DashboardNativeActivity.class,
                    new Bundle(),
                    IntentBuilder.buildCriteria(
                            type,
                            mapTypeLabel(type),
                            AppUtils.getQueryParam(context, "search-name"),
                            "",
                            "",
                            "",
                            AppUtils.getQueryParam(context, "zip"),
                            AppUtils.getQueryParam(context, "radius"),
                            AppUtils.getCountryCode(context),
                            AppUtils.getCountryCode(context),
                            null
                    ),
                    uri
            );
        }

        // Currently not handling other variants
        return null;
    }

    /* =========================
       SSO
       ========================= */

    private Intent ssoIntent(Uri uri) {
        // Reads through activity, which is the same object as context because of the constructor
        // cast.
        String token = AppUtils.getQueryParam(activity, "token");
        String region = "";

            try {
                // If the token's region differs from the stored one, the app is marked busy. If
                // reading the claim throws, busy is not set and region stays empty.
                region = new JwtUtils().getClaim(token, "region");
                String currentRegion = preferences.getString2(context, "CURRENT_REGION");
                if (!java.util.Objects.equals(currentRegion, region)) {
                    AppState.getSharedInstance().setBusy(true);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            // The new region is stored only after the comparison, so the comparison sees the
            // previously stored value.
            if (region != null && !region.isEmpty()) {
                preferences.putString2(context, "CURRENT_REGION", region);
            }

        // With an empty token, nothing happens and null is returned.
        if (!AppUtils.isNullOrEmpty(token)) {
            String logged = preferences.getString2(context, "SUCCESS_DASHBOARD");
                if (logged.isEmpty()) {
                    try {
                        // The iid claim is read before startSso runs, so if that read throws, both
                        // the registration and the saved SSO token are skipped. Build.MODEL, the
                        // app_type string and Build.MANUFACTURER fill the device slots.
                        startSso(context, android.os.Build.MODEL,
                                context.getResources().getString(R.string.app_type),
                                android.os.Build.MANUFACTURER,
                                token,
                                "sso",
                                context.getResources().getString(R.string.app_type),
                                "YOUR_APP_ID",
                                AppUtils.getAppVersion(context,false),
                                new JwtUtils().getClaim(token, "iid"),
                                new DeviceIdProvider().getDeviceId(context)
                        );
                        // The token is saved only after startSso returns without throwing.
                        preferences.putString2(context, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL", token);
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                } else {
                    try {
                        AppState appState = AppState.getSharedInstance();
                        boolean isPermitted = appState.isPermitted();
                        // If permitted and the region is not stored locally, do SSO; else go to dashboard.
                        if (isPermitted && !localStorage.getAllUserRegions().contains(region)) {
                            startSso(context, android.os.Build.MODEL,
                                    context.getResources().getString(R.string.app_type),
                                    android.os.Build.MANUFACTURER,
                                    token,
                                    "sso",
                                    context.getResources().getString(R.string.app_type),
                                    "YOUR_APP_ID",
                                    AppUtils.getAppVersion(context,false),
                                    new JwtUtils().getClaim(token, "iid"),
                                    new DeviceIdProvider().getDeviceId(context)
                            );
                            preferences.putString2(context, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL", token);
                        } else {
                            // This is the only SSO path that returns an Intent; exceptions in this
                            // block are logged and end in null.
                            return intentBuilder.createUpdateIntent(context, uri, DashboardNativeActivity.class);
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
        }
        // Every path that starts SSO, or that fails, ends here, so the login result reaches the
        // caller only through callback.
        return null;
    }

    /* =========================
       UI helpers / SDK hooks
       ========================= */

    private void showError() {
        // Reads errorMessage when the delayed post runs, not when it was scheduled.
        AppUtils.showToast(errorMessage, context, true);
    }

    private void startProfessionalIdFlow(Context context,
                                        String appId,
                                        String appVersion,
                                        String appName,
                                        String token,
                                        String deviceId,
                                        String iid,
                                        String cardTypeID) {
        // Falls back to "US" when no current region is available; the chosen code is passed to
        // getOrganization along with iid, the card type id and callback.
        String cc = AppUtils.getCurrentRegion(context);
        if (cc == null || cc.isEmpty())
            cc="US";
        loginManager.getOrganization(context, appId, null, null, iid, null, null, cardTypeID, callback, cc,false);
    }


}
