/*
 * Swaps a span's text to a given Typeface. When that typeface lacks bold or italic that the paint
 * already had, it fakes them with fake-bold text and skew. The same step runs for both drawing and
 * measuring, so the measured width matches the drawn text.
 */
package app.util

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class FakeStyleTypefaceSpan(family: String?, private val newType: Typeface) : TypefaceSpan(family) {
    override fun updateDrawState(ds: TextPaint) {
        applyFakeBoldAndSkew(ds, newType)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyFakeBoldAndSkew(paint, newType)
    }

    companion object {
        // Fakes the styles the old typeface had but the new one lacks
        private fun applyFakeBoldAndSkew(paint: Paint, newType: Typeface) {
            val oldStyle = paint.typeface?.style ?: Typeface.NORMAL
            val newStyle = newType.style
            // Example: an old BOLD_ITALIC and a new ITALIC leave only BOLD, so only fake bold is
            // set.
            val fakeStyle = oldStyle and newStyle.inv()

            if ((fakeStyle and Typeface.BOLD) != 0) {
                paint.isFakeBoldText = true
            }

            if ((fakeStyle and Typeface.ITALIC) != 0) {
                val skewScale = -0.25f
                paint.textSkewX = skewScale
            }

            paint.typeface = newType
        }
    }
}
