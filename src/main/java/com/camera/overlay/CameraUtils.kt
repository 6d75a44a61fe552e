package com.camera.overlay

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import logging.Logger

/**
 * The capture screen's camera (android.hardware.Camera): shows its preview in a SurfaceView added
 * to the given layout and reports to the callback. After releaseCamera, the next bindActivity opens
 * the other camera (front/rear), whose id is kept in cameraId.
 */
@Suppress("DEPRECATION")
class CameraUtils(
    private val context: Context,
    private val callback: CameraCallback,
    private val layout: ViewGroup,
) : SurfaceHolder.Callback {

    interface CameraCallback {
        fun onCameraOpened()
        fun onCameraClosed()
        fun onFlashModeChanged(flashMode: String)
        fun onFocusChanged(focused: Boolean)
        fun onPictureTaken(mBitmap: android.graphics.Bitmap)
    }

    companion object {
        /** Id of the camera in use (0 is usually the rear one). */
        @JvmStatic
        var cameraId = 0
    }

    private var camera: Camera? = null
    private var surfaceView: SurfaceView? = null
    private var surfaceReady = false
    private var switchOnBind = false

    /** Preview width / height of the open camera; 4:3 when none is open. */
    val previewAspect: Double
        get() {
            val size = camera?.parameters?.previewSize ?: return 4.0 / 3.0
            return maxOf(size.width, size.height).toDouble() / minOf(size.width, size.height)
        }

    val flashMode: String?
        get() = camera?.parameters?.flashMode

    /** Opens the camera of cameraId (if none is open). */
    fun initialize() {
        if (camera != null) return
        try {
            camera = Camera.open(cameraId)
            callback.onCameraOpened()
        } catch (e: RuntimeException) {
            Logger.logException(e)
        }
    }

    /** Turns the preview to the activity's rotation; after a release, opens the other camera first. */
    fun bindActivity(activity: Activity) {
        if (switchOnBind) {
            switchOnBind = false
            val count = Camera.getNumberOfCameras()
            if (count > 1) cameraId = (cameraId + 1) % count
        }
        initialize()
        val cam = camera ?: return
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val degrees = when (activity.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val result = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
        cam.setDisplayOrientation(result)
        if (surfaceReady) startCameraPreview()
    }

    /** Puts the preview surface in the layout; the preview runs once the surface exists. */
    fun startPreview() {
        if (surfaceView == null) {
            surfaceView = SurfaceView(context).also { view ->
                view.holder.addCallback(this)
                layout.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
        initialize()
        if (surfaceReady) startCameraPreview()
    }

    fun stopPreview() {
        camera?.stopPreview()
    }

    fun releaseCamera() {
        camera?.let {
            it.stopPreview()
            it.release()
            callback.onCameraClosed()
        }
        camera = null
        switchOnBind = true
    }

    fun setFlashMode(mode: String) {
        val cam = camera ?: return
        val parameters = cam.parameters
        if (parameters.supportedFlashModes?.contains(mode) == true) {
            parameters.flashMode = mode
            cam.parameters = parameters
            callback.onFlashModeChanged(mode)
        }
    }

    fun autoFocus() {
        try {
            camera?.autoFocus { success, _ -> callback.onFocusChanged(success) }
        } catch (e: RuntimeException) {
            Logger.logException(e)
        }
    }

    /** Takes a JPEG and hands it to the callback as a bitmap. */
    fun takePicture() {
        try {
            camera?.takePicture(null, null) { data, cam ->
                BitmapFactory.decodeByteArray(data, 0, data.size)?.let { callback.onPictureTaken(it) }
                cam.startPreview()
            }
        } catch (e: RuntimeException) {
            Logger.logException(e)
        }
    }

    private fun startCameraPreview() {
        val cam = camera ?: return
        try {
            cam.setPreviewDisplay(surfaceView?.holder)
            cam.startPreview()
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startCameraPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        camera?.stopPreview()
    }
}
