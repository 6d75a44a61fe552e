/*
 * Shows a list of media items in a horizontally swiped pager, with a row of circle indicators kept
 * in step with it. The list and the starting page come from intent extras. The pager's page-change
 * callback moves the indicator selection, and taps on an indicator reach onIconClicked, which
 * moves the pager. Closing or going back clears the shared viewer's opened flag and
 * AppState.debugEnabled.
 */
package com.dorbedex.dorbedex

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.card.MediaItem
import app.ui.CircleTabAdapter
import app.ui.MediaImageAdapter
import app.util.AppState
import app.util.AppUtils
import app.util.DashboardListener
import com.dorbedex.dorbedex.AppState as MediaViewerState
import io.id123.professionalid.R
import logging.Logger

class MediaScreenActivity : AppCompatActivity() , DashboardListener{

    private lateinit var mediaViewPager: ViewPager2
    private lateinit var imageViewPagerAdapter : MediaImageAdapter
    private var mediaList: MutableList<MediaItem> = mutableListOf()
    private var selectedPosition = 0
    private lateinit var  imageNumbers: TextView
    private lateinit var  txtClose: TextView
    private lateinit var  rvTabs: RecyclerView
    private lateinit var circlePagerRecyclerViewIndicator: CircleTabAdapter
    /**
     * Keeps the indicator in step with swipes. It uses circlePagerRecyclerViewIndicator, which
     * setupIndicator creates in the same call that registers this callback, so those two steps
     * must stay together.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback(){
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            circlePagerRecyclerViewIndicator.setSelected(position)
        }
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        AppUtils.disableScreenshots(this@MediaScreenActivity)
        setContentView(R.layout.activity_media_screen)
        try {
            // The cast is unchecked. A missing or non-list extra gives an empty list. If an
            // exception is thrown, it is logged and mediaList keeps its empty default.
            mediaList = (intent.getSerializableExtra("MEDIA_LIST") as? MutableList<MediaItem>) ?: ArrayList()
        }catch (ex : Exception){
            Logger.logException(ex)
        }
        // Defaults to the first page when the extra is absent.
        selectedPosition = intent.getIntExtra("SELECT_DATA_POSITION",0)

        // initViews must run before setupViewPager, which uses the pager and indicator views it
        // looks up.
        initViews()
        imageViewPagerAdapter = MediaImageAdapter(this@MediaScreenActivity, mediaList)
        setupViewPager()

        txtClose.setOnClickListener {
            onCloseClicked(it)
        }
    }

    private fun initViews() {
        mediaViewPager = findViewById(R.id.viewPager)
        mediaViewPager.isFocusable = true
        imageNumbers = findViewById(R.id.imageNumbers)
        txtClose = findViewById(R.id.txtClose)
        rvTabs = findViewById(R.id.rv_tabs)
        AppUtils.setAccessibilityDescription(txtClose, "${txtClose.text}${getString(
            R.string.button)}")
    }

    private fun setupViewPager() {
        mediaViewPager.adapter = imageViewPagerAdapter
        mediaViewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        mediaViewPager.currentItem = selectedPosition
        mediaViewPager.registerOnPageChangeCallback(pageChangeCallback)
        // Passes the pager's current item rather than selectedPosition, so the indicator starts on
        // the page the pager actually shows.
        setupIndicator(mediaViewPager.currentItem)
    }

    private fun setupIndicator(position: Int) {
        // One indicator per media item. Passing this as the listener lets indicator taps reach
        // onIconClicked.
        circlePagerRecyclerViewIndicator = CircleTabAdapter(applicationContext,mediaList.size, position,this)
        rvTabs.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        rvTabs.adapter = circlePagerRecyclerViewIndicator
    }

    override fun onIconClicked(position: Int) {
        mediaViewPager.currentItem = position
    }

    private fun onCloseClicked(view: View) {
        // Both the same-package AppState (imported as MediaViewerState) and app.util.AppState are
        // reset. The safe call skips the first when no shared instance exists.
        MediaViewerState.getSharedInstance()?.isOpened = false
        AppState.debugEnabled = false
        finish()
    }

    override fun onBackPressed() {
        // super handles the back press first, then the same two flags as in onCloseClicked are
        // cleared.
        super.onBackPressed()
        MediaViewerState.getSharedInstance()?.isOpened = false
        AppState.debugEnabled = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the callback registered in setupViewPager, so the pager stops calling into this
        // activity's indicator.
        mediaViewPager.unregisterOnPageChangeCallback(pageChangeCallback)
    }
}
