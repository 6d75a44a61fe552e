package app.login.region

import android.view.View
import android.view.accessibility.AccessibilityEvent

import androidx.core.view.AccessibilityDelegateCompat

// Keeps the host from being reported as clickable to accessibility services
internal class NonClickableAccessibilityDelegate : AccessibilityDelegateCompat() {
    /**
     * Each time this runs, both click flags are reset, overriding values set elsewhere.
     */
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        host.isClickable = false
        host.isLongClickable = false
        super.onPopulateAccessibilityEvent(host, event)
    }
}
