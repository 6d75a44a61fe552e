package com.dorbedex.dorbedex

import android.graphics.Bitmap
import android.net.Uri
import org.ralmeno.OrganizationEvent

/**
 * A singleton class to keep track of the application state.
 */
class AppState private constructor() {
    // Flags are named isX: callers read them as isX (Kotlin) and isX()/setX() (Java).

    companion object holder {
        // Backing field for the singleton instance.
        private var shared: AppState? = null

        @JvmStatic
        fun getSharedInstance(): AppState? {
            // Created on first call; the returned value is never null even though the type allows
            // it.
            if (shared == null) {
                shared = AppState()
            }
            return shared
        }

        // Other names callers use for the same instance
        @JvmStatic fun getInstance(): AppState? = getSharedInstance()
        @JvmStatic fun get(): AppState? = getSharedInstance()
        val instance: AppState? @JvmName("instance") get() = getSharedInstance()
    }

    var photo: Bitmap? = null

    var photoUri: Uri? = null
    var fileName: String? = null

    var settings = HashMap<String, String>()

    var phone: String = ""
    var screenTitle: String = ""
    var isLoaded: Boolean = false

    var isEnabled = false
    var searching = false
    var refreshing = false
    var isBusy = false
    val isPermitted: Boolean get() = isBusy // set before the app opens an SSO sign-in whose deep link comes back
    var isScanning = false
    var isUpdated = false
    var isSynced = false
    var isMetaDataLoaded = false
    var saving = false
    var muted = false

    var isOpened = false
    var isVerified = false
    var isActive = false
    var ready = false
    var isPaused = false
    var switching = false
    val isDeepLinking: Boolean get() = switching
    var isLocked = false
    var isRegionChanged = false
    var isMultipleOrganisations = false
    var isCacheCleared = false // set by SettingsFragment; nothing in the code reads it
    var isRegionLoggedOut = false // set by SettingsFragment; nothing in the code reads it
    var isRefreshNeeded = false // read by RegionSwitchMenuFragment.onResume; nothing in the code sets it
    var isVisible = false
    var isHidden = false
    var isExpired = false
    // Flags of the card form (CardDetailFormFragment); the dashboard syncs when isRefreshDashboard is set.
    var isRequestInProgress = false
    var isCardFormOpen = false
    var isFromInvitation = false
    var isWelcomeShown = false
    var isPhotoUpdate = false
    var isUserChecked = false
    var isRefreshCards = false
    var isRefreshDashboard = false
    var isRefreshWallet = false
    val opened: Boolean get() = isOpened

    var granted = false
    var isBlocked = false

    var dirty = false
    var sent = false
    var isConfirmed = false
    var canceled = false
    var updating = false
    var isDeleted = false

    var isAuthorized = false
    var pending = false
    var connected = false
    var isWaiting = false

    var isChecked = false
    var requested = false
    var isStarted = false
    var saved = false

    var isLoggedIn = false

    var initialized = false

    /**
     * Cleared by the PIN launch and resume routines.
     */
    var isShown = false
    var subtitle: String = ""


    /**
     * Set by LoginCallback before the activity's confirmation handler runs.
     */
    var code = ""
    var tracking = false
    var message = ""
    var pendingEmail = ""
    var counter: Int = 0
        /**
         * Changed only by the two methods below; with no lower bound, it can drop below zero.
         */
        private set

    var dismissed = false

    var pendingRequest: OrganizationEvent? = null


    fun decrementCounter() {
        counter--
    }

    fun incrementCounter() {
        counter++
    }
}
