/*
 * Builds a settings screen that lists the cards of one region and lets the user switch barcode
 * display on the card widgets or open the widget settings screen. All setup happens in
 * createContentView, in this order: read the region argument, bind views through onViewCreated2,
 * attach click listeners through onPostResume, title the toolbar, then load cards from
 * DashboardDatabase. When no cards come back, the scroll view and gray line are hidden and the
 * barcode switch gets no listener. The widget row is dimmed from the stored expired flag at
 * creation, and later through the ExpiredStateListener callback setRowEnabled.
 */
package app.settings

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.card.Card
import app.card2.BaseProgressFragment
import app.dashboard.db.DashboardDatabase
import app.prefs.SecurePreferences
import app.ui.IdCardAdapter
import app.util.AppUtils
import cardwidget.ExpiredStateListener
import io.id123.professionalid.R

class IdCardWidgetFragment : BaseProgressFragment(), ExpiredStateListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private var recyclerView: RecyclerView? = null
    private var widgetRow: TableRow? = null
    private var idCardLayout: LinearLayout? = null
    private var stepNameText: TextView? = null
    private var cardWidgetText: TextView? = null
    private var barCodeSwitch: SwitchCompat? = null
    private var topGrayLine: View? = null
    private var scrollView: ScrollView? = null
    /**
     * Set only from the CURRENT_REGION argument; when it stays null, the card load falls back to
     * the DEFAULT_REGION preference.
     */
    private var currentRegion: String? = null
    private lateinit var toolbar: Toolbar

    /**
     * Replaced with the database result in createContentView and handed to the adapter.
     */
    private var cards: ArrayList<Card> = ArrayList()
    private var widgetPrefs: SecurePreferences = SecurePreferences()

    companion object{
        var TAG = "IDCardWidget"
    }

    /**
     * Must run before the card load, because that step chooses between currentRegion and the
     * stored default region.
     */
    private fun readRegionArgument() {
        if (getArguments() != null) {
            if (requireArguments().containsKey("CURRENT_REGION")) {
                currentRegion = requireArguments().getString("CURRENT_REGION")
            }
        }
    }

    // Dims and disables the widget settings row while the widgets are expired
    private fun updateRowState(expired: Boolean) = if (expired) {
        widgetRow!!.alpha = 0.3f
        widgetRow!!.isEnabled = false
    } else {
        widgetRow!!.alpha = 1f
        widgetRow!!.isEnabled = true
    }

    /**
     * Adding the transaction to the back stack lets Back return to this screen instead of leaving
     * the activity.
     */
    private fun replaceFragment(fragment: Fragment, tag: String) {
        val fragmentManager = requireActivity().supportFragmentManager
        val ft = fragmentManager.beginTransaction()
        ft.addToBackStack(tag)
        ft.replace(R.id.FragmentContainer, fragment)
        ft.commit()
    }

    private fun setupBarCodeSwitch() {
        // The listener is attached before isChecked is set, so a stored true value flips the
        // switch, fires onCheckedChanged, writes the same value back and starts the widgets
        // service.
        barCodeSwitch!!.setOnCheckedChangeListener(this)
        barCodeSwitch!!.isChecked = widgetPrefs!!.getBoolean2(activity, "ID_CARD_SHOW_BAR_CODE_ALLOW")
    }

    private fun setupToolbar(title: String) {
        (activity as AppCompatActivity?)?.getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.getSupportActionBar()?.setDisplayShowHomeEnabled(true)
        val spannableString: Spannable = SpannableString(title)
        // The bold span covers the whole title, from index 0 to its length.
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.getSupportActionBar()?.setTitle(spannableString)
        // Accessibility services read the plain title, and the toolbar is announced as a heading.
        toolbar!!.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    override fun onViewCreated2(view: View?) {

        // The toolbar is looked up in the activity, not in the inflated fragment view.
        toolbar = requireActivity().findViewById(R.id.toolbar)

        recyclerView = view!!.findViewById(R.id.recycler_view_widgets)
        widgetRow = view.findViewById(R.id.table_widget_setting)
        idCardLayout = view.findViewById(R.id.linear_id_card_widget)

        barCodeSwitch = view.findViewById(R.id.show_bar_code_toggle_button)
        AppUtils.setAccessibilityDescription(barCodeSwitch, getString(R.string.show_barcode)+getString(R.string.switch_button))

        topGrayLine = view.findViewById(R.id.top_gray_line)
        scrollView = view.findViewById(R.id.scroll_view)

        cardWidgetText = view.findViewById(R.id.txtCardWidget)
        AppUtils.setAccessibilityDescription(
            cardWidgetText,
            getString(R.string.select_anyone_id_card__to_view_widget) + " Heading")

        stepNameText = view.findViewById(R.id.tv_step_name)
        AppUtils.setAccessibilityDescription(
            stepNameText,
            getString(R.string.widget_setting) + " Heading")
    }

    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.fragment_id_card_widget, container, false)
        readRegionArgument()
        // Order matters: onPostResume dereferences idCardLayout and widgetRow with !!, so
        // onViewCreated2 must bind them first.
        onViewCreated2(view)
        onPostResume()

        val title = getString(R.string.id_card_widget)
        setupToolbar(title)

        cards = if (currentRegion != null) {
            DashboardDatabase.getInstance(activity).loadCardsForRegion(currentRegion)
        } else {
            DashboardDatabase.getInstance(activity).loadCardsForRegion(widgetPrefs!!.getString2(activity,
                    "DEFAULT_REGION"
            ))
        }

        val linearLayoutManager = LinearLayoutManager((context))

        recyclerView!!.layoutManager = (linearLayoutManager)


        val adapter = IdCardAdapter(requireContext(), cards, this)

        // Applies the stored expired state once at creation; later changes arrive through
        // setRowEnabled.
        updateRowState(widgetPrefs!!.getBoolean2(activity, "ID_CARD_WIDGETS_EXPIRED"))


        // With an empty list no adapter is set and setupBarCodeSwitch never runs, so the switch is
        // neither restored nor listened to.
        if (cards!!.size > 0) {
            recyclerView!!.adapter = (adapter)
            recyclerView!!.isNestedScrollingEnabled = true
            setupBarCodeSwitch()
        } else {
            scrollView!!.visibility = View.GONE
            topGrayLine!!.visibility = View.GONE
        }

        setHasOptionsMenu(true)

        return view
    }

    override fun onPostResume() {
        idCardLayout!!.setOnClickListener(this)
        widgetRow!!.setOnClickListener(this)
    }

    override fun setRowEnabled(expired: Boolean) {
        updateRowState(expired)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

        // Saves the choice first, then starts the widgets service; this also runs when
        // setupBarCodeSwitch restores a stored true value.
        widgetPrefs.putBoolean(activity, "ID_CARD_SHOW_BAR_CODE_ALLOW", isChecked)

        AppUtils.startWidgetsService(activity)
    }

    override fun onClick(view: View) {
        // Only the widget settings row navigates; the card layout shares this listener, but its
        // clicks match no branch.
        if (view.id == R.id.table_widget_setting) replaceFragment(WidgetSettingFragment(),WidgetSettingFragment.screenName)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes items already in the menu, so this screen shows none of them.
        menu.clear()

        super.onCreateOptionsMenu(menu, inflater)
    }

}
