/*
 * Shows the user's name and photo over a list of their regions and lets them switch the active
 * region. Picking a region that already has a stored user row copies that row into preferences and
 * resyncs. Any other region opens an email picker, whose choice leads through RegionLoginFragment,
 * a check-user reply, a Play Integrity token, authentication and EmailVerifyCodeActivity. Server
 * replies arrive through @Subscribe event-bus handlers, which write SecurePreferences keys and
 * DashboardDatabase tables and then rebuild the list. The CURRENT_REGION preference marks a
 * pending switch and is cleared on failure, on dismiss and on every resume. populateUserInfo must
 * run before anything that touches the database or the adapter.
 */
package app.login.region

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import app.account.AuthPresenter
import app.account.AuthenticateEmailErrorEvent
import app.account.AuthSuccessEvent
import app.account.CheckUserSuccess
import app.account.LoginEmailDataErrorEvent
import app.account.PlayIntegrityApi
import app.account.ProgressListener
import app.analytics.AnalyticsTracker
import app.card2.BaseProgressFragment
import app.dashboard.db.DashboardDatabase
import app.dashboard2.DashboardErrorEvent
import app.dashboard2.DashboardInteractor
import app.dashboard2.SyncSuccessEvent
import app.email.ProfileFragment
import app.prefs.SecurePreferences
import app.region.ErrorCodeHolder
import app.region.ErrorResult
import app.region.RegionsDataHolder
import app.region.RegistrationResponseHolder
import app.region.RegistrationService
import app.region.Refreshable
import app.region.api.Region
import app.ui.EmailListAdapter2
import app.ui.RegionListAdapter
import app.util.AppDialogs
import app.util.ActionCallback
import app.util.AppUtils
import app.util.AuthMode
import app.util.CountryRepository
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.LogTags as LogConstants
import app.image.ImageLoader

import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.Id123Application

import io.id123.professionalid.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.ArrayList
import java.util.HashMap

import timber.log.Timber
import com.squareup.otto.Subscribe

import model.Organization

/**
 * Besides being the region list's selection listener, this fragment is handed to each
 * RegionLoginFragment it opens, receives the integrity token as its TokenListener, and is passed
 * as the callback or progress listener to the registration and auth services.
 */
class RegionSwitchMenuFragment : BaseProgressFragment(), RegionListAdapter.RegionSelectionListener,
    Refreshable, PlayIntegrityApi.TokenListener {
    /**
     * Email picked in the popup; it is sent to RegionLoginFragment as EMAIL_ID and later written
     * to the EMAIL_ID preference when authentication succeeds.
     */
    private var userEmail: String? = null
    /**
     * Token from the last CheckUserSuccess event. It becomes the integrity request hash and the
     * AUTH_TOKEN extra, and every failure path resets it to null.
     */
    private var authToken: String? = null
    /**
     * Set by beginAuthentication; it only chooses between the registration and login analytics
     * events.
     */
    private var isRegistering: Boolean = false
    /**
     * Abbreviation of a region that has no stored user row, kept so the popup's click handler and
     * onServerEvent can pass it on as REGION.
     */
    private var selectedRegion: String? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var tvStepName: TextView? = null
    private var toolbar: Toolbar? = null

    /**
     * These seven fields hold beginAuthentication's arguments until the integrity token arrives.
     * onResult force-unwraps all of them, so the token callback must not come before
     * beginAuthentication has run.
     */
    private var mApp: String? = null
    private var mAppVersion: String? = null
    private var mAppType: String? = null
    private var mAuthToken: String? = null
    private var mAction: String? = null
    private var mDeviceId: String? = null
    private var mDeviceModel: String? = null

    private var mRecyclerView: RecyclerView? = null
    private var tvViewProfile: TextView? = null
    private var imageUserPhoto: ImageView? = null
    private var tvFullName: TextView? = null
    /**
     * Every read depends on initPreferences, which createContentView calls before the views are
     * bound.
     */
    private var sharedPreferenceData =
        SecurePreferences()

    /**
     * Set in onAttach. Handlers that use it before the fragment is attached throw, because the
     * property is lateinit.
     */
    private lateinit var mContext: Context

    /**
     * Rebuilt on every populateUserInfo call. setupRecyclerView and the region handlers read it,
     * so populateUserInfo has to run first.
     */
    private lateinit var adapter: RegionListAdapter
    private var bundle: Bundle? = null
    private val tempData: MutableMap<String, Any> = HashMap()
    /**
     * First assigned in populateUserInfo, from DashboardDatabase.getInstance.
     */
    private lateinit var databaseHelperDashBoardInfo: DashboardDatabase
    /**
     * Rows behind the adapter. Handlers clear and refill this list in place and then call
     * notifyDataSetChanged on the adapter that was built from it.
     */
    private var regionList: ArrayList<Region> = ArrayList<Region>()
    /**
     * Overlay holding the email picker. It is made VISIBLE by showEmailSelectionPopup and set to
     * GONE by the cancel button, by a tap on the overlay, or after an email is chosen.
     */
    private var relativeEmailSelectionPopup: RelativeLayout? = null
    private var emailListView: ListView? = null
    private var btnCancel: TextView? = null
    private var tvContFindRegion: TextView? = null

    /**
     * The three service objects are called here: authenticateUser, registerUser and
     * registerEmails, and syncUserData.
     */
    private var loginEmailRequester: AuthPresenter = AuthPresenter()
    private var regionRegistrationApi = RegistrationService()
    private var dashboardApi = DashboardInteractor()

    // Stores the synced user info, with the downloaded profile photo, off the main thread.
    private class RegionDataSyncThread(
        private val event: SyncSuccessEvent,
        private val fragment: RegionSwitchMenuFragment,
        private val origin: String
    ) : Thread() {
        // When the user has a photo reference, the photo is downloaded, encoded as PNG bytes and
        // stored with the user row under the origin region. Otherwise the row is stored with null
        // bytes. Nothing waits for this thread, so the insert can finish after refreshDashboard
        // has already read the database.
        override fun run() {
            if (event.response.user?.photo != null) {
                val imageByteArr: ByteArray? =
                    AppUtils.bitmapToPngBytes(
                        AppUtils.downloadBitmap(
                            event.response.user?.photo
                        )
                    )
                fragment.databaseHelperDashBoardInfo.insertUserInfo(
                    event.response.user,
                    imageByteArr, origin
                )
            } else {
                fragment.databaseHelperDashBoardInfo.insertUserInfo(event.response.user, null, origin)
            }
        }
    }

    /**
     * Copies the stored user row from DashboardDatabase into the profile preference keys.
     * onRegionSelected calls it only when a row exists for the chosen region. Any exception,
     * including one thrown by getUserInfo, is logged, and the keys after the failing step are left
     * as they were.
     */
    private fun saveDashboardUserData() {
        try {
            val dashboardResponse =
                databaseHelperDashBoardInfo.getUserInfo(sharedPreferenceData)
            // Populate user info from the response
            val fullName = dashboardResponse.fullName
            if (fullName != null) {
                sharedPreferenceData.putString2(
                    context,
                    "USER_FULL_NAME",
                    fullName
                )
            }
            sharedPreferenceData.putString2(
                context,
                "USER_FULL_NAME",
                dashboardResponse.fullName
            )
            sharedPreferenceData.putString2(
                context,
                "USER_LAST_NAME",
                dashboardResponse.lastName
            )
            sharedPreferenceData.putString2(
                context,
                "USER_COUNTRY_SHORT_NAME",
                dashboardResponse.countryShortname
            )
            sharedPreferenceData.putString2(
                context,
                "EMAIL_ID", dashboardResponse.email
            )
            sharedPreferenceData.putString2(
                context,
                "PHONE_NUMBER",
                dashboardResponse.phone
            )

            // COUNTRY_NAME falls back to an empty string when the short name is null or empty, so
            // an old label is overwritten rather than kept.
            var country = ""
            if (!AppUtils.isNullOrEmpty(dashboardResponse.countryShortname)) {
                country = AppUtils.findLabelByKey(dashboardResponse.countryShortname)
            }
            sharedPreferenceData.putString2(
                context,
                "COUNTRY_NAME", country
            )
            // Here the key gets the user's country short name, while applyDashboardData writes the
            // phone country short name to the same key.
            sharedPreferenceData.putString2(
                context,
                "COUNTRY_ALPHABETIC_CODE", dashboardResponse.countryShortname
            )

            sharedPreferenceData.putString2(
                context,
                "PHONE_COUNTRY_SHORT_NAME",
                dashboardResponse.phoneCountryShortname
            )
            // A row without alternate emails stores an empty list.
            val altEmails: ArrayList<String?> = ArrayList(dashboardResponse.alternateEmails ?: emptyList())
            sharedPreferenceData.putStringList(
                context,
                "ALTERNATE_EMAILS",
                altEmails
            )
            sharedPreferenceData.putString2(
                context,
                "USER_PROFILE_PHOTO",
                dashboardResponse.photo
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * selectedRegion must be assigned before the popup opens, because the popup's click handler
     * reads it at click time.
     */
    private fun setSelectedRegion(region: String, regionObject: Region) {
        this.selectedRegion = region
        showEmailSelectionPopup(regionObject)
    }

    /**
     * Forwards to RegistrationService.registerUser with an empty string in the argument after
     * regionGuid, and passes this fragment as the callback. The only caller,
     * startRegistrationFlow, also passes an empty regionGuid.
     */
    private fun fetchDashboardData(
        context: Context, appName: String, appVersion: String, appType: String,
        regionGuid: String, uniqueDeviceId: String
    ) {
        regionRegistrationApi.registerUser(
            context,
            appName, appVersion, appType, regionGuid, "",
            uniqueDeviceId, this
        )
    }

    private fun populateUserInfo() {
        // The comparison is against the literal text "null", not a Kotlin null. An empty stored
        // name is still written to the view.
        var isNull = false
        isNull = sharedPreferenceData.getString2(
            activity,
            "USER_FULL_NAME"
        ).equals("null")
        if (!isNull) {
            tvFullName!!.text =
                sharedPreferenceData.getString2(
                    activity,
                    "USER_FULL_NAME"
                )
        }

        // This is where the database field is first assigned. onViewCreated relies on it, since it
        // calls requestEmailVerification only after this method.
        databaseHelperDashBoardInfo = DashboardDatabase.getInstance(context)
        regionList.clear()
        val regionListAbbr: MutableList<String> = ArrayList()
        // For example, with USER_REGION_LIST = [A, B] and DEFAULT_REGION = C, the list gets rows
        // for A and B and then C is appended. With DEFAULT_REGION = A, only A and B are shown.
        if (sharedPreferenceData.contains2("USER_REGION_LIST", mContext)) {
            val list = sharedPreferenceData.getRegionList("USER_REGION_LIST")
            regionList.addAll(databaseHelperDashBoardInfo.getRegionsByAbbr(list))
            regionListAbbr.addAll(sharedPreferenceData.getRegionList("USER_REGION_LIST"))
        }
        if (!regionListAbbr.contains(
                sharedPreferenceData.getString2(
                    activity,
                    "DEFAULT_REGION"
                )
            )
        ) {
            val regionObject: Region? = databaseHelperDashBoardInfo.getRegionByAbbr(
                sharedPreferenceData.getString2(
                    activity,
                    "DEFAULT_REGION"
                )
            )
            // If the default region has no row in the database, nothing is appended.
            if (regionObject != null) {
                regionList.add(regionObject)
            }
        }
        // A new adapter is built on every call, and the RecyclerView still holds the old one until
        // setupRecyclerView runs. That is why every caller follows this method with
        // setupRecyclerView.
        try {
            adapter =
                RegionListAdapter(
                    requireActivity(),
                    regionList, this, databaseHelperDashBoardInfo, sharedPreferenceData
                )
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
        // The placeholder is shown first so the previous user's photo does not stay visible while
        // the new one decodes or loads.
        if (!AppUtils.isNullOrEmpty(
                sharedPreferenceData.getString2(
                    activity,
                    "USER_PROFILE_PHOTO"
                )
            )
        ) {
            imageUserPhoto!!.setImageBitmap(null)
            imageUserPhoto!!.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.profile_image_placeholder,
                    null
                )
            )
            val photoRef =
                sharedPreferenceData.getString2(
                    activity,
                    "USER_PROFILE_PHOTO"
                )
            // When the stored photo reference matches the database's user_photo value (ignoring
            // case), the cached bytes are decoded. If the references differ, or no bytes are
            // cached, the image is loaded from the reference instead.
            if (photoRef.equals(databaseHelperDashBoardInfo.getUserString("user_photo"), true)) {
                val userProfilePhotoByte: ByteArray? =
                    databaseHelperDashBoardInfo.getUserBlob("user_photo_byte_array")
                if (userProfilePhotoByte != null) {
                    val userImageBitmap: Bitmap? = AppUtils.decodeBitmap(userProfilePhotoByte)
                    imageUserPhoto!!.setImageBitmap(userImageBitmap)
                } else {
                    // Posting to the view's queue means the height and width passed to loadInto
                    // are read when the runnable runs, not while the view may still be unmeasured.
                    imageUserPhoto!!.post(Runnable {
                        ImageLoader.getInstance().loadInto(
                            sharedPreferenceData.getString2(
                                activity,
                                "USER_PROFILE_PHOTO"
                            ),
                            imageUserPhoto!!, imageUserPhoto!!.height, imageUserPhoto!!.width, 0
                        )
                    })
                }
            } else {
                imageUserPhoto!!.post(Runnable {
                    ImageLoader.getInstance().loadInto(
                        sharedPreferenceData.getString2(
                            activity,
                            "USER_PROFILE_PHOTO"
                        ),
                        imageUserPhoto!!, imageUserPhoto!!.height, imageUserPhoto!!.width, 0
                    )
                })
            }
        } else {
            imageUserPhoto!!.setImageBitmap(null)
            imageUserPhoto!!.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.profile_image_placeholder,
                    null
                )
            )
        }
    }

    /**
     * Needs mRecyclerView, which onViewCreated2 binds, and the adapter built by the latest
     * populateUserInfo call.
     */
    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(mContext)
        mRecyclerView!!.setLayoutManager(layoutManager)
        mRecyclerView!!.setAdapter(adapter)
    }

    /**
     * Calls onStart2 on the main thread, then runs all preference and database writes on
     * Dispatchers.IO. Only after those finish does refreshDashboard rebuild the screen from the
     * stored data on the main thread.
     */
    private fun setSyncApiSuccessResponseData(
        event: SyncSuccessEvent,
        infoFragment: ProgressListener,
        origin: String
    ) {
		val coScope = CoroutineScope(Dispatchers.Main)
		coScope.launch {
			infoFragment.onStart2()
			withContext(Dispatchers.IO) {
				applyDashboardData(event, origin)
			}
			refreshDashboard(event)
		}
	}

    /**
     * The host must be an AppCompatActivity with a support action bar, or the force-unwraps throw.
     * toolbar has to be bound already, which createContentView ensures by calling onViewCreated2
     * first.
     */
    private fun setupActionBar() {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeButtonEnabled(true)
        val spannable: Spannable = SpannableString(getString(R.string.account_regions))
        // Both spans cover the whole title, from 0 to its length, making it bold at 1.05 times the
        // normal size.
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(RelativeSizeSpan(1.05f), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar?.setTitle(spannable)
        toolbar!!.contentDescription = getString(R.string.account_regions)
        ViewCompat.setAccessibilityHeading(toolbar!!, true)

    }

    /**
     * Candidate emails are the database's user emails when there are any. Otherwise they are
     * ALTERNATE_EMAILS followed by EMAIL_ID. The "add another email" label is always appended
     * last. For example, with no database emails, alternates [a@x] and EMAIL_ID b@x, the list
     * reads a@x, b@x, then the label.
     */
    private fun showEmailSelectionPopup(b: Region) {
        val emailList: ArrayList<String> = ArrayList()
        val list = databaseHelperDashBoardInfo.getAllUserEmails()
        if (list.size > 0) {
            emailList.addAll(list.toList())
        } else {
            if (sharedPreferenceData.getRegionList("ALTERNATE_EMAILS") != null) {
                emailList.addAll(sharedPreferenceData.getRegionList("ALTERNATE_EMAILS"))
            }
            emailList.add(sharedPreferenceData.getString2(Id123Application.context,
                "EMAIL_ID"))
        }
        emailList.add(mContext.resources.getString(R.string.add_another_email))
        val emailAdapter =
            EmailListAdapter2(
                requireActivity(),
                emailList,
                object : EmailListAdapter2.EmailClickListener {
                    // The label entry is recognised by comparing the clicked text, ignoring case,
                    // with the same string resource. It opens RegionLoginFragment with only
                    // REGION. A real email instead records the pending CURRENT_REGION and passes
                    // EMAIL_ID with the Region object.
                    override fun onEmailClick(email: String) {
                        if (mContext.resources.getString(R.string.add_another_email).equals(
                                email,
                                true
                            )
                        ) {
                            val arguments = Bundle()
                            AppState.getInstance()!!.isBusy = true
                            arguments.putString("REGION", selectedRegion)
                            AppUtils.showCardModelFragment(mContext,
                                RegionLoginFragment(this@RegionSwitchMenuFragment), RegionLoginFragment.TAG, arguments, false, null)
                        } else {
                            userEmail = email
                            AppState.getInstance()!!.isBusy = true
                            sharedPreferenceData.putString2(
                                activity,
                                "CURRENT_REGION",
                                selectedRegion)
                            val arguments = Bundle()
                            arguments.putString("EMAIL_ID", userEmail)
                            arguments.putParcelable("REGION_OBJECT", b)
                            AppUtils.showCardModelFragment(mContext,
                                RegionLoginFragment(this@RegionSwitchMenuFragment), RegionLoginFragment.TAG, arguments, false, null)
                        }
                        relativeEmailSelectionPopup!!.visibility = RelativeLayout.GONE
                    }
                })
        emailListView!!.setAdapter(emailAdapter)
        // A tap on the overlay outside the list hides it, just as the cancel button does.
        relativeEmailSelectionPopup!!.setOnClickListener {
            relativeEmailSelectionPopup!!.visibility = RelativeLayout.GONE
        }
        relativeEmailSelectionPopup!!.visibility = RelativeLayout.VISIBLE
    }

    /**
     * Runs only while no region switch is pending, that is, while CURRENT_REGION is empty. The
     * user and device tokens are those stored for DEFAULT_REGION. After the sync request it also
     * re-sends the email list.
     */
    private fun registerDeviceIfNeeded() {
        if (sharedPreferenceData.getString2(
                activity, "CURRENT_REGION"
            ).isEmpty()
        ) {
            dashboardApi.syncUserData(
                activity,
                "professionalid123",
                AppUtils.getVersionCodeName(activity, false),
                resources.getString(R.string.app_type),
                sharedPreferenceData.getStringForRegion(
                    activity, "USER_TOKEN",
                    sharedPreferenceData.getString2(
                        activity,
                        "DEFAULT_REGION"
                    )
                ),
                sharedPreferenceData.getStringForRegion(
                    activity, "DEVICE_TOKEN",
                    sharedPreferenceData.getString2(
                        activity,
                        "DEFAULT_REGION"
                    )
                ),
                this, sharedPreferenceData.getString2(context,
                    "DEFAULT_REGION")
            )
            requestEmailVerification(null)
        }
    }

    /**
     * The event is not read. The list is rebuilt from what applyDashboardData stored, and onFinish
     * then pairs with the onStart2 call made in setSyncApiSuccessResponseData.
     */
    private fun refreshDashboard(event: SyncSuccessEvent) {
        populateUserInfo()
        setupRecyclerView()
        onFinish()
    }

    /**
     * First step of authentication. For example, action "Register" matches "register" ignoring
     * case and logs the registration event; any other action logs login. Each attempt is logged
     * with status "attempt". Arguments are parked in the m* fields because the request only
     * continues in onResult.
     */
    private fun beginAuthentication(
        context: Context,
        appName: String,
        appVersion: String,
        appType: String,
        apiAuthToken: String,
        action: String,
        deviceId: String,
        deviceModel: String
    ) {
        isRegistering = action.equals("register", true)
        var regionAction: String
        if (isRegistering) {
            regionAction = AnalyticsTracker.EVENT_REGISTRATION
        } else {
            regionAction = AnalyticsTracker.EVENT_LOGIN
        }
        AnalyticsTracker.logEvent(regionAction,
            "status",
            "attempt")
        val integrityTokenProvider = PlayIntegrityApi
        // The integrity request is bound to the current check-user token, or to an empty hash when
        // there is none.
        if (authToken != null) {
            integrityTokenProvider.requestHash = authToken!!
        } else {
            integrityTokenProvider.requestHash = ""
        }
        this.mApp = appName
        this.mAppVersion = appVersion
        this.mAppType = appType
        this.mAuthToken = apiAuthToken
        this.mAction = action
        this.mDeviceId = deviceId
        this.mDeviceModel = deviceModel
        integrityTokenProvider.requestIntegrityToken(requireContext(), this)
    }

    /**
     * Runs on Dispatchers.IO and acts only when the response status is "success", ignoring case. A
     * missing first, full or last name is stored as an empty string, but a missing photo leaves
     * the previous USER_PROFILE_PHOTO in place.
     */
    private fun applyDashboardData(event: SyncSuccessEvent, origin: String) {
        if (event.response.status.equals("success", true)) {
            val userProfile = event.response.user
            val country =
                userProfile?.country
            // COUNTRY_NAME is rewritten only when the user has a country. Otherwise the stored
            // label stays.
            if (country != null) {
                sharedPreferenceData.putString2(
                    activity,
                    "COUNTRY_NAME",
                    AppUtils.findLabelByKey(country)
                )
            }
            val phoneCountryShortName = userProfile?.phoneCountryShortname
            if (phoneCountryShortName != null) {
                sharedPreferenceData.putString2(
                    activity,
                    "COUNTRY_ALPHABETIC_CODE",
                    phoneCountryShortName
                )
            }
            val context = Id123Application.instance!!.applicationContext
            var altEmails: ArrayList<String?>
            if (userProfile?.alternateEmails != null) {
                altEmails = ArrayList(userProfile?.alternateEmails!!)
            } else {
                altEmails = ArrayList()
            }
            sharedPreferenceData.putStringList(
                context,
                "ALTERNATE_EMAILS",
                altEmails
            )
            if (userProfile?.firstName != null) {
                sharedPreferenceData.putString2(
                    activity,
                    "USER_FIRST_NAME",
                    userProfile?.firstName
                )
            } else {
                sharedPreferenceData.putString2(activity, "USER_FIRST_NAME", "")
            }
            if (userProfile?.fullName != null) {
                sharedPreferenceData.putString2(
                    activity,
                    "USER_FULL_NAME",
                    userProfile?.fullName
                )
            } else {
                sharedPreferenceData.putString2(activity, "USER_FULL_NAME", "")
            }
            if (userProfile?.lastName != null) {
                sharedPreferenceData.putString2(
                    activity, "USER_LAST_NAME",
                    userProfile?.lastName
                )
            } else {
                sharedPreferenceData.putString2(activity, "USER_LAST_NAME", "")
            }
            sharedPreferenceData.putString2(activity,
                "PHONE_NUMBER", userProfile?.phone)
            sharedPreferenceData.putString2(
                activity, "EMAIL_ID_DASHBOARD",
                userProfile?.email
            )
            sharedPreferenceData.putString2(activity, "EMAIL_ID", userProfile?.email)
            if (userProfile?.photo != null) {
                sharedPreferenceData.putString2(
                    activity,
                    "USER_PROFILE_PHOTO",
                    userProfile?.photo
                )
            }

            // Device rows are removed for DEFAULT_REGION, and the new devices are stored under
            // origin.
            databaseHelperDashBoardInfo.deleteRegionRecords("iDeeDashboardDeviceInfo", sharedPreferenceData.getString2(activity, "DEFAULT_REGION"))
            databaseHelperDashBoardInfo.insertDevices(event.response.devices,origin)
            RegionDataSyncThread(event, this, origin).start()
			val cards = event.response.cards
			// An empty card list (size 0) sets both no-card flags, clears the card rows and saves
			// the card JSON. Any other value, for example three cards, clears the flag, replaces
			// the rows with the de-duplicated cards and saves the JSON.
			if (cards != null && cards.size == 0) {
				databaseHelperDashBoardInfo.deleteRegionRecords("iDeeDashboardCardInfo", origin)
				sharedPreferenceData.putBoolean(activity, "ID_CARD_WIDGETS_NO_CARD", true)
				sharedPreferenceData
					.putBoolean(activity, "ID_CARD_WIDGETS_NO_CARD_FIRST", true)
				AppUtils.saveCardsJson(event.response.cards, databaseHelperDashBoardInfo, origin)
			} else {
				sharedPreferenceData.putBoolean(activity, "ID_CARD_WIDGETS_NO_CARD",
					false)
				databaseHelperDashBoardInfo.deleteRegionRecords("iDeeDashboardCardInfo", origin)
				databaseHelperDashBoardInfo
					.insertCards(AppUtils.removeDuplicates(event.response.cards), origin)
				AppUtils.saveCardsJson(event.response.cards, databaseHelperDashBoardInfo, origin)
			}
        }
    }

    /**
     * Builds the same candidate list as the popup, without the "add another email" label, and
     * sends it with the stored tokens, the device id and DEFAULT_REGION. progressListener is null
     * from onViewCreated and registerDeviceIfNeeded, and this fragment from onResume.
     */
    private fun requestEmailVerification(progressListener: ProgressListener?) {
        val altEmails: ArrayList<String> =
            ArrayList()
        val list = databaseHelperDashBoardInfo.getAllUserEmails()
        if (list.size > 0) {
            altEmails.addAll(list)
        } else {
            if (sharedPreferenceData.getRegionList("ALTERNATE_EMAILS") != null) {
                altEmails.addAll(sharedPreferenceData.getRegionList("ALTERNATE_EMAILS"))
            }
            altEmails
                .add(sharedPreferenceData.getString2(Id123Application.context, "EMAIL_ID"))
        }
        regionRegistrationApi.registerEmails(
            Id123Application.context,
            "professionalid123", AppUtils.getVersionCodeName(Id123Application.context, false),
            Id123Application.context!!.resources.getString(R.string.app_type),
            sharedPreferenceData.getString2(Id123Application.context, "USER_TOKEN"),
            sharedPreferenceData.getString2(
                Id123Application.context,
                "DEVICE_TOKEN"
            ),
            DeviceIdProvider().getDeviceId(Id123Application.context),
            sharedPreferenceData.getString2(
                Id123Application.context, "DEFAULT_REGION"
            ),
            altEmails,
            progressListener
        )
    }

    private fun emptyResult(): Unit {
        return Unit
    }

    /**
     * Reached from the can't-find-region button when the database has no regions. The region guid
     * is always empty here.
     */
    private fun startRegistrationFlow() {
        fetchDashboardData(
            requireActivity(),
            "professionalid123",
            AppUtils.getVersionCodeName(activity, false),
            getString(R.string.app_type),
            "",
            DeviceIdProvider().getDeviceId(activity)
        )
    }

    /**
     * Runs when EmailVerifyCodeActivity returns RESULT_OK. The snackbar names DEFAULT_REGION's
     * row. The sync inside registerDeviceIfNeeded only happens once CURRENT_REGION has been
     * cleared.
     */
    @SuppressLint("StringFormatInvalid")
    override fun refresh() {
		AppUtils.showSnackbarInLayout(
			coordinatorLayout!!, requireActivity().resources.getString(
				R.string.active_region_change_to, databaseHelperDashBoardInfo
					.getRegionByAbbr(
						sharedPreferenceData.getString2(activity, "DEFAULT_REGION")
					)
					.name
			), false
		)
        registerDeviceIfNeeded()
    }

    /**
     * The integrity token received here completes the request stored by beginAuthentication. The
     * pending CURRENT_REGION goes along as the region to authenticate against.
     */
    override fun onResult(integrityToken: String) {
        loginEmailRequester.authenticateUser(
            requireContext(),
            mApp!!,
            mAppVersion!!,
            mAppType!!,
            mAuthToken!!,
            mAction!!,
            mDeviceId!!, "Android", mDeviceModel!!, "Android", this, integrityToken,
            sharedPreferenceData.getString2(
                requireContext(),
                "CURRENT_REGION"
            )
        )
    }

    /**
     * toolbar comes from the activity's layout and every other view from this fragment's view. The
     * click listeners read relativeEmailSelectionPopup and the database only when tapped, so
     * binding the popup views last is fine.
     */
    override fun onViewCreated2(view: View?) {
        toolbar = requireActivity().findViewById(io.id123.professionalid.R.id.toolbar)
        mRecyclerView = view!!.findViewById(io.id123.professionalid.R.id.recycler_view)
        tvViewProfile = view.findViewById(io.id123.professionalid.R.id.tv_view_profile)
        tvStepName = view.findViewById(io.id123.professionalid.R.id.tv_step_name)

        AppUtils.setAccessibilityDescription(tvStepName, getString(R.string.select_your_region_name) + " "
                + getString(R.string.Heading))
        imageUserPhoto = view.findViewById(io.id123.professionalid.R.id.iv_profile_image)
        tvContFindRegion = view.findViewById(io.id123.professionalid.R.id.tv_cant_find_region)
        AppUtils.setAccessibilityDescription(tvContFindRegion, getString(R.string.cant_find_region)
                + getString(R.string.button))

        tvFullName = view.findViewById(io.id123.professionalid.R.id.tv_full_name)
        coordinatorLayout =
            view.findViewById(io.id123.professionalid.R.id.coordinatorLayout)

        tvViewProfile!!.setOnClickListener(View.OnClickListener {
            AppUtils.replaceFragment(
                ProfileFragment(),
                activity,
                ProfileFragment.TAG
            )
        })
        // If regions are stored, RegionLoginFragment opens with an empty argument bundle.
        // Otherwise the registration request runs instead.
        tvContFindRegion!!.setOnClickListener(View.OnClickListener {
            if (databaseHelperDashBoardInfo.allRegions.size > 0) {
                val arguments = Bundle()
                AppState.getInstance()!!.isBusy = true
                AppUtils.showCardModelFragment(
                    mContext, RegionLoginFragment(
                        this
                    ), RegionLoginFragment.TAG, arguments, false, null)

            } else {
                startRegistrationFlow()
            }
        })
        btnCancel =
            view.findViewById(io.id123.professionalid.R.id.button_cancel)
        btnCancel!!.setOnClickListener(View.OnClickListener {
            relativeEmailSelectionPopup!!.visibility = RelativeLayout.GONE
        })
        relativeEmailSelectionPopup =
            view.findViewById(io.id123.professionalid.R.id.relative_email_selection_popup)
        emailListView =
            view.findViewById(io.id123.professionalid.R.id.lv_email)
    }

    /**
     * Order matters here: preferences are initialised first, then views are bound, and
     * setupActionBar needs the toolbar found by onViewCreated2. Exceptions from initPreferences
     * are swallowed, so later preference calls run even when initialisation failed.
     */
    public override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater!!.inflate(
            R.layout.fragment_region_switch_menu,
            container,
            false
        )
        try {
            sharedPreferenceData.initPreferences(activity)
        } catch (e: Exception) {

        }
        onViewCreated2(view)
        bundle = Bundle()
        setupActionBar()
        // Enables onCreateOptionsMenu, which clears the menu.
        setHasOptionsMenu(true)
        return view
    }

    /**
     * If a user row exists for the region, the switch happens at once: the row goes into
     * preferences and the device is synced. Otherwise CURRENT_REGION is set to the abbreviation
     * and the email picker opens. A set CURRENT_REGION also makes registerDeviceIfNeeded skip its
     * sync until the value is cleared.
     */
    @SuppressLint("StringFormatInvalid")
    override fun onRegionSelected(position: Int) {
        if (regionList.isNotEmpty()) {
            val selectedRegionData: Region = regionList[position]
            if (databaseHelperDashBoardInfo.recordExists(
                    "iDeeDashboardUserInfo", "region",
                    selectedRegionData.abbr
                )
            ) {
                AppState.getInstance()!!.isBusy = true
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout!!,
                    requireActivity().resources.getString(
                        R.string.active_region_change_to,
                        selectedRegionData.name
                    ), false
                )
                saveDashboardUserData()
                registerDeviceIfNeeded()
            } else {
                AppState.getInstance()!!.isBusy = true
                sharedPreferenceData.putString2(
                    activity,
                    "CURRENT_REGION", selectedRegionData.abbr
                )
                setSelectedRegion(selectedRegionData.abbr.toString(), selectedRegionData)
            }
        }
    }

    /**
     * Clears the pending region switch. It is reached from the register dialog's onDone.
     */
    override fun dismiss() {
        sharedPreferenceData.putString2(activity,
            "CURRENT_REGION",
            "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 33 is the request code passed when onAuthenticationEvent starts EmailVerifyCodeActivity.
        // Any result other than RESULT_OK drops the pending region and the token.
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK) {
                refresh()
            } else {
                sharedPreferenceData.putString2(mContext, "CURRENT_REGION", "")
                authToken = null
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * Acts only on a "success" status, ignoring case. authToken is force-unwrapped, so a
     * CheckUserSuccess event must have set it first. The OTP timestamp and the NOTA sign-in type
     * are added together, and only when the timestamp is non-empty.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthSuccessEvent) {
        if (authenticateEmailResponseEvent.response.status.equals(
                "success", true
            )
        ) {
            sharedPreferenceData.putString2(mContext, "EMAIL_ID", userEmail)
            sharedPreferenceData.putBoolean(activity, "IS_FROM_LOGIN_EMAIL", true)
            val arguments = Bundle()
            if (authToken!!.length > 0) {
                arguments.putString("AUTH_TOKEN", authToken)
            }
            if (authenticateEmailResponseEvent.response.otpTimeStamp != null
                && authenticateEmailResponseEvent.response.otpTimeStamp!!.length > 0) {
                arguments.putString(
                    "OTP_TIME_STAMP",
                    authenticateEmailResponseEvent.response.otpTimeStamp
                )
                arguments.putString("SIGN_IN_TYPE", AuthMode.NOTA.value)
            }
            AppState.getInstance()!!.isBusy = true
            AppUtils.startActivityForResultWithStrings(
                activity,
                EmailVerifyCodeActivity::class.java,
                arguments,
                "CLASS_TAG",
                TAG,
                33,
                true
            )
        }
    }

    /**
     * Shows the mapped error message and abandons the pending switch.
     */
    @Subscribe
    fun onAuthenticationEventError(authenticateEmailErrorEvent: AuthenticateEmailErrorEvent) {
        AppUtils.showSnackbar(
            ErrorMessages.getErrorMessage(
                mContext,
                authenticateEmailErrorEvent.errorCode,
                authenticateEmailErrorEvent.errorMessage
            ), activity, true
        )
        sharedPreferenceData.putString2(mContext, "CURRENT_REGION", "")
        authToken = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing before super removes any items other screens added, so this screen shows an
        // empty menu.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Even on a sync error, the screen is rebuilt from stored data and the progress state is
     * ended.
     */
    @Subscribe
    fun onDashboardDataErrorEvent(event: DashboardErrorEvent?) {
        populateUserInfo()
        setupRecyclerView()
        onFinish()
    }

    @Subscribe
    fun onDashboardDataResponseEvent(mDashboardResponseEvent: SyncSuccessEvent) {
        // The event's origin becomes the region tag for every row written in applyDashboardData.
        val region = mDashboardResponseEvent.origin
        setSyncApiSuccessResponseData(mDashboardResponseEvent, this, region)
    }

    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        // When offline, the message for code ENO01 is shown and CURRENT_REGION is kept. When
        // online, the server's message is shown and the pending region is cleared. In both cases
        // the token is dropped.
        if (!AppUtils.isNetworkConnected(mContext)) {
            try {
                val errorMsg = ErrorMessages.getErrorMessage(mContext, "ENO01", "")
                AppUtils.showSnackbar(errorMsg, mContext, true)
            } catch (e: Exception) {
                Timber.e(e)
            }
        } else {
            AppUtils.showSnackbar(loginEmailDataErrorEvent.errorMessage, mContext, true)
            sharedPreferenceData.putString2(mContext, "CURRENT_REGION", "")
        }
        authToken = null
    }

    @Subscribe
    fun onGetRegionsErrorServerEvent(event: ErrorCodeHolder?) {
        // The same fixed text is shown for every ErrorCodeHolder event, whatever its content.
        AppUtils.showToast("No Internet Connection!", activity, true)
    }

    @Subscribe
    fun onGetRegionsRegistrationErrorServerEvent(event: ErrorResult?) {
		// Runs the region query on Dispatchers.IO, then notifies the adapter on the main thread.
		CoroutineScope(Dispatchers.Main).launch {
			val regionList = withContext(Dispatchers.IO) {
				databaseHelperDashBoardInfo.getRegionsByAbbr(
					sharedPreferenceData.getRegionList("USER_REGION_LIST")
				)
			}
			adapter.notifyDataSetChanged()
		}
    }

    /**
     * A case-sensitive "success" status reconciles stored user rows with the server. For example,
     * if the server returns A (users x@) and B while the database has rows for A (y@) and C, the A
     * row is deleted because y@ is gone and the C row because C is absent, and USER_REGION_LIST
     * becomes [A, B].
     */
    @Subscribe
    fun onGetRegionsRegistrationSuccessServerEvent(event: RegistrationResponseHolder?) {
        try {
            if (event!!.registrationResponseBody.status.equals("success")) {
                val listAbbr: MutableList<String> =
                    ArrayList()
                for (region in event.registrationResponseBody.regions!!) {
                    if (region.abbr != null) {
                        listAbbr.add(region.abbr)
                    }
                    val userEmail = databaseHelperDashBoardInfo.getUserEmailByRegion(region.abbr)
                    if (!userEmail.equals("")) {
                        val userEmails: MutableList<String> =
                            ArrayList()
                        for (user in region.users!!) {
                            userEmails.add(user.email!!)
                        }
                        if (!userEmails.contains(userEmail)) {
                            databaseHelperDashBoardInfo.deleteRegionRecords(
                                "iDeeDashboardUserInfo",
                                region.abbr
                            )
                        }
                    }
                }
                try {
                    val exitingRegion: MutableList<String> =
                        ArrayList()
                    val allRecords: ArrayList<String>? =
                        databaseHelperDashBoardInfo.allUserRegions
                    if (allRecords != null) {
                        exitingRegion.addAll(allRecords)
                    }
                    for (region in exitingRegion) {
                        if (!listAbbr.contains(region)) {
                            databaseHelperDashBoardInfo.deleteRegionRecords(
                                "iDeeDashboardUserInfo",
                                region
                            )
                        }
                    }
                } catch (ex: Exception) {
                }
                sharedPreferenceData.putStringList(
                    Id123Application.context,
                    "USER_REGION_LIST", ArrayList(listAbbr)
                )
            }
            // This rebuild runs whatever the status, and the catch block repeats it. That way any
            // exception above still leaves the list matching USER_REGION_LIST.
            regionList.clear()
            regionList.addAll(
                databaseHelperDashBoardInfo
                    .getRegionsByAbbr(sharedPreferenceData.getRegionList("USER_REGION_LIST"))
            )
            adapter.notifyDataSetChanged()
        } catch (ex: Exception) {
            regionList.clear()
            regionList.addAll(
                databaseHelperDashBoardInfo
                    .getRegionsByAbbr(sharedPreferenceData.getRegionList("USER_REGION_LIST"))
            )
            adapter.notifyDataSetChanged()
        }
    }

    @Subscribe
    fun onGetRegionsSuccessServerEvent(event: RegionsDataHolder?) {
        try {
            databaseHelperDashBoardInfo.insertRegions(event!!.regionsDataResponse.getRegions())
            // The default region is the stored region that CountryRepository maps from the device
            // locale's country. If that lookup throws, the error is logged and DEFAULT_REGION
            // keeps its old value.
            val regionObj: Region = databaseHelperDashBoardInfo.getRegionByAbbr(
                CountryRepository().getRegionShortCode(
                    activity,
                    resources.configuration.locale.country
                )
            )
            sharedPreferenceData.putString2(activity,
                "DEFAULT_REGION", regionObj.abbr)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun onPause() {
        super.onPause()
        Timber.tag(TAG).d(LogConstants.LIFECYCLE_METHODS
                + " \nonPause")
    }

    override fun onResume() {
        super.onResume()
        Timber.tag(TAG).d(LogConstants.LIFECYCLE_METHODS
                + " \nonResume")
        // Removing CURRENT_REGION on every resume means a switch left pending by an abandoned flow
        // never carries over.
        sharedPreferenceData.remove2(context, "CURRENT_REGION")
        if (AppState.getInstance()!!.isRefreshNeeded) {
            populateUserInfo()
            setupRecyclerView()
        }
        // isUpdated is reset before the request so the email list is sent once per update.
        // isRefreshNeeded is not reset here.
        if (AppState.getInstance()!!.isUpdated) {
            AppState.getInstance()!!.isUpdated = false
            requestEmailVerification(this)
        }
    }

    /**
     * authToken is kept before the branch so later steps can use it. A registered account, matched
     * as "true" ignoring case, reopens RegionLoginFragment with the email and region.
     */
    @Subscribe
    fun onServerEvent(loginEmailDataResponseEvent: CheckUserSuccess) {
        authToken = loginEmailDataResponseEvent.response.data.authToken
        if (loginEmailDataResponseEvent.response.data.registered.equals(
                "true",
                true
            )
        ) {
            authToken = loginEmailDataResponseEvent.response.data.authToken
            val arguments = Bundle()
            arguments.putString("EMAIL_ID", userEmail)
            arguments.putString("REGION", selectedRegion)
            AppUtils.showCardModelFragment(mContext,
                RegionLoginFragment(this), RegionLoginFragment.TAG, arguments, false, null)
        } else if (!"professionalid123".equals("id123", true)) {
            // For an unregistered account this dialog reports it, and its onDone drops the pending
            // region and the token.
            AppDialogs(
                activity, getString(R.string.account_found),
                getString(R.string.an_account_does_not_exist),
                getString(R.string.ok),
                object : ActionCallback {
                    override fun onResult(
                        `is`: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                    }

                    override fun onMessage(input: CharSequence) {}

                    override fun onDone() {
                        sharedPreferenceData.putString2(mContext, "CURRENT_REGION", "")
                        authToken = null
                    }

                    override fun onCancel() {}
                })
        } else {
            val registerUser = (getString(R.string.an_account_does_not_exist) + " "
                    + getString(R.string.are_you_sure_you_would_like_to_register_with_region)
                    + " " + userEmail + "?")
            // In this dialog, onCancel starts authentication with action "register", and onDone
            // abandons the switch through dismiss.
            AppDialogs(
                activity,
                "",
                registerUser,
                getString(R.string.yes_continue),
                getString(R.string.no_cancel),
                object : ActionCallback {
                    override fun onResult(
                        `is`: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                    }

                    override fun onMessage(input: CharSequence) {}

                    override fun onCancel() {
                        val context = mContext
                        val appVersion =
                            AppUtils.getVersionCodeName(mContext, false)
                        val appType = mContext.resources.getString(R.string.app_type)
                        beginAuthentication(
                            context,
                            "professionalid123",
                            appVersion,
                            appType,
                            authToken!!,
                            "register",
                            DeviceIdProvider().getDeviceId(mContext),
                            AppUtils.getDeviceName()
                        )
                    }

                    override fun onDone() {
                        this@RegionSwitchMenuFragment.dismiss()
                    }
                })
        }
    }

    /**
     * populateUserInfo runs first because it assigns the database and adapter that
     * setupRecyclerView and requestEmailVerification need.
     */
    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyResult()
        populateUserInfo()
        setupRecyclerView()
        requestEmailVerification(null)
    }

    companion object {
        /**
         * Used as the log tag and also sent to EmailVerifyCodeActivity as the CLASS_TAG extra.
         */
        const val TAG: String = "RegionSwitchMenuFragmen"
    }
}
