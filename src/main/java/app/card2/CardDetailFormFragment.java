/*
 * Runs a multi-step card form in an Android fragment. It builds the field lists from an
 * Organization when adding a card, or from a CardInfo when editing one, then validates the typed
 * values and sends them through CardSubmitter, CardSaver and AuthPresenter. Results are handled in
 * @Subscribe methods keyed on step names. The current step is the top of formStepStack
 * ("check-card-exists", "update-card", "upload-photo" or "confirm-update"), and the step layouts,
 * menu items and back handling follow that top. Flags such as photoOptional, photoRequired,
 * useProfilePhoto and newPhotoTaken decide which photo flag is sent and which thumb and logo
 * fields are stripped. Deep-link invitations, email login and delete-by-code share the pending*
 * fields and the PlayIntegrityApi token callback onResult.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.camera.overlay.CameraOverlayActivity;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.CropperActivity;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import io.id123.professionalid.R;

import app.account.AuthPresenter;
import app.account.AuthSuccessEvent;
import app.account.AuthenticateEmailErrorEvent;
import app.account.AutoRegisterDataErrorEvent;
import app.account.CheckUserSuccess;
import app.account.LoginEmailDataErrorEvent;
import app.account.PlayIntegrityApi;
import app.account.RegisterSuccessEvent;

import auth.JwtUtils;

import com.squareup.otto.Subscribe;

import f5.CardSaver;
import f5.TokenErrorEvent;
import f5.TokenResponseEvent;

import formstate.FormStateViewModel;

import app.dashboard2.DashboardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import app.card.Card;
import app.card.FormField;

import logging.Logger;

import app.prefs.SecurePreferences;

import app.dashboard.db.DashboardDatabase;

import model.Organization;
import model.OrganizationItem;

import app.ui.FormFieldAdapter;

import app.analytics.AnalyticsTracker;

import app.signature.SignatureFileManager;

import addphone.SessionApiClient;
import addphone.UnlinkErrorEvent;
import addphone.UnlinkResponse;

import app.util.ActionCallback;
import app.util.AppDialogs;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.AuthMode;
import app.util.ClickListener;
import app.util.DateUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.NavigationListener;
import app.util.PermissionRequester;
import app.util.ProfileUtils;
import app.util.TopActivityHelper;

import app.cache.CardDetailErrorEvent;
import app.cache.CardResult;
import app.cache.CardSubmitter;
import app.cache.CardSuccess;
import app.cache.CardView2;
import app.cache.ItemCache;

import app.image.ImageLoader;
import app.settings.InfoWebViewFragment;
import model.CardField;

import app.card.CardInfo;

public class CardDetailFormFragment extends CardFormFragment implements NavigationListener, CardView2, View.OnClickListener, PlayIntegrityApi.TokenListener {
    /**
     * CARD_CREATE_FIELD doubles as the log TAG and is passed to unlinkCard in onResult as the
     * caller tag.
     */
    public static String CARD_CREATE_FIELD = "CardCreateField";
    public static String TAG = CARD_CREATE_FIELD;
    /**
     * cardPhotoSnapshot and profilePhotoSnapshot are taken by loadPhoto whenever a card photo URL
     * loads. When adding, submitCardForm sends photo flag true if the two differ (ignoring case)
     * and photoChanged is still false.
     */
    private String cardPhotoSnapshot;
    /**
     * pendingAppVersion and the other pending* fields hold the request arguments while a
     * PlayIntegrityApi token is requested. onResult reads them when the token arrives.
     */
    private String pendingAppVersion;
    /**
     * loadPhotoIntoView is the ImageView bound to R.id.img_profile_image. loadPhoto fills it
     * alongside the main profileImage.
     */
    private ImageView loadPhotoIntoView;
    private String pendingAppType;
    private RelativeLayout loadCardPhotoPlaceholder;
    private String pendingAuthToken;
    private RelativeLayout cardTitleContainer;
    private String pendingAuthType;
    private RelativeLayout termsLayout;
    private String pendingDeviceId;
    private RelativeLayout photoFormLayout;
    private String pendingDeviceModel;
    private RelativeLayout confirmPhotoLayout;
    private String pendingUserToken;
    /**
     * bottomBar is the CardView bound to R.id.linear_bottom_bar. updateIssuedTypeLabel and the
     * keyboard listener hide it.
     */
    private CardView bottomBar;
    private String pendingDeviceToken;
    /**
     * loadPhotoWithCallback is the form's NestedScrollView. Its scrollY is saved in scrollOffset,
     * and its bottom margin switches between 0 and 50 dp with the keyboard.
     */
    private NestedScrollView loadPhotoWithCallback;
    private String pendingVerifyValue;
    /**
     * loadCardPhoto is the WebView inside termsLayout that loadWebPage fills with the selected
     * card's terms page.
     */
    private WebView loadCardPhoto;
    private TextView changeText;
    /**
     * cardOperations handles email-code requests, unlink results and check-user forwarding for the
     * delete flow.
     */
    private DashboardUtils cardOperations;
    private TextView instituteNameView;
    /**
     * openTermsOfUse is the SessionApiClient handed to unlinkCard in the one-time-code path of
     * onResult.
     */
    private SessionApiClient openTermsOfUse;
    private TextView userNameView;
    private TextView cancelText;
    private TextView acceptText;
    private TextView moderationText;
    private TextView userTempNameView;
    private TextView userOrgNameView;
    private TextView termsText;
    private TextView learnMoreText;
    private TextView issuedTypeText;
    /**
     * checkStoragePermission is the upload-photo button (R.id.btn_upload_photo). It is hidden for
     * a non-editable card, and a tap opens the photo source dialog.
     */
    private TextView checkStoragePermission;
    private TextView mandatoryMessage;
    private TextView addCardButton;
    private String cardNameLabel;
    private TextView templateNameView2;
    private String organizationName;
    private TextView cardTemplateNameView;
    private String cardTemplateName;
    private CardSaver cardSaver;
    private TextView organisationTypeView;
    /**
     * nextMenuItem is shown or hidden next to the next_menu_item found in optionsMenu. Every use
     * here checks it for null first.
     */
    public MenuItem nextMenuItem;
    private TextView confirmDeleteCard;
    private TextView collectFieldValues;
    private Toolbar toolbar;
    private LinearLayout linearList;
    private LinearLayout layoutUpdate;
    /**
     * Activity-scoped view model given to each FormFieldAdapter built here. onDestroy clears it.
     */
    private FormStateViewModel formStateViewModel;
    private LinearLayout rotateLeftLayout;
    private LinearLayout rotateRightLayout;
    private LinearLayout addSignatureLayout;
    private LinearLayout whiteLayout;
    private LinearLayout signatureImageLayout;
    private LinearLayout whiteLineLayout;
    private Organization organization;
    private LinearLayout agreeButtonLayout;
    private LinearLayout stepOneLayout;
    private CardInfo cardInfo;
    private LinearLayout stepTwoLayout;
    /**
     * signatureManager is created in createContentView before setupFragmentState reads it for the
     * signature preview.
     */
    private SignatureFileManager signatureManager;
    private LinearLayout stepThreeLayout;
    private LinearLayout updatePhotoLayout;
    private LinearLayout topLayout;
    private CardSubmitter cardService;
    private CoordinatorLayout coordinatorLayout;
    private AuthPresenter userService;
    /**
     * Set in onAttach and cleared in onDetach. Most methods read this.context, so they need the
     * fragment to be attached.
     */
    Context context;
    private RecyclerView cardDetailList;
    private SecurePreferences preferences;
    private FormFieldAdapter detailAdapter;
    private RecyclerView authFieldList;
    private FormFieldAdapter authAdapter;
    private RecyclerView confirmFieldList;
    private FormFieldAdapter confirmAdapter;
    private ImageView profileImage;
    private ImageView takeProfileImage;
    /**
     * Scroll position saved before opening help or learn-more. It is restored 50 ms after the view
     * is created.
     */
    private int scrollOffset;
    private ImageView helpIcon;
    /**
     * Latest camera or library bitmap. loadPhoto shows it instead of a URL, and drops it when the
     * top step is create-card or update-card.
     */
    private Bitmap capturedBitmap;
    private ImageView deleteIcon;
    /**
     * Set in onCreateOptionsMenu. The show* step methods call findItem on it, so they need the
     * menu to exist before they run.
     */
    public Menu optionsMenu;
    private ImageView signatureImageView;
    private String profilePhotoSnapshot;
    private String pendingAppName;
    private ImageView confirmProfileImage;
    /**
     * Detail form fields shown by detailAdapter. formatDateFields reads them at the same index as
     * the collected CardField list.
     */
    private final ArrayList<FormField> fieldModels = new ArrayList<>();
    /**
     * Set in setupFragmentState to Image.jpg in the app's files directory. Its file name is the
     * value sent for thumb and logo fields.
     */
    private String imagePath = "";
    private String templateId = "";
    /**
     * Values collected from the detail form for the create-card or update-card request.
     */
    private final ArrayList<CardField> submitFields = new ArrayList<>();
    /**
     * Rebuilt by submitCardForm to hold a single thumb field for the upload-photo step.
     */
    private final ArrayList<CardField> photoFields = new ArrayList<>();
    private String cardName = "";
    /**
     * Index of the chosen card in organization.getCards(), kept as the String from the arguments.
     * It is parsed with Integer.parseInt or Integer.valueOf wherever it is used.
     */
    private String selectedPosition = "";
    /**
     * Source sent with card requests. It is "search" unless setupFragmentState switches it to
     * "invitation".
     */
    private String sourceTag = "search";
    /**
     * Refilled by formatDateFields from the inputs of the current step's adapter.
     */
    private ArrayList<EditText> inputViews = new ArrayList<>();
    private ArrayList<TextView> detailEditLabels = new ArrayList<>();
    /**
     * Validation error flags. validateAndCollectFields only sets them, and the error dialog's
     * onDone in submitForm or submitCardCheck clears them. While any one is set, the request is
     * not sent.
     */
    private boolean minLengthError = false;
    private boolean requiredEmpty = false;
    private boolean requiredLengthError = false;
    private boolean fieldError = false;
    /**
     * True for a non-editable card. onOptionsItemSelected then does nothing for the next item, and
     * onCreateOptionsMenu keeps that item visible.
     */
    private boolean nextEnabled = false;
    private boolean lengthError = false;
    private boolean numericError = false;
    private boolean dateError = false;
    /**
     * Set when an optional, visible, editable date field holds text that is not a valid date in
     * its format.
     */
    private boolean onTermsChanged = false;
    private boolean editableNumericError = false;
    /**
     * Set from the thumb field's required flag, both during validation and by applyCardDetails or
     * applyCardInfoFrom.
     */
    private boolean photoRequired = false;
    /**
     * True when editing an existing CardInfo, false when adding a card from an Organization. It
     * decides between updateCard and issueCard, and selects the matching analytics event.
     */
    private boolean isCardInfoMode = false;
    /**
     * Decides what the change button reopens: the gallery after a library pick, the camera
     * otherwise.
     */
    private boolean pickedFromLibrary = false;
    /**
     * Read from IS_FIELD_VALUE and passed to the detail adapter. It also sets the source to
     * "invitation" after a completed sign-in.
     */
    private boolean isFieldValue = false;
    /**
     * Set by formatDateFields when a date value fails its format. The error dialog then shows
     * instead of the request.
     */
    private boolean dateFormatError = false;
    /**
     * Returned by requestStoragePermission. Only the requester's onClose sets it, and nothing here
     * sets it back to false.
     */
    private boolean permissionRequested = false;
    /**
     * Set before leaving for terms, help, learn-more or the signature screen, so the next
     * createContentView runs setupFragmentState again.
     */
    private boolean returningFromPicker = false;
    /**
     * Makes setupFragmentState reload photoUrlCurrent when one is set, instead of only the saved
     * profile photo.
     */
    private boolean keepPhotoState = false;
    /**
     * Set by updateIssuedTypeLabel. onAcceptClicked and cancelPhotoEdit show nextMenuItem only
     * once it is true.
     */
    private boolean issuedLabelVisible = false;
    /**
     * Stops the not-editable dialog from appearing again after its onDone.
     */
    private boolean notEditableShown = false;
    /** Whether the keyboard covered the form at the last layout; null before the first. */
    private Boolean keyboardShown = null;
    /**
     * Whether the login came from a register flow. It is passed to EmailVerifyCodeActivity as
     * IS_NOT_REGISTERED.
     */
    private boolean isRegister = false;
    /**
     * Once true, the save item skips the terms page and sends confirm-update directly.
     */
    private boolean saveRequested = false;
    /**
     * Token from the arguments or from TokenResponseEvent. When it is empty, submitAgreement first
     * asks CardSaver for one.
     */
    private String apiToken = "";
    /**
     * Analytics parameter maps kept across events. A key put earlier stays until it is
     * overwritten.
     */
    private final HashMap<String, Object> addEventParams = new HashMap<>();
    private final HashMap<String, Object> failureUpdateEventParams = new HashMap<>();
    private final HashMap<String, Object> createEventParams = new HashMap<>();
    private final HashMap<String, Object> successUpdateEventParams = new HashMap<>();
    /**
     * Debounce flag for submitForm and submitCardCheck. It is cleared one second after each
     * accepted tap, not by a server reply.
     */
    private boolean isSubmitting = false;
    /**
     * Reported as pic_source on success. It is "library" after a gallery pick; any value other
     * than library or camera is reported as "profile-pic".
     */
    private String picSource = "";
    /**
     * True once a photo is accepted or a card photo URL has loaded. onNextPressed lets the upload
     * go ahead with it.
     */
    private boolean photoSelected = false;
    /**
     * Set by accepting an edited photo. It turns off the snapshot comparison in submitCardForm.
     */
    private boolean photoChanged = false;
    /**
     * True when loadPhoto last loaded a card photo URL, false when it fell back to the profile
     * photo or had none.
     */
    private boolean cardPhotoLoaded = false;
    /**
     * True after the user accepts an edited photo. It changes the photo flag and decides whether
     * removeExcludedFields drops logo or thumb.
     */
    private boolean newPhotoTaken = false;
    /**
     * True when the template's thumb field is hidden, or visible but not required. Only
     * onAcceptClicked sets it back to false.
     */
    private boolean photoOptional = false;
    /**
     * Records whether the last card submission called updateCard (true) or issueCard (false).
     */
    private boolean isUpdateRequest = false;
    /**
     * True when the card's thumb field is marked as coming from the profile. loadPhoto clears it
     * when it falls back to the saved profile photo.
     */
    private boolean useProfilePhoto = false;
    /**
     * Set by setupFragmentState so that a rebuilt view does not run it again unless
     * returningFromPicker is set.
     */
    private boolean initialized = false;
    /**
     * Last card photo URL taken from card details. setupFragmentState reloads it when
     * keepPhotoState is set.
     */
    private String photoUrlCurrent = "";
    /**
     * Detail input texts keyed by position. They are saved before leaving for help or learn-more
     * and restored through the adapter's setSavedTexts.
     */
    private SparseArray<String> detailPhotoValues = new SparseArray<>();
    /**
     * True from the delete confirmation until an unlink reply arrives. While it is set,
     * onErrorEvent and onServerEvent do nothing.
     */
    private boolean deletePending = false;
    /**
     * True when the chosen card's issuance type is institution-issued, or when it has
     * authentication fields. It forces the "update-card" step name.
     */
    public boolean isInstitutionIssued = false;
    /**
     * Authentication fields of the chosen card, shown by authAdapter in the check-card-exists
     * step.
     */
    private final ArrayList<FormField> cardFieldModels = new ArrayList<>();
    /**
     * Values collected from the authentication fields and sent with check-card-exists.
     */
    private final ArrayList<CardField> authFields = new ArrayList<>();
    private String cardId = "";
    /**
     * Saved texts of authAdapter's inputs, keyed by position like detailPhotoValues.
     */
    private SparseArray<String> confirmPhotoValues = new SparseArray<>();
    /**
     * Step names in the order they were reached. The top is the current step, and back navigation
     * pops it. Stack.peek throws EmptyStackException on an empty stack, so every peek needs a step
     * already pushed.
     */
    private Stack<String> formStepStack = new Stack<>();
    /**
     * Sent to submitCard on the check-card-exists step. It is 4 when the card has authentication
     * fields, 3 when it has none, and 2 until a card is bound.
     */
    private int formStepType = 2;
    /**
     * Fields returned for the confirm-update step. showConfirmStep casts this list to ArrayList.
     */
    private List<FormField> confirmFields = new ArrayList<>();
    private String currentTemplateName = "";
    private String confirmPhotoUrl = "";
    /**
     * True when the thumb field is required, has no value and no profile photo is saved. It shows
     * the mandatory-photo message on the upload step.
     */
    private boolean profilePhotoUsed = false;
    private boolean underReviewShown = false;
    /**
     * Decides what onResult does with the integrity token: unlink the card (true) or authenticate
     * the user (false).
     */
    private boolean isOtpFlow = false;

    /**
     * Loads url into view at the view's current height and width with no placeholder.
     * SetCardBitmapCallback receives the outcome.
     */
    private void loadPhotoIntoImageView(String url, ImageView view) {
        ImageLoader.getInstance().loadWithCallback(url, view, view.getHeight(), view.getWidth(), 0, new SetCardBitmapCallback(this));
    }

    /**
     * Sends the upload-photo step. cardMap is cleared and refilled with a single thumb field of
     * type photo named image.png, then issueCard or updateCard is called with a photo flag chosen
     * from the photo state. AppState's request-in-progress flag is set first; onEdit and onNext
     * clear it.
     */
    private void submitCardForm(Context context, String appName, String appVersion, String appType, String source, String apiToken, String templateId, String userToken, String deviceToken, ArrayList<CardField> cardMap, String imagePath, String step) {
        cardMap.clear();
        CardField photoValue = new CardField();
        photoValue.setKey("thumb");
        photoValue.setValue("image.png");
        photoValue.setType("photo");
        cardMap.add(photoValue);
        AppState.getSharedInstance().setRequestInProgress(true);
        // Optional photo: adding issues with photoOptional, which is true here, and editing
        // updates with false. The storage flag is not checked on this path.
        if (photoOptional) {
            if (!isCardInfoMode) {
                isUpdateRequest = false;
                this.cardService.issueCard(context, appName, appVersion, appType, source, apiToken, templateId, userToken, deviceToken, removeExcludedFields(formatDateFields(cardMap)), imagePath, photoOptional, cardId, step, "", this, this.preferences.getString(context, "DEFAULT_REGION"));
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_ADD_CARD, "status", "attempt");
            } else {
                isUpdateRequest = true;
                this.cardService.updateCard(context, appName, appVersion, appType, apiToken, cardId, templateId, userToken, deviceToken, removeExcludedFields(formatDateFields(cardMap)), imagePath, false, step, this, this.preferences.getString(context, "DEFAULT_REGION"));
            }
        } else if (requestStoragePermission()) {
            if (isCardInfoMode) {
                isUpdateRequest = true;
                // Which photo flag is sent depends on whether the photo is required, taken from the profile or newly taken
                if (photoRequired && useProfilePhoto && !newPhotoTaken) {
                    if (requestStoragePermission()) {
                        this.cardService.updateCard(context, appName, appVersion, appType, apiToken, cardId, templateId, userToken, deviceToken, removeExcludedFields(formatDateFields(cardMap)), imagePath, false, step, this, this.preferences.getString(context, "DEFAULT_REGION"));
                    }
                } else if (photoRequired && useProfilePhoto && newPhotoTaken) {
                    if (requestStoragePermission()) {
                        this.cardService.updateCard(context, appName, appVersion, appType, apiToken, cardId, templateId, userToken, deviceToken, removeExcludedFields(formatDateFields(cardMap)), imagePath, photoRequired, step, this, this.preferences.getString(context, "DEFAULT_REGION"));
                    }
                } else if (!photoRequired || useProfilePhoto || !newPhotoTaken) {
                    if (photoRequired && !useProfilePhoto && !newPhotoTaken) {
                        if (this.preferences.getString(this.context, "USER_PROFILE_PHOTO").isEmpty() || cardPhotoLoaded) {
                            if (requestStoragePermission()) {
                                this.cardService.updateCard(context, appName, appVersion, appType, apiToken, cardId, templateId, userToken, deviceToken, removeExcludedFields(formatDateFields(cardMap)), imagePath, false, step, this, this.preferences.getString(context, "DEFAULT_REGION"));
                            }
                        } else if (requestStoragePermission()) {
                            this.cardService.updateCard(context, appName, appVersion, appType, apiToken, cardId, templateId, userToken, deviceToken, removeExcludedFields(formatDateFields(cardMap)), imagePath, true, step, this, this.preferences.getString(context, "DEFAULT_REGION"));
                        }
                    } else {
                        this.cardService.updateCard(context, appName, appVersion, appType, apiToken, cardId, templateId, userToken, deviceToken, removeExcludedFields(formatDateFields(cardMap)), imagePath, true, step, this, this.preferences.getString(context, "DEFAULT_REGION"));
                    }
                } else if (requestStoragePermission()) {
                    this.cardService.updateCard(context, appName, appVersion, appType, apiToken, cardId, templateId, userToken, deviceToken, removeExcludedFields(formatDateFields(cardMap)), imagePath, photoRequired, step, this, this.preferences.getString(context, "DEFAULT_REGION"));
                }
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_UPDATE_CARD, "status", "attempt");
            } else {
                isUpdateRequest = false;
                // When adding, the flag is true when the loaded card photo differs from the saved
                // profile photo (ignoring case) and the user has not replaced it. Otherwise
                // photoOptional is sent, which is false on this path.
                if (organization != null && profilePhotoSnapshot != null && cardPhotoSnapshot != null && !profilePhotoSnapshot.equalsIgnoreCase(cardPhotoSnapshot) && !photoChanged) {
                    this.cardService.issueCard(context, appName, appVersion, appType, source, apiToken, templateId, userToken, deviceToken, removeExcludedFields(formatDateFields(cardMap)), imagePath, true, cardId, step, "", this, this.preferences.getString(context, "DEFAULT_REGION"));
                } else {
                    this.cardService.issueCard(context, appName, appVersion, appType, source, apiToken, templateId, userToken, deviceToken, removeExcludedFields(formatDateFields(cardMap)), imagePath, photoOptional, cardId, step, "", this, this.preferences.getString(context, "DEFAULT_REGION"));
                }
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_ADD_CARD, "status", "attempt");
            }
        }
    }

    private void loadCardPhotoUrl(String url) {
        ImageLoader.getInstance().load(url, this.loadPhotoIntoView, this.loadPhotoIntoView.getHeight(), this.loadPhotoIntoView.getWidth(), 0);
    }

    private void refreshCardPhoto() {
        loadPhoto(extractCardPhotoUrl(this.cardInfo), this.profileImage);
    }

    /**
     * Loads the saved profile photo into view at its current size with no placeholder.
     */
    private void loadUserPhotoInto(ImageView view) {
        ImageLoader.getInstance().load(this.preferences.getString(context, "USER_PROFILE_PHOTO"), view, view.getHeight(), view.getWidth(), 0);
    }

    /**
     * Loads the saved profile photo into profileImage, with the gray placeholder while loading or
     * on failure.
     */
    private void resetMainPhotoView() {
        ImageLoader.getInstance().load(this.preferences.getString(context, "USER_PROFILE_PHOTO"), this.profileImage, this.profileImage.getHeight(), this.profileImage.getWidth(), R.drawable.place_holder_profile_icon_gray_white_background);
    }

    /**
     * Loads the saved profile photo into loadPhotoIntoView with the gray placeholder.
     */
    private void loadProfilePhotoPlaceholder() {
        ImageLoader.getInstance().load(this.preferences.getString(context, "USER_PROFILE_PHOTO"), this.loadPhotoIntoView, this.loadPhotoIntoView.getHeight(), this.loadPhotoIntoView.getWidth(), R.drawable.place_holder_profile_icon_gray_white_background);
    }

    private void loadCardPhotoDirect(String uri) {
        ImageLoader.getInstance().load(uri, this.loadPhotoIntoView, this.loadPhotoIntoView.getHeight(), this.loadPhotoIntoView.getWidth(), 0);
    }

    private void loadUserPhotoPlaceholder() {
        ImageLoader.getInstance().load(this.preferences.getString(context, "USER_PROFILE_PHOTO"), this.loadPhotoIntoView, this.loadPhotoIntoView.getHeight(), this.loadPhotoIntoView.getWidth(), R.drawable.place_holder_profile_icon_gray_white_background);
    }

    private void loadPhotoWithListener(String url, ImageView view) {
        ImageLoader.getInstance().loadWithCallback(url, view, view.getHeight(), view.getWidth(), 0, new SetCardBitmapCallbackAlt(this));
    }

    private void loadCardPhotoPlaceholderUrl(String url) {
        ImageLoader.getInstance().load(url, this.loadPhotoIntoView, this.loadPhotoIntoView.getHeight(), this.loadPhotoIntoView.getWidth(), 0);
    }

    /**
     * Scrolls back to the offset saved by onHelpClicked or openIssuanceTypeScreen. delayedInit
     * runs it 50 ms after the view is created.
     */
    private void restoreScrollPosition() {
        this.loadPhotoWithCallback.smoothScrollTo(0, this.scrollOffset);
    }

    /**
     * Opens the selected organization card's terms URL, or the CardInfo's when there is no
     * organization or its card has no URL. Both flags make setupFragmentState run again and keep
     * the photo when the view is rebuilt on return.
     */
    private void onTermsClicked(View v) {
        this.returningFromPicker = true;
        this.keepPhotoState = true;
        Organization organization = this.organization;
        if (organization != null && !AppUtils.isNullOrEmpty(((OrganizationItem) organization.getCards().get(Integer.parseInt(this.selectedPosition))).getTermsUrl())) {
            AppUtils.openUrl(getActivity(), ((OrganizationItem) this.organization.getCards().get(Integer.parseInt(this.selectedPosition))).getTermsUrl());
        } else {
            AppUtils.openUrl(getActivity(), this.cardInfo.getTermsUrl());
        }
    }

    /**
     * Sends the collected detail fields. Editing goes straight to sendCardRequest, adding with a
     * held token goes through startCardCheck, and adding without one asks CardSaver for a token;
     * onGetTokenResponseEvent then continues at startCardCheck.
     */
    private void submitAgreement() {
        if (isCardInfoMode) {
            // The step is "create-card" only when the action bar's title equals the add-card
            // header and the card is not institution-issued.
            String step = ((AppCompatActivity) this.context).getSupportActionBar().getTitle().toString().equals(this.context.getResources().getString(R.string.add_card_header)) && !isInstitutionIssued ? "create-card" : "update-card";
            sendCardRequest(this.context, "professionalid123", AppUtils.getAppVersion(this.context, false), this.context.getResources().getString(R.string.app_type), sourceTag, this.apiToken, templateId, this.preferences.getString(this.context, "USER_TOKEN"), this.preferences.getString(this.context, "DEVICE_TOKEN"), submitFields, imagePath, step);
        } else if (this.apiToken != null && !this.apiToken.equalsIgnoreCase("")) {
            startCardCheck(this.apiToken);
        } else {
            // getOrganizationParts needs a non-null organization. Part 0 is the organization id,
            // part 1 the template id of the card named cardName.
            saveCardRequest(this.context, "professionalid123", AppUtils.getAppVersion(this.context, false), this.context.getResources().getString(R.string.app_type), this.preferences.getString(this.context, "USER_TOKEN"), this.preferences.getString(this.context, "DEVICE_TOKEN"), getOrganizationParts(this.organization, this.cardName)[0], getOrganizationParts(this.organization, this.cardName)[1]);
        }
    }

    /**
     * Dispatches by view id. btn_upload_photo, and profile_image on an editable card, leave the
     * switch and reach showCardDetailListNow; every other id returns inside the switch.
     */
    private void handleClick(View view) {
        if (isAdded()) {
            switch (view.getId()) {
                case R.id.add_card_button:
                    // Adding needs the storage flag only when the photo is not optional.
                    if (photoOptional || requestStoragePermission()) {
                        submitForm();
                    }
                    return;
                case R.id.btn_upload_photo:
                    break;
                case R.id.delete_icon:
                    confirmDeleteCardDialog();
                    return;
                case R.id.help_icon:
                    onHelpClicked();
                    return;
                case R.id.layout_signature_image:
                // Both signature rows open FragmentDigitalSignature for this card and template.
                // The return flags make setup run again when the form's view is rebuilt.
                case R.id.linear_add_signature: {
                    SignatureFileManager signatureFileManager = this.signatureManager;
                    if (signatureFileManager != null) {
                        this.returningFromPicker = true;
                        this.keepPhotoState = true;
                        signatureFileManager.showFragmentWithArgs(getContext(), new FragmentDigitalSignature(), FragmentDigitalSignature.Companion.getLogTag(), cardId, templateId);
                    }
                    return;
                }
                case R.id.linear_agree_button:
                    submitAgreement();
                    return;
                case R.id.linear_rotate_left:
                    rotatePhoto(true);
                    return;
                case R.id.linear_rotate_right:
                    rotatePhoto(false);
                    return;
                case R.id.profile_image: {
                    CardInfo info = this.cardInfo;
                    if (info != null && info.isEditable()) {
                        break;
                    }
                    return;
                }
                case R.id.text_accept:
                    onAcceptClicked();
                    return;
                case R.id.text_cancel:
                    cancelPhotoEdit();
                    return;
                case R.id.text_change:
                    openCamera();
                    return;
                case R.id.tv_learn_more:
                    openIssuanceTypeScreen();
                    return;
                default:
                    return;
            }
            showCardDetailListNow();
        }
    }

    /**
     * Hides the detail list (8 is View.GONE) and shows it again 50 ms later through
     * showCardDetailList.
     */
    private void showCardDetailListNow() {
        this.cardDetailList.setVisibility(8);
        new Handler().postDelayed(() -> showCardDetailList(), 50L);
        // Opens the photo source picker
        new AppDialogs(this.context, this);
    }

    /**
     * Runs submitCardForm for the upload-photo step with photoFields, which that method rebuilds
     * as a single thumb field.
     */
    private void updatePhotoFromSelectedPosition() {
        submitCardForm(this.context, "professionalid123", AppUtils.getAppVersion(this.context, false), this.context.getResources().getString(R.string.app_type), sourceTag, apiToken, templateId, this.preferences.getString(this.context, "USER_TOKEN"), this.preferences.getString(this.context, "DEVICE_TOKEN"), photoFields, imagePath, "upload-photo");
    }

    /**
     * Handles a next step of confirm-update. It pushes that step, keeps the card id, fields and
     * labels from the reply, and takes the value of the first picture field keyed thumb as the
     * confirm photo. confirmPhotoUrl keeps its old value when no field matches.
     */
    private void showConfirmUpdateStep(CardSuccess ev) {
        this.formStepStack.add("confirm-update");
        cardId = ev.getCard().getDetails().getCardId();
        confirmFields = ev.getCard().getDetails().getFields();
        for (int i = 0; i < ev.getCard().getDetails().getFields().size(); i++) {
            if (!AppUtils.isNullOrEmpty(ev.getCard().getDetails().getFields().get(i).getType())
                    && ev.getCard().getDetails().getFields().get(i).getType().equalsIgnoreCase("picture")
                    && ev.getCard().getDetails().getFields().get(i).getKey().equalsIgnoreCase("thumb")) {
                confirmPhotoUrl = ev.getCard().getDetails().getFields().get(i).getValue();
                break;
            }
        }
        cardNameLabel = ev.getCard().getDetails().getCardName().toUpperCase();
        cardTemplateName = ev.getCard().getDetails().getTemplateName();
        organizationName = ev.getCard().getDetails().getOrganizationName();
        showConfirmStep();
    }

    /**
     * Validates each input of adapter against fieldList at the same index and fills cardMap with
     * the values to send. A failing input gets a red underline, a pink header and one error flag
     * set; a passing input gets the blue line and a black header. Index i must line up across
     * inputs, error views, headers and fieldList. editTextList is only cleared.
     */
    private void validateAndCollectFields(ArrayList<CardField> cardMap, ArrayList<EditText> editTextList, ArrayList<FormField> fieldList, FormFieldAdapter adapter) {
        cardMap.clear();
        editTextList.clear();
        ArrayList<EditText> inputList = adapter.getInputs();
        ArrayList<TextView> headerList = adapter.getHeaderViews();
        // An adapter with no inputs leaves cardMap empty.
        if (inputList.size() > 0) {
            for (int i = 0; i < inputList.size(); i++) {
                adapter.getErrorViews()[i].setText("");
                adapter.getErrorViews()[i].setVisibility(8);
                CardField field = new CardField();
                // A field with a null key is skipped and sends nothing.
                if (fieldList.get(i).getKey() != null) {
                    // The thumb field sends the file name of imagePath, e.g. "Image.jpg", and sets
                    // photoRequired when the field is required.
                    if (fieldList.get(i).getKey().equalsIgnoreCase("thumb")) {
                        field.setKey(fieldList.get(i).getKey());
                        field.setValue(new File(imagePath).getName());
                        field.setType(fieldList.get(i).getType());
                        cardMap.add(field);
                        if (fieldList.get(i).isRequired() != null && fieldList.get(i).isRequired()) {
                            photoRequired = true;
                        }
                    } else {
                        // Labeled blocks route each field. break addField adds the value already
                        // set, break setValue adds value, and break markInvalid or
                        // markInvalidInput marks the input red and skips the field. continue ends
                        // the field with whatever has already been added.
                        addField:
                        {
                            String value;
                            setValue:
                            {
                                // The logo field takes the else path after this block and sends
                                // the image file name, like thumb.
                                if (!fieldList.get(i).getKey().equalsIgnoreCase("logo")) {
                                    EditText invalidInput;
                                    markInvalid:
                                    {
                                        markInvalidInput:
                                        {
                                            acceptInput:
                                            {
                                                // Optional fields are handled here. Required fields
                                                // resume after the acceptInput block.
                                                if (!fieldList.get(i).isRequired()) {
                                                    // Optional, visible and editable: empty text sends
                                                    // an empty value, and non-empty text is checked by
                                                    // type.
                                                    if (fieldList.get(i).isVisible() && fieldList.get(i).isEditable()) {
                                                        if (!inputList.get(i).getText().toString().trim().equalsIgnoreCase("")) {
                                                            if (!AppUtils.isNullOrEmpty(fieldList.get(i).getType()) && fieldList.get(i).getType().equalsIgnoreCase("numeric")
                                                                    || !AppUtils.isNullOrEmpty(fieldList.get(i).getType()) && fieldList.get(i).getType().equalsIgnoreCase("date")) {
                                                                if (fieldList.get(i).getType().equalsIgnoreCase("numeric")) {
                                                                    // A numeric value must be digits only and at least
                                                                    // getMinLength long. With min length 4, "12a4" and
                                                                    // "123" set editableNumericError, while "1234" is
                                                                    // sent.
                                                                    if (!TextUtils.isDigitsOnly(inputList.get(i).getText().toString().trim()) || fieldList.get(i).getMinLength() > inputList.get(i).getText().toString().trim().length()) {
                                                                        editableNumericError = true;
                                                                        inputList.get(i).setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                                                        headerList.get(i).setTextColor(context.getResources().getColor(R.color.dark_pink));
                                                                    } else {
                                                                        inputList.get(i).setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                        headerList.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                                                        field.setKey(fieldList.get(i).getKey());
                                                                        field.setValue(inputList.get(i).getText().toString().trim());
                                                                        field.setType(fieldList.get(i).getType());
                                                                        cardMap.add(field);
                                                                    }
                                                                }
                                                                // A date must be valid in the field's format. A bad
                                                                // one sets onTermsChanged and marks the input; a
                                                                // good one is sent as typed.
                                                                if (fieldList.get(i).getType().equalsIgnoreCase("date") && fieldList.get(i).getType().equalsIgnoreCase("date")) {
                                                                    if (!new DateUtils().isValidDate(inputList.get(i).getText().toString().trim(), fieldList.get(i).getFormat())) {
                                                                        onTermsChanged = true;
                                                                        break markInvalidInput;
                                                                    }
                                                                    break acceptInput;
                                                                }
                                                                // Numeric fields end here, either sent or marked.
                                                                continue;
                                                            }
                                                            // Other types: text shorter than getMinLength sets
                                                            // requiredLengthError. With min length 3, "ab" fails
                                                            // and "abc" is sent.
                                                            if (fieldList.get(i).getMinLength() > inputList.get(i).getText().toString().trim().length()) {
                                                                requiredLengthError = true;
                                                                invalidInput = inputList.get(i);
                                                                break markInvalid;
                                                            }
                                                            field.setKey(fieldList.get(i).getKey());
                                                            field.setValue(inputList.get(i).getText().toString().trim());
                                                        } else {
                                                            field.setKey(fieldList.get(i).getKey());
                                                            field.setValue("");
                                                        }
                                                        field.setType(fieldList.get(i).getType());
                                                        cardMap.add(field);
                                                        inputList.get(i).setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                        headerList.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                                        continue;
                                                    }
                                                    // Leaving acceptField adds the field with its value.
                                                    // Leaving lengthTooShort instead sets lengthError
                                                    // and marks the input.
                                                    acceptField:
                                                    {
                                                        lengthTooShort:
                                                        {
                                                            // Here the field is optional and not both visible
                                                            // and editable, so this condition holds only for
                                                            // hidden fields.
                                                            if (!fieldList.get(i).isVisible() || fieldList.get(i).isEditable()) {
                                                                String dateValue;
                                                                // Hidden but editable: numeric text with a non-digit
                                                                // and an invalid date both send null; other types
                                                                // send the trimmed text.
                                                                if (!fieldList.get(i).isVisible() && !fieldList.get(i).isRequired() && fieldList.get(i).isEditable()) {
                                                                    if (!AppUtils.isNullOrEmpty(fieldList.get(i).getType()) && fieldList.get(i).getType().equalsIgnoreCase("numeric")
                                                                            || !AppUtils.isNullOrEmpty(fieldList.get(i).getType()) && fieldList.get(i).getType().equalsIgnoreCase("date")) {
                                                                        if (fieldList.get(i).getType().equalsIgnoreCase("numeric")) {
                                                                            if (!TextUtils.isDigitsOnly(inputList.get(i).getText().toString().trim())) {
                                                                                field.setValue(null);
                                                                            } else {
                                                                                field.setValue(inputList.get(i).getText().toString().trim());
                                                                            }
                                                                            inputList.get(i).setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                            headerList.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                                                            field.setKey(fieldList.get(i).getKey());
                                                                            field.setType(fieldList.get(i).getType());
                                                                            cardMap.add(field);
                                                                        }
                                                                        if (!fieldList.get(i).getType().equalsIgnoreCase("date") || !fieldList.get(i).getType().equalsIgnoreCase("date")) {
                                                                            continue;
                                                                        }
                                                                        if (!new DateUtils().isValidDate(inputList.get(i).getText().toString().trim(), fieldList.get(i).getFormat())) {
                                                                            field.setValue(null);
                                                                        } else {
                                                                            field.setValue(inputList.get(i).getText().toString().trim());
                                                                        }
                                                                    } else {
                                                                        field.setValue(inputList.get(i).getText().toString().trim());
                                                                    }
                                                                } else if (fieldList.get(i).isVisible() || !fieldList.get(i).isRequired() || !fieldList.get(i).isEditable()) {
                                                                    if (fieldList.get(i).isRequired()) {
                                                                        continue;
                                                                    }
                                                                    if (fieldList.get(i).isVisible() || fieldList.get(i).isEditable()) {
                                                                        field.setKey(fieldList.get(i).getKey());
                                                                        if (fieldList.get(i).getValue() != null) {
                                                                            value = fieldList.get(i).getValue();
                                                                            break setValue;
                                                                        }
                                                                        field.setValue("");
                                                                        break addField;
                                                                    }
                                                                    // Non-numeric, non-date: a source of
                                                                    // external:deeplink reads the deep-link value for
                                                                    // getSourceKey, any other non-null source gives "",
                                                                    // and a null source resolves from the stored profile
                                                                    // data. An empty result falls back to the field's
                                                                    // default value, then to "".
                                                                    if ((AppUtils.isNullOrEmpty(fieldList.get(i).getType()) || !fieldList.get(i).getType().equalsIgnoreCase("numeric"))
                                                                            && (AppUtils.isNullOrEmpty(fieldList.get(i).getType()) || !fieldList.get(i).getType().equalsIgnoreCase("date"))) {
                                                                        field.setKey(fieldList.get(i).getKey());
                                                                        if (fieldList.get(i).getSource() != null) {
                                                                            if (fieldList.get(i).getSource().equalsIgnoreCase("external:deeplink")) {
                                                                                value = ProfileUtils.getDeepLinkValue(fieldList.get(i).getSourceKey());
                                                                            } else {
                                                                                value = "";
                                                                            }
                                                                        } else {
                                                                            value = ProfileUtils.resolveValue(fieldList.get(i).getSource(), fieldList.get(i).getSourceKey(), fieldList.get(i).getFormat(), DashboardDatabase.getProfileData(context));
                                                                        }
                                                                        if (!value.isEmpty()) {
                                                                            break setValue;
                                                                        }
                                                                        if (fieldList.get(i).getValue() != null) {
                                                                            value = fieldList.get(i).getValue();
                                                                            break setValue;
                                                                        }
                                                                        field.setValue("");
                                                                        break addField;
                                                                    }
                                                                    // Numeric: input with a non-digit sends null.
                                                                    // Otherwise the sourced value is sent, or the
                                                                    // default value when that is empty.
                                                                    if (fieldList.get(i).getType().equalsIgnoreCase("numeric")) {
                                                                        if (!TextUtils.isDigitsOnly(inputList.get(i).getText().toString().trim())) {
                                                                            field.setValue(null);
                                                                        } else {
                                                                            String profileValue;
                                                                            if (fieldList.get(i).getSource() != null) {
                                                                                if (fieldList.get(i).getSource().equalsIgnoreCase("external:deeplink")) {
                                                                                    profileValue = ProfileUtils.getDeepLinkValue(fieldList.get(i).getSourceKey());
                                                                                } else {
                                                                                    profileValue = "";
                                                                                }
                                                                            } else {
                                                                                profileValue = ProfileUtils.resolveValue(fieldList.get(i).getSource(), fieldList.get(i).getSourceKey(), fieldList.get(i).getFormat(), DashboardDatabase.getProfileData(context));
                                                                            }
                                                                            if (profileValue.isEmpty()) {
                                                                                profileValue = fieldList.get(i).getValue();
                                                                            }
                                                                            field.setValue(profileValue);
                                                                        }
                                                                        inputList.get(i).setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                        headerList.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                                                        field.setKey(fieldList.get(i).getKey());
                                                                        field.setType(fieldList.get(i).getType());
                                                                        cardMap.add(field);
                                                                    }
                                                                    if (!fieldList.get(i).getType().equalsIgnoreCase("date") || !fieldList.get(i).getType().equalsIgnoreCase("date")) {
                                                                        continue;
                                                                    }
                                                                    // Date: the sourced value is used first, a deep-link
                                                                    // one being parsed and formatted again in the
                                                                    // field's format. If that is empty, valid input text
                                                                    // is sent; else a date-time default with 00:00:00
                                                                    // replaced by the current time; else null.
                                                                    field.setKey(fieldList.get(i).getKey());
                                                                    if (fieldList.get(i).getSource() != null) {
                                                                        if (fieldList.get(i).getSource().equalsIgnoreCase("external:deeplink")) {
                                                                            String deepLinkValue = ProfileUtils.getDeepLinkValue(fieldList.get(i).getSourceKey());
                                                                            dateValue = new DateUtils().format(new DateUtils().parse(deepLinkValue, fieldList.get(i).getFormat()), fieldList.get(i).getFormat());
                                                                        } else {
                                                                            dateValue = "";
                                                                        }
                                                                    } else {
                                                                        dateValue = ProfileUtils.resolveValue(fieldList.get(i).getSource(), fieldList.get(i).getSourceKey(), fieldList.get(i).getFormat(), DashboardDatabase.getProfileData(context));
                                                                    }
                                                                    if (!dateValue.isEmpty()) {
                                                                        field.setValue(dateValue);
                                                                    } else if (!new DateUtils().isValidDate(inputList.get(i).getText().toString().trim(), fieldList.get(i).getFormat())) {
                                                                        if (new DateUtils().isDateTime(fieldList.get(i).getValue())) {
                                                                            dateValue = fieldList.get(i).getValue().replace("00:00:00", AppUtils.getCurrentTime());
                                                                            field.setValue(dateValue);
                                                                        } else {
                                                                            field.setValue(null);
                                                                        }
                                                                    } else {
                                                                        field.setValue(inputList.get(i).getText().toString().trim());
                                                                    }
                                                                } else {
                                                                    if ((AppUtils.isNullOrEmpty(fieldList.get(i).getType()) || !fieldList.get(i).getType().equalsIgnoreCase("numeric"))
                                                                            && (AppUtils.isNullOrEmpty(fieldList.get(i).getType()) || !fieldList.get(i).getType().equalsIgnoreCase("date"))) {
                                                                        field.setKey(fieldList.get(i).getKey());
                                                                        String profileValue = ProfileUtils.resolveValue(fieldList.get(i).getSource(), fieldList.get(i).getSourceKey(), fieldList.get(i).getFormat(), DashboardDatabase.getProfileData(context));
                                                                        if (profileValue.isEmpty()) {
                                                                            if (fieldList.get(i).getValue() == null) {
                                                                                field.setValue("");
                                                                            } else {
                                                                                profileValue = fieldList.get(i).getValue();
                                                                                field.setValue(profileValue);
                                                                            }
                                                                        } else {
                                                                            field.setValue(profileValue);
                                                                        }
                                                                        if (fieldList.get(i).getMinLength() > inputList.get(i).getText().toString().trim().length()) {
                                                                            break lengthTooShort;
                                                                        }
                                                                        break acceptField;
                                                                    }
                                                                    if (fieldList.get(i).getType().equalsIgnoreCase("numeric")) {
                                                                        if (!TextUtils.isDigitsOnly(inputList.get(i).getText().toString().trim())) {
                                                                            field.setValue(null);
                                                                        } else {
                                                                            field.setValue(inputList.get(i).getText().toString().trim());
                                                                        }
                                                                        inputList.get(i).setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                        headerList.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                                                        field.setKey(fieldList.get(i).getKey());
                                                                        field.setType(fieldList.get(i).getType());
                                                                        cardMap.add(field);
                                                                    }
                                                                    if (!fieldList.get(i).getType().equalsIgnoreCase("date") || !fieldList.get(i).getType().equalsIgnoreCase("date")) {
                                                                        continue;
                                                                    }
                                                                    if (!new DateUtils().isValidDate(inputList.get(i).getText().toString().trim(), fieldList.get(i).getFormat())) {
                                                                        field.setValue(null);
                                                                    } else {
                                                                        field.setValue(inputList.get(i).getText().toString().trim());
                                                                    }
                                                                }
                                                                // The hidden-field paths that reach this point set
                                                                // the blue line and the key, then add the field with
                                                                // its type.
                                                                inputList.get(i).setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                headerList.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                                                field.setKey(fieldList.get(i).getKey());
                                                                break addField;
                                                            }
                                                            // Optional, visible, not editable: the profile
                                                            // value, then the default value, then "" is sent. It
                                                            // is sent only when the input text meets
                                                            // getMinLength; shorter text sets lengthError.
                                                            field.setKey(fieldList.get(i).getKey());
                                                            String profileValue = ProfileUtils.resolveValue(fieldList.get(i).getSource(), fieldList.get(i).getSourceKey(), fieldList.get(i).getFormat(), DashboardDatabase.getProfileData(context));
                                                            if (profileValue.isEmpty()) {
                                                                if (fieldList.get(i).getValue() == null) {
                                                                    field.setValue("");
                                                                } else {
                                                                    profileValue = fieldList.get(i).getValue();
                                                                    field.setValue(profileValue);
                                                                }
                                                            } else {
                                                                field.setValue(profileValue);
                                                            }
                                                            if (fieldList.get(i).getMinLength() <= inputList.get(i).getText().toString().trim().length()) {
                                                                break acceptField;
                                                            }
                                                        }
                                                        lengthError = true;
                                                        break markInvalidInput;
                                                    }
                                                    field.setType(fieldList.get(i).getType());
                                                    cardMap.add(field);
                                                    inputList.get(i).setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                    headerList.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                                    continue;
                                                }
                                                // Required fields. An empty, non-editable input
                                                // takes the profile value, then the default, then
                                                // "". An empty editable input sets requiredEmpty.
                                                if (inputList.get(i).getText().toString().trim().equalsIgnoreCase("")) {
                                                    if (!fieldList.get(i).isEditable() && inputList.get(i).getText().toString().trim().equalsIgnoreCase("")) {
                                                        inputList.get(i).setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                        headerList.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                                        String profileValue = ProfileUtils.resolveValue(fieldList.get(i).getSource(), fieldList.get(i).getSourceKey(), fieldList.get(i).getFormat(), DashboardDatabase.getProfileData(context));
                                                        if (profileValue.isEmpty()) {
                                                            if (fieldList.get(i).getValue() == null) {
                                                                field.setValue("");
                                                            } else {
                                                                profileValue = fieldList.get(i).getValue();
                                                                field.setValue(profileValue);
                                                            }
                                                        } else {
                                                            field.setValue(profileValue);
                                                        }
                                                        // Without an organization, barcode-id sends its
                                                        // default value, or "" if there is none, in place of
                                                        // the profile value.
                                                        if (organization == null && fieldList.get(i).getKey().equalsIgnoreCase("barcode-id")) {
                                                            if (fieldList.get(i).getValue() != null) {
                                                                field.setValue(fieldList.get(i).getValue());
                                                            } else {
                                                                field.setValue("");
                                                            }
                                                        }
                                                        field.setKey(fieldList.get(i).getKey());
                                                        break addField;
                                                    }
                                                    requiredEmpty = true;
                                                    break markInvalidInput;
                                                }
                                                // Required numeric text must be digits only and long
                                                // enough, else numericError is set. A required date
                                                // must be valid in its format, else dateError is
                                                // set.
                                                if (!AppUtils.isNullOrEmpty(fieldList.get(i).getType()) && fieldList.get(i).getType().equalsIgnoreCase("numeric")
                                                        || !AppUtils.isNullOrEmpty(fieldList.get(i).getType()) && fieldList.get(i).getType().equalsIgnoreCase("date")) {
                                                    if (fieldList.get(i).getType().equalsIgnoreCase("numeric")) {
                                                        if (!TextUtils.isDigitsOnly(inputList.get(i).getText().toString().trim()) || fieldList.get(i).getMinLength() > inputList.get(i).getText().toString().trim().length()) {
                                                            numericError = true;
                                                            inputList.get(i).setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                                            headerList.get(i).setTextColor(context.getResources().getColor(R.color.dark_pink));
                                                        } else {
                                                            inputList.get(i).setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                            headerList.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                                            field.setKey(fieldList.get(i).getKey());
                                                            field.setValue(inputList.get(i).getText().toString().trim());
                                                            field.setType(fieldList.get(i).getType());
                                                            cardMap.add(field);
                                                        }
                                                    }
                                                    if (!fieldList.get(i).getType().equalsIgnoreCase("date") || !fieldList.get(i).getType().equalsIgnoreCase("date")) {
                                                        continue;
                                                    }
                                                    if (!new DateUtils().isValidDate(inputList.get(i).getText().toString().trim(), fieldList.get(i).getFormat())) {
                                                        dateError = true;
                                                        break markInvalidInput;
                                                    }
                                                } else if (fieldList.get(i).getMinLength() > inputList.get(i).getText().toString().trim().length()) {
                                                    inputList.get(i).setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                                    headerList.get(i).setTextColor(context.getResources().getColor(R.color.dark_pink));
                                                    minLengthError = true;
                                                    continue;
                                                }
                                            }
                                            // Valid required input, and a valid optional date, are
                                            // sent trimmed.
                                            inputList.get(i).setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                            headerList.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                            field.setKey(fieldList.get(i).getKey());
                                            value = inputList.get(i).getText().toString().trim();
                                            break setValue;
                                        }
                                        invalidInput = inputList.get(i);
                                    }
                                    invalidInput.setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                    headerList.get(i).setTextColor(context.getResources().getColor(R.color.dark_pink));
                                    continue;
                                }
                                field.setKey(fieldList.get(i).getKey());
                                value = new File(imagePath).getName();
                            }
                            field.setValue(value);
                        }
                        field.setType(fieldList.get(i).getType());
                        cardMap.add(field);
                    }
                }
            }
        }
        Log.e("afdd", "" + cardMap.size());
    }

    /**
     * Prepares the upload-photo step from card details the server returned. It reads the first
     * thumb field's required flag, clears any captured bitmap, loads the card photo and updates
     * photoOptional and the labels. It pushes upload-photo once and shows that step.
     */
    private void applyCardDetails(Card card) {
        currentTemplateName = card.getTemplateName();
        cardId = card.getCardId();
        for (FormField formField : card.getFields()) {
            if (!formField.getKey().equalsIgnoreCase("thumb")) {
                continue;
            }
            // A null required flag leaves photoRequired and profilePhotoUsed as they were.
            if (formField.isRequired() != null) {
                if (formField.isRequired()) {
                    photoRequired = true;
                } else {
                    photoRequired = false;
                }
                // A required thumb with no value and no saved profile photo needs a new photo. The
                // mandatory message shows, and the photo-chosen flags are reset.
                if (formField.isRequired() && AppUtils.isNullOrEmpty(formField.getValue()) && AppUtils.isNullOrEmpty(this.preferences.getString(this.context, "USER_PROFILE_PHOTO"))) {
                    profilePhotoUsed = true;
                    photoSelected = false;
                    newPhotoTaken = false;
                } else {
                    profilePhotoUsed = false;
                }
            }
            break;
        }
        this.capturedBitmap = null;
        this.profileImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.place_holder_profile_icon_gray_white_background));
        String photoUrl = photoUrlCurrent = extractDetailPhotoUrl(card);
        this.preferences.putString(this.context, "CARD_ENTER_YOUR_INFORMATION_PHOTO", photoUrl);
        keepPhotoState = true;
        loadPhoto(photoUrlCurrent, this.profileImage);
        populateFieldModels(card.getFields());
        cardNameLabel = card.getCardName().toUpperCase();
        cardTemplateName = card.getTemplateName();
        organizationName = card.getOrganizationName();
        if (!this.formStepStack.contains("upload-photo")) {
            this.formStepStack.add("upload-photo");
        }
        showUploadPhotoStep();
    }

    /**
     * Starts a PermissionRequester for the storage permissions and returns permissionRequested as
     * it stands after that call. The flag turns true only in the requester's onClose and is never
     * reset here, so once it is set every later call returns true.
     */
    private boolean requestStoragePermission() {
        new PermissionRequester(app.util.AppState.READ_STORAGE_PERMISSIONS, 7, this.context, true,
                getString(R.string.need_multiple_permissions),
                getString(R.string.here_needs_read_and_write_storage_permission), new ClickListener() {
            @Override
            public void onClose() {
                CardDetailFormFragment.this.permissionRequested = true;
            }
        });
        return this.permissionRequested;
    }

    /**
     * Does the same as applyCardDetails for a CardInfo. bindOrganizationFields runs it during
     * setup when AppState asks for a photo update. It neither stores the photo URL in preferences
     * nor shows the upload step; onCreateOptionsMenu shows that step when upload-photo is on top.
     */
    private void applyCardInfoFrom(CardInfo cardInfo) {
        currentTemplateName = cardInfo.getTemplateName();
        cardId = cardInfo.getCardId();
        for (FormField formField : cardInfo.getFields()) {
            if (!formField.getKey().equalsIgnoreCase("thumb")) {
                continue;
            }
            if (formField.isRequired() != null) {
                if (formField.isRequired()) {
                    photoRequired = true;
                } else {
                    photoRequired = false;
                }
                if (formField.isRequired() && AppUtils.isNullOrEmpty(formField.getValue()) && AppUtils.isNullOrEmpty(preferences.getString(this.context, "USER_PROFILE_PHOTO"))) {
                    profilePhotoUsed = true;
                    photoSelected = false;
                    newPhotoTaken = false;
                } else {
                    profilePhotoUsed = false;
                }
            }
            break;
        }
        this.capturedBitmap = null;
        this.profileImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.place_holder_profile_icon_gray_white_background));
        loadPhoto(photoUrlCurrent = extractCardPhotoUrl(cardInfo), this.profileImage);
        populateFieldModels(cardInfo.getFields());
        cardNameLabel = cardInfo.getCardName().toUpperCase();
        cardTemplateName = cardInfo.getTemplateName();
        organizationName = cardInfo.getOrganizationName();
        if (!this.formStepStack.contains("upload-photo")) {
            this.formStepStack.add("upload-photo");
        }
    }

    /**
     * Starts login or registration. It logs the attempt, keeps the arguments in the pending*
     * fields and asks PlayIntegrityApi for a token bound to token. Because isOtpFlow is false,
     * onResult then calls authenticateUser with the kept values. The fields are set before
     * requestIntegrityToken because onResult reads them.
     */
    private void startEmailVerification(Context context, String appName, String appVersion, String appType, String token, String authType, String deviceId, String deviceModel) {
        String eventName;
        if (authType.equalsIgnoreCase("register")) {
            this.isRegister = true;
            eventName = AnalyticsTracker.EVENT_REGISTRATION;
        } else {
            this.isRegister = false;
            eventName = AnalyticsTracker.EVENT_LOGIN;
        }
        AnalyticsTracker.logEvent(eventName, "status", "attempt");
        isOtpFlow = false;
        PlayIntegrityApi api = PlayIntegrityApi.INSTANCE;
        api.setRequestHash(token);
        pendingAppName = appName;
        pendingAppVersion = appVersion;
        pendingAppType = appType;
        pendingAuthToken = token;
        pendingAuthType = authType;
        pendingDeviceId = deviceId;
        pendingDeviceModel = deviceModel;
        api.requestIntegrityToken(this.requireContext(), this);
    }

    /**
     * Pops all back-stack entries, since a null name with POP_BACK_STACK_INCLUSIVE pops
     * everything. Returns true when done or when no fragments exist, and false when the call
     * throws, e.g. with no activity.
     */
    private boolean popAllBackStack() {
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getFragments().size() == 0) {
                return true;
            }
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * Passes the check-user auth token and the deep-link token as idToken, with "card-invite" as
     * the last argument.
     */
    private void autoRegisterUser(Context context, String packageName, String appVersion, String appType, String authToken, String idToken, String deviceId, String deviceModel) {
        userService.autoRegister(context, packageName, appVersion, appType, authToken, idToken, deviceId, "Android", deviceModel, "Android", this, this.preferences.getString(context, "DEFAULT_REGION"), "card-invite");
    }

    /**
     * Validates the authentication fields of the check-card-exists step into authFields, then asks
     * CardSaver for a token. onGetTokenResponseEvent continues the flow at startCardCheck. A tap
     * within one second of an accepted one is ignored.
     */
    private void submitCardCheck() {
        if (!isSubmitting) {
            new Handler().postDelayed(() -> resetSubmitFlag(), 1000L);
            isSubmitting = true;
            try {
                submitFields.clear();
                inputViews.clear();
                validateAndCollectFields(authFields, new ArrayList<>(), cardFieldModels, authAdapter);
            } catch (Exception e) {
                Logger.error(e);
                fieldError = true;
            }
            // Any error flag blocks the request and shows the error dialog; its onDone clears
            // every flag.
            if (!minLengthError && !requiredEmpty && !requiredLengthError && !fieldError && !lengthError && !numericError && !dateError && !onTermsChanged && !editableNumericError) {
                formatDateFields(submitFields);
                AppUtils.hideKeyboard(this.context);
                // formatDateFields may set dateFormatError. The dialog then replaces the request,
                // and its onDone clears that flag.
                if (dateFormatError) {
                    new AppDialogs(this.context, getResources().getString(R.string.oops_title),
                            getResources().getString(R.string.minimum_length_error),
                            this.context.getResources().getString(android.R.string.ok), new ActionCallback() {
                        @Override
                        public void onResult(int position, String pickerTag, String zipcode, Organization organization) {
                        }

                        @Override
                        public void onMessage(CharSequence text) {
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onDone() {
                            dateFormatError = false;
                        }
                    });
                } else {
                    saveCardRequest(this.context, "professionalid123", AppUtils.getAppVersion(this.context, false), this.context.getResources().getString(R.string.app_type), preferences.getString(this.context, "USER_TOKEN"), preferences.getString(this.context, "DEVICE_TOKEN"), getOrganizationParts(organization, cardName)[0], getOrganizationParts(organization, cardName)[1]);
                }
            } else {
                AppUtils.hideKeyboard(this.context);
                new AppDialogs(this.context, getResources().getString(R.string.oops_title),
                        getResources().getString(R.string.minimum_length_error),
                        this.context.getResources().getString(android.R.string.ok), new ActionCallback() {
                    @Override
                    public void onResult(int position, String pickerTag, String zipcode, Organization organization) {
                    }

                    @Override
                    public void onMessage(CharSequence text) {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onDone() {
                        minLengthError = false;
                        requiredEmpty = false;
                        requiredLengthError = false;
                        fieldError = false;
                        lengthError = false;
                        numericError = false;
                        dateError = false;
                        onTermsChanged = false;
                        editableNumericError = false;
                    }
                });
            }
        }
    }

    /**
     * Sends the detail fields after formatDateFields and removeExcludedFields. Adding calls
     * issueCard with photo flag true and the given step. Editing calls updateCard with false and
     * "update-card", whatever step was passed.
     */
    private void sendCardRequest(Context context, String appName, String appVersion, String appType, String source, String apiToken, String templateId, String userToken, String deviceToken, ArrayList<CardField> cardMap, String imagePath, String step) {
        if (!isCardInfoMode) {
            isUpdateRequest = false;
            this.cardService.issueCard(context, appName, appVersion, appType, source, apiToken, templateId, userToken, deviceToken, removeExcludedFields(formatDateFields(cardMap)), imagePath, true, cardId, step, "", this, this.preferences.getString(context, "DEFAULT_REGION"));
            AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_ADD_CARD, "status", "attempt");
        } else {
            isUpdateRequest = true;
            this.cardService.updateCard(context, appName, appVersion, appType, apiToken, cardId, templateId, userToken, deviceToken, removeExcludedFields(formatDateFields(cardMap)), imagePath, false, "update-card", this, this.preferences.getString(context, "DEFAULT_REGION"));
        }
    }

    /**
     * Returns the organization id and a template id. The template id comes from the last card
     * whose name matches, ignoring case, and stays null when none matches. organization must not
     * be null.
     */
    private String[] getOrganizationParts(Organization organization, String selectedCardName) {
        String[] partArray = new String[2];
        partArray[0] = organization.getId();
        for (int i = 0; i < organization.getCards().size(); i++) {
            if (((OrganizationItem) organization.getCards().get(i)).getCardName().equalsIgnoreCase(selectedCardName)) {
                partArray[1] = ((OrganizationItem) organization.getCards().get(i)).getTemplateId();
            }
        }
        return partArray;
    }

    /**
     * Runs on first creation, and again after a return marked by returningFromPicker. It builds
     * the services, reads the arguments, binds fields and adapters, loads the photo, shows the
     * not-editable dialog and handles a deep-link invitation. readArguments must run before
     * bindOrganizationFields, which reads organization and cardInfo.
     */
    @SuppressLint("WrongConstant")
    private void setupFragmentState() {
        initialized = true;
        setHasOptionsMenu(true);
        this.cardService = new CardSubmitter();
        this.cardSaver = new CardSaver();
        this.userService = new AuthPresenter();
        // readArguments stores CARD_ID with the preferences created in createContentView; the next
        // line replaces that instance.
        readArguments();
        this.preferences = new SecurePreferences();
        setupSignature(signatureManager);
        updateActionBarTitle();
        imagePath = getActivity().getFilesDir().getAbsolutePath() + "/Image.jpg";
        // The match key is cardName followed by selectedPosition. "Staff" and "2" give "Staff2",
        // which matches the card named Staff at index 2.
        bindOrganizationFields(organization, cardInfo, fieldModels, instituteNameView, userTempNameView, userOrgNameView, cardName + selectedPosition);
        // The list stays gone (8) until showDetailRecycler shows it 50 ms later.
        cardDetailList.setVisibility(8);
        Context applicationContext = this.context.getApplicationContext();
        cardDetailList.setLayoutManager(new LinearLayoutManager(applicationContext));
        confirmFieldList.setLayoutManager(new LinearLayoutManager(applicationContext));
        authFieldList.setLayoutManager(new LinearLayoutManager(applicationContext));
        if (cardInfo != null) {
            authAdapter = new FormFieldAdapter(this.context, cardInfo.isEditable(), cardFieldModels, false, false, "en", this.formStateViewModel);
            authFieldList.setAdapter(authAdapter);
            detailAdapter = new FormFieldAdapter(this.context, cardInfo.isEditable(), fieldModels, isCardInfoMode, isFieldValue, "en", this.formStateViewModel);
        } else {
            authAdapter = new FormFieldAdapter(this.context, Boolean.TRUE, cardFieldModels, false, false, "en", this.formStateViewModel);
            authFieldList.setAdapter(authAdapter);
            detailAdapter = new FormFieldAdapter(this.context, Boolean.TRUE, fieldModels, isCardInfoMode, isFieldValue, "en", this.formStateViewModel);
        }
        // The adapters restore input texts saved before leaving for help or learn-more.
        if (detailAdapter != null) {
            detailAdapter.setSavedTexts(this.detailPhotoValues);
        }
        if (authAdapter != null) {
            authAdapter.setSavedTexts(this.confirmPhotoValues);
        }
        this.cardDetailList.setAdapter(this.detailAdapter);
        this.cardDetailList.setNestedScrollingEnabled(false);
        // Posted so the scroll runs after layout, once the list's screen position is known.
        this.loadPhotoWithCallback.post(() -> scrollToFieldList());
        new Handler().postDelayed(() -> showDetailRecycler(), 50L);
        this.detailEditLabels = detailAdapter.getHeaderViews();
        if (AppUtils.isNullOrEmpty(this.preferences.getString(this.context, "USER_FIRST_NAME")) && AppUtils.isNullOrEmpty(this.preferences.getString(this.context, "USER_LAST_NAME"))) {
            AppUtils.isNullOrEmpty(this.preferences.getString(this.context, "USER_FULL_NAME"));
        } else {
            this.preferences.getString(this.context, "USER_FIRST_NAME");
            this.preferences.getString(this.context, "USER_LAST_NAME");
        }
        // Adding: with keepPhotoState, photoUrlCurrent loads, or the saved profile photo into both
        // views when that URL is empty. Without keepPhotoState a saved profile photo loads into
        // both views, and nothing loads when none is saved. Editing puts the update label on the
        // button and loads the card photo.
        if (organization != null) {
            if (keepPhotoState || this.preferences.getString(this.context, "USER_PROFILE_PHOTO").isEmpty()) {
                if (keepPhotoState) {
                    if (!AppUtils.isNullOrEmpty(photoUrlCurrent)) {
                        loadPhoto(photoUrlCurrent, this.profileImage);
                    } else {
                        loadPhoto(this.preferences.getString(this.context, "USER_PROFILE_PHOTO"), this.profileImage);
                        loadPhoto(this.preferences.getString(this.context, "USER_PROFILE_PHOTO"), this.loadPhotoIntoView);
                    }
                }
            } else {
                loadPhoto(this.preferences.getString(this.context, "USER_PROFILE_PHOTO"), this.profileImage);
                loadPhoto(this.preferences.getString(this.context, "USER_PROFILE_PHOTO"), this.loadPhotoIntoView);
            }
        } else {
            this.addCardButton.setText(this.context.getResources().getString(R.string.update_card_capital));
            AppUtils.setAccessibilityLabel(this.addCardButton, getString(R.string.update_card_capital) + " Button");
            refreshCardPhoto();
        }
        // A bitmap captured before the view was rebuilt replaces whatever was loaded.
        if (capturedBitmap != null) {
            profileImage.setImageBitmap(capturedBitmap);
        }
        // Non-editable card: the upload button is hidden and nextEnabled is set. After 500 ms the
        // next item shows but does nothing, and the dialog explains why.
        if (this.organization == null) {
            if (this.cardInfo != null && !this.cardInfo.isEditable() && !notEditableShown) {
                this.checkStoragePermission.setVisibility(8);
                this.nextEnabled = true;
                new Handler().postDelayed(() -> enableNextItem(), 500L);
                new AppDialogs(this.context, getResources().getString(R.string.edit_card),
                        getResources().getString(R.string.message_card_is_not_editable),
                        this.context.getResources().getString(android.R.string.ok), new ActionCallback() {
                    @Override
                    public void onResult(int position, String pickerTag, String zipcode, Organization organization) {
                    }

                    @Override
                    public void onMessage(CharSequence text) {
                    }

                    @Override
                    public void onCancel() {
                        AppState.getSharedInstance().getOpened();
                    }

                    @Override
                    public void onDone() {
                        notEditableShown = true;
                    }
                });
            }
        }
        // An empty SUCCESS_DASHBOARD means no sign-in has completed here, so the deep link
        // decides. ctid and iid without a token open WelcomeAddIdCard for request 26. An expired
        // token shows the invalid-link toast and returns to the welcome screen after 100 ms. A
        // present token goes to checkUser. With neither, WelcomeAddIdCard opens.
        invitation:
        {
            if (this.preferences.getString(this.context, "SUCCESS_DASHBOARD").isEmpty()) {
                sourceTag = "invitation";
                Bundle bundle;
                if (AppUtils.getDeepLinkParam(getActivity(), "token") == null && AppUtils.getDeepLinkParam(getActivity(), "ctid") != null
                        && AppUtils.getDeepLinkParam(getActivity(), "iid") != null) {
                    bundle = new Bundle();
                } else {
                    if (new JwtUtils().isTokenExpired(AppUtils.getDeepLinkParam(getActivity(), "token"))) {
                        AppUtils.showToast(getActivity().getResources().getString(R.string.invalid_link), getActivity(), true);
                        new Handler().postDelayed(() -> openWelcomeClearTop(), 100L);
                        break invitation;
                    }
                    String token = AppUtils.getDeepLinkParam(this.context, "token");
                    if (token != null) {
                        this.userService.checkUser(getActivity(), "professionalid123", AppUtils.getAppVersion(getActivity(), false),
                                getActivity().getResources().getString(R.string.app_type), token,
                                "token", new DeviceIdProvider().getDeviceId(getActivity()), this,
                                this.preferences.getString(applicationContext, "DEFAULT_REGION"));
                        break invitation;
                    }
                    bundle = new Bundle();
                }
                bundle.putInt("REQUEST_CODE", 26);
                AppUtils.launchForResult(getActivity(), WelcomeAddIdCard.class, bundle, true, 26, "");
                AppState.getSharedInstance().setFromInvitation(true);
                AppState.getSharedInstance().setWelcomeShown(true);
            } else if (isFieldValue) {
                sourceTag = "invitation";
            }
        }
        // Chromebooks skip the keyboard listener and keep a fixed 50 dp bottom margin.
        if (!AppUtils.getDeviceModel().contains("Chromebook")) {
            listenKeyboardLayout();
        }
        if (AppUtils.getDeviceModel().contains("Chromebook")) {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.setMargins(0, 0, 0, Math.round(AppUtils.dpToPx(50, requireContext())));
            loadPhotoWithCallback.setLayoutParams(layoutParams);
        }
    }

    /**
     * Copies the arguments into fields and shows the under-review dialog for the card. API_TOKEN
     * is taken only when no token is already held.
     */
    private void readArguments() {
        if (getArguments() != null) {
            this.cardName = getArguments().getString("CARD_NAME");
            this.selectedPosition = getArguments().getString("SELECT_DATA_POSITION");
            this.organization = (Organization) getArguments().getParcelable("ORGANIZATION_MODEL");
            this.cardInfo = (CardInfo) getArguments().getParcelable("CARD_INFO_CARD");
            // The card the server answered for "initialize" comes as CARD (showFullCardFragment):
            // the form takes its details as the card's info.
            Card card = getArguments().getParcelable("CARD");
            if (this.cardInfo == null && card != null) {
                // This needs Card.toString() to give JSON that Gson can map onto CardInfo.
                this.cardInfo = new com.google.gson.Gson().fromJson(card.toString(), CardInfo.class);
            }
            if (this.cardInfo != null && getActivity() != null) {
                this.preferences.putString(this.context, "CARD_ID", cardInfo.getCardId());
            }
            showUnderReviewDialog(this.cardInfo);
            if (getArguments() != null) {
                if (this.apiToken == null || this.apiToken.equalsIgnoreCase("")) {
                    this.apiToken = getArguments().getString("API_TOKEN");
                }
            }
            if (getArguments() != null) {
                this.isFieldValue = getArguments().getBoolean("IS_FIELD_VALUE");
            }
        }
    }

    /**
     * Binds the chosen card to the header views and fills formList. For an organization it sets
     * the template id, step type and first step. For a CardInfo it switches to edit mode and
     * copies the card's fields. It returns formList.
     */
    private ArrayList<FormField> bindOrganizationFields(Organization organization2, CardInfo cardInfo, ArrayList<FormField> formList, TextView templateNameView, TextView cardNameView, TextView organizationNameView, String cardKey) {
        if (organization != null) {
            this.isCardInfoMode = false;
            // Every card is checked, so a later match overwrites the values set by an earlier one.
            for (int i = 0; i < organization2.getCards().size(); i++) {
                if (((OrganizationItem) organization2.getCards().get(i)).getCardName() != null
                        && String.valueOf(((OrganizationItem) organization2.getCards().get(i)).getCardName() + i).equals(cardKey)) {
                    templateId = ((OrganizationItem) organization2.getCards().get(i)).getTemplateId();
                    currentTemplateName = ((OrganizationItem) organization2.getCards().get(i)).getTemplateName();
                    templateNameView.setText(((OrganizationItem) organization2.getCards().get(i)).getTemplateName());
                    cardNameView.setText(((OrganizationItem) organization2.getCards().get(i)).getCardName().toUpperCase());
                    userNameView.setText(((OrganizationItem) organization2.getCards().get(i)).getTemplateName());
                    organizationNameView.setText(organization2.getName());
                    populateFieldModels(((OrganizationItem) organization2.getCards().get(i)).getFields());
                    // Cards with authentication fields start at check-card-exists with step type
                    // 4. Other cards start at update-card with type 3, and copy their fields into
                    // formList only while no step has been pushed.
                    if (((OrganizationItem) organization2.getCards().get(i)).getAuthenticationFields() != null) {
                        this.formStepType = 4;
                        if (!this.formStepStack.contains("check-card-exists")) {
                            this.formStepStack.add("check-card-exists");
                        }
                        cardFieldModels.clear();
                        cardFieldModels.addAll(((OrganizationItem) organization2.getCards().get(i)).getAuthenticationFields());
                        isInstitutionIssued = true;
                    } else {
                        this.formStepType = 3;
                        if (formStepStack.size() == 0) {
                            formList.addAll(((OrganizationItem) organization2.getCards().get(i)).getFields());
                        }
                        if (!this.formStepStack.contains("update-card")) {
                            this.formStepStack.add("update-card");
                        }
                    }
                    if (((OrganizationItem) organization2.getCards().get(i)).getIssuanceType().equalsIgnoreCase("institution-issued")) {
                        isInstitutionIssued = true;
                    }
                }
            }
        } else if (cardInfo != null) {
            // Edit mode: a pending photo update prepares the upload-photo step; otherwise
            // update-card is pushed unless update-card or upload-photo is already there.
            this.isCardInfoMode = true;
            if (AppState.getSharedInstance().isPhotoUpdate()) {
                applyCardInfoFrom(this.cardInfo);
            } else if (!this.formStepStack.contains("update-card") && !this.formStepStack.contains("upload-photo")) {
                this.formStepStack.add("update-card");
            }
            templateNameView.setText(cardInfo.getTemplateName());
            cardNameView.setText(cardInfo.getCardName().toUpperCase());
            userNameView.setText(cardInfo.getTemplateName());
            organizationNameView.setText(cardInfo.getOrganizationName());
            formList.clear();
            templateId = cardInfo.getTemplateId();
            currentTemplateName = cardInfo.getTemplateName();
            cardId = cardInfo.getCardId();
            populateFieldModels(cardInfo.getFields());
            formList.addAll(cardInfo.getFields());
            if (cardInfo.getIssuanceType().equalsIgnoreCase("institution-issued")) {
                isInstitutionIssued = true;
            }
        }
        // Every form needs a photo field, add a placeholder when the template has none
        if (!AppUtils.toJson(formList).toString().contains("thumb") && formList.size() > 0) {
            FormField picture = new FormField("picture", "", "", "thumb", "", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 0, "");
            picture.setType("picture");
            picture.setLabel("");
            picture.setHint("");
            picture.setKey("thumb");
            picture.setValue("");
            picture.setVisible(Boolean.FALSE);
            picture.setRequired(Boolean.FALSE);
            picture.setFromProfile(null);
            formList.add(picture);
        }
        return formList;
    }

    /**
     * Asks before deleting; the deletion starts in onCancel. deletePending is set first, then
     * cardOperations requests an email code for the card with this fragment as both callbacks.
     * onResult unlinks the card when showMessage has set isOtpFlow.
     */
    private void confirmDeleteCardDialog() {
        new AppDialogs(getActivity(), getResources().getString(R.string.delete_card),
                getResources().getString(R.string.are_you_sure_you_want_to_delete_),
                getResources().getString(R.string.yes_continue),
                getResources().getString(R.string.no_cancel), new ActionCallback() {
            @Override
            public void onResult(int position, String pickerTag, String zipcode, Organization organization) {
            }

            @Override
            public void onMessage(CharSequence text) {
            }

            @Override
            public void onCancel() {
                CardDetailFormFragment.this.deletePending = true;
                FragmentActivity activity = CardDetailFormFragment.this.getActivity();
                CardDetailFormFragment.this.cardOperations.requestEmailCode(activity, CardDetailFormFragment.this.preferences, CardDetailFormFragment.this.userService, "professionalid123",
                        AppUtils.getAppVersion(CardDetailFormFragment.this.getActivity(), false),
                        CardDetailFormFragment.this.getResources().getString(R.string.app_type),
                        CardDetailFormFragment.this.preferences.getString(CardDetailFormFragment.this.getActivity(), "EMAIL_ID"),
                        new DeviceIdProvider().getDeviceId(CardDetailFormFragment.this.getActivity()),
                        CardDetailFormFragment.this.cardInfo.getCardId(), CardDetailFormFragment.this.coordinatorLayout,
                        CardDetailFormFragment.this, CardDetailFormFragment.this);
            }

            @Override
            public void onDone() {
            }
        });
    }

    /**
     * Taps are debounced: isSubmitting blocks new submissions for 1 s and is cleared by the
     * delayed resetBusyFlag, not by a server reply. An exception while validating is logged and
     * sets fieldError, so the error dialog shows and nothing is sent.
     */
    private void submitForm() {
        if (!isSubmitting) {
            new Handler().postDelayed(() -> resetBusyFlag(), 1000L);
            isSubmitting = true;
            try {
                submitFields.clear();
                inputViews.clear();
                // Validates the detail fields into submitFields. Flags set by validation block the
                // request below.
                validateAndCollectFields(submitFields, new ArrayList<>(), fieldModels, detailAdapter);
            } catch (Exception e) {
                Logger.error(e);
                fieldError = true;
            }
            if (!minLengthError && !requiredEmpty && !requiredLengthError && !fieldError && !lengthError && !numericError && !dateError && !onTermsChanged && !editableNumericError) {
                formatDateFields(submitFields);
                AppUtils.hideKeyboard(this.context);
                if (dateFormatError) {
                    new AppDialogs(this.context, getResources().getString(R.string.oops_title),
                            getResources().getString(R.string.minimum_length_error),
                            this.context.getResources().getString(android.R.string.ok), new ActionCallback() {
                        @Override
                        public void onResult(int position, String pickerTag, String zipcode, Organization organization) {
                        }

                        @Override
                        public void onMessage(CharSequence text) {
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onDone() {
                            dateFormatError = false;
                        }
                    });
                } else {
                    // All checks passed. submitAgreement chooses between a token request, the card
                    // check and a direct send.
                    submitAgreement();
                }
            } else {
                AppUtils.hideKeyboard(this.context);
                new AppDialogs(this.context, getResources().getString(R.string.oops_title),
                        getResources().getString(R.string.minimum_length_error),
                        this.context.getResources().getString(android.R.string.ok), new ActionCallback() {
                    @Override
                    public void onResult(int position, String pickerTag, String zipcode, Organization organization) {
                    }

                    @Override
                    public void onMessage(CharSequence text) {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onDone() {
                        minLengthError = false;
                        requiredEmpty = false;
                        requiredLengthError = false;
                        fieldError = false;
                        lengthError = false;
                        numericError = false;
                        dateError = false;
                        onTermsChanged = false;
                        editableNumericError = false;
                    }
                });
            }
        }
    }

    /**
     * Formats date and "date and time" values in fields in place. It reads format and editability
     * from fieldModels, and text from the current step's inputs, at the same index. It stops at
     * the first invalid date with dateFormatError set, returning the list as it then stands.
     */
    private ArrayList<CardField> formatDateFields(ArrayList<CardField> fields) {
        inputViews.clear();
        FormFieldAdapter adapter;
        // update-card uses detailAdapter and any other step uses authAdapter. The stack must not
        // be empty here.
        if (this.formStepStack.peek().equals("update-card")) {
            adapter = this.detailAdapter;
        } else {
            adapter = this.authAdapter;
        }
        inputViews.addAll(adapter.getInputs());
        for (int i = 0; i < fields.size(); i++) {
            if (!AppUtils.isNullOrEmpty(fields.get(i).getType())
                    && (fields.get(i).getType().equalsIgnoreCase("date and time") || fields.get(i).getType().equalsIgnoreCase("date"))) {
                String value = fields.get(i).getValue();
                String formatted = "";
                CardField target;
                // A value that is null, empty or the text "null" is not parsed.
                if (value != null && !fields.get(i).getValue().isEmpty() && !fields.get(i).getValue().equals("null")) {
                    // A non-editable field with an empty input is skipped unchanged.
                    if (!fieldModels.get(i).isEditable() && inputViews.get(i).getText().toString().trim().equalsIgnoreCase("")) {
                        dateFormatError = false;
                        continue;
                    }
                    if (!new DateUtils().isValidDate(fields.get(i).getValue().trim(), fieldModels.get(i).getFormat())) {
                        dateFormatError = true;
                        return fields;
                    }
                    dateFormatError = false;
                    if (fieldModels.get(i).getSourceKey() != null && fieldModels.get(i).getSourceKey().equalsIgnoreCase("dob")) {
                        target = fields.get(i);
                    } else {
                        target = fields.get(i);
                    }
                    formatted = new DateUtils().format(new DateUtils().parse(fields.get(i).getValue(), fieldModels.get(i).getFormat()), fieldModels.get(i).getFormat());
                } else {
                    // An empty string or "null" is left as it is; only a null value becomes "".
                    if (fields.get(i).getValue() != null) {
                        continue;
                    }
                    dateFormatError = false;
                    target = fields.get(i);
                }
                target.setValue(formatted);
            }
        }
        return fields;
    }

    /**
     * Shows step three with only the save item visible. It builds confirmAdapter over
     * confirmFields, whose cast throws ClassCastException for a List that is not an ArrayList. The
     * confirm photo is loaded through a post on its view.
     */
    private void showConfirmStep() {
        stepOneLayout.setVisibility(8);
        this.stepTwoLayout.setVisibility(8);
        this.updatePhotoLayout.setVisibility(8);
        this.stepThreeLayout.setVisibility(0);
        this.optionsMenu.findItem(R.id.agree_menu_item).setVisible(false);
        this.optionsMenu.findItem(R.id.save_menu_item).setVisible(true);
        this.optionsMenu.findItem(R.id.next_menu_item).setVisible(false);
        List<FormField> fields = confirmFields;
        if (fields != null) {
            if (cardInfo != null) {
                confirmAdapter = new FormFieldAdapter(this.context, cardInfo.isEditable(), (ArrayList<FormField>) confirmFields, false, false, "en", formStateViewModel);
            } else {
                confirmAdapter = new FormFieldAdapter(this.context, Boolean.TRUE, (ArrayList<FormField>) fields, false, false, "en", formStateViewModel);
            }
            confirmFieldList.setAdapter(confirmAdapter);
        }
        if (confirmPhotoUrl != null && !confirmPhotoUrl.equals("")) {
            confirmPhotoLayout.setVisibility(0);
            confirmProfileImage.post(() -> updateCardPhotoView());
        }
        if (cardTemplateName != null && !cardTemplateName.equals("")) {
            confirmDeleteCard.setText(cardTemplateName);
        }
        if (cardNameLabel != null && !cardNameLabel.equals("")) {
            templateNameView2.setText(cardNameLabel);
        }
    }

    /**
     * Strips fields in place and returns the same list. Editing without a new photo removes logo
     * entries, and removes thumb only when the photo is required and from the profile. Editing
     * with a new photo removes the first logo. Adding with photoOptional removes logo entries and
     * the first thumb; without it nothing changes. Each path stops at that thumb or logo, so later
     * entries stay.
     */
    private ArrayList<CardField> removeExcludedFields(ArrayList<CardField> fields) {
        for (int i = 0; i < fields.size(); i++) {
            if (isCardInfoMode) {
                if (!newPhotoTaken) {
                    if (fields.get(i).getKey().equalsIgnoreCase("logo")) {
                        fields.remove(i);
                        // i-- keeps the loop on the element that moved into slot i.
                        i--;
                        continue;
                    }
                    if (!fields.get(i).getKey().equalsIgnoreCase("thumb")) {
                        continue;
                    }
                    if (!photoRequired || !useProfilePhoto) {
                        return fields;
                    }
                } else if (!fields.get(i).getKey().equalsIgnoreCase("logo")) {
                    continue;
                }
            } else {
                if (!photoOptional) {
                    continue;
                }
                if (fields.get(i).getKey().equalsIgnoreCase("logo")) {
                    fields.remove(i);
                    i--;
                    continue;
                }
                if (!fields.get(i).getKey().equalsIgnoreCase("thumb")) {
                    continue;
                }
            }
            fields.remove(i);
            return fields;
        }
        return fields;
    }

    /**
     * Step two (detail form) with only the next item visible.
     */
    private void showCardStep() {
        stepOneLayout.setVisibility(8);
        this.stepTwoLayout.setVisibility(0);
        this.stepThreeLayout.setVisibility(8);
        this.updatePhotoLayout.setVisibility(8);
        this.optionsMenu.findItem(R.id.agree_menu_item).setVisible(false);
        this.optionsMenu.findItem(R.id.save_menu_item).setVisible(false);
        this.optionsMenu.findItem(R.id.next_menu_item).setVisible(true);
    }

    /**
     * Saves the scroll position and all input texts, and sets the return flags so setup runs
     * again. It then opens GetHelpFragment with the contacts of the selected organization card, or
     * of the CardInfo when there is no organization.
     */
    private void onHelpClicked() {
        AppUtils.hideKeyboard(this.context);
        this.returningFromPicker = true;
        this.keepPhotoState = true;
        this.scrollOffset = this.loadPhotoWithCallback.getScrollY();
        if (detailAdapter != null && detailAdapter.getInputs() != null) {
            ArrayList<EditText> inputList = this.detailAdapter.getInputs();
            for (int i = 0; i < inputList.size(); i++) {
                // SparseArray.append falls back to put when a key is not above the largest, so
                // saving again replaces the earlier text for that position.
                this.detailPhotoValues.append(i, inputList.get(i).getText().toString());
            }
        }
        if (authAdapter != null && authAdapter.getInputs() != null) {
            ArrayList<EditText> inputList = this.authAdapter.getInputs();
            for (int i = 0; i < inputList.size(); i++) {
                this.confirmPhotoValues.append(i, inputList.get(i).getText().toString());
            }
        }
        if (organization != null) {
            AppUtils.showContactFragment(new GetHelpFragment(), getActivity(), new Bundle(), ((OrganizationItem) organization.getCards().get(Integer.parseInt(selectedPosition))).getContactInfo(), organization.getName(), "",
                    GetHelpFragment.heading, ((OrganizationItem) organization.getCards().get(Integer.parseInt(selectedPosition))).getContacts());
        } else {
            AppUtils.showContactFragment(new GetHelpFragment(), getActivity(), new Bundle(), this.cardInfo.getContactInfo(), this.cardInfo.getOrganizationName(), this.cardInfo.getContactExtra(), GetHelpFragment.heading, this.cardInfo.getContactDetails());
        }
    }

    /**
     * Shows the detail form for fields returned by check-card-exists. It pushes update-card,
     * replaces fieldModels and builds a new detailAdapter without saved texts.
     */
    private void showFieldList(List<FormField> formList) {
        this.formStepStack.add("update-card");
        stepOneLayout.setVisibility(8);
        this.stepTwoLayout.setVisibility(0);
        this.updatePhotoLayout.setVisibility(8);
        this.stepThreeLayout.setVisibility(8);
        this.optionsMenu.findItem(R.id.agree_menu_item).setVisible(false);
        this.optionsMenu.findItem(R.id.save_menu_item).setVisible(false);
        this.optionsMenu.findItem(R.id.next_menu_item).setVisible(true);
        fieldModels.clear();
        fieldModels.addAll(formList);
        if (cardInfo != null) {
            detailAdapter = new FormFieldAdapter(this.context, cardInfo.isEditable(), fieldModels, false, false, "en", this.formStateViewModel);
        } else {
            detailAdapter = new FormFieldAdapter(this.context, Boolean.TRUE, fieldModels, false, false, "en", this.formStateViewModel);
        }
        cardDetailList.setAdapter(detailAdapter);
    }

    /**
     * A single LayoutParams object is shared by every later layout callback.
     */
    private void listenKeyboardLayout() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        cardTitleContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> onKeyboardLayout(layoutParams));
    }

    /**
     * Accepts the edited photo. It saves the preview view as a bitmap and shows the file at
     * imagePath in profileImage. It then marks the photo as chosen, changed and new, and no longer
     * optional; these flags change the photo flag and what removeExcludedFields drops.
     */
    private void onAcceptClicked() {
        setHasOptionsMenu(true);
        this.optionsMenu.findItem(R.id.next_menu_item).setVisible(true);
        MenuItem item = this.nextMenuItem;
        if (item != null && this.issuedLabelVisible) {
            item.setVisible(true);
        }
        updateActionBarTitle();
        persistPhotoView(this.takeProfileImage);
        this.profileImage.setImageBitmap(BitmapFactory.decodeFile(new File(this.imagePath).getAbsolutePath()));
        photoSelected = true;
        photoChanged = true;
        newPhotoTaken = true;
        photoOptional = false;
        this.topLayout.setVisibility(0);
        this.bottomBar.setVisibility(8);
        this.layoutUpdate.setVisibility(8);
    }

    /**
     * Saves scroll and input texts like onHelpClicked, then opens InfoWebViewFragment for the
     * selected card's issuance type, or the CardInfo's when there is no organization.
     */
    private void openIssuanceTypeScreen() {
        AppUtils.hideKeyboard(this.context);
        this.returningFromPicker = true;
        this.keepPhotoState = true;
        this.scrollOffset = this.loadPhotoWithCallback.getScrollY();
        if (detailAdapter != null && detailAdapter.getInputs() != null) {
            ArrayList<EditText> fieldList = detailAdapter.getInputs();
            for (int i = 0; i < fieldList.size(); i++) {
                detailPhotoValues.append(i, fieldList.get(i).getText().toString());
            }
        }
        if (authAdapter != null && authAdapter.getInputs() != null) {
            ArrayList<EditText> valueList = authAdapter.getInputs();
            for (int i = 0; i < valueList.size(); i++) {
                confirmPhotoValues.append(i, valueList.get(i).getText().toString());
            }
        }
        if (organization != null) {
            AppUtils.openFragment(new InfoWebViewFragment(), getActivity(), InfoWebViewFragment.LOG_TAG, learnMoreArgs(), "CARD_ISSUANCE_TYPE",
                    ((OrganizationItem) organization.getCards().get(Integer.valueOf(selectedPosition))).getIssuanceType());
        } else {
            AppUtils.openFragment(new InfoWebViewFragment(), getActivity(), InfoWebViewFragment.LOG_TAG, learnMoreArgs(), "CARD_ISSUANCE_TYPE", this.cardInfo.getIssuanceType());
        }
    }

    /**
     * The learn-more page opens in InfoWebViewFragment, which loads LEARN_MORE under the learn
     * more title.
     */
    private Bundle learnMoreArgs() {
        Bundle bundle = new Bundle();
        bundle.putString("INFO_KEY", getString(R.string.learn_more));
        bundle.putString("LEARN_MORE", urls.getLearnMoreUrl());
        return bundle;
    }

    /**
     * Shows the camera result from AppState in the preview, with the rotate, cancel and accept
     * bar. The bitmap is also kept in capturedBitmap for loadPhoto and setup. Failures are logged.
     */
    private void onPhotoCaptured() {
        try {
            Bitmap bitmap = capturedBitmap = AppState.getSharedInstance().getPhoto();
            takeProfileImage.setImageBitmap(bitmap);
            this.topLayout.setVisibility(8);
            this.bottomBar.setVisibility(8);
            this.layoutUpdate.setVisibility(0);
            setToolbarTitle(this.context.getResources().getString(R.string.update_photo));
            setHasOptionsMenu(true);
            MenuItem item = this.nextMenuItem;
            if (item != null) {
                item.setVisible(false);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Finds the first picture field keyed thumb. photoOptional is set when that field is hidden,
     * or visible but not required; a required visible thumb leaves the flag as it was.
     */
    private void populateFieldModels(ArrayList<FormField> fieldList) {
        int i = 0;
        while (i < fieldList.size()) {
            if (!fieldList.get(i).getType().equalsIgnoreCase("picture") || !fieldList.get(i).getKey().equalsIgnoreCase("thumb")) {
                i++;
                continue;
            }
            if (!fieldList.get(i).isVisible()) {
                photoOptional = true;
            }
            if (fieldList.get(i).isVisible() && !fieldList.get(i).isRequired()) {
                photoOptional = true;
            }
            break;
        }
    }

    /**
     * Reopens the source used last: the gallery (request 1) after a library pick, otherwise the
     * camera overlay (request 2).
     */
    private void openCamera() {
        if (pickedFromLibrary) {
            AppUtils.openGallery(this.context, 1);
        } else {
            AppUtils.openCameraForResult(getActivity(), CameraOverlayActivity.class, 2, true);
        }
    }

    /**
     * Returns the value of the first picture field keyed thumb, or "" when card is null or has no
     * such field. It sets useProfilePhoto when that field is marked fromProfile, and never clears
     * it.
     */
    private String extractDetailPhotoUrl(Card card) {
        if (card != null) {
            for (int i = 0; i < card.getFields().size(); i++) {
                if (!AppUtils.isNullOrEmpty(card.getFields().get(i).getType()) && card.getFields().get(i).getType().equalsIgnoreCase("picture")
                        && card.getFields().get(i).getKey().equalsIgnoreCase("thumb")) {
                    String profilePic = card.getFields().get(i).getValue();
                    if (card.getFields().get(i).isFromProfile() != null && card.getFields().get(i).isFromProfile()) {
                        useProfilePhoto = true;
                    }
                    return profilePic;
                }
            }
        }
        return "";
    }

    /**
     * Reads the cropped image for uri through MediaStore. On failure it only logs, and the preview
     * stays as it was.
     */
    private void onPhotoPicked(Uri uri) {
        try {
            Bitmap bitmap = capturedBitmap = MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), uri);
            takeProfileImage.setImageBitmap(bitmap);
            this.topLayout.setVisibility(8);
            this.bottomBar.setVisibility(8);
            this.layoutUpdate.setVisibility(0);
            setToolbarTitle(this.context.getResources().getString(R.string.update_photo));
            setHasOptionsMenu(true);
            MenuItem item = this.nextMenuItem;
            if (item != null) {
                item.setVisible(false);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Works like extractDetailPhotoUrl on a CardInfo.
     */
    private String extractCardPhotoUrl(CardInfo cardInfo) {
        if (cardInfo != null) {
            for (int i = 0; i < cardInfo.getFields().size(); i++) {
                if (!AppUtils.isNullOrEmpty(cardInfo.getFields().get(i).getType()) && cardInfo.getFields().get(i).getType().equalsIgnoreCase("picture")
                        && cardInfo.getFields().get(i).getKey().equalsIgnoreCase("thumb")) {
                    String profilePic = cardInfo.getFields().get(i).getValue();
                    if (cardInfo.getFields().get(i).isFromProfile() != null && cardInfo.getFields().get(i).isFromProfile()) {
                        useProfilePhoto = true;
                    }
                    return profilePic;
                }
            }
        }
        return "";
    }

    /**
     * Turns the preview by 90 degrees per tap and saves the turned view. Two left taps from 0 give
     * -180.
     */
    private void rotatePhoto(boolean toLeft) {
        ImageView image = this.takeProfileImage;
        float rotation;
        if (toLeft) {
            rotation = image.getRotation() - 90.0F;
        } else {
            rotation = image.getRotation() + 90.0F;
        }
        image.setRotation(rotation);
        persistPhotoView(this.takeProfileImage);
    }

    /**
     * Asks CardSaver for an API token for the organization and template. onGetTokenResponseEvent
     * continues the flow.
     */
    private void saveCardRequest(Context context, String appName, String appVersion, String appType, String userToken, String deviceToken, String organizationId, String templateId) {
        cardSaver.requestToken(context, appName, appVersion, appType, userToken, deviceToken, organizationId, templateId, this, this.preferences.getString(context, "DEFAULT_REGION"));
    }

    /**
     * Shows the photo state. A captured bitmap is used unless the step is create-card or
     * update-card. Without one, a non-empty photoUrl loads into both image views and updates the
     * snapshots. An empty URL falls back to the saved profile photo when the photo is not
     * optional. With nothing to show, the photo form is hidden.
     */
    private void loadPhoto(String photoUrl, ImageView mainImage) {
        Stack<String> stack = formStepStack;
        // On create-card or update-card the captured bitmap is dropped and the URL path below
        // runs.
        if (stack != null && stack.size() > 0
                && (formStepStack.peek().equalsIgnoreCase("create-card") || formStepStack.peek().equalsIgnoreCase("update-card"))) {
            this.capturedBitmap = null;
        }
        Bitmap bitmap = this.capturedBitmap;
        // With a bitmap, profileImage keeps it while the URL or profile photo still loads into
        // loadPhotoIntoView.
        if (bitmap != null) {
            profileImage.setImageBitmap(bitmap);
            if (!AppUtils.isNullOrEmpty(photoUrl)) {
                // Posted to the view, so the size the load reads is taken when the queued task
                // runs.
                loadPhotoIntoView.post(() -> loadCardPhotoDirect(photoUrl));
                photoFormLayout.setVisibility(0);
                return;
            }
            if (!AppUtils.isNullOrEmpty(this.preferences.getString(this.context, "USER_PROFILE_PHOTO")) && !photoOptional) {
                photoFormLayout.setVisibility(0);
                loadPhotoIntoView.post(() -> loadUserPhotoPlaceholder());
                return;
            }
        } else {
            if (!AppUtils.isNullOrEmpty(photoUrl)) {
                photoFormLayout.setVisibility(0);
                // An optional photo equal to the saved profile photo is not loaded again.
                if (photoOptional) {
                    if (!photoUrl.equalsIgnoreCase(this.preferences.getString(this.context, "USER_PROFILE_PHOTO"))) {
                        mainImage.post(() -> loadPhotoWithListener(photoUrl, mainImage));
                        loadPhotoIntoView.post(() -> loadCardPhotoPlaceholderUrl(photoUrl));
                    }
                } else {
                    // Not optional: the form is hidden and shown again 200 ms later while the
                    // loads are posted.
                    photoFormLayout.setVisibility(8);
                    new Handler().postDelayed(() -> showPhotoFormLayout(), 200L);
                    mainImage.post(() -> loadPhotoIntoImageView(photoUrl, mainImage));
                    loadPhotoIntoView.post(() -> loadCardPhotoUrl(photoUrl));
                }
                this.preferences.putString(this.context, "CARD_PHOTO", photoUrl);
                // These snapshots decide the photo flag in submitCardForm.
                profilePhotoSnapshot = this.preferences.getString(this.context, "USER_PROFILE_PHOTO");
                cardPhotoSnapshot = photoUrl;
                photoSelected = true;
                cardPhotoLoaded = true;
                return;
            }
            photoFormLayout.setVisibility(0);
            cardPhotoLoaded = false;
            // No card photo: when the photo is not optional and a profile photo is saved, that
            // photo shows and useProfilePhoto is cleared.
            if (!AppUtils.isNullOrEmpty(this.preferences.getString(this.context, "USER_PROFILE_PHOTO")) && !photoOptional) {
                mainImage.post(() -> loadUserPhotoInto(mainImage));
                profileImage.post(() -> resetMainPhotoView());
                loadPhotoIntoView.post(() -> loadProfilePhotoPlaceholder());
                useProfilePhoto = false;
                return;
            }
        }
        photoFormLayout.setVisibility(8);
    }

    /**
     * Drops the edited preview and its rotation (360 degrees looks the same as 0), then returns to
     * the form with the save item visible.
     */
    private void cancelPhotoEdit() {
        this.takeProfileImage.setImageBitmap(null);
        this.takeProfileImage.setRotation(360.0F);
        this.topLayout.setVisibility(0);
        this.bottomBar.setVisibility(8);
        this.layoutUpdate.setVisibility(8);
        setHasOptionsMenu(true);
        this.optionsMenu.findItem(R.id.save_menu_item).setVisible(true);
        MenuItem item = this.nextMenuItem;
        if (item != null && this.issuedLabelVisible) {
            item.setVisible(true);
        }
        updateActionBarTitle();
    }

    /**
     * Wires the form's buttons to onClick and sets up the terms link. When adding a card, the
     * delete icon is hidden (4 is INVISIBLE).
     */
    private void setClickListeners() {
        this.changeText.setOnClickListener(this);
        this.rotateLeftLayout.setOnClickListener(this);
        this.rotateRightLayout.setOnClickListener(this);
        this.cancelText.setOnClickListener(this);
        this.layoutUpdate.setOnClickListener(this);
        this.addCardButton.setOnClickListener(this);
        this.checkStoragePermission.setOnClickListener(this);
        this.addSignatureLayout.setOnClickListener(this);
        this.signatureImageLayout.setOnClickListener(this);
        this.agreeButtonLayout.setOnClickListener(this);
        this.helpIcon.setOnClickListener(this);
        this.acceptText.setOnClickListener(this);
        setupTermsText();
        this.deleteIcon.setOnClickListener(this);
        if (this.organization != null) {
            this.deleteIcon.setVisibility(4);
        }
        this.learnMoreText.setOnClickListener(this);
    }

    /**
     * Runs on every global layout of the form and compares the visible frame's bottom with the
     * root height. A height of 2000 and a bottom of 1200 leave 800 covered; that is above the 300
     * threshold, so the keyboard counts as shown.
     */
    private void onKeyboardLayout(LinearLayout.LayoutParams layoutParams) {
        Rect r = new Rect();
        cardTitleContainer.getWindowVisibleDisplayFrame(r);
        int screenHeight = cardTitleContainer.getRootView().getHeight();
        // More than 15% of the screen covered means the keyboard is showing
        boolean shown = screenHeight - r.bottom > screenHeight * 0.15;
        // Changing the layout starts another layout pass: the form is adjusted only when the
        // keyboard comes or goes, not on every pass.
        if (keyboardShown != null && keyboardShown == shown) {
            return;
        }
        keyboardShown = shown;
        // Keyboard up: no bottom margin and the bottom bar hidden. Keyboard down: a 50 dp margin,
        // and the issuance label refreshed when the terms page is gone. Errors on the way down are
        // dropped.
        if (shown) {
            layoutParams.setMargins(0, 0, 0, 0);
            loadPhotoWithCallback.setLayoutParams(layoutParams);
            bottomBar.setVisibility(8);
        } else {
            try {
                layoutParams.setMargins(0, 0, 0, Math.round(AppUtils.dpToPx(50, requireContext())));
                this.loadPhotoWithCallback.setLayoutParams(layoutParams);
                if (termsLayout.getVisibility() == 8) {
                    updateIssuedTypeLabel(bottomBar);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Draws the view into a bitmap and saves it through AppUtils.saveBitmap.
     */
    private void persistPhotoView(ImageView image) {
        AppUtils.saveBitmap(getActivity(), AppUtils.getBitmapFromView(image));
    }

    private void finishActivity() {
        getActivity().finish();
    }

    /**
     * Restores the saved scroll 50 ms after the view is created.
     */
    private void delayedInit() {
        new Handler().postDelayed(() -> restoreScrollPosition(), 50L);
    }

    /**
     * Runs 1 s after a card error on confirm-update. It marks save as requested, so the terms page
     * is skipped, and returns to the form.
     */
    private void showFormStep() {
        this.saveRequested = true;
        showTermsOrForm(false);
    }

    /**
     * Step one (authentication fields) with only the next item visible.
     */
    private void showStepOne() {
        this.optionsMenu.findItem(R.id.agree_menu_item).setVisible(false);
        this.optionsMenu.findItem(R.id.save_menu_item).setVisible(false);
        this.optionsMenu.findItem(R.id.next_menu_item).setVisible(true);
        this.stepOneLayout.setVisibility(0);
        this.stepTwoLayout.setVisibility(8);
        this.stepThreeLayout.setVisibility(8);
        this.updatePhotoLayout.setVisibility(8);
    }

    private void openWelcome() {
        AppUtils.openActivity(getActivity(), WelcomeAddIdCard.class);
    }

    /**
     * Colors the signature rows and shows either the stored signature for cardId and templateId or
     * the add-signature row. Any failure is logged.
     */
    private void setupSignature(SignatureFileManager manager) {
        try {
            int color = getResources().getColor(R.color.light_sky_blue);
            int white = getResources().getColor(R.color.white);
            this.signatureImageLayout.setBackgroundColor(color);
            this.whiteLineLayout.setBackgroundColor(white);
            this.addSignatureLayout.setBackgroundColor(color);
            this.whiteLayout.setBackgroundColor(white);
            boolean isSigned = manager.hasSignature(this.context, cardId, templateId);
            this.signatureImageLayout.setVisibility(isSigned ? 0 : 8);
            this.addSignatureLayout.setVisibility(isSigned ? 8 : 0);
            if (isSigned) {
                Bitmap signature = manager.loadBitmap(manager.getSignaturePath(this.context, cardId, templateId));
                if (signature != null) {
                    this.signatureImageView.setImageBitmap(signature);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Runs 1 s after a token error on confirm-update and does the same as showFormStep.
     */
    private void showStepAfterAgree() {
        this.saveRequested = true;
        showTermsOrForm(false);
    }

    /**
     * Loads the terms page. Offline, cached content is preferred (cache mode 1 is
     * LOAD_CACHE_ELSE_NETWORK; -1 is LOAD_DEFAULT). Page start calls onPrepare and makes the
     * dialog cancelable; page finish calls onFinish.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage(WebView webView, String webAddress) {
        try {
            webView.getSettings().setSupportMultipleWindows(true);
            webView.setWebChromeClient(AppUtils.createChromeClient());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    CardDetailFormFragment.this.onFinish();
                }

                @Override
                public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                    CardDetailFormFragment.this.onPrepare();
                    CardDetailFormFragment.this.setDialogCancelable(true);
                }
            });
            webView.getSettings().setCacheMode(-1);
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                webView.getSettings().setCacheMode(1);
            }
            AppUtils2.INSTANCE.configureWebSettings(webView.getSettings());
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.loadUrl(webAddress);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Runs 1 s after a server field error on confirm-update and does the same as showFormStep.
     */
    private void showEditState() {
        this.saveRequested = true;
        showTermsOrForm(false);
    }

    private void showCardDetailList() {
        this.cardDetailList.setVisibility(0);
    }

    /**
     * Sets a bold title (StyleSpan 1 is BOLD, flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE) and the
     * matching content description. It also marks the toolbar as an accessibility heading.
     */
    private void setToolbarTitle(String toolbarTitle) {
        ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) context).getSupportActionBar().setDisplayShowHomeEnabled(true);
        Spannable actionBarTitle = new SpannableString(toolbarTitle);
        actionBarTitle.setSpan(new StyleSpan(1), 0, actionBarTitle.length(), 33);
        if (((AppCompatActivity) context).getSupportActionBar() != null) {
            ((AppCompatActivity) context).getSupportActionBar().setTitle(actionBarTitle);
        }
        this.toolbar.setContentDescription(toolbarTitle);
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    /**
     * Clears the debounce flag one second after submitCardCheck set it.
     */
    private void resetSubmitFlag() {
        isSubmitting = false;
    }

    /**
     * Next on the upload-photo step. When adding with no photo chosen, taken or optional, it asks
     * for a photo. Otherwise the upload is sent when a profile photo exists, the photo is not
     * required, one is selected or it comes from the profile; if none holds, it asks for the
     * required photo. Each path first needs the storage flag, and does nothing without it.
     */
    private void onNextPressed() {
        int messageId;
        if (organization != null && !photoSelected && !newPhotoTaken && !photoOptional) {
            if (!requestStoragePermission()) {
                return;
            }
            messageId = R.string.please_provide_photo_for_your_card;
        } else {
            if (!AppUtils.isNullOrEmpty(this.preferences.getString(this.context, "USER_PROFILE_PHOTO")) || !photoRequired || photoSelected || useProfilePhoto) {
                if (requestStoragePermission()) {
                    updatePhotoFromSelectedPosition();
                }
                return;
            }
            if (!requestStoragePermission()) {
                return;
            }
            messageId = R.string.please_provide_photo_for_your_card_if_photo_required;
        }
        AppUtils.showSnackbar(coordinatorLayout, this.context.getString(messageId), true);
    }

    /**
     * Scrolls so the detail list sits at the top. The distance is the list's screen y minus the
     * scroll view's y, e.g. 900 - 200 = 700. The nested-scroll calls pass that distance to
     * nested-scrolling parents; 2 is SCROLL_AXIS_VERTICAL.
     */
    private void scrollToFieldList() {
        this.loadPhotoWithCallback.startNestedScroll(2);
        int[] location = new int[2];
        this.cardDetailList.getLocationOnScreen(location);
        int distance = (int) (location[1] - this.loadPhotoWithCallback.getY());
        this.loadPhotoWithCallback.setScrollY(distance);
        this.loadPhotoWithCallback.dispatchNestedPreScroll(0, distance, null, null);
        this.loadPhotoWithCallback.dispatchNestedScroll(0, 0, 0, distance, null);
        this.loadPhotoWithCallback.stopNestedScroll();
    }

    /**
     * Shows the upload-photo layout with the next item and the card labels. The mandatory-photo
     * message shows only when profilePhotoUsed is set.
     */
    private void showUploadPhotoStep() {
        this.stepOneLayout.setVisibility(8);
        this.stepTwoLayout.setVisibility(8);
        this.stepThreeLayout.setVisibility(8);
        this.updatePhotoLayout.setVisibility(0);
        this.optionsMenu.findItem(R.id.agree_menu_item).setVisible(false);
        this.optionsMenu.findItem(R.id.save_menu_item).setVisible(false);
        this.optionsMenu.findItem(R.id.next_menu_item).setVisible(true);
        if (cardTemplateName != null && !cardTemplateName.equals("")) {
            collectFieldValues.setText(cardTemplateName);
        }
        if (cardNameLabel != null && !cardNameLabel.equals("")) {
            cardTemplateNameView.setText(cardNameLabel);
        }
        if (profilePhotoUsed) {
            mandatoryMessage.setVisibility(0);
        } else {
            mandatoryMessage.setVisibility(8);
        }
    }

    private void showDetailRecycler() {
        this.cardDetailList.setVisibility(0);
    }

    /**
     * On tablets, enlarges the header texts (unit 0 is pixels), adds small margins and sets the
     * photo and its frame to 180 by 240 dp. Failures are dropped.
     */
    private void applyResponsiveLayout() {
        try {
            if (AppUtils.isTablet(getActivity())) {
                this.loadPhotoWithCallback.setVerticalScrollBarEnabled(true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                int miniPadding = Math.round(AppUtils.dpToPx(Math.round(getActivity().getResources().getDimension(R.dimen.dp_2)), requireContext()));
                params.setMargins(miniPadding, miniPadding, miniPadding, miniPadding);
                this.instituteNameView.setTextSize(0, getResources().getDimension(R.dimen.sp_18));
                this.userTempNameView.setLayoutParams(params);
                this.userTempNameView.setTextSize(0, getResources().getDimension(R.dimen.sp_14));
                this.userNameView.setLayoutParams(params);
                this.userNameView.setTextSize(0, getResources().getDimension(R.dimen.sp_20));
                this.userOrgNameView.setLayoutParams(params);
                this.userOrgNameView.setTextSize(0, getResources().getDimension(R.dimen.sp_18));
                this.profileImage.getLayoutParams().height = AppUtils.dpToPxInt(getActivity(), 240.0F);
                this.profileImage.getLayoutParams().width = AppUtils.dpToPxInt(getActivity(), 180.0F);
                this.loadCardPhotoPlaceholder.getLayoutParams().height = this.profileImage.getLayoutParams().height;
                this.loadCardPhotoPlaceholder.getLayoutParams().width = this.profileImage.getLayoutParams().width;
            } else {
                this.loadPhotoWithCallback.setVerticalScrollBarEnabled(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs 500 ms after the not-editable dialog opens.
     */
    private void enableNextItem() {
        this.optionsMenu.findItem(R.id.next_menu_item).setVisible(true);
    }

    /**
     * Builds the terms link text in black, underlined and bold over its whole length.
     */
    private void setupTermsText() {
        SpannableString terms = new SpannableString(getString(R.string.terms_of_use));
        terms.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_color)), 0, terms.length(), 33);
        terms.setSpan(new UnderlineSpan(), 0, terms.length(), 0);
        terms.setSpan(new StyleSpan(1), 0, terms.length(), 0);
        terms.setSpan(new StyleSpan(1), 0, terms.length(), 0);
        termsText.append(terms);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        Organization currentOrganization = this.organization;
        // The link stays visible when the organization or the card provides terms
        if (currentOrganization == null || !AppUtils.isNullOrEmpty(((OrganizationItem) currentOrganization.getCards().get(Integer.valueOf(this.selectedPosition))).getTermsUrl())) {
            CardInfo currentCardInfo = this.cardInfo;
            if (currentCardInfo != null && AppUtils.isNullOrEmpty(currentCardInfo.getTermsUrl())) {
                termsText.setVisibility(4);
            }
        } else {
            termsText.setVisibility(4);
        }
        // Tapping the text opens the terms page and marks the return so setup runs again.
        termsText.setOnClickListener(view -> onTermsClicked(view));
    }

    private void openWelcomeClearTop() {
        AppUtils.openActivityClearTop(getActivity(), WelcomeAddIdCard.class);
    }

    /**
     * Hides the bar passed in and sets the label to the this-card-is text followed by self-issued
     * or institution-issued. The type comes from the selected organization card, or from the
     * CardInfo. Setting issuedLabelVisible lets later menu updates show nextMenuItem.
     */
    private void updateIssuedTypeLabel(CardView linearBottomBar) {
        this.issuedLabelVisible = true;
        linearBottomBar.setVisibility(8);
        StringBuilder text;
        String issuedType;
        if (this.organization != null) {
            if (!((OrganizationItem) this.organization.getCards().get(Integer.parseInt(this.selectedPosition))).getIssuanceType().equalsIgnoreCase("institution-issued")) {
                text = new StringBuilder();
                text.append(getString(R.string.this_card_is));
                text.append(" ");
                issuedType = getString(R.string.self_issued);
            } else {
                text = new StringBuilder();
                text.append(getString(R.string.this_card_is));
                text.append(" ");
                issuedType = getString(R.string.Institution_issued);
            }
        } else if (!this.cardInfo.getIssuanceType().equalsIgnoreCase("institution-issued")) {
            text = new StringBuilder();
            text.append(getString(R.string.this_card_is));
            text.append(" ");
            issuedType = getString(R.string.self_issued);
        } else {
            text = new StringBuilder();
            text.append(getString(R.string.this_card_is));
            text.append(" ");
            issuedType = getString(R.string.Institution_issued);
        }
        issuedTypeText.setText(text.append(issuedType).toString());
    }

    private void resetBusyFlag() {
        this.isSubmitting = false;
    }

    /**
     * Switches between the terms page and the form. With true it hides next and save, shows agree
     * and loads the selected card's terms URL, which needs an organization. With false, save shows
     * on confirm-update and next on any other step, then the issuance label and title are
     * restored.
     */
    private void showTermsOrForm(boolean showTerms) {
        if (isAdded()) {
            if (showTerms) {
                MenuItem item = this.nextMenuItem;
                if (item != null) {
                    item.setVisible(false);
                }
                this.termsLayout.setVisibility(0);
                this.bottomBar.setVisibility(8);
                setToolbarTitle(this.context.getResources().getString(R.string.terms_and_conditions_amp));
                loadWebPage(this.loadCardPhoto, ((OrganizationItem) this.organization.getCards().get(Integer.valueOf(this.selectedPosition))).getTermsUrl());
                this.optionsMenu.findItem(R.id.save_menu_item).setVisible(false);
                this.optionsMenu.findItem(R.id.next_menu_item).setVisible(false);
                this.optionsMenu.findItem(R.id.agree_menu_item).setVisible(true);
            } else {
                if (this.formStepStack.peek().equals("confirm-update")) {
                    this.optionsMenu.findItem(R.id.next_menu_item).setVisible(false);
                    this.optionsMenu.findItem(R.id.save_menu_item).setVisible(true);
                } else {
                    this.optionsMenu.findItem(R.id.next_menu_item).setVisible(true);
                    this.optionsMenu.findItem(R.id.save_menu_item).setVisible(false);
                }
                this.optionsMenu.findItem(R.id.agree_menu_item).setVisible(false);
                MenuItem item = this.nextMenuItem;
                if (item != null) {
                    item.setVisible(true);
                }
                this.termsLayout.setVisibility(8);
                updateIssuedTypeLabel(this.bottomBar);
                updateActionBarTitle();
            }
        }
    }

    /**
     * Loads confirmPhotoUrl into the confirm image at its laid-out size.
     */
    private void updateCardPhotoView() {
        ImageLoader loader = ImageLoader.getInstance();
        loader.loadWithCallback(confirmPhotoUrl, confirmProfileImage, confirmProfileImage.getHeight(), confirmProfileImage.getWidth(), 0, new NoOpBitmapCallback(this));
    }

    /**
     * Shows the under-review notice once per fragment, only when the status exists and its flag is
     * true.
     */
    private void showUnderReviewDialog(CardInfo info) {
        if (!underReviewShown && info != null && info.getStatus() != null && info.getStatus().isUnderReview() != null && info.getStatus().isUnderReview()) {
            underReviewShown = true;
            new AppDialogs(getActivity(), getResources().getString(R.string.under_review),
                    getResources().getString(R.string.under_moderation_text),
                    getResources().getString(R.string.ok), new ActionCallback() {
                @Override
                public void onResult(int position, String pickerTag, String zipcode, Organization organization) {
                }

                @Override
                public void onMessage(CharSequence text) {
                }

                @Override
                public void onDone() {
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    private void showPhotoFormLayout() {
        this.photoFormLayout.setVisibility(0);
    }

    /**
     * Copies the check-user reply's credentials, cards, photo, name and auth token into
     * preferences.
     */
    private void saveUserData(CheckUserSuccess ev, SecurePreferences preferences) {
        preferences.putString(getActivity(), "CREDENTIALS", ev.getResponse().getUser().credentials);
        preferences.putString(getActivity(), "CARDS", ev.getResponse().getUser().cards);
        preferences.putString(getActivity(), "PHOTO", ev.getResponse().getUser().photo);
        preferences.putString(getActivity(), "NAME", ev.getResponse().getUser().name);
        preferences.putString(getActivity(), "AUTH_TOKEN", ev.getResponse().getUser().authToken);
    }

    @Override
    public void showCardAdded(Card card) {
    }

    /**
     * Receives the integrity token from PlayIntegrityApi. isOtpFlow decides between unlinking the
     * card with the verified value and authenticating with the saved login arguments.
     */
    @Override
    public void onResult(String token) {
        if (isOtpFlow) {
            cardOperations.unlinkCard(getActivity(), openTermsOfUse, CARD_CREATE_FIELD, "professionalid123", AppUtils.getAppVersion(getActivity(), false),
                    getActivity().getResources().getString(R.string.app_type),
                    this.preferences.getString(getActivity(), "AUTH_TOKEN"), new DeviceIdProvider().getDeviceId(getActivity()),
                    this.preferences.getString(getActivity(), "USER_TOKEN"), this.preferences.getString(getActivity(), "DEVICE_TOKEN"), pendingVerifyValue, this, token);
        } else {
            userService.authenticateUser(requireContext(), pendingAppName, pendingAppVersion, pendingAppType, pendingAuthToken, pendingAuthType, pendingDeviceId, "Android", pendingDeviceModel, "Android", this, token,
                    this.preferences.getString(requireContext(), "DEFAULT_REGION"));
        }
    }

    @Override
    public void showCardUpdated(Card card) {
    }

    /**
     * Sends the step on top. check-card-exists posts authFields with formStepType. Any other step
     * sends the detail fields, named create-card only when the title is the add-card header and
     * the card is not institution-issued.
     */
    public void startCardCheck(String token) {
        if (this.formStepStack.peek().equals("check-card-exists")) {
            this.cardService.submitCard(this.context, "professionalid123", AppUtils.getAppVersion(this.context, false),
                    this.context.getResources().getString(R.string.app_type), sourceTag, token, cardId, templateId,
                    this.preferences.getString(this.context, "USER_TOKEN"), this.preferences.getString(this.context, "DEVICE_TOKEN"), authFields, this, "check-card-exists",
                    this.formStepType, null, null, this.preferences.getString(this.context, "DEFAULT_REGION"));
        } else {
            String step = ((AppCompatActivity) this.context).getSupportActionBar().getTitle().toString()
                    .equals(this.context.getResources().getString(R.string.add_card_header)) && !this.isInstitutionIssued
                    ? "create-card" : "update-card";
            sendCardRequest(this.context, "professionalid123", AppUtils.getAppVersion(this.context, false),
                    this.context.getResources().getString(R.string.app_type), sourceTag, token, templateId,
                    this.preferences.getString(this.context, "USER_TOKEN"), this.preferences.getString(this.context, "DEVICE_TOKEN"), submitFields, imagePath, step);
        }
    }

    /**
     * Final confirm-update call, sent with no fields and step type 2.
     */
    public void sendConfirmUpdate(String token) {
        this.cardService.submitCard(this.context, "professionalid123", AppUtils.getAppVersion(this.context, false), this.context.getResources().getString(R.string.app_type), sourceTag,
                token, cardId, templateId, this.preferences.getString(this.context, "USER_TOKEN"), this.preferences.getString(this.context, "DEVICE_TOKEN"), new ArrayList<>(), this,
                "confirm-update", 2, null, null, this.preferences.getString(this.context, "DEFAULT_REGION"));
    }

    @Override
    public void showCardRemoved(Card card) {
    }

    @Override
    public void showCardList(Card card) {
    }

    /**
     * Binds the views. The toolbar comes from the activity, and the confirm and upload-photo views
     * come from inside their step layouts. learnMore gets the underline paint flag (8).
     */
    @Override
    public void initViews(View view) {
        this.toolbar = (Toolbar) requireActivity().findViewById(R.id.toolbar);
        this.instituteNameView = (TextView) view.findViewById(R.id.institute_name);
        this.linearList = (LinearLayout) view.findViewById(R.id.linear_list);
        this.coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        this.cardDetailList = (RecyclerView) view.findViewById(R.id.card_detail_list_view);
        this.profileImage = (ImageView) view.findViewById(R.id.profile_image);
        this.loadPhotoIntoView = (ImageView) view.findViewById(R.id.img_profile_image);
        this.userNameView = (TextView) view.findViewById(R.id.user_name);
        this.layoutUpdate = (LinearLayout) view.findViewById(R.id.layout_update);
        this.takeProfileImage = (ImageView) view.findViewById(R.id.take_profile);
        this.rotateLeftLayout = (LinearLayout) view.findViewById(R.id.linear_rotate_left);
        this.rotateRightLayout = (LinearLayout) view.findViewById(R.id.linear_rotate_right);
        this.cancelText = (TextView) view.findViewById(R.id.text_cancel);
        this.acceptText = (TextView) view.findViewById(R.id.text_accept);
        this.moderationText = (TextView) view.findViewById(R.id.text_moderation);
        this.loadCardPhotoPlaceholder = (RelativeLayout) view.findViewById(R.id.profile_relative);
        this.userTempNameView = (TextView) view.findViewById(R.id.user_temp_name);
        this.userOrgNameView = (TextView) view.findViewById(R.id.user_org_name);
        this.addCardButton = (TextView) view.findViewById(R.id.add_card_button);
        this.bottomBar = (CardView) view.findViewById(R.id.linear_bottom_bar);
        AppUtils.setAccessibilityLabel(this.helpIcon = (ImageView) view.findViewById(R.id.help_icon),
                getString(R.string.get_help) + " Button");
        this.cardTitleContainer = (RelativeLayout) view.findViewById(R.id.relative_parent_card_detail);
        this.loadPhotoWithCallback = (NestedScrollView) view.findViewById(R.id.nested_scrollview);
        this.addSignatureLayout = (LinearLayout) view.findViewById(R.id.linear_add_signature);
        this.whiteLayout = (LinearLayout) view.findViewById(R.id.linear_white);
        this.signatureImageLayout = (LinearLayout) view.findViewById(R.id.layout_signature_image);
        this.whiteLineLayout = (LinearLayout) view.findViewById(R.id.linear__line_for_white);
        this.termsLayout = (RelativeLayout) view.findViewById(R.id.relative_terms_condition);
        this.loadCardPhoto = (WebView) view.findViewById(R.id.web_view_add_request);
        this.signatureImageView = (ImageView) view.findViewById(R.id.image_view_signature);
        AppUtils.setAccessibilityLabel(this.checkStoragePermission = (TextView) view.findViewById(R.id.btn_upload_photo),
                getString(R.string.upload_photo) + " Button");
        this.changeText = (TextView) view.findViewById(R.id.text_change);
        this.agreeButtonLayout = (LinearLayout) view.findViewById(R.id.linear_agree_button);
        this.termsText = (TextView) view.findViewById(R.id.text_terms_use);
        AppUtils.setAccessibilityLabel(this.deleteIcon = (ImageView) view.findViewById(R.id.delete_icon),
                getString(R.string.delete_card) + " Button");
        TextView learnMore = (TextView) view.findViewById(R.id.tv_learn_more);
        this.learnMoreText = learnMore;
        learnMore.setPaintFlags(learnMore.getPaintFlags() | 8);
        this.authFieldList = (RecyclerView) view.findViewById(R.id.rv_authentication_fields);
        this.confirmFieldList = (RecyclerView) view.findViewById(R.id.rv_confirmation_fields);
        this.stepOneLayout = (LinearLayout) view.findViewById(R.id.layout_step1);
        this.stepTwoLayout = (LinearLayout) view.findViewById(R.id.layout_step2);
        this.stepThreeLayout = (LinearLayout) view.findViewById(R.id.layout_step3);
        this.updatePhotoLayout = (LinearLayout) view.findViewById(R.id.layout_update_photo);
        this.issuedTypeText = (TextView) view.findViewById(R.id.tv_issued_type);
        this.confirmProfileImage = (ImageView) stepThreeLayout.findViewById(R.id.iv_profile_image);
        this.templateNameView2 = (TextView) stepThreeLayout.findViewById(R.id.tv_template_name);
        this.cardTemplateNameView = (TextView) updatePhotoLayout.findViewById(R.id.tv_template_name_);
        this.confirmPhotoLayout = (RelativeLayout) stepThreeLayout.findViewById(R.id.layout_confirm_page_card_image);
        this.organisationTypeView = (TextView) updatePhotoLayout.findViewById(R.id.tv_organisation_type_);
        this.confirmDeleteCard = (TextView) stepThreeLayout.findViewById(R.id.institute_name);
        this.collectFieldValues = (TextView) updatePhotoLayout.findViewById(R.id.institute_name_);
        this.photoFormLayout = (RelativeLayout) stepTwoLayout.findViewById(R.id.layout_form_input_profile_pic);
        this.mandatoryMessage = (TextView) updatePhotoLayout.findViewById(R.id.tv_image_madatory_msg);
        this.topLayout = (LinearLayout) view.findViewById(R.id.linear_top);
    }

    /**
     * Inflates the form and creates its helpers. Setup runs on first creation, or when
     * returningFromPicker is set; && binds before ||, so that flag alone is enough. Otherwise a
     * rebuilt view opens the dashboard when WelcomeAddIdCard is on top, or pops each back-stack
     * entry.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_detail_fille_form, container, false);
        initViews(view);
        this.signatureManager = new SignatureFileManager();
        this.cardOperations = new DashboardUtils();
        this.openTermsOfUse = new SessionApiClient();
        this.preferences = new SecurePreferences();
        if (savedInstanceState == null && !initialized || returningFromPicker) {
            returningFromPicker = false;
            setupFragmentState();
        } else if (TopActivityHelper.getTopActivityClassName(this.context).equalsIgnoreCase("com.dorbedex.dorbedex.WelcomeAddIdCard")) {
            AppUtils.openActivityWithBundle(getActivity(), DashboardNativeActivity.class, null, true);
        } else {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
        }
        applyResponsiveLayout();
        setClickListeners();
        updateIssuedTypeLabel(this.bottomBar);
        return view;
    }

    /**
     * With two or more steps, popCurrentStep drops the top, the new top's layout shows, and false
     * is returned. With one step or none, card-form-open is cleared and true is returned.
     */
    public boolean handleBackNavigation(boolean popCurrentStep) {
        if (formStepStack.size() != 1 && formStepStack.size() != 0) {
            if (popCurrentStep) {
                this.formStepStack.pop();
            }
            if (this.formStepStack.peek().equals("check-card-exists")) {
                showStepOne();
            } else if (this.formStepStack.peek().equals("update-card")) {
                showCardStep();
            } else if (this.formStepStack.peek().equals("confirm-update")) {
                showConfirmStep();
            } else if (this.formStepStack.peek().equals("upload-photo")) {
                showUploadPhotoStep();
            }
            return false;
        }
        AppState.getSharedInstance().setCardFormOpen(false);
        return true;
    }

    /**
     * Clears request-in-progress and starts a PermissionRequester with true; onNext does the same
     * with false.
     */
    @Override
    public void onEdit() {
        AppState.getSharedInstance().setRequestInProgress(false);
        new PermissionRequester(getActivity(), true);
    }

    @Override
    public void showCardDetail(Card card) {
    }

    @Override
    public void showCard(Card card) {
    }

    @Override
    public void onNext() {
        AppState.getSharedInstance().setRequestInProgress(false);
        new PermissionRequester(getActivity(), false);
    }

    @Override
    public void setEnabled2(boolean isSignUpFlow) {
    }

    /**
     * Routes results by request code. 1 sends a gallery pick to the cropper as request 16, and 16
     * shows the cropped photo. 2 shows the camera photo. 26 with result 27 calls finishAffinity.
     * 33 with anything other than RESULT_OK (-1) finishes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1) {
            if (requestCode != 2) {
                if (requestCode != 16) {
                    if (requestCode != 26) {
                        if (requestCode == 33 && resultCode != -1) {
                            getActivity().finish();
                        }
                    } else if (resultCode == 27) {
                        getActivity().finishAffinity();
                    }
                } else if (resultCode == -1) {
                    this.optionsMenu.findItem(R.id.next_menu_item).setVisible(false);
                    onPhotoPicked(AppState.getSharedInstance().getPhotoUri());
                }
            } else if (resultCode == -1) {
                this.pickedFromLibrary = false;
                this.optionsMenu.findItem(R.id.next_menu_item).setVisible(false);
                onPhotoCaptured();
            }
        } else {
            // The gallery result shows next again even when cancelled.
            this.optionsMenu.findItem(R.id.next_menu_item).setVisible(true);
            if (resultCode == -1 && this.context != null) {
                picSource = "library";
                this.pickedFromLibrary = true;
                AppUtils.openCropper(getActivity(), CropperActivity.class, data.getData(), 16, true, false);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * On a successful authentication, stores the email claim from the deep-link token and opens
     * EmailVerifyCodeActivity for request 33. The OTP timestamp and sign-in type are added when
     * the reply has a timestamp.
     */
    @Subscribe
    public void onAuthenticationEvent(AuthSuccessEvent ev) throws Exception {
        if (ev.getResponse().status.equalsIgnoreCase("success")) {
            String email = new JwtUtils().getClaim(AppUtils.getDeepLinkParam(this.context, "token"), "email");
            if (email != null) {
                this.preferences.putString(getActivity(), "EMAIL_ID", email);
            }
            this.preferences.putBoolean(getActivity(), "IS_FROM_LOGIN_EMAIL", true);
            Bundle bundle = new Bundle();
            if (ev.getResponse().getOtpTimeStamp() != null && !ev.getResponse().getOtpTimeStamp().isEmpty()) {
                bundle.putString("OTP_TIME_STAMP", ev.getResponse().getOtpTimeStamp());
                bundle.putString("SIGN_IN_TYPE", AuthMode.NOTA.getValue());
            }
            AppUtils.openActivityWithExtras(getActivity(), EmailVerifyCodeActivity.class, bundle, "IS_NOT_REGISTERED", this.isRegister,
                    "IS_FROM_DEEP_LINKING", true, 33, true);
        }
    }

    @Subscribe
    public void onAuthenticationEventError(AuthenticateEmailErrorEvent ev) {
        AppUtils.showSnackbar(this.coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), ev.getCode(), ev.getMessage()), true);
    }

    /**
     * On success, logs the register or login attempt and stores the email claim, the tokens and
     * the SUCCESS_DASHBOARD marker. The marker makes later setups skip the invitation handling.
     */
    @Subscribe
    public void onAutoRegistrationEvent(RegisterSuccessEvent ev) {
        if (ev.getRegistration().getStatus().equalsIgnoreCase("success")) {
            String eventName;
            if (ev.getRegistration().getType().equalsIgnoreCase("register")) {
                this.isRegister = true;
                eventName = AnalyticsTracker.EVENT_REGISTRATION;
            } else {
                this.isRegister = false;
                eventName = AnalyticsTracker.EVENT_LOGIN;
            }
            AnalyticsTracker.logEvent(eventName, "status", "attempt");
            try {
                String email = new JwtUtils().getClaim(AppUtils.getDeepLinkParam(this.context, "token"), "email");
                if (email != null) {
                    this.preferences.putString(getActivity(), "EMAIL_ID", email);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            this.preferences.putBoolean(getActivity(), "IS_FROM_LOGIN_EMAIL", true);
            this.preferences.putString(getActivity(), "USER_TOKEN", ev.getRegistration().getUserToken());
            this.preferences.putString(getActivity(), "DEVICE_TOKEN", ev.getRegistration().getDeviceToken());
            this.preferences.putString(getActivity(), "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD");
        }
    }

    /**
     * Finishes the activity 500 ms after the snackbar appears.
     */
    @Subscribe
    public void onAutoRegistrationEventError(AutoRegisterDataErrorEvent ev) {
        AppUtils.showSnackbar(this.coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), ev.getCode(), ev.getMessage()), true);
        new Handler().postDelayed(() -> finishActivity(), 500L);
    }

    /**
     * Blocked codes go to handleSessionError only after a completed sign-in; otherwise the message
     * shows. The failure is logged to analytics, and on confirm-update the form returns after 1 s.
     */
    @Subscribe
    public void onCardDetailErrorEvent(CardDetailErrorEvent ev) throws Exception {
        if (new ErrorMessages().getBlockedCodes().contains(ev.getCode()) && !this.preferences.getString(this.context, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleSessionError(this.context, this.preferences, ev.getCode(), ev.getMessage(), this.coordinatorLayout);
        } else {
            AppUtils.showSnackbar(this.coordinatorLayout, ErrorMessages.getErrorMessage(this.context, ev.getCode(), ev.getMessage()), true);
        }
        String eventName;
        HashMap<String, Object> params;
        if (this.isCardInfoMode) {
            this.failureUpdateEventParams.put("status", "failure");
            this.failureUpdateEventParams.put("cause", ErrorMessages.getErrorMessage(this.context, ev.getCode(), ev.getMessage()));
            eventName = AnalyticsTracker.EVENT_UPDATE_CARD;
            params = this.failureUpdateEventParams;
        } else {
            this.addEventParams.put("status", "failure");
            this.addEventParams.put("cause", ErrorMessages.getErrorMessage(this.context, ev.getCode(), ev.getMessage()));
            eventName = AnalyticsTracker.EVENT_ADD_CARD;
            params = this.addEventParams;
        }
        AnalyticsTracker.logEventMap(eventName, params);
        if (this.formStepStack.peek().equals("confirm-update")) {
            new Handler().postDelayed(() -> showFormStep(), 1000L);
        }
    }

    /**
     * Both LoginEmailDataErrorEvent handlers receive each event. This one forwards it to
     * cardOperations, and onErrorEvent shows it unless a delete is pending.
     */
    @Subscribe
    public void onCheckUserErrorEvent(LoginEmailDataErrorEvent ev) throws Exception {
        this.cardOperations.onDashboardResult(ev);
    }

    /**
     * Both CheckUserSuccess handlers receive each event. This one forwards it to cardOperations,
     * and onServerEvent handles the invitation.
     */
    @Subscribe
    public void onCheckUserServerEvent(CheckUserSuccess ev) {
        this.cardOperations.onTokenUpdated(ev);
    }

    @Override
    public void onClick(View view) {
        if (isAdded()) {
            handleClick(view);
        }
    }

    /**
     * The view model is scoped to the activity, so the saved form state outlives a rebuilt view
     * until onDestroy clears it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.formStateViewModel = new ViewModelProvider(requireActivity()).get(FormStateViewModel.class);
    }

    /**
     * Rebuilds the menu and shows the step layout for the current state. A non-editable card shows
     * next only when nextEnabled; upload-photo on top shows that step; authentication fields show
     * step one; anything else shows step two. handleBackNavigation(false) then shows the top step
     * again when two or more are stacked.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.fragment_card_detail_fill_form, menu);
        this.optionsMenu = menu;
        menu.findItem(R.id.agree_menu_item).setVisible(false);
        CardInfo info = this.cardInfo;
        if (info != null && !info.isEditable()) {
            menu.findItem(R.id.save_menu_item).setVisible(false);
            if (this.nextEnabled) {
                menu.findItem(R.id.next_menu_item).setVisible(true);
            } else {
                menu.findItem(R.id.next_menu_item).setVisible(false);
            }
        } else if (!this.formStepStack.isEmpty() && this.formStepStack.peek().equals("upload-photo")) {
            showUploadPhotoStep();
        } else {
            ArrayList<FormField> fields = this.cardFieldModels;
            if (fields != null && fields.size() > 0) {
                showStepOne();
            } else {
                showCardStep();
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
        handleBackNavigation(false);
        AppUtils.tintMenuIcons(getActivity(), menu);
    }

    /**
     * An unlink reply of either kind ends the pending delete before cardOperations handles it.
     */
    @Subscribe
    public void onDeleteCardEvent(UnlinkResponse ev) {
        this.deletePending = false;
        this.cardOperations.onOtpSuccess(ev);
    }

    @Subscribe
    public void onDeleteCardEventError(UnlinkErrorEvent ev) throws Exception {
        this.deletePending = false;
        this.cardOperations.onOtpFailure(ev);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.formStateViewModel.clearAll();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    /**
     * Outside a delete, a login error shows a toast and opens the welcome screen after 500 ms.
     */
    @Subscribe
    public void onErrorEvent(LoginEmailDataErrorEvent ev) {
        if (!deletePending) {
            AppUtils.showToast(ErrorMessages.getErrorMessage(getActivity(), ev.getCode(), ev.getMessage()), getActivity(), false);
            new Handler().postDelayed(() -> openWelcome(), 500L);
        }
    }

    /**
     * Same error routing as onCardDetailErrorEvent. On confirm-update the form returns after 1 s.
     */
    @Subscribe
    public void onGetTokenErrorEvent(TokenErrorEvent ev) throws Exception {
        if (new ErrorMessages().getBlockedCodes().contains(ev.getCode()) && !this.preferences.getString(this.context, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleSessionError(this.context, this.preferences, ev.getCode(), ev.getMessage(), this.coordinatorLayout);
        } else {
            AppUtils.showSnackbar(this.coordinatorLayout, ErrorMessages.getErrorMessage(this.context, ev.getCode(), ev.getMessage()), true);
        }
        if (this.formStepStack.peek().equals("confirm-update")) {
            new Handler().postDelayed(() -> showStepAfterAgree(), 1000L);
        }
    }

    /**
     * A successful token is kept in apiToken, and the card check starts with it.
     */
    @Subscribe
    public void onGetTokenResponseEvent(TokenResponseEvent ev) {
        if (ev.getResponse().getStatus().equalsIgnoreCase("success")) {
            startCardCheck(this.apiToken = ev.getResponse().getToken());
        }
    }

    /**
     * Server field errors. For "confirm-update" the form returns after 1 s and the errors are
     * marked on the detail fields. For "check-card-exists" they go on the authentication fields.
     * For "upload-photo" only the first error's message is shown, if there is one. Errors for
     * other steps are ignored.
     */
    @Subscribe
    public void onIssueCardServerErrorEvent(CardResult ev) {
        FormFieldAdapter adapter;
        if (ev.getCode().equalsIgnoreCase("confirm-update")) {
            new Handler().postDelayed(() -> showEditState(), 1000L);
            adapter = this.detailAdapter;
        } else {
            if (!ev.getCode().equalsIgnoreCase("check-card-exists")) {
                if (ev.getCode().equalsIgnoreCase("upload-photo") && ev.getItems() != null && !ev.getItems().isEmpty()) {
                    AppUtils.showSnackbar(this.coordinatorLayout, ev.getItems().get(0).getErrorMessage(), true);
                }
                return;
            }
            adapter = this.authAdapter;
        }
        adapter.showFieldErrors(ev.getItems());
    }

    /**
     * Routes by the step that was sent (getMessage) and the server's next step. From
     * check-card-exists, confirm-update confirms, upload-photo prepares the photo step, and
     * anything else shows the returned fields. From create-card, update-card or upload-photo, only
     * those two next steps act. From any other step, success closes the form, logs analytics,
     * flags refreshes and leaves.
     */
    @Subscribe
    public void onIssueCardServerEvent(CardSuccess ev) {
        Logger.tag("OnIssueCardServerEvent").log("Call CreateCardFormInputFragment()12");
        // A non-empty item list replaces the cached items.
        if (ev.getCard().getItems() != null && !ev.getCard().getItems().isEmpty()) {
            ItemCache cache = ItemCache.INSTANCE;
            cache.clear();
            cache.addItems(ev.getCard().getItems());
        }
        if (ev.getMessage().equalsIgnoreCase("check-card-exists")) {
            if (!ev.getCard().getNextStep().equalsIgnoreCase("confirm-update")) {
                if (!ev.getCard().getNextStep().equalsIgnoreCase("upload-photo")) {
                    currentTemplateName = ev.getCard().getDetails().getTemplateName();
                    cardId = ev.getCard().getDetails().getCardId();
                    this.profileImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.place_holder_profile_icon_gray_white_background));
                    String photoUrl = this.photoUrlCurrent = extractDetailPhotoUrl(ev.getCard().getDetails());
                    this.preferences.putString(this.context, "CARD_ENTER_YOUR_INFORMATION_PHOTO", photoUrl);
                    keepPhotoState = true;
                    loadPhoto(this.photoUrlCurrent, this.profileImage);
                    showFieldList(ev.getCard().getDetails().getFields());
                    return;
                }
                applyCardDetails(ev.getCard().getDetails());
                return;
            }
        } else {
            if (!ev.getMessage().equalsIgnoreCase("update-card") && !ev.getMessage().equalsIgnoreCase("create-card")
                    && !ev.getMessage().equalsIgnoreCase("upload-photo")) {
                if (ev.getCard().getStatus().equalsIgnoreCase("success")) {
                    AppState.getSharedInstance().setCardFormOpen(false);
                    String eventName;
                    HashMap<String, Object> params;
                    if (this.isCardInfoMode) {
                        this.successUpdateEventParams.put("status", "success");
                        if (this.picSource.equalsIgnoreCase("library")) {
                            this.successUpdateEventParams.put("pic_source", "library");
                        } else if (this.picSource.equalsIgnoreCase("camera")) {
                            this.successUpdateEventParams.put("pic_source", "camera");
                        } else {
                            this.successUpdateEventParams.put("pic_source", "profile-pic");
                        }
                        eventName = AnalyticsTracker.EVENT_UPDATE_CARD;
                        params = this.successUpdateEventParams;
                    } else {
                        this.createEventParams.put("status", "success");
                        if (this.picSource.equalsIgnoreCase("library")) {
                            this.createEventParams.put("pic_source", "library");
                        } else if (this.picSource.equalsIgnoreCase("camera")) {
                            this.createEventParams.put("pic_source", "camera");
                        } else {
                            this.createEventParams.put("pic_source", "profile-pic");
                        }
                        eventName = AnalyticsTracker.EVENT_ADD_CARD;
                        params = this.createEventParams;
                    }
                    AnalyticsTracker.logEventMap(eventName, params);
                    // Clearing organization and cardInfo releases the card, and the refresh flags
                    // make the card lists reload.
                    this.organization = null;
                    this.cardInfo = null;
                    AppState.getSharedInstance().setRefreshCards(true);
                    AppState.getSharedInstance().setRefreshDashboard(true);
                    AppState.getSharedInstance().setRefreshWallet(true);
                    if (TopActivityHelper.getTopActivityClassName(this.context).equalsIgnoreCase("com.dorbedex.dorbedex.WelcomeAddIdCard")) {
                        AppUtils.openActivityWithBundle(getActivity(), DashboardNativeActivity.class, null, true);
                        return;
                    }
                    popAllBackStack();
                }
                return;
            }
            if (ev.getCard().getNextStep().equalsIgnoreCase("upload-photo")) {
                applyCardDetails(ev.getCard().getDetails());
                return;
            }
            if (!ev.getCard().getNextStep().equalsIgnoreCase("confirm-update")) {
                return;
            }
        }
        showConfirmUpdateStep(ev);
    }

    /**
     * Agree marks save as requested and sends confirm-update. Next runs the top step unless
     * nextEnabled. Save shows the terms first when adding a card that has a terms URL and save was
     * not yet requested; otherwise it sends confirm-update.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != R.id.agree_menu_item) {
            if (itemId == R.id.next_menu_item) {
                if (!this.nextEnabled) {
                    if (this.formStepStack.peek().equals("check-card-exists")) {
                        submitCardCheck();
                    } else if (this.formStepStack.peek().equals("upload-photo")) {
                        onNextPressed();
                    } else if (this.formStepStack.peek().equals("update-card")) {
                        submitForm();
                    }
                    return true;
                }
                return true;
            }
            if (itemId != R.id.save_menu_item) {
                return super.onOptionsItemSelected(item);
            }
            Organization currentOrganization = this.organization;
            if (currentOrganization != null && !this.saveRequested && !AppUtils.isNullOrEmpty(((OrganizationItem) currentOrganization.getCards().get(Integer.parseInt(this.selectedPosition))).getTermsUrl())) {
                showTermsOrForm(true);
                return true;
            }
        } else {
            this.saveRequested = true;
        }
        sendConfirmUpdate(this.apiToken);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the check-user reply for an invitation unless a delete is pending. It stores the
     * auth token and the profile photo, removing the photo when it is empty or "null". A
     * registered user is then asked to log in, an unregistered one is registered, and any other
     * value only saves the user data.
     */
    @Subscribe
    public void onServerEvent(CheckUserSuccess ev) {
        if (!deletePending) {
            this.preferences.putString(getActivity(), "AUTH_TOKEN", ev.getResponse().getUser().authToken);
            AppState.getSharedInstance().setUserChecked(true);
            if (ev.getResponse().getUser().photo != null && !ev.getResponse().getUser().photo.isEmpty() && !ev.getResponse().getUser().photo.equalsIgnoreCase("null")) {
                this.preferences.putString(getActivity(), "USER_PROFILE_PHOTO", ev.getResponse().getUser().photo);
            } else {
                this.preferences.remove(getActivity(), "USER_PROFILE_PHOTO");
            }
            if (ev.getResponse().getUser().registered.equalsIgnoreCase("true")) {
                // The server's message is used ahead of the default already-registered text.
                String msg = !AppUtils.isNullOrEmpty(ev.getResponse().getMessage()) ? ev.getResponse().getMessage()
                        : getActivity().getResources().getString(R.string.this_email_already_registered);
                new AppDialogs(getActivity(), getActivity().getResources().getString(R.string.login_small), msg,
                        getActivity().getResources().getString(R.string.yes_continue),
                        getActivity().getResources().getString(R.string.no_cancel), new ActionCallback() {
                    @Override
                    public void onResult(int position, String pickerTag, String zipcode, Organization organization) {
                    }

                    @Override
                    public void onMessage(CharSequence text) {
                    }

                    // onCancel starts the email login with type "restore", and onDone returns to
                    // the welcome screen.
                    @Override
                    public void onCancel() {
                        CardDetailFormFragment.this.startEmailVerification(CardDetailFormFragment.this.getActivity(), "professionalid123",
                                AppUtils.getAppVersion(CardDetailFormFragment.this.getActivity(), false),
                                CardDetailFormFragment.this.getActivity().getResources().getString(R.string.app_type),
                                ev.getResponse().getUser().authToken, "restore",
                                new DeviceIdProvider().getDeviceId(CardDetailFormFragment.this.getActivity()), AppUtils.getDeviceModel());
                    }

                    @Override
                    public void onDone() {
                        AppUtils.openActivity(CardDetailFormFragment.this.getActivity(), WelcomeAddIdCard.class);
                    }
                });
            } else if (ev.getResponse().getUser().registered.equalsIgnoreCase("false")) {
                autoRegisterUser(getActivity(), "professionalid123", AppUtils.getAppVersion(getActivity(), false),
                        getActivity().getResources().getString(R.string.app_type), ev.getResponse().getUser().authToken,
                        AppUtils.getDeepLinkParam(this.context, "token"), new DeviceIdProvider().getDeviceId(getActivity()), AppUtils.getDeviceModel());
            } else {
                saveUserData(ev, this.preferences);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        delayedInit();
    }

    /**
     * The title is the add-card header when there is an organization, and edit-card otherwise.
     * startCardCheck and submitAgreement compare against it to choose create-card. Errors, e.g.
     * with no context, are dropped.
     */
    public void updateActionBarTitle() {
        try {
            setToolbarTitle(this.organization != null ? this.context.getResources().getString(R.string.add_card_header)
                    : this.context.getResources().getString(R.string.edit_card));
        } catch (Exception e) {
        }
    }

    @Override
    public void showCardError(Card card) {
    }

    /**
     * Starts the one-time-code path. It saves the request arguments and value, sets isOtpFlow and
     * requests an integrity token bound to the auth token; onResult then unlinks the card.
     */
    @Override
    public void showMessage(String value) {
        pendingAppName = "professionalid123";
        pendingAppVersion = AppUtils.getAppVersion(getActivity(), false);
        pendingAppType = getActivity().getResources().getString(R.string.app_type);
        pendingAuthToken = this.preferences.getString(getActivity(), "AUTH_TOKEN");
        pendingAuthType = "";
        pendingDeviceId = new DeviceIdProvider().getDeviceId(getActivity());
        pendingUserToken = this.preferences.getString(getActivity(), "USER_TOKEN");
        pendingDeviceToken = this.preferences.getString(getActivity(), "DEVICE_TOKEN");
        pendingVerifyValue = value;
        isOtpFlow = true;
        PlayIntegrityApi api = PlayIntegrityApi.INSTANCE;
        api.setRequestHash(pendingAuthToken);
        api.requestIntegrityToken(requireContext(), this);
    }
}
