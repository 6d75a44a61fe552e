/*
 * Shows a no-connection screen with a toolbar whose back arrow leaves the screen and whose bold
 * title comes from the shared AppState instance. attachBaseContext wraps the context in the saved
 * language before onCreate runs. The window is marked secure. onCreate must look up the toolbar
 * before setupToolbar and the navigation listener use it.
 */
package com.dorbedex.dorbedex

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import io.id123.professionalid.R
import app.util.LanguageHelper

class NoInternetConnectionActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private var connectionStatus: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.popup_no_internet_connection)
        initToolbar()
        readConnectionStatus()
        // AppState is created on first use.
        val screenTitle : String = AppState.getInstance()!!.screenTitle
        setupToolbar(toolbar, screenTitle)
        toolbar.setNavigationOnClickListener {
            onNavigationClicked(it)
        }
    }

    private fun readConnectionStatus() {
        // With no extras, or no CONNECTION_STATUS key, the status stays null.
        if (intent.extras != null) {
            connectionStatus = intent.extras!!.getString("CONNECTION_STATUS")
        }
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
    }

    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate, so layouts and strings resolve in the saved language.
        super.attachBaseContext(LanguageHelper.applyLanguage(newBase, LanguageHelper.getSavedLanguage(newBase)))
    }

    private fun setupToolbar(initToolbar: Toolbar, screenTitle: String) {
        setSupportActionBar(initToolbar)
        // setSupportActionBar has just installed the action bar, so the non-null assertions hold
        // here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        val toolbarTitle = SpannableString(screenTitle)
        // The bold span covers the whole title. An empty title gives a zero-length span.
        toolbarTitle.setSpan(StyleSpan(Typeface.BOLD), 0, toolbarTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        supportActionBar!!.setTitle(toolbarTitle)
    }

    private fun onNavigationClicked(view: View) {
        // Routing through onBackPressed makes the toolbar arrow behave the same as the system back
        // key.
        onBackPressed()
    }
}
