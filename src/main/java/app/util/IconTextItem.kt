/*
 * Pairs a text label and icon, exposed as Java fields, with a private index.
 */
package app.util

import android.graphics.drawable.Drawable

class IconTextItem(@JvmField var text: String, @JvmField var icon: Drawable, private var index: Int)
