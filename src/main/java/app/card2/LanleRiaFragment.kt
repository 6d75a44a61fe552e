/*
 * Shows a paged, pull-to-refresh list of card invitations and drives the sign-in or registration
 * an invitation needs before it can be opened. The list is first filled from a local database
 * cache, then refreshed from the server ten rows at a time. Requests go out through the API and
 * repository objects held in fields, and the @Subscribe handlers apply their results to the two
 * invitation lists, the cache table and the layouts. A tap stores the selection in
 * selectedPosition, isAccepted and related fields; an organisation lookup then picks email login,
 * Google, MSAL or an SSO URL, and a successful registration calls refreshCards, which reads those
 * fields to finish the action. The flags isLoaded and isLoading decide whether onPrepare shows an
 * inline progress bar or a dialog.
 */
package app.card2

import timber.log.Timber
import app.lanleria.LanleRiaApi
import app.lanleria.LanleRiaError as LanleRiaErrorEvent
import app.lanleria.LanleRiaResult as LanleRiaResponseEvent
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.invitation.LanleRia
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.Id123Application
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import d3.CardUpdateInvitationApi
import d3.CardUpdateInvitationErrorEvent
import d3.CardUpdateInvitationListener
import d3.CardUpdateInvitationResponseEvent
import app.region.LanleRiaActionListener
import app.region.LoginSuccessListener
import auth.JwtUtils
import java.net.URLDecoder
import java.util.ArrayList
import java.util.Locale
import java.util.Objects
import app.account.AuthPresenter
import app.account.AutoRegisterDataErrorEvent
import app.account.RegisterSuccessEvent as AutoRegisterDataResponseEvent
import app.account.LoginEmailDataErrorEvent
import app.account.CheckUserSuccess as LoginEmailDataResponseEvent
import app.account.IdpType as LoginType
import app.account.OneTapSignIn
import app.card.UserProfile as UserInfo
import app.prefs.SecurePreferences as SharedPrefs
import app.dashboard.db.DashboardDatabase as DatabaseHelper
import com.squareup.otto.Subscribe
import app.ui.InvitationAdapter as LanleRiaAdapter
import app.ui.EmailListAdapter2 as EmailListAdapter
import app.util.AppState as AppConstants
import app.util.AppUtils
import app.util.ActionCallback
import app.util.AppDialogs
import app.util.DateUtils as DateHelper
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.LoadingDialog
import app.util.AnalyticsEvent as LoginFlowType
import app.util.MessageActionDialog as MessageDialog
import app.util.EmailActionDialog as RegionDialog
import app.analytics.AnalyticsTracker
import notifications.network.NotificationListener
import notifications.network.NotificationRepository
import app.inbox.NotificationDetailResponse as NotificationResponse
import org.ralmeno.OrganisationErrorEvent
import org.ralmeno.OrganisationRepository
import org.ralmeno.OrganisationResponseEventForDeepLinking
import model.Organization as Organisation

/**
 * Implements the listener interfaces so the adapter, the auth helpers and the repositories can be
 * handed this fragment and call back into it. The overrides below, such as refreshCards,
 * onLanleRiaSelected, setSelectedPosition and respondToInvitation, are those callbacks.
 */
class LanleRiaFragment : BaseProgressFragment(), CardUpdateInvitationListener, NotificationListener, LanleRiaActionListener, LoginSuccessListener {
    /**
     * Sends the paged list request built in fetchCardInvitations; the handlers below subscribe to
     * the LanleRiaResult and LanleRiaError types.
     */
    private var lanleRiaApi: LanleRiaApi = LanleRiaApi()
    /**
     * Sends view and archive actions for one invitation through sendInvitationRequest;
     * onCardUpdateInvitationDataResponseEvent and onCardUpdateInvitationDataErrorEvent handle the
     * matching result types.
     */
    private var cardUpdateApi: CardUpdateInvitationApi = CardUpdateInvitationApi()
    /**
     * Rows the list shows. The adapter is handed this same list object at construction, so
     * updateAdapter refills it in place and never assigns a new list.
     */
    private val cardInvitations = ArrayList<LanleRia>()
    /**
     * Starts with any cached rows shown at creation, collects the server pages of the current
     * paging run and is copied into cardInvitations
     * through updateAdapter. The update-response handler reads the selected row from this list,
     * not from cardInvitations.
     */
    private val pendingCardInvitations = ArrayList<LanleRia>()
    internal var userPrefs: SharedPrefs = SharedPrefs()
    /**
     * Offset of the next page as a decimal string: "0" for a first page or a refresh, otherwise
     * the current row count ("10" after one full page). The response handler reads it to tell a
     * first page, which replaces the cache and the list, from a page that appends.
     * fetchCardInvitations parses it with toInt.
     */
    private var pageCursor: String = "0"
    private var isFirstLoad = true
    /**
     * Row count at which loadMore last fired. onScroll compares against it, so reaching the same
     * end-of-list position again sends no second request.
     */
    private var lastScrollPosition = 0
    private var searchFilter: String = ""
    private var notificationRepository: NotificationRepository = NotificationRepository()
    private var organisationRequest: OrganisationRepository = OrganisationRepository()
    private var authPresenter: AuthPresenter = AuthPresenter()
    /**
     * Built by showNoInvitationState from EMAIL_ID plus ALTERNATE_EMAILS and used to pick the
     * single or multiple empty-state text.
     */
    private var emailList: List<String>? = null
    /**
     * Index into cardInvitations of the row being acted on. The selection callbacks set it, and it
     * is read again after asynchronous replies arrive; the readers below index with it inside try
     * blocks or after a bounds check.
     */
    private var selectedPosition: Int = 0
    private var selectedInvitationId: String? = null
    /**
     * Null until a row is selected. refreshCards treats null like false, while handleCardAction
     * and the deep-link path unwrap it with !!, which throws if no row was selected.
     */
    private var isAccepted: Boolean? = null
    /**
     * Token from the last successful check-user reply, reset to null on its failures;
     * onServerEvent copies it into the login fragment's arguments.
     */
    private var authToken: String? = null
    /**
     * Assigned only when an organisation lookup succeeds. onServerEvent reads it, and a read
     * before the assignment throws UninitializedPropertyAccessException, which onServerEvent's
     * inner catch logs.
     */
    private lateinit var organisation: Organisation
    /**
     * Email used by the email-login flow. It is set from the invitation row or from the email
     * picker and unwrapped with !! when startLoginEmailFlow is called.
     */
    private var loginEmail: String? = ""
    internal var selectedRegion: String? = ""
    private var selectedEmail: String? = null
    /**
     * Provider value of the last Google or MSAL sign-in; it is saved through
     * AppUtils.saveLoginType and passed to loginWithEmail.
     */
    private var signInProvider: String = ""
    private var organisationId: String? = null
    private var organisationName: String? = null
    private var pendingErrorMessage: String = ""
    private var isLoading = false
    /**
     * False until the first list response or error arrives, and set false again during a
     * pull-to-refresh. onPrepare, onStart2 and onFinish leave the progress views alone while it is
     * false, so those loads show neither the inline bar nor the dialog.
     */
    private var isLoaded = false
    /**
     * Cleared when a page comes back empty while the cache table still has rows. loadMore then
     * sends nothing more until refreshCardInvitations sets it again.
     */
    private var canLoadMore = true
    private var isLoadingMore = false
    private val requestCode = 2
    private lateinit var lanleRiaAdapter: LanleRiaAdapter
    /**
     * Row holder received with the last selection and handed back to
     * lanleRiaAdapter.handleCardAction.
     */
    private var cardActionListener: LanleRiaAdapter.InvitationHolder? = null
    /**
     * Created by onStart2, shown by onPrepare and dismissed by onFinish. While onStart2 has not
     * created it, onPrepare shows no dialog.
     */
    private var progressDialog3: Dialog? = null
    /**
     * Database singleton assigned in createContentView; the cache table, the user table, SSO
     * tokens and region lookups all go through it.
     */
    private lateinit var databaseHelper: DatabaseHelper
    /**
     * Launcher for the Google One Tap intent sender. It is assigned once in init because a val
     * must be set during construction.
     */
    private val signInLauncher: ActivityResultLauncher<IntentSenderRequest>

    companion object Companion {
        // Tag used by the Timber calls in this class and returned by getTag.
        private var logTag = "LanleRia"

        fun getTag(): String {
            return logTag
        }
    }

    /**
     * Registering in the constructor meets the Activity Result API rule that launchers be
     * registered before the fragment is created. startGoogleSignIn launches it, and the result is
     * delivered to onGoogleSignInResult.
     */
    init {
        signInLauncher = registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()) { result ->
            onGoogleSignInResult(result)
        }
    }

    /**
     * Opens one row from the cached list. A row with status "new" is first reported as viewed; the
     * update response then opens its link. Any other row is opened directly. A position outside
     * the list throws, and the catch only logs it.
     */
    private fun handleCardClick(position: Int) {
        try {
            // The status compare ignores case, so "NEW" and "New" also take this branch.
            if (cardInvitations.get(position).status.equals("new", true)) {
                setSelectedPosition(
                    cardInvitations.get(position).invitationLink,
                    position
                )
                // Sends action "view". onCardUpdateInvitationDataResponseEvent then takes its
                // non-archive branch and opens the link of pendingCardInvitations at
                // selectedPosition, which was set just above.
                respondToInvitation(
                    cardInvitations.get(position).invitationId,
                    "view"
                )
            } else {
                if (AppUtils.isNetworkAvailable(activity)) {
                    // The !! throws when AppState has no instance, and the outer catch then logs
                    // it.
                    AppState.getInstance()!!.isShown = true
                    // A row with an empty link is skipped silently.
                    if (!AppUtils.isEmpty(cardInvitations.get(position).invitationLink)) {
                        AppUtils.openDeepLink(
                            activity,
                            cardInvitations.get(position).invitationLink
                        )
                    }
                } else {
                    // Offline: a snackbar is shown with the message for code ENO01 and nothing is
                    // opened.
                    AppUtils.showSnackBar(
                        coordinatorLayout,
                        ErrorMessages.getMessage(activity, "ENO01", null),
                        true
                    )
                }
            }

        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Starts the check-user call with login type "email" and the CURRENT_REGION preference. The
     * subscribers onServerEvent and onErrorEvent take the CheckUserSuccess and
     * LoginEmailDataErrorEvent types.
     */
    private fun startLoginEmailFlow(
        context: Context, emailId: String, clientCode: String,
        appType: String, email: String, deviceId: String
    ) {
        try {
            authPresenter.checkUser(
                context,
                emailId,
                clientCode,
                appType,
                email,
                "email",
                deviceId,
                this@LanleRiaFragment,
                userPrefs.getString(context, "CURRENT_REGION")
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Builds the MSAL callback used by handleOrganisationSignIn. A success stores the ID token
     * under GSANDMS_TOKEN and then either checks the user or auto-registers, depending on whether
     * the account's username is already in the SSO email list.
     */
    private fun createAuthenticationCallback(): AuthenticationCallback {
        return object : AuthenticationCallback {
            override fun onError(exception: MsalException) {
                // A client error whose message contains "already signed in", in any case, signs
                // the account out; no retry is made here, so the user has to start the sign-in
                // again. A null message makes the !! throw.
                if (exception is MsalClientException) {
                    if (exception.message!!.contains(
                            "already signed in",
                            ignoreCase = true
                        )
                    ) {
                        OneTapSignIn.signOut2()
                    }
                } else if (exception is MsalServiceException) {
                    // Service errors are only logged. Other MsalException subclasses are neither
                    // logged nor shown.
                    Timber.tag(logTag).e(exception)
                }
            }

            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                // The !! throws if the MICROSOFT entry has no value.
                signInProvider = LoginType.MICROSOFT.value!!
                AppUtils.saveLoginType(signInProvider)
                OneTapSignIn.mAccount = authenticationResult.account
                userPrefs.putString(
                    context,
                    "GSANDMS_TOKEN",
                    OneTapSignIn.mAccount!!.idToken
                )
                // The comparison with false sends only a known list that lacks the username to
                // AppUtils.checkUser. A null list gives null, which is not false, so it falls to
                // loginWithEmail, as does a list that already holds the username.
                if (AppUtils.getSsoEmailList(context, userPrefs)?.contains(OneTapSignIn.mAccount!!.username) == false) {
                    AppUtils.checkUser(
                        activity,
                        userPrefs,
                        OneTapSignIn.mAccount!!.idToken,
                        this@LanleRiaFragment
                    )
                } else {
                    loginWithEmail(signInProvider,
                        OneTapSignIn.mAccount!!.username)
                }

                // Signs the MSAL account out after the token has been handed on, so each sign-in
                // starts fresh.
                OneTapSignIn.signOut2()
            }

            override fun onCancel() {
                /* User canceled the authentication */
            }
        }
    }

    /**
     * Auto-registers through SSO with the token stored under GSANDMS_TOKEN and the region of the
     * selected invitation. EMAIL_ID and IS_NOT_REGISTERED are written before the call. If
     * selectedPosition is out of range, the indexing throws and the catch only logs it, so the
     * preferences stay written but no request is sent.
     */
    private fun loginWithEmail(loginType: String, email: String) {
        try {
            userPrefs.putString(activity, "EMAIL_ID", email)
            userPrefs.putBoolean(
                context,
                "IS_NOT_REGISTERED",
                true
            )
            authPresenter.autoRegisterSimple(
                context,
                "professionalid123",
                AppUtils.getVersionCodeName(activity, false),
                requireActivity().resources.getString(io.id123.professionalid.R.string.app_type),
                userPrefs.getString(context, "GSANDMS_TOKEN"),
                DeviceIdProvider().getDeviceId(activity),
                "Android",
                AppUtils.getDeviceName(),
                "Android",
                this@LanleRiaFragment,
                cardInvitations[selectedPosition].region,
                "sso",
                loginType
            )
        } catch (e: Exception) {
            Timber.tag(logTag).e(e)
        }
    }

    /**
     * Entry point once the user confirms the organisation dialog. The flag, id and name are set
     * first, then the sign-in for the first card's provider starts. cards must not be empty: the
     * index here sits outside any try, unlike the one in handleOrganisationSignIn.
     */
    internal fun handleOrganisationSelected(organization: Organisation) {
        AppState.getInstance()?.isBusy = true
        organisationId = organization.organisationId
        organisationName =
            organization.cards[0].ssoConfig?.name
        handleOrganisationSignIn(organization)
    }

    /**
     * Chooses the sign-in for the first card's SSO provider. GOOGLE starts One Tap, MICROSOFT
     * starts MSAL with the user.read scope, and SSO opens a login URL built by AppUtils. Any other
     * value, or a null config, does nothing.
     */
    private fun handleOrganisationSignIn(
        organization: Organisation
    ) {
        try {
            val provider =
                organization.cards[0].ssoConfig?.provider
            if (provider == LoginType.GOOGLE.value) {
                startGoogleSignIn()
            } else if (provider == LoginType.MICROSOFT.value) {
                OneTapSignIn.singleAccountApp.signIn(
                    requireActivity(),
                    null,
                    getUserReadScopes(),
                    createAuthenticationCallback()
                )
            } else if (provider == LoginType.SSO.value) {
                // The helper receives selectedPosition, userPrefs and the organisation, and the
                // URL it returns is opened as a deep link.
                val organisationLoginUrl = AppUtils.loginSSOWithSSOUrl(
                    activity,
                    selectedPosition,
                    organization,
                    userPrefs
                )
                AppUtils.openDeepLink(activity, organisationLoginUrl)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Asks One Tap for a sign-in. On success it records the SSO region-change mode and launches
     * the returned intent sender through signInLauncher; failure and cancel are only logged.
     */
    private fun startGoogleSignIn() {
        OneTapSignIn.oneTapClient.beginSignIn(
            OneTapSignIn.signInRequest)
            .addOnSuccessListener(requireActivity()) { result ->
                try {
                    // Set before launching, so the mode is already in place when the result
                    // arrives.
                    AppConstants.currentMode =
                        LoginFlowType.SSO_REGION_CHANGE
                    val signInIntentSender = result.pendingIntent.intentSender
                    val intentSenderRequest =
                        IntentSenderRequest.Builder(signInIntentSender)
                            .build()
                    signInLauncher.launch(intentSenderRequest)
                } catch (e: Exception) {
                    // A failure to build or launch the request is shown to the user as a short
                    // toast with the exception text.
                    Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
                }
            }
            .addOnFailureListener(requireActivity()) { e ->
                Timber.tag(logTag)
                    .d("Google Sign-In Failed: %s", e.message)
            }
            .addOnCanceledListener(requireActivity()) {
                Timber.tag(logTag)
                    .d("Google Sign-In canceled")
            }
    }

    /**
     * Handles the One Tap result. On RESULT_OK the credential's ID token is stored and the same
     * check-user or auto-register choice as the MSAL callback is made, using the credential id as
     * the email. Any other result code is only logged.
     */
    private fun onGoogleSignInResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val credential = OneTapSignIn.oneTapClient.getSignInCredentialFromIntent(result.data)
            signInProvider = LoginType.GOOGLE.value!!
            AppUtils.saveLoginType(signInProvider)
            // 1- Pick the authToken from credential and store GS+ to the sharedPrefs
            userPrefs.putString(
                context,
                "GSANDMS_TOKEN",
                credential.googleIdToken
            )
            // 3- Check gs+ for same user
            if (AppUtils.getSsoEmailList(context, userPrefs)?.contains(credential.id) == false) {
                // Runs only when a known SSO email list lacks the credential id. A null list goes
                // to the else branch, as it does for the MSAL callback.
                AppUtils.checkUser(
                    activity,
                    userPrefs,
                    credential.googleIdToken,
                    this@LanleRiaFragment
                )
            } else {
                loginWithEmail(signInProvider, credential.id)
            }
        } else {

            Timber.tag(logTag).d("Google sign in failed")
        }
    }

    /**
     * Lower-cases "user.read" with the default locale and splits it on spaces, which yields the
     * one-element array ["user.read"].
     */
    private fun getUserReadScopes(): Array<String> {
        return "user.read".lowercase(Locale.getDefault()).split(" ").toTypedArray()
    }

    /**
     * Writes a region to CURRENT_REGION; the other writes in this class call putString directly.
     */
    private fun saveCurrentRegion(region: String) {
        userPrefs.putString(
            context,
            "CURRENT_REGION",
            region
        )
    }

    /**
     * Sends an auto-register request with source "card-invite", platform "Android" and the current
     * CURRENT_REGION. onServerEvent calls it with the token read from the invitation link.
     */
    private fun sendLanleRia(
        context: Context, emailId: String,
        clientCode: String, appType: String,
        id: String, deviceId: String,
        templateId: String, credentialID: String
    ) {
        authPresenter.autoRegister(
            context,
            emailId,
            clientCode,
            appType,
            id,
            deviceId,
            templateId,
            "Android",
            credentialID,
            "Android",
            this@LanleRiaFragment,
            userPrefs.getString(context, "CURRENT_REGION"),
            "card-invite"
        )
    }

    /**
     * Finishes the selected action once the user is signed in. An accepted row goes to the
     * adapter's delete dialog; otherwise the row goes through handleLanleRiaClick. A null
     * isAccepted fails the "== true" test and takes the click path. For example, with three rows
     * and selectedPosition 3, both branches only log.
     */
    override fun refreshCards() {
        try {
            if (isAccepted == true) {
                if (selectedPosition >= 0 && selectedPosition < cardInvitations.size) {
                    lanleRiaAdapter.showDeleteDialog(selectedPosition)
                } else {
                    Timber.d("Invalid position or mCardInvitationsArrayList is null")
                }
            } else {
                if (selectedPosition >= 0 && selectedPosition < cardInvitations.size) {
                    handleLanleRiaClick(cardInvitations[selectedPosition], selectedPosition)
                } else {
                    Timber.d("Invalid position or mCardInvitationsArrayList is null")
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error handling login success: $e")
        }
    }

    override fun onAccountSelected(account: NotificationResponse?) {
    }

    /**
     * Prepares progress UI after a resume. The flags are checked only once the first response has
     * arrived: while a load-more is pending the inline bar is shown, otherwise a loading dialog is
     * created for onPrepare to show. No dialog is created while the activity is finishing.
     */
    override fun onStart2() {
        try {
            if (isLoaded) {
                if (isLoading) {
                    progressView.visibility = View.VISIBLE
                } else {
                    if (!requireActivity().isFinishing) {
                        progressDialog3 = LoadingDialog.create(activity)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Looks up the organisation for the invitation template, so that
     * onOrganisationResponseEventForDeepLinking can choose a sign-in route. The default regionName
     * is read from CURRENT_REGION when the call is made, so a caller that writes CURRENT_REGION
     * just before and omits the argument passes the new value.
     */
    private fun startLanleRiaFlow(
        context: Context, emailId: String,
        clientCode: String, appType: String,
        id: String, deviceId: String,
        email: String, templateId: String,
        isLogin: Boolean, regionName: String? = userPrefs.getString(context, "CURRENT_REGION")
    ) {
        try {
            organisationRequest.fetchOrganisationForDeepLinking(
                context,
                emailId,
                clientCode,
                appType,
                id,
                deviceId,
                email,
                templateId,
                this,
                regionName,
                isLogin
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Passes the last selection back to the adapter. If isAccepted is still null the !! throws,
     * and the catch logs it.
     */
    fun handleCardAction() {
        try {
            lanleRiaAdapter.handleCardAction(
                selectedPosition,
                isAccepted!!,
                cardActionListener
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Sends the action for one invitation with the DEFAULT_REGION preference and this fragment as
     * listener.
     */
    private fun sendInvitationRequest(
        version: String,
        appType: String,
        token: String,
        deviceToken: String,
        invitationId: String,
        action: String
    ) {
        cardUpdateApi.updateLanleRia(
            activity,
            "professionalid123",
            version,
            appType,
            token,
            deviceToken,
            invitationId,
            action,
            this,
            userPrefs.getString(activity, "DEFAULT_REGION")
        )
    }

    /**
     * Asks for the invitation count using the given preferences and their DEFAULT_REGION. Nothing
     * is sent when userPrefs is null, and a null repository makes the !! throw.
     */
    private fun updateLanleRia(
        notificationRequest: NotificationRepository?,
        tenantId: String,
        clientId: String,
        mobile: String,
        appType: String,
        token: String,
        deviceId: String,
        userPrefs: SharedPrefs?
    ) {
        userPrefs?.let {
            notificationRequest!!.requestLanleRiaCount(
                tenantId,
                clientId,
                mobile,
                appType,
                token,
                deviceId,
                it,
                it.getString(activity, "DEFAULT_REGION")
            )
        }
    }

    /**
     * Replaces the rows the adapter draws and redraws the list. The argument must not be
     * cardInvitations itself, because clear would empty it before addAll copies it.
     */
    private fun updateAdapter(lanleRiaArrayList: ArrayList<LanleRia>) {
        try {
            // Update the adapter with new data
            cardInvitations.clear()
            cardInvitations.addAll(lanleRiaArrayList)
            lanleRiaAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Binds the layout views to the lateinit fields. It must run before anything that reads them,
     * which is why createContentView calls it first. A null view makes the !! throw.
     */
    override fun onViewCreated2(view: View?) {
        toolbar = requireActivity().findViewById<View>(io.id123.professionalid.R.id.toolbar) as Toolbar
        lanleRiaListView = view!!.findViewById(io.id123.professionalid.R.id.list_view) as ListView
        swipeRefreshLayout =
            view.findViewById(io.id123.professionalid.R.id.swipe_refresh_layout) as SwipeRefreshLayout
        coordinatorLayout = view.findViewById(io.id123.professionalid.R.id.coordinatorLayout) as CoordinatorLayout
        progressView = view.findViewById(io.id123.professionalid.R.id.progress_view) as ProgressBar
        linearLayoutListView = view.findViewById(io.id123.professionalid.R.id.linear_list_view) as LinearLayout
        linearLayoutNoLanleRia = view.findViewById(io.id123.professionalid.R.id.linear_no_card_invitation) as LinearLayout
        textViewEmailId = view.findViewById(io.id123.professionalid.R.id.email_id) as TextView
        tvNoInvitationNote = view.findViewById(io.id123.professionalid.R.id.tv_no_invitation_note) as TextView
        btnCancel = view.findViewById(io.id123.professionalid.R.id.button_cancel) as TextView
        // The cancel button only hides the email selection popup.
        btnCancel.setOnClickListener(View.OnClickListener { view1: View? ->
            onCancelPopupClick(view1!!)
        })
        relativeEmailSelectionPopup =
            view.findViewById(io.id123.professionalid.R.id.relative_email_selection_popup) as RelativeLayout
        emailListView = view.findViewById(io.id123.professionalid.R.id.lv_email) as ListView
    }

    private fun onCancelPopupClick(view: View) {
        relativeEmailSelectionPopup.visibility = View.GONE
    }

    /**
     * Inflates the layout, binds the views and sets the title, then creates the adapter over
     * cardInvitations. Cached rows are shown at once, a first page is fetched when the network is
     * up, and the refresh and scroll listeners are attached.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View =
            inflater!!.inflate(io.id123.professionalid.R.layout.fragment_card_invitation, container, false);
        onViewCreated2(view)
        val title = getString(io.id123.professionalid.R.string.card_invitation)
        setupToolbar(title)
        // The adapter built next receives this helper, so it must be assigned before the adapter
        // is created.
        databaseHelper = DatabaseHelper.getInstance(activity)
        // Initialize LanleRiaAdapter
        lanleRiaAdapter = LanleRiaAdapter(
            getActivity(),
            cardInvitations,
            this,
            this,
            this,
            coordinatorLayout,
            this,
            databaseHelper
        )
        lanleRiaListView.setAdapter(lanleRiaAdapter)
        // Rows cached by earlier responses. Both lists are seeded from them, so a tap works before
        // the server replies.
        val lanleRiaArrayList = databaseHelper.cardInvitations
        if (lanleRiaArrayList.isNotEmpty()) {
            pendingCardInvitations.clear()
            pendingCardInvitations.addAll(lanleRiaArrayList)
            updateAdapter(lanleRiaArrayList)
        }
        // With an empty cache the empty-state layout is shown until a response brings rows.
        if (lanleRiaArrayList.isEmpty()) {
            showNoInvitationState()
        }
        // Reset page cursor for new fetch
        pageCursor = "0"
        // Fetch card invitations from the server
        if (AppUtils.isNetworkAvailable(activity)) {
            // When offline, no request is sent and the screen keeps the cached rows or the empty
            // state.
            fetchCardInvitations(
                AppUtils.getVersionCodeName(activity, false),
                resources.getString(io.id123.professionalid.R.string.app_type),  // Application type
                userPrefs.getString(activity, "USER_TOKEN"),  // Authorization token
                userPrefs.getString(activity, "DEVICE_TOKEN"),  // Device token
                pageCursor  // Pagination cursor
            )
        }
        // Pull-to-refresh listener
        swipeRefreshLayout.setOnRefreshListener { refreshCardInvitations() }
        // Pagination listener for card invitations list view
        lanleRiaListView.setOnScrollListener(object : AbsListView.OnScrollListener {
            // Last state reported by onScrollStateChanged. It stays 0, which is
            // AbsListView.SCROLL_STATE_IDLE, until the user first scrolls.
            private var scrollState = 0
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                this.scrollState = scrollState
            }

            override fun onScroll(
                view: AbsListView, firstVisibleItem: Int,
                visibleItemCount: Int, totalItemCount: Int
            ) {
                // Ignores onScroll calls while idle, such as the one made when the adapter is set,
                // so layout alone does not start paging.
                if (scrollState == 0) return
                val currentLastVisibleItem = firstVisibleItem + visibleItemCount
                // Fires when the last row is visible. For example, firstVisibleItem 2 plus 8
                // visible rows equals a total of 10, so loadMore runs and 10 is recorded; further
                // scrolling at that same end does not fire again.
                if (currentLastVisibleItem == totalItemCount &&
                    lastScrollPosition != currentLastVisibleItem
                ) {
                    lastScrollPosition = currentLastVisibleItem
                    loadMore()
                }
            }

            // Requests the next page only when no pull-to-refresh is running, at least five rows
            // are shown, canLoadMore is set and the network is available.
            private fun loadMore() {
                if (!swipeRefreshLayout.isRefreshing
                    && cardInvitations.size >= 5 && canLoadMore
                ) {
                    if (AppUtils.isNetworkAvailable(Objects.requireNonNull(activity))) {
                        // Set only when a request is sent. onPrepare consumes it to show the
                        // inline progress bar instead of the dialog, and refreshCardInvitations
                        // returns early while it is true.
                        isLoading = true
                        isLoadingMore = true
                        // The offset is the number of rows shown. With 10 rows the next request
                        // asks for offset 10 with limit 10.
                        pageCursor = "" + getListSize(cardInvitations)
                        fetchCardInvitations(
                            AppUtils.getVersionCodeName(activity, false),
                            resources.getString(io.id123.professionalid.R.string.app_type),  // Application type
                            userPrefs.getString(activity, "USER_TOKEN"),  // Authorization token
                            userPrefs.getString(activity, "DEVICE_TOKEN"),  // Device token
                            pageCursor  // Pagination cursor
                        )
                    }
                }
            }
        })
        return view
    }

    /**
     * Records the tapped row and starts the organisation lookup for its template and region.
     * isLogin is true when the row's status is "accepted", ignoring case. The email parameter is
     * stored in selectedInvitationId and the invitationId parameter in selectedEmail, and the
     * invitationId parameter is also the lookup's email argument; a null invitationId makes the !!
     * throw outside any try.
     */
    override fun onLanleRiaSelected(
        position: Int,
        email: String?,
        invitationId: String?,
        isAccepted: Boolean,
        listener: LanleRiaAdapter.InvitationHolder?
    ) {
        selectedPosition = position
        selectedInvitationId = email
        this.isAccepted = isAccepted
        selectedEmail = invitationId
        cardActionListener = listener
        // Pass the template ID and email to start the login flow
        startLanleRiaFlow(
            requireActivity(),
            "professionalid123",
            AppUtils.getVersionCodeName(activity, false),
            requireActivity().resources.getString(io.id123.professionalid.R.string.app_type),
            "",
            DeviceIdProvider().getDeviceId(activity),
            invitationId!!,
            cardInvitations[position].templateId,
            cardInvitations[position].status.equals("accepted", true),
            cardInvitations[position].region
        )
    }

    /**
     * CURRENT_REGION is set to an empty string, not removed, which the isNotEmpty check in
     * onAutoRegistrationEvent treats as no pending region.
     */
    override fun clearCurrentRegion() {
        activity?.run {
            userPrefs.putString(this, "CURRENT_REGION", "")
        }
    }

    /**
     * Only the position is used. A null position leaves the previous selection in place.
     */
    override fun setSelectedPosition(
        link: String?, position: Int?
    ) {
        // Set the current card invitation position
        position?.let {
            selectedPosition = it
        }
    }

    /**
     * Requests one page of 10 rows starting at pageCursor, for the DEFAULT_REGION, together with
     * the list of emails read from the user table. pageCursor must hold digits, or toInt throws.
     */
    private fun fetchCardInvitations(
        email: String, appType: String,
        token: String, deviceId: String,
        pageCursor: String
    ) {
        val regionArray : ArrayList<String> = AppUtils.getAppEmailIdFromUserTable(databaseHelper)

        lanleRiaApi.getCardInvitations(
            activity,
            "professionalid123",
            email,
            appType,
            token,
            deviceId,
            10,
            pageCursor.toInt(),
            userPrefs.getString(context, "DEFAULT_REGION"),
            regionArray,
            this
        )
    }

    /**
     * Row count as a decimal string, used as the next page offset.
     */
    private fun getListSize(list: ArrayList<LanleRia>): String {
        return list.size.toString()
    }

    /**
     * Hides the inline bar after the first response has arrived, and dismisses the dialog if it is
     * showing.
     */
    override fun onFinish() {
        try {
            if (isLoaded) progressView.visibility = View.GONE
            if (progressDialog3 != null &&
                progressDialog3!!.isShowing
            ) progressDialog3!!.dismiss()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Shown when a request starts. Nothing happens before the first response. After that, a
     * pending load-more shows the inline bar and consumes the flag; otherwise the dialog from
     * onStart2 is shown if it exists and the activity is not finishing.
     */
    override fun onPrepare() {
        try {
            if (!isLoaded) return
            if (isLoading) {
                isLoading = false
                progressView.visibility = View.VISIBLE
            } else if (!requireActivity().isFinishing && progressDialog3 != null) {
                // Any exception from show is dropped here, so it is neither logged nor passed to
                // the outer catch.
                try {
                    progressDialog3!!.show()
                } catch (ignored: Exception) {
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Sends the action for one invitation with the stored user and device tokens. handleCardClick
     * and handleLanleRiaClick use it with "view".
     */
    override fun respondToInvitation(
        mInvitationId: String,
        mAction: String
    ) {
        sendInvitationRequest(
            AppUtils.getVersionCodeName(activity, false),
            resources.getString(io.id123.professionalid.R.string.app_type),  // Application type
            userPrefs.getString(activity, "USER_TOKEN"),  // Authorization token
            userPrefs.getString(activity, "DEVICE_TOKEN"),  // Device token
            mInvitationId,
            mAction  // Action
        )
    }

    /**
     * Tapping the popup's background hides the email selection popup.
     */
    private fun onEmailPopupClick(view: View) {
        relativeEmailSelectionPopup.visibility = View.GONE
    }

    /**
     * Handles the auto-register reply. On success it commits CURRENT_REGION as DEFAULT_REGION,
     * logs a registration or login event, saves the invitation email and the new tokens, then
     * calls refreshCards to finish the selected action. On failure it clears CURRENT_REGION and
     * removes a user from the database.
     */
    @Subscribe
    fun onAutoRegistrationEvent(autoRegisterDataResponseEvent: AutoRegisterDataResponseEvent) {
        val isSuccess = autoRegisterDataResponseEvent.registration.status.equals("success", true)
        if (isSuccess) {
            AppState.getInstance()!!.isBusy = true
            val savedRegion = userPrefs.getString(
                activity, "CURRENT_REGION"
            )
            // An empty CURRENT_REGION leaves DEFAULT_REGION unchanged. Otherwise CURRENT_REGION is
            // copied over and then cleared, so it holds a region only while a flow is running.
            if (savedRegion.isNotEmpty()) {
                userPrefs.putString(
                    activity,
                    "DEFAULT_REGION", savedRegion
                )
                userPrefs.putString(activity, "CURRENT_REGION", "")
            }

            // Log analytics event
            AnalyticsTracker.logEvent(
                if (autoRegisterDataResponseEvent.registration.type.equals(
                        "register", true
                    )
                ) AnalyticsTracker.EVENT_REGISTRATION else AnalyticsTracker.EVENT_LOGIN,
                "status",
                "attempt"
            )

            // Handle email update
            try {
                // The email comes from the selected row of cardInvitations. It is saved to
                // preferences and the user table under the region just committed; a bad index is
                // only logged and the tokens below are still stored.
                val email = cardInvitations[selectedPosition].invitationEmail
                if (email != null) {
                    userPrefs.putString(activity, "EMAIL_ID", email)
                    val emailModel = UserInfo()
                    emailModel.email = email
                    databaseHelper.insertUserInfo(
                        emailModel, null,
                        userPrefs.getString(activity, "DEFAULT_REGION")
                    )
                }
            } catch (e: Exception) {
                Timber.e(e)
            }

            // Store authentication tokens
            userPrefs.putString(
                activity, "USER_TOKEN",
                autoRegisterDataResponseEvent.registration.userToken
            )
            // Both tokens are stored before refreshCards, because the invitation requests it
            // starts read USER_TOKEN and DEVICE_TOKEN from preferences.
            userPrefs.putString(
                activity, "DEVICE_TOKEN",
                autoRegisterDataResponseEvent.registration.deviceToken
            )

            refreshCards()
        } else {
            // A failed registration leaves no pending region behind.
            clearCurrentRegion()

            // Update database error state
            try {
                databaseHelper
                    .removeUser(pendingErrorMessage)
            } catch (e: Exception) {
                Timber.tag(logTag).e(e)
            }
        }
    }

    /**
     * Shows the registration error, clears CURRENT_REGION and removes a user from the database. An
     * exception at any step skips the rest and is logged.
     */
    @Subscribe
    fun onAutoRegistrationEventError(
        autoRegisterDataErrorEvent: AutoRegisterDataErrorEvent
    ) {
        try {
            AppUtils.showSnackBar(
                coordinatorLayout, ErrorMessages.getMessage(
                    activity, autoRegisterDataErrorEvent.errorCode,
                    autoRegisterDataErrorEvent.errorMessage
                ), true
            )

            clearCurrentRegion()

            databaseHelper.removeUser(pendingErrorMessage)

        } catch (e: Exception) {
            Timber.tag(logTag).e(e)
        }
    }

    /**
     * Stops the refresh spinner and reports a list failure. A blocked error code logs the user out
     * when SUCCESS_DASHBOARD is set; otherwise every error becomes a snackbar. isLoaded is then
     * set, so later loads use the progress views.
     */
    @Subscribe
    fun onLanleRiaDataErrorEvent(lanleRiaErrorEvent: LanleRiaErrorEvent) {
        swipeRefreshLayout.isRefreshing = false

        if (ErrorMessages().blockedCodes
                .contains(lanleRiaErrorEvent.errorCode)
        ) {
            if (userPrefs.getString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                // Logout action
                AppUtils.logoutUser(
                    activity, userPrefs,
                    lanleRiaErrorEvent.errorCode,
                    lanleRiaErrorEvent.errorMessage, coordinatorLayout
                )
            } else {
                AppUtils.showSnackBar(
                    coordinatorLayout,
                    ErrorMessages.getMessage(
                        activity,
                        lanleRiaErrorEvent.errorCode,
                        lanleRiaErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            AppUtils.showSnackBar(
                coordinatorLayout, ErrorMessages.getMessage(
                    activity, lanleRiaErrorEvent.errorCode,
                    lanleRiaErrorEvent.errorMessage
                ), true
            )
        }
        isLoaded = true
    }

    /**
     * Applies a list page. On success a first page ("0") clears the pending list and the cache
     * table before storing its rows, and later pages append. An empty page stops paging when the
     * cache still has rows. isLoaded is set whatever the status.
     */
    @Subscribe
    fun
            onLanleRiaDataResponseEvent(lanleRiaResponseEvent: LanleRiaResponseEvent) {
        swipeRefreshLayout.isRefreshing = false

        if (lanleRiaResponseEvent.response.status.equals("success", true)) {
            if ((pageCursor == "0")) {
                pendingCardInvitations.clear()
                databaseHelper.deleteFromTable("iDeeDashboardLanleRiaInfo")
            }
            // Every non-empty page is inserted into the cache table, so after pages of 10 and 3
            // rows the table holds 13 rows, which createContentView shows next time.
            if (lanleRiaResponseEvent.response.cardInvitations!!.isNotEmpty()) {
                databaseHelper
                    .insertCardInvitations(lanleRiaResponseEvent.response.cardInvitations)
            }
            // Example: the first page returns 10 rows, so pending becomes those 10 and the list
            // shows 10; a load-more at cursor "10" returning 3 rows appends them, and the list
            // shows 13.
            if (lanleRiaResponseEvent.response.cardInvitations!!.isNotEmpty()) {
                    if ((pageCursor == "0")) {
                        pendingCardInvitations.clear()
                    }
                    pendingCardInvitations.addAll(lanleRiaResponseEvent.response.cardInvitations!!)
                updateAdapter(pendingCardInvitations)

            } else if (databaseHelper.cardInvitations.size > 0) {
                // Reached when a later page is empty. The table still holds the earlier pages, so
                // paging stops; a refresh sets canLoadMore again.
                canLoadMore = false
                isLoadingMore = false
            } else {
                // On a first page with no rows the table was just deleted, so the check above
                // reads 0 and the list is emptied here.
                if ((pageCursor == "0")) {
                    pendingCardInvitations.clear()
                }
                updateAdapter(pendingCardInvitations)
            }
        }
        // isLoaded is set before the second pass below, so the progress callbacks act from here
        // on.
        isLoaded = true
                // Repeats the status check against the same response and pageCursor. Beyond what
                // the pass above already did, its effect is to switch between the list layout and
                // the empty-state layout.
                swipeRefreshLayout.isRefreshing = false

                if (lanleRiaResponseEvent.response.status.equals("success", true)) {
                    if ((pageCursor == "0")) {
                        pendingCardInvitations.clear()
                        databaseHelper.deleteFromTable("iDeeDashboardLanleRiaInfo")
                    }
                    if ((pageCursor == "0") && lanleRiaResponseEvent.response.cardInvitations!!.isNotEmpty()) {
                        databaseHelper
                            .insertCardInvitations(lanleRiaResponseEvent.response.cardInvitations)
                    }

                    // A page with rows always shows the list layout and hides the empty state.
                    if (lanleRiaResponseEvent.response.cardInvitations!!.isNotEmpty()) {
                        linearLayoutNoLanleRia.visibility = View.GONE
                        linearLayoutListView.visibility = View.VISIBLE
                        if ((pageCursor == "0")) {
                            pendingCardInvitations.clear()
                            pendingCardInvitations.addAll(lanleRiaResponseEvent.response.cardInvitations!!)
                        }
                        updateAdapter(pendingCardInvitations)

                    } else if (databaseHelper
                            .cardInvitations!!.size > 0
                    ) {
                        canLoadMore = false
                        isLoadingMore = false
                    } else {
                        // The empty-state layout appears only when no rows are shown. For an empty
                        // first page the pass above already emptied cardInvitations, so the empty
                        // state appears.
                        if (cardInvitations.size == 0) {
                            linearLayoutListView.visibility = View.GONE
                            linearLayoutNoLanleRia.visibility = View.VISIBLE
                        }
                    }
                }
        isLoaded = true

    }

    /**
     * Reports a failed view or archive action. A blocked code logs the user out when
     * SUCCESS_DASHBOARD is set; otherwise the message becomes a snackbar. Any exception is logged.
     */
    @Subscribe
    fun onCardUpdateInvitationDataErrorEvent(cardUpdateInvitationErrorEvent: CardUpdateInvitationErrorEvent) {
        try {
            if (ErrorMessages().blockedCodes
                    .contains(cardUpdateInvitationErrorEvent.errorCode)
            ) {
                if (userPrefs.getString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                    // Logout action
                    AppUtils.logoutUser(
                        activity,
                        userPrefs,
                        cardUpdateInvitationErrorEvent.errorCode,
                        cardUpdateInvitationErrorEvent.errorMessage,
                        coordinatorLayout
                    )
                } else {
                    AppUtils.showSnackBar(
                        coordinatorLayout,
                        ErrorMessages.getMessage(
                            activity,
                            cardUpdateInvitationErrorEvent.errorCode,
                            cardUpdateInvitationErrorEvent.errorMessage
                        ),
                        true
                    )
                }
            } else {
                AppUtils.showSnackBar( coordinatorLayout,
                    ErrorMessages.getMessage(
                        activity,
                        cardUpdateInvitationErrorEvent.errorCode,
                        cardUpdateInvitationErrorEvent.errorMessage
                    ),
                    true
                )
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Handles a successful invitation action. Every success refreshes the invitation count. An
     * archive reloads the list from offset 0; any other action, such as "view", opens the selected
     * row's link from pendingCardInvitations unless its date check stops it.
     */
    @Subscribe
    fun
            onCardUpdateInvitationDataResponseEvent(
        cardUpdateInvitationResponseEvent: CardUpdateInvitationResponseEvent) {
        try {
            // A reply without "success" status, ignoring case, does nothing at all.
            if (cardUpdateInvitationResponseEvent.response.status.equals(
                    "success",
                    true
                )
            ) {
                // Refresh the notifications
                updateLanleRia(
                    notificationRepository,
                    "professionalid123",
                    "professionalid123",
                    AppUtils.getVersionCodeName(context, false),
                    requireContext().resources.getString(io.id123.professionalid.R.string.app_type),
                    userPrefs.getString(context, "USER_TOKEN"),
                    userPrefs.getString(context, "DEVICE_TOKEN"),
                    userPrefs
                )

                // Check if the action is to archive the invitation
                if (cardUpdateInvitationResponseEvent.response.action.equals(
                        "archive",
                        true
                    )
                ) {
                    AppUtils.showMessage(
                        cardUpdateInvitationResponseEvent.response.message,
                        activity,
                        false
                    )

                    // When the archived row was the last pending one, the pending list and the
                    // cache table are emptied before the reload.
                    if(pendingCardInvitations.size == 1){
                        // Clear the pending invitations if only one is left
                        pendingCardInvitations.clear()
                        databaseHelper.deleteFromTable("iDeeDashboardLanleRiaInfo")
                    }

                    // Fetch new card invitations only for archive action
                    pageCursor = "0"
                    // Resetting pageCursor first makes the reply count as a first page, which
                    // rebuilds the cache and the list.
                    fetchCardInvitations(
                        AppUtils.getVersionCodeName(activity, false),
                        resources.getString(io.id123.professionalid.R.string.app_type),  // Application type
                        userPrefs.getString(activity, "USER_TOKEN"),  // Authorization token
                        userPrefs.getString(activity, "DEVICE_TOKEN"),  // Device token
                        pageCursor  // Pagination cursor
                    )
                } else {
                    // Check AppState and handle navigation
                    AppState.getInstance()!!.isShown = true
                    // Marks that the link is opened from this screen before it is opened.
                    AppConstants.isFromLanleRia = true

                    // Navigate using the invitation link
                    if (!AppUtils.isEmpty(
                            pendingCardInvitations[selectedPosition].invitationLink
                        )
                    ) {
                        // The meta value is cast with "as?" to String. An empty value opens the
                        // link without the date check.
                        if (AppUtils.isEmpty(
                                pendingCardInvitations[selectedPosition].invitationMeta as? String
                            )
                        ) {
                            AppUtils.openLink(
                                getActivity(),
                                pendingCardInvitations[selectedPosition].invitationLink
                            )
                        } else {
                            // When DateHelper reports the meta date as after the current date, the
                            // method returns and the link is not opened.
                            if (DateHelper()
                                    .isDateAfter(
                                        pendingCardInvitations[selectedPosition].invitationMeta, DateHelper().getCurrentDate()
                                    )
                            ) {
                                return
                            }
                            AppUtils.openLink(
                                getActivity(),
                                pendingCardInvitations[selectedPosition].invitationLink
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Opens a row after sign-in. It first stores SSO details when the stored token's email claim
     * is a known SSO email, then treats the row like handleCardClick does. The second parameter is
     * a list position even though it is named region; it goes into setSelectedPosition.
     */
    private fun handleLanleRiaClick(invitation: LanleRia, region: Int) {
        try {
            val storedToken = userPrefs.getString(context, "GSANDMS_TOKEN");
            var savedGsmsToken: String? = storedToken
            // With no token in GSANDMS_TOKEN, the token saved for the row's institution is read
            // from the database.
            if(storedToken.isEmpty())
               savedGsmsToken = databaseHelper.getTokenByIid(invitation.institutionId)
            // Decode token to retrieve details
            val emailId = JwtUtils().getClaim(savedGsmsToken, "email")
            // A token with an email claim but no exp claim makes expTime!! throw at the
            // saveSosDetail call. The catch then logs it and the row is not opened.
            val expTime = JwtUtils().getClaim(
                savedGsmsToken,
                "exp"
            )
            if (!emailId.isNullOrEmpty()) {
                val emailIdList = AppUtils.getSsoEmailList(context, userPrefs)
                // SSO details are saved only when the email claim is in the SSO email list and a
                // token exists.
                if (emailIdList?.contains(emailId) == true && !savedGsmsToken.isNullOrEmpty()) {
                    saveSosDetail(invitation.institutionId, savedGsmsToken, emailId, expTime!!, invitation.region)
                }
            }
            // Check invitation status and handle accordingly
            if (invitation.status.equals("new", true)) {
                // Update the position and link for new invitations
                setSelectedPosition(invitation.invitationLink, region)
                // A "new" row, matched ignoring case, is reported as viewed; the link is then
                // opened by the update response handler.
                respondToInvitation(invitation.invitationId, "view")
            } else {
                // Other rows open their deep link at once when online, or show the ENO01
                // no-connection snackbar when offline.
                if (AppUtils.isNetworkAvailable(activity)) {
                    AppState.getInstance()?.isShown = true
                    AppUtils.openDeepLink(activity, invitation.invitationLink)
                } else {
                    AppUtils.showSnackBar(coordinatorLayout,
                        ErrorMessages.getMessage(activity, "ENO01", getString(io.id123.professionalid.R.string.no_internet_connection)), true)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error handling invitation click")
        }
    }

    /**
     * Stores the token, email, expiry and region for the institution with status "OK" and an empty
     * third field. A database exception is only logged.
     */
    private fun saveSosDetail(
        institutionId: String?,
        token: String,
        email: String,
        expiry: String,
        region: String?
    ) {
        try {
            databaseHelper.insertSsoDetails(institutionId, token, "", email, "OK", expiry, region)
        } catch (e: Exception) {
            Timber.e(e, "Error inserting SOS detail")
        }
    }

    /**
     * A failed check-user call shows its message, clears CURRENT_REGION and drops authToken.
     */
    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        try {
            AppUtils.showMessage(
                loginEmailDataErrorEvent.errorMessage,
                activity, true)
            userPrefs.putString(activity, "CURRENT_REGION", "")
            authToken = null
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Handles a failed organisation lookup. The user is logged out only when DEFAULT_REGION equals
     * the primary region and the code is blocked; every other case shows the message.
     * CURRENT_REGION is cleared in both cases, so a null event still ends the flow.
     */
    @Subscribe
    fun onOrganisationErrorEventForDeepLinking(organisationErrorEvent: OrganisationErrorEvent?) {
        if ((userPrefs.getString(
                requireContext(), "DEFAULT_REGION"
            ) == AppConstants.primaryRegion) && ErrorMessages().blockedCodes
                .contains(organisationErrorEvent?.errorCode)
        ) {
            AppUtils.logoutUser(
                activity, userPrefs, organisationErrorEvent?.errorCode,
                organisationErrorEvent?.errorMessage, coordinatorLayout
            )
        } else {
            AppUtils.showMessage(organisationErrorEvent?.errorMessage, activity, true)
        }
        userPrefs.putString(activity, "CURRENT_REGION", "")
    }

    /**
     * Chooses the next step after an organisation lookup. Deep links go to SSO checks or the
     * adapter's card action. Other taps use email login unless SSO is required or forced, and
     * otherwise open the row. A missing organisation or a non-success status only clears
     * CURRENT_REGION.
     */
    @Subscribe
    fun onOrganisationResponseEventForDeepLinking(organisationResponseEventForDeepLinking: OrganisationResponseEventForDeepLinking) {
        try {
            if (organisationResponseEventForDeepLinking.response.organization != null) {
                if (organisationResponseEventForDeepLinking.response.status.equals(
                        "success", true
                    )
                ) {
                    organisation = organisationResponseEventForDeepLinking.response.organization
                    // The deep-link path turns off AppState.switching before any SSO check.
                    val isDeepLinking = AppState.getInstance()!!.isDeepLinking
                    if (isDeepLinking) {
                        AppState.getInstance()!!.switching = false
                        // Token saved for this organisation, empty when none has been stored.
                        val decryptedGsMsToken = databaseHelper.getTokenByIid(organisation.organisationId)
                        // Only the first card's SSO config is checked. An enabled Google or MSAL
                        // config needs the dialog unless a stored token is still valid.
                        if (organisation.cards[0].ssoConfig?.enabled == true && (organisation.cards[0].ssoConfig?.provider == LoginType.GOOGLE.value || organisation.cards[0].ssoConfig?.provider == LoginType.MICROSOFT.value)) {
                            if (!AppUtils.isEmpty(decryptedGsMsToken) && !JwtUtils()
                                    .isTokenExpired(decryptedGsMsToken)
                            ) {
                                // Example: a Google SSO organisation with an unexpired stored
                                // token, and a user row for the selected card's region, skips the
                                // dialog; refreshCards then finishes the action.
                                if (databaseHelper.recordExists(
                                        "iDeeDashboardUserInfo", "region",
                                        cardInvitations[selectedPosition].region
                                    )
                                ) {
                                    // The user is logged in for the same region
                                    refreshCards()
                                    return
                                }
                            }
                            // Any other Google or MSAL case, such as no token, an expired token or
                            // no user in that region, goes to the confirmation dialog.
                            handleOrganisationDeepLink(organisationResponseEventForDeepLinking)
                            return
                        } else if (organisation.cards[0].ssoConfig?.enabled == true && AppUtils.isEmpty(
                                decryptedGsMsToken
                            ) && JwtUtils()
                                .isTokenExpired(decryptedGsMsToken)
                        ) {
                            // Reached for an enabled config whose provider is neither Google nor
                            // MSAL. The dialog opens only when the stored token is empty and
                            // isTokenExpired also reports it expired; otherwise control falls
                            // through to the card action below.
                            handleOrganisationDeepLink(organisationResponseEventForDeepLinking)
                            return
                        }

                        // Deep links with no SSO step hand the selection back to the adapter; a
                        // null isAccepted throws here.
                        lanleRiaAdapter.handleCardAction(selectedPosition, isAccepted!!, cardActionListener)
                    } else {
                        // Email login is used only when the organisation does not require SSO and
                        // the first card's forceSso does not parse as true. Boolean.parseBoolean
                        // returns false for null or any text other than "true", ignoring case, so
                        // a missing forceSso also uses email login.
                        if (!organisation.ssoLoginRequired) {
                            if (!java.lang.Boolean.parseBoolean(organisation.cards?.get(0)?.forceSso)) {
                                AppState.getInstance()!!.isBusy = true
                                userPrefs.putString(activity, "CURRENT_REGION", cardInvitations[selectedPosition].region)
                                // CURRENT_REGION is set to the card's region before the call,
                                // because startLoginEmailFlow reads it for the request.
                                startLoginEmailFlow(
                                    requireActivity(),
                                    "professionalid123",
                                    AppUtils.getVersionCodeName(requireActivity(), false),
                                    requireActivity().resources.getString(io.id123.professionalid.R.string.app_type),
                                    loginEmail!!,
                                    DeviceIdProvider().getDeviceId(requireActivity())
                                )
                                return
                            }
                        }
                        // SSO-bound organisations outside deep linking open the row directly.
                        handleCardClick(selectedPosition)
                    }
                } else {
                    // With response +ve but message - Failure
                    userPrefs.putString(activity, "CURRENT_REGION", "")
                }
            } else {
                // With response +ve but organisation model  - null
                userPrefs.putString(activity, "CURRENT_REGION", "")
            }

        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Asks the user to confirm SSO sign-in for the selected row's organisation. Accepted rows
     * return without a dialog. The message depends on whether a user already exists in the card's
     * region; OK starts handleOrganisationSelected, and cancel does nothing.
     */
    private fun handleOrganisationDeepLink(
        organisationResponseEventForDeepLinking: OrganisationResponseEventForDeepLinking
    ) {
        val lanleRia = cardInvitations[selectedPosition]
        if (lanleRia.status.equals("accepted", true)) {
            return
        }
        val organization = organisationResponseEventForDeepLinking.response.organization
        val isCardRegionPresent = databaseHelper.recordExists("iDeeDashboardUserInfo", "region", lanleRia.region)
        val message = if (isCardRegionPresent) {
            getString(io.id123.professionalid.R.string.sso_organization_login_message_same_region)
        } else {
            // The region abbreviation is turned into its display name for the message.
            val regionName = databaseHelper.getRegionByAbbr(lanleRia.region).name
            getString(io.id123.professionalid.R.string.sso_region_dialog_message, regionName)
        }
        showConfirmDialog("", message,
        { handleOrganisationSelected(organization) },
        {})

    }

    /**
     * Handles the check-user reply. When the login email matches the selected invitation's email,
     * either the login form opens (login dialog off) or registration runs with the token from the
     * invitation link. A different email always opens the login form. A failed status clears
     * CURRENT_REGION and authToken.
     */
    @Subscribe
    fun onServerEvent(event: LoginEmailDataResponseEvent) {
        try {
            authToken = event.response.data.authToken
            if (event.response.status.equals("success", true)) {
                try {
                    // A selectedPosition outside the list throws here, and the inner catch logs
                    // it.
                    if (loginEmail == cardInvitations[selectedPosition].invitationEmail) {
                        val isLoginDialogOff = event.response.data.loginDialogOff
                        // The compare ignores case, so "TRUE" also opens the login form with the
                        // organisation, token, reply and current region.
                        if (isLoginDialogOff.equals("true", true)) {
                            authToken = event.response.data.authToken
                            val onboardingArgs = Bundle()
                            onboardingArgs.putString("EMAIL_ID", loginEmail)
                            onboardingArgs.putParcelable("ORGANIZATION_MODEL", organisation)
                            onboardingArgs.putString("AUTH_TOKEN", authToken)
                            onboardingArgs.putBoolean("IS_LOGIN_DIALOG_IS_OFF", true)
                            onboardingArgs.putParcelable(
                                "LOGIN_EMAIL_DATA_RESPONSE",
                                event
                            )
                            onboardingArgs.putString("REGION", userPrefs.getString(activity, "CURRENT_REGION"))
                            AppUtils.showFullFragment(
                                activity, LoginEmailFragment(this),
                                LoginEmailFragment.TAG, onboardingArgs, false, null
                            )
                        } else {
                            // A null link makes requireNonNull throw, which the inner catch logs.
                            val cardUrl = cardInvitations[selectedPosition].invitationLink
                            Objects.requireNonNull(cardUrl)
                            val cardUrlDecoder = URLDecoder.decode(cardUrl, "UTF-8")
                            val uri = Uri.parse(cardUrlDecoder)
                            var tokenUrl = uri
                            // For https links the text after the first "dl=" and before any second
                            // "dl=" is parsed as the inner link that carries the token. A link
                            // without "dl=" makes the [1] index throw. Links with other schemes
                            // are read as they are.
                            if (Objects.requireNonNull(uri.scheme)!!.lowercase(Locale.ROOT) == "https") {
                                // Go to the redirect URL
                                tokenUrl = Uri.parse(
                                    cardUrlDecoder.split(
                                        "dl=",
                                    ).toTypedArray()[1])

                            }
                            // No token query parameter means no registration is sent, and the
                            // method still returns.
                            val token = tokenUrl.getQueryParameter("token")
                            token?.let {
                                sendLanleRia(
                                    requireActivity(),
                                    "professionalid123",
                                    AppUtils.getVersionCodeName(activity, false),
                                    requireActivity().resources.getString(io.id123.professionalid.R.string.app_type),
                                    event.response.data.authToken,
                                    it,
                                    DeviceIdProvider().getDeviceId(activity),
                                    AppUtils.getDeviceName()
                                )
                            }
                            return
                        }
                    } else {
                        // A different email than the invitation's opens the login form with the
                        // same arguments as above.
                        authToken = event.response.data.authToken
                        val onboardingArgs = Bundle()
                        onboardingArgs.putString("EMAIL_ID", loginEmail)
                        onboardingArgs.putParcelable("ORGANIZATION_MODEL", organisation)
                        onboardingArgs.putString("AUTH_TOKEN", authToken)
                        onboardingArgs.putBoolean("IS_LOGIN_DIALOG_IS_OFF", true)
                        onboardingArgs.putParcelable(
                            "LOGIN_EMAIL_DATA_RESPONSE",
                            event
                        )
                        onboardingArgs.putString("REGION", userPrefs.getString(activity, "CURRENT_REGION"))
                        AppUtils.showFullFragment(
                            activity, LoginEmailFragment(this),
                            LoginEmailFragment.TAG, onboardingArgs, false, null
                        )
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }

            } else {
                userPrefs.putString(activity, "CURRENT_REGION", "")
                authToken = null
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * A failed profile update clears CURRENT_REGION and the stored SSO token, shows the message
     * and removes a user from the database.
     */
    @Subscribe
    fun onProfileUpdateErrorEvent(profileErrorEvent: app.profile.ErrorInfo) {
        clearCurrentRegion()
        userPrefs.remove(context, "GSANDMS_TOKEN")
        AppUtils.showMessage(
            ErrorMessages.getMessage(
                context, profileErrorEvent.errorCode,
                profileErrorEvent.errorMessage
            ), context, true
        )
        databaseHelper
            .removeUser(pendingErrorMessage)
    }

    @SuppressLint("StaticFieldLeak")
    @Subscribe
    fun onProfileUpdateResponseEvent(profileResponseEvent: app.profile.ProfileDataResult) {
        // A dialog is built only when the fragment has an activity and the reply carries a
        // message. Otherwise nothing is shown and the alternate emails are not updated.
        var mDialog: Dialog? = null
        activity?.run {
            profileResponseEvent.profileDataResponse.message?.let { message ->
                val title = ""
                mDialog = MessageDialog(
                    this,
                    title,
                    message,
                    getString(io.id123.professionalid.R.string.ok)
                ) { updateAlternateEmails(profileResponseEvent) }
            }
        }
        // OK on this dialog runs updateAlternateEmails, which then calls refreshCards.
        mDialog?.show()
    }

    /**
     * Saves the user's alternate emails, or an empty list when there are none, then resumes the
     * selected action through refreshCards. A null user makes the !! throw.
     */
    private fun updateAlternateEmails(profileResponseEvent: app.profile.ProfileDataResult) {
        if (profileResponseEvent.profileDataResponse.user!!.alternateEmails != null) {
            userPrefs.putStringList(
                Id123Application.getInstance()?.applicationContext,
                "ALTERNATE_EMAILS",
                ArrayList(
                    profileResponseEvent.
                    profileDataResponse.user!!.alternateEmails!!
                )
            )
        } else {
            userPrefs.putStringList(
                Id123Application.getInstance()?.applicationContext,
                "ALTERNATE_EMAILS",
                ArrayList()
            )
        }
        refreshCards()
    }

    /**
     * Shows the empty-state layout with the signed-in emails listed. For EMAIL_ID "a" and
     * alternates ["b"], the text is "- a\n- b\n" with the multiple-email note; with no alternates
     * it is "- a" with the single note.
     */
    private fun showNoInvitationState() {
        try {
            linearLayoutListView.visibility = View.GONE
            linearLayoutNoLanleRia.visibility = View.VISIBLE

            // Set email and note text
            var email = "- " + userPrefs.getString(activity, "EMAIL_ID")
            val alternateEmails = userPrefs.getStringList(
                "ALTERNATE_EMAILS"
            )
            // A new list is built on each call, so entries from earlier calls do not pile up.
            emailList = ArrayList()
            (emailList as ArrayList<String>).clear()
            (emailList as ArrayList<String>).add(userPrefs.getString(activity, "EMAIL_ID"))
            if (alternateEmails != null) {
                (emailList as ArrayList<String>).addAll(alternateEmails)
            }
            val emailAdapter: List<String>
            val tvNote: String
            if (emailList != null && emailList!!.size > 1) {
                email = ""
                emailAdapter = emailList!!
                for (s in emailAdapter) {
                    email += "- $s\n"
                }
                textViewEmailId.setText(email)
                tvNote = resources.getString(
                    io.id123.professionalid.R.string.no_card_invitations_multipal
                )
            } else {
                textViewEmailId.setText(email)
                tvNote = resources.getString(io.id123.professionalid.R.string.no_card_invitations)
            }
            tvNoInvitationNote.text = tvNote
            lanleRiaListView.visibility = View.VISIBLE
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Passes the title, message, OK and Cancel labels and a ConfirmListener to AppDialogs. OK runs
     * onConfirm and Cancel runs onCancel.
     */
    private fun showConfirmDialog(title: String, messageConfirm: String,
                                  onConfirm: () -> Unit, onCancel: () -> Unit) {
        AppDialogs(activity, title, messageConfirm, getString(
            io.id123.professionalid.R.string.ok
        ), getString(io.id123.professionalid.R.string.cancel), ConfirmListener(onConfirm, onCancel))
    }

    /**
     * Pull-to-refresh handler. It resets pageCursor and returns at once while a load-more is
     * pending. Offline, it stops the spinner and shows a snackbar; online, it allows paging again
     * and fetches the first page.
     */
    private fun refreshCardInvitations() {
        // The cursor is reset before the isLoading check, so it is "0" even when this call returns
        // early.
        pageCursor = "0"
        if (isLoading) return
        else canLoadMore = true
        if (!AppUtils.isNetworkAvailable(requireActivity())) {
            swipeRefreshLayout.isRefreshing = false
            AppUtils.showSnackBar(coordinatorLayout, ErrorMessages.getMessage(activity, "ENO01", ""), true)
        } else {
            // Clearing isLoaded keeps onPrepare from showing the dialog during a swipe refresh;
            // the response handlers set it again.
            isLoaded = false
            fetchCardInvitations(
                AppUtils.getVersionCodeName(activity, false),
                resources.getString(io.id123.professionalid.R.string.app_type),
                userPrefs.getString(activity, "USER_TOKEN"),
                userPrefs.getString(activity, "DEVICE_TOKEN"),
                pageCursor
            )
        }
    }

    /**
     * Shows the title in bold in the support action bar with the up arrow, and marks the toolbar
     * as an accessibility heading. A non-AppCompat activity, or one without an action bar, makes
     * the !! calls throw.
     */
    private fun setupToolbar(title: String?) {
        val spannableString = SpannableString(title)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        // The span covers the whole title, from 0 to its length.
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val actionBar = (activity as AppCompatActivity?)?.supportActionBar
        actionBar!!.setTitle(spannableString)
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Adapts two lambdas to the dialog's callback: AppDialogs reports its positive button as
     * onCancel and its negative button as onDone.
     */
    private class ConfirmListener(private val onConfirm: () -> Unit, private val onCancel: () -> Unit) :
        ActionCallback {
        override fun onCancel() {
            onConfirm()
        }

        override fun onDone() {
            onCancel.invoke()
        }

        override fun onResult(type: Int, requestId: String, message: String, device: Organisation) {}
        override fun onMessage(message: CharSequence) {}
    }

    /**
     * Records the tapped row and its region, then shows a dialog to change the email or continue.
     * The login text is used when USER_REGION_LIST already holds the row's region, and the
     * register text otherwise. The parameters go into the selection fields the same way as in
     * onLanleRiaSelected.
     */
    override fun onRegionInvitationSelected(
        position: Int,
        email: String?,
        invitationEmail: String?,
        isAccepted: Boolean
    ) {
        try {
            // CURRENT_REGION is written first; a bad position is only logged, but the index at the
            // region lookup below is outside that try.
            userPrefs.putString(activity, "CURRENT_REGION", cardInvitations[position].region)
        } catch (e: Exception) {
            Timber.tag(logTag).e(e)
        }
        selectedPosition = position
        selectedInvitationId = email
        this.isAccepted = isAccepted
        selectedEmail = invitationEmail
        val region = databaseHelper.getRegionByAbbr(cardInvitations[position].region).name
        val message = if (userPrefs.contains("USER_REGION_LIST", context) &&
            userPrefs.getStringList("USER_REGION_LIST").contains(cardInvitations[position].region)
        ) {
            requireActivity().resources
                .getString(io.id123.professionalid.R.string.invitation_region_login_dialog_message, region)
        } else {
            requireActivity().resources
                .getString(io.id123.professionalid.R.string.invitation_region_register_dialog_message, region)
        }
        activity?.let {
            // The dialog shows the row's invitation email, and every button press goes to
            // onPopupButtonClick with this row.
            RegionDialog(it, message, cardInvitations[position].invitationEmail) { view ->
                onPopupButtonClick(position, invitationEmail, isAccepted, view)
            }.show()
        }
    }

    /**
     * Acts on the region dialog's buttons: change email opens the picker, continue starts the
     * organisation lookup with the invitation's email, and cancel clears CURRENT_REGION.
     */
    private fun onPopupButtonClick(
        position: Int,
        invitationEmail: String?,
        isAccepted: Boolean,
        view: View
    ) {
        when (view.id) {
            io.id123.professionalid.R.id.btn_change_email -> showEmailSelectionPopup(
                cardInvitations[position].region,
                position,
                isAccepted
            )

            // Continue uses the invitation's own email for login, sets CURRENT_REGION and records
            // the multi-region login mode. A null invitationEmail makes the !! throw, which the
            // catch logs.
            io.id123.professionalid.R.id.btn_continue -> try {
                loginEmail = cardInvitations[position].invitationEmail
                userPrefs.putString(
                    activity,
                    "CURRENT_REGION", cardInvitations[position].region
                )
                AppConstants.lastMode = LoginFlowType.MULTI_REGION_LOGIN_CLICKED

                // regionName is omitted, so the default reads the CURRENT_REGION just written,
                // which is this card's region.
                startLanleRiaFlow(
                    requireActivity(),
                    "professionalid123",
                    AppUtils.getVersionCodeName(activity, false),
                    requireActivity().resources.getString(io.id123.professionalid.R.string.app_type),
                    "", DeviceIdProvider().getDeviceId(activity), invitationEmail!!,
                    cardInvitations[position].templateId, false
                )
            } catch (e: Exception) {
                Timber.tag(logTag)
                    .e(e)
            }

            io.id123.professionalid.R.id.btn_cancel -> userPrefs.putString(
                activity, "CURRENT_REGION", ""
            )

            else -> {}
        }
    }

    /**
     * Shows a picker of known emails plus an "add another email" entry. Picking an email starts
     * the organisation lookup with it as loginEmail; picking the extra entry opens the login form
     * to add one.
     */
    private fun showEmailSelectionPopup(
        region: String,
        position: Int,
        isAccepted: Boolean
    ) {
        selectedRegion = region
        selectedPosition = position

        // Create a list to hold all unique emails
        val allEmails = ArrayList<String>()

        // Retrieve emails from the database
        val emailList = databaseHelper.allUserEmails
        // Emails from the user table are de-duplicated in order: ["a", "b", "a"] becomes ["a",
        // "b"]. With an empty table, the alternates and EMAIL_ID from preferences are used without
        // that check.
        if (emailList.size > 0) {
            for (email in emailList) {
                if (!allEmails.contains(email)) {
                    allEmails.add(email)
                }
            }
        } else {
            // Add emails from SharedPreferences if database is empty
            userPrefs.getStringList("ALTERNATE_EMAILS")?.let { allEmails.addAll(it) }
            allEmails.add(userPrefs.getString(Id123Application.getAppContext(), "EMAIL_ID"))
        }

        // Add the option to add another email
        allEmails.add(requireActivity().resources.getString(io.id123.professionalid.R.string.add_another_email))

        // Set up the email list adapter
        val emailAdapter = EmailListAdapter(
            requireActivity(),
            allEmails,
            object : EmailListAdapter.EmailClickListener {
                override fun onEmailClick(email: String) {
                    // The extra entry is matched by its label text, ignoring case, so an email
                    // equal to that label would take this branch too.
                    if (requireActivity().resources.getString(
                                io.id123.professionalid.R.string.add_another_email
                            ).equals(email, true)
                    ) {
                        AppState.getInstance()!!.isBusy = true
                        userPrefs.putString(
                            activity,
                            "CURRENT_REGION", region
                        )
                        val alternateEmailArgs = Bundle()
                        alternateEmailArgs.putString(
                            "REGION",
                            cardInvitations[position].region
                        )
                        AppUtils.showFullFragment(
                            activity,
                            LoginEmailFragment(this@LanleRiaFragment),
                            LoginEmailFragment.TAG, alternateEmailArgs, false, null
                        )
                    } else {
                        loginEmail = email
                        userPrefs.putString(
                            activity,
                            "CURRENT_REGION", region
                        )
                        // The lookup's email argument is selectedEmail, which holds the value set
                        // by the last selection callback. A null selectedEmail makes the !! throw,
                        // and the popup then stays open.
                        startLanleRiaFlow(
                            requireActivity(),
                            "professionalid123",
                            AppUtils.getVersionCodeName(activity, false),
                            requireActivity().resources.getString(io.id123.professionalid.R.string.app_type),
                            "",
                            DeviceIdProvider().getDeviceId(activity),
                            selectedEmail!!,
                            cardInvitations[position].templateId,
                            false
                        )
                    }

                    // Dismiss the popup after selection
                    relativeEmailSelectionPopup.visibility = View.GONE
                }

            })
        // The adapter is replaced on each call, so the picker shows the emails read just now.
        emailListView.adapter = emailAdapter

        // Set up click listener for dismissing the selection
        relativeEmailSelectionPopup.setOnClickListener { v ->
            onEmailPopupClick(v)
        }

        // Show the email selection popup
        relativeEmailSelectionPopup.visibility = View.VISIBLE
    }

    /**
     * The view fields below are bound in onViewCreated2. Reading one before createContentView has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var progressView: ProgressBar
    private lateinit var lanleRiaListView: ListView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var linearLayoutListView: LinearLayout
    private lateinit var linearLayoutNoLanleRia: LinearLayout
    private lateinit var textViewEmailId: TextView
    private lateinit var tvNoInvitationNote: TextView
    private lateinit var btnCancel: TextView
    private lateinit var relativeEmailSelectionPopup: RelativeLayout
    private lateinit var emailListView: android.widget.ListView

}
