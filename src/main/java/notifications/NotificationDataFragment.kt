/*
 * Shows a scrolling list of app notifications or inbox messages, filled first from the local
 * dashboard database and then from server pages, with menu actions to archive or read everything.
 * createContentView binds the views, reads the type argument, sets up the toolbar, attaches the
 * adapter to the shared notifications list, shows cached rows and then requests page 0.
 * Swipe-to-refresh restarts at page 0, and scrolling to the bottom asks for the next page, using
 * the current item count as the page index. Server replies arrive in the @Subscribe handlers,
 * which rewrite the cache, update the list and carry out read, archive-all, read-all and single
 * archive results. The flags listEmpty, refreshing, loadingMore and canLoadMore are shared by
 * these handlers and by onStart2, onPrepare and onFinish, which together decide between the inline
 * progress bar and the loading dialog.
 */
package notifications

import android.content.Context
import com.squareup.otto.Subscribe
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.account.ProgressListener
import app.card2.BaseProgressFragment
import app.dashboard.db.DashboardDatabase
import app.inbox.InboxMessage
import app.prefs.SecurePreferences
import app.ui.NotificationListAdapter
import app.util.AppState
import app.util.AppUtils
import app.util.DateUtils
import app.util.ErrorMessages
import app.util.LoadingDialog
import app.util.NotificationType

import io.id123.professionalid.R

import timber.log.Timber

import notifications.network.CardsImplementor
import notifications.network.ErrorResponse
import notifications.network.NotificationApi
import notifications.network.NotificationRepository
import notifications.network.NotificationResponseEvent
import notifications.network.UpdateNotificationErrorEvent
import notifications.network.UpdateNotificationResponseEvent

/**
 * Implements CardsImplementor so that it can be handed to NotificationListAdapter. It also passes
 * itself as the ProgressListener for status updates, which makes onPrepare and onFinish the loader
 * hooks for those requests.
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
class NotificationDataFragment : BaseProgressFragment(), CardsImplementor {
    private lateinit var toolbar: Toolbar
    private var adapter: NotificationListAdapter? = null
    private lateinit var listViewLayout: LinearLayout
    private lateinit var databaseHelper: DashboardDatabase
    private var listView: ListView? = null
    private lateinit var noNotificationLayout: LinearLayout
    private lateinit var noNotificationText: TextView
    /**
     * Set in onAttach and set again when a page-0 response brings items. Load-more requests send
     * this value rather than the current time, so every later page is asked for with the timestamp
     * of the first page.
     */
    private lateinit var pageOpenTimeStamp: String
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var progressView: ProgressBar
    /**
     * The message most recently handed over through setNotification. It is opened when a "read"
     * update succeeds.
     */
    private var notification: InboxMessage? = null
    /**
     * Set true after every list response or error, and when the cache is empty. It is cleared when
     * cached rows exist or a swipe refresh starts. onStart2, onPrepare and onFinish only show or
     * hide loaders while it is true.
     */
    private var listEmpty = false
    /**
     * Cleared when a successful page comes back empty while the cache still has rows. Only a swipe
     * refresh sets it back to true.
     */
    private var canLoadMore = true
    /**
     * Set by checkLoadMore. onPrepare consumes it (sets it false) to show the inline progress bar
     * instead of the dialog. While it is true, swipe refresh is ignored.
     */
    private var refreshing = false
    /**
     * Set by checkLoadMore. While it is true, an empty page does not wipe the cache.
     */
    private var loadingMore = false
    /**
     * The page index as text. "0" means the first page, and any other value is the list size when
     * a load-more began, e.g. "10" after ten rows are shown.
     */
    private var lastPage = "0"
    /**
     * The bottom position that last triggered checkLoadMore. It stops the repeated onScroll calls
     * at the same bottom from sending duplicate requests.
     */
    private var lastScrollPosition: Int = 0
    /**
     * Created in onStart2, shown again in onPrepare and dismissed in onFinish.
     */
    private var progressDialog4: LoadingDialog? = null
    /**
     * Fetches the list, while notificationRequest below sends status updates.
     */
    private var notificationApiClient = NotificationRepository()
    private val notificationRequest = NotificationApi()
    private var preferences = SecurePreferences()
    /**
     * Filled from the NOTIFICATION_TYPE argument. It picks the toolbar texts, the database
     * category and the category sent to the server.
     */
    private var notificationType: String = ""
    /**
     * The same ArrayList instance is given to the adapter. It must therefore be changed in place
     * (clear, addAll, removeAt) and then followed by notifyDataSetChanged, never reassigned.
     */
    private val notifications = ArrayList<InboxMessage>()
    /**
     * Collects the server pages since the last page-0 response. updateList copies it into
     * notifications.
     */
    private val pagedNotifications = ArrayList<InboxMessage>()

    /**
     * Leaves notificationType unchanged when there are no arguments or no key. If the key is
     * present with a null value, the string template stores the text "null", which matches no
     * NotificationType branch.
     */
    private fun readNotificationType() {
        if (arguments == null || arguments == null) return
        // requireArguments is reached only after the null check above, so it cannot throw here.
        if (requireArguments().containsKey("NOTIFICATION_TYPE")) {
            notificationType = "${requireArguments().getString("NOTIFICATION_TYPE")}"
        }
    }

    companion object {
        /**
         * Used only as the Timber tag in onUpdateNotificationDataErrorEvent.
         */
        private var TAG = "NotificationData"
    }

    /**
     * Sends one page request of 10 items and returns nothing. The fragment reacts through its
     * NotificationResponseEvent and ErrorResponse handlers. pageIndex must be numeric text because
     * toInt throws otherwise. Every caller passes lastPage or "0", which are always digits.
     */
    private fun requestNotifications(
        appVersion: String,
        appType: String,
        userToken: String,
        deviceToken: String,
        pageIndex: String,
        lastUpdated: String
    ) {
        // The fragment itself is passed as the callback argument, and the region comes from the
        // DEFAULT_REGION preference.
        notificationApiClient.requestNotificationDetail(
            "YOUR_CLIENT_ID", appVersion, appType, userToken, deviceToken,
            "notifications", lastUpdated, 10, pageIndex.toInt(), this,
            preferences.getString2(activity, "DEFAULT_REGION"),
            when (notificationType) {
                // Maps the type to the server category string. Any other type, including the empty
                // default, sends an empty category.
                NotificationType.APP_NOTIFICATION.value -> "app-notification"
                NotificationType.MESSAGE_INBOX.value -> "message-inbox"
                else -> ""
            }
        )
    }

    /**
     * Gives the index for the next page: with 10 rows shown it returns "10", and the request then
     * asks for page index 10.
     */
    private fun countText(notifications: ArrayList<InboxMessage>): String {
        return notifications.size.toString()
    }

    // The menu handlers, called from onCreateOptionsMenu and onOptionsItemSelected while this
    // fragment's options menu is shown.
    private val menuProvider = (object {
            // Inflates the menu and colours each item's whole title, red for archive-all and black
            // for read-all. The null checks skip recolouring if the menu resource lacks either
            // item.
            fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.notification_menu_item, menu)

                val archiveAll = menu.findItem(R.id.menu_archive_all)
                val readAll = menu.findItem(R.id.menu_read_all)
                if (archiveAll != null) {
                    val s = SpannableString(archiveAll.title)
                    s.setSpan(ForegroundColorSpan(Color.RED), 0, s.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    archiveAll.title = s
                }
                if (readAll != null) {
                    val s = SpannableString(readAll.title)
                    s.setSpan(
                        ForegroundColorSpan(Color.BLACK),
                        0,
                        s.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    readAll.title = s
                }
            }

            // Returns true for the two bulk actions so that onOptionsItemSelected stops there. It
            // returns false for any other item so the call falls through to super.
            fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return when (menuItem.itemId) {
                    R.id.menu_archive_all -> {
                        // With nothing shown, the click is still consumed but no request is sent.
                        if (notifications.isEmpty()) return true
                        // A bulk action has no single message, so the id argument is empty. The
                        // fragment is passed as the ProgressListener so that its loader hooks run.
                        updateNotificationStatus(
                            AppUtils.getAppVersion(activity, false),
                            resources.getString(R.string.app_type),
                            "",
                            preferences.getString2(activity, "USER_TOKEN"),
                            preferences.getString2(activity, "DEVICE_TOKEN"),
                            "archive-all",
                            DateUtils().nowIso(),
                            this@NotificationDataFragment
                        )
                        true
                    }

                    // Same request as archive-all, with the "read-all" action. The outcome is
                    // handled in onUpdateNotificationDataResponseEvent.
                    R.id.menu_read_all -> {
                        if (notifications.isEmpty()) return true
                        updateNotificationStatus(
                            AppUtils.getAppVersion(activity, false),
                            resources.getString(R.string.app_type),
                            "",
                            preferences.getString2(activity, "USER_TOKEN"),
                            preferences.getString2(activity, "DEVICE_TOKEN"),
                            "read-all",
                            DateUtils().nowIso(),
                            this@NotificationDataFragment
                        )
                        true
                    }

                    else -> {
                        false
                    }
                }
            }
        })

    /**
     * Update view when app notifications came from server or load from local
     * @param notifications List of notification
     */
    private fun updateList(notifications: ArrayList<InboxMessage>) {
        // Clears and refills in place because the adapter holds this list. The argument must be a
        // different list, because passing this.notifications itself would empty it before addAll.
        this.notifications.clear()
        this.notifications.addAll(notifications)
        // adapter is created in createContentView, so this throws if called before the view
        // exists.
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Setup toolbar with custom title
     * @param title String type title
     */
    private fun setupToolbar(title: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        // Makes the whole title bold. The span covers 0 to length, so an empty title gets an empty
        // span.
        val spannable = SpannableString(title)
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        (activity as AppCompatActivity?)?.supportActionBar!!.title = spannable

        // This value is only provisional, because the when below always replaces the description
        // with a fixed string for the type.
        toolbar.contentDescription = title
        // Marks the toolbar as a heading for accessibility services.
        ViewCompat.setAccessibilityHeading(toolbar, true)

        // Only APP_NOTIFICATION gets the notification texts. MESSAGE_INBOX and any other type
        // share the else branch. noNotificationText must already be bound, which is why
        // onViewCreated2 runs first.
        when (notificationType) {
            NotificationType.APP_NOTIFICATION.value -> {
                toolbar.contentDescription = getString(R.string.app_notifications)
                noNotificationText.text = getString(R.string.your_notification_inbox_is_empty)
            }
            else -> {
                toolbar.contentDescription = getString(R.string.messages)
                noNotificationText.text = getString(R.string.your_message_inbox_is_empty)
            }
        }
    }

    /**
     * The toolbar is looked up in the activity, while the other views come from the inflated
     * fragment layout. view must be non-null or the !! throws.
     */
    override fun onViewCreated2(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        noNotificationLayout = view!!.findViewById(R.id.linear_no_notification)
        listViewLayout = view.findViewById(R.id.linear_list_view)
        noNotificationText = view.findViewById(R.id.tv_no_notification)
        listView = view.findViewById(R.id.notification_list_view)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        progressView = view.findViewById(R.id.progress_view)
    }

    /**
     * Page changes need no handling in this fragment.
     */
    override fun onPageChanged(timeStamp: String?, id: Int?) {
    }

    /**
     * Shows a loader only while listEmpty is true. During a load-more it shows the inline bar.
     * Otherwise it creates the dialog, unless the activity is already finishing.
     */
    override fun onStart2() {
        if (listEmpty) {
            if (refreshing) {
                progressView.visibility = View.VISIBLE
            } else {
                if(requireActivity().isFinishing){
                    return
                }
                // The !! throws if LoadingDialog.show returns null.
                progressDialog4 = LoadingDialog.show(activity)!!
            }
        }
    }

    /**
     * The order matters: views are bound, the type is read, then the toolbar is built, because
     * setupToolbar uses both. Next the adapter is attached, the cache is shown, page 0 is
     * requested and the listeners are installed.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater!!.inflate(
            R.layout.fragment_notification_data,
            container, false
        )
        onViewCreated2(view)
        readNotificationType()

        val toolbarTitle: String = getString(
            when (notificationType) {
                NotificationType.APP_NOTIFICATION.value -> R.string.app_notifications
                NotificationType.MESSAGE_INBOX.value -> R.string.messages_inbox
                else -> R.string.messages
            }
        )
        setupToolbar(toolbarTitle)
        setHasOptionsMenu(true)

        // Opens the database helper before the cache is read below.
        databaseHelper = DashboardDatabase.getInstance(activity)

        // The adapter receives the notifications list itself and the fragment twice.
        adapter = NotificationListAdapter(
            requireContext(),
            notifications,
            this,
            this,
            notificationType
        )
        // Attaches the adapter before the cache read, so updateList can refresh it immediately.
        listView!!.adapter = adapter

        /** open app notification list if already fetched */
        when {
            // Reads the cache for the current region and type. The !! throws if the helper returns
            // null. A second read below fetches the rows to show.
            databaseHelper.getNotifications(
                preferences.getString2(activity, "DEFAULT_REGION"),
                notificationType
            )!!.size > 0 -> {
                listEmpty = false
                val appNotification = databaseHelper.getNotifications(
                    preferences.getString2(activity, "DEFAULT_REGION"),
                    notificationType
                )
                appNotification?.let {
                    updateList(it)
                }
            }

            else -> {
                // With no cached rows, the empty layout is shown and listEmpty is set, so the
                // loader hooks show progress while page 0 loads.
                noNotificationLayout.visibility = View.VISIBLE
                listViewLayout.visibility = View.GONE
                listEmpty = true
            }
        }

        // Every fresh view starts at the first page.
        lastPage = "0"
        /** Requesting notification from server */
        if(AppUtils.isNetworkConnected(activity)) {
            // Without a network connection, only cached rows, or the empty layout, are shown.
            requestNotifications(
                AppUtils.getAppVersion(activity, false),
                resources.getString(R.string.app_type),
                preferences.getString2(activity, "USER_TOKEN"),
                preferences.getString2(activity, "DEVICE_TOKEN"),
                lastPage,
                DateUtils().nowIso()
            )
        }
        /** Refresh list if user scroll down the list */
        swipeRefreshLayout.setOnRefreshListener {
            // lastPage is reset before the refreshing check, so it becomes "0" even when the
            // refresh is then ignored.
            lastPage = "0"
            // A load-more in flight sets refreshing, and a pull during that time is dropped.
            if (refreshing) return@setOnRefreshListener
            // A refresh may find newer pages, so paging is allowed again.
            canLoadMore = true
            if (!AppUtils.isNetworkConnected(requireActivity())) {
                // The spinner is stopped by hand here because no response will arrive to stop it.
                swipeRefreshLayout.isRefreshing = false
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(
                        activity,
                        "ENO01",
                        ""
                    ), true
                )
            } else {
                // Clearing listEmpty makes onPrepare skip its loader, so the swipe spinner is the
                // only progress shown.
                listEmpty = false
                requestNotifications(
                    AppUtils.getAppVersion(activity, false),
                    resources.getString(R.string.app_type),
                    preferences.getString2(activity, "USER_TOKEN"),
                    preferences.getString2(activity, "DEVICE_TOKEN"),
                    lastPage,
                    DateUtils().nowIso()
                )
            }
        }

        /** Pagination when user scroll down the list */
        listView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            // Only onScroll is used, so state changes are ignored.
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }

            // Loads the next page only when no swipe refresh is running, at least 5 rows are shown
            // and canLoadMore is set. Offline, it quietly returns. With 10 rows, lastPage becomes
            // "10" and the request uses pageOpenTimeStamp.
            private fun checkLoadMore() {
                if (!swipeRefreshLayout.isRefreshing && notifications.size >= 5 && canLoadMore) {
                    if (!AppUtils.isNetworkConnected(activity!!)) return
                    // These flags make onPrepare show the inline bar and stop an empty reply from
                    // wiping the cache.
                    refreshing = true
                    loadingMore = true
                    lastPage = countText(notifications)
                    requestNotifications(
                        AppUtils.getAppVersion(activity, false),
                        resources.getString(R.string.app_type),
                        preferences.getString2(activity, "USER_TOKEN"),
                        preferences.getString2(activity, "DEVICE_TOKEN"),
                        lastPage,
                        pageOpenTimeStamp
                    )
                }
            }

            override fun onScroll(
                view: AbsListView, firstVisibleItem: Int,
                visibleItemCount: Int, totalItemCount: Int
            ) {
                // First visible plus visible count equals the total only when the last row is on
                // screen, e.g. 6 + 4 = 10 with 10 rows.
                val isVisibleInLastPosition = firstVisibleItem + visibleItemCount
                if (isVisibleInLastPosition == totalItemCount) {
                    // onScroll fires repeatedly at the same bottom. Only a new bottom position,
                    // such as 20 after ten more rows arrive, triggers another check.
                    if (lastScrollPosition != isVisibleInLastPosition) {
                        lastScrollPosition = isVisibleInLastPosition
                        checkLoadMore()
                    }
                }
            }
        })

        // Turns off these global AppState flags each time the view is created.
        AppState.debugEnabled = false
        AppState.animationEnabled = false

        return view
    }

    /**
     * Hides the inline bar only while listEmpty is true, and dismisses the dialog if it is
     * showing. The catch logs failures, such as progressView still being uninitialised.
     */
    override fun onFinish() {
        try {
            if (listEmpty) progressView.visibility = View.GONE
            if (progressDialog4 != null) {
                if (progressDialog4!!.isShowing) progressDialog4!!.dismiss()
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Set before createContentView runs, so checkLoadMore always finds it initialised.
        pageOpenTimeStamp = DateUtils().nowIso()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items added by the activity or other fragments before this fragment's menu is
        // inflated.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater);
        menuProvider.onCreateMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items the menu provider does not handle fall through to the default handling.
        return menuProvider.onMenuItemSelected(item) || super.onOptionsItemSelected(item)
    }

    /**
     * Subscribe to the Event bus, Listen notification data error call.
     *
     * @param notificationErrorEvent Notification data error event
     */
    @Subscribe
    fun onNotificationDataErrorEvent(notificationErrorEvent: ErrorResponse) {
        // Stops the swipe spinner whatever the error is.
        swipeRefreshLayout.isRefreshing = false
        // Error codes in the blocked list unlink the device, but only when the SUCCESS_DASHBOARD
        // preference is non-empty. Otherwise, and for every other code, a snackbar shows the
        // mapped message.
        val list = ErrorMessages().getBlockedCodes()
        if (list.contains(notificationErrorEvent.errorCode)) {
            if (preferences.getString2(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                AppUtils.unlinkDeviceWithDelay(
                    activity,
                    preferences,
                    notificationErrorEvent.errorCode,
                    notificationErrorEvent.errorMessage,
                    coordinatorLayout
                )
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout, ErrorMessages.getErrorMessage(
                        activity,
                        notificationErrorEvent.errorCode,
                        notificationErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout, ErrorMessages.getErrorMessage(
                    activity,
                    notificationErrorEvent.errorCode,
                    notificationErrorEvent.errorMessage
                ), true
            )
        }
        // Set after any error, so the next request shows a loader again.
        listEmpty = true
    }

    /**
     * Subscribe to the Event bus, Listen app notification response call.
     *
     * @param notificationResponseEvent NotificationDetail event
     */
    @Subscribe
    fun onNotificationDataResponseEvent(notificationResponseEvent: NotificationResponseEvent) {
        // Stops the swipe spinner. A reply whose status is not "success" (compared ignoring case)
        // changes nothing else apart from listEmpty below.
        swipeRefreshLayout.isRefreshing = false
        when {
            notificationResponseEvent.response.status.equals(
                "success",
                true
            ) -> {

                // A page-0 reply starts over: the collected pages are dropped and the cache table
                // is emptied before the new rows are stored.
                if(lastPage == "0"){
                    pagedNotifications.clear()
                    databaseHelper.deleteFromTable("iDeeDashboardNotificationInfo")
                }

                when {
                    // Stores the received rows under the current type and region. The !! throws if
                    // the reply has no list.
                    notificationResponseEvent.response.notifications!!.size > 0 -> {
                        databaseHelper.insertNotifications(
                            notificationType,
                            notificationResponseEvent.response.notifications,
                            preferences.getString2(activity, "DEFAULT_REGION")
                        )
                    }

                    // An empty reply outside a load-more also empties the collected pages and the
                    // cache.
                    !loadingMore -> {
                        pagedNotifications.clear()
                        databaseHelper.deleteFromTable("iDeeDashboardNotificationInfo")
                    }
                }

                when {
                    notificationResponseEvent.response.notifications!!.size > 0 -> {
                        noNotificationLayout.visibility = View.GONE
                        listViewLayout.visibility = View.VISIBLE

                        // A page-0 reply with items also renews pageOpenTimeStamp, so the
                        // following pages are requested with this newer time.
                        if(lastPage == "0"){
                            pagedNotifications.clear()
                            pageOpenTimeStamp = DateUtils().nowIso()
                        }
                        // Pages are appended and then copied into the adapter's list. For example,
                        // page 0 with 10 rows and then index "10" with 10 more gives 20 rows.
                        pagedNotifications.addAll(notificationResponseEvent.response.notifications!!)
                        updateList(pagedNotifications)
                    }

                    else -> {
                        // An empty page reads the cache again. If it still has rows, the end has
                        // been reached and paging stops. If the cache and the shown list are both
                        // empty, the empty layout appears.
                        val appNotification =
                            databaseHelper.getNotifications(
                                preferences.getString2(activity, "DEFAULT_REGION"),
                                notificationType
                            )!!
                        when {
                            appNotification.size > 0 -> {
                                this.canLoadMore = false
                                this.loadingMore = false
                            }

                            notifications.size == 0 -> {
                                listViewLayout.visibility = View.GONE
                                noNotificationLayout.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }
        // Set after every reply, so onStart2, onPrepare and onFinish manage loaders for the next
        // request.
        listEmpty = true
    }

    /**
     * Subscribe to the Event bus, Listen update notification data error call.
     *
     * @param updateNotificationErrorEvent Update Notification data error event
     */
    @Subscribe
    fun onUpdateNotificationDataErrorEvent(updateNotificationErrorEvent: UpdateNotificationErrorEvent) {
        // Failures while showing the error, for example views that are not yet bound, are logged
        // under TAG.
        try {
            if (ErrorMessages().getBlockedCodes()
                    .contains(updateNotificationErrorEvent.errorCode)
            ) {
                // For a blocked code with SUCCESS_DASHBOARD set, the device is unlinked and no
                // snackbar is shown.
                if (preferences.getString2(activity, "SUCCESS_DASHBOARD").isNotEmpty()
                ) {
                    AppUtils.unlinkDeviceWithDelay(
                        activity, preferences,
                        updateNotificationErrorEvent.errorCode,
                        updateNotificationErrorEvent.errorMessage, coordinatorLayout
                    )
                    return
                } else {
                    AppUtils.showSnackbarInLayout(
                        coordinatorLayout, ErrorMessages.getErrorMessage(
                            activity,
                            updateNotificationErrorEvent.errorCode,
                            updateNotificationErrorEvent.errorMessage
                        ), true
                    )
                }
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(
                        activity,
                        updateNotificationErrorEvent.errorCode,
                        updateNotificationErrorEvent.errorMessage
                    ), true
                )
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    /**
     * Subscribe to the Event bus, Listen update notification data response call.
     *
     * @param updateNotificationResponseEvent
     */
    @Subscribe
    fun onUpdateNotificationDataResponseEvent(updateNotificationResponseEvent: UpdateNotificationResponseEvent) {
        // Only a successful reply is acted on. The action echoed in the reply picks the branch.
        if (updateNotificationResponseEvent.response.status.equals(
                "success",
                true
            )
        ) {
            val action = updateNotificationResponseEvent.response.action
            // After a "read" reply, the message stored by setNotification is opened. Nothing
            // happens if none was set.
            if (action.equals("read", true)) {
                /** Open the selected notification once it is marked as 'Read' */
                try {
                    if (notification != null) {
                        val redirectUrl = notification!!.redirectUrl
                        val urlOption = notification!!.viewUrlOption

                        // A non-empty redirect URL with the view_in_browser option opens in the
                        // browser or store and skips the detail screen.
                        if (!AppUtils.isNullOrEmpty(redirectUrl)) {
                            if (urlOption.equals(
                                    "view_in_browser", true
                                )
                            ) {
                                AppUtils.openUrlOrStore(context, redirectUrl)
                                return
                            }
                        }

                        // Otherwise the detail fragment opens, with the current type passed in its
                        // bundle.
                        val notificationFragment = NotificationDetailFragment()
                        val bundle = Bundle()
                        bundle.putString(
                            "NOTIFICATION_TYPE",
                            notificationType
                        )
                        AppUtils.showNotificationFragment(
                            activity,
                            notificationFragment, bundle, notification!!, "My Messages"
                        )
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
            else if (action.equals("archive-all", true)) {
                /** Update notification status as 'Archive All' */
                try {
                    // Drops the cached rows of the current type, empties the shown list in place
                    // and shows the empty layout.
                    databaseHelper.deleteNotificationsByCategory(
                        notificationType
                    )

                    notifications.clear()
                    adapter!!.notifyDataSetChanged()

                    listViewLayout.visibility = View.GONE
                    noNotificationLayout.visibility = View.VISIBLE
                    // Both unread counters are zeroed, whichever type this screen shows.
                    preferences.putInt(requireContext(), "UNREAD_APP_NOTIFICATION_COUNT", 0)
                    preferences.putInt(requireContext(), "UNREAD_MESSAGE_INBOX_COUNT", 0)
                } catch (error: Exception) {
                    Timber.e(error)
                }
            }
            else if (action.equals("read-all", true)) {
                /** Update notification status as 'Read All' */
                preferences.putInt(requireContext(), "UNREAD_APP_NOTIFICATION_COUNT", 0)
                // Both unread counters are zeroed, then page 0 is fetched again so the rows show
                // their new read state.
                preferences.putInt(requireContext(), "UNREAD_MESSAGE_INBOX_COUNT", 0)

                // The lastPage field is not changed here, so the response handler's page-0
                // branches follow its current value.
                requestNotifications(
                    AppUtils.getAppVersion(activity, false),
                    resources.getString(R.string.app_type),
                    preferences.getString2(activity, "USER_TOKEN"),
                    preferences.getString2(activity, "DEVICE_TOKEN"),
                    "0",
                    DateUtils().nowIso()
                )
                // Redraws the current rows while the fresh page is still loading.
                adapter!!.notifyDataSetChanged()
            }
            else {
                /** Remove a single notification once it is archived */
                try {
                    // A single archive removes the row at the adapter's selected position from
                    // both the database and the list. The position must stay valid until removeAt.
                    // An out-of-range index is caught and logged.
                    if ((action.equals(
                            "archive",
                            true
                        )) && updateNotificationResponseEvent.response.status.equals(
                            "success", true
                        )
                    ) {
                        databaseHelper.deleteNotification(
                            notifications[adapter!!.getSelectedPosition()].messageId
                        )
                        notifications.removeAt(adapter!!.getSelectedPosition())
                        adapter!!.notifyDataSetChanged()
                        // When the last row is archived, the empty layout replaces the list.
                        if (notifications.size == 0) {
                            listViewLayout.visibility = View.GONE
                            noNotificationLayout.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    override fun setNotification(notification: InboxMessage?) {
        // A null argument is ignored and the previously stored message is kept.
        if (notification != null) {
            this.notification = notification
        }
    }

    /**
     * Send a notification status update to the server
     */
    fun updateNotificationStatus(
        mAppVersion: String,
        mAppType: String,
        mId: String,
        mUserToken: String,
        mDeviceToken: String,
        mAction: String,
        mTimestamp: String,
        mIViews: ProgressListener
    ) {
        // Adds the region, the LAST_MESSAGE_TIME preference and the current type to the caller's
        // values. mIViews receives the progress callbacks.
        notificationRequest.updateNotificationStatus(
            "YOUR_CLIENT_ID", mAppVersion, mAppType, mId,
            mUserToken, mDeviceToken, mAction, mTimestamp,
            mIViews,
            preferences.getString2(context, "DEFAULT_REGION"),
            preferences.getString2(
                context,
                "LAST_MESSAGE_TIME"
            ),
            notificationType
        )
    }

    /**
     * Shows a loader only while listEmpty is true. A pending load-more flag is consumed and shows
     * the inline bar. Otherwise the dialog from onStart2 is shown again, unless the activity is
     * finishing.
     */
    override fun onPrepare() {
        try{
            /** Show a loader only while the list is empty */
            if (!listEmpty) return
            if (refreshing) {
                refreshing = false
                progressView.visibility = View.VISIBLE
            } else {
                if (requireActivity().isFinishing) return
                try {
                    // The !! throws if onStart2 never created the dialog, and the empty catch
                    // ignores that.
                    progressDialog4!!.show()
                } catch (ignored: Exception) {
                }
            }
        }
        catch (e: Exception) {
            Timber.e(e)
        }
    }
}
