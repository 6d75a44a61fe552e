/*
 * Sends the dashboard's network requests through collaborator objects: SSO token refresh, card
 * submission, region lookup, user checks, unlink authentication and notification metadata. It also
 * merges and stores card lists per region in DashboardDatabase and reacts to server results by
 * updating views, showing snackbars or opening card fragments. The request methods store the
 * context, activity, coordinator layout, loading views and current card in fields, and the result
 * handlers read them back, so a request call must come before its handler. For error events, codes
 * in ErrorMessages' blocked list lead to unlinkDeviceWithDelay once SUCCESS_DASHBOARD is
 * non-empty; every other case shows a snackbar.
 */
package app.dashboard2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.Id123Application;

import app.account.AuthPresenter;
import app.account.CheckUserSuccess;
import app.account.LoginEmailDataErrorEvent;
import app.account.ProgressListener;
import app.analytics.AnalyticsTracker;
import app.card.Card;
import app.card2.CardEditFragment;
import app.card2.CardFormFragment;
import app.card2.CardFormFragment2;
import app.cache.CardSubmitter;
import app.cache.CardSuccess;
import app.cache.CardView2;
import app.cache.ItemCache;
import app.dashboard.DashboardViewModel;
import app.dashboard.db.DashboardDatabase;
import app.image.ImageLoader;
import app.prefs.SecurePreferences;
import app.region.RegionService;
import app.util.AnalyticsEvent;
import app.util.AppUtils;
import app.util.AuthMode;
import app.util.DateUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.LogEvent;
import addphone.SessionApiClient;
import addphone.UnlinkErrorEvent;
import addphone.UnlinkResponse;
import x2.CardInfoServerEvent;
import app.cache.CardDetailErrorEvent;
import com.squareup.otto.Subscribe;
import logging.Logger;
import notifications.network.NotificationRepository;
import model.Organization;
import ui.ViewStateHelper;

import io.id123.professionalid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;

public class DashboardUtils {
    /**
     * Handed unchanged to showOrganizationFragment by onCardDataReceived and navigateAfterCardAdd.
     */
    private Organization cardHelper;
    /**
     * Set by initializeCard and requestEmailCode; the result handlers read preferences and build
     * error messages with it.
     */
    private Context context;
    /**
     * The same object as context, cast to FragmentActivity; fragments and activities are started
     * from it.
     */
    private FragmentActivity activity;
    /**
     * Set by each request method that takes a layout and by initializeCard and requestEmailCode;
     * every snackbar and unlink call in the handlers uses this field.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * One map is reused across calls, so a key put by one handler, such as "cause", stays in the
     * map for later logEventMap calls.
     */
    private final HashMap<String, Object> eventParams = new HashMap<>();
    /**
     * storeCardWithFields sets this to "Dashboard Utils" and unlinkCard overwrites it with its
     * argument; onOtpSuccess sends the current value as CLASS_TAG.
     */
    private String logTag;
    /**
     * Set by requestEmailCode and shown in the loading view by onTokenUpdated.
     */
    private String cardId;
    /**
     * Set by initializeCard; onCardDataReceived takes the card type from it.
     */
    private Card card;
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Starts as a new instance; initializeCard and requestEmailCode replace it with the caller's
     * preferences.
     */
    private SecurePreferences preferences = new SecurePreferences();

    private boolean isClickPending = false;
    /**
     * Set by initializeCard and cleared by the first successful onCardDataReceived, so only that
     * first response opens a card form and later ones update the widgets.
     */
    private boolean isFirstCardLoad = false;
    /**
     * Set by initializeCard and requestEmailCode; each handler that takes a CardView2 result
     * toggles it before acting.
     */
    private CardView2 loadingView;

    /**
     * Set by handleDashboardResult; onCardActionResult and navigateAfterCardAdd use it, so they
     * need that call first.
     */
    private DashboardView loadingHelper;

    /**
     * Removes duplicate packages and drops those that fail the token timestamp check.
     */
    private ArrayList<String> filterExpiredTokens(
            ArrayList<String> palettePackages,
            DashboardDatabase dashboardDatabase
    ) {
        // Each check compares the current ISO time with the package's stored token_time_stamp in
        // the SSO table.
        DateUtils isoDateTimeFormat = new DateUtils();
        // The result starts as a deduplicated copy, so its order follows HashSet iteration and not
        // the input order.
        Set<String> uniquePackages = new HashSet<>(palettePackages);
        ArrayList<String> distinctPackages = new ArrayList<>(uniquePackages);
        try {
            // The loop runs over the original list, duplicates included; a duplicate is checked
            // again and ends in the same state. For input [a, b, a] where a passes and b fails: a
            // is moved to the end, b is removed, a is moved again, giving [a].
            for (int i = 0; i < palettePackages.size(); i++) {
                String now = isoDateTimeFormat.nowIso();
                String tokenTimestamp = dashboardDatabase.getSsoField(palettePackages.get(i), "token_time_stamp");
                dashboardDatabase.getSsoField(palettePackages.get(i), "token_status");
                // A passing package is removed and appended rather than left in place, so passing
                // packages end up in the order they were checked.
                if (isoDateTimeFormat.isAfter(now, tokenTimestamp)) {
                    distinctPackages.remove(palettePackages.get(i));
                    distinctPackages.add(palettePackages.get(i));
                } else {
                    distinctPackages.remove(palettePackages.get(i));
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return distinctPackages;
    }

    /**
     * Copies the card's name, institution, id, barcode type and chosen fields from the server
     * response into preferences under ID_CARD_WIDGETS_* keys, then starts the widget service.
     */
    private void storeCardWidgets(Activity activity, CardInfoServerEvent cardResponse) throws Exception {
        preferences.putBoolean(activity, "ID_CARD_WIDGETS_EXPIRED", false);
        preferences.putString2(context, "ID_CARD_WIDGETS_INSTITUTE_NAME", cardResponse.getResult().getCard().getInstitutionName());
        preferences.putString2(context, "ID_CARD_WIDGETS_CARD_ID", cardResponse.getResult().getCard().getCardId());
        preferences.putString2(context, "ID_CARD_WIDGETS_CARD_NAME", cardResponse.getResult().getCard().getCardName());
        Bitmap barcodeBitmap = null;
        preferences.putString2(context, "ID_CARD_WIDGETS_BARCODE", AppUtils.encodeBitmap(barcodeBitmap));

        // The thread is started and not joined, so its barcode write can land after
        // startWidgetsService has run.
        Thread thread = new Thread(() -> {
            try {
                preferences.putString2(context, "ID_CARD_WIDGETS_BARCODE", AppUtils.encodeBitmap(barcodeBitmap));
            } catch (Exception e) {
                Logger.error(e);
                preferences.putString2(context, "ID_CARD_WIDGETS_BARCODE", AppUtils.encodeBitmap(barcodeBitmap));
            }
        });
        thread.start();

        preferences.putString2(context, "ID_CARD_WIDGETS_BARCODE_TYPE", cardResponse.getResult().getCard().getBarcodeType());
        // Field keys are matched ignoring case and null keys are skipped. A later field with the
        // same key overwrites the earlier values, since each write replaces the same preference
        // key.
        for (int i = 0; i < cardResponse.getResult().getCard().getFields().size(); i++) {
            if (cardResponse.getResult().getCard().getFields().get(i).getKey() != null) {
                if (cardResponse.getResult().getCard().getFields().get(i).getKey().equalsIgnoreCase("thumb")) {
                    preferences.putString2(context, "ID_CARD_WIDGETS_URL_PHOTO", cardResponse.getResult().getCard().getFields().get(i).getValue());
                }
                if (cardResponse.getResult().getCard().getFields().get(i).getKey().equalsIgnoreCase("primary-1")) {
                    preferences.putString2(context, "ID_CARD_WIDGETS_PRIMARY_1_LABEL", cardResponse.getResult().getCard().getFields().get(i).getLabel());
                    preferences.putString2(context, "ID_CARD_WIDGETS_PRIMARY_1", cardResponse.getResult().getCard().getFields().get(i).getValue());
                    preferences.putString2(context, "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT", cardResponse.getResult().getCard().getFields().get(i).getFormat());
                }
                if (cardResponse.getResult().getCard().getFields().get(i).getKey().equalsIgnoreCase("barcode-id")) {
                    preferences.putString2(context, "ID_CARD_WIDGETS_BARCODE_ID_LABEL", cardResponse.getResult().getCard().getFields().get(i).getLabel());
                    preferences.putString2(context, "ID_CARD_WIDGETS_BARCODE_ID", cardResponse.getResult().getCard().getFields().get(i).getValue());
                }
                if (cardResponse.getResult().getCard().getFields().get(i).getKey().equalsIgnoreCase("sec-1")) {
                    preferences.putString2(context, "ID_CARD_WIDGETS_SEC_ID_LABEL", cardResponse.getResult().getCard().getFields().get(i).getLabel());
                    preferences.putString2(context, "ID_CARD_WIDGETS_BARCODE_SEC_ID", cardResponse.getResult().getCard().getFields().get(i).getValue());
                    preferences.putString2(context, "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT", cardResponse.getResult().getCard().getFields().get(i).getFormat());
                }
            }
        }
        // Runs after all the synchronous preference writes in this method.
        AppUtils.startWidgetsService(activity);
    }

    /**
     * Sorts by position ascending, then renumbers from 1. For example positions [-1, 0, 3, 0] sort
     * to [-1, 0, 0, 3] and become [1, 2, 3, 4]; Collections.sort is stable, so equal positions
     * keep their input order.
     */
    private void sortCardsByOrder(ArrayList<Card> cardsLists) {
        try {
            Collections.sort(cardsLists, (o1, o2) -> o1.getPosition() - o2.getPosition());
        } catch (Exception e) {
            Logger.forTag(logTag).error(e);
        }
        for (int i = 0; i < cardsLists.size(); i++) {
            cardsLists.get(i).setPosition(i + 1);
        }
    }

    /**
     * Replaces the region's stored card snapshot with the given list serialized by Gson.
     */
    private void saveCardsJson(ArrayList<Card> inputList, DashboardDatabase dashboardDatabase, String defaultRegion) {
        ArrayList<Card> cardsList;
        cardsList = inputList;
        JsonArray cardsJson = new GsonBuilder().create().toJsonTree(cardsList).getAsJsonArray();
        // The region's rows are deleted before the insert, so each region keeps one snapshot;
        // reversing the two calls would erase the new data.
        dashboardDatabase.deleteRegionRecords("iDeeDashboardCardFieldsJsonInfo", defaultRegion);
        dashboardDatabase.insertCardFieldsJson(cardsJson, defaultRegion);
    }

    /**
     * Runs after requestEmailCode's checkUser call: it stores the returned auth token and shows
     * the card id saved by that call.
     */
    public void onTokenUpdated(CheckUserSuccess response) {
        // Any failure, such as a missing part of the response, is logged, and the steps after it
        // are skipped.
        try {
            preferences.putString2(context, "AUTH_TOKEN", response.getResponse().getData().authToken);
            loadingView.setEnabled2(true);
            loadingView.setEnabled2(false);
            loadingView.showMessage(cardId);
            Log.i("CARD_ID", cardId);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Handles the result of the OTP request: on a "success" status it logs a remove-card attempt
     * and opens the email verification screen.
     */
    public void onOtpSuccess(UnlinkResponse response) {
        loadingView.setEnabled2(true);
        loadingView.setEnabled2(false);
        String status = response.getUnLinkDataResponse().getStatus();
        // A null status throws NullPointerException here, and this method does not catch it.
        Objects.requireNonNull(status);
        // Any status other than "success", compared ignoring case, only resets the loading view.
        if (status.equalsIgnoreCase("success")) {
            eventParams.put("status", "attempt");
            Bundle bundle = new Bundle();
            // OTP_TIME_STAMP and SIGN_IN_TYPE are added only when the server sent a non-empty
            // timestamp; otherwise the bundle stays empty.
            if (response.getUnLinkDataResponse().getOtpTimeStamp() != null && !response.getUnLinkDataResponse().getOtpTimeStamp().isEmpty()) {
                bundle.putString("OTP_TIME_STAMP", response.getUnLinkDataResponse().getOtpTimeStamp());
                bundle.putString("SIGN_IN_TYPE", AuthMode.NOTA.getValue());
            }
            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_REMOVE_CARD, eventParams);
            // Started for a result with request code 37, with the current logTag passed as
            // CLASS_TAG.
            AppUtils.startActivityForResultWithStrings(activity, EmailVerifyCodeActivity.class, bundle, "CLASS_TAG", logTag, 37, true);
        }
    }

    /**
     * Reports a failed OTP request through the blocked-code rule and records the failure for
     * analytics.
     */
    public void onOtpFailure(UnlinkErrorEvent response) {
        loadingView.setEnabled2(true);
        loadingView.setEnabled2(false);
        ErrorMessages iDeeErrorCodeMessages = new ErrorMessages();
        List<String> blockedCodes = iDeeErrorCodeMessages.getBlockedCodes();
        if (blockedCodes.contains(response.getCode())) {
            if (!preferences.getString2(context, "SUCCESS_DASHBOARD").isEmpty()) {
                AppUtils.unlinkDeviceWithDelay(activity, preferences, response.getCode(), response.getMessage(), coordinatorLayout);
            } else {
                AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(activity, response.getCode(), response.getMessage()), true);
            }
        } else {
            AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(activity, response.getCode(), response.getMessage()), true);
        }
        // Status and cause are recorded in both branches, after the snackbar or unlink call.
        eventParams.put("status", "failure");
        eventParams.put("cause", ErrorMessages.getErrorMessage(activity, response.getCode(), response.getMessage()));
        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_REMOVE_CARD, eventParams);
    }

    /**
     * Refreshes SSO tokens only for packages that pass the token timestamp check.
     */
    public void submitCardDetails(Context context, androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout,
                                 SsoTokenRefresher ssoTokenRefresher, String palette, String paletteVersion, String idNumber,
                                 String billingPackage, ArrayList<String> palettePackages, String cardType,
                                 String accountId, String firstName, String lastName,
                                 String emailId, String deviceId, DashboardDatabase dashboardDatabase) {
        // Returns without a request when the list is null, empty or has no package that passes;
        // coordinatorLayout is then left unchanged.
        if(palettePackages == null || palettePackages.isEmpty() || filterExpiredTokens(palettePackages, dashboardDatabase).isEmpty()){
            return;
        }
        this.coordinatorLayout = coordinatorLayout;
        // The filter runs a second time here to get the list that is sent, so the database is read
        // twice per package.
        ssoTokenRefresher.refreshSsoToken(context, palette, paletteVersion, idNumber, billingPackage, filterExpiredTokens(palettePackages, dashboardDatabase),
                accountId, cardType, firstName, lastName, emailId, deviceId, dashboardDatabase, preferences.getString2(context, "DEFAULT_REGION"));
    }

    /**
     * Asks RegionService for region metadata, sending the device id, the stored default region and
     * the user's email addresses.
     */
    public void submitEmailCard(Context context, String fieldsValues, String uniqueTransactionId, String cardType,
                                String firstName, String lastName, ProgressListener listener, RegionService regionService, DashboardDatabase dashboardDatabase) {
        DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
        String deviceId = deviceIdProvider.getDeviceId(context);
        ArrayList<String> alternateEmails = dashboardDatabase.getAllUserEmails();
        // When the database has no emails, the list becomes the EMAIL_ID preference followed by
        // the stored ALTERNATE_EMAILS, if any.
        if (alternateEmails == null || alternateEmails.size() == 0) {
            alternateEmails = new ArrayList<>();
            alternateEmails.add(preferences.getString2(context, "EMAIL_ID"));
            ArrayList<String> alternateEmails1 = preferences.getRegionList("ALTERNATE_EMAILS");
            if(alternateEmails1 != null){
                alternateEmails.addAll(alternateEmails1);
            }
        }
        regionService.fetchRegionMeta(context, "professionalid123", fieldsValues, uniqueTransactionId, cardType, firstName, deviceId, preferences.getString2(context, "DEFAULT_REGION"), alternateEmails, listener);
    }

    /**
     * Hides the menu item when one is given, and always hides the main content and progress
     * container.
     */
    public void hideMenuItemAndLayouts(androidx.appcompat.widget.Toolbar toolbar, MenuItem item, RelativeLayout mainContentLayout, boolean isVisible, ConstraintLayout progressbarContainer) {
        try {
            if (item != null) {
                item.setVisible(false);
            }
            mainContentLayout.setVisibility(RelativeLayout.GONE);
            progressbarContainer.setVisibility(ConstraintLayout.GONE);
        } catch (Exception e) { Logger.error(e); }
    }

    /**
     * Binds the user's profile header (name and photo) to the provided views.
     */
    public void bindUserHeader(Context context,
                               TextView tvUserName,
                               ImageView ivUserImage,
                               SecurePreferences preferences,
                               DashboardDatabase dashboardDatabase) {

        // Throws ClassCastException when the context is not an Activity.
        Activity activity = (Activity) context;

        String firstName = preferences.getString2(context, "USER_FIRST_NAME");
        String lastName = preferences.getString2(context, "USER_LAST_NAME");
        String fullName = preferences.getString2(context, "USER_FULL_NAME");

        String displayName;

        // First and last names are joined only when the first name is set and neither name is
        // the literal text "null". An empty last name still passes, giving a trailing space, e.g.
        // "Ann ". Otherwise the full name is shown, or the dashboard email when no full name is
        // stored.
        if (!firstName.isEmpty()
                && !firstName.equalsIgnoreCase("null")
                && !lastName.equalsIgnoreCase("null")) {
            displayName = firstName + " " + lastName;
        } else {
            displayName = preferences.getString2(context, AppUtils.isNullOrEmpty(fullName)
                    ? "EMAIL_ID_DASHBOARD"
                    : "USER_FULL_NAME");
        }

        tvUserName.setText(displayName);

        Bitmap userImage = null;

        // With a stored photo URL, a URL that differs from the database's cached "user_photo"
        // value, or a missing cached byte array, posts a network load; otherwise the cached bytes
        // are decoded.
        if (!AppUtils.isNullOrEmpty(preferences.getString2(context, "USER_PROFILE_PHOTO"))) {

            String storedPhotoUrl = preferences.getString2(context, "USER_PROFILE_PHOTO");
            String cachedPhotoKey = dashboardDatabase.getUserString("user_photo");
            Runnable loadBitmapTask;
            if (!storedPhotoUrl.equalsIgnoreCase(cachedPhotoKey)) {

                loadBitmapTask = new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.getInstance().load(
                                preferences.getString2(context, "USER_PROFILE_PHOTO"),
                                ivUserImage,
                                ivUserImage.getHeight(),
                                ivUserImage.getWidth(),
                                0
                        );
                    }
                };
                // Posting runs the load after the view is laid out, so getHeight and getWidth
                // return measured sizes. The return skips setImageBitmap, leaving the current
                // image until the loader sets one.
                ivUserImage.post(loadBitmapTask);
                return;
            }
            else{
                byte[] cachedByteArray = dashboardDatabase.getUserBlob("user_photo_byte_array");
                if (cachedByteArray == null) {

                    loadBitmapTask = new Runnable() {
                        @Override
                        public void run() {
                            ImageLoader.getInstance().load(
                                    preferences.getString2(context, "USER_PROFILE_PHOTO"),
                                    ivUserImage,
                                    ivUserImage.getHeight(),
                                    ivUserImage.getWidth(),
                                    0
                            );
                        }
                    };
                    ivUserImage.post(loadBitmapTask);
                    return;
                }
                // This is the only path that reaches setImageBitmap with a non-null bitmap.
                userImage = AppUtils.decodeBitmap(cachedByteArray);
            }
        }

        // With no stored photo URL, userImage is still null here, so any previous image is
        // cleared.
        ivUserImage.setImageBitmap(userImage);
    }

    /**
     * Shows a dashboard load error and switches to the empty dashboard layout when no cards are
     * stored for the default region.
     */
    public void handleDashboardResult(
            Context context,
            LinearLayout progressZoomLayout,
            LinearLayout emptyDashboardLayout,
            RelativeLayout mainContentLayout,
            boolean isCardExpired,
            DashboardErrorEvent dashboardErrorEvent,
            DashboardDatabase dashboardDatabase,
            SecurePreferences preferences,
            DashboardView loadingHelper, CoordinatorLayout coordinatorLayout
    ) {
        // Stored so that onCardActionResult and navigateAfterCardAdd can use it later.
        this.loadingHelper = loadingHelper;
        loadingHelper.setEmptyState(false);

        ErrorMessages errorMessages = new ErrorMessages();
        List<String> blockedCodes = errorMessages.getBlockedCodes();

        // The blocked-code branch uses the coordinatorLayout field set by an earlier request; the
        // other branch uses the parameter.
        if (blockedCodes.contains(dashboardErrorEvent.getCode())) {

            if (!preferences.getString2(context, "SUCCESS_DASHBOARD").isEmpty()) {

                try {
                    AppUtils.unlinkDeviceWithDelay(
                            context,
                            preferences,
                            dashboardErrorEvent.getCode(),
                            dashboardErrorEvent.getMessage(),
                            this.coordinatorLayout
                    );
                } catch (Exception e) {
                    Logger.error(e);
                }

            } else {
                AppUtils.showSnackbarInLayout(this.coordinatorLayout,  ErrorMessages.getErrorMessage(
                                context,
                                dashboardErrorEvent.getCode(),
                                dashboardErrorEvent.getMessage()
                        ), true);
            }

        } else {

            // When online and the region's stored card JSON exists but holds no entries, the main
            // content is hidden and the empty layout shown.
            if (AppUtils.isNetworkConnected(context) &&
                    dashboardDatabase.getCardFieldsJson(preferences.getString2(context, "DEFAULT_REGION")) != null &&
                    dashboardDatabase.getCardFieldsJson(preferences.getString2(context, "DEFAULT_REGION")).length() == 0) {

                mainContentLayout.setVisibility(RelativeLayout.GONE);
                switchLayouts(progressZoomLayout, emptyDashboardLayout,false);
            }

            try {
                String errorMessage =  ErrorMessages.getErrorMessage(
                        context,
                        dashboardErrorEvent.getCode(),
                        dashboardErrorEvent.getMessage()
                );
                AppUtils.showSnackbarInLayout(coordinatorLayout,errorMessage, true);

                // The offline message text is compared ignoring case; with zero stored cards for
                // the region, the empty layout replaces the main content.
                if (errorMessage != null
                        && errorMessage.equalsIgnoreCase("No Internet Connection!")
                        && dashboardDatabase.getCards(preferences.getString2(context, "DEFAULT_REGION")) != null
                        && dashboardDatabase.getCards(preferences.getString2(context, "DEFAULT_REGION")).size() == 0) {

                    emptyDashboardLayout.setVisibility(LinearLayout.VISIBLE);
                    mainContentLayout.setVisibility(RelativeLayout.GONE);
                }

            } catch (Exception ignored) { }
        }
    }

    public void setupToolbar(AppCompatActivity dashboardActivity, Toolbar toolbar) {
        // After setSupportActionBar the activity returns this toolbar from getSupportActionBar, so
        // the calls below act on it.
        dashboardActivity.setSupportActionBar(toolbar);
        dashboardActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        dashboardActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        dashboardActivity.getSupportActionBar().setTitle("");
    }

    /**
     * With isBackPressed true, hides the empty layout and shows the progress layout; with false,
     * shows the empty layout and leaves the progress layout as it is.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void switchLayouts(LinearLayout progressZoomLayout, LinearLayout emptyDashboardLayout, boolean isBackPressed) {
        if (isBackPressed) {
            emptyDashboardLayout.setVisibility(LinearLayout.GONE);
            progressZoomLayout.setVisibility(LinearLayout.VISIBLE);
        } else {
            emptyDashboardLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Acts only while isClickPending is true and clears the flag first, so repeated calls do
     * nothing until it is set again.
     */
    public void resetViewState(Context context, View card) {
        Activity activity = (Activity) context;
        if (isClickPending) {
            isClickPending = false;
            new ViewStateHelper().apply(card);
            // The white status bar color is read through the context's resources; the cast to
            // Activity above throws if the context is not one.
            AppUtils.setStatusBarColor2(card, activity, context.getResources().getColor(R.color.white));
            card.setClickable(false);
            card.setFocusable(false);
        }
    }

    /**
     * Merges an incoming card list with the stored one and saves it for the region. synchronized
     * keeps concurrent calls from interleaving their read, merge and write.
     */
    public synchronized void storeCardWithFields(Context context, ArrayList<Card> cardsLists, DashboardDatabase dashboardDatabase, String defaultRegion) {
        logTag = "Dashboard Utils";
        ArrayList<Card> cardsDBLists = new ArrayList<>();
        ArrayList<Card> cardsLists_ = new ArrayList<>();

        // Loads the stored list with duplicates removed; it is empty when nothing is stored.
        cardsDBLists = loadCardsFromStorage(context, dashboardDatabase, cardsDBLists);
        try {
            // Logging only; a card with fewer than four fields makes get(3) throw, which is caught
            // and logged.
            Logger.forTag(logTag).info(LogEvent.CARD_UPDATED.getValue() + " || storeCardWithFieldsData || fetch cardsDBList:  ___________\n");
            for (Card card : cardsDBLists) {
                Logger.forTag(logTag).info(LogEvent.CARD_UPDATED.getValue() + "\n" + card.getPosition() + " || " + card.getCardId() + " || " + card.getFields().get(3).getValue());
            }
        } catch (Exception e) {
            Logger.forTag(logTag).info(LogEvent.CARD_UPDATED.getValue() + " || fetch cardsDBList: $e\n");
        }

        //Create a map for storing position for each card
        Map<String, Integer> cardPositionMap = new HashMap<>();

        // After a move, the incoming list is saved in its own order with its own positions, and
        // the flag is cleared for the next call.
        if (DashboardViewModel.Companion.getCardMoved()) {
            Logger.forTag(logTag).info(LogEvent.CARD_UPDATED.getValue() + " || storeCardWithFieldsData || Card Moved:  ___________\n");
            DashboardViewModel.Companion.setCardMoved(false);
            saveCardsJson(cardsLists, dashboardDatabase, defaultRegion);
        } else {
            // A card was just moved: stored positions are kept, new cards get 0 and the moved card
            // gets -1, so it sorts first. For example, with stored A=1, B=2 and incoming [B, C, A]
            // where A moved, positions are B=2, C=0, A=-1, sorted to A, C, B and renumbered 1, 2,
            // 3.
            if (!DashboardViewModel.Companion.getMovedCardId().equals("")) {
                Logger.forTag(logTag).info(LogEvent.CARD_UPDATED.getValue() + " || storeCardWithFieldsData || card updated:  ___________\n");
                // Add cards to the map from another ArrayList
                for (Card card : cardsDBLists) {
                    cardPositionMap.put(card.getCardId(), card.getPosition());
                }

                // Iterate over cardsLists and update position if exists in the map
                for (Card card : cardsLists) {
                    if (cardPositionMap.containsKey(card.getCardId())) {
                        // Updates the incoming Card objects themselves, so the caller's list sees
                        // the new positions too.
                        card.setPosition(cardPositionMap.get(card.getCardId()));
                    } else {
                        card.setPosition(0);
                    }

                    if (card.getCardId().equals(DashboardViewModel.Companion.getMovedCardId())) {
                        card.setPosition(-1);
                    }
                    cardsLists_.add(card);

                }
                // Cleared so that the next call takes the plain merge branch.
                DashboardViewModel.Companion.setMovedCardId("");
                //Sort List by position
                sortCardsByOrder(cardsLists_);
            } else {
                // Plain merge: known cards keep their stored positions and new cards get 0, so new
                // cards sort before all known ones. For example, stored A=1, B=2 and incoming [B,
                // C] give C, B, numbered 1, 2.
                Logger.forTag(logTag).info(LogEvent.CARD_UPDATED.getValue() + " || storeCardWithFieldsData || list from API:  ___________\n");
                // Add cards to the map from another ArrayList
                for (Card card : cardsDBLists) {
                    cardPositionMap.put(card.getCardId(), card.getPosition());
                }
                // Iterate over cardsLists and update position if exists in the map
                for (Card card : cardsLists) {
                    if (cardPositionMap.containsKey(card.getCardId())) {
                        card.setPosition(cardPositionMap.get(card.getCardId()));
                    } else {
                        card.setPosition(0);
                    }
                    cardsLists_.add(card);
                }
                sortCardsByOrder(cardsLists_);
            }
            // Both merge branches save the sorted copy; the card-moved branch saved earlier.
            saveCardsJson(cardsLists_, dashboardDatabase, defaultRegion);
        }
    }

    /**
     * Stores the layout for later snackbars, then starts the request through AppHelper with the
     * stored default region.
     */
    public void startCardRequest(Context context, androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout, AppHelper appHelper,

                                 String cardId, String issuerId, String ssoToken,
                                 String firstName, String lastName, String email, String contactNumber,
                                 String deviceId, ProgressListener progressListener) {
        this.coordinatorLayout = coordinatorLayout;
        appHelper.startRequest(context, cardId, issuerId, ssoToken, firstName, lastName, email, contactNumber, deviceId, progressListener, preferences.getString2(context, "DEFAULT_REGION"));
    }

    private static int compareCardIds(Object o1, Object o2) {
        // Ids are ordered ignoring case, so ids that are equal ignoring case compare as 0. Both ids
        // must be non-null; removeDuplicateCards keeps cards with a null id without comparing them,
        // so such cards are never merged.
        return ((Card) o1).getCardId().compareToIgnoreCase(((Card) o2).getCardId());
    }

    /**
     * Stores the card, loading view and first-load flag that onCardDataReceived relies on, then
     * submits the card with the "initialize" action.
     */
    public void initializeCard(Context context, SecurePreferences preferences, CardSubmitter cardSubmitter, String issuerId, String refId, String upiId, Card card, String contactNumber, String token, boolean isFirstCardLoad, CardView2 loadingView, CoordinatorLayout coordinatorLayout, ProgressListener progressListener) {
        this.preferences = preferences;
        this.isFirstCardLoad = isFirstCardLoad;
        this.card = card;
        this.context = context;
        // The context must be a FragmentActivity, or this cast throws.
        activity = (FragmentActivity) context;
        this.coordinatorLayout = coordinatorLayout;
        this.loadingView = loadingView;

        // The logged-in flag is read and cleared, so "upload-photo" is sent only with the first
        // submission after it is set; otherwise that argument is null.
        if (AppState.getSharedInstance().isLoggedIn()) {
            AppState.getSharedInstance().setLoggedIn(false);
            cardSubmitter.submitCard(this.context, issuerId, refId, upiId, null, this.card.getCardType(), this.card.getCardId(),
                    this.card.getIssuerId(), contactNumber, token, null, progressListener, "initialize", 0, this.card.getIid(), "upload-photo", preferences.getString2(context, "DEFAULT_REGION"));
        } else {
            cardSubmitter.submitCard(this.context, issuerId, refId, upiId, null, this.card.getCardType(), this.card.getCardId(),
                    this.card.getIssuerId(), contactNumber, token, null, progressListener, "initialize", 0, this.card.getIid(), null, preferences.getString2(context, "DEFAULT_REGION"));
        }

    }

    /**
     * Matches ids ignoring case and returns the first match. When nothing matches it returns a new
     * empty Card and never null; a list element with a null id throws.
     */
    public Card findCardById(ArrayList<Card> list, String cardId) {
        Card card = new Card();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCardId().equalsIgnoreCase(cardId)) {
                card = list.get(i);
                break;
            }
        }
        return card;
    }

    /**
     * Stores the state that onTokenUpdated reads, then runs an email check-user request for the
     * stored default region.
     */
    public void requestEmailCode(Context context,
                                 SecurePreferences preferences,
                                 AuthPresenter authPresenter,
                                 String customerId,
                                 String deviceId,
                                 String ssoToken,
                                 String deviceMake,
                                 String deviceModel,
                                 String cardId,
                                 CoordinatorLayout coordinatorLayout,
                                 CardView2 loadingView,
                                 ProgressListener progressListener) {
        this.preferences = preferences;
        this.cardId = cardId;
        this.context = context;
        this.activity = (FragmentActivity) context;
        this.coordinatorLayout = coordinatorLayout;
        this.loadingView = loadingView;

        authPresenter.checkUser(context, customerId, deviceId, ssoToken, deviceMake, "email", deviceModel, progressListener, preferences.getString2(context, "DEFAULT_REGION"));
    }

    /**
     * Takes the region from the preferences field, which is the caller's instance only after
     * initializeCard or requestEmailCode has run.
     */
    public void requestVerification(Context context, androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout,
                                    DashboardInteractor interactor, String customerId, String ssoToken,
                                    String deviceId, String deviceMake, String deviceModel, ProgressListener progressListener) {
        this.coordinatorLayout = coordinatorLayout;
        interactor.syncUserData(context, customerId, ssoToken, deviceId, deviceMake, deviceModel, progressListener, preferences.getString2(context, "DEFAULT_REGION"));
    }

    /**
     * Differs from requestVerification in taking the region as an argument and calling
     * syncUserDataIfIdle.
     */
    public void requestVerificationWithTag(Context context, CoordinatorLayout coordinatorLayout,
                                           DashboardInteractor interactor, String customerId, String ssoToken,
                                           String deviceId, String deviceMake, String deviceModel, ProgressListener progressListener, String defaultRegion) {
        this.coordinatorLayout = coordinatorLayout;
        interactor.syncUserDataIfIdle(context, customerId, ssoToken, deviceId, deviceMake, deviceModel, progressListener, defaultRegion);
    }

    /**
     * Sends the UNLINK_CARD event name with the given region and also the stored DEFAULT_REGION.
     * The tag given here is what onOtpSuccess later sends as CLASS_TAG.
     */
    public void unlinkCard(Context context, SessionApiClient sessionApiClient, String logTag, String deviceId,
                           String ssoToken, String customerId, String publicKey, String deviceModel, String customerType,
                           String firstName, String lastName, ProgressListener progressListener, String defaultRegion) {
        this.logTag = logTag;
        sessionApiClient.authenticateUser(context, deviceId, ssoToken, customerId, publicKey, AnalyticsEvent.UNLINK_CARD.getEventName(), deviceModel, customerType, firstName, lastName, progressListener, defaultRegion, preferences.getString2(context, "DEFAULT_REGION"));
    }

    /**
     * Keeps the first card for each id ignoring case and keeps input order; cards with null ids
     * are always kept. For example [a, B, A, null, null] gives [a, B, null, null].
     */
    public ArrayList<Card> removeDuplicateCards(ArrayList<Card> cardsLists) {
        Set<Card> updatedList = new TreeSet<>((o1, o2) -> compareCardIds(o1, o2));
        ArrayList<Card> distinctCards = new ArrayList<>();
        for (Card card : cardsLists) {
            if (card.getCardId() == null || updatedList.add(card)) {
                distinctCards.add(card);
            }
        }
        return distinctCards;
    }

    /**
     * Refills the caller's list with the region's stored cards, deduplicated by id ignoring case,
     * and returns that same list. When nothing is stored the list is returned unchanged.
     */
    public ArrayList<Card> loadCardsFromStorage(Context context, DashboardDatabase dashboardDatabase, ArrayList<Card> cardsLists) {
        try {
            JSONArray cardFields = dashboardDatabase.getCardFieldsJson(preferences.getString2(context, "DEFAULT_REGION"));
            if (cardFields != null) {
                Gson gson = new Gson();
                ArrayList<Card> jsonCardsLists = gson.fromJson(cardFields.toString(), new TypeToken<ArrayList<Card>>() {
                }.getType());
                cardsLists.clear();
                cardsLists.addAll(jsonCardsLists);
                // No null check here: if any stored card has a null id the comparator throws, the
                // exception is logged, and the list keeps every parsed card without deduplication.
                Set<Card> updatedList = new TreeSet<>((o1, o2) -> o1.getCardId().compareToIgnoreCase(o2.getCardId()));
                ArrayList<Card> distinctCards = new ArrayList<>();
                for (Card storedCard : cardsLists) {
                    if (updatedList.add(storedCard)) {
                        distinctCards.add(storedCard);
                    }
                }
                cardsLists.clear();
                cardsLists.addAll(distinctCards);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return cardsLists;
    }

    /**
     * Records the current ISO time once; after FIRST_TIME_FUNCTION is true, later calls do
     * nothing.
     */
    public void storeFirstTimeTimestamp(Context context, SecurePreferences preferences) {
        if (!preferences.getBoolean2(context, "FIRST_TIME_FUNCTION")) {
            preferences.putString2(context, "TIME_STAMP_UPDATED", new DateUtils().nowIso());
            preferences.putBoolean(context, "FIRST_TIME_FUNCTION", true);
        }
    }

    /**
     * Stores the layout, then requests notification metadata; the region is read through the
     * application context rather than a caller's context.
     */
    public void fetchDashboardCards(androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout,
                                  NotificationRepository notificationRepository, String deviceToken,
                                  String deviceId, String ssoToken, String customerId, String publicKey,
                                  String customerType, ProgressListener progressListener) {

        this.coordinatorLayout = coordinatorLayout;
        notificationRepository.requestNotificationMetaData(deviceToken, deviceId, ssoToken, customerId, publicKey, customerType, progressListener,
                preferences.getString2(Id123Application.Companion.getAppContext(), "DEFAULT_REGION"));
    }

    /**
     * Otto calls this when a CardSuccess is posted to a bus this object is registered on. It uses
     * the activity field, so initializeCard or requestEmailCode must have run first.
     */
    @Subscribe
    public void onIssueCardServerEvent(CardSuccess event) {
        if (event.getCard().getStatus().equalsIgnoreCase("success")) {
            if (event.getCard().getFlags() != null && !event.getCard().getFlags().isEmpty()) {
                boolean showExistingCard = false;
                String tag;

                // The cache is replaced with this event's flags rather than added to.
                ItemCache.INSTANCE.clear();
                ItemCache.INSTANCE.addItems(event.getCard().getFlags());

                for (String item : event.getCard().getFlags()) {
                    if (item.equalsIgnoreCase("check-card-exists")) {
                        showExistingCard = true;
                        break;
                    }
                }

                // The "check-card-exists" flag, matched ignoring case, selects CardFormFragment2;
                // without it CardEditFragment opens.
                CardFormFragment fragment = showExistingCard ?  new CardFormFragment2():  new CardEditFragment();
                tag = showExistingCard ? CardFormFragment2.TAG : CardEditFragment.TAG;
                Bundle arguments = new Bundle();
                AppUtils.showFullCardFragment(fragment, activity, DashboardNativeActivity.class.getName(), arguments, 0, null, null, event.getCard().getData(),
                        event.getCard().getData().getCardUrl(), false, event.getCard().getData().getCardFlag(), false, true, "", "");
            }
        }
    }

    /**
     * Returns true on the first id matching ignoring case; a list element with a null id throws.
     */
    public boolean containsCardId(ArrayList<Card> cardsLists, String cardId) {
        boolean isCardPresent = false;
        for (int i = 0; i < cardsLists.size(); i++) {
            if (cardsLists.get(i).getCardId().equalsIgnoreCase(cardId)) {
                isCardPresent = true;
                break;
            }
        }
        return isCardPresent;
    }

    /**
     * Reports a failed card add through the blocked-code rule; exceptions from these calls reach
     * the caller.
     */
    public void onCardAddResult(x2.CardInfoErrorEvent errorCardInfo) throws Exception {
        loadingView.setEnabled2(true);
        loadingView.setEnabled2(false);

        ErrorMessages errorMessages = new ErrorMessages();
        List<String> blockedCodes = errorMessages.getBlockedCodes();
        if (blockedCodes.contains(errorCardInfo.getCode())) {
            if (!preferences.getString2(context, "SUCCESS_DASHBOARD").isEmpty()) {
                AppUtils.unlinkDeviceWithDelay(activity, preferences, errorCardInfo.getCode(), errorCardInfo.getMessage(), coordinatorLayout);
            } else {
                AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(activity, errorCardInfo.getCode(), errorCardInfo.getMessage()), true);
            }
        } else {
            AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(activity, errorCardInfo.getCode(), errorCardInfo.getMessage()), true);
        }

    }

    /**
     * Reads SUCCESS_DASHBOARD through a new SecurePreferences instance but passes the preferences
     * field to the unlink call.
     */
    public void onCardActionResult(CardDetailErrorEvent event) {
        loadingHelper.setLoading(true);
        loadingHelper.setLoading(false);

        ErrorMessages iDeeErrorCodeMessages = new ErrorMessages();
        List<String> blockedCodes = iDeeErrorCodeMessages.getBlockedCodes();
        if (blockedCodes.contains(event.getCode())) {
            if (!new SecurePreferences().getString2(context, "SUCCESS_DASHBOARD").isEmpty()) {
                AppUtils.unlinkDeviceWithDelay(context, preferences, event.getCode(), event.getMessage(), coordinatorLayout);
            } else {
                AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(context, event.getCode(), event.getMessage()), true);
            }
        } else {
            AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(context, event.getCode(), event.getMessage()), true);
        }

    }

    /**
     * On success, the first response after initializeCard opens a card form and later responses
     * refresh the widget data.
     */
    public void onCardDataReceived(CardInfoServerEvent cardResponse) throws Exception {
        loadingView.setEnabled2(true);
        loadingView.setEnabled2(false);

        if (cardResponse.getResult().getStatus().equalsIgnoreCase("success")) {
            if (isFirstCardLoad) {
                isFirstCardLoad = false;
                // Logged in: CardEditFragment. Otherwise, secondary emails select
                // CardFormFragment2 and no secondary emails select CardEditFragment.
                if (AppState.getSharedInstance().isLoggedIn()) {
                    CardEditFragment fragment1 = new CardEditFragment();
                    AppUtils.showOrganizationFragment(fragment1, activity, DashboardNativeActivity.class.getName(), new Bundle(), 0, cardHelper, cardResponse.getResult().getCard(), null, card.getCardType(), false, cardResponse.getResult().getCard().getCardName());

                } else {
                    if (cardResponse.getResult().getCard().getSecondaryEmails() != null && !cardResponse.getResult().getCard().getSecondaryEmails().isEmpty()) {
                        CardFormFragment2 fragment2 = new CardFormFragment2();
                        AppUtils.showOrganizationFragment(fragment2, activity, DashboardNativeActivity.class.getName(), new Bundle(), 0, cardHelper, cardResponse.getResult().getCard(), null, card.getCardType(), false, cardResponse.getResult().getCard().getCardName());
                    } else {
                        CardEditFragment fragment1 = new CardEditFragment();
                        AppUtils.showOrganizationFragment(fragment1, activity, DashboardNativeActivity.class.getName(), new Bundle(), 0, cardHelper, cardResponse.getResult().getCard(), null, card.getCardType(), false, cardResponse.getResult().getCard().getCardName());
                    }
                }
            } else {
                // Exceptions from writing widget data reach the caller.
                storeCardWidgets(activity, cardResponse);
            }
        }
    }

    /**
     * Picks the form as the not-logged-in branch of onCardDataReceived does, but takes the card
     * type from the response and passes true instead of false.
     */
    public void navigateAfterCardAdd(CardInfoServerEvent cardResponse) {
        loadingHelper.setLoading(true);
        loadingHelper.setLoading(false);
        if (cardResponse.getResult().getStatus().equalsIgnoreCase("success")) {
            if (cardResponse.getResult().getCard().getSecondaryEmails() != null && !cardResponse.getResult().getCard().getSecondaryEmails().isEmpty()) {
                CardFormFragment2 fragment2 = new CardFormFragment2();
                AppUtils.showOrganizationFragment(fragment2, activity, DashboardNativeActivity.class.getName(), new Bundle(), 0, cardHelper, cardResponse.getResult().getCard(), null, cardResponse.getResult().getCard().getCardType(), true, cardResponse.getResult().getCard().getCardName());

            } else {
                CardEditFragment fragment1 = new CardEditFragment();
                AppUtils.showOrganizationFragment(fragment1, activity, DashboardNativeActivity.class.getName(), new Bundle(), 0, cardHelper, cardResponse.getResult().getCard(), null, cardResponse.getResult().getCard().getCardType(), true, cardResponse.getResult().getCard().getCardName());
            }
        }
    }

    /**
     * Reports a login-email error through the blocked-code rule; any exception, including one from
     * a null loadingView, is discarded.
     */
    public void onDashboardResult(LoginEmailDataErrorEvent loginEmailData) {
        try {
            loadingView.setEnabled2(true);
            loadingView.setEnabled2(false);

            ErrorMessages iDeeErrorCodeMessages = new ErrorMessages();
            List<String> blockedCodes = iDeeErrorCodeMessages.getBlockedCodes();
            if (blockedCodes.contains(loginEmailData.getCode())) {
                if (!preferences.getString2(context, "SUCCESS_DASHBOARD").isEmpty()) {
                    AppUtils.unlinkDeviceWithDelay(activity, preferences, loginEmailData.getCode(), loginEmailData.getMessage(), coordinatorLayout);
                } else
                    AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(activity, loginEmailData.getCode(), loginEmailData.getMessage()), true);
            } else {
                AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(activity, loginEmailData.getCode(), loginEmailData.getMessage()), true);
            }
        } catch (Exception e) {}


    }

}
