/*
 * Runs a full-screen camera screen that asks for camera permission, shows a live preview, and
 * hands the captured photo back to the caller. onCreate starts a PermissionRequester whose onClose
 * runs setupViews, which builds the views, creates camUtils with camCallback and starts the
 * preview. Later onResume, onConfigurationChanged and the permission-result paths call
 * configureCamera, which re-measures the layout with calculateScreenAspect. A capture tap calls
 * camUtils.takePicture, and camCallback.onPictureTaken rotates and scales the bitmap, stores it in
 * AppState.getInstance().photo, sets RESULT_OK and finishes. The lateinit camUtils, tested with
 * isInitialized, gates every camera call made before setupViews has run.
 */
package com.camera.overlay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dorbedex.dorbedex.AppState
import io.id123.professionalid.R
import java.util.Locale
import kotlin.math.sqrt
import kotlin.system.exitProcess
import logging.Logger
import app.util.ActionCallback
import app.util.AppDialogs
import app.util.AppUtils
import app.util.ClickListener
import app.util.LanguageHelper
import app.util.LoadingDialog
import app.util.PermissionRequester
import app.util.AppState as Permissions
import model.Organization

class CameraOverlayActivity : AppCompatActivity() {

    private lateinit var parentView: LinearLayout

    private lateinit var camUtils: CameraUtils
    private lateinit var flipCamera: ImageView
    private lateinit var cameraFlash: ImageView

    private lateinit var captureHelper: LoadingDialog
    /**
     * Holds the photo between onPictureTaken and the delayed block that rotates, scales and
     * publishes it; it is reassigned at each processing step, so later steps always see the latest
     * copy.
     */
    private lateinit var capturedBitmap: Bitmap

    /**
     * Rebuilt by every setFullScreenLayout call, so it always reflects the most recent preview
     * aspect and orientation.
     */
    private lateinit var fullScreenParams: RelativeLayout.LayoutParams

    /**
     * Receives camera events from CameraUtils; only flash changes and finished pictures do any
     * work here, and the open, close and focus events are ignored.
     */
    private val camCallback: CameraUtils.CameraCallback = object : CameraUtils.CameraCallback {
        override fun onCameraOpened() {}

        override fun onCameraClosed() {}

        // Matching ignores case; any mode other than auto or on, including an unknown value, is
        // shown with the off icon and description.
        override fun onFlashModeChanged(flashMode: String) {
            if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO, true)) {
                cameraFlash.contentDescription = resources.getString(R.string.flash_mode_auto)
                cameraFlash.setImageResource(R.drawable.ic_flash_white_auto)
            } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON, true)) {
                cameraFlash.contentDescription = resources.getString(R.string.flash_mode_on)
                cameraFlash.setImageResource(R.drawable.ic_flash_white_on)
            } else {
                cameraFlash.contentDescription = resources.getString(R.string.flash_mode_off)
                cameraFlash.setImageResource(R.drawable.ic_flash_white_off)
            }
        }

        override fun onFocusChanged(focused: Boolean) {}

        // Shows a non-cancelable loading dialog, then after 1000 ms picks a rotation from the
        // display, the screen size and the device model, rotates and scales the bitmap, and
        // returns it through AppState rather than through the result Intent.
        @SuppressLint("SourceLockedOrientationActivity")
        override fun onPictureTaken(mBitmap: Bitmap) {
            capturedBitmap = mBitmap
            captureHelper = LoadingDialog.show(this@CameraOverlayActivity)!!
            captureHelper.show()
            captureHelper.setCanceledOnTouchOutside(false)
            Handler().postDelayed({
                val rotationInDegrees: Int
                // Maps the display rotation to degrees; it is only the starting value, and the
                // size and model rules below may replace or shift it.
                rotationInDegrees = when (windowManager.defaultDisplay.rotation) {
                    Surface.ROTATION_90 -> 90
                    Surface.ROTATION_180 -> 180
                    Surface.ROTATION_270 -> 270
                    else -> 0
                }
                var rotationDegree = rotationInDegrees

                // Estimates the diagonal in inches from pixels over dpi on each axis; for example
                // 1080x1920 at 420 dpi gives 2.571 and 4.571 inches, and sqrt(6.61 + 20.90) is
                // about 5.25.
                val metrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(metrics)
                val ratioWidth: Float = metrics.heightPixels / metrics.ydpi
                val ratioHeight: Float = metrics.widthPixels / metrics.xdpi
                val screenInches = sqrt((ratioHeight * ratioHeight + ratioWidth * ratioWidth).toDouble())

                AppUtils.logDebug(
                    "Devices size in Inch",
                    ("$screenInches")
                )
                // On screens of four inches or more, a landscape-shaped bitmap (wider than tall)
                // is always turned 90 degrees, whatever the display rotation was.
                if (screenInches >= 4) {
                    if (capturedBitmap.width > capturedBitmap.height)
                        rotationDegree = 90

                }

                val deviceName = AppUtils.getDeviceName()
                // On devices whose name contains "Chromebook", screens of nine inches or more keep
                // the landscape rule, while smaller ones swap width and height by scaling (a
                // 1280x720 bitmap becomes 720x1280, stretched rather than turned) and then skip
                // rotation.
                if (deviceName.contains("Chromebook")) {
                    if (screenInches >= 9) {
                        if (capturedBitmap.width > capturedBitmap.height)
                            rotationDegree = 90
                    } else {
                        capturedBitmap = Bitmap.createScaledBitmap(
                            capturedBitmap,
                            capturedBitmap.height, capturedBitmap.width, true
                        )
                        rotationDegree = 0
                    }
                }

                // Build.MODEL is matched as a lowercase substring, so any model name containing
                // "nexus 5" or "nexus 6" matches; the shift only applies when CameraUtils.cameraId
                // matches too.
                val manufacturer1 = Build.MODEL
                if (manufacturer1.lowercase(Locale.ROOT)
                        .contains("Nexus 5".lowercase(Locale.ROOT)) && CameraUtils.cameraId == 0
                ) {
                    // Adds half a turn while staying in 0..270, so 0 becomes 180, 90 becomes 270,
                    // 180 becomes 0 and 270 becomes 90.
                    rotationDegree =
                        if (rotationDegree < 180) rotationDegree + 180 else rotationDegree - 180
                }

                if (manufacturer1.lowercase(Locale.ROOT)
                        .contains("Nexus 6".lowercase(Locale.ROOT)) && CameraUtils.cameraId == 1
                ) {
                    rotationDegree =
                        if (rotationDegree < 180) rotationDegree + 180 else rotationDegree - 180
                }
                // The rotate-and-copy can throw an Error while allocating the new bitmap; that is
                // caught below and the unrotated bitmap is published instead.
                try {
                    val matrix = Matrix()
                    matrix.postRotate(rotationDegree.toFloat())
                    capturedBitmap = Bitmap.createBitmap(
                        capturedBitmap, 0, 0,
                        capturedBitmap.width,
                        capturedBitmap.height, matrix, true
                    )
                    // Scaling runs after rotation, so the logged width and height are the final
                    // dimensions the caller receives.
                    capturedBitmap = AppUtils.scaleBitmapIfLarge(capturedBitmap)
                    val mHeight = capturedBitmap.height
                    val mWidth = capturedBitmap.width

                    AppUtils.logDebug(
                        "Image Measurement", """
                                Width:- $mWidth
                                Height:- $mHeight
                                """.trimIndent()
                    )
                    try {
                        captureHelper.dismiss()
                        // The photo goes to the shared AppState instance before finish, so the
                        // caller reads it from there when the empty RESULT_OK Intent arrives.
                        AppState.getInstance()!!.photo = capturedBitmap
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    } catch (e: Exception) {
                        Logger.forest.tag("CameraOverlayActivity").error(e)
                    }
                } catch (e: Error) {
                    // Fallback after an Error: the rotation is skipped, and the bitmap, which
                    // keeps its last assigned value, is still scaled and returned with RESULT_OK.
                    Logger.forest.logError(e)
                    capturedBitmap = AppUtils.scaleBitmapIfLarge(
                        capturedBitmap
                    )
                    val mHeight = capturedBitmap.height
                    val mWidth = capturedBitmap.width
                    AppUtils.logDebug(
                        "Image Measurement finally", """
                                Width:- $mWidth
                                Height:- $mHeight
                                """.trimIndent()
                    )
                    Logger.forest
                        .tag("CameraOverlayActivity").logFormat(":-%s catch", capturedBitmap)
                    try {
                        captureHelper.dismiss()
                        AppState.getInstance()!!.photo = capturedBitmap
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    } catch (ex: Exception) {
                        Logger.forest.tag("CameraOverlayActivity").logFormat(":-%s catch_catch", capturedBitmap)
                        Logger.forest.logError(ex)
                    }
                }
            },
                1000
            )
        }
    }

    /**
     * Cycles the flash mode auto, on, off, then back to auto; a null or any other value restarts
     * at auto, and the new icon arrives through onFlashModeChanged.
     */
    private val flashClickListener = View.OnClickListener {
        val nextFlashMode = when (camUtils.flashMode) {
            Camera.Parameters.FLASH_MODE_AUTO -> Camera.Parameters.FLASH_MODE_ON
            Camera.Parameters.FLASH_MODE_ON -> Camera.Parameters.FLASH_MODE_OFF
            else -> Camera.Parameters.FLASH_MODE_AUTO
        }
        camUtils.setFlashMode(nextFlashMode)
    }

    /**
     * Switching camera releases the current one and rebinds it, then rebuilds the layout from the
     * new preview aspect; a cameraId of 1 after rebinding picks the front description, any other
     * value the rear one.
     */
    private val flipClickListener = View.OnClickListener {
        try {
            camUtils.releaseCamera()
            camUtils.bindActivity(this)
            val camSize = camUtils.previewAspect
            setFullScreenLayout(
                calculateScreenAspect(Companion.currentOrientation, camSize)
            )
            flipCamera.contentDescription = if (CameraUtils.cameraId == 1) {
                resources.getString(R.string.camera_flip_front)
            } else {
                resources.getString(R.string.camera_flip_rear)
            }
        } catch (e: Exception) {
            Logger.forest.logError(e)
        }
    }

    /**
     * Fits a preview of screenAspect.aspect against the ratio 1.3333333333333333 and, when the
     * preview is narrower, pins it to that width and pushes it down with a top margin. Example in
     * portrait on a 1080x1920 display with aspect 1.2: the input is 1600x1920, maxSize is
     * 1440x1920, so width 1440, height 1728 and topMargin 192.
     */
    private fun setFullScreenLayout(screenAspect: ScreenAspect?) {
        var topMargin = 0
        var width = screenAspect!!.width
        var height = screenAspect.height
        val maxSize = calculateScreenAspect(
            screenAspect.orientation,
            1.3333333333333333
        )
        // Only a smaller aspect triggers the crop; an equal or larger aspect keeps the input width
        // and height with no top margin.
        if (screenAspect.aspect < maxSize.aspect) {
            // crop horizontal
            width = maxSize.width
            height = (width * screenAspect.aspect).toInt()
            topMargin = maxSize.height - height
        }
        fullScreenParams = RelativeLayout.LayoutParams(width, height)
        fullScreenParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        fullScreenParams.setMargins(0, topMargin, 0, 0)
    }


    private lateinit var imgClose: ImageView

    //  Close camera view
    private fun onCloseClicked(view: View) {
        // Closing behaves exactly like the back key, including the switch back to portrait in
        // onBackPressed.
        onBackPressed()
    }


    /**
     * Runs only after the camera permission prompt closes. It creates camUtils and assigns
     * parentView, which configureCamera relies on; onPause and onResume skip the camera until then.
     */
    private fun setupViews() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        //hide the status bar
        val decorView = this@CameraOverlayActivity.window.decorView
        val uiOption = View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOption
        val actionBar = actionBar
        actionBar?.hide()

        AppUtils.disableScreenshots(this)
        setContentView(R.layout.activity_camera_overlay)
        val captureButton = findViewById<ImageView>(R.id.button_capture)
        captureButton.visibility = View.VISIBLE
        // Each tap disables the button for 1000 ms so repeated taps cannot start overlapping
        // captures; the capture itself starts at once, and its failures are only logged.
        captureButton.setOnClickListener { view ->
            view.isEnabled = false
            Handler().postDelayed(
                { view.isEnabled = true }, 1000
            )
            try {
                capturePicture()
            } catch (e: Exception) {
                Logger.forest.logError(e)
            }
        }




        flipCamera = findViewById(R.id.button_flip)
        val deviceName = AppUtils.getDeviceName()
        // The flip button is hidden on any device whose name contains "Chromebook", so camera
        // switching is only offered elsewhere.
        if (deviceName.contains("Chromebook")) {
            flipCamera.visibility = View.GONE
        } else {
            flipCamera.visibility = View.VISIBLE
        }

        flipCamera.setOnClickListener(flipClickListener)

        cameraFlash = findViewById(R.id.button_flash)
        cameraFlash.visibility = View.VISIBLE
        cameraFlash.setOnClickListener(flashClickListener)

        //full screen feature_main
        Companion.currentOrientation = resources.configuration.orientation
        // The initial frame size always uses the ratio 1.3333333333333333; the real preview aspect
        // is applied later by configureCamera and the flip listener.
        val screenSize = calculateScreenAspect(Companion.currentOrientation, 1.3333333333333333)
        setFullScreenLayout(screenSize)
        val layout = findViewById<RelativeLayout>(R.id.full_camera_content)
        layout.visibility = View.VISIBLE
        // camUtils is built only here, which is why onPause, onResume and the permission results
        // test isInitialized before touching it.
        camUtils = CameraUtils(applicationContext, camCallback, layout)


        parentView = findViewById(R.id.picture_content_parent_view_host)
        // parentView is sized to the same frame as the initial layout, so the preview area matches
        // the screen-fitted frame until configureCamera resizes it.
        val params = LinearLayout.LayoutParams(screenSize.width, screenSize.height)
        params.gravity = Gravity.CENTER
        parentView.layoutParams = params
        parentView.gravity = Gravity.CENTER
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        //close image with onclick
        imgClose = findViewById(R.id.imgClose)
        imgClose.setOnClickListener { view -> onCloseClicked(view) }

        // Preview starts last, after the camera helper, the listeners and the layout are all in
        // place.
        camUtils.startPreview()
    }


    /**
     * Re-reads the orientation, initializes the camera, sizes the layout from the real preview
     * aspect, re-applies any current flash mode, binds the activity and resizes parentView. It
     * expects setupViews to have assigned camUtils and parentView first.
     */
    private fun configureCamera() {
        try {
            Companion.currentOrientation = resources.configuration.orientation
            camUtils.initialize()
            val camSize = camUtils.previewAspect
            setFullScreenLayout(
                calculateScreenAspect(Companion.currentOrientation, camSize)
            )
            val flashMode = camUtils.flashMode
            if (null != flashMode) {
                camUtils.setFlashMode(flashMode)
            }
            camUtils.bindActivity(this)
            val maxSize = calculateScreenAspect(Companion.currentOrientation, 1.3333333333333333)
            val params = LinearLayout.LayoutParams(maxSize.width, maxSize.height)
            params.gravity = Gravity.CENTER
            parentView.layoutParams = params
        } catch (e: Exception) {
            // Any failure here is treated as fatal: the activity finishes and the whole process
            // exits with status 0, so no caller gets a result.
            Logger.forest.logError(e)
            finish()
            exitProcess(0)
        }
    }


    /**
     * Asks again for camera access under request code 8; once the prompt closes, configureCamera
     * runs, so this is only useful after setupViews has built the views.
     */
    @SuppressLint("MissingPermission")
    private fun requestCameraPermission() {
        PermissionRequester(Permissions.CAMERA_PERMISSIONS,
            8,
            this,
            false,
            getString(R.string.grant_camera_access),
            getString(R.string.here_needs_camera_scanner_permission),
            object : ClickListener {
                override fun onClose() {
                    configureCamera()
                }
            })
    }

    /**
     * Turns the display size into a frame of the given aspect, with the long side as the larger
     * one. Example: a 1080x1920 display in portrait with aspect 1.3333333333333333 gives width
     * 1440 and height 1920; the same display in landscape, reported as 1920x1080, gives width 1920
     * and height 1440.
     */
    private fun calculateScreenAspect(
        orientation: Int,
        aspect: Double
    ): ScreenAspect {
        val display = windowManager.defaultDisplay
        var screenAspect: ScreenAspect? = null
        // With no display nothing is measured, screenAspect stays null, and the !! further down
        // throws.
        if (display != null) {
            screenAspect = ScreenAspect()
            val size = Point()
            display.getSize(size)
            var curWidth = size.x
            var curHeight = size.y
            // Only ORIENTATION_LANDSCAPE takes this branch; every other value, including the
            // default 0 of currentOrientation, is laid out as portrait.
            if ((Configuration.ORIENTATION_LANDSCAPE == orientation)) {
                if (curWidth < curHeight) {
                    val temp = curHeight
                    curHeight = curWidth
                    curWidth = temp
                }
                // When the screen is at least as wide as the target aspect, the height grows to
                // curWidth / aspect; otherwise the width grows to curHeight * aspect, so one side
                // always keeps the screen's measure.
                if (aspect <= curWidth / curHeight.toDouble()) {
                    curHeight = (curWidth / aspect).toInt()
                } else {
                    curWidth = (curHeight * aspect).toInt()
                }
                screenAspect.height = curHeight
                screenAspect.width = curWidth
                screenAspect.orientation = Configuration.ORIENTATION_LANDSCAPE
            } else {
                // Here the long side is held in curWidth, and the two are swapped back when the
                // results are written, so the portrait result is always taller than it is wide.
                if (curWidth <= curHeight) {
                    val temp = curHeight
                    curHeight = curWidth
                    curWidth = temp
                }
                if (aspect >= curWidth / curHeight.toDouble()) {
                    curWidth = (curHeight * aspect).toInt()
                } else {
                    curHeight = (curWidth / aspect).toInt()
                }
                screenAspect.width = curHeight
                screenAspect.height = curWidth
                screenAspect.orientation = Configuration.ORIENTATION_PORTRAIT
            }
        }
        // The requested aspect is stored as given, not the ratio of the rounded width and height,
        // so setFullScreenLayout compares the requested values.
        screenAspect!!.aspect = aspect
        Logger.forest.tag("screen aspect ratio h").logFormat(":-%s", screenAspect.height.toString())
        Logger.forest.tag("screen aspect ratio w").logFormat(":-%s", screenAspect.width.toString())

        return screenAspect
    }

    /**
     * Only starts the capture; the result comes back later through camCallback.onPictureTaken.
     */
    private fun capturePicture() {
        camUtils.takePicture()
    }

    /**
     * Wraps the base context with the language that LanguageHelper reports, so strings such as the
     * flash and flip descriptions resolve in that locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase, LanguageHelper.getLanguage(newBase)))
    }

    /**
     * Locks the activity back to portrait after the default back handling has run.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onBackPressed() {
        super.onBackPressed()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Re-runs the camera and layout setup for the new orientation; failures lead to the
     * finish-and-exit path in configureCamera.
     */
    override fun onConfigurationChanged(newConfiguration: Configuration) {
        super.onConfigurationChanged(newConfiguration)
        configureCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to be called before any content view is set, so it comes before
        // super.onCreate and setupViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Views are only built once this prompt closes, so the screen shows no camera UI until the
        // request code 8 flow has finished.
        PermissionRequester(
            Permissions.CAMERA_PERMISSIONS,
            8,
            this,
            false,
            getString(R.string.grant_camera_access),
            getString(R.string.here_needs_camera_scanner_permission),
            object : ClickListener {
                override fun onClose() {
                    setupViews()
                }
            })
    }

    /**
     * Asks the runtime for a garbage collection after teardown; the JVM may ignore this hint.
     */
    public override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().gc()
    }

    override fun onPause() {
        super.onPause()
        try {
            // Before setupViews there is nothing to stop; a failure while stopping the preview
            // finishes the activity and exits the process.
            if (::camUtils.isInitialized) camUtils.stopPreview()
        } catch (e: Exception) {
            Logger.forest.logError(e)
            finish()
            exitProcess(0)
        }
    }

    /**
     * Handles the photo-access results (code 7) and the camera results (code 8). Each parses the
     * results the same way and then either continues, shows a settings dialog, or asks again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            7 -> {
                var denied = false
                var granted = false
                var shouldShowRationale = false
                // A permission that is refused with no rationale to show stops the loop with
                // denied set; otherwise granted holds the outcome of the last permission examined,
                // and a rationale sets it to false.
                for (permission in permissions) {
                    shouldShowRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                    if (shouldShowRationale) {
                        granted = false
                    } else {
                        if (ContextCompat.checkSelfPermission(
                                this,
                                permission
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            denied = true
                            break
                        }
                        granted = true
                    }
                }
                // With photo access settled, the flow moves on to asking for the camera.
                if (granted) {
                    requestCameraPermission()
                } else if (denied) {
                    AppDialogs(this,
                        resources.getString(R.string.grant_photo_access),
                        resources.getString(R.string.this_permission_is_required_in_order_to_select_a_photo),
                        resources.getString(R.string.give_permission),
                        resources.getString(R.string.cancel),
                        object : ActionCallback {
                            override fun onDone() {

                            }

                            override fun onMessage(message: CharSequence) {

                            }

                            // This callback opens this app's system settings page in a new task
                            // and closes the camera screen.
                            override fun onCancel() {
                                val i = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:$packageName")
                                )
                                i.addCategory(Intent.CATEGORY_DEFAULT)
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(i)
                                finish()
                            }

                            override fun onResult(
                                resultCode: Int, selectData: String, selectDataUrl: String,
                                selectObject: Organization
                            ) {

                            }
                        })
                } else {
                    // From API 33 (TIRAMISU) the media-images permission set is requested; older
                    // releases ask for the storage set, and both continue to the camera request on
                    // close.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        PermissionRequester(Permissions.READ_MEDIA_IMAGES_PERMISSIONS,
                            7,
                            this,
                            true,
                            getString(R.string.grant_photo_access),
                            resources.getString(R.string.this_permission_is_required_in_order_to_select_a_photo),
                            object : ClickListener {
                                override fun onClose() {
                                    requestCameraPermission()
                                }
                            })
                    } else {
                        PermissionRequester(Permissions.READ_STORAGE_PERMISSIONS,
                            7,
                            this,
                            true,
                            getString(R.string.grant_photo_access),
                            getString(R.string.this_permission_is_required_in_order_to_select_a_photo),
                            object : ClickListener {
                                override fun onClose() {
                                    requestCameraPermission()
                                }
                            })
                    }
                }
            }

            // The camera result path; this is the code that onCreate and requestCameraPermission
            // use.
            8 -> {
                var shouldShowRationale = false
                var granted = false
                var denied = false
                for (permission in permissions) {
                    shouldShowRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                    if (shouldShowRationale) {
                        granted = false
                    } else {
                        if (ContextCompat.checkSelfPermission(
                                this,
                                permission
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            denied = true
                            break
                        }
                        granted = true
                    }
                }
                if (granted) {
                    // If the views already exist only the camera is reconfigured; otherwise the
                    // whole screen is built for the first time.
                    if (::camUtils.isInitialized) configureCamera() else setupViews()
                } else if (denied) {
                    AppDialogs(this,
                        resources.getString(R.string.grant_camera_access),
                        resources.getString(R.string.here_needs_camera_scanner_permission),
                        resources.getString(R.string.give_permission),
                        resources.getString(R.string.cancel),
                        object : ActionCallback {
                            override fun onDone() {

                            }

                            override fun onMessage(message: CharSequence) {

                            }

                            override fun onCancel() {
                                val i = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:$packageName")
                                )
                                i.addCategory(Intent.CATEGORY_DEFAULT)
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(i)
                                finish()
                            }

                            override fun onResult(
                                resultCode: Int, selectData: String, selectDataUrl: String,
                                selectObject: Organization
                            ) {

                            }
                        })
                } else {
                    // When a rationale can still be shown, the camera request is repeated with the
                    // flag set to true, and its close handler follows the same
                    // build-or-reconfigure rule.
                    PermissionRequester(Permissions.CAMERA_PERMISSIONS,
                        8,
                        this,
                        true,
                        getString(R.string.grant_camera_access),
                        getString(R.string.here_needs_camera_scanner_permission),
                        object : ClickListener {
                            @SuppressLint("MissingPermission")
                            override fun onClose() {
                                if (::camUtils.isInitialized) configureCamera() else setupViews()
                            }
                        })
                }
            }
        }
    }

    /**
     * The first resume happens before the permission prompt closes; the isInitialized check skips
     * the camera until setupViews has run.
     */
    override fun onResume() {
        super.onResume()
        if (::camUtils.isInitialized) configureCamera()
    }

    companion object {
        /**
         * Shared by all instances through the companion object; it holds the last Configuration
         * orientation read, and its initial 0 equals Configuration.ORIENTATION_UNDEFINED.
         */
        private var currentOrientation = 0
    }
}
