/*
 * Encodes a string into a barcode bitmap with a format-specific ZXing writer, sizing linear codes
 * by text length. encode picks the writer and size, then either renders the full matrix through
 * toBitmap or, for QR with a correction level, crops to the code and halves it through
 * toCroppedBitmap. parseFormat maps lowercase names to the five supported formats. Encoding errors
 * propagate to the caller.
 */
package app.barcode

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.aztec.AztecWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import com.google.zxing.oned.Code39Writer
import com.google.zxing.pdf417.PDF417Writer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object BarcodeRenderer {
    fun parseFormat(s: String?): BarcodeFormat = when (s) {
        "code39"  -> BarcodeFormat.CODE_39
        "code128" -> BarcodeFormat.CODE_128
        "pdf417"  -> BarcodeFormat.PDF_417
        "aztec"   -> BarcodeFormat.AZTEC
        "qrcode"  -> BarcodeFormat.QR_CODE
        else      -> BarcodeFormat.QR_CODE
    }

    @Throws(WriterException::class)
    fun encode(data: String, format: BarcodeFormat, lvl: ErrorCorrectionLevel?): Bitmap {
        // Only the five formats parseFormat can return are accepted; any other throws
        // IllegalArgumentException.
        val writer = when (format) {
            BarcodeFormat.QR_CODE  -> QRCodeWriter()
            BarcodeFormat.AZTEC    -> AztecWriter()
            BarcodeFormat.PDF_417  -> PDF417Writer()
            BarcodeFormat.CODE_128 -> Code128Writer()
            BarcodeFormat.CODE_39  -> Code39Writer()
            else                   -> throw IllegalArgumentException("Unsupported format: $format")
        }

        // Kotlin's uppercase() is locale-invariant, matching Code 39's uppercase-only character
        // set.
        val text = if (format == BarcodeFormat.CODE_39) data.uppercase() else data

        val baseW = 500
        // Linear codes widen by 25 px per character: a 10-character CODE_128 gets 500 + 250 = 750.
        val w = when (format) {
            BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_128 -> baseW + 25 * text.length
            BarcodeFormat.QR_CODE  -> 350
            else                   -> baseW
        }
        val h = when (format) {
            BarcodeFormat.QR_CODE -> w
            else                  -> 175
        }

        val hints = mutableMapOf<EncodeHintType, Any>()
        // Without a level, no hint is passed and ZXing's default applies.
        if (format == BarcodeFormat.QR_CODE && lvl != null) {
            hints[EncodeHintType.ERROR_CORRECTION] = lvl
        }

        val bm = writer.encode(text, format, w, h, hints)
        // QR with a null level takes the plain path at the full 350 by 350, margin included.
        return if (format == BarcodeFormat.QR_CODE && lvl != null) {
            bm.toCroppedBitmap(w, h)
        } else {
            bm.toBitmap()
        }
    }

    private fun BitMatrix.toBitmap(): Bitmap {
        val w = width; val h = height
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        val pixels = IntArray(w * h) { i ->
            val x = i % w; val y = i / w
            if (get(x, y)) Color.BLACK else Color.WHITE
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h)
        // the scaled copy is not used; the full-size bitmap is returned
        Bitmap.createScaledBitmap(bmp, w / 2, h / 2, true)
        return bmp
    }

    private fun BitMatrix.toCroppedBitmap(targetW: Int, targetH: Int): Bitmap {
        val rect = enclosingRectangle
        val left = rect[0]
        val top = rect[1]
        val srcW = rect[2]
        val srcH = rect[3]

        // Nearest-neighbour stretch of the enclosing rectangle onto the target: with left 16, srcW
        // 318 and targetW 350, dx 175 reads column 16 + 175 * 318 / 350 = 16 + 159 = 175; srcX
        // always stays below left + srcW.
        val pixels = IntArray(targetW * targetH) { i ->
            val dx = i % targetW
            val dy = i / targetW
            val srcX = left + (dx * srcW / targetW)
            val srcY = top + (dy * srcH / targetH)
            if (get(srcX, srcY)) Color.BLACK else Color.WHITE
        }

        val bmp = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.RGB_565)
        bmp.setPixels(pixels, 0, targetW, 0, 0, targetW, targetH)
        // The final size is half the target, e.g. 175 by 175 for QR.
        return Bitmap.createScaledBitmap(bmp, targetW / 2, targetH / 2, true)
    }

}
