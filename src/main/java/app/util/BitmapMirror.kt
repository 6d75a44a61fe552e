/*
 * Returns a left-right mirrored copy of a bitmap by drawing it through an x scale of -1; on any
 * exception the input bitmap is returned unchanged.
 */
package app.util

import android.graphics.Bitmap
import android.graphics.Matrix

class BitmapMirror {
    fun mirror(bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.preScale(
            -1f, 1f)
        var mirroredBitmap = bitmap
        try {
            mirroredBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // Recycle only a distinct copy, since createBitmap may hand back the input itself.
            if (mirroredBitmap != bitmap) {
                bitmap.recycle()
            }
        } catch (e: Exception) {
            timber.log.Timber.e(e, "Error creating mirror effect on bitmap.")
        }
        return mirroredBitmap

    }
}
