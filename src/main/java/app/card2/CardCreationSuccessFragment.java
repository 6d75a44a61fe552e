/*
 * Shows one card in a ViewPager after that card is created or updated, with the signed-in user's
 * name as the action bar title. createContentView finds the views, builds a DashboardUtils and a
 * DashboardInteractor, and calls initCardDetails. The first call reads the card from the arguments
 * and binds it a second later. A call after onPause instead sends a verification request through
 * DashboardUtils, and a later SyncSuccessEvent either rebinds the card or leaves the screen.
 * Event-bus subscribers pass server answers back to that same DashboardUtils instance, while
 * card-view callbacks open the help, feedback, information, scanner and delete flows. A
 * rotation-lock observer adds or removes an orientation listener that posts each rotation on the
 * bus.
 */
package app.card2;

import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dorbedex.dorbedex.AppState;
import com.scanner.view.BarCodeScannerActivity;

import io.id123.professionalid.R;

import app.account.AuthPresenter;
import app.account.CheckUserSuccess;
import app.account.EventBus;
import app.account.LoginEmailDataErrorEvent;
import app.account.PlayIntegrityApi;
import addphone.SessionApiClient;
import addphone.UnlinkErrorEvent;
import addphone.UnlinkResponse;
import app.api.IntBox;
import app.card.Card;
import app.card.Support;
import app.cache.CardSubmitter;
import app.cache.CardView2;
import app.dashboard2.DashboardErrorEvent;
import app.dashboard2.DashboardInteractor;
import app.dashboard2.DashboardUtils;
import app.dashboard2.DashboardView;
import app.dashboard2.SyncSuccessEvent;
import app.prefs.SecurePreferences;
import app.ui.CardPagerAdapter;
import app.ui.DashboardCardAdapter;
import app.util.ActionCallback;
import app.util.AppDialogs;
import app.util.AppUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.OrientationMonitor;
import com.squareup.otto.Subscribe;
import x2.CardInfoErrorEvent;
import x2.CardInfoServerEvent;
import x2.CardInfoHelper;
import cardwidget.CardWidgetUpdater;
import logging.Logger;
import model.Organization;

import java.util.ArrayList;

/**
 * The fragment passes itself to DashboardUtils as both view and callback, so its interface methods
 * are where those calls report back; several of them are left empty here.
 */
public class CardCreationSuccessFragment extends BaseProgressFragment implements DashboardView,
        CardView2, PlayIntegrityApi.TokenListener {
    /**
     * Set in onPause and cleared in initCardDetails, it tells onResume and initCardDetails whether
     * this is a return to the screen, which sends a server request instead of doing the first
     * argument-based load.
     */
    private boolean refreshOnResume = false;
    private boolean dialogShown = false;
    private TextView photoUserName, buttonClose;
    private SessionApiClient cardService;
    private CardInfoHelper cardInfoHelper;
    private ImageView dialogPhoto;
    private SecurePreferences prefs;
    /**
     * Holds the one bound card. bindCard clears and refills it, and the adapter and the widget
     * updater are both given this same list.
     */
    private ArrayList<Card> cards = new ArrayList<>();
    private ViewPager viewPager;
    private Toolbar toolbar;
    private DashboardUtils cardController;
    /**
     * Copies of the bound card's fields, all empty until the first bindCard. cardId is matched
     * against sync results and the widget card id, while cardCompany and cardReference feed the
     * feedback screens.
     */
    private String cardId = "", cardTitle = "", cardHolderName = "", cardCompany = "", cardReference = "";
    /**
     * submitting is set to true before each initializeCard call and passed along with it;
     * creationUpdate is re-read from the arguments on every bind.
     */
    private boolean editable = false, submitting = false, creationUpdate = false;
    private DashboardCardAdapter cardAdapter;
    private Card cardModel;
    private OrientationMonitor.OrientationCallback orientationListener;
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout relativeParent;
    private LinearLayout linearPopUpParent;
    private AuthPresenter userModel;
    private String authToken;
    private Context context;
    private DashboardInteractor dataLoader;
    /**
     * Registered in onViewCreated and unregistered and set to null in onDestroyView, so each view
     * lifetime holds one registration.
     */
    private ContentObserver rotationObserver;


    /**
     * cardModel is set at once from the CARD_MODEL parcelable, but the views are filled one second
     * later through refreshCard. Without arguments nothing is loaded.
     */
    private void loadCardFromArguments() {
        if (getArguments() != null) {
            cardModel = getArguments().getParcelable("CARD_MODEL");
            new Handler().postDelayed(this::refreshCard, 1000);
        }
    }

    /**
     * Requires arguments to be present, because the creation-update flag is read from them on each
     * call. The card id is also stored in secure preferences under CARD_ID.
     */
    private void bindCard(Card card) {
        cardId = card.getCardId();
        cardTitle = card.getCardTitle();
        cardHolderName = card.getCardHolderName();
        cardCompany = card.getCardCompany();
        cardReference = card.getCardReference();
        // The editable value arrives as text; parseBoolean gives true only for "true" in any
        // letter case, so null or any other text counts as not editable.
        editable = Boolean.parseBoolean(card.getEditable());
        creationUpdate = getArguments().getBoolean("CARD_CREATION_UPDATE");
        if (getActivity()!=null) {
            prefs.putString2(context, "CARD_ID", cardId);
        }
        cards.clear();
        cards.add(card);
        // The menu flag only triggers an options-menu refresh when its value changes, so turning
        // it off and on makes onCreateOptionsMenu run again for the newly bound card.
        setHasOptionsMenu(false);
        setHasOptionsMenu(true);
        setupAdapter();
        // Only large and extra-large screens get side padding, 80 dp and 180 dp, so that
        // neighbouring pages show at the edges; other sizes keep the pager's own padding.
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                setPagePadding(80);
                break;

            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                setPagePadding(180);
                break;

        }
        // The home-screen widget is refreshed only when this bind follows a creation or update and
        // the card id matches ID_CARD_WIDGETS_CARD_ID, with letter case ignored.
        if(creationUpdate && !AppUtils.isNullOrEmpty(cardId) && cardId.equalsIgnoreCase(prefs.getString2(context, "ID_CARD_WIDGETS_CARD_ID"))){
            new CardWidgetUpdater().updateWidget(context, 0, cards, prefs);
        }
    }

    /**
     * Builds the title text from stored names; setupActionBar reads it twice, once for the title
     * and once for the toolbar description.
     */
    private String getUserDisplayName(SecurePreferences prefs) {
        String name;

        // This falls back when the first name is empty or either name is "null". For example,
        // first "Ann" with last "null" falls back to the full name, or to the email when the full
        // name is empty.
        if (prefs.getString2(context, "USER_FIRST_NAME").isEmpty() ||
                prefs.getString2(context, "USER_FIRST_NAME").equalsIgnoreCase("null") ||
                prefs.getString2(context, "USER_LAST_NAME").equalsIgnoreCase("null")) {
            name = (!AppUtils.isNullOrEmpty(prefs.getString2(context, "USER_FULL_NAME"))) ? prefs.getString2(context, "USER_FULL_NAME") : prefs.getString2(context, "EMAIL_ID_DASHBOARD");
        } else {
            // For example, first "Ann" and last "Lee" give "Ann Lee"; an empty last name gives
            // "Ann " with a trailing space.
            name = prefs.getString2(context, "USER_FIRST_NAME") + " " + prefs.getString2(context, "USER_LAST_NAME");

        }
        return name;
    }


    /**
     * Runs from a delayed post, so it first checks that the view still exists. The base fragment's
     * onPrepare and onFinish run before the card is bound.
     */
    private void refreshCard() {
        if (getView() == null) {
            return;
        }
        onPrepare();
        onFinish();
        bindCard(cardModel);
    }


    /**
     * Because the method is static, the reference kept in orientationListener captures no fragment
     * instance. Each rotation value is wrapped in an IntBox and posted on the bus.
     */
    private static void publishRotation(int rotation) {
        EventBus.getBus().post(new IntBox(rotation));
    }

    /**
     * Creates fresh helpers on every call. After a pause, the card from the arguments is shown at
     * once only when there is no network, and the verification request is sent either way with the
     * stored user and device tokens. On the first call, onStart2 runs and then the arguments are
     * loaded.
     */
    private void initCardDetails() {
        prefs = new SecurePreferences();
        cardService = new SessionApiClient();
        cardInfoHelper = new CardInfoHelper();
        userModel = new AuthPresenter();

        setupActionBar();

        if (refreshOnResume) {
            refreshOnResume = false;
            if(!AppUtils.isNetworkConnected(getActivity())){
                loadCardFromArguments();
            }
            Logger.tag("Card_Details_native").log("setCardDetailData");
            cardController.requestVerification(getActivity(),coordinatorLayout,dataLoader,"demoapp", AppUtils.getAppVersion(getActivity(),false),getResources().getString(R.string.app_type), prefs.getString2(context, "USER_TOKEN"),prefs.getString2(context, "DEVICE_TOKEN"),this);
        } else {
            onStart2();
            loadCardFromArguments();
        }
    }

    /**
     * The padding is in dp and is converted to pixels. Turning off clipToPadding lets the pages
     * beside the current one draw into the padding, and an offscreen limit of two keeps those
     * pages built.
     */
    private void setPagePadding(int padding) {
        padding += 0;
        viewPager.setClipToPadding(false);
        viewPager.setPageMargin(AppUtils.dpToPxRounded(requireContext(), 0));
        viewPager.setPadding(AppUtils.dpToPxRounded(requireContext(), padding), 0, AppUtils.dpToPxRounded(requireContext(), padding), 0);
        viewPager.setOffscreenPageLimit(2);
    }

    /**
     * Needs the hosting activity to be an AppCompatActivity with a support action bar. The whole
     * user name is made bold for the title, and the plain name becomes the toolbar's content
     * description, marked as an accessibility heading.
     */
    private void setupActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        Spannable spannable = new SpannableString(getUserDisplayName(prefs));
        spannable.setSpan(
                new StyleSpan(Typeface.BOLD),
                0, spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Here the attached context is cast to the activity, so this relies on the fragment's
        // context being the hosting AppCompatActivity.
        if (((AppCompatActivity) requireContext()).getSupportActionBar() != null) {
            ((AppCompatActivity) requireContext()).setTitle(spannable);
        }

        toolbar.setContentDescription(getUserDisplayName(prefs));
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    /**
     * Builds a new adapter over the shared cards list on every bind. Nothing is set when cardModel
     * is null, and any exception is logged rather than thrown.
     */
    private void setupAdapter() {
        try {
            if (cardModel != null) {

                Support supportDetails = cardModel.getSupportDetails();
                boolean hasEmail = supportDetails != null && supportDetails.getEmail() != null;
                boolean hasPhone = supportDetails != null && supportDetails.getPhone() != null;
                boolean hasMessage = supportDetails != null && supportDetails.getMessage() != null;
                // True only when the support email, phone and message are all present; a missing
                // support block or any null field gives false.
                boolean showSnackbar = hasEmail && hasPhone && hasMessage;


                cardAdapter = new DashboardCardAdapter(getActivity(), cards, this, this, true, showSnackbar,"1");

                viewPager.setAdapter(cardAdapter);
            }
        } catch (Exception exception){
            Logger.error(exception);
        }
    }

    @Override
    public void setLoading(boolean show) {

    }

    @Override
    public void showCard(Card card) {
        // The card that is sent is the argument, not cardModel, and the submitting flag is set
        // before it is passed.
        submitting = true;
        cardController.initializeCard(getActivity(), prefs, new CardSubmitter(),"demoapp", AppUtils.getAppVersion(getActivity(),false),getActivity().getResources().getString(R.string.app_type),card,prefs.getString2(getActivity(), "USER_TOKEN"),prefs.getString2(getActivity(), "DEVICE_TOKEN") ,submitting,this,coordinatorLayout,this);

    }

    @Override
    public void onResult(String otp) {
        // Sends the unlink request with the given code, the stored auth, user and device tokens,
        // and the token kept by showMessage; authToken is null if showMessage has not run yet.
        cardController.unlinkCard(getActivity(), cardService,"CardDetailNativeFragment", "demoapp", AppUtils.getAppVersion(getActivity(),false), getActivity().getResources().getString(R.string.app_type), prefs.getString2(getActivity(), "AUTH_TOKEN"), new DeviceIdProvider().getDeviceId(getActivity()), prefs.getString2(getActivity(), "USER_TOKEN"), prefs.getString2(getActivity(), "DEVICE_TOKEN"), authToken, this, otp);
    }

    @Override
    public void showCardList(Card card) {

        // Uses cardModel's id, not the card argument, under SCANNER_CARD_ID, so cardModel must
        // already be set. The title joins two string resources.
        AppUtils.startActivityWithBundle(getActivity(),
                BarCodeScannerActivity.class,
                new Bundle(),
                "SCANNER_CARD_ID",
                cardModel.getCardId(),
                true,
                getString(R.string.send_data) + getString(R.string.Heading));

    }

    @Override
    public void setBadgeCount(int count) {

    }

    @Override
    public void setEmptyState(boolean visible) {

    }

    @Override
    public void showCardDetail(Card card) {
        // Passes the bound company name and an empty reference, the reverse of showCardUpdated.
        AppUtils.showFeedbackFragment(getActivity(),new CardFeedbackTermsFragment(),CardFeedbackTermsFragment.screenTag, new Bundle(), cardCompany, "");
    }

    /** The card's "Card information". */
    @Override
    public void showCardError(Card cardModel) {
        // Opens the card that is passed in, not the bound cardModel, under CardInfoFragment's
        // companion tag.
        AppUtils.showCardModelFragment(getActivity(), new CardInfoFragment(), CardInfoFragment.Companion.getTAG(), new Bundle(), false, cardModel);
    }

    @Override
    public void onViewCreated2(View rootView) {

        // The toolbar belongs to the activity layout; every other view is looked up in this
        // fragment's layout.
        toolbar = requireActivity().findViewById(R.id.toolbar);
        viewPager = rootView.findViewById(R.id.view_pager);
        coordinatorLayout = rootView.findViewById(R.id.coordinatorLayout);
        relativeParent = rootView.findViewById(R.id.relative_parent_native);
        linearPopUpParent = rootView.findViewById(R.id.linear_pop_up_parent);
        dialogPhoto = rootView.findViewById(R.id.dialog_photo);
        photoUserName = rootView.findViewById(R.id.photo_user_name);
        buttonClose = rootView.findViewById(R.id.button_close);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Order matters: the views are found first, and then DashboardUtils and
        // DashboardInteractor are created, because initCardDetails uses both of them along with
        // the toolbar and the coordinator layout.
        View rootView = inflater.inflate(R.layout.fragment_native_card_creation_success, container, false);
        onViewCreated2(rootView);

        setHasOptionsMenu(true);
        cardController = new DashboardUtils();
        dataLoader = new DashboardInteractor();
        initCardDetails();
        return rootView;
    }

    @Override
    public void showCardAdded(Card cardModel) {
        // Opens the help screen with the support details, help info, company and help note of the
        // card that is passed in.
        AppUtils.showContactFragment(new GetHelpFragment(), getActivity(), new Bundle(), cardModel.getSupportDetails(), cardModel.getHelpInfo(), cardModel.getCardCompany(), GetHelpFragment.heading, cardModel.getHelpNote());
    }

    @Override
    public void showCardRemoved(Card cardModel) {
        // Asks for confirmation before deleting. The email-code request is made in onCancel;
        // onResult, onMessage and onDone do nothing.
        AppDialogs dialogs = new AppDialogs(getActivity(), getResources().getString(R.string.delete_card),
                getResources().getString(R.string.are_you_sure_you_want_to_delete_),
                getActivity().getResources().getString(R.string.yes_continue),
                getActivity().getResources().getString(R.string.no_cancel), new ActionCallback() {
            @Override
            public void onResult(int id, String action, String reason, Organization organization) {
                // Not used

            }

            @Override
            public void onMessage(CharSequence email) {
                // Not used

            }

            @Override
            public void onCancel() {
                // cardController hears the answers (onCheckUserServerEvent, onDeleteCardEvent).
                cardController.requestEmailCode(getActivity(), prefs, userModel,
                        "demoapp", AppUtils.getAppVersion(getActivity(), false),
                        getActivity().getResources().getString(R.string.app_type), prefs.getString2(context, "EMAIL_ID"),
                        new DeviceIdProvider().getDeviceId(getActivity()), cardModel.getCardId(),
                        coordinatorLayout,CardCreationSuccessFragment.this,CardCreationSuccessFragment.this);

            }

            @Override
            public void onDone() {
                // Not used

            }

        });

    }

    @Override
    public void setEnabled2(boolean enabled) {

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the attached context for preference reads; before attach, this field is null.
        this.context = context;
    }

    @Subscribe
    public void onCardInfoError(CardInfoErrorEvent event) throws Exception {

        // Each bus subscriber passes its event unchanged to the shared cardController, which was
        // given this fragment as its view.
        cardController.onCardAddResult(event);
    }

    @Subscribe
    public void onCardInfoEvent(CardInfoServerEvent response) throws Exception {
        cardController.onCardDataReceived(response);
    }

    @Subscribe
    public void onCheckUserErrorEvent(LoginEmailDataErrorEvent errorEvent) throws Exception {
        cardController.onDashboardResult(errorEvent);
    }

    @Subscribe
    public void onCheckUserServerEvent(CheckUserSuccess response) {
        cardController.onTokenUpdated(response);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps repeated calls, such as those caused by bindCard's menu toggle,
        // from adding the items twice. The edit item from the menu file is hidden each time.
        menu.clear();
        inflater.inflate(R.menu.fragment_card_creation, menu);
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.edit_card).setVisible(false);
        AppUtils.styleMenuItems(getActivity(),menu);
    }

    @Subscribe
    public void onDashboardDataErrorEvent(DashboardErrorEvent errorEvent) throws Exception {
        // A blocked error code unlinks the device after a delay, but only once SUCCESS_DASHBOARD
        // has been stored. Any other code, or a blocked code before that point, just shows the
        // mapped message in a snackbar.
        if (new ErrorMessages().getBlockedCodes().contains(errorEvent.getErrorCode()) && !prefs.getString2(context, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.unlinkDeviceWithDelay(getActivity(), prefs, errorEvent.getErrorCode(),errorEvent.getErrorMessage(),coordinatorLayout);
        } else {
            AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getMessage(getActivity(), errorEvent.getErrorCode(),errorEvent.getErrorMessage()), true);
        }
    }

    @Subscribe
    public void onDashboardDataResponseEvent(SyncSuccessEvent response) {
        // A status other than "success", compared without regard to case, marks the app state
        // inactive, removes every fragment and opens CardDetailFragment with the card found by
        // cardId.
        if (!response.getResponse().getStatus().equalsIgnoreCase("success")) {
            AppState.getSharedInstance().setActive(false);
            for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    // Each removal is its own committed transaction. commit only schedules the
                    // work, so the removals run after this handler returns.
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
            Card card = cardController.findCardById(response.getResponse().getCards(), cardId);
            AppUtils.showCardModelFragment(getActivity(), new CardDetailFragment(), "CardDetailFragment", new Bundle(), false, card);

        } else {
            AppState.getSharedInstance().setActive(true);
            try {
                // If the synced list no longer holds cardId, every fragment is removed and the
                // screen goes back; otherwise the fresh copy of the card is rebound.
                if (!cardController.containsCardId(response.getResponse().getCards(), cardId)) {
                    for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                        if (fragment != null) {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }
                    }
                    // The AppState flags are changed before onBackPressed, so they are already in
                    // place when the back navigation happens.
                    if (AppState.getSharedInstance().isAuthorized()) {
                        AppState.getSharedInstance().setAuthorized(false);
                    }
                    AppState.getSharedInstance().setReady(true);
                    getActivity().onBackPressed();
                } else {
                    cardModel = cardController.findCardById(response.getResponse().getCards(), cardId);
                    bindCard(cardModel);

                }
            } catch (Exception ex) {
                // Any exception while checking or rebinding is logged, and the screen stays as it
                // was.
                Logger.error(ex);
            }

        }
    }

    @Subscribe
    public void onDeleteCardEvent(UnlinkResponse response)  {
        // Unlink answers and errors go back to cardController, which received the unlink request
        // from onResult.
        cardController.onOtpSuccess(response);
    }

    @Subscribe
    public void onDeleteCardEventError(UnlinkErrorEvent event) throws Exception {

        cardController.onOtpFailure(event);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes what onViewCreated registered. Setting rotationObserver to null lets the next
        // view register its own observer.
        if (orientationListener != null) {
            OrientationMonitor.getInstance().removeListener(orientationListener);
        }
        if (rotationObserver != null) {
            requireContext().getContentResolver().unregisterContentObserver(rotationObserver);
            rotationObserver = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();
        if (i == R.id.edit_card) {
            // Editing goes through a new DashboardUtils instance and runs only when the bound card
            // allows it; otherwise a not-editable snackbar is shown. The superclass result is
            // returned for every item.
            if (cardModel != null && cardModel.canEdit()) {
                submitting = true;
                new DashboardUtils().initializeCard(getActivity(), prefs, new CardSubmitter(), "demoapp", AppUtils.getAppVersion(getActivity(), false), getActivity().getResources().getString(R.string.app_type), cardModel, prefs.getString2(context, "USER_TOKEN"), prefs.getString2(context, "DEVICE_TOKEN"), submitting, this, coordinatorLayout, this);
            } else {
                AppUtils.showSnackbarInLayout(coordinatorLayout, getResources().getString(R.string.message_card_is_not_editable), true);
            }

        } else if (i == R.id.get_help) {
            AppUtils.showContactFragment(new GetHelpFragment(), getActivity(), new Bundle(), cardModel.getSupportDetails(), cardModel.getHelpInfo(), cardModel.getCardCompany(), GetHelpFragment.heading, cardModel.getHelpNote());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the next onResume as a return to the screen, so it reloads the card details.
        refreshOnResume = true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The first resume after creation does nothing here, because createContentView has already
        // run initCardDetails; only resumes after a pause refresh the details.
        if (refreshOnResume) {
            initCardDetails();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        orientationListener = CardCreationSuccessFragment::publishRotation;
        // The listener is attached only while auto-rotate is on: ACCELEROMETER_ROTATION equals 1,
        // with 0 used when the setting is unset.
        if (Settings.System.getInt(getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            if (orientationListener != null) {
                OrientationMonitor.getInstance().addListener(orientationListener);
            }
        } else {
            if (orientationListener != null) {
                OrientationMonitor.getInstance().removeListener(orientationListener);
            }
        }
        getActivity().getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                true,
                rotationObserver = new ContentObserver(new Handler()) {

                    private void refreshAdapter() {
                        if (cardAdapter != null) {
                            cardAdapter.refreshCards();
                        }
                    }

                    @Override
                    public void onChange(boolean selfChange) {
                        // Called when the rotation lock setting changes
                        if(getActivity()!=null) {
                            // The observer can fire after the fragment is detached, so a null
                            // activity skips the change.
                            if (Settings.System.getInt(getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                                if (orientationListener != null) {
                                    // Both branches reset the shared pager position to the first
                                    // page before they change the listener.
                                    CardPagerAdapter.currentPosition = 0;

                                    OrientationMonitor.getInstance().addListener(orientationListener);

                                }
                            } else {
                                if (orientationListener != null) {
                                    CardPagerAdapter.currentPosition = 0;

                                    OrientationMonitor.getInstance().removeListener(orientationListener);
                                }
                                // The adapter's cards are refreshed one second after auto-rotate
                                // is turned off; turning it on does not refresh them.
                                new Handler().postDelayed(this::refreshAdapter, 1000);
                            }
                        }
                    }
                });

    }

    @Override
    public void showError(int position) {
        // Scrolls with animation; with the single bound card, position 0 is the only page.
        viewPager.setCurrentItem(position, true);

    }

    @Override
    public void showCardUpdated(Card cardModel) {
        // Passes an empty company and the bound card's reference to the feedback screen.
        AppUtils.showFeedbackFragment(getActivity(), new CardFeedbackTermsFragment(), CardFeedbackTermsFragment.screenTag, new Bundle(), "", cardReference);

    }

    @Override
    public void showMessage(String message) {
        // The message is kept as the token for a later unlink in onResult. An integrity token is
        // then requested, using the stored AUTH_TOKEN as the request hash and this fragment as the
        // listener.
        this.authToken = message;
        String nonce = prefs.getString2(getActivity(), "AUTH_TOKEN");
        PlayIntegrityApi integrityApi = PlayIntegrityApi.INSTANCE;
        integrityApi.setRequestHash(nonce);
        integrityApi.requestIntegrityToken(requireContext(), this);

    }
}
