/*
 * Sets a DialogFragment's window to a percentage of the system screen width, with wrap-content
 * height, and does nothing before the dialog and its window exist.
 */
package app.util

import android.content.res.Resources
import android.graphics.Rect
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

// Extension to set dialog width from 0..100 (percent)
fun DialogFragment.setDialogWidthPercent(percent: Int) {
    val metrics = Resources.getSystem().displayMetrics
    val screenWidth = Rect(0, 0, metrics.widthPixels, metrics.heightPixels).width()
    // Example: a 1080 px screen at 80 gives 864 px.
    val width = (screenWidth * (percent / 100f))
    dialog?.window?.setLayout(width.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
}
