package com.dorbedex.dorbedex

import android.graphics.Bitmap
import android.net.Uri
import org.ralmeno.OrganizationEvent

/**
 * A singleton class to keep track of the application state.
 */
class AppState private constructor() {

    companion object {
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
    var userId: String = ""
    var loaded: Boolean = false

    var enabled = false
    var searching = false
    var refreshing = false
    var busy = false
    var scanning = false
    var updated = false
    var synced = false
    var saving = false
    var muted = false

    var opened = false
    var verified = false
    var active = false
    var ready = false
    var paused = false
    var switching = false
    var locked = false
    var visible = false
    var hidden = false
    var expired = false

    var granted = false
    var blocked = false

    var dirty = false
    var sent = false
    var confirmed = false
    var canceled = false
    var updating = false
    var deleted = false

    var authorized = false
    var pending = false
    var connected = false
    var waiting = false

    var checked = false
    var requested = false
    var started = false
    var saved = false

    var loggedIn = false

    var initialized = false

    /**
     * Cleared by the PIN launch and resume routines.
     */
    var shown = false
    var subtitle: String = ""


    /**
     * Set by LoginCallback before the activity's confirmation handler runs.
     */
    var code = ""
    var tracking = false
    var message = ""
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
