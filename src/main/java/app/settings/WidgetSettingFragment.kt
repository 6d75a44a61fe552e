/*
 * Hosts one switch whose state is read from and written to the ID_CARD_SHOW_BAR_CODE_ALLOW
 * preference, and every change starts the widget service through AppUtils. createContentView binds
 * the views and sets the bold toolbar title, then creates the preference store before the switch
 * is bound, because binding reads the stored value.
 */
package app.settings

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import app.card2.BaseProgressFragment
import app.prefs.SecurePreferences
import app.util.AppUtils
import io.id123.professionalid.R

class WidgetSettingFragment : BaseProgressFragment(), CompoundButton.OnCheckedChangeListener {
    companion object{
        @JvmField
        var screenName = "WidgetSetting"
    }

    /**
     * Created in createContentView; bindSwitchState and onCheckedChanged dereference it with !!,
     * so neither may run earlier.
     */
    private var preferenceStore: SecurePreferences? = null
    private var widgetParentLayout: LinearLayout? = null

    private var barcodeToggle: SwitchCompat? = null

    private lateinit var toolbar : Toolbar

    /**
     * The listener is attached before isChecked is set. A stored true therefore changes the switch
     * from off to on, so onCheckedChanged runs at creation, writes true again and starts the
     * widget service. A stored false leaves the state unchanged and fires nothing.
     */
    private fun bindSwitchState() {
        barcodeToggle!!.setOnCheckedChangeListener(this)
        barcodeToggle!!.isChecked = preferenceStore!!.getBoolean2(activity,"ID_CARD_SHOW_BAR_CODE_ALLOW")
    }

    private fun setupToolbar(title: String) {
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowHomeEnabled(true)
        val sbTitle = SpannableString(title)
        sbTitle.setSpan(StyleSpan(Typeface.BOLD), 0, sbTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        (activity as AppCompatActivity?)?.supportActionBar!!.title = sbTitle
        // The content description carries the plain title for screen readers, as the bold span is
        // visual only.
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }



    /**
     * Gets all the views from widget setting fragment
     */
    override fun onViewCreated2(root: View?) {
        toolbar= requireActivity().findViewById(R.id.toolbar)
        widgetParentLayout = root!!.findViewById(R.id.linear_widget_setting_parent)
        barcodeToggle = root.findViewById(R.id.show_bar_code_toggle_button)
        AppUtils.setAccessibilityDescription(barcodeToggle,getString(R.string.show_barcode)+getString(R.string.switch_button))
    }


    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater!!.inflate(
            R.layout.fragment_widget_setting,
            container, false
        )
        onViewCreated2(root)

        // The title is set only while the fragment has an activity; the toolbar lookup in
        // onViewCreated2 must come first, since setupToolbar uses it.
        activity?.resources?.getString(R.string.widget_setting)?.let { setupToolbar(title = it) }
        preferenceStore = SecurePreferences()
        bindSwitchState()
        setHasOptionsMenu(true)
        return root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Handles toggling of on/off mode of barcode widgets
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // The stored value always follows the new checked state, and the widget service is started
        // after every change, on or off.
        if (isChecked) {
            preferenceStore!!.putBoolean(activity,"ID_CARD_SHOW_BAR_CODE_ALLOW",true)
        } else {
            preferenceStore!!.putBoolean(activity,"ID_CARD_SHOW_BAR_CODE_ALLOW",false)
        }
        AppUtils.startWidgetsService(activity)
    }
}
