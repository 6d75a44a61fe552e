/*
 * Shows app usage statistics (last update date, last launch date, last review-popup date, version
 * and launch counter) and lets the user reset the rating counters through a PIN dialog opened by
 * shaking the device. createContentView inflates the layout, binds the views through
 * onViewCreated2, builds the shake detector through onPostResume, sets the action bar title and
 * fills in the stats. onResume and onPause register and unregister the accelerometer listener, so
 * shakes are only detected while the fragment is resumed. The dialogShowing flag is shared by
 * showPinDialog and both button handlers so that repeated shakes do not stack dialogs. A matching
 * PIN resets the counters, logs an analytics event and reloads the stats.
 */
package app.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import app.analytics.AnalyticsTracker
import app.card2.BaseProgressFragment
import app.prefs.SecurePreferences
import app.util.AppRatingHelper
import app.util.AppUtils
import app.util.DateUtils
import app.util.ShakeDetector
import io.id123.professionalid.R

class AppStatsFragment : BaseProgressFragment() {

    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null
    private var sensorListener: ShakeDetector? = null

    private var prefs: SecurePreferences? = null

    /**
     * Set to true once the dialog is shown and cleared by either button handler; showPinDialog
     * does nothing while it is true.
     */
    private var dialogShowing: Boolean = false

    private var updatedDateView: TextView? = null

    private var launchDateView: TextView? = null

    private var launchCountView: TextView? = null

    private var reviewPopupView: TextView? = null

    private var versionView: TextView? = null

    private lateinit var toolbar: Toolbar

    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?,
                                   savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.fragment_app_stats, container, false)

        // The views and prefs must be bound before updateStats runs, since it dereferences every
        // view with !!; onPostResume must run before onResume, which uses sensorManager and
        // sensor.
        onViewCreated2(view)
        onPostResume()

        setHasOptionsMenu(true)

        val title = getResources().getString(R.string.app_stats)
        applyTitle(title)
        updateStats()

        return view
    }

    override fun onViewCreated2(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar) as Toolbar

        updatedDateView = view!!.findViewById(R.id.tv_app_updated_date)
        launchDateView = view.findViewById(R.id.tv_app_lounched_date)
        launchCountView = view.findViewById(R.id.tv_app_lounched_count)
        reviewPopupView = view.findViewById(R.id.tv_app_review_popup)
        versionView = view.findViewById(R.id.tv_app_version)

        prefs = SecurePreferences()
    }

    override fun onPostResume() {
        super.onPostResume()

        // The sensor objects are only created here; onResume registers the listener with the
        // default accelerometer at UI delay, and onPause removes it.
        sensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorListener = ShakeDetector()
        // Shaking the device opens the counter reset PIN dialog
        sensorListener!!.setListener { showPinDialog() }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing the menu removes any items the host activity inflated, so the toolbar is left
        // with only the up button.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPause() {
        sensorManager!!.unregisterListener(sensorListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        sensorManager!!.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    @SuppressLint("SetTextI18n")
    private fun updateStats() {
        val dateUtils = DateUtils()
        // Each date reaches formatEpochMillis as text; the stored longs go through toString, so
        // when prefs is null the text passed is "null".
        updatedDateView!!.setText(dateUtils.formatEpochMillis(AppUtils.getLastUpdateDate(activity as Context)))
        launchDateView!!.setText(dateUtils.formatEpochMillis(prefs?.getLong(activity, "LAST_LAUNCH_DATE_TIMESTAMP").toString()))
        reviewPopupView!!.setText(dateUtils.formatEpochMillis(prefs?.getLong(activity, "LAST_POPUP_DISPLAY_TIMESTAMP").toString()))
        versionView!!.setText(AppUtils.getAppVersion(activity, false))
        // Shows the raw launch counter stored in SecurePreferences under COUNTER.
        launchCountView!!.setText(prefs?.getInt(activity, "COUNTER").toString())
    }

    private fun showPinDialog() {
        if (!dialogShowing) {
            val builder: AlertDialog.Builder?

            val context = getContext()
            // With no context the builder stays null and each builder?. call below is skipped.
            builder = if (context != null)
                AlertDialog.Builder(context)
            else
                null

            builder?.setCancelable(false)
            val view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_text_input,
                    this.view as ViewGroup?, false)

            val text = view.findViewById<EditText>(R.id.tv_input_text)

            builder?.setView(view)
            builder?.setPositiveButton(R.string.reset) { dialog, which ->
                handleReset(text, dialog, which)
            }
            builder?.setNegativeButton(android.R.string.cancel) { dialog, which -> handleCancel(text, dialog, which) }

            val alert = builder?.create()

            // The title feature is requested before show, because window features must be
            // requested before content is added; FLAG_SECURE on the next line keeps the dialog and
            // the typed PIN out of screenshots and the recents preview.
            alert?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            alert?.window!!.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            alert!!.show()
            // The dialog buttons exist only after show(), so their colors are set afterwards.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.non_invertible_black_color))
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.non_invertible_black_color))
            text.requestFocus()
            dialogShowing = true
        }
    }

    private fun handleReset(text: EditText, dialog: DialogInterface, id: Int) {
        dialogShowing = false

        // trim with it <= ' ' strips spaces and control characters from both ends. For example, "
        // 1234\n" becomes "1234".
        val input = text.getText().toString().trim { it <= ' ' }
        var toast: Toast

        // Only an exact match with the fixed string resets the counters; any other input,
        // including empty input, shows the invalid PIN toast. The dialog closes in both cases
        // because an AlertDialog positive button dismisses it automatically.
        if (input == "PLACEHOLDER_RESET_PIN") {
            AppRatingHelper().resetRatingCounters(activity, prefs!!)
            AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_RESET_APP_UPDATE_COUNTER, null, null)
            // Reads the prefs again so the screen shows the counter values after the reset.
            updateStats()
            toast = Toast.makeText(activity, "" + resources.getString(R.string.pin_reset_successful), Toast.LENGTH_SHORT)
        } else
            toast = Toast.makeText(activity, activity?.resources?.getString(R.string.invalid_pin), Toast.LENGTH_SHORT)

        toast.show()
    }

    private fun handleCancel(text: EditText, dialog: DialogInterface, id: Int) {
        // Hides the keyboard before cancelling so it does not stay open over the fragment.
        AppUtils.hideSoftInput(activity, text)
        dialog.cancel()
        dialogShowing = false
    }

    private fun applyTitle(name: String) {
        (activity as AppCompatActivity?)?.getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
        val s = SpannableString(name)
        // Bold text at 1.05 times size covers the whole title. The plain name is kept as the
        // toolbar content description so screen readers get it without spans, and the toolbar is
        // marked as an accessibility heading.
        s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(RelativeSizeSpan(1.05f), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.getSupportActionBar()?.setTitle(s)
        toolbar.setContentDescription(name)
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    companion object {
        var message = ""
    }
}
