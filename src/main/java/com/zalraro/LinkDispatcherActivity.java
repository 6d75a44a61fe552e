/*
 * Receives a deep link and routes it to the dashboard, the welcome screen or the link router,
 * registering the device first when the local database has no region rows. onCreate sets up the
 * clients and subscribes to the shared event bus, then either normalizes and dispatches the link
 * in processDeepLink or starts a device registration. The @Subscribe handlers react to
 * registration, region and organization events: they store tokens and regions in SecurePreferences
 * and DashboardDatabase, then call processDeepLink again or navigate. The static deepLinkUri,
 * linkSeparator and selectedOrganisation carry the parsed link between these steps. eventCount
 * lets only one organization result per dispatch act.
 */
package com.zalraro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import app.region.ErrorCodeHolder;
import app.region.ErrorResult;
import app.region.RegionsDataHolder;
import app.region.RegistrationResponseHolder;
import app.region.RegistrationService;
import app.region.api.RegionData;
import app.region.api.UserData;

import auth.JwtUtils;

import io.id123.professionalid.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.account.AutoRegisterDataErrorEvent;
import app.account.EventBus;
import app.account.IdpType;
import app.account.ProgressListener;
import app.account.RegisterSuccessEvent;

import app.card.UserProfile;

import app.prefs.SecurePreferences;

import app.dashboard.db.DashboardDatabase;

import com.squareup.otto.Subscribe;

import org.ralmeno.OrganizationErrorEvent;
import org.ralmeno.OrganizationEvent;

import logging.Logger;

import app.navigation.IntentBuilder;

import app.util.AppUtils;
import app.util.CountryRepository;
import app.util.DateUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.LanguageHelper;
import app.util.LoadingDialog;

import app.deeplink.DeepLinkRouter;

import model.Organization;

public class LinkDispatcherActivity extends Activity implements ProgressListener {
    /**
     * Set from the first region's first user on each registration response, then moved to any
     * later-dated user, so the pair ends as the newest user's date and its region.
     */
    private Date latestDate = null;
    private String latestRegion = null;
    private IntentBuilder navigator;

    /**
     * Built in onCreate with the device's ANDROID_ID; processDeepLink hands it the intent after
     * its data has been replaced with the normalized link.
     */
    private DeepLinkRouter linkHandler = null;
    private LoadingDialog progressDialog;
    /**
     * matchedValue and matchedIndex are filled by selectOrganisation from the organization item
     * whose code matches the link, and are passed on to the dashboard navigation.
     */
    private String matchedValue = null, matchedIndex = null, pendingCode = null, pendingLabel = null;
    private RegistrationService registrationClient;
    private DashboardDatabase dataStore;
    private SecurePreferences preferences;
    /**
     * Static, so it outlives this instance; holds the ctid value found by parseQueryParams and is
     * later used as the item code when an organization response arrives.
     */
    private static String linkSeparator;
    /**
     * Static normalized link; the organization handlers read its path after processDeepLink has
     * set it, so they rely on processDeepLink having run first.
     */
    private static Uri deepLinkUri;
    /**
     * Public static so other screens can read the organization last returned for a non-institute
     * link; applyQueryParams writes form values into this same object.
     */
    public static Organization selectedOrganisation;
    /**
     * Query parameters of a create-card link, keyed by decoded name, each key keeping every value
     * in the order it appeared.
     */
    private Map<String, List<String>> queryParams = new HashMap<>();
    /**
     * Counts organization events (error and response share it) since the last processDeepLink;
     * only the first one acts, any later one is ignored.
     */
    private int eventCount = 0;
    /**
     * Keeps bus registration and unregistration paired across onCreate, onResume and onPause so
     * the activity is never registered twice or unregistered when it is not registered.
     */
    private boolean eventsRegistered = false;

    @SuppressLint("StaticFieldLeak")
    private void processDeepLink() {
        // Reset here so a fresh dispatch can act on its first organization event again.
        eventCount = 0;
        navigator = new IntentBuilder();
        String deepLink;
        // Only shows a dialog that onStart2 has already created; on a first run with no dialog
        // this does nothing.
        onPrepare();

        try {
            Uri deepLinkUri1 = getIntent().getData();
            // A missing link throws here and lands in the catch below, which finishes the
            // activity.
            Objects.requireNonNull(deepLinkUri1);

            // The whole link is percent-decoded once so that an encoded link nested inside a web
            // link becomes readable and parseable.
            deepLink = URLDecoder.decode(deepLinkUri1.toString(), "UTF-8");
            deepLinkUri = Uri.parse(deepLink);

            Objects.requireNonNull(deepLinkUri.getScheme());
            // Web links carry the actual deep link after "dl="
            if (deepLinkUri.getScheme().equalsIgnoreCase("https")) {
                deepLinkUri = Uri.parse((deepLink.split("dl="))[1]);
            }

            // The router and the query helpers read the link back from the intent, so the
            // normalized form must be stored before they run.
            getIntent().setData(deepLinkUri);

            Objects.requireNonNull(deepLinkUri.getPath());
            // Create-card links are parsed for form parameters before routing; the parse also sets
            // linkSeparator, which later selects the organization item.
            if (deepLinkUri.getPath().equalsIgnoreCase("/institution/create-card")) {
                queryParams = parseQueryParams(deepLinkUri.toString(), this);
                linkHandler.handleIntent(getIntent());
                // Stores the decoded link, not the normalized one, so for a web link this still
                // includes the outer address.
                Objects.requireNonNull(AppState.getSharedInstance()).setSubtitle(deepLink);
            } else {
                // A link without a state parameter is routed straight away as SSO; one with state
                // must match the value saved in preferences first.
                if (!deepLink.contains("&state=")) {
                    AppUtils.setState(IdpType.SSO.getValue());
                    linkHandler.handleIntent(getIntent());
                } else {
                    // Everything after the first "&state=" is taken, so "...&state=abc&x=1" yields
                    // "abc&x=1", and that whole text is compared.
                    String deepLink1 = deepLink.split("&state=")[1];
                    // On a case-insensitive mismatch the app restarts at the dashboard if a
                    // dashboard was ever reached, otherwise at the welcome screen, carrying the
                    // received state in the bundle.
                    if (!preferences.getString2(LinkDispatcherActivity.this, "STATE_VALUE").equalsIgnoreCase(deepLink1)) {
                        Bundle args = new Bundle();
                        args.putString("STATE_BUNDLE_VALUE", deepLink1);
                        AppUtils.startActivityClearTask(
                                LinkDispatcherActivity.this, !preferences.getString2(LinkDispatcherActivity.this, "SUCCESS_DASHBOARD").isEmpty() ? DashboardNativeActivity.class : WelcomeAddIdCard.class, args, true
                        );
                        // Leaves without routing; the finally block still runs and dismisses the
                        // dialog.
                        return;
                    } else {
                        AppUtils.setState(IdpType.SSO.getValue());
                        linkHandler.handleIntent(getIntent());
                    }
                }
            }


        } catch (Exception e) {
            // Any failure above, such as a missing scheme or path, ends this screen without
            // routing.
            Logger.logException(e);
            finish();
        } finally {


            // Runs on every exit, including the early return, so the loading dialog never stays up
            // after dispatch.
            onFinish();
        }
    }

    /**
     * Sends every known email for this user to the registration service: the alternate emails
     * first, then the primary EMAIL_ID, which is always appended last.
     */
    private void registerUser() {

        ArrayList<String> emailList = new ArrayList<>();
        // The alternate list may be absent, in which case only the primary email is sent.
        if (!(preferences.getRegionList("ALTERNATE_EMAILS") == null)) {
            emailList.addAll(preferences.getRegionList("ALTERNATE_EMAILS"));
        }

        emailList.add(preferences.getString2(this, "EMAIL_ID"));

        registrationClient.registerEmails(

                LinkDispatcherActivity.this,
                "professionalid123",
                AppUtils.getAppVersion(this, false),
                getResources().getString(R.string.app_type),
                preferences.getString2(LinkDispatcherActivity.this, "USER_TOKEN"),
                preferences.getString2(this, "DEVICE_TOKEN"),
                new DeviceIdProvider().getDeviceId(this),
                preferences.getString2(this, "DEFAULT_REGION"), emailList, this);
    }

    /**
     * Finds the first item whose code equals the link code, ignoring case; with codes ["A","B"]
     * and code "b", matchedIndex becomes "1". When no item matches, or either input is null, the
     * matched fields keep whatever they held before.
     */
    private void selectOrganisation(Organization selectedOrganization, String deepLinkCode) {
        if (selectedOrganization.getItems() != null && deepLinkCode != null) {
            for (int i = 0; i < selectedOrganization.getItems().size(); i++) {
                if (deepLinkCode.equalsIgnoreCase(selectedOrganization.getItems().get(i).getCode())) {
                    matchedValue = selectedOrganization.getItems().get(i).getValue();
                    matchedIndex = String.valueOf(i);
                    break;
                }
            }
        }

    }

    /**
     * Maps the organization type key to a display label: "1", "2", "3" and "5" have labels, any
     * other key gives null, and a null key throws.
     */
    private String organisationTypeLabel(String key) {
        if (key.equalsIgnoreCase("1")) {
            return "University/College";
        }
        if (key.equalsIgnoreCase("2")) {
            return "School (Pre K-12)";
        }
        if (key.equalsIgnoreCase("3")) {
            return "Business";
        }
        if (key.equalsIgnoreCase("5")) {
            return "Membership";
        } else return null;
    }

    /**
     * Splits the link on the ctid value and parses the text after its first occurrence as
     * &-separated name=value pairs, decoding both sides; e.g. remainder "a=1&b=2&b=3" gives
     * {a=[1], b=[2,3]}. The context must be an Activity, since the query helpers are called with
     * it cast.
     */
    private static Map<String, List<String>> parseQueryParams(String link, Context context) {
        try {
            Activity requiredActivity = ((Activity) context);
            Map<String, List<String>> query_pairs = new HashMap<>();


            // The ctid comes from the link's own "ctid" parameter when present, otherwise from the
            // "ctid" claim of the JWT in the "token" parameter; the result is also kept in the
            // static field.
            linkSeparator = !AppUtils.isNullOrEmpty(AppUtils.getQueryParam(requiredActivity, "ctid")) ? AppUtils.getQueryParam(requiredActivity, "ctid") : new JwtUtils().getClaim(AppUtils.getQueryParam(requiredActivity, "token"), "ctid");
            // String.split treats the separator as a regular expression, and only the part after
            // its first occurrence is read; when the ctid does not occur the map stays empty.
            String[] link_param = link.split(linkSeparator);
            if (link_param.length > 1) {
                String query = link_param[1];
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    // Only the text between the first and second "=" becomes the value, so "k=a=b"
                    // stores "a"; a pair with no "=" stores an empty value.
                    String[] param = pair.split("=");
                    String key = URLDecoder.decode(param[0], "UTF-8");
                    String value = "";
                    if (param.length > 1) {
                        value = URLDecoder.decode(param[1], "UTF-8");
                    }

                    // Repeated names accumulate, so no value of a multi-valued parameter is lost.
                    List<String> values = query_pairs.get(key);
                    if (values == null) {
                        values = new ArrayList<>();
                        query_pairs.put(key, values);
                    }
                    values.add(value);
                }
            }

            return query_pairs;
        } catch (Exception e) {
            // Any failure, including a missing ctid, yields an empty map, so callers never receive
            // null.
            return new HashMap<>();
        }
    }

    /**
     * Registers the device with no host cookie and no email; used when the database has no region
     * rows yet.
     */
    private void registerWithoutEmail() {
        registerDevice(
                LinkDispatcherActivity.this,
                "professionalid123",
                AppUtils.getAppVersion(LinkDispatcherActivity.this, false),
                getResources().getString(R.string.app_type),
                "",
                new DeviceIdProvider().getDeviceId(LinkDispatcherActivity.this));
    }

    /**
     * Opens the dashboard with the matched item and the parsed link; run after a delay from the
     * organization error handler.
     */
    private void openDashboard() {
        navigator.navigate(LinkDispatcherActivity.this, DashboardNativeActivity.class, new Bundle(), matchedIndex, matchedValue, null, pendingCode, pendingLabel, deepLinkUri);
    }

    /**
     * For the item whose code matches the link code, copies query parameter values into that
     * item's form fields whose key matches the parameter name; e.g. field "email" with params
     * {email=[a]} gets value "a". The organization object is changed in place.
     */
    private void applyQueryParams(Organization selectedOrganization, String deepLinkCode) {
        if (selectedOrganization.getItems() != null && deepLinkCode != null) {
            for (int index = 0; index < selectedOrganization.getItems().size(); index++) {
                if (deepLinkCode.equalsIgnoreCase(selectedOrganization.getItems().get(index).getCode())) {
                    for (int formField = 0; formField < selectedOrganization.getItems().get(index).getFormFields().size(); formField++) {
                        // The presence check is case-sensitive, but the assignment below compares
                        // names ignoring case, so a field is only filled when a parameter with its
                        // exact key exists.
                        if (queryParams.containsKey(selectedOrganization.getItems().get(index).getFormFields().get(formField).getKey())) {
                            for (Map.Entry<String, List<String>> entry : queryParams.entrySet()) {
                                String key = entry.getKey();
                                List<String> values = entry.getValue();

                                for (String value : values) {
                                    if (key.equalsIgnoreCase(selectedOrganization.getItems().get(index).getFormFields().get(formField).getKey())) {
                                        selectedOrganization.getItems().get(index).getFormFields().get(formField).setValue(value);
                                        if (formField == queryParams.size()) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes "phone" as the device kind and this activity as the progress listener for the
     * request.
     */
    private void registerDevice(Context context, String packageManager, String versionInfo, String deviceType, String hostServiceCookie, String deviceId) {
        registrationClient.registerUser(context, packageManager, versionInfo, deviceType, hostServiceCookie, "phone", deviceId, this);
    }

    /**
     * Creates and shows the loading dialog, skipped once the activity is finishing or destroyed,
     * since showing a dialog then would fail.
     */
    @Override
    public void onStart2() {
        try {
            if (!this.isFinishing() && !this.isDestroyed()) {
                progressDialog = LoadingDialog.show(this);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Wraps the base context with the saved app language so resources and strings resolve in that
     * language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Context updatedContext = null;
        updatedContext = LanguageHelper.wrapContext(newBase, LanguageHelper.getLanguage(newBase));
        super.attachBaseContext(updatedContext);
    }

    /**
     * Returns the static organization, so its value may come from an earlier instance of this
     * screen.
     */
    public Organization getSelectedOrganisation() {
        return selectedOrganisation;
    }

    /**
     * Dismisses the dialog only while the activity is alive; onPause and onDestroy cover the
     * finishing case.
     */
    @Override
    public void onFinish() {
        try {
            if (!this.isFinishing() && !this.isDestroyed()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * On a successful registration stores the returned user and device tokens globally and for the
     * region, records the email from the link's token, and then navigates. Non-success statuses do
     * nothing.
     */
    @Subscribe
    public void onAutoRegistrationEvent(RegisterSuccessEvent registerSuccessEvent) {
        try {
            String region = preferences.getString2(this, "CURRENT_REGION");
            // An empty current region falls back to the default region; a null value is not
            // treated as empty and stays null.
            region = Objects.equals(region, "") ? preferences.getString2(this, "DEFAULT_REGION") : region;

            if (registerSuccessEvent.getRegistration().getStatus().equalsIgnoreCase("success")) {
                try {
                    // The email comes from the "email" claim of the link's token; a parse failure
                    // is only logged so the tokens are still saved.
                    String emailClaim = new JwtUtils().getClaim(AppUtils.getQueryParam(this, "token"), "email");
                    if (emailClaim != null) {
                        preferences.putString2(this, "EMAIL_ID", emailClaim);
                        UserProfile userProfile = new UserProfile();
                        userProfile.setEmail(emailClaim);

                        dataStore.insertUserInfo(userProfile, null, region);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }

                preferences.putBoolean(this, "IS_FROM_LOGIN_EMAIL", true);
                preferences.putString2(LinkDispatcherActivity.this, "USER_TOKEN", registerSuccessEvent.getRegistration().getUserToken());
                preferences.putString2(this, "DEVICE_TOKEN", registerSuccessEvent.getRegistration().getDeviceToken());

                // Tokens are saved twice, once as the active values and once under the region key,
                // so each region keeps its own pair.
                preferences.putStringForRegion(this, "USER_TOKEN", registerSuccessEvent.getRegistration().getUserToken(), region);
                preferences.putStringForRegion(this, "DEVICE_TOKEN", registerSuccessEvent.getRegistration().getDeviceToken(), region);
                // Must be read before the line below writes SUCCESS_DASHBOARD, otherwise every
                // user would look like a returning one.
                boolean firstUser = preferences.getString2(this, "SUCCESS_DASHBOARD").isEmpty();
                preferences.putString2(this, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD");
                preferences.putString2(this, "DEFAULT_REGION", region);
                // The current region is cleared once it has been promoted to the default region.
                preferences.putString2(this, "CURRENT_REGION", "");


                // A first-time user always goes to the dashboard; a locked app opens it on a
                // default university institute built from the device country.
                if (firstUser) {
                    if (AppState.getSharedInstance().isLocked()) {
                        navigator.navigateToInstitute(
                                LinkDispatcherActivity.this,
                                DashboardNativeActivity.class,
                                new Bundle(),
                                IntentBuilder.createInstitute(
                                        "1",
                                        "University",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "8",
                                        "",
                                        AppUtils.getCountryCode(LinkDispatcherActivity.this),
                                        AppUtils.getCountryCode(LinkDispatcherActivity.this),
                                        null
                                ), deepLinkUri);
                    } else {
                        navigator.navigate(LinkDispatcherActivity.this,
                                DashboardNativeActivity.class,
                                new Bundle(),
                                null,
                                null,
                                getSelectedOrganisation(),
                                null,
                                null, deepLinkUri);
                    }
                } else {
                    // A returning user on a locked app is unlocked and the screen closes with an
                    // OK result instead of navigating.
                    if (AppState.getSharedInstance().isLocked()) {
                        AppState.getSharedInstance().setLocked(false);
                        AppUtils.finishWithOk(this);
                    } else {
                        navigator.navigate(LinkDispatcherActivity.this,
                                DashboardNativeActivity.class,
                                new Bundle(),
                                null,
                                null,
                                getSelectedOrganisation(),
                                null,
                                null, deepLinkUri);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing registration body or shared app state, is logged and
            // leaves the user on this screen.
            Logger.logException(e);
        }
    }

    /**
     * Registration failure: clears the current region, then unlinks the device for codes in the
     * blocked list, or shows the mapped error text for any other code.
     */
    @Subscribe
    public void onAutoRegistrationEventError(AutoRegisterDataErrorEvent autoRegisterDataErrorEvent) {
        preferences.putString2(this, "CURRENT_REGION", "");

        if (new ErrorMessages().getBlockedCodes().contains(autoRegisterDataErrorEvent.getCode())) {
            AppUtils.unlinkDevice(this, preferences, autoRegisterDataErrorEvent.getCode(), autoRegisterDataErrorEvent.getMessage());
        } else {
            AppUtils.showToast(ErrorMessages.getErrorMessage(this, autoRegisterDataErrorEvent.getCode(), autoRegisterDataErrorEvent.getMessage()), this, true);
        }
    }

    /**
     * Sets up clients, subscribes to the bus before any request is sent, then picks the path:
     * existing region rows mean the link can be dispatched now, none means the device must be
     * registered first.
     */
    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the app-wide animation flag while this screen runs.
        app.util.AppState.animationEnabled = false;
        registrationClient = new RegistrationService();
        dataStore = DashboardDatabase.getInstance(this);
        // The router receives the device's ANDROID_ID, a fresh IntentBuilder and this activity as
        // progress listener.
        linkHandler = new DeepLinkRouter(this, Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID), new IntentBuilder(), this);
        preferences = new SecurePreferences();
        // Registering before the request below lets the response handlers receive replies to it.
        if (!eventsRegistered) {
            EventBus.getBus().register(this);
            eventsRegistered = true;
        }

        // The count of "iDeeRegion" rows decides the path; zero rows leads to registerWithoutEmail
        // instead of dispatch.
        if (dataStore.countRows("iDeeRegion") > 0) {
            processDeepLink();
        } else {
            registerWithoutEmail();
        }
    }

    /**
     * Dismisses a showing dialog unless the activity is finishing; the finishing case is handled
     * in onPause.
     */
    @Override
    protected void onDestroy() {
        try {
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        super.onDestroy();
    }

    /**
     * Any region-request error shows the same fixed connectivity message, whatever the error code.
     */
    @Subscribe
    public void onGetRegionsErrorServerEvent(ErrorCodeHolder errorMsg) {
        AppUtils.showToast("No Internet Connection!", this, true);
    }

    /**
     * Same fixed message for a registration error on the region request.
     */
    @Subscribe
    public void onGetRegionsRegistrationErrorServerEvent(ErrorResult errorMsg) {
        AppUtils.showToast("No Internet Connection!", this, true);
    }

    /**
     * Stores every user of every returned region in the database, saves the region names and the
     * region of the newest user, and then always dispatches the link, also on failure.
     */
    @Subscribe
    public void onGetRegionsRegistrationSuccessServerEvent(RegistrationResponseHolder registration) {
        try {
            if (Objects.equals(registration.getRegistrationResponseBody().getStatus(), "success")) {
                ArrayList<String> regionList = new ArrayList<>();
                DateUtils dateUtils = new DateUtils();

                // Only a null user list is checked; an empty one throws at get(0), which skips
                // saving but still dispatches the link from the catch.
                Objects.requireNonNull(registration.getRegistrationResponseBody().getRegions().get(0).getUsers());
                latestDate = dateUtils.parseIso(registration.getRegistrationResponseBody().getRegions().get(0).getUsers().get(0).getDate());
                latestRegion = registration.getRegistrationResponseBody().getRegions().get(0).getName();

                for (RegionData regionData : registration.getRegistrationResponseBody().getRegions()) {
                    regionList.add(regionData.getName());
                    Objects.requireNonNull(regionData.getUsers());
                    for (UserData userList : regionData.getUsers()) {
                        UserProfile userProfile = new UserProfile();
                        userProfile.setEmail(userList.getEmail());

                        dataStore.insertUserInfo(userProfile, null, regionData.getName());

                        // Only a strictly later date moves the newest region; e.g. region A user
                        // dated earlier and region B user dated later leaves latestRegion as B.
                        if (latestDate.before(new DateUtils().parseIso(userList.getDate()))) {
                            latestDate = new DateUtils().parseIso(userList.getDate());
                            latestRegion = regionData.getName();
                        }
                    }
                }
                preferences.saveRegions(this, regionList, latestRegion);
            }

            // Runs whatever the status, so a failed lookup still routes the link.
            processDeepLink();

        } catch (Exception e) {
            Logger.logMessage(e.toString());
            // The link is dispatched even when reading the response failed.
            processDeepLink();
        }
    }

    /**
     * Saves the region list, picks the current region from the token's "region" claim or else from
     * the device locale's country, then either registers the user's emails or dispatches the link.
     */
    @Subscribe
    public void onGetRegionsSuccessServerEvent(RegionsDataHolder regionsData) {
        try {

            dataStore.insertRegions(regionsData.getRegionsDataResponse().getRegions());
            String token = AppUtils.getQueryParam(this, "token");

            try {
                // A missing claim makes toString throw, which the catch below turns into the
                // locale fallback.
                String region = new JwtUtils().getClaim(token, "region").toString();
                if (region.isEmpty()) {
                    // An empty claim maps the device locale's country to a region abbreviation and
                    // stores the abbreviation of the matching database row.
                    preferences.putString2(this, "CURRENT_REGION", dataStore.getRegionByAbbr(new CountryRepository().getRegionAbbr(this, getResources().getConfiguration().locale.getCountry())).getAbbr());

                } else {
                    preferences.putString2(this, "CURRENT_REGION", region);
                }
            } catch (Exception e) {
                preferences.putString2(this, "CURRENT_REGION", dataStore.getRegionByAbbr(new CountryRepository().getRegionAbbr(this, getResources().getConfiguration().locale.getCountry())).getAbbr());
            }

            // A user who reached the dashboard before but has no default region saved is
            // re-registered by email; everyone else goes straight to dispatch.
            if (!preferences.getString2(this, "SUCCESS_DASHBOARD").isEmpty() && !preferences.contains2("DEFAULT_REGION", getApplicationContext())) {
                registerUser();
            } else {
                processDeepLink();

            }

        } catch (Exception e) {
            // A failure here, such as no region for the locale, is logged and nothing further
            // happens.
            Logger.logException(e);
        }
    }

    /**
     * Handles an organization lookup failure; only the first organization event since dispatch
     * acts, and the current region is cleared after every error event.
     */
    @Subscribe
    public void onOrganisationErrorEventForDeepLinking(final OrganizationErrorEvent event) {
        if (event != null) {

            // The counter is shared with the response handler, so an error arriving after a
            // response is ignored, and the other way round.
            eventCount++;
            if (eventCount < 2) {
                // The code and message are kept as drafts before branching, whichever path is
                // taken.
                preferences.putString2(this, "ERROR_MESSAGE_CODE_DRAFT", event.getCode());
                preferences.putString2(this, "ERROR_MESSAGE_DRAFT", event.getMessage());

                // Users who never reached the dashboard get the error text and the welcome screen.
                if (!preferences.getString2(this, "SUCCESS_DASHBOARD").isEmpty()) {
                    if (new ErrorMessages().getBlockedCodes().contains(event.getCode())) {
                        // When this is the only stored user and the current region is the last
                        // region, the whole device is unlinked; otherwise only the current region
                        // is logged out.
                        if (dataStore.countRows("iDeeDashboardUserInfo") <= 1 && preferences.getString2(this, "CURRENT_REGION").equals(dataStore.getLastRegion())) {
                            AppUtils.unlinkDevice(LinkDispatcherActivity.this, preferences, event.getCode(), event.getMessage());
                        } else {
                            try {
                                AppUtils.logoutRegion(this, event.getMessage(), preferences, preferences.getString2(this, "CURRENT_REGION"));
                                // Clears the whole task stack before the dashboard starts, so no
                                // earlier screen remains under it.
                                finishAffinity();
                                Intent intent = new Intent(this, DashboardNativeActivity.class);
                                startActivity(intent);
                            } catch (Exception e) {
                                // Any failure while logging out is rethrown unchecked rather than
                                // logged.
                                throw new RuntimeException(e);
                            }
                        }
                    } else {
                        String email;
                        try {
                            email = new JwtUtils().getClaim(AppUtils.getQueryParam(this, "token"), "email");

                        } catch (Exception e) {
                            Logger.logException(e);
                            email = "";
                        }

                        // If the token carries an email that differs from the saved one, the
                        // dashboard opens after 500 ms; a missing, empty or same email shows the
                        // error and resets to the dashboard.
                        if (!(email == null || email.isEmpty() || email.equalsIgnoreCase(preferences.getString2(this, "EMAIL_ID")))) {
                            // The dashboard call uses the matched item fields as they stand at
                            // that moment.
                            new Handler().postDelayed(LinkDispatcherActivity.this::openDashboard, 500);
                        } else {
                            AppUtils.showToast(ErrorMessages.getErrorMessage(this, event.getCode(), event.getMessage()), this, true);
                            AppUtils.startActivityClearTask(LinkDispatcherActivity.this, DashboardNativeActivity.class, null, true);
                        }
                    }
                } else {
                    // No dashboard yet, so the user is sent to the welcome screen with a fresh
                    // task.
                    AppUtils.showToast(ErrorMessages.getErrorMessage(this, event.getCode(), event.getMessage()), this, true);
                    AppUtils.startActivityClearTask(LinkDispatcherActivity.this, WelcomeAddIdCard.class, null, true);
                }
            }

            // Runs for every non-null event, including ignored repeats, so the current region
            // never outlives an error.
            preferences.putString2(LinkDispatcherActivity.this, "CURRENT_REGION", "");
        }
    }

    /**
     * Routes a successful organization lookup to an institute page or to the dashboard with the
     * matched item and form values; a null organization falls back by link path. Only the first
     * organization event since dispatch acts.
     */
    @Subscribe
    public void onOrganisationResponseEventForDeepLinking(final OrganizationEvent event) {
        try {
            if (event.getResponse().getOrganization() != null) {

                // The organization's region is saved before the counter check, so it is stored
                // even for ignored repeat events.
                preferences.putString2(LinkDispatcherActivity.this, "SEARCH_ORGANIZATION_REGION", event.getResponse().getOrganization().getRegion());
                eventCount++;
                if (eventCount >= 2) {
                    return;
                }

                // A non-success status with an organization present does nothing beyond saving its
                // region.
                if (event.getResponse().getStatus().equalsIgnoreCase("success")) {

                    Objects.requireNonNull(deepLinkUri.getPath());
                    // Institute links open the institute screen; any other path selects the item
                    // and form values for the dashboard.
                    if (deepLinkUri.getPath().equalsIgnoreCase("/institute")) {

                        // Only a current region stored as the literal text "null" is corrected
                        // here; any other value is left alone.
                        if (preferences.contains2("CURRENT_REGION", getApplicationContext()) && Objects.equals(preferences.getString2(this, "CURRENT_REGION"), "null")) {
                            // When the default region already matches the organization's country
                            // region, the current region is removed; otherwise it is set to that
                            // region.
                            if (preferences.contains2("DEFAULT_REGION", getApplicationContext()) && preferences.getString2(this, "DEFAULT_REGION").equalsIgnoreCase(dataStore.getRegionByAbbr(new CountryRepository().getRegionAbbr(this, event.getResponse().getOrganization().getCountry())).getAbbr())) {
                                try {
                                    preferences.remove2(this, "CURRENT_REGION");
                                } catch (Exception e) {
                                    Logger.logException(e);
                                }
                            } else {
                                try {
                                    preferences.putString2(this, "CURRENT_REGION", dataStore.getRegionByAbbr(new CountryRepository().getRegionAbbr(this, event.getResponse().getOrganization().getCountry())).getAbbr());
                                } catch (Exception e) {
                                    Logger.logException(e);
                                }
                            }
                        }

                        try {
                            // The type label comes from organisationTypeLabel, so an unmapped type
                            // passes null as the label.
                            navigator.navigateToInstitute(LinkDispatcherActivity.this, DashboardNativeActivity.class, new Bundle(), IntentBuilder.createInstitute(
                                    event.getResponse().getOrganization().getType(),
                                    organisationTypeLabel(event.getResponse().getOrganization().getType()),
                                    event.getResponse().getOrganization().getName(),
                                    event.getResponse().getOrganization().getDescription(),
                                    "",
                                    "",
                                    event.getResponse().getOrganization().getCategoryId(),
                                    "",
                                    event.getResponse().getOrganization().getCountry(),
                                    AppUtils.getCountryCode(LinkDispatcherActivity.this),
                                    event.getResponse().getOrganization()
                            ), deepLinkUri);
                        } catch (Exception e) {
                            Logger.logException(e);
                        }

                    } else {
                        // Kept in the static field so other screens and getSelectedOrganisation
                        // can read it.
                        selectedOrganisation = event.getResponse().getOrganization();
                        // linkSeparator holds the ctid found by parseQueryParams; when it is null
                        // both calls leave the organization and matched fields unchanged.
                        selectOrganisation(selectedOrganisation, linkSeparator);
                        applyQueryParams(selectedOrganisation, linkSeparator);
                        navigator.navigate(LinkDispatcherActivity.this,
                                DashboardNativeActivity.class,
                                new Bundle(),
                                matchedIndex,
                                matchedValue,
                                selectedOrganisation,
                                pendingCode,
                                pendingLabel,
                                deepLinkUri);
                    }
                }
            } else {

                // A null organization still counts as the one event that may act.
                eventCount++;
                if (eventCount >= 2) {
                    return;
                }

                Objects.requireNonNull(deepLinkUri.getPath());
                // Institute links fall back to a default university entry built from the device
                // country.
                if (deepLinkUri.getPath().equalsIgnoreCase("/institute")) {
                    try {
                        navigator.navigateToInstitute(LinkDispatcherActivity.this, DashboardNativeActivity.class, new Bundle(), IntentBuilder.createInstitute(
                                "1",
                                "University",
                                "",
                                "",
                                "",
                                "",
                                "8",
                                "",
                                AppUtils.getCountryCode(LinkDispatcherActivity.this),
                                AppUtils.getCountryCode(LinkDispatcherActivity.this),
                                null
                        ), deepLinkUri);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else if (deepLinkUri.getPath().equalsIgnoreCase("/institution/create-card")) {
                    try {
                        AppUtils.startActivityClearTask(LinkDispatcherActivity.this, DashboardNativeActivity.class, null, true);
                        AppUtils.showToast(getResources().getString(R.string.oops_something_went_wrong_try_again), this, true);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    try {

                        // Any other path shows a card-not-found message and resets to the welcome
                        // screen.
                        AppUtils.showToast(getResources().getString(R.string.oops_we_couldnt_find_your_card), this, true);
                        AppUtils.startActivityClearTask(LinkDispatcherActivity.this, WelcomeAddIdCard.class, null, true);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Unsubscribes while paused, so bus events arriving then are not delivered here; a showing
     * dialog is dismissed only when the activity is finishing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (eventsRegistered) {
            EventBus.getBus().unregister(this);
            eventsRegistered = false;
        }
        try {
            if (progressDialog != null && progressDialog.isShowing() && this.isFinishing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Subscribes again if onPause removed the subscription, so responses after a return to this
     * screen are received.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!eventsRegistered) {
            EventBus.getBus().register(this);
            eventsRegistered = true;
        }
    }

    /**
     * Shows the dialog only if it exists and is hidden, and not once the activity is finishing.
     */
    @Override
    public void onPrepare() {
        try {
            if (!this.isFinishing() && progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
