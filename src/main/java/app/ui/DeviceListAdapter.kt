/*
 * Backs a ListView of registered devices. The row whose ID matches this phone's device ID gets a
 * badge, each row shows an Android or Apple icon, and each row shows a "registered" date line. A
 * long press highlights the row through the shared selecting and selectedPosition state, redraws
 * the list and opens a ConfirmDialog. The dialog's onCancel clears the highlight, passes that
 * row's device ID to the DeviceIdListener and logs an analytics event. Its onDone only clears the
 * highlight. Every getView recomputes the highlight from this state at the end.
 */
package app.ui

import addphone.DeviceIdListener
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.analytics.AnalyticsTracker
import app.card.Device
import app.databinding.DeviceRowBinding
import model.Organization
import app.util.ActionCallback
import app.util.ConfirmDialog
import app.util.DateUtils
import app.util.DeviceIdProvider
import io.id123.professionalid.R
import java.text.ParseException
import timber.log.Timber

class DeviceListAdapter(
    private val context: Context,
    private var devicesList: ArrayList<Device>,
    private val unlinkAuth: DeviceIdListener
) : BaseAdapter() {
    private val inflater: LayoutInflater
    /**
     * The value -1 means no row is selected, and it is only consulted while selecting is true.
     */
    private var selectedPosition = -1
    private var selecting = false

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return devicesList.size
    }

    override fun getItem(position: Int): Device {
        return devicesList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is rebound rather than inflated again. No binding is cached in a tag, so
        // each call repeats the view lookups.
        val binding = if (convertView == null) {
            DeviceRowBinding.inflate(inflater, parent, false)
        } else {
            DeviceRowBinding.bind(convertView)
        }


        val device = getItem(position)

        // Compares the stored device ID with this phone's ID, ignoring case. A new
        // DeviceIdProvider is created for every row. Both branches set the name, and only the
        // badge visibility differs.
        if (DeviceIdProvider().getDeviceId(context).equals(device.deviceId, true)) {
            binding.deviceName.text = device.name
            binding.currentDeviceBadge.visibility = View.VISIBLE
        } else {
            binding.deviceName.text = device.name
            binding.currentDeviceBadge.visibility = View.GONE
        }

        // Set the OS icon dynamically using VectorDrawableCompat
        val osIconResId = if (device.platform.equals("android", true))
            // Any platform other than "android" (ignoring case), including an empty or unknown
            // one, gets the Apple icon.
            R.drawable.ic_android_svg
        else R.drawable.ic_apple_svg

        val osIconDrawable = VectorDrawableCompat.create(context.resources, osIconResId, null)
        binding.osIcon.setImageDrawable(osIconDrawable)

        // If the date fails to parse, the registered text is cleared in this call.
        try {
            // Only ParseException is caught here, so any other exception from formatting
            // propagates out of getView.
            val registeredDate = context.getString(R.string.registered) + " " + DateUtils().formatIsoLongDate(device.registeredDate)
            binding.registeredText.text = registeredDate
        }catch (e : ParseException) {
            binding.registeredText.text = ""
            Timber.e(e)
        }

        // Handle long press to show check icon and style the item
        binding.itemContainer.setOnLongClickListener {
            // The state is set before notifyDataSetChanged, so the redraw paints this row
            // highlighted while the dialog is open.
            selecting = true
            selectedPosition = position
            notifyDataSetChanged()
            // onResult and onMessage do nothing. Only onCancel and onDone change state.
            ConfirmDialog(context, context.getString(R.string.confirmed_required_revoke), context.getString(R.string.are_you_sure_you_want_to_link), context.getString(R.string.yes_continue), context.getString(R.string.no_cancel), object : ActionCallback {
                override fun onResult(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {

                }

                override fun onMessage(input: CharSequence) {

                }

                // The device passed on is the long-pressed one, captured in this getView call. The
                // analytics event records this phone's own ID instead. Any exception is logged
                // rather than thrown.
                override fun onCancel() {
                    try {
                        selecting = false
                        notifyDataSetChanged()
                        unlinkAuth.onDeviceIdReceived(device.deviceId)
                        AnalyticsTracker.logEvent(
                            AnalyticsTracker.EVENT_DEAUTHORIZE_DEVICE,
                            "device-id",
                            DeviceIdProvider().getDeviceId(context)
                        )
                    } catch (e : Exception){
                        Timber.e(e)
                    }
                }

                override fun onDone() {
                    selecting = false
                    notifyDataSetChanged()
                }
            })
            // Returning true consumes the long press.
            true
        }

        // Both branches set the background and the check icon, because a recycled row may still
        // carry the highlight from another position.
        if (selecting && position == selectedPosition) {
            binding.itemContainer.setBackgroundColor(context.getColor(R.color.sky_cyn_blue))  // Styled background
            binding.checkIcon.visibility = View.VISIBLE  // Show check icon
        } else {
            binding.itemContainer.setBackgroundColor(context.getColor(R.color.white))  // Default background
            binding.checkIcon.visibility = View.GONE  // Hide check icon
        }

        return binding.root
    }
}
