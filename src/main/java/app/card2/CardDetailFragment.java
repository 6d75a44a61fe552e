/*
 * Shows one card in a WebView and runs the card's menu actions: help, feedback, terms, editing and
 * removal. setupContent reads the card from the fragment arguments, builds the request helpers,
 * loads the card URL with the stored user and device tokens, and after a pause asks the dashboard
 * for verification again. Server replies arrive through Otto @Subscribe handlers, which switch
 * screens, write widget preferences or show errors in the coordinator layout. Removal is a chain
 * of steps: a user check, then an integrity token request, then authenticateUser from onResult, so
 * the fields filled in initCardData must be set before that callback fires.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;

import io.id123.professionalid.R;

import app.dashboard2.DashboardErrorEvent;
import app.dashboard2.DashboardInteractor;
import app.dashboard2.DashboardUtils;
import app.dashboard2.SyncSuccessEvent;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Set;

import app.account.AuthPresenter;
import app.account.CheckUserSuccess;
import app.account.LoginEmailDataErrorEvent;
import app.account.PlayIntegrityApi;

import app.card.Card;

import app.dashboard.db.DashboardDatabase;

import org.json.JSONArray;

import app.util.ActionCallback;
import app.util.AnalyticsEvent;
import app.util.AppDialogs;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.AuthMode;
import app.util.CardAnimationStore;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;

import addphone.SessionApiClient;
import addphone.UnlinkErrorEvent;
import addphone.UnlinkResponse;

import app.prefs.SecurePreferences;

import app.analytics.AnalyticsTracker;

import x2.CardInfoErrorEvent;
import x2.CardInfoHelper;
import x2.CardInfoServerEvent;

import app.card.CardInfo;

import model.Organization;

import cardwidget.CardWidgetUpdater;

import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;
import timber.log.Timber;

 /**
  * Implements the token listener so that initCardData can pass this instance to
  * requestIntegrityToken and get the token back in onResult.
  */
 public class CardDetailFragment extends BaseProgressFragment implements PlayIntegrityApi.TokenListener {

    //region Private Attributes


    private String firstName;
    /**
     * Together with firstName, these fields through zipCode are written only by initCardData and
     * read only by onResult, which forwards them to authenticateUser in the same order as
     * initCardData's parameters.
     */
    private String middleName;
    private String lastName;
    private String email;
    private String phone;
    private String address;
    private String city;
    private String zipCode;
    /**
     * Stays null until initCardData sets it to UNLINK_CARD, and onResult reads its name, so
     * onResult relies on initCardData having run first.
     */
    private AnalyticsEvent analyticsEvent;

    //endregion

    private SecurePreferences secureEncodedPreferences;

    //region Private

    private Organization organization;
    /**
     * Filled by readArguments from the "CARD_MODEL" argument; the menu handlers read support info,
     * editability and URLs from it.
     */
    private Card cardModel;
    /**
     * Found in onViewCreated2; configureWebView installs the clients on it and loads the card page
     * into it.
     */
    private WebView webView;
    private DashboardUtils dashboardRequester;
    private CoordinatorLayout coordinatorLayout;
    private DashboardInteractor dashboardHelper;
    private SessionApiClient cardCreator;
    private CardInfoHelper cardInfoRequester;
    private AuthPresenter userChecker;
    private Toolbar toolbar;
    /**
     * A field rather than a local, so keys written by the removal handlers stay in the map; a
     * "cause" put by a failure is still present on later removal events.
     */
    private final HashMap<String, Object> analyticsParams = new HashMap<>();
    /**
     * Holds the cards parsed by loadCards, with duplicate ids removed, for the home widget update
     * in setupContent.
     */
    private final java.util.ArrayList<Card> cbList = new java.util.ArrayList<>();
    /**
     * Bound to the main looper, so the page-load timeout runs on the UI thread where the WebView
     * may be touched; onPause clears all of its pending callbacks.
     */
    private final Handler loadTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * The id fields start as "" rather than null, so calls such as equalsIgnoreCase in
     * setupContent still work when the fragment has no arguments.
     */
    private String cardId = "";
    private String cardName = "";
    private String cardUrl = "";
    private String feedbackUrl = "";
    private String termsUrl = "";
    private boolean isExpired = false;
    /**
     * Set just before the edit request is sent and cleared in onCardInfoServerEvent; it tells that
     * handler to open the edit form instead of refreshing widget data.
     */
    private boolean isCardForEdit = false;
    /**
     * When true, configureWebView bypasses the cache and setupContent may refresh the home widget
     * for this card.
     */
    private boolean isForCardcreationUpdate = false;
    /**
     * Set in onPause; onResume checks it to run setupContent again, which then skips onStart2,
     * requests dashboard verification and clears the flag.
     */
    private boolean isForResume = false;
    /**
     * True from the start of configureWebView until a page finishes loading; the 60-second timeout
     * shows the error page only while it is still true.
     */
    private boolean loadErrorOccured = false;
    //endregion

    //region Lifecycle
    public CardDetailFragment() {
    }

    @Override
    public void onResult(String token) {
        // Runs when the integrity token is ready. It passes the fields stored by initCardData, the
        // token and the stored "DEFAULT_REGION" to authenticateUser, with this fragment as the
        // callback.
        cardCreator.authenticateUser(requireContext(), firstName, middleName, lastName, email, analyticsEvent.getEventName(),
                phone, address, city, zipCode, this, token, secureEncodedPreferences.getString2(requireContext(), "DEFAULT_REGION"));
    }

    @Override
    public void onViewCreated2(View view) {
        // The toolbar comes from the host activity, not from the inflated view. setupActionBar
        // uses it, so this lookup must run before setupContent.
        toolbar = requireActivity().findViewById(R.id.toolbar);
        webView = view.findViewById(R.id.web_view_card_create);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);

    }
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card_creation_success, container, false);
        // Must run before setupContent, which loads into webView and styles the toolbar.
        onViewCreated2(rootView);
        // These two helpers are created once per view, while setupContent rebuilds its own helpers
        // each time it runs, including the run after a resume.
        dashboardRequester = new DashboardUtils();
        dashboardHelper = new DashboardInteractor();
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        setupContent();

        return rootView;
    }

    //endregion

    //region Event Subscription

    @Subscribe
    public void onCardInfoErrorEvent(CardInfoErrorEvent event) throws Exception {
        // A blocked error code unlinks the device, but only when "SUCCESS_DASHBOARD" holds a
        // value; in every other case the mapped error message is shown in a snackbar.
        if (new ErrorMessages().getBlockedCodes().contains(event.getCode()) && !secureEncodedPreferences.getString2(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.unlinkDeviceWithDelay(getActivity(), secureEncodedPreferences, event.getCode(), event.getMessage(), coordinatorLayout);
        } else {
            AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), event.getCode(), event.getMessage()), true);
        }
    }

    @Subscribe
    public void onCardInfoServerEvent(CardInfoServerEvent event) throws Exception {
        // Replies whose status is not "success" (compared without regard to case) are ignored with
        // no message.
        if (event.getResponse().getStatus().equalsIgnoreCase("success")) {
            if (isCardForEdit) {
                isCardForEdit = false;
                // Opens the edit form with the returned card info; the form replaces this fragment
                // in the container and is added to the back stack.
                openCardFragment(new CardDetailFormFragment(), CardDetailFormFragment.CARD_CREATE_FIELD, new Bundle(), event.getResponse().getCardInfo().getCardName(), cardName, organization, event.getResponse().getCardInfo());

            } else {
                updateCardInfo(event);
            }
        }

    }

    @Subscribe
    public void onCheckUserErrorEvent(LoginEmailDataErrorEvent event) throws Exception {
        // The snackbar is skipped only when the code is blocked and "SUCCESS_DASHBOARD" is
        // non-empty. For example, an unblocked code always shows the message, and a blocked code
        // with an empty dashboard value also shows it.
        if (!new ErrorMessages().getBlockedCodes().contains(event.getCode()) || secureEncodedPreferences.getString2(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), event.getCode(), event.getMessage()), true);
        }
    }

    @Subscribe
    public void onCheckUserServerEvent(CheckUserSuccess event) {
        // The auth token is stored first because the next line reads "AUTH_TOKEN" back from
        // preferences to pass it on as initCardData's authToken.
        secureEncodedPreferences.putString2(getActivity(), "AUTH_TOKEN", event.getResponse().getUser().authToken);

        initCardData(getActivity(), "API_KEY_PLACEHOLDER", AppUtils.getAppVersion(getActivity(), false), getActivity().getResources().getString(R.string.app_type), secureEncodedPreferences.getString2(getActivity(), "AUTH_TOKEN"), new DeviceIdProvider().getDeviceId(getActivity()),
                secureEncodedPreferences.getString2(getActivity(), "USER_TOKEN"),
                secureEncodedPreferences.getString2(getActivity(), "DEVICE_TOKEN"), cardId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // Menu choice: a non-empty termsUrl on a card that has not expired gives the terms menu;
        // an expired card always gives the expired menu; otherwise the plain menu is used. For
        // example, an empty termsUrl and isExpired false give the plain menu.
        inflater.inflate(!AppUtils.isNullOrEmpty(termsUrl) && !isExpired ? R.menu.fragment_card_creation_terms : isExpired ? R.menu.fragment_card_creation_expired : R.menu.fragment_card_creation, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Subscribe
    public void onDashboardDataErrorEvent(DashboardErrorEvent event) throws Exception {
        // The same rule as in the user-check error handler: the message is hidden only for a
        // blocked code when "SUCCESS_DASHBOARD" is non-empty.
        if (!new ErrorMessages().getBlockedCodes().contains(event.getCode()) || secureEncodedPreferences.getString2(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), event.getCode(), event.getMessage()), true);
        }
    }

    @Subscribe
    public void onDashboardDataResponseEvent(SyncSuccessEvent event) {
        // On success the app is marked active, every fragment is removed, and the success screen
        // opens for the card whose id matches cardId.
        if (event.getResponse().getStatus().equalsIgnoreCase("success")) {
            AppState.getSharedInstance().setActive(true);
            // Each fragment in the activity's manager, this one included, is removed in its own
            // committed transaction.
            for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
            AppUtils.showCardModelFragment(getActivity(), new CardCreationSuccessFragment(), "CardDetailNativeFragment", new Bundle(), false, dashboardRequester.findCardById(event.getResponse().getCards(), cardId));
        } else {
            AppState.getSharedInstance().setActive(false);
            try {
                // On a failed sync, the screen closes only when the returned cards no longer
                // contain cardId; if the card is still listed, the fragment stays.
                if (!dashboardRequester.containsCardId(event.getResponse().getCards(), cardId)) {
                    for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                        if (fragment != null) {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }
                    }
                    // Authorization is cleared before navigating back, so later screens see the
                    // user as unauthorized.
                    if (AppState.getSharedInstance().isAuthorized()) {
                        AppState.getSharedInstance().setAuthorized(false);
                    }
                    getActivity().onBackPressed();
                }
            } catch (Exception e) {
                // Any exception on this path, for example a missing activity or card list, is
                // logged and not rethrown.
                Timber.e(e);
            }
        }
    }

    @Subscribe
    public void onDeleteCardEvent(UnlinkResponse event) {
        if (event.getUnLinkDataResponse().getStatus().equalsIgnoreCase("success")) {
            // Only a successful unlink reply is logged, as an attempt; a failed status produces no
            // event and no navigation.
            analyticsParams.put("status", "attempt");

            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_REMOVE_CARD, analyticsParams);

            Bundle bundle = new Bundle();

            // The OTP timestamp and sign-in type are added only when the timestamp is non-null and
            // non-empty; otherwise the verify screen gets a bundle without them.
            if (event.getUnLinkDataResponse().getOtpTimeStamp() != null && !event.getUnLinkDataResponse().getOtpTimeStamp().isEmpty()) {
                bundle.putString("OTP_TIME_STAMP", event.getUnLinkDataResponse().getOtpTimeStamp());
                bundle.putString("SIGN_IN_TYPE", AuthMode.NOTA.getValue());
            }

            // Opens the email verify screen with request code 37 and a "CLASS_TAG" of
            // "CardDetailFragment", so the result can be matched to this flow.
            AppUtils.startActivityForResultWithStrings(getActivity(), EmailVerifyCodeActivity.class, bundle, "CLASS_TAG", "CardDetailFragment", 37, true);
        }
    }

    @Subscribe
    public void onDeleteCardEventError(UnlinkErrorEvent event) throws Exception {
        // A blocked code with a stored dashboard value unlinks the device; any other code shows
        // the message. Both paths then log the failure.
        if (new ErrorMessages().getBlockedCodes().contains(event.getCode()) && !secureEncodedPreferences.getString2(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.unlinkDeviceWithDelay(getActivity(), secureEncodedPreferences, event.getCode(), event.getMessage(), coordinatorLayout);
        } else {
            AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), event.getCode(), event.getMessage()), true);
        }
        analyticsParams.put("status", "failure");
        // The cause is the same user-facing message built for the snackbar.
        analyticsParams.put("cause", ErrorMessages.getErrorMessage(getActivity(), event.getCode(), event.getMessage()));

        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_REMOVE_CARD, analyticsParams);
    }

    //endregion

    //region Menu Actions

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.get_help:
                // Reads support info, institution, feedback URL and card fields directly from
                // cardModel to build the help screen.
                AppUtils.showContactFragment(new GetHelpFragment(), getActivity(), new Bundle(), cardModel.getSupportInfo(), cardModel.getInstitutionName(), cardModel.getFeedbackUrl(), GetHelpFragment.heading, cardModel.getCardFields());
                break;

            case R.id.give_feed_back:
                // Feedback and terms open the same fragment; each passes its own URL and leaves
                // the other blank.
                openFeedbackFragment(new CardFeedbackTermsFragment(), CardFeedbackTermsFragment.screenTag, new Bundle(), feedbackUrl, "");
                break;

            case R.id.term_of_use:
                openFeedbackFragment(new CardFeedbackTermsFragment(), CardFeedbackTermsFragment.screenTag, new Bundle(), "", termsUrl);
                break;
            case R.id.edit_card:
                if (cardModel != null && cardModel.isEditable()) {
                    // The flag is set before the request, so that onCardInfoServerEvent opens the
                    // edit form instead of refreshing widget data.
                    isCardForEdit = true;
                    startCardEdit(getActivity(), "API_KEY_PLACEHOLDER", AppUtils.getAppVersion(getActivity(), false), getActivity().getResources().getString(R.string.app_type),
                            cardName, cardId, secureEncodedPreferences.getString2(getActivity(), "USER_TOKEN"),
                            secureEncodedPreferences.getString2(getActivity(), "DEVICE_TOKEN"));
                } else {
                    // A missing card model or a non-editable card only shows a short toast.
                    Toast.makeText(getActivity(), getResources().getString(R.string.message_card_is_not_editable), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.delete_card:
                // Only the dialog's onCancel callback has code; it starts the removal chain by
                // checking the user with the stored "EMAIL_ID".
                new AppDialogs(getActivity(), getResources().getString(R.string.delete_card), getResources().getString(R.string.are_you_sure_you_want_to_delete_), getActivity().getResources().getString(R.string.yes_continue), getActivity().getResources().getString(R.string.no_cancel), new ActionCallback() {
                    @Override
                    public void onResult(int status, String message, String response, Organization organization) {

                    }

                    @Override
                    public void onMessage(CharSequence message) {

                    }

                    @Override
                    public void onCancel() {
                        requestEmailOtp(getActivity(), "API_KEY_PLACEHOLDER", AppUtils.getAppVersion(getActivity(), false), getActivity().getResources().getString(R.string.app_type), secureEncodedPreferences.getString2(getActivity(), "EMAIL_ID"), new DeviceIdProvider().getDeviceId(getActivity()));
                    }

                    @Override
                    public void onDone() {

                    }
                });
                break;
            default:
                break;
        }
        // Every branch falls through to here, so the return value is always the superclass result,
        // even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending load timeouts are dropped so that the error page cannot be loaded while the
        // fragment is paused; isForResume makes onResume rebuild the content.
        loadTimeoutHandler.removeCallbacksAndMessages(null);
        isForResume = true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (cardModel != null) {
            // The first group inside the condition is covered by the second, so get_help is shown
            // when support info exists and at least one of email, phone or website is non-null.
            // For example, a null email with a set phone shows the item.
            if (cardModel.getSupportInfo() != null && ((cardModel.getSupportInfo().getEmail() != null && cardModel.getSupportInfo().getPhone() != null && cardModel.getSupportInfo().getWebsite() != null) || (cardModel.getSupportInfo().getEmail() != null || cardModel.getSupportInfo().getPhone() != null || cardModel.getSupportInfo().getWebsite() != null))) {
                menu.findItem(R.id.get_help).setVisible(true);
            } else {
                menu.findItem(R.id.get_help).setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first display already ran setupContent from createContentView, so it runs again here
        // only after onPause has set the flag.
        if (isForResume) {
            setupContent();
        }
    }

    private void startCardEdit(Context context, String customApiKey, String appVersion, String appType, String institutionName, String cardId, String user_token, String device_token) {
        // Sends the region stored under "DEFAULT_REGION" and this fragment as the callback for the
        // card info request.
        cardInfoRequester.requestCardInfo(context, customApiKey, appVersion, appType, institutionName, cardId, user_token, device_token, this, secureEncodedPreferences.getString2(context, "DEFAULT_REGION"));
    }

    private void requestEmailOtp(Context context, String customApiKey, String appVersion, String appType, String email, String deviceId) {
        // Checks the user by the "email" type; its success handler continues the removal flow.
        userChecker.checkUser(context, customApiKey, appVersion, appType, email, "email", deviceId, this, secureEncodedPreferences.getString2(context, "DEFAULT_REGION"));
    }

    private void initCardData(Context context, String customApiKey, String appVersion, String appType, String authToken, String deviceId, String userToken, String deviceToken, String cardId) {
        // The parameters are stored in the fields that onResult forwards, since the integrity
        // token arrives asynchronously and the values must outlive this call.
        this.firstName = customApiKey;
        this.middleName = appVersion;
        this.lastName = appType;
        this.email = authToken;
        this.analyticsEvent = AnalyticsEvent.UNLINK_CARD;
        this.phone = deviceId;
        this.address = userToken;
        this.city = deviceToken;
        this.zipCode = cardId;
        PlayIntegrityApi integrityApi = PlayIntegrityApi.INSTANCE;
        // The request hash is set to the auth token before the token is requested, and the result
        // comes back to onResult.
        integrityApi.setRequestHash(authToken);
        integrityApi.requestIntegrityToken(requireContext(), this);
    }
    //endregion

    //region Private Methods

    private void readArguments() {
        // Without arguments, every card field keeps its default of "" or false.
        if (getArguments() != null) {
            cardModel = getArguments().getParcelable("CARD_MODEL");
            // cardModel is dereferenced right away, so any arguments present must include a
            // "CARD_MODEL" parcelable.
            cardId = cardModel.getCardId();
            cardUrl = cardModel.getCardUrl();
            cardName = cardModel.getCardName();
            feedbackUrl = cardModel.getFeedbackUrl();
            termsUrl = cardModel.getTermsUrl();
            isExpired = cardModel.isExpired();
            isForCardcreationUpdate = getArguments().getBoolean("CARD_CREATION_UPDATE");
            if (getActivity() != null) {
                // The card id is saved only while the fragment is attached to an activity.
                secureEncodedPreferences.putString2(getActivity(), "CARD_ID", cardId);
            }

            getArguments().getString("CARD_EXPIRED_DATE");
            isForCardcreationUpdate = getArguments().getBoolean("CARD_CREATION_UPDATE");
        }
    }

    private void loadCards(DashboardDatabase dbInstance) {
        try {
            // Card fields are read for the region stored under "DEFAULT_REGION".
            JSONArray arrayJson = dbInstance.getCardFieldsJson(secureEncodedPreferences.getString2(getActivity(), "DEFAULT_REGION"));
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // An anonymous TypeToken subclass keeps the generic ArrayList<Card> type so that Gson
            // builds Card objects rather than maps.
            Type type = new TypeToken<java.util.ArrayList<Card>>() {
            }.getType();

            java.util.ArrayList<Card> clist = gson.fromJson(arrayJson.toString(), type);

            // The list is cleared only after parsing succeeds, so a parse exception leaves the
            // previous cards in place; a null parse result throws on addAll and leaves the list
            // empty.
            cbList.clear();
            cbList.addAll(clist);

            // drop cards that share a card id
            Set<String> seenIds = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            java.util.Iterator<Card> cardIterator = cbList.iterator();
            while (cardIterator.hasNext()) {
                // The set ignores case, so the first card with an id is kept and later ones are
                // removed through the iterator. For example, with "AB12" then "ab12", the second
                // is dropped.
                if (!seenIds.add(cardIterator.next().getCardId())) {
                    cardIterator.remove();
                }
            }

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Runs on the thread started by updateCardInfo and writes the widget barcode preference; if
     * that throws, it logs the error and writes the same value again.
     */
    private void refreshBarcode() {
        try {
            secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_BARCODE", AppUtils.encodeBitmap(null));
        } catch (Exception e) {
            Timber.e(e);
            secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_BARCODE", AppUtils.encodeBitmap(null));
        }
    }

    private void setupContent() {
        // The preferences object must exist before readArguments, which writes "CARD_ID" through
        // it.
        secureEncodedPreferences = new SecurePreferences();
        DashboardDatabase dbInstance = DashboardDatabase.getInstance(getActivity());
        readArguments();
        cardCreator = new SessionApiClient();
        cardInfoRequester = new CardInfoHelper();
        userChecker = new AuthPresenter();
        setupActionBar();
        // onStart2 runs only on the first setup, not on the run that follows a resume.
        if (!isForResume) {
            onStart2();
        }
        loadCardUrl();
        if (isForCardcreationUpdate) {
            // The widget is refreshed only for a card-creation update whose card id matches,
            // ignoring case, the id stored for the widget.
            if (cardId.equalsIgnoreCase(secureEncodedPreferences.getString2(getActivity(), "ID_CARD_WIDGETS_CARD_ID"))) {
                loadCards(dbInstance);
                CardWidgetUpdater cardWidget = new CardWidgetUpdater();
                // The updater receives index 0 and the deduplicated card list.
                cardWidget.updateWidget(getActivity(), 0, cbList, secureEncodedPreferences);
            }
        }
        if (isForResume) {
            // The flag is cleared before the request, so a later onResume without a new pause does
            // not repeat it.
            isForResume = false;

            Timber.tag("Card_Detail_Fragment").d("isForResume");
            dashboardRequester.requestVerification(getActivity(), coordinatorLayout, dashboardHelper, "API_KEY_PLACEHOLDER", AppUtils.getAppVersion(getActivity(), false), getResources().getString(R.string.app_type), secureEncodedPreferences.getString2(getActivity(), "USER_TOKEN"), secureEncodedPreferences.getString2(getActivity(), "DEVICE_TOKEN"), this);
        }

    }

    private void updateCardInfo(CardInfoServerEvent event) throws Exception {
        // Every widget preference is written before the widget service starts at the end of this
        // method.
        secureEncodedPreferences.putBoolean(getActivity(), "ID_CARD_WIDGETS_EXPIRED", false);
        secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_INSTITUTE_NAME", event.getResponse().getCardInfo().getInstitutionName());
        secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_CARD_ID", event.getResponse().getCardInfo().getCardId());
        secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_CARD_NAME", event.getResponse().getCardInfo().getCardName());
        secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_BARCODE", AppUtils.encodeBitmap(null));
        // A placeholder barcode is stored first, then refreshBarcode runs on a new background
        // thread.
        new Thread(this::refreshBarcode).start();

        secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_BARCODE_TYPE", event.getResponse().getCardInfo().getBarcodeType());
        // Keys are compared without case and null keys are skipped. If a key appears more than
        // once, the later field overwrites the earlier one, so "Primary-1" and "primary-1" both
        // land in the same preferences.
        for (int j = 0; j < event.getResponse().getCardInfo().getFormFields().size(); j++) {
            if (event.getResponse().getCardInfo().getFormFields().get(j).getKey() != null) {
                if (event.getResponse().getCardInfo().getFormFields().get(j).getKey().equalsIgnoreCase("thumb")) {
                    secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_URL_PHOTO", event.getResponse().getCardInfo().getFormFields().get(j).getValue());
                }

                if (event.getResponse().getCardInfo().getFormFields().get(j).getKey().equalsIgnoreCase("primary-1")) {
                    secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_PRIMARY_1_LABEL", event.getResponse().getCardInfo().getFormFields().get(j).getLabel());
                    secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_PRIMARY_1", event.getResponse().getCardInfo().getFormFields().get(j).getValue());
                    secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT", event.getResponse().getCardInfo().getFormFields().get(j).getFormat());
                }

                if (event.getResponse().getCardInfo().getFormFields().get(j).getKey().equalsIgnoreCase("barcode-id")) {
                    secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_BARCODE_ID_LABEL", event.getResponse().getCardInfo().getFormFields().get(j).getLabel());
                    secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_BARCODE_ID", event.getResponse().getCardInfo().getFormFields().get(j).getValue());
                }


                if (event.getResponse().getCardInfo().getFormFields().get(j).getKey().equalsIgnoreCase("sec-1")) {
                    secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_SEC_ID_LABEL", event.getResponse().getCardInfo().getFormFields().get(j).getLabel());
                    secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_BARCODE_SEC_ID", event.getResponse().getCardInfo().getFormFields().get(j).getValue());
                    secureEncodedPreferences.putString2(getActivity(), "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT", event.getResponse().getCardInfo().getFormFields().get(j).getFormat());
                }
            }
        }
        // The service starts only after the loop, so it reads a complete set of widget values.
        AppUtils.startWidgetsService(getActivity());
    }

    private void loadCardUrl() {

        // With no stored animation list, the URL is loaded straight away.
        if (secureEncodedPreferences.getRegionList("CARD_ID_FOR_ANIMATION") != null) {

            if (secureEncodedPreferences.getRegionList("CARD_ID_FOR_ANIMATION").contains(cardId)) {
                // The tokens are added with "&", so cardUrl must already carry a query string. For
                // example, "?id=7" becomes "?id=7&ut=U&dt=D".
                configureWebView(webView, cardUrl + "&ut=" + secureEncodedPreferences.getString2(getActivity(), "USER_TOKEN") + "&dt=" + secureEncodedPreferences.getString2(getActivity(), "DEVICE_TOKEN"));
            } else {
                // This is the only branch with a side effect: it clears the waiting state and
                // records the card in the animation store before loading the same URL.
                if (AppState.getSharedInstance().isWaiting() && !isForCardcreationUpdate) {
                    AppState.getSharedInstance().setWaiting(false);
                    CardAnimationStore animStore = new CardAnimationStore();
                    animStore.updateCardAnimationState(getActivity(), cardId, true, secureEncodedPreferences);
                    configureWebView(webView, cardUrl + "&ut=" + secureEncodedPreferences.getString2(getActivity(), "USER_TOKEN") + "&dt=" + secureEncodedPreferences.getString2(getActivity(), "DEVICE_TOKEN"));
                } else {
                    configureWebView(webView, cardUrl + "&ut=" + secureEncodedPreferences.getString2(getActivity(), "USER_TOKEN") + "&dt=" + secureEncodedPreferences.getString2(getActivity(), "DEVICE_TOKEN"));
                }

            }
        } else {
            configureWebView(webView, cardUrl + "&ut=" + secureEncodedPreferences.getString2(getActivity(), "USER_TOKEN") + "&dt=" + secureEncodedPreferences.getString2(getActivity(), "DEVICE_TOKEN"));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView, String loadUrl) {
        try {
            // Set before any load starts, so a timeout that fires before onPageFinished sees true.
            loadErrorOccured = true;
            webView.getSettings().setSupportMultipleWindows(true);
            webView.setWebChromeClient(AppUtils.createWebChromeClient());
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    onFinish();
                    // Clearing the flag turns any pending timeout into a no-op, since the timeout
                    // callback is not removed here.
                    loadErrorOccured = false;
                    AppUtils.configureWebView(getContext(), view);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    onPrepare();
                    setDialogCancelable(true);
                    // show the error page if loading has not finished after a minute
                    Runnable r = () -> showErrorIfLoading(view);
                    // 60000 ms is one minute. Each page start posts its own timer, and onPause
                    // removes them all.
                    loadTimeoutHandler.postDelayed(r, 60000L);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    if (view.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK) {
                        loadUrl.equals(failingUrl);
                    }
                    // Any load error replaces the page with the bundled error page, and that load
                    // fires onPageStarted again.
                    view.loadUrl("file:///android_asset/card-error.htm");
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // Every resource request goes through AppUtils.interceptRequest, which may
                    // supply its own response.
                    return AppUtils.interceptRequest(view, url);
                }

                private void showErrorIfLoading(WebView view) {
                    // Runs only while no page has finished since configureWebView set the flag.
                    if (loadErrorOccured) {
                        view.loadUrl("file:///android_asset/card-error.htm");
                        onFinish();
                    }
                }
            });
            // The cache mode is set again after configureWebSettings, so the branch below decides
            // the final mode whatever that call sets.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            AppUtils2.INSTANCE.configureWebSettings(webView.getSettings());
            if (isForCardcreationUpdate) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // For an update, a blank load and a reload run with the cache off before the real
                // URL, so the card is fetched fresh.
                webView.loadUrl(" ");
                webView.reload();
            } else {
                // Otherwise cached content is used when available, and the network only when
                // nothing is cached.
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            webView.loadUrl(loadUrl);
            // Logs the card view with the connection state at load time.
            if (!AppUtils.isNetworkConnected(getActivity())) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_VIEW_CARD, "user_online", false);
            } else {
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_VIEW_CARD, "user_online", true);
            }
        } catch (Exception e) {
            // Any exception while setting up or loading is logged, and the page is left unloaded.
            Timber.e(e);
        }
    }

    private void openCardFragment(Fragment fragment, String cardCreateField, Bundle bundle, String cardTitle, String apiKey, Organization organization, CardInfo customerCardInfoModel) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        bundle.putString("CARD_NAME", cardTitle);
        bundle.putParcelable("ORGANIZATION_MODEL", organization);
        bundle.putParcelable("CARD_INFO_CARD", customerCardInfoModel);
        // The value passed as apiKey is stored under "API_TOKEN" for the opened fragment.
        bundle.putString("API_TOKEN", apiKey);
        fragment.setArguments(bundle);
        // Adding to the back stack under the given name lets Back return to this card.
        ft.addToBackStack(cardCreateField);
        ft.replace(R.id.FragmentContainer, fragment);
        ft.commit();
    }

    private void openFeedbackFragment(Fragment fragment, String cardCreateField, Bundle bundle, String feedbackUrl, String termsUrl) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        bundle.putString("CARD_FEED_BACK_URL", feedbackUrl);
        bundle.putString("CARD_TERMS_URL", termsUrl);
        fragment.setArguments(bundle);
        ft.addToBackStack(cardCreateField);
        ft.replace(R.id.FragmentContainer, fragment);
        ft.commit();
    }

    private void setupActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
// create spannable with bold title
        Spannable sText = new SpannableString(getString(R.string.card));
        // The bold span covers the whole title, from 0 to its length, and EXCLUSIVE_EXCLUSIVE
        // keeps text inserted at either edge unbolded.
        sText.setSpan(new StyleSpan(Typeface.BOLD), 0, sText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
// set title
        if (((AppCompatActivity) requireContext()).getSupportActionBar() != null) {
            ((AppCompatActivity) requireContext()).setTitle(sText);
        }
        // Gives the toolbar a spoken description and marks it as an accessibility heading, so
        // screen readers announce it as the card screen's title.
        toolbar.setContentDescription(getString(R.string.card));
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    //endregion
}
