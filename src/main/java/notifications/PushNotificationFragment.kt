/*
 * Shows the detail screen for one push notification. It reads a NotificationData from the fragment
 * arguments, fills in the title, message, date and toolbar, and then picks one way to present the
 * notification's link: an in-app WebView, an Open Graph preview built through NotificationSink and
 * the callback object, or a frame taken from an .mp4. Opening the screen sends a "read" status,
 * and the archive menu item sends an "archive" status. Otto @Subscribe handlers receive the
 * server's replies; a successful archive deletes the local row and pops the screen. Background
 * work runs in GlobalScope and posts its results back through a main-looper Handler. mUrl is
 * written by several of these paths and read by the play button handler.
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
import android.text.style.StyleSpan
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
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import app.card2.BaseProgressFragment
import com.dorbedex.dorbedex.MediaPlayerActivity
import com.squareup.picasso.Picasso
import app.dashboard.db.DashboardDatabase
import com.squareup.otto.Subscribe
import io.id123.professionalid.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import logging.Logger
import model.Organization
import notifications.network.NotificationApi
import notifications.network.UpdateNotificationErrorEvent
import notifications.network.UpdateNotificationResponseEvent
import opengraph.NotificationSink
import opengraph.OpenGraphCallback
import opengraph.OpenGraphHttpClient
import opengraph.OpenGraphResult
import push.notification.NotificationData
import app.prefs.SecurePreferences
import app.util.ActionCallback
import app.util.AppDialogs
import app.util.AppState
import app.util.AppUtils
import app.util.DateUtils
import app.util.ErrorMessages
import app.util.NotificationType
import app.util.AppUtils2 as WebViewUtils

class PushNotificationFragment : BaseProgressFragment() {
    private lateinit var mTextViewTitle: TextView
    private lateinit var mTextViewMessageDetail: TextView
    private lateinit var mTextViewTimeStamp: TextView
    /**
     * Assigned only in createContentView from the fragment arguments; every later method reads it,
     * so it must be set before any of them runs.
     */
    private lateinit var dataPayload: NotificationData
    private lateinit var mWebView: WebView
    private lateinit var mImageViewThumbnailPortrait: ImageView
    private lateinit var mImageViewThumbnailLandscape: ImageView
    private lateinit var mImageViewPlayButton: ImageView
    private lateinit var tvMediaTitle: AppCompatTextView
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var tvMediaUrl: AppCompatTextView
    private lateinit var tvDomain: AppCompatTextView
    private lateinit var mRelativeChildLayoutPlay: RelativeLayout
    private lateinit var mRelativeLayoutPlay: RelativeLayout
    private lateinit var mProgressBar: ProgressBar
    private val dataRequester = NotificationApi()
    /**
     * Replaced with a fresh OpenGraphResult in createContentView; onPlayButtonClicked reads its
     * url and video url to pick the player path.
     */
    private lateinit var openGraphResult: OpenGraphResult
    private lateinit var clMediaDetails: ConstraintLayout
    private lateinit var toolbar: Toolbar
    private val preferenceStore = SecurePreferences()
    /**
     * Holds the link the play button acts on. It is written by the .mp4 branches, by both callback
     * branches and by applyThumbnail, and it must be assigned before onPlayButtonClicked reaches
     * its .mp4 or fallback branch.
     */
    private lateinit var mUrl: String

    companion object {
        private var logTag = "PushNotification"

        /**
         * Opens the video with an empty header map and returns a representative frame. Any
         * exception is logged and yields null, and the finally block releases the retriever on
         * success and failure alike. The call blocks on network or file I/O, so every caller runs
         * it inside a GlobalScope coroutine.
         */
        private fun extractVideoFrame(videoPath: String): Bitmap? {
            var mediaMetadataRetriever: MediaMetadataRetriever? = null
            var thumbnail: Bitmap? = null
            try {
                mediaMetadataRetriever = MediaMetadataRetriever()
                mediaMetadataRetriever.setDataSource(videoPath, HashMap())
                thumbnail = mediaMetadataRetriever.getFrameAtTime()
            } catch (e: Exception) {
                Logger.warn(e)
            } finally {
                mediaMetadataRetriever?.release()
            }
            return thumbnail
        }
    }

    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View =
            inflater!!.inflate(R.layout.push_notification_fragment, container, false)
        // Binds every lateinit view field; nothing below may touch a view before this call.
        initViews(rootView)

            // The payload is taken only when this key is present and maps to a non-null
            // Parcelable, which is then cast to NotificationData.
            val payloadJson: String = "PUSH_NOTIFICATION_PAYLOAD"
            if (requireArguments().containsKey(payloadJson) &&
                requireArguments().getParcelable<Parcelable>(payloadJson) != null) {
                val data = requireArguments().getParcelable<Parcelable>(payloadJson)
                dataPayload = data!! as NotificationData
            }


        mTextViewTitle.text = dataPayload.title

        // When redirectUrl is set, the detail line shows that link; otherwise it shows the full
        // message text.
        mTextViewMessageDetail.text =
            (if (AppUtils.isNullOrEmpty(dataPayload.redirectUrl)) dataPayload.fullMessage else dataPayload.redirectUrl)

        // A trailing "Z" UTC marker is rewritten to the numeric offset "+0000" before formatting.
        // A parse failure is only logged, and the time stamp view keeps its inflated text.
        try {
            val dateUtils = DateUtils()
            mTextViewTimeStamp.text = dateUtils.formatTimestamp(
                dataPayload.sentAt?.replace("Z", "+0000"),
                "MMM d, yyyy"
            )
        } catch (exception: Exception) {
            Logger.warn(exception)
        }

        val messageType = dataPayload.messageCategory

        // Example: a messageCategory equal to the MESSAGE_INBOX or PAYLOAD_MESSAGE_INBOX value
        // gives messages_inbox. A null or unmatched category gives the generic messages title.
        val titleId = when {
            messageType == NotificationType.APP_NOTIFICATION.value ||
                    messageType == NotificationType.PAYLOAD_APP_NOTIFICATION.value ->
                R.string.app_notifications

            messageType == NotificationType.MESSAGE_INBOX.value ||
                    messageType == NotificationType.PAYLOAD_MESSAGE_INBOX.value ->
                R.string.messages_inbox

            else -> R.string.messages
        }
        setToolbarTitle(getString(titleId))
        // Lets screen readers announce the toolbar, whose content description setToolbarTitle
        // sets, as a heading.
        ViewCompat.setAccessibilityHeading(toolbar, true)

        // Without this call, onCreateOptionsMenu is not called and the archive item never appears.
        setHasOptionsMenu(true)

        val context = getContext()
        // Null when the fragment has no context; it is passed to the sink as it is.
        val networkClient = context?.let { OpenGraphHttpClient(it) }
        val sink = NotificationSink(callback, true, networkClient)
        openGraphResult = OpenGraphResult()

        // The match is case-insensitive, so "VIEW_IN_APP" also loads the WebView. In both branches
        // redirectUrl wins over media, and when both are empty the play area is hidden.
        if (dataPayload.viewUrlOption.equals("view_in_app", ignoreCase = true)) {
            if (!AppUtils.isNullOrEmpty(dataPayload.redirectUrl)) {
                dataPayload.redirectUrl?.let { loadUrlInWebView(it) }
            } else if (!AppUtils.isNullOrEmpty(dataPayload.media)) {
                dataPayload.media?.let { loadUrlInWebView(it) }
            } else {
                mRelativeLayoutPlay.visibility = View.GONE
            }
        } else {
            if (!AppUtils.isNullOrEmpty(dataPayload.redirectUrl)) {
                // The suffix test is case-sensitive, so "clip.mp4" takes the frame path while
                // "clip.MP4" goes to the sink.
                if (!dataPayload.redirectUrl!!.endsWith(".mp4")) {
                    // Redirect links go to sink.fetch and media links to sink.parse; the sink was
                    // built with callback, whose methods update the preview.
                    GlobalScope.launch {
                        sink.fetch(dataPayload.redirectUrl.toString())
                    }
                } else {
                    // The extraction runs off the main thread and its frame is applied when it
                    // arrives. A null frame shows a toast, but the play controls still appear.
                    // The play handler reads mUrl, so it is set whether or not a frame was
                    // obtained.
                    mUrl = dataPayload.redirectUrl!!
                    showVideoFrame(mUrl)
                    mImageViewThumbnailPortrait.visibility = View.GONE
                    mImageViewPlayButton.visibility = View.VISIBLE
                    mImageViewThumbnailLandscape.visibility = View.VISIBLE
                    clMediaDetails.visibility = View.VISIBLE
                    tvMediaUrl.text = mUrl
                    tvMediaUrl.visibility = View.VISIBLE
                }
            } else if (!AppUtils.isNullOrEmpty(dataPayload.media)) {
                if (!dataPayload.media!!.endsWith(".mp4")) {
                    GlobalScope.launch {
                        sink.parse(dataPayload.media.toString())
                    }
                } else {
                    mUrl = dataPayload.media!!
                    showVideoFrame(mUrl)
                    mImageViewThumbnailPortrait.visibility = View.GONE
                    mImageViewPlayButton.visibility = View.VISIBLE
                    mImageViewThumbnailLandscape.visibility = View.VISIBLE
                    clMediaDetails.visibility = View.VISIBLE
                    tvMediaUrl.text = mUrl
                    tvMediaUrl.visibility = View.VISIBLE
                }
            } else {
                mRelativeLayoutPlay.visibility = View.GONE
            }
        }

        // Runs every time the view is created, so reopening the screen sends another "read"
        // status.
        sendReadRequest()
        AppState.debugEnabled = false
        AppState.animationEnabled = false
        // Attached last, after every branch above has set up the views the handler shows.
        setupPlayButtonClick()

        return rootView
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadUrlInWebView(url: String) {
        try {
            onStart2()
            mWebView.visibility = View.VISIBLE
            setMenuVisibility(false)
            mWebView.settings.setSupportMultipleWindows(true)
            WebViewUtils.configureWebSettings(mWebView.settings)
            mWebView.webChromeClient = AppUtils.createWebChromeClient()
            mWebView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    try {
                        // The scheme is lowercased, so "ID123:" and "id123:" both match. On a
                        // match the WebView is hidden, this fragment is popped and the URL is
                        // handed to openUrlOrStore. onFinish runs for every finished page,
                        // matching or not.
                        val scheme = Uri.parse(url).scheme?.lowercase()
                        if ("id123" == scheme) {
                            mWebView.visibility = View.GONE
                            setCloseNavigationIcon()
                            val activity = requireActivity()
                            activity.supportFragmentManager.popBackStackImmediate()
                            AppUtils.openUrlOrStore(
                                activity,
                                url
                            )
                        }
                        onFinish()
                    } catch (e: Exception) {
                        Logger.warn(e)
                    }
                }

                // Each page start begins the progress state again and lets the user dismiss its
                // dialog.
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    onPrepare()
                    setDialogCancelable(true)
                }

                // This overload is also called for failing subresources, so a broken image can end
                // the progress state as well.
                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    super.onReceivedError(view, request, error)
                    onFinish()
                }
            }
            // LOAD_DEFAULT is set first so that a connected device never keeps a cache-first mode
            // set by an earlier call.
            mWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            if (AppUtils.isNetworkConnected(requireActivity()) == false) {
                mWebView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
            mWebView.settings.javaScriptCanOpenWindowsAutomatically = true
            mWebView.loadUrl(url)
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Receives the sink's outcome. With a non-empty image URL, Picasso loads it as the thumbnail.
     * Without one, a frame is taken from the payload link in the background. Both branches fill
     * the media URL, title and domain rows.
     */
    private val callback: OpenGraphCallback = object : OpenGraphCallback {
        override fun processNotification(openGraphResult: OpenGraphResult) {
            // Both a null and an empty image URL fall to the frame-extraction branch.
            if (openGraphResult.getImageUrl() != null && !openGraphResult.getImageUrl().equals("")) {
                mRelativeLayoutPlay.visibility = View.VISIBLE
                mImageViewPlayButton.visibility = View.VISIBLE
                mImageViewThumbnailLandscape.visibility = View.VISIBLE
                Picasso.get()
                    .load(openGraphResult.getImageUrl())
                    .placeholder(R.drawable.ic_ph_media)
                    .error(R.drawable.ic_ph_media)
                    .into(mImageViewThumbnailLandscape)

                // mUrl follows the page's Open Graph url, which may differ from the payload link.
                // Without a video url it falls back to the payload link.
                mUrl = openGraphResult.getVideoUrl()?.toString() ?: payloadLink()
                tvMediaUrl.text = mUrl
                tvMediaUrl.visibility = View.VISIBLE
                clMediaDetails.visibility = View.VISIBLE
                tvMediaTitle.visibility = View.GONE
                tvDomain.visibility = View.GONE

                openGraphResult.getTitle()?.trim()
                clMediaDetails.visibility = View.VISIBLE
                tvMediaTitle.visibility = View.VISIBLE
                tvMediaTitle.text = openGraphResult.getTitle()

                openGraphResult.siteName?.trim()
                clMediaDetails.visibility = View.VISIBLE
                tvDomain.visibility = View.VISIBLE
            } else {
                // Shows the spinner over the gray child layout while the frame is being taken.
                mProgressBar.visibility = View.VISIBLE
                mRelativeChildLayoutPlay.visibility = View.VISIBLE
                mImageViewThumbnailLandscape.visibility = View.GONE
                mImageViewThumbnailPortrait.visibility = View.GONE
                val mainThreadHandler = Handler(Looper.getMainLooper())
                GlobalScope.launch {
                    var bitmap: Bitmap? = null
                    try {
                        // Uses the same order as payloadLink: redirectUrl first, then media.
                        bitmap = if (!AppUtils.isNullOrEmpty(dataPayload.redirectUrl)) {
                            dataPayload.redirectUrl?.let { extractVideoFrame(it) }
                        } else if (!AppUtils.isNullOrEmpty(dataPayload.media)) {
                            dataPayload.media?.let { extractVideoFrame(it) }
                        } else {
                            mRelativeLayoutPlay.visibility = View.GONE
                            null
                        }
                    } catch (e: Throwable) {
                        // After a failure the link is loaded in the WebView. applyThumbnail is
                        // still posted afterwards with a null bitmap.
                        requireActivity().runOnUiThread {
                            refreshUrlField()
                        }
                        Logger.warn(e)
                    }
                    // isError is false here, so a null frame without an exception hides the
                    // spinner but does not open the WebView.
                    mainThreadHandler.post {
                        // Code below will run on the main thread
                        applyThumbnail(bitmap, false)
                    }
                }
                clMediaDetails.visibility = View.VISIBLE
                tvMediaTitle.visibility = View.GONE
                tvDomain.visibility = View.GONE

                // Example: no Open Graph video url with redirectUrl "a.mp4" gives mUrl "a.mp4";
                // the applyThumbnail call posted above later overwrites mUrl with the payload link
                // anyway.
                mUrl = openGraphResult.getVideoUrl()?.toString() ?: payloadLink()
                tvMediaUrl.text = mUrl
                tvMediaUrl.visibility = View.VISIBLE

                openGraphResult.getTitle()?.trim()
                clMediaDetails.visibility = View.VISIBLE
                tvMediaTitle.visibility = View.VISIBLE
                tvMediaTitle.text = openGraphResult.getTitle()

                openGraphResult.siteName?.trim()
                clMediaDetails.visibility = View.VISIBLE
                tvDomain.visibility = View.VISIBLE
            }
            // Runs for both branches; a null siteName leaves the domain row empty.
            tvDomain.text = openGraphResult.siteName
        }


        // Called when the sink fails. It takes a frame like the else branch above but passes
        // isError true, so a null frame opens the link in the WebView instead.
        override fun processError(error: String) {
            mProgressBar.visibility = View.VISIBLE
            mImageViewThumbnailLandscape.visibility = View.GONE
            mImageViewThumbnailPortrait.visibility = View.GONE
            val mainThreadHandler = Handler(Looper.getMainLooper())
            GlobalScope.launch {
                var bitmap: Bitmap? = null
                try {
                    bitmap =
                        if (!AppUtils.isNullOrEmpty(dataPayload.redirectUrl)) {
                            dataPayload.redirectUrl?.let { extractVideoFrame(it) }
                        } else if (!AppUtils.isNullOrEmpty(dataPayload.media)) {
                            dataPayload.media?.let { extractVideoFrame(it) }
                        } else {
                            mRelativeLayoutPlay.visibility = View.GONE
                            null
                        }
                } catch (e: Throwable) {
                    Logger.warn(e)
                }
                mainThreadHandler.post {
                    // Code below will run on the main thread
                    applyThumbnail(bitmap, true)
                }
            }
        }
    }

    override fun initViews(view: View?) {
        // The toolbar belongs to the host activity, not to this fragment's layout.
        toolbar = requireActivity().findViewById(R.id.toolbar)
        // Throws a NullPointerException if view is null or the title id is missing; the unchecked
        // calls below then rely on view being non-null.
        mTextViewTitle = view?.findViewById(R.id.title)!!
        mTextViewMessageDetail = view.findViewById(R.id.message_detail)
        mTextViewTimeStamp = view.findViewById(R.id.time_stamp)
        mWebView = view.findViewById(R.id.web_view)
        mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        mImageViewThumbnailPortrait = view.findViewById(R.id.video_thumbnail_portrait)
        mImageViewThumbnailLandscape = view.findViewById(R.id.video_thumbnail_landscape)
        mProgressBar = view.findViewById(R.id.progress_view)
        mRelativeLayoutPlay = view.findViewById(R.id.layout_of_play)
        mRelativeChildLayoutPlay = view.findViewById(R.id.child_layout_of_play)
        val resId: Int = R.color.gray_color_vector
        // Gives the play area's child layout a gray backdrop, which is visible while a frame
        // loads.
        mRelativeChildLayoutPlay.setBackgroundResource(resId)
        mImageViewPlayButton = view.findViewById(R.id.play_button)
        tvMediaTitle = view.findViewById(R.id.tvMediaTitlePush)
        tvMediaUrl = view.findViewById(R.id.tvMediaUrl)
        tvDomain = view.findViewById(R.id.tvDomain)
        clMediaDetails = view.findViewById(R.id.clMediaDetails)
    }

    private fun setToolbarTitle(message: String?) {
        // Requires an AppCompatActivity with a support action bar, because each !! throws
        // otherwise. The close icon replaces the usual up arrow.
        val activity = requireActivity() as AppCompatActivity
        @Suppress("DEPRECATION") var ab: ActionBar? = activity.supportActionBar
        ab!!.setDisplayHomeAsUpEnabled(true)
        val activity1 = requireActivity() as AppCompatActivity
        @Suppress("DEPRECATION") var ab1: ActionBar? = activity1.supportActionBar
        ab1!!.setHomeAsUpIndicator(R.drawable.ic_close)

        // The bold span covers the whole text; for example, "Messages" has length 8, so the span
        // runs from 0 to 8, exclusive at both ends.
        val text: Spannable = SpannableString(message)
        text.setSpan(
            StyleSpan(Typeface.BOLD), 0, text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val context: AppCompatActivity? = getActivity() as AppCompatActivity?
        @Suppress("DEPRECATION") var ab2: ActionBar? = context?.supportActionBar
        ab2!!.title = text
        // Screen readers hear the plain title without the bold span.
        toolbar.setContentDescription(message)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears the items the activity added so that only the archive menu is shown.
        menu.clear()
        inflater.inflate(R.menu.fragment_archive, menu)
        super.onCreateOptionsMenu(menu, inflater)
        AppUtils.styleMenuItems(requireActivity(), menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Pops two back stack entries at once, so the screen below this one is closed too.
        if (item.itemId == android.R.id.home) {
            requireActivity().supportFragmentManager.popBackStackImmediate()
            requireActivity().supportFragmentManager.popBackStackImmediate()
            return true
        } else if (item.itemId == R.id.archive_menu_item) {
            // Asks for confirmation before archiving. Only the dialog's onCancel callback sends
            // the request; onResult, onMessage and onDone are empty.
            AppDialogs(
                requireActivity(),
                requireActivity().resources.getString(R.string.confirmed_required_revoke),
                requireActivity().resources.getString(R.string.are_you_sure_you_want_to_archive_this_notification),
                requireActivity().resources.getString(R.string.yes_continue),
                requireActivity().resources.getString(R.string.no_cancel),
                object : ActionCallback {
                    override fun onResult(
                        positionId: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                    }

                    override fun onMessage(input: CharSequence) {}

                    override fun onCancel() {
                        try {
                            val notificationId = dataPayload.notificationId
                            // Without a notification id, no archive request is sent and nothing is
                            // shown.
                            if (notificationId != null) {
                                val appVersion =
                                    AppUtils.getVersionCodeName(requireActivity(), false)
                                val appName = requireActivity().resources.getString(
                                    R.string.app_type
                                )
                                sendRequest(
                                    appVersion,
                                    appName,
                                    notificationId,
                                    preferenceStore.getString(
                                        requireActivity(),
                                        "USER_TOKEN"
                                    ),
                                    preferenceStore.getString(
                                        requireActivity(),
                                        "DEVICE_TOKEN"
                                    ), "archive",
                                    DateUtils().nowIso()
                                )
                            }
                        } catch (e: Exception) {
                            Logger.warn(e)
                        }
                    }

                    override fun onDone() {}
                })
        }
        return super.onOptionsItemSelected(item)
    }

    private fun sendRequest(
        appVersion: String,
        appName: String,
        notificationId: String,
        token: String,
        tokenId: String,
        action: String,
        time: String
    ) {
        // No request goes out when messageCategory is null, even though every other argument is
        // ready. The fragment itself is passed to the API, and the stored region and last-message
        // time are read from preferences.
        val type = dataPayload.messageCategory
        if (type != null) {
            dataRequester.updateNotificationStatus(
                "CLIENT_ID_PLACEHOLDER",
                appVersion,
                appName,
                notificationId,
                token,
                tokenId,
                action,
                time,
                this,
                preferenceStore.getString(requireActivity(), "DEFAULT_REGION"),
                preferenceStore.getString(context, "LAST_MESSAGE_TIME"),
                type
            )
        }
    }


    /** The payload's link: redirectUrl when it is set, else media. */
    private fun payloadLink() =
        if (!AppUtils.isNullOrEmpty(dataPayload.redirectUrl)) dataPayload.redirectUrl.toString() else dataPayload.media.toString()

    /** Extracts the video's frame off the main thread and shows it; a null frame shows a toast. */
    private fun showVideoFrame(videoUrl: String) {
        val mainThreadHandler = Handler(Looper.getMainLooper())
        GlobalScope.launch {
            val bitmap = extractVideoFrame(videoUrl)
            mainThreadHandler.post {
                // The frame can arrive after the fragment is detached; without this check,
                // getString would throw.
                if (!isAdded) return@post
                if (bitmap != null) {
                    mImageViewThumbnailLandscape.setImageBitmap(bitmap)
                } else {
                    Toast.makeText(
                        getContext(),
                        getString(R.string.oops_something_went_wrong),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private fun setupPlayButtonClick() {
        mImageViewPlayButton.setOnClickListener { v: View? -> onPlayButtonClicked(v) }
    }

    /**
     * Picks the player in three steps: a non-empty url on the field's OpenGraphResult sends its
     * video url to MediaPlayerActivity; otherwise an mUrl ending in ".mp4" is played there;
     * anything else goes to openUrlOrStore. Example: mUrl "a.mp4" opens the player, and mUrl
     * "page.html" opens externally.
     */
    private fun onPlayButtonClicked(view: View?) {
        if (openGraphResult.url != null && !openGraphResult.url.equals("")) {
            val args = Bundle()
            AppUtils.startActivityWithBundle(
                requireActivity(),
                MediaPlayerActivity::class.java,
                args,
                "VIDEO_URL",
                openGraphResult.getVideoUrl(),
                true,
                ""
            )
        } else if (mUrl.endsWith(".mp4")) {
            val bundle = Bundle()
            AppUtils.startActivityWithBundle(
                requireActivity(),
                MediaPlayerActivity::class.java,
                bundle,
                "VIDEO_URL",
                mUrl,
                true,
                ""
            )
        } else {
            AppUtils.openUrlOrStore(
                context,
                mUrl
            )
        }
    }

    /**
     * A blocked error code unlinks the device only when SUCCESS_DASHBOARD holds a non-empty
     * string. Any other case shows a mapped error message in a snackbar on the coordinator layout.
     */
    @Subscribe
    fun onUpdateNotificationDataErrorEvent(updateNotificationErrorEvent: UpdateNotificationErrorEvent) {
        val isBlockingRequest =
            ErrorMessages().getBlockedCodes().contains(updateNotificationErrorEvent.errorCode)
        if (isBlockingRequest &&
            preferenceStore.getString(
                requireActivity(),
                "SUCCESS_DASHBOARD"
            ).length > 0
        ) {
            AppUtils.unlinkDeviceWithDelay(
                requireActivity(),
                preferenceStore,
                updateNotificationErrorEvent.errorCode,
                updateNotificationErrorEvent.errorMessage,
                mCoordinatorLayout
            )
        } else {
            val errorMessage: String = ErrorMessages.getErrorMessage(
                requireActivity(),
                updateNotificationErrorEvent.errorCode, updateNotificationErrorEvent.errorMessage
            )
            AppUtils.showSnackbarInLayout(mCoordinatorLayout, errorMessage, true)
        }
    }

    /**
     * The same request as archiving, but with the action "read" and sent without any confirmation.
     */
    private fun sendReadRequest() {
        val notificationId = dataPayload.notificationId
        if (notificationId != null) {
            val clientType = AppUtils.getVersionCodeName(requireActivity(), false)
            val appType = requireActivity().resources.getString(R.string.app_type)
            sendRequest(
                clientType,
                appType,
                notificationId,
                preferenceStore.getString(requireActivity(), "USER_TOKEN"),
                preferenceStore.getString(requireActivity(), "DEVICE_TOKEN"), "read",
                DateUtils().nowIso()
            )
        }
    }

    /**
     * Acts only on a case-insensitive "success" whose action is exactly "archive", so "read"
     * replies are ignored. A null notification id returns before the snackbar and the pop.
     */
    @Subscribe
    fun onUpdateNotificationDataResponseEvent(updateNotificationResponseEvent: UpdateNotificationResponseEvent) {
        try {
            val status = updateNotificationResponseEvent.response.status
            if (status.equals("success", ignoreCase = true)) {
                val action = updateNotificationResponseEvent.response.action
                if (action == "archive") {
                    val db = DashboardDatabase.getInstance(requireActivity())
                    db.deleteNotification(dataPayload.notificationId ?: return)
                    AppUtils.showSnackbar(
                        updateNotificationResponseEvent.response.message,
                        requireActivity(),
                        false
                    )
                    // Handler() binds to the current thread's looper. The one-second delay leaves
                    // the snackbar visible before the screen is popped.
                    Handler().postDelayed({ popFragment() }, 1000)
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    private fun popFragment() {
        try {
            // The delayed pop can run after detachment, where requireActivity throws; that
            // exception is logged, not rethrown.
            val fManager = requireActivity().supportFragmentManager
            fManager.popBackStackImmediate()
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    fun setCloseNavigationIcon() {
        @Suppress("DEPRECATION") var ab1: ActionBar? =
            (requireActivity() as AppCompatActivity).supportActionBar
        ab1!!.setHomeAsUpIndicator(R.drawable.ic_close)
    }

    // Apply thumbnail and determine URL
    private fun applyThumbnail(bitmap: Bitmap?, isError: Boolean) {
        // A frame shows the landscape thumbnail and the play button. A null frame with isError
        // true loads the link in the WebView, and with isError false it leaves the views as they
        // are.
        if (bitmap != null) {
            mImageViewThumbnailLandscape.visibility = View.VISIBLE
            mImageViewThumbnailPortrait.visibility = View.GONE
            mImageViewThumbnailLandscape.setImageBitmap(bitmap)
            mImageViewPlayButton.visibility = View.VISIBLE
        } else if (isError) {
            requireActivity().runOnUiThread { showPlaceholder() }
        }

        // These two views are hidden in every case, ending the loading state begun by the callers.
        mRelativeChildLayoutPlay.visibility = View.GONE
        mProgressBar.visibility = View.GONE

        // Example: redirectUrl empty and media "b.mp4" gives mUrl "b.mp4". If both are empty, the
        // play area is hidden and mUrl keeps its earlier value.
        val selectedUrl = when {
            !AppUtils.isNullOrEmpty(dataPayload.redirectUrl) -> dataPayload.redirectUrl
            !AppUtils.isNullOrEmpty(dataPayload.media) -> dataPayload.media
            else -> {
                mRelativeLayoutPlay.visibility = View.GONE
                return
            }
        }
        mUrl = selectedUrl.toString()
    }

    // Open the payload's link in the web view, or hide the play area when there is none
    private fun showPlaceholder() {
        // The ?: return only guards the cast to non-null, since each branch first checks that its
        // link is not empty.
        when {
            !AppUtils.isNullOrEmpty(dataPayload.redirectUrl) -> {
                loadUrlInWebView(dataPayload.redirectUrl ?: return)
            }

            !AppUtils.isNullOrEmpty(dataPayload.media) -> {
                loadUrlInWebView(dataPayload.media ?: return)
            }

            else -> {
                mRelativeLayoutPlay.visibility = View.GONE
            }
        }
    }

    // Fall back to the web view when the thumbnail task fails
    private fun refreshUrlField() {
        // Reached only from the exception path in processNotification's frame extraction.
        showPlaceholder()
    }
}
