/*
 * Shows the sign-in screen: a white toolbar with a bold title, one hidden tab, and a
 * CustomViewPager whose pages come from TabPagerAdapter. onIntentReceived uses the views that init
 * looks up, so init must run first, and it keeps the tab selection and pager position in step in
 * both directions. Back presses are routed first by the fragment in FragmentContainer, then by
 * which inline layout is showing, so each press goes back one layout before the screen closes.
 * Flags on the shared AppState holder instance decide whether resuming closes the screen and
 * whether back from the institute layout returns to the list.
 */
package com.dorbedex.dorbedex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import app.dashboard.BackStackListener
import app.region.RegionListFragment
import app.settings.AboutFragment
import app.settings.AppStatsFragment
import app.settings.InfoWebViewFragment
import app.ui.TabPagerAdapter
import app.util.AppUtils
import app.util.LanguageHelper
import com.google.android.material.tabs.TabLayout
import com.dorbedex.dorbedex.AppState.holder.instance
import com.utilities.CustomViewPager
import io.id123.professionalid.R

class LoginEmailPhoneActivity : BaseActivity() {

    private lateinit var toolbar: androidx.appcompat.widget.Toolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: CustomViewPager

    /**
     * Needs setSupportActionBar to have been called first; otherwise supportActionBar!! throws.
     * The bold span covers the whole title, from 0 to its length.
     */
    private fun setupToolbar(toolbar: androidx.appcompat.widget.Toolbar, title: String) {
        toolbar.setBackgroundColor(resources.getColor(R.color.white))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        val spannable: Spannable = SpannableString(title)
        spannable.setSpan(
            StyleSpan(android.graphics.Typeface.BOLD),
            0,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        supportActionBar!!.setTitle(spannable)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_container_login_email_phone
    }

    override fun init() {
        super.init()
        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.pager)
    }

    override fun onIntentReceived(intent: Bundle?, createIntent: Intent?) {
        super.onIntentReceived(intent, createIntent)
        setSupportActionBar(toolbar)

        val title: String = resources.getString(R.string.sign_in)
        setupToolbar(toolbar, title)

        // Only one tab is added, so the adapter receives a tabCount of 1 and the tab bar is
        // hidden.
        val tabEmailLogin: TabLayout.Tab = tabLayout.newTab().setText(R.string.login_via_phone)
        tabLayout.addTab(tabEmailLogin)

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL)
        tabLayout.setVisibility(View.GONE)

        // Create an adapter that knows which fragment should be shown on each page
        val adapter = TabPagerAdapter(supportFragmentManager, tabLayout.tabCount)

        // Set the adapter onto the view pager
        viewPager.setAdapter(adapter)

        // Moves the tab selection when the pager is swiped; the listener below moves the pager
        // when a tab is chosen.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                getViewPager(this@LoginEmailPhoneActivity).currentItem = tab.position
            }
        })

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        supportFragmentManager.addOnBackStackChangedListener(BackStackListener(this))
    }

    override fun onStartActions() {

    }

    override fun onResumeActions() {
        // The flag is cleared before finishing so that it does not also close the next instance
        // that resumes.
        if (instance!!.isVisible) {
            instance!!.isVisible = false
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    override fun onSuspend() {

    }

    override fun onBackPressed() {
        val fragment: Fragment? =
            supportFragmentManager.findFragmentById(R.id.FragmentContainer)

        if (fragment is RegionListFragment) {

            // Popping the back stack closes the region list and leaves the activity open.
            supportFragmentManager.popBackStack()

        } else if (fragment is InfoWebViewFragment || fragment is AboutFragment || fragment is AppStatsFragment) {

            var titleAlignment = toolbar

            val title: String = resources.getString(R.string.log_in)
            // The title becomes log_in here, not the sign_in text set when the screen opens.
            setupToolbar(titleAlignment, title)

            super.onBackPressed()

        } else {

            var instituteLayout: LinearLayout? = findViewById(R.id.institute_layout)
            var emailLoginLayout: LinearLayout? = findViewById(R.id.email_login_layout)
            var listView: ListView? = findViewById(R.id.list_view)
            var linearListView: LinearLayout? = findViewById(R.id.linear_list_view)

            // Because && binds tighter than ||, the cases are: institute shown and confirmed goes
            // to the list; institute shown, or list and list view both shown, goes to the email
            // form; anything else closes the screen. Every !! here throws if the layout lacks one
            // of these views.
            if (instituteLayout!!.visibility == View.VISIBLE && instance!!.isConfirmed) {
                instituteLayout!!.visibility = View.GONE
                linearListView!!.visibility = View.VISIBLE
                listView!!.visibility = View.VISIBLE
                emailLoginLayout!!.visibility = View.GONE
            } else if (instituteLayout!!.visibility == View.VISIBLE || linearListView!!.visibility == View.VISIBLE && listView!!.visibility == View.VISIBLE) {
                instituteLayout!!.visibility = View.GONE
                linearListView!!.visibility = View.GONE
                listView!!.visibility = View.GONE
                emailLoginLayout!!.visibility = View.VISIBLE
            } else {

                // Result code 27 goes back to the caller and isLocked is cleared before closing.
                setResult(27)
                instance?.isLocked = false
                AppUtils.closeActivity(this)

            }
        }
    }

    companion object {

        /**
         * Throws on a null activity. Otherwise it hides the pager while an InfoWebViewFragment is
         * in FragmentContainer and shows it for any other fragment or for none.
         */
        fun updateViewPagerVisibility(activity: LoginEmailPhoneActivity?) {
            applyPagerVisibility(activity!!)
        }

        private fun applyPagerVisibility(activity: LoginEmailPhoneActivity) {
            val fragment: Fragment? =
                activity.supportFragmentManager.findFragmentById(R.id.FragmentContainer)

            val isVisible: Boolean = fragment is InfoWebViewFragment
            getViewPager(activity).visibility = if (isVisible) View.GONE else View.VISIBLE
        }

        fun getViewPager(activity: LoginEmailPhoneActivity): CustomViewPager {
            return activity.viewPager
        }
    }

    /**
     * Wraps the base context in the saved language before the activity uses any resources.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LanguageHelper.updateContext(
                newBase,
                LanguageHelper.getLanguage(newBase)
            )
        )
    }

}
