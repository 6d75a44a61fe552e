/*
 * Accessibility delegate that, each time an accessibility event is initialised for its host, marks
 * the host view itself neither clickable nor long-clickable.
 */
package app.card2

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat

class FeedbackClickableOffDelegate: AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityEvent(
        host: View,
        event: AccessibilityEvent
    ) {
        //not clickable
        host.isClickable = false
        host.isLongClickable = false
        //don't call super, fully override behavior
    }
}
