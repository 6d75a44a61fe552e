/*
 * Lets the user choose which identity card details (name, ID picture, contact info, address) are
 * allowed, using four switches whose states live in SecurePreferences under fixed keys.
 * createContentView inflates the layout, binds the switches through onViewCreated2, styles the
 * toolbar and creates the preferences object. Only after that does it call restoreToggleStates,
 * which would throw on a null preferences otherwise. Every switch change goes through
 * onCheckedChanged, which stores the new value and calls AppUtils.startWidgetsService.
 */
package app.card2

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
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

import io.id123.professionalid.R

import app.prefs.SecurePreferences

import app.util.AppUtils

class IdentityWidgetFragment : BaseProgressFragment(), CompoundButton.OnCheckedChangeListener {

	private var preferences: SecurePreferences? = null

	private var widgetParent: LinearLayout? = null
	private var nameToggle: SwitchCompat? = null
	private var idPictureToggle: SwitchCompat? = null
	private var contactInfoToggle: SwitchCompat? = null
	private var addressToggle: SwitchCompat? = null

	private lateinit var toolbar: Toolbar

	/**
	 * Listeners are attached before the stored values are applied. So any switch whose stored
	 * value differs from its inflated state fires onCheckedChanged here, which writes the same
	 * value back and calls startWidgetsService once for each such switch.
	 */
	private fun restoreToggleStates() {
		nameToggle!!.setOnCheckedChangeListener(this)
		idPictureToggle!!.setOnCheckedChangeListener(this)
		contactInfoToggle!!.setOnCheckedChangeListener(this)
		addressToggle!!.setOnCheckedChangeListener(this)

		nameToggle!!.isChecked = preferences!!.getBoolean2(activity, "IDENTITY_CARD_NAME_ALLOW")
		idPictureToggle!!.isChecked = preferences!!.getBoolean2(activity, "IDENTITY_CARD_IDENTITY_PICTURE_ALLOW")
		contactInfoToggle!!.isChecked = preferences!!.getBoolean2(activity, "IDENTITY_CARD_CONTACT_INFO_ALLOW")
		addressToggle!!.isChecked = preferences!!.getBoolean2(activity, "IDENTITY_CARD_ADDRESS_ALLOW")
	}



	private fun setupToolbar(title: String) {
		(activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
		(activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowHomeEnabled(true)
		(activity as AppCompatActivity?)?.supportActionBar?.setTitle(title)
		// The title just set is read back, wrapped in a black colour span and a bold span that
		// each cover its whole length, and then set again as the styled title.
		val titleString = (
				activity as AppCompatActivity?
				)?.supportActionBar!!.title
		val spannableString = SpannableString(titleString)
		val foreground = ForegroundColorSpan(
			this.requireActivity().resources.getColor(R.color.black_color)
		)
		spannableString.setSpan(
			foreground,
			0,
			spannableString.length,
			Spannable.SPAN_INCLUSIVE_INCLUSIVE
		)
		spannableString.setSpan(
			StyleSpan(Typeface.BOLD),
			0,
			spannableString.length,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		)
		(activity as AppCompatActivity?)?.supportActionBar!!.setTitle(
			spannableString
		)
		// Screen readers get the plain title string, and marking the toolbar as a heading lets
		// heading navigation reach it.
		toolbar.contentDescription = title
		ViewCompat.setAccessibilityHeading(this.toolbar, true)
	}

	override fun onViewCreated2(view: View?) {
		toolbar = requireActivity().findViewById(R.id.toolbar)
		widgetParent = view!!.findViewById<LinearLayout>(R.id.linear_widget_parent)
		nameToggle = view.findViewById<SwitchCompat>(R.id.name_toggle_button)
		idPictureToggle =
			view.findViewById<SwitchCompat>(R.id.id_picture_toggle_button)
		contactInfoToggle =
			view.findViewById<SwitchCompat>(R.id.contact_info_toggle_button)
		addressToggle = view.findViewById<SwitchCompat>(R.id.address_toggle_button)
	}

	override fun createContentView(
		inflater: LayoutInflater?,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val mView: View = inflater!!.inflate(R.layout.fragment_identity_widget, container, false)
		onViewCreated2(mView)
		val toolBarTitle = activity?.resources!!.getString(R.string.identity_widget)
		setupToolbar(toolBarTitle)
		preferences = SecurePreferences()

		restoreToggleStates()

		setHasOptionsMenu(true)
		return mView
	}

	/**
	 * Maps the switch id to its preference key; any other id returns before anything is written.
	 * For example, turning the address switch off stores false under IDENTITY_CARD_ADDRESS_ALLOW
	 * and then calls AppUtils.startWidgetsService.
	 */
	override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
		var pref: String

		when (buttonView.id) {
			R.id.name_toggle_button -> pref = "IDENTITY_CARD_NAME_ALLOW"
			R.id.id_picture_toggle_button -> pref = "IDENTITY_CARD_IDENTITY_PICTURE_ALLOW"
			R.id.contact_info_toggle_button -> pref = "IDENTITY_CARD_CONTACT_INFO_ALLOW"
			R.id.address_toggle_button -> pref = "IDENTITY_CARD_ADDRESS_ALLOW"

			else -> return
		}

		preferences!!.putBoolean(activity, pref, isChecked)

		AppUtils.startWidgetsService(activity)
	}

	@Deprecated("Deprecated in Java")
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		// Clearing the menu removes items added by the activity or by other fragments, so this
		// screen shows no options items.
		menu.clear()

		super.onCreateOptionsMenu(menu, inflater)
	}

	companion object {
		/**
		 * JvmField exposes TAG to Java as a plain static field without a getter.
		 */
		@JvmField
		var TAG = "IdentityWidget"
	}
}
