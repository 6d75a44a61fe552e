/*
 * Shows one inbox message passed in through the fragment arguments: its title, formatted date and
 * linkified body, plus a media area that either opens the linked page in an embedded web view or
 * shows a preview card. createContentView drives the setup. It reads the arguments, binds the
 * views and sets the toolbar title from the notification type. It then takes the web view path for
 * "view_in_app" or the preview path otherwise. On the preview path an .mp4 URL gets a frame
 * grabbed as its thumbnail, and any other URL goes to an Open Graph parser whose callback fills in
 * the thumbnail, title and description. The archive menu item confirms with a dialog and sends an
 * "archive" status update, and the Otto @Subscribe handlers then delete the local copy and close
 * the screen or show an error; mUrl and openGraphResult are shared between the preview code and
 * the play button handler.
 */
package notifications

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.util.Patterns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope

import app.card2.BaseProgressFragment
import app.dashboard.db.DashboardDatabase
import app.inbox.InboxMessage
import model.Organization
import app.prefs.SecurePreferences
import app.util.ActionCallback
import app.util.AppDialogs
import app.util.AppUtils
import app.util.AppUtils2
import app.util.DateUtils
import app.util.ErrorMessages
import app.util.NotificationType

import com.dorbedex.dorbedex.MediaPlayerActivity
import com.squareup.picasso.Picasso

import io.id123.professionalid.R

import java.util.Locale

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import logging.Logger

import notifications.network.NotificationApi
import notifications.network.UpdateNotificationErrorEvent
import notifications.network.UpdateNotificationResponseEvent

import com.squareup.otto.Subscribe

import opengraph.NotificationSink
import opengraph.OpenGraphCallback
import opengraph.OpenGraphHttpClient
import opengraph.OpenGraphResult

class NotificationDetailFragment : BaseProgressFragment() {
    /**
     * Used only to send the archive status update; the fragment itself is passed along with each
     * request.
     */
    private var eventBus = NotificationApi()
    private var preferences = SecurePreferences()
    /**
     * Stays empty unless readArguments finds NOTIFICATION_TYPE, and an empty value selects the
     * generic "messages" toolbar title.
     */
    private var notificationType = ""
    /**
     * Assigned in readArguments, which must run before onViewCreated2 and the media logic read it;
     * with null arguments it stays uninitialised and the first read throws.
     */
    internal lateinit var mNotification: InboxMessage
    private lateinit var mCoordinatorLayout: CoordinatorLayout

    internal lateinit var mImageViewThumbnailPortrait: ImageView
    internal lateinit var mImageViewThumbnailLandscape: ImageView

    internal lateinit var mImageViewPlayButton: ImageView
    internal lateinit var mRelativeChildLayoutPlay: RelativeLayout
    internal lateinit var mRelativeLayoutPlay: RelativeLayout
    internal lateinit var mProgressBar: ProgressBar
    private lateinit var mWebView: WebView
    /**
     * Reset to an empty OpenGraphResult in createContentView before any parse starts, so
     * onPlayClicked can read it even if the Open Graph callback never fires.
     */
    private lateinit var openGraphResult: OpenGraphResult
    internal lateinit var clMediaDetails: ConstraintLayout
    private lateinit var mTexViewDetailInstituteName: TextView
    internal lateinit var tvDomain: AppCompatTextView
    internal lateinit var tvMediaTitle: AppCompatTextView
    internal lateinit var tvMediaUrl: AppCompatTextView
    /**
     * The target the play button falls back to; it is assigned only on the preview paths, by the
     * Open Graph success callback or by the .mp4 thumbnail branches.
     */
    internal lateinit var mUrl: String

    /**
     * Receives results from the NotificationSink built in createContentView; both branches rebuild
     * the title and description card, but only a result with an image URL shows the thumbnail and
     * sets mUrl.
     */
    private val openGraphListener: OpenGraphCallback =
        object : OpenGraphCallback {
            override fun processNotification(openGraphResult: OpenGraphResult) {
                this@NotificationDetailFragment.openGraphResult = openGraphResult
                // A null or empty image URL both count as "no image" and take the else branch.
                if (openGraphResult.getImageUrl() != null && !openGraphResult.getImageUrl().equals("")) {
                    mRelativeLayoutPlay.visibility = View.VISIBLE
                    mImageViewPlayButton.visibility = View.VISIBLE
                    mImageViewThumbnailLandscape.visibility = View.VISIBLE
                    // The same placeholder drawable is shown while loading and if Picasso fails to
                    // load the image.
                    Picasso.get().load(
                        openGraphResult.getImageUrl()
                    ).placeholder(R.drawable.ic_ph_media).error(R.drawable.ic_ph_media)
                        .into(mImageViewThumbnailLandscape)
                    // Fallback order is video URL, then a non-empty redirectUrl, then media, then
                    // "". For example, with no video URL, an empty redirectUrl and media "a", mUrl
                    // becomes "a".
                    mUrl = openGraphResult.getVideoUrl()?.toString()
                        ?: mNotification.redirectUrl?.takeIf { it.isNotEmpty() } ?: mNotification.media.orEmpty()
                    tvMediaUrl.visibility = View.VISIBLE
                    tvMediaUrl.text = mUrl

                    // Everything is hidden first and each present field re-shows the shared
                    // container, so the card appears when either the title or the description is
                    // non-null; the trimmed value is not used, so a blank title still shows.
                    clMediaDetails.visibility = View.GONE
                    tvMediaTitle.visibility = View.GONE
                    tvDomain.visibility = View.GONE

                    openGraphResult.getTitle()?.trim()?.let {
                        clMediaDetails.visibility = View.VISIBLE
                        tvMediaTitle.visibility = View.VISIBLE
                        tvMediaTitle.text = openGraphResult.getTitle()
                    }
                    openGraphResult.getDescription()?.trim()?.let {
                        clMediaDetails.visibility = View.VISIBLE
                        tvDomain.visibility = View.VISIBLE
                        tvDomain.text =
                            openGraphResult.getDescription()
                    }
                } else {
                    // With no image, the grey play area and the progress bar are shown and both
                    // thumbnails are hidden; the posted task below hides the progress bar again.
                    mProgressBar.visibility = View.VISIBLE
                    mRelativeChildLayoutPlay.visibility = View.VISIBLE
                    mImageViewThumbnailLandscape.visibility = View.GONE
                    mImageViewThumbnailPortrait.visibility = View.GONE
                    val mainLooper = Looper.getMainLooper()
                    // The background coroutine does nothing but post to the main looper, so the
                    // view change itself runs on the UI thread.
                    GlobalScope.launch {
                        Handler(mainLooper).post {
                            mProgressBar.visibility = View.GONE
                        }
                    }

                    clMediaDetails.visibility = View.GONE
                    tvMediaTitle.visibility = View.GONE
                    tvDomain.visibility = View.GONE
                    openGraphResult.getTitle()?.trim()?.let {
                        clMediaDetails.visibility = View.VISIBLE
                        tvMediaTitle.visibility = View.VISIBLE
                        tvMediaTitle.text = openGraphResult.getTitle()
                    }
                    openGraphResult.getDescription()?.trim()?.let {
                        clMediaDetails.visibility = View.VISIBLE
                        tvDomain.visibility = View.VISIBLE
                        tvDomain.text =
                            openGraphResult.getDescription()
                    }
                }
            }

            // On a parse error, the same show-then-hide progress sequence runs; the title,
            // description and mUrl are left untouched.
            override fun processError(error: String) {
                mProgressBar.visibility = View.VISIBLE
                mImageViewThumbnailLandscape.visibility = View.GONE
                mImageViewThumbnailPortrait.visibility = View.GONE
                val mainLooper = Looper.getMainLooper()
                GlobalScope.launch {
                    Handler(mainLooper).post {
                        mProgressBar.visibility = View.GONE
                    }
                }
            }
        }

    /**
     * Needs a host AppCompatActivity with a support action bar, otherwise the !! calls throw. It
     * enables the up and home affordances and makes the whole title bold with one span from 0 to
     * its length.
     */
    private fun setToolbarTitle(title: String) {
        val activity = activity as AppCompatActivity?
        val actionBar = activity!!.supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        val activity2 = this.activity as AppCompatActivity?
        val actionBar2 = activity2!!.supportActionBar

        actionBar2!!.setDisplayShowHomeEnabled(true)
        val spannableString = SpannableString(title)
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val activity1 = this.activity as AppCompatActivity?
        val actionBar1 = activity1?.supportActionBar
        actionBar1!!.setTitle(spannableString)
    }

    private fun linkifyText(view: TextView) {
        Linkify.addLinks(
            view,
            Patterns.PHONE,
            "tel:",
            Linkify.sPhoneNumberMatchFilter,
            Linkify.sPhoneNumberTransformFilter
        )
        view.movementMethod = LinkMovementMethod.getInstance()
        view.setLinkTextColor(requireActivity().resources.getColor(R.color.link_color))
        Linkify.addLinks(view, Patterns.EMAIL_ADDRESS, "mailto:")
        view.setLinkTextColor(requireActivity().resources.getColor(R.color.link_color))
        Linkify.addLinks(view, Patterns.WEB_URL, "https://")
        view.setLinkTextColor(requireActivity().resources.getColor(R.color.link_color))
        Linkify.addLinks(view, Patterns.WEB_URL, "http://")
        view.setLinkTextColor(requireActivity().resources.getColor(R.color.link_color))
    }

    /**
     * NOTIFICATION_MODEL is required when arguments exist: a missing value throws at !!, and a
     * Parcelable of another type fails the cast to InboxMessage. NOTIFICATION_TYPE is optional.
     */
    private fun readArguments() {
        if (arguments != null) {
            mNotification = requireArguments()
                .getParcelable<Parcelable>("NOTIFICATION_MODEL")!! as InboxMessage
            if (requireArguments().containsKey("NOTIFICATION_TYPE")) {
                notificationType = requireArguments().getString("NOTIFICATION_TYPE").toString()
            }
        }
    }

    private fun sendArchiveRequest(
        shareURL: String,
        appType: String,
        messageId: String,
        userToken: String,
        deviceToken: String,
        archivedAt: String
    ) {
        eventBus.updateNotificationStatus(
            "exampleapp",
            shareURL,
            appType,
            messageId,
            userToken,
            deviceToken,
            "archive",
            archivedAt,
            this,
            preferences.getString2(activity, "DEFAULT_REGION"),
            preferences.getString2(context, "LAST_MESSAGE_TIME"),
            notificationType
        )
    }

    /**
     * Shows the web view and hides the options menu, so archive cannot be chosen while a page is
     * up. It allows multiple windows and script-opened windows, and any exception during setup is
     * only logged.
     */
    @SuppressLint("SetJavaScriptEnabled")
    internal fun loadWebPage(pageUrl: String) {
        try {
            // Paired with onFinish, which is called when a page finishes or a resource error is
            // reported.
            onStart2()
            mWebView.visibility = View.VISIBLE
            setMenuVisibility(false)
            mWebView.settings
            mWebView.settings.setSupportMultipleWindows(true)
            mWebView.webChromeClient = AppUtils.createWebChromeClient()
            mWebView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    val scheme = Uri.parse(url).scheme

                    // App deep link: close the web view and hand the URL over
                    if ("id123" == scheme!!.lowercase(Locale.ROOT)) {
                        mWebView.visibility = View.GONE
                        setCloseIconOnToolbar()
                        activity!!.supportFragmentManager.popBackStack()
                        AppUtils.openUrlOrStore(activity, url)
                    }
                    // Runs for every finished page, including after the scheme hand-off above.
                    onFinish()
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    setDialogCancelable(true)
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    super.onReceivedError(view, request, error)
                    onFinish()
                }
            }
            val webSettingsUtils = AppUtils2

            val wsWebView: WebSettings = mWebView.settings

            webSettingsUtils.configureWebSettings(wsWebView)

            // Set after configureWebSettings, so these cache modes win over whatever that helper
            // sets; offline devices load from cache first and fall back to the network.
            mWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT

            if (!AppUtils.isNetworkConnected(activity)) {
                mWebView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
            mWebView.settings.javaScriptCanOpenWindowsAutomatically = true


            mWebView.loadUrl(pageUrl)
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /**
     * Priority order: a non-empty Open Graph video URL opens the media player, then an mUrl ending
     * in ".mp4", and any other mUrl goes to openUrlOrStore. The suffix check is case-sensitive, so
     * "clip.MP4" is sent to openUrlOrStore.
     */
    private fun onPlayClicked(view: View) {
        if (null != openGraphResult.getVideoUrl() && !openGraphResult.getVideoUrl().equals("")) {
            AppUtils.startActivityWithBundle(
                activity,
                MediaPlayerActivity::class.java,
                Bundle(),
                "VIDEO_URL",
                openGraphResult.getVideoUrl(),
                true,
                ""
            )
        } else if (mUrl.endsWith(".mp4")) {
            AppUtils.startActivityWithBundle(
                activity,
                com.dorbedex.dorbedex.MediaPlayerActivity::class.java,
                Bundle(),
                "VIDEO_URL",
                mUrl,
                true,
                ""
            )
        } else {
            AppUtils.openUrlOrStore(context, mUrl)
        }
    }

    /**
     * Shows the server's message, then pops this screen only while the fragment is still added;
     * any exception, such as requireActivity on a detached fragment, is swallowed.
     */
    private fun dismissAfterUpdate(message: UpdateNotificationResponseEvent) {
        try {
            AppUtils.showSnackbar(message.response.message, requireActivity(), false)
            if (this.isAdded && this.isAdded) {
                requireFragmentManager().popBackStack()
            }
        } catch (ignored: Exception) {

        }
    }

    /**
     * Called directly from createContentView after readArguments, because it reads mNotification;
     * it binds every view field that the callbacks and click handler use later.
     */
    override fun onViewCreated2(rootView: View?) {
        mWebView = rootView?.findViewById<WebView>(R.id.web_view)!!

        mCoordinatorLayout = rootView.findViewById(R.id.coordinatorLayout)
        mImageViewThumbnailPortrait = rootView.findViewById(R.id.video_thumbnail_portrait)
        mImageViewThumbnailLandscape = rootView.findViewById(R.id.video_thumbnail_landscape)
        mProgressBar = rootView.findViewById(R.id.progress_view)
        rootView.findViewById<View>(R.id.layout_of_play)
        mRelativeChildLayoutPlay = rootView.findViewById(R.id.child_layout_of_play)
        mRelativeLayoutPlay = rootView.findViewById(R.id.layout_of_play)
        mRelativeChildLayoutPlay.setBackgroundResource(R.color.gray_color_vector)
        tvMediaTitle = rootView.findViewById(R.id.tvMediaTitle)
        tvMediaUrl = rootView.findViewById(R.id.tvMediaUrl)
        tvDomain = rootView.findViewById(R.id.tvDomain)
        clMediaDetails = rootView.findViewById(R.id.clMediaDetails)
        mTexViewDetailInstituteName = rootView.findViewById<TextView>(R.id.detail_institute_name)

        mTexViewDetailInstituteName.text = mNotification.title

        // Set the date of notification
        val textViewDetailDateOfNotification =
            rootView.findViewById<TextView>(R.id.detail_date_of_notification)
        try {
            // A trailing "Z" in sentAt is turned into "+0000" before formatting with "MMM d,
            // yyyy"; on failure the error is logged and the date view keeps its layout text.
            val formatted = DateUtils().formatTimestamp(
                mNotification.sentAt?.replace("Z", "+0000"),
                "MMM d, yyyy"
            )
            textViewDetailDateOfNotification.text = formatted
        } catch (e: Exception) {
            Logger.logError(e)
        }

        // Set the description of notification
        val mTextViewDetailDescOfNotification =
            rootView.findViewById<TextView>(R.id.detail_desc_of_notification)
        // The let block is not a safe call, so it runs every time and the description view is
        // always made visible.
        mNotification.fullMessage?.trim().let {
            mTextViewDetailDescOfNotification.visibility = View.VISIBLE
            mTextViewDetailDescOfNotification.text = mNotification.fullMessage
        }
        linkifyText(mTextViewDetailDescOfNotification)

        // The play listener reads openGraphResult and mUrl at click time, so it sees whatever the
        // async preview code has stored by then.
        mImageViewPlayButton = rootView.findViewById(R.id.play_button)


        // Set click listener for play button
        mImageViewPlayButton.setOnClickListener { onPlayClicked(it) }
    }

    /**
     * Order matters: arguments are read, then views are bound, then the title and menu are set,
     * and only then does the media logic run, since each step depends on the one before.
     */
    @SuppressLint("StaticFieldLeak")
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater!!.inflate(R.layout.fragment_notification_detail, container, false)

        readArguments()
        onViewCreated2(view)
        if (notificationType == NotificationType.APP_NOTIFICATION.key()) {
            setToolbarTitle(getString(R.string.app_notifications))
        } else if (notificationType == NotificationType.MESSAGE_INBOX.key()) {
            setToolbarTitle(getString(R.string.messages_inbox))
        } else {
            setToolbarTitle(getString(R.string.messages))
        }
        setHasOptionsMenu(true)
        // The HTTP client is created only when a context is available; otherwise null is passed to
        // the sink.
        val sinkNotification = NotificationSink(
            openGraphListener, true,
            context?.let { OpenGraphHttpClient(it) }
        )
        openGraphResult = OpenGraphResult()
        // For "view_in_app", compared case-insensitively, the page loaded is a non-empty
        // redirectUrl, else a non-empty media URL; with neither, the play area is hidden.
        if (mNotification.viewUrlOption.equals(
                "view_in_app",
                true
            )
        ) {
            if (!AppUtils.isNullOrEmpty(mNotification.redirectUrl)) {
                mNotification.redirectUrl?.let { loadWebPage(it) }
            } else if (!AppUtils.isNullOrEmpty(mNotification.media)) {
                mNotification.media?.let { loadWebPage(it) }
            } else {
                mRelativeLayoutPlay.visibility = View.GONE
            }
        } else {
            // Runs on the IO dispatcher within the fragment's lifecycle. A non-empty redirectUrl
            // takes precedence over media; an .mp4 URL gets a frame thumbnail, any other URL is
            // handed to the Open Graph parser, and with neither URL the play area is hidden.
            lifecycleScope.launch(Dispatchers.IO) {
                val videoThumbnail: Bitmap?
                if (AppUtils.isNullOrEmpty(mNotification.redirectUrl)) {
                    if (!AppUtils.isNullOrEmpty(mNotification.media)) {
                        if (mNotification.media!!.endsWith(".mp4")) {
                            val thumbnail =
                                mNotification.media?.let {
                                    loadThumbnailAsync(
                                        it
                                    )
                                }
                            // await suspends this IO coroutine until frame extraction finishes;
                            // null means extraction failed and the thumbnail stays hidden.
                            videoThumbnail = thumbnail?.await()
                            mUrl = mNotification.media!!
                            // View changes are switched to the Main dispatcher because this block
                            // runs on IO.
                            lifecycleScope.launch(Dispatchers.Main) {
                                if (videoThumbnail != null) {
                                    mRelativeLayoutPlay.visibility = View.VISIBLE
                                    mImageViewPlayButton.visibility = View.VISIBLE
                                    mImageViewThumbnailLandscape.visibility = View.VISIBLE
                                    mImageViewThumbnailLandscape.setImageBitmap(videoThumbnail)
                                }
                            }
                        } else {
                            // The parse is launched on GlobalScope, so it is not cancelled with
                            // the fragment; its result comes back through openGraphListener.
                            GlobalScope.launch {
                                mNotification.media?.let { sinkNotification.parse(it) }
                            }
                        }
                    } else {
                        lifecycleScope.launch(Dispatchers.Main) {
                            mRelativeLayoutPlay.visibility = View.GONE
                        }
                    }
                } else {
                    // Same steps as the media branch above, applied to the redirect URL.
                    if (mNotification.redirectUrl!!.endsWith(".mp4")) {
                        val thumbnail =
                            mNotification.redirectUrl?.let {
                                loadThumbnailAsync(
                                    it
                                )
                            }
                        videoThumbnail = thumbnail?.await()
                        mUrl = mNotification.redirectUrl!!
                        lifecycleScope.launch(Dispatchers.Main) {
                            if (videoThumbnail != null) {
                                mRelativeLayoutPlay.visibility = View.VISIBLE
                                mImageViewPlayButton.visibility = View.VISIBLE
                                mImageViewThumbnailLandscape.visibility = View.VISIBLE
                                mImageViewThumbnailLandscape.setImageBitmap(videoThumbnail)
                            }
                        }
                    } else {
                        GlobalScope.launch {
                            mNotification.redirectUrl?.let { sinkNotification.parse(it) }
                        }
                    }
                }
            }
        }

        return view
    }

    /**
     * Clears any inherited items before inflating the archive menu, so only this fragment's items
     * are shown and then styled.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.fragment_archive, menu)
        super.onCreateOptionsMenu(menu, inflater)

        AppUtils.styleMenuItems(activity, menu)
    }

    /**
     * The archive item opens a confirmation dialog, and the archive request is sent from the
     * dialog's onCancel callback; the other callbacks do nothing. The superclass result is
     * returned in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.archive_menu_item) {
            AppDialogs(
                activity,
                requireActivity().resources.getString(R.string.confirmed_required_revoke),
                requireActivity().resources.getString(R.string.are_you_sure_you_want_to_archive_this_notification),
                requireActivity().resources.getString(R.string.yes_continue),
                requireActivity().resources.getString(R.string.no_cancel),
                object : ActionCallback {
                    override fun onResult(
                        i: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {

                    }

                    override fun onMessage(input: CharSequence) {

                    }

                    override fun onCancel() {
                        try {
                            // Request inputs are the version code name as shareURL, the app type
                            // string, the message id, both stored tokens and the current ISO time;
                            // a null message id throws at !! and is only logged.
                            val shareURL = AppUtils.getVersionCodeName(activity, false)
                            val appType =
                                activity!!.resources.getString(R.string.app_type)
                            val messageId = mNotification.messageId!!
                            val userToken =
                                preferences.getString2(
                                    activity,
                                    "USER_TOKEN"
                                )
                            val deviceToken =
                                preferences.getString2(
                                    activity,
                                    "DEVICE_TOKEN"
                                )
                            val dateUtils = DateUtils().nowIso()
                            sendArchiveRequest(
                                shareURL,
                                appType,
                                messageId,
                                userToken,
                                deviceToken,
                                dateUtils
                            )
                        } catch (e: Exception) {
                            Logger.logError(e)
                        }
                    }

                    override fun onDone() {

                    }
                })
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * For a blocked error code on a device with a non-empty SUCCESS_DASHBOARD value, the device is
     * unlinked and no snackbar is shown; every other error shows the mapped message in the
     * coordinator layout.
     */
    @Subscribe
    fun onUpdateNotificationDataErrorEvent(updateNotificationErrorEvent: UpdateNotificationErrorEvent) {
        val errorMessages = ErrorMessages()
        if (errorMessages.getBlockedCodes().contains(updateNotificationErrorEvent.errorCode)) {
            if (preferences.getString2(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                AppUtils.unlinkDeviceWithDelay(
                    activity,
                    preferences,
                    updateNotificationErrorEvent.errorCode,
                    updateNotificationErrorEvent.errorMessage,
                    mCoordinatorLayout
                )
                return
            }
        }
        AppUtils.showSnackbarInLayout(
            this.mCoordinatorLayout, ErrorMessages.getErrorMessage(
                activity,
                updateNotificationErrorEvent.errorCode,
                updateNotificationErrorEvent.errorMessage
            ), true
        )
    }

    /**
     * Only a status equal to "success", ignoring case, deletes the local copy by message id and
     * schedules dismissal; other statuses and any exception are silently ignored.
     */
    @Subscribe
    fun onUpdateNotificationDataResponseEvent(updateNotificationResponseEvent: UpdateNotificationResponseEvent) {
        try {
            if (updateNotificationResponseEvent.response.status.equals(
                    "success",
                    true
                )
            ) {
                // delete the notification from the database
                val db = DashboardDatabase.getInstance(activity)
                db.deleteNotification(mNotification.messageId)
                // The no-argument Handler uses the current thread's looper, and the screen closes
                // one second later through dismissAfterUpdate.
                Handler().postDelayed({ dismissAfterUpdate(updateNotificationResponseEvent) }, 1000)
            }
        } catch (ignored: Exception) {

        }
    }

    /**
     * Runs on IO within lifecycleScope: it opens the URL with an empty header map and returns a
     * representative frame. Any exception yields null, and the retriever is released in every
     * case.
     */
    fun loadThumbnailAsync(videoPath: String): Deferred<Bitmap?> = lifecycleScope.async(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath, HashMap())
            retriever.frameAtTime
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }


    /**
     * Swaps the up arrow for a close icon; requireActivity throws if the fragment is detached, and
     * a missing action bar throws at !!.
     */
    fun setCloseIconOnToolbar() {
        val activity = requireActivity() as AppCompatActivity
        val actionBar = activity.supportActionBar
        actionBar!!.setHomeAsUpIndicator(R.drawable.ic_close)
    }

    companion object
}
