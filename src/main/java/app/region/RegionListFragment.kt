/*
 * A fragment that lists regions from the local dashboard database and saves the tapped one as the
 * current region. createContentView inflates the layout, finds the views and sets a bold action
 * bar title. onViewCreated then reads the arguments, sets the logo's visibility, loads the regions
 * and attaches a RegionAdapter. onRegionClick saves the abbreviation, notifies the optional
 * listener and pops the back stack unless the fragment is in region mode. onDestroyView restores
 * the host's title.
 */
package app.region

import android.content.Context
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
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.card2.BaseProgressFragment
import app.dashboard.db.DashboardDatabase
import app.prefs.SecurePreferences
import app.region.api.Region
import app.util.AnalyticsEvent as AppMode
import app.util.AppState
import app.util.AppUtils

import com.dorbedex.dorbedex.BaseActivity as BaseActivity2
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.LoginEmailPhoneActivity

import io.id123.professionalid.R

import logging.Logger

class RegionListFragment @JvmOverloads constructor(private var listener: RegionSelectionListener? = null) : BaseProgressFragment(),
    RegionAdapter.OnRegionClickListener {

    private lateinit var adapter: RegionAdapter
    private lateinit var mContext: Context
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mRegionHeader: LinearLayout
    private lateinit var mRegionLogo: LinearLayout
    private val stateCache = HashMap<String, Any>()
    private val preferences = SecurePreferences()
    private lateinit var databaseHelperDashBoardInfo: DashboardDatabase
    private var extras: Bundle? = null
    /**
     * Comes from ARGS_IS_REGION. When true, the logo is shown and the fragment stays on the back
     * stack after a pick.
     */
    private var isRegion = false
    private lateinit var regionList: ArrayList<Region>
    /**
     * Region abbreviations from ARGS_REGION; null means every region in the database is listed.
     */
    private var regions: ArrayList<String>? = null

    interface RegionSelectionListener {
        fun onRegionChosen(region: Region)
    }

    /**
     * Missing keys keep the defaults, with regions null and isRegion false. An ARGS_REGION key
     * that maps to null throws at the !!.
     */
    private fun readArguments() {
        arguments?.let {
            if (it.containsKey("ARGS_REGION")) {
                regions = it.getStringArrayList("ARGS_REGION")!!
            }
            if (it.containsKey("ARGS_IS_REGION")) {
                isRegion = it.getBoolean("ARGS_IS_REGION")
            }
        }
    }

    // Shows only the given regions when a list was passed, otherwise all of them
    private fun setupRegions() {
        databaseHelperDashBoardInfo = DashboardDatabase.getInstance(context)
        regions?.let {
            // A passed but empty list still takes this branch, not the all-regions query.
            regionList = databaseHelperDashBoardInfo.getRegionsByAbbr(regions)
        } ?: run {
            regionList = databaseHelperDashBoardInfo.getAllRegions()
        }
        // mContext is assigned in onAttach, which runs before onViewCreated calls this method.
        adapter = RegionAdapter(mContext, regionList, this)
    }

    private fun setupRecyclerView() {
        mRecyclerView.layoutManager = LinearLayoutManager(mContext)
        mRecyclerView.adapter = adapter
    }

    /**
     * The host must be an AppCompatActivity with a support action bar, or the !! casts throw. The
     * title is the region string with a bold span over its whole length.
     */
    private fun setupActionBar() {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        val spannable: Spannable = SpannableString(getString(R.string.region))
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as AppCompatActivity?)!!.supportActionBar!!.setTitle(spannable)
    }

    override fun initViews(view: View?) {
        mRecyclerView = view!!.findViewById(R.id.recycler_view)
        mRegionLogo = view.findViewById(R.id.layout_id123_logo) as LinearLayout
        mRegionHeader = view.findViewById(R.id.linear_select_institute_name) as LinearLayout
        mRegionHeader.requestFocus()
        mRegionHeader.performAccessibilityAction(64, null)
        // Screen readers announce the header as the select-your-region text followed by Heading.
        AppUtils.setAccessibilityDescription(
            mRegionHeader,
            getString(R.string.select_your_region) + " Heading"
        )
    }

    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater!!.inflate(R.layout.fragment_region_list, container, false)
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        initViews(view)
        extras = Bundle()
        setupActionBar()
        // This is needed for onCreateOptionsMenu to run, and that method clears the menu so no
        // host items show on this screen.
        setHasOptionsMenu(true)
        return view
    }

    /**
     * The abbreviation is saved under CURRENT_REGION before the listener runs, so a listener that
     * reads the preference sees the new region. Any exception, such as an index out of range, is
     * logged and swallowed, and if the save throws the listener is not called.
     */
    override fun onRegionClick(i: Int) {
        try {
            preferences.putString2(context, "CURRENT_REGION", regionList[i].abbr)
            listener?.onRegionChosen(regionList[i])
            // Only outside region mode does a pick pop this fragment. In region mode the screen
            // stays and what happens next is up to the listener.
            if (!isRegion && activity != null && requireActivity().supportFragmentManager != null) {
                requireActivity().supportFragmentManager!!.popBackStack()
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    /**
     * Marks the region list as not shown and restores the title: "log in" for the login and
     * dashboard activities, "register" for any other host.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        BaseActivity2.setRegionListShown(false)
        if (activity is LoginEmailPhoneActivity || activity is DashboardNativeActivity) {
            (activity as AppCompatActivity?)!!.supportActionBar!!
                .setTitle(requireActivity().resources?.getString(R.string.log_in))
        } else {
            (activity as AppCompatActivity?)!!.supportActionBar!!
                .setTitle(requireActivity().resources?.getString(R.string.register))
        }
    }

    override fun onResume() {
        super.onResume()
        // If the app is in OPEN_ACCOUNT_REGIONS mode when the fragment resumes, it leaves at once
        // through the activity's back handling.
        if (AppState.currentMode == AppMode.OPEN_ACCOUNT_REGIONS) {
            requireActivity().onBackPressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        readArguments()
        // The logo is shown only in region mode.
        mRegionLogo.visibility = if (isRegion) 0 else 8
        // readArguments has to run first, because regions decides which database query
        // setupRegions makes.
        setupRegions()
        setupRecyclerView()
    }

    companion object {
        @JvmField
        var TAG = "RegionList"
    }
}
