/*
 * Removes the fragment's play layout from view so it takes no layout space.
 */
package notifications

import android.view.View

internal fun hidePlayLayout(fragment: NotificationDetailFragment) {
    fragment.mRelativeLayoutPlay.visibility = View.GONE
}
