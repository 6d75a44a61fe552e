package app.settings

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import app.account.WebUrls
import app.card2.BaseProgressFragment
import app.card2.OrganisationSearchFragment2
import model.Organization
import app.prefs.SecurePreferences
import app.util.ActionCallback
import app.util.AppDialogs
import app.util.AppUtils

import com.dorbedex.dorbedex.BaseActivity as BaseActivity2
import com.dorbedex.dorbedex.Id123Application

import io.id123.professionalid.R

import java.util.Calendar
import java.util.Objects

/**
 * Acts as its own click listener for every row, so all navigation decisions sit in one when block
 * in onClick.
 */
class AboutFragment  : BaseProgressFragment(), View.OnClickListener {
    private lateinit var toolbar: Toolbar
    private var actionBar: ActionBar? = null

    /**
     * A single Bundle created in setupContent and passed to each openFragment call from onClick,
     * except the app stats row, which gets a fresh Bundle.
     */
    private var args: Bundle? = null

    /**
     * Replaced by a new instance in setupContent before the visibility check reads from it.
     */
    private var prefs = SecurePreferences()
    private lateinit var tableFeedback: TableRow
    private lateinit var tableContact: TableRow
    private lateinit var textCopyRight: TextView
    private lateinit var textVersionNameCode: TextView
    private lateinit var tableLegal: TableRow
    private lateinit var tablePrivacyPolicy: TableRow
    private lateinit var tableGettingStarted: TableRow
    private lateinit var tableRequestAddInstitution: TableRow
    private lateinit var tableClaimInstitution: TableRow
    private lateinit var tableEmailUs: TableRow
    private lateinit var tableSearchForInstitution: TableRow
    private lateinit var tableClaimInstitute: TableRow
    private lateinit var tableEndUserLicense: TableRow
    private lateinit var viewLineClaimInstitute: View
    private lateinit var viewLineAddInstitute: View
    private lateinit var viewClearCache: View
    private lateinit var viewLineClaimInstituteSecond: View
    private lateinit var tableClearCardCache: TableRow
    private lateinit var tableAbout: TableRow
    private lateinit var tableAppStats: TableRow

    private fun shareApp() {
        val firstName = prefs.getString2(activity, "USER_FIRST_NAME")
        val lastName = prefs.getString2(activity, "USER_LAST_NAME")
        val email = prefs.getString2(activity, "EMAIL_ID")
        val uiSb = "fname=$firstName&lname=$lastName&email=$email"

        var url = WebUrls.urls.ciUrl
        // This is appended with '&' directly onto the claim-institution URL, followed by
        // whatever buildUrlParams() returns.
        url += "&app=professionalid123&ui=${AppUtils.encodeBase64(uiSb)}"
        url += AppUtils.buildUrlParams()
        // openUrlOrStore receives the fully assembled URL, including the extra parameters from
        // buildUrlParams.
        AppUtils.openUrlOrStore(context, url)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        // Removes every item already in the menu, so this screen shows no options items; the
        // callback runs because createContentView calls setHasOptionsMenu(true).
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Replaces the fragment in R.id.FragmentContainer and pushes the transaction under tag, so
     * Back returns to this screen.
     */
    private fun openFragment(
        fragment: Fragment,
        tag: String,
        bundle: Bundle?,
        infoKey: String?,
        instituteType: String?
    ) {
        val fragmentManager = requireActivity().supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        // Throws if bundle is null; args is assigned in setupContent during createContentView,
        // which runs before any row can be clicked.
        val newBundle = bundle!!
        newBundle.putString("INFO_KEY", infoKey)
        // Compared ignoring case against the request-to-add label; only that label also stores
        // instituteType, as set by the degree-type dialog in onClick.
        if (infoKey.equals(activity!!.resources.getString(R.string.request_to_add_an_institution), true)) {
            newBundle.putString("INSTITUTE_TYPE_REQUEST", instituteType)
        }
        fragment.arguments = newBundle

        transaction.addToBackStack(tag)
        transaction.replace(R.id.FragmentContainer, fragment)
        transaction.commit()
    }

    private fun setupContent() {
        actionBar = (activity as AppCompatActivity?)!!.supportActionBar

        setupToolbar(actionBar)

        args = Bundle()

        prefs = SecurePreferences()

        textVersionNameCode.text = AppUtils.getAppVersion(activity, true)

        // An empty SUCCESS_DASHBOARD value hides the claim row, its second divider, and the
        // clear-cache row and divider; any other value keeps clear-cache but hides the claim row,
        // both claim dividers, the request-add row and divider, and the search row.
        val showCacheView = prefs.getString2(activity, "SUCCESS_DASHBOARD")
        if (showCacheView.isEmpty()) {
            // The claim-institution row is hidden in both branches; the separate
            // table_claim_institute row is untouched here.
            tableClaimInstitution.visibility = View.GONE
            viewLineClaimInstituteSecond.visibility = View.GONE
            tableClearCardCache.visibility = View.GONE
            viewClearCache.visibility = View.GONE
        } else {
            tableClaimInstitution.visibility = View.GONE

            viewLineClaimInstituteSecond.visibility = View.GONE
            viewLineClaimInstitute.visibility = View.GONE
            tableRequestAddInstitution.visibility = View.GONE
            viewLineAddInstitute.visibility = View.GONE
            tableSearchForInstitution.visibility = View.GONE
        }

        val copyRight = activity!!.resources.getString(R.string.copy_right_symbol) +
                "${Calendar.getInstance()[Calendar.YEAR]} ${activity!!.resources.getString(R.string.sky_core_llc)}"
        textCopyRight.text = copyRight
    }

    /**
     * Does nothing when the activity has no support action bar; otherwise it styles the activity
     * toolbar bound in onViewCreated2.
     */
    private fun setupToolbar(actionBar: ActionBar?) {
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            val spannable = SpannableString(getString(R.string.about_the_app))
            // The bold span covers the whole title from index 0 to its length, while the content
            // description stays the plain unstyled string.
            spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            toolbar.title = spannable
            toolbar.contentDescription = getString(R.string.about_the_app)
            ViewCompat.setAccessibilityHeading(toolbar, true)
        }
    }

    override fun onViewCreated2(view: View?) {
        // The toolbar comes from the activity's view tree, not from this fragment's inflated
        // layout.
        toolbar = requireActivity().findViewById(R.id.toolbar) as Toolbar


        tableAbout = view!!.findViewById(R.id.about_table) as TableRow
        // The accessibility text is the row label followed directly by the button string; the same
        // pattern is used for the legal, privacy, email and stats rows.
        AppUtils.setAccessibilityDescription(tableAbout, "${getString(R.string.about_iDee)}${getString(R.string.button)}")

        feedbackTableInit(view)
    }

    /**
     * Binds the remaining rows, dividers and text views by id; every lateinit field except toolbar
     * and tableAbout must be set here before onPostResume and setupContent run.
     */
    private fun feedbackTableInit(view: View) {
        tableFeedback = view.findViewById(R.id.feedback_table) as TableRow
        tableContact = view.findViewById(R.id.contact_table) as TableRow
        textVersionNameCode = view.findViewById(R.id.version_code_name) as TextView

        tableLegal = view.findViewById(R.id.legal_table) as TableRow
        AppUtils.setAccessibilityDescription(tableLegal, "${getString(R.string.terms_of_use)}${getString(R.string.button)}")

        tablePrivacyPolicy = view.findViewById(R.id.privacy_policy_table) as TableRow
        AppUtils.setAccessibilityDescription(tablePrivacyPolicy, "${getString(R.string.privacy_policy)}${getString(R.string.button)}")

        tableGettingStarted = view.findViewById(R.id.getting_started_table) as TableRow
        tableRequestAddInstitution = view.findViewById(R.id.request_add_table) as TableRow
        tableClaimInstitution = view.findViewById(R.id.claim_institute_table) as TableRow
        tableEmailUs = view.findViewById(R.id.email_us_table) as TableRow
        AppUtils.setAccessibilityDescription(tableEmailUs, "${getString(R.string.contact_us)}${getString(R.string.button)}")

        tableSearchForInstitution = view.findViewById(R.id.search_for_institution) as TableRow
        tableClearCardCache = view.findViewById(R.id.clear_card_cache_table) as TableRow
        tableAppStats = view.findViewById(R.id.table_app_stats) as TableRow
        AppUtils.setAccessibilityDescription(tableAppStats, "${getString(R.string.app_stats)}${getString(R.string.button)}")

        viewClearCache = view.findViewById(R.id.clear_card_cache_view)
        textCopyRight = view.findViewById(R.id.text_copy_right) as TextView
        viewLineClaimInstitute = view.findViewById(R.id.claim_institute_view_line)
        viewLineClaimInstituteSecond = view.findViewById(R.id.claim_institute_view_line_second)
        viewLineAddInstitute = view.findViewById(R.id.add_institute_view_line)
        tableClaimInstitute = view.findViewById(R.id.table_claim_institute) as TableRow
        tableEndUserLicense = view.findViewById(R.id.table_end_user_license) as TableRow
    }

    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.fragment_idee_info, container, false)
        onViewCreated2(view)
        // Called directly so listeners are attached as soon as the rows are bound, before
        // setupContent hides some of them.
        onPostResume()

        setupContent()
        // Needed for onCreateOptionsMenu to be invoked, which then clears the menu.
        setHasOptionsMenu(true)

        AppUtils.hideKeyboard(activity)

        BaseActivity2.setFlag(false)

        return view
    }

    /**
     * Setting the same listener again on a later call replaces the earlier one, so repeated calls
     * register each row only once.
     */
    override fun onPostResume() {
        super.onPostResume()

        tableAbout.setOnClickListener(this)
        tableFeedback.setOnClickListener(this)
        tableContact.setOnClickListener(this)
        tableLegal.setOnClickListener(this)
        tablePrivacyPolicy.setOnClickListener(this)
        tableGettingStarted.setOnClickListener(this)
        tableRequestAddInstitution.setOnClickListener(this)
        tableClearCardCache.setOnClickListener(this)
        tableAppStats.setOnClickListener(this)
        tableSearchForInstitution.setOnClickListener(this)
        tableClaimInstitution.setOnClickListener(this)
        tableEmailUs.setOnClickListener(this)
        tableClaimInstitute.setOnClickListener(this)
        tableEndUserLicense.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.about_table -> {
                openFragment(InfoWebViewFragment(), InfoWebViewFragment.LOG_TAG, args, resources.getString(R.string.about_iDee), null)
            }
            R.id.feedback_table -> {
                openFragment(InfoWebViewFragment(), InfoWebViewFragment.LOG_TAG, args, resources.getString(R.string.feedback), null)
            }
            R.id.contact_table -> {
                openFragment(InfoWebViewFragment(), InfoWebViewFragment.LOG_TAG, args, resources.getString(R.string.contact_sales), null)
            }
            R.id.legal_table -> {
                openFragment(InfoWebViewFragment(), InfoWebViewFragment.LOG_TAG, args, resources.getString(R.string.terms_and_conditions), null)
            }
            R.id.privacy_policy_table -> {
                openFragment(InfoWebViewFragment(), InfoWebViewFragment.LOG_TAG, args, resources.getString(R.string.privacy_policy), null)
            }
            R.id.request_add_table -> {
                // Shows a selection dialog of degree types; only onResult acts, opening the
                // request-to-add page with the chosen text as the institute type, while cancel,
                // done and message do nothing.
                AppDialogs(activity, activity!!.resources.getString(R.string.select_type),
                        AppUtils.getDegreeTypes(Objects.requireNonNull(activity)),object : ActionCallback {
                            override fun onCancel() {
                            }
                            override fun onDone() {
                            }
                            override fun onResult(index: Int, selectData: String, selectDataUrl: String?, organization: Organization?) {
                                openFragment(InfoWebViewFragment(), InfoWebViewFragment.LOG_TAG, args,
                                        resources.getString(R.string.request_to_add_an_institution), selectData)
                            }
                            override fun onMessage(input: CharSequence) {
                            }
                        })
            }
            // Both claim rows share one action: launching the external claim URL built in
            // shareApp.
            R.id.claim_institute_table, R.id.table_claim_institute -> {
                shareApp()
            }
            R.id.email_us_table -> {
                openFragment(InfoWebViewFragment(), InfoWebViewFragment.LOG_TAG, args, resources.getString(R.string.contact_us), null)
            }
            R.id.search_for_institution -> {
                AppUtils.replaceFragment(OrganisationSearchFragment2(), Objects.requireNonNull(activity), "Search Directory")
            }
            R.id.clear_card_cache_table -> {
                // onStart2 and onPrepare run right away, and the cache clear is posted one second
                // later on a Handler bound to the current (main) thread's looper.
                onStart2()
                onPrepare()
                Handler().postDelayed({ clearCardCacheAndRefresh(this) }, 1000)
            }
            R.id.table_app_stats -> {
                // Uses a new empty Bundle instead of args and passes the stats label as the info
                // key.
                openFragment(AppStatsFragment(), AppStatsFragment.message, Bundle(), resources.getString(R.string.app_stats), null)
            }
            R.id.table_end_user_license -> {
                openFragment(InfoWebViewFragment(), InfoWebViewFragment.LOG_TAG, args, resources.getString(R.string.end_user_license), null)
            }
        }
    }

    companion object {

        /**
         * This receives the fragment explicitly and uses its current activity when the delayed
         * task runs, not the one present at click time, or the application once it has none.
         */
        private fun clearCardCacheAndRefresh(tile: AboutFragment) {
            AppUtils.clearCache(tile.activity ?: Id123Application.getApplication())
            // Runs in the same posted task right after clearCache, so it fires one second after
            // the click.
            tile.onFinish()
        }
    }
}
