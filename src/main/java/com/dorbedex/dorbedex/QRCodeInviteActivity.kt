/*
 * Scans QR codes with the back camera and opens each decoded payload as a URI. If no screen
 * accepts the URI, it checks whether the payload is a signed identity request and hands it to
 * BarCodeScannerIdentityRequestActivity. Camera permission is requested with code 8, and
 * onRequestPermissionsResult either configures the camera, re-asks, or sends the user to app
 * settings. The preview always starts one second after it is scheduled, and only once
 * cameraAllowed is set. The resultPending and webViewVisible flags gate onBarcodeDetected so only
 * one payload is handled at a time. resultPending is cleared on resume, when opening fails, and on
 * a non-OK result from request 34.
 */
package com.dorbedex.dorbedex

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.MenuItemCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.scanner.camera.CameraSourcePreview
import com.scanner.camera.GraphicOverlay
import com.scanner.view.BarCodeScannerIdentityRequestActivity

import auth.PublicKeyService
import camera.CameraSource
import io.id123.professionalid.R
import listeners.BarcodeListener
import logging.Logger
import model.Organization
import app.prefs.SecurePreferences
import processing.BarcodeFrameProcessor
import scanning.Barcode
import app.util.ActionCallback
import app.util.AppDialogs
import app.util.AppState as AppGlobals
import app.util.AppUtils
import app.util.ClickListener
import app.util.LanguageHelper
import app.util.PermissionRequester

import java.io.IOException

/**
 * The activity passes itself as the listener to BarcodeFrameProcessor in startCamera, so decoded
 * barcodes come back through onBarcodeDetected.
 */
class QRCodeInviteActivity : BaseActivity(), BarcodeListener {

    private lateinit var toolbar: Toolbar
    private var identityDataText: TextView? = null
    private var scanningText: TextView? = null
    private var cameraPreview: CameraSourcePreview? = null
    private var graphicOverlay: GraphicOverlay<*>? = null
    private var webView: WebView? = null
    private var coordinatorLayout: CoordinatorLayout? = null

    /**
     * Set when the permission dialog sends the user to system app settings, so the next resume
     * runs the permission request again.
     */
    private var openedSettings = false
    private var cameraSource: CameraSource? = null
    private var tracker: SecurePreferences? = null
    private var sessionHelper: PublicKeyService? = null
    private var flashMenuItem: MenuItem? = null
    private var lastClickTime: Long = 0


    /**
     * Gates startCameraPreview. It becomes true only in a permission-granted path: the
     * PermissionRequester close callback or onRequestPermissionsResult.
     */
    private var cameraAllowed = false
    /**
     * Both flags make onBarcodeDetected ignore frames: one while the web view covers the scanner,
     * the other while a payload is being handled.
     */
    private var webViewVisible = false
    private var resultPending = false

    override fun getLayoutId(): Int = R.layout.activity_qrcode_invite

    /**
     * Runs the permission request before scheduling the preview. If permission is not yet granted
     * when the one-second delay ends, nothing starts, and the grant path schedules another start.
     */
    override fun onIntentReceived(savedInstanceState: Bundle?, intent: Intent?) {
        super.onIntentReceived(savedInstanceState, intent)

        tracker = SecurePreferences()
        sessionHelper = PublicKeyService()

        setupScanner()

        startCameraDelayed(false)
        AppGlobals.animationEnabled = false
    }

    override fun onSuspend() {
        cameraPreview?.stop()
    }

    /**
     * Clearing resultPending lets scanning resume after returning from a launched screen. The
     * setup is repeated only after a trip to settings, and only while the toolbar still shows the
     * invite title set by setupToolbar.
     */
    override fun onResumeActions() {
        try {

            resultPending = false
            if (toolbar.title.toString() == getResources().getString(R.string.qr_code_invite_title)) {
                if (openedSettings) {
                    openedSettings = false
                    setupScanner()
                }
            }
            // onSuspend stopped the preview, so every resume schedules a new start without flash.
            startCameraDelayed(false)
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    override fun onStartActions() {

    }

    @SuppressLint("InlinedApi")
    fun startCamera() {
        // The source is reused across flash toggles and resumes. It becomes null again only after
        // startCameraPreview fails with an IOException.
        if (cameraSource == null) {
            cameraSource = CameraSource(this, graphicOverlay)
        }
        var id = 1
        try {
            // Use the first back-facing camera, otherwise camera index 1
            var numberOfCameras = Camera.getNumberOfCameras()
            for (i in 0 until numberOfCameras) {
                val info = Camera.CameraInfo()
                Camera.getCameraInfo(i, info)
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = i
                    break
                }
            }
            // Receives a camera index, not a facing constant. For example, with two cameras where
            // index 0 faces back, the loop breaks at i = 0 and passes 0.
            cameraSource!!.setFacing(id)
            cameraSource!!.setProcessor(BarcodeFrameProcessor(this))
        } catch (e: Exception) {
            Logger.error(e)
        }

    }

    /**
     * Shared index into flashModes, flashIcons and flashTitles. It starts at 0, the off entry.
     */
    private var flashIndex = 0

    private val defaultCameraId = 1
    private var defaultFlashMode = 0

    /**
     * Flash states cycled by toggleFlash
     */
    private val flashModes = intArrayOf(defaultFlashMode, 1)

    /**
     * flash off, flash on
     */
    private val flashIcons = intArrayOf(R.drawable.ic_flash_off, R.drawable.ic_flash_on)

    /**
     * Flash titles
     */
    private val flashTitles = intArrayOf(R.string.flash_off, R.string.flash_on)

    /**
     * Advances flashIndex cyclically. For example, (0 + 1) % 2 = 1 selects the on title and icon,
     * and the next call gives (1 + 1) % 2 = 0. Whether flash is requested is decided by comparing
     * the new item title with flash_on, ignoring case. Only the size of flashModes is read here.
     * Without a flash feature, only a snackbar is shown.
     */
    fun toggleFlash(item: MenuItem?) {
        try {
            val packageManager = applicationContext.packageManager
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                flashIndex = (flashIndex + 1) % flashModes.size
                item!!.setTitle(flashTitles[flashIndex])
                item.setIcon(flashIcons[flashIndex])
                // The running preview is released before reconfiguring, so the delayed restart
                // reopens the camera with the new flash flag.
                cameraPreview?.release()
                if (item.title.toString().equals(getString(R.string.flash_on), true)) {
                    startCamera()
                    startCameraDelayed(true)
                } else {
                    startCamera()
                    startCameraDelayed(false)
                }
            } else {
                AppUtils.showSnackbar(resources.getString(R.string.flash_is_not_available), this, true)
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    private fun setupToolbar(toolbar: Toolbar, title: String) {
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)

        val spannableString = SpannableString(title)
        val boldSpan = StyleSpan(android.graphics.Typeface.BOLD)
        // The span covers the whole title, so the entire action bar title is bold.
        spannableString.setSpan(boldSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        actionBar.setTitle(spannableString)

        AppState.getInstance()!!.screenTitle = title
    }

    /**
     * The title set here is the one onResumeActions compares against. The request code 8 must
     * match the check in onRequestPermissionsResult. The close callback configures the camera and
     * sets cameraAllowed. It does not itself schedule a preview.
     */
    fun setupScanner() {
        try {
            val title = resources.getString(R.string.qr_code_invite_title)
            setupToolbar(toolbar, title)
            PermissionRequester(AppGlobals.CAMERA_PERMISSIONS, 8, this, false,
                getString(R.string.grant_camera_access),
                getString(R.string.here_needs_camera_scanner_permission),
                object : ClickListener {
                    override fun onClose() {
                        startCamera()
                        cameraAllowed = true
                    }
                })
            toolbar.setNavigationOnClickListener { onBackPressed() }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Same request as setupScanner but with the fourth flag true. It is used when a denied
     * permission may still be asked for again.
     */
    private fun requestCameraPermission() {
        PermissionRequester(AppGlobals.CAMERA_PERMISSIONS, 8, this, true,
            getString(R.string.grant_camera_access),
            getString(R.string.here_needs_camera_scanner_permission),
            object : ClickListener {
                override fun onClose() {
                    startCamera()
                    cameraAllowed = true
                }
            })
    }

    /**
     * The onCancel handler opens this app's details page in system settings and marks
     * openedSettings so onResumeActions retries setup. onDone clears the mark.
     */
    private fun showPermissionDialog() {
        AppDialogs(
            this,
            resources.getString(R.string.grant_camera_access), resources.getString(R.string.here_needs_camera_scanner_permission), resources.getString(R.string.give_permission), resources.getString(R.string.cancel),
            object : ActionCallback {
                override fun onResult(code: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                override fun onMessage(input: CharSequence) {}
                override fun onCancel() {
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    ).apply {
                        addCategory(Intent.CATEGORY_DEFAULT)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                    openedSettings = true
                }
                override fun onDone() {
                    openedSettings = false
                }
            }
        )
    }

    /**
     * Tries to view the payload as a URI in a fresh task. On success, finishAffinity closes this
     * task's activities. If starting fails, the catch path treats the payload as a possible
     * identity request.
     */
    fun openPayloadUri(payload: String?) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(payload)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finishAffinity()

        } catch (e: Exception) {
            Logger.error(e)
            // Reset so scanning can resume. onActivityResult resets it again when the launched
            // screen returns without RESULT_OK.
            resultPending = false
            // A payload that no screen opens may be an identity request (a signed JWT)
            val isRequest = sessionHelper!!.readRequest(payload)
            // Example: a JWT with a bad signature gives isRequest true, so valid signature is
            // false, the other-barcode flag is false, and no snackbar is shown. A plain non-JWT
            // string gives false, true and the invalid-payload snackbar.
            startActivityWithCard(
                this,
                BarCodeScannerIdentityRequestActivity::class.java,
                Bundle(),
                cardId,
                isRequest && sessionHelper!!.isSignatureValid(payload),
                !isRequest
            )

            if (!isRequest) AppUtils.showSnackbar(resources.getString(R.string.invalid_payload), this, true)
        }
    }

    private var cardId: String = ""

    /**
     * Extras are added only when bundle is non-null. Request code 34 is the one onActivityResult
     * checks.
     */
    private fun startActivityWithCard(
        activity: Activity,
        cls: Class<*>,
        bundle: Bundle?,
        cardId: String,
        isFromValidSignature: Boolean,
        isFromOtherBarCodeWithoutJwt: Boolean
    ) {
        val intent = Intent(activity, cls)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        bundle?.apply {
            putString("SCANNER_CARD_ID", cardId)
            putBoolean("IS_FROM_VALID_SIGNATURE", isFromValidSignature)
            putBoolean("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT", isFromOtherBarCodeWithoutJwt)
            intent.putExtras(this)
        }

        activity.startActivityForResult(intent, 34)
    }

    private val CAMERA_PERMISSION_REQUEST_CODE = 9001
    private val emptyText = ""

    /**
     * resultPending is set before posting to the UI thread, so frames detected while the open is
     * pending are dropped. The payload value is captured first and then used inside the posted
     * block.
     */
    override fun onBarcodeDetected(barcode: Barcode?) {
        if (barcode != null && !webViewVisible && !resultPending) {
            AppGlobals.updateChecked= true
            resultPending = true
            val payload = barcode.value
            runOnUiThread { openPayloadUri(payload) }
        }
    }

    /**
     * RESULT_OK closes the scanner. Any other result re-enables scanning and shows the flash item
     * as off, matching the resume that restarts the preview without flash.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == 34) {
                if (resultCode == Activity.RESULT_OK) {
                    finish()
                } else {
                    resultPending = false
                    // flashMenuItem is assigned only in onPrepareOptionsMenu. If it is still null,
                    // the resulting exception is caught and logged below.
                    flashMenuItem!!.setIcon(R.drawable.ic_flash_off)
                    flashMenuItem!!.setTitle(getResources().getString(R.string.flash_off))
                }
            }
        } catch (e: Exception) {
            Logger.withTag(TAG).error(e)
        }
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(LanguageHelper.wrapContext(base, LanguageHelper.getLanguage(base)))
    }

    /**
     * Back first closes an open web view and stays on this screen. Only a second back leaves.
     */
    override fun onBackPressed() {
        if (webViewVisible) {
            hideWebView(webView)
        } else {
            AppGlobals.updateChecked= true
            AppGlobals.debugEnabled= false
            super.onBackPressed()
            finish()
        }
    }

    /**
     * Text behind the web view is hidden from accessibility, and the flash item is hidden. The
     * menu size check skips this before the menu is inflated.
     */
    fun showWebView() {
        try {
            setAccessibilityImportance(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            webViewVisible = true
            if (toolbar.menu.size() > 0)
                toolbar.menu.findItem(R.id.switch_flash).isVisible = false
            webView!!.visibility = View.VISIBLE
            updateViews()
        } catch (e: java.lang.Exception) {
            Logger.error(e)
        }
    }

    fun hideWebView(webView: WebView?) {
        try {
            setAccessibilityImportance(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
            webView!!.visibility = View.GONE
            hideKeyboard()
            webViewVisible = false
            if (toolbar.menu.size() > 0)
                toolbar.menu.findItem(R.id.switch_flash).isVisible = true
        } catch (e: java.lang.Exception) {
            Logger.error(e)
        }
    }

    /**
     * Only the two scanner texts are affected. Views that failed to bind are skipped.
     */
    fun setAccessibilityImportance(importanceForAccessibility: Int) {

        if (scanningText != null) {
            scanningText!!.setImportantForAccessibility(importanceForAccessibility)
        }

        if (identityDataText != null) {
            identityDataText!!.setImportantForAccessibility(importanceForAccessibility)
        }


    }

    /**
     * setupScanner and the web-view methods dereference toolbar, so it must be assigned here
     * before they run.
     */
    override fun init() {
        super.init()
        toolbar = findViewById(R.id.toolbar)
        AppUtils.setAccessibilityDescription(toolbar, getString(R.string.qr_code_invite_title)+getString(R.string.Heading))

        identityDataText = findViewById(R.id.text_identity_data_exchange)
        AppUtils.setAccessibilityDescription(identityDataText!!, getString(R.string.scan_the_qr_to_add_digital_card)+getString(R.string.Heading))

        scanningText = findViewById(R.id.scanning_text)
        cameraPreview = findViewById(R.id.preview)
        graphicOverlay = findViewById(R.id.graphicOverlay)
        webView = findViewById(R.id.web_view_tell_me_more)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
    }

    /**
     * Handler() binds to the calling thread's looper, so this must be called from a thread with a
     * looper, such as the UI thread. The start always runs 1000 ms later.
     */
    fun startCameraDelayed(flash: Boolean) {
        try {
            Handler().postDelayed({
                startCameraPreview(flash)
            }, 1000)
        } catch (e: Exception) {
            Logger.error(e)
        }
    }



    /**
     * A Play services problem only shows an error dialog. The start is still attempted. Nothing
     * happens when cameraSource is null.
     */
    private fun startCameraPreview(flash: Boolean) {
        if (cameraAllowed) {
            val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext)
            if (code != ConnectionResult.SUCCESS) {
                val dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, CAMERA_PERMISSION_REQUEST_CODE)!!
                dlg.show()
            }
            if (cameraSource != null) {
                try {
                    cameraPreview!!.start(cameraSource, graphicOverlay, flash)
                    cameraPreview!!.visibility = View.VISIBLE
                } catch (e: IOException) {
                    // The source is released and cleared so the next startCamera call builds a new
                    // one.
                    cameraSource!!.release()
                    cameraSource = null
                    // Prefixing with emptyText turns a null message into the text "null", so the
                    // comparison never sees a null.
                    if (emptyText + e.message == "Could not find requested camera.") {
                        Handler().postDelayed({
                            cameraPreview!!.visibility = View.GONE
                        }, 100)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_qrcode_scanner, menu)
        MenuItemCompat.setContentDescription(
            menu.findItem(R.id.switch_flash),
            getString(R.string.flash_off) + getString(R.string.button)
        )
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the camera held by the preview when the activity is destroyed.
        cameraPreview?.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.switch_flash) {
            toggleFlash(item = item)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Cached so onActivityResult can reset the flash icon and title.
        flashMenuItem = menu.findItem(R.id.switch_flash)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 8) {
            try {
                var permissionGranted = true
                // Set when a denied permission may no longer be requested
                var shouldShowPermissionRationale = false
                // Example: one denied permission whose rationale check returns false, which
                // happens when it can no longer be requested, sets the flag and stops the loop,
                // leading to the settings dialog. If the rationale check returns true, the loop
                // continues and requestCameraPermission asks again.
                for (i in permissions.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            shouldShowPermissionRationale = true
                            break
                        }
                    }
                }

                // Unlike the PermissionRequester callbacks, this path also schedules the preview,
                // because the earlier scheduled start found cameraAllowed false.
                if (permissionGranted) {
                    startCamera()
                    cameraAllowed = true
                    startCameraDelayed(false)
                } else if (shouldShowPermissionRationale) {
                    showPermissionDialog()
                } else {
                    requestCameraPermission()
                }
            } catch (e: Exception) {
                Logger.warn(e)
            }
        }
    }


    fun onClickButtons(view: View?) {
        when (view!!.id) {
            R.id.agree_button -> {
                // Taps less than 1000 ms after the last accepted tap are ignored. For example,
                // taps at 5000 and 5600 ms open the web view once.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                showWebView()
            }
        }
    }
}
