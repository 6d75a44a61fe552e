/*
 * Encodes a string as a black-on-white barcode bitmap in one of five symbologies through ZXing's
 * MultiFormatWriter, with a size chosen per type, then cuts away the white margin.
 * parseBarcodeType supplies the BarcodeType that createBarcodeBitmap switches on. Empty input and
 * encoding errors yield null instead of throwing.
 */
package app.barcode

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import logging.Logger
import java.util.Locale

class BarcodeBitmaps {
    fun createBarcodeBitmap(
        data: String?,
        barcodeType: BarcodeType,
        correctionLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.M
    ): Bitmap? {
        // Null or empty data returns null without logging.
        if (data == null || data.isEmpty())
            return null
        try {
            val bitMatrix = when (barcodeType) {
                BarcodeType.QR -> {
                    // The error-correction hint applies only to QR; the default level is M.
                    val hints = mapOf(
                        EncodeHintType.ERROR_CORRECTION to correctionLevel
                    )
                    val sizeInPixels = 325
                    MultiFormatWriter().encode(
                        data,
                        BarcodeFormat.QR_CODE,
                        sizeInPixels, sizeInPixels, hints
                    )
                }

                BarcodeType.CODE39 -> {
                    MultiFormatWriter().encode(
                        data.uppercase(Locale.ROOT),
                        BarcodeFormat.CODE_39,
                        800, 200
                    )
                }

                BarcodeType.PDF417 -> {
                    MultiFormatWriter().encode(data, BarcodeFormat.PDF_417, 800, 200)
                }

                BarcodeType.AZTEC -> {
                    MultiFormatWriter().encode(data, BarcodeFormat.AZTEC, 800, 800)
                }

                BarcodeType.CODE128 -> {
                    MultiFormatWriter().encode(data, BarcodeFormat.CODE_128, 800, 200)
                }
            }
            val width = bitMatrix.width
            val height = bitMatrix.height
            // Row-major layout: pixel (x, y) sits at y * width + x, so (3, 2) in an 800-wide
            // matrix is index 1603.
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    pixels[offset + x] = if (bitMatrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
                }
            }

            // Pure white survives RGB_565 unchanged, so cropBitmap's equality test against
            // Color.WHITE still matches it.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return cropBitmap(bitmap)
        } catch (e: Exception) {
            Logger.error(e, "Error creating image")
            return null
        }
    }

    private fun cropBitmap(original: Bitmap): Bitmap {
        val width = original.width
        val height = original.height

        // Bounds start inverted so the first dark pixel sets all four; e.g. dark pixels spanning x
        // 20..779 and y 0..199 give a 760 by 200 crop.
        var left = width
        var right = 0
        var top = height
        var bottom = 0

        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = original.getPixel(x, y)
                if (pixel != android.graphics.Color.WHITE) { // not white
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
            }
        }

        // Holds only if at least one non-white pixel was found; otherwise a blank 1 by 1 bitmap
        // comes back.
        return if (left <= right && top <= bottom) {
            Bitmap.createBitmap(original, left, top, right - left + 1, bottom - top + 1)
        } else {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) // default empty bitmap
        }
    }

    /**
     * Parses a barcode type string to its corresponding BarcodeType.
     * @param typeString The string representation of the barcode type (e.g., "qrcode", "code39", etc.).
     * @return The corresponding BarcodeType, defaulting to QR if the string is unrecognized.
     */
    fun parseBarcodeType(typeString: String?): BarcodeType {
        // Matching is exact and case-sensitive: "CODE39" or null falls through to QR.
        return when (typeString) {
            "qrcode" -> BarcodeType.QR
            "code39" -> BarcodeType.CODE39
            "code128" -> BarcodeType.CODE128
            "pdf417" -> BarcodeType.PDF417
            "aztec" -> BarcodeType.AZTEC
            else -> BarcodeType.QR // Default to QR for unknown types
        }
    }

    companion object
}
