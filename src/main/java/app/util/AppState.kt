/*
 * Holds process-wide mutable flags, permission arrays and the current analytics mode in a single
 * object, so every caller reads and writes the same values. Nothing here is persisted, and every
 * field returns to its initial value when the process restarts. Fields marked @JvmField appear to
 * Java as plain static fields, with no getters or setters.
 */
package app.util

import android.Manifest

object AppState {
    var locationAsked: Boolean = false
    var ratingShown: Boolean = false
    var settingsOpened: Boolean = false
    var galleryAsked: Boolean = false
    var cameraAsked: Boolean = false
    var mediaAsked: Boolean = false
    var storageAsked: Boolean = false
    var isFromLanleRia: Boolean = false
    var primaryRegion: String = ""
    var notificationsAsked: Boolean = false
    var dialogShown: Boolean = false

    @JvmField
    var updateChecked: Boolean = false
    var fontsLoaded: Boolean = false

    @JvmField
    var refreshRequired: Boolean = false

    @JvmField
    val READ_STORAGE_PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    @JvmField
    val READ_MEDIA_IMAGES_PERMISSIONS = arrayOf(Manifest.permission.READ_MEDIA_IMAGES)

    @JvmField
    val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

    /**
     * This array has two entries, so PermissionRequester takes its two-permission branch for it;
     * the single-entry arrays above take the one-permission branch.
     */
    val LOCATION_PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    @JvmField
    var animationEnabled: Boolean = true

    @JvmField
    var debugEnabled: Boolean = true
    var permissionCheckEnabled: Boolean = true

    @JvmField
    var currentMode: AnalyticsEvent = AnalyticsEvent.NONE

    /** The name ProfileFragment uses for currentMode. */
    var pendingMode: AnalyticsEvent get() = currentMode; set(value) { currentMode = value }

    @JvmField
    var lastMode: AnalyticsEvent = AnalyticsEvent.NONE

    @JvmField
    var lastMessage: String = ""

    var currentValue: String = ""
}
