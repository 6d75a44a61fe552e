/*
 * Backs a ListView of inbox messages: each row shows a title, a relative date, the message text
 * and a read or unread dot. A tap cancels the matching status-bar notification. It then either
 * records the read state (in the local database when offline, through the network API when online
 * and unread) or opens the message. A long press highlights the row and asks for confirmation to
 * archive it. longPressActive and selectedPosition are shared between getView and the dialog
 * callbacks, and each change to them is followed by notifyDataSetChanged so the highlight is
 * redrawn.
 */
package app.ui

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.core.content.ContextCompat
import app.databinding.NotificationItemBinding
import app.dashboard.db.DashboardDatabase
import app.inbox.InboxMessage
import app.prefs.SecurePreferences
import app.account.ProgressListener
import app.util.AppUtils
import app.util.ConfirmDialog
import app.util.DateUtils
import app.util.DialogListener
import notifications.NotificationDetailFragment
import notifications.network.CardsImplementor as CardRepository
import notifications.network.NotificationApi
import io.id123.professionalid.R
import kotlin.text.Regex as RegexReplacer
import model.Organization
import java.util.ArrayList

class NotificationListAdapter(
    private val context: Context,
    private val notificationList: ArrayList<InboxMessage>,
    private val viewsInterface: ProgressListener,
    private val readNotificationInterface: CardRepository,
    private val notificationType: String
) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val sharedPrefs: SecurePreferences = SecurePreferences()
    private val dbHelper = DashboardDatabase.getInstance(context.applicationContext)
    private var longPressActive = false
    private var selectedPosition = -1

    override fun getCount(): Int = notificationList.size

    override fun getItem(position: Int): Any = notificationList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row view is rebound instead of inflated again. Every field below is then set
        // explicitly, so no state carries over from the row the view showed before.
        val binding = if (convertView == null) {
            NotificationItemBinding.inflate(inflater, parent, false)
        } else {
            NotificationItemBinding.bind(convertView)
        }
        val notification = notificationList[position]

        binding.titleText.text = notification.title
        binding.dateText.text = DateUtils().formatRelativeDay(notification.sentAt, context)
        binding.messageText.text = notification.message

        binding.readIndicator.setImageResource(
            if (notification.read.toBoolean()) {
                R.drawable.ic_dot_for_notification_white
            } else {
                if ("professionalid123".equals("responderid123", true)) {
                    R.drawable.ic_responder_dot_theme
                } else {
                    R.drawable.ic_dot_theme
                }
            }
        )

        binding.itemLayout.setBackgroundColor(
            ContextCompat.getColor(
                context,
                if (longPressActive && position == selectedPosition) {
                    R.color.red_light
                } else {
                    R.color.white
                }
            )
        )

        binding.itemLayout.setOnClickListener { openNotification(notification) }
        binding.itemLayout.setOnLongClickListener {
            // The flag and position are set before the refresh so that getView paints the pressed
            // row red. Returning true consumes the long press, so the click listener does not also
            // fire.
            longPressActive = true
            selectedPosition = position
            notifyDataSetChanged()
            confirmArchive(notification)
            true
        }

        return binding.root
    }

    /**
     * The result is -1 until a row has been long-pressed. Afterwards it keeps the last
     * long-pressed position, even once the dialog has closed.
     */
    fun getSelectedPosition(): Int = selectedPosition

    /**
     * Reports the message as "archive" to the API with the current time, the user and device
     * tokens, the default region and the last message time read from secure preferences.
     * viewsInterface receives progress from the call.
     */
    private fun sendArchive(notification: InboxMessage) {
        val version = AppUtils.getAppVersion(context, false)
        notificationApi.updateNotificationStatus(
            "professionalid123",
            version,
            context.getString(R.string.app_type),
            notification.messageId,
            sharedPrefs.getString2(context, "USER_TOKEN"),
            sharedPrefs.getString2(context, "DEVICE_TOKEN"),
            "archive",
            DateUtils().nowIso(),
            viewsInterface,
            sharedPrefs.getString2(context, "DEFAULT_REGION"),
            sharedPrefs.getString2(context, "LAST_MESSAGE_TIME"),
            notificationType
        )
    }

    /**
     * This property is initialized when the adapter is constructed, so it is already set by the
     * time any click handler calls sendArchive or sendRead.
     */
    private val notificationApi = NotificationApi()

    /**
     * Does the same as sendArchive, but reports the status as "read".
     */
    private fun sendRead(notification: InboxMessage) {
        val version = AppUtils.getAppVersion(context, false)
        notificationApi.updateNotificationStatus(
            "professionalid123",
            version,
            context.getString(R.string.app_type),
            notification.messageId,
            sharedPrefs.getString2(context, "USER_TOKEN"),
            sharedPrefs.getString2(context, "DEVICE_TOKEN"),
            "read",
            DateUtils().nowIso(),
            viewsInterface,
            sharedPrefs.getString2(context, "DEFAULT_REGION"),
            sharedPrefs.getString2(context, "LAST_MESSAGE_TIME"),
            notificationType
        )
    }

    private fun openNotification(notification: InboxMessage) {
        var tId: Int? = null
        // The status-bar notification to cancel is identified by an id built from the digits of
        // messageId, passed through take(4). With no messageId nothing is
        // cancelled.
        notification.messageId?.let { id ->
            tId = RegexReplacer("[^\\d]").replace(id, "").take(4)?.toIntOrNull()
        }
        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // For example, a messageId of "ab12c345" keeps the digits "12345", take(4) leaves "1234",
        // and notification 1234 is cancelled.
        tId?.let { id ->
            mNotificationManager.cancel(
                id
            )
        }
        // When offline, the read state is only written to the local database, and the message
        // opens at once. When online and unread, the message is handed to the repository and the
        // read status is sent. The method then returns without opening it here. An online message
        // that is already read opens directly.
        if (!AppUtils.isNetworkConnected(context)) {
            dbHelper.markNotificationRead(notification, "true")
        } else if (!notification.read.toBoolean()) {
            readNotificationInterface.setNotification(notification)
            sendRead(notification)
            return
        }
        handleNotificationTap(notification)
    }

    private fun handleNotificationTap(notification: InboxMessage) {
        // A message opens in the browser or store only when it has a non-empty redirectUrl and its
        // viewUrlOption equals "view_in_browser", ignoring case. Any other message opens the
        // detail fragment in-app.
        if (!AppUtils.isNullOrEmpty(notification.redirectUrl) && notification.viewUrlOption.equals("view_in_browser", true))
            AppUtils.openUrlOrStore(context, notification.redirectUrl)
        else {
            AppUtils.showNotificationFragment(
                context,
                NotificationDetailFragment(),
                Bundle(),
                notification,
                "Notification"
            )
        }
    }

    private fun confirmArchive(b: InboxMessage) {
        ConfirmDialog(
            context,
            context.getString(R.string.confirmed_required_revoke),
            context.getString(R.string.are_you_sure_you_want_to_archive_this_notification),
            context.getString(R.string.yes_continue),
            context.getString(R.string.no_cancel),
            object : DialogListener {
                override fun onResult(
                    index: Int,
                    selectData: String,
                    selectDataUrl: String,
                    organization: Organization
                ) {
                }

                override fun onMessage(input: CharSequence) {
                }

                // This callback sends the archive request, and onDone does not. Both callbacks
                // clear the highlight and refresh the list.
                override fun onCancel() {
                    longPressActive = false
                    notifyDataSetChanged()
                    sendArchive(b)
                }

                override fun onDone() {
                    longPressActive = false
                    notifyDataSetChanged()
                }
            })
    }

}
