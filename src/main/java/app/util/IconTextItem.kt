package app.util

import android.graphics.drawable.Drawable

/**
 * Only text and icon can be read from outside. index is fixed at construction.
 */
class IconTextItem(var text: String, var icon: Drawable, private var index: Int)
