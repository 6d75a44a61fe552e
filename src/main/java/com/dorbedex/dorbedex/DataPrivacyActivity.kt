/*
 * Shows the privacy slides in a ViewPager2, with the screen in the saved language and screenshots
 * blocked. The Back, Next and Skip controls step through the slides or close the screen. The
 * page-change callback keeps the controls in line with the current slide: on the last slide, Next
 * reads Finish and Skip is hidden.
 */
package com.dorbedex.dorbedex

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import app.databinding.DataPrivacyBinding
import logging.Logger
import app.prefs.SecurePreferences
import app.ui.PrivacySlideAdapter
import app.util.AppUtils
import app.util.LanguageHelper
import io.id123.professionalid.R

class DataPrivacyActivity : AppCompatActivity() {

    private lateinit var binding: DataPrivacyBinding
    private lateinit var pagerAdapter: PrivacySlideAdapter

    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            val langCode = LanguageHelper.getSavedLanguage(newBase)
            val cloned = LanguageHelper.wrapContext(newBase, langCode)
            // If wrapping with the saved language yields null, the unwrapped context is used.
            super.attachBaseContext(cloned ?: newBase)
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val preferences = SecurePreferences()

        // A failure to initialise the preferences is only logged; the theme is then applied from
        // the preferences as they stand.
        try {
            preferences.initPreferences(this)
        } catch (exception: Exception) {
            Logger.d("DataPrivacyActivity", "Error initializing preferences", exception)
        }

        AppUtils.applyAppTheme(preferences, this)
        AppUtils.disableScreenshots(this)
        binding = DataPrivacyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupViewPager()
        AppUtils.hideKeyboard(this)

    }

    private fun setupViewPager() {
        pagerAdapter = PrivacySlideAdapter(this)

        binding.viewPager.apply {
            adapter = pagerAdapter
        }
        // Setup click listeners + page change
        setupClickListeners()
    }

    private fun setupClickListeners() {

        binding.layoutBack.setOnClickListener {
            if (binding.viewPager.currentItem > 0) {
                binding.viewPager.currentItem -= 1
            } else {
                finish() // close if on first screen
            }
        }

        binding.skipText.setOnClickListener {
            finish() // close at any time
        }

        binding.layoutNext.setOnClickListener {
            // With three slides, Next on index 2 closes the screen and on 0 or 1 advances. Without
            // an adapter, the comparison against null is false, so it only advances.
            if (binding.viewPager.currentItem == binding.viewPager.adapter?.itemCount?.minus(1)) {
                finish() // finished at last screen
            } else {
                binding.viewPager.currentItem += 1
            }
        }

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateButtons(position)
            }
        })
    }

    private fun updateButtons(position: Int) {
        val itemCount = binding.viewPager.adapter?.itemCount ?: 0
        // With four slides, position 3 is the last: Next reads Finish and Skip is hidden.
        val isLast = position == itemCount - 1

        binding.nextText.text = if (isLast) getString(R.string.finish)
        else getString(R.string.next_caps_small)

        // Back stays visible on the first slide too, where it closes the screen.
        binding.layoutBack.visibility = View.VISIBLE
        binding.skipText.visibility = if (isLast) View.GONE else View.VISIBLE
    }


    /**
     * The system back key matches the on-screen Back: it steps one slide back and leaves only from
     * the first slide.
     */
    override fun onBackPressed() {
        // If in onboarding, back button goes back inside slides
        if (binding.viewPager.currentItem > 0) {
            binding.viewPager.currentItem -= 1
        } else {
            super.onBackPressed()
        }
    }

}
