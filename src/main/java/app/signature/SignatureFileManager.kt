/*
 * Keeps signature images as PNG files in the app's private files directory and opens fragments in
 * the activity's container. saveSignature names a file SIGNATURE_<id>.png from the card ID, or
 * from the template ID when the card ID is empty. The capture methods draw a view into a new
 * bitmap and pass it to saveSignature. Lookups and per-ID deletes check both the card-ID and
 * template-ID paths, while the bulk checks match any file whose name starts with SIGNATURE. No
 * state is held between calls.
 */
package app.signature

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.digitalsignature.SignatureCanvas
import io.id123.professionalid.R
import java.io.File
import java.io.FileOutputStream
import logging.Logger

class SignatureFileManager {
    /**
     * The card ID wins when it is non-empty: cardId "c1" gives SIGNATURE_c1.png whatever the
     * template, while cardId "" with templateId "t7" gives SIGNATURE_t7.png.
     */
    private fun getSignatureFile(context: Context, cardId: String, templateId: String): File {

        val fileName = if (cardId.isNotEmpty()) {
            "SIGNATURE_${cardId}.png"
        } else {
            "SIGNATURE_${templateId}.png"
        }
        return File(context.filesDir, fileName)
    }
    /**
     * context must be a FragmentActivity whose layout has R.id.FragmentContainer. The fragment
     * replaces the container's content, and the transaction is kept on the back stack under
     * fragmentName, so Back returns to the previous fragment.
     */
    fun showFragment(context: Context,fragment: Fragment, fragmentName: String) {
        val fg= (context as FragmentActivity)
        val ft1: FragmentTransaction = fg.supportFragmentManager.beginTransaction()
        ft1.addToBackStack(fragmentName)
        ft1.replace(R.id.FragmentContainer, fragment)
        ft1.commit()

    }

    /**
     * Arguments are attached before the commit; the fragment reads the IDs back under the CARD_ID
     * and TEMPLATE_ID keys.
     */
    fun showFragmentWithArgs(context: Context, fragment: Fragment, fragmentName: String, cardId: String, templateId: String) {

        val fg = context as FragmentActivity
        val ft1: FragmentTransaction = fg.supportFragmentManager.beginTransaction()

        // Create a Bundle to hold the arguments
        val bundle = Bundle()

        // Add cardId and templateId to the Bundle
        bundle.putString("CARD_ID", cardId)
        bundle.putString("TEMPLATE_ID", templateId)

        // Set the Bundle to the fragment
        fragment.arguments = bundle

        // Add the fragment transaction to back stack and commit
        ft1.addToBackStack(fragmentName)
        ft1.replace(R.id.FragmentContainer, fragment)
        ft1.commit()
    }

    /**
     * Returns null when the file is missing, and BitmapFactory also returns null for a file it
     * cannot decode.
     */
    fun decodeBitmap(imageFile: File): Bitmap? {
        return if (imageFile.exists()) {
            BitmapFactory.decodeFile(imageFile.absolutePath)
        } else {
            null
        }
    }

    /**
     * The view must already be laid out, because the bitmap takes its current width and height and
     * Bitmap.createBitmap throws for a zero dimension. The view then draws itself into the bitmap,
     * which is saved under the card or template ID.
     */
    fun captureSignatureView(mLnrBgSign: TextView, context: Context, cardId: String, templateId: String) {

        val bmOriginal = Bitmap.createBitmap(mLnrBgSign.width, mLnrBgSign.height, Bitmap.Config.ARGB_8888)

        val scalex: Float = mLnrBgSign.width.toFloat() / bmOriginal.width
        val scaley: Float = mLnrBgSign.height.toFloat() / bmOriginal.height

        val px = mLnrBgSign.width / 2.0f
        val py = mLnrBgSign.height / 2.0f
        val matrix = Matrix()
        matrix.setScale(scalex, scaley, px, py)

        val canvas = Canvas(bmOriginal)
        canvas.setMatrix(matrix)

        canvas.drawColor(Color.TRANSPARENT)
        val p = Paint(Paint.FILTER_BITMAP_FLAG)
        //anti-aliasing
        p.setAntiAlias(true)

        // Dithering
        p.setDither(true)

        // Filter bitmap for rendering the image
        p.setFilterBitmap(true)

        canvas.drawBitmap(bmOriginal, px - bmOriginal.width / 2, py - bmOriginal.height / 2, p)

        mLnrBgSign.layout(
            mLnrBgSign.left,
            mLnrBgSign.top,
            mLnrBgSign.right,
            mLnrBgSign.bottom
        )
        // Areas the view leaves unpainted stay transparent, because a new ARGB_8888 bitmap starts
        // fully transparent.
        mLnrBgSign.draw(canvas)

        // Save the result for display or further use
        getSignatureFile(context, cardId, templateId)
        saveSignature(context, cardId, bmOriginal, templateId)
    }

    /**
     * Matches every file name starting with SIGNATURE, not just the .png names built here; a
     * failed delete is logged and the remaining files are still tried.
     */
    fun deleteAllSignatures(context: Context) {

        val filesToDelete = context.filesDir.listFiles { _, name ->
            name.startsWith("SIGNATURE")

        }

        // Check if there are any signature files to delete
        val deleted=filesToDelete?.let { files ->
            files.forEach { file ->
                if (file.delete()) {
                    Logger.tag("SIGNATURE").log("Signature deleted: ${file.name}")
                } else {
                    Logger.tag("SIGNATURE").debug("Failed to delete signature: ${file.name}")
                }
            }
        }

        // deleted is Unit whenever listFiles returned an array, even an empty one, so this message
        // appears only when listFiles returned null.
        if(deleted==null){
            Logger.tag("SIGNATURE").log("No signatures found to delete.")
        }
    }

    /**
     * Both possible files are checked, not just the one saveSignature picks. With cardId "c1" and
     * templateId "t7", SIGNATURE_c1.png and SIGNATURE_t7.png are each removed if present, and the
     * final message is logged only when neither existed.
     */
    fun deleteSignatures(context: Context, cardId: String, templateId: String) {
        val signatureFiles = listOf(
            File(context.filesDir, "SIGNATURE_${cardId}.png"),
            File(context.filesDir, "SIGNATURE_${templateId}.png")
        )

        var deleted = false

        // Check and delete for cardId
        if (signatureFiles[0].exists()) {
            signatureFiles[0].delete()
            Logger.tag("SIGNATURE").log("Signature deleted for cardId: $cardId")
            deleted = true
        } else {
            Logger.tag("SIGNATURE").log("No signature found to delete for cardId: $cardId")
        }

        // Check and delete for templateId
        if (signatureFiles[1].exists()) {
            signatureFiles[1].delete()
            Logger.tag("SIGNATURE").log("Signature deleted for templateId: $templateId")
            deleted = true
        } else {
            Logger.tag("SIGNATURE").log("No signature found to delete for templateId: $templateId")
        }

        if (!deleted) {
            Logger.tag("SIGNATURE").log("No signatures found to delete for cardId: $cardId or templateId: $templateId")
        }
    }

    /**
     * A zero width or height, as before layout, returns null without saving. Otherwise the
     * returned bitmap is the one passed to saveSignature, even if writing it failed, since that
     * failure is only logged.
     */
    fun captureSignatureCanvas(
        mContext: Context,
        mSignatureCanvas: SignatureCanvas,
        cardId: String,
        templateId: String
    ): Bitmap? {
        val width = mSignatureCanvas.width
        val height = mSignatureCanvas.height
        return if (width > 0 && height > 0) {
            val signatureBitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(signatureBitmap)
            mSignatureCanvas.draw(canvas)
            saveSignature(mContext, cardId, signatureBitmap, templateId)
            signatureBitmap
        } else {
            Logger.debug("SignatureError", "SignatureCanvas width or height is invalid")
            null // Return null if dimensions are invalid
        }
    }

    /**
     * The card-ID file is checked first, so it is the one returned when both files exist.
     */
    fun getExistingSignatureFile(context: Context, cardId: String, templateId: String): File? {
        val signatureFiles = listOf(
            File(context.filesDir, "SIGNATURE_${cardId}.png"),  // The file associated with the card ID
            File(context.filesDir, "SIGNATURE_${templateId}.png")  // The file associated with the template ID
        )

        // Check if any of the files exist, and return the one that exists
        return signatureFiles.firstOrNull { it.exists() }
    }

    /**
     * True when any file starting with SIGNATURE exists; a directory that cannot be listed counts
     * as having none.
     */
    fun hasSignatures(context: Context): Boolean {
        // List the signature files in the filesDir directory
        val existingSignatures = context.filesDir.listFiles { _, name ->
            name.startsWith("SIGNATURE")
        }
        // Return true if there are signature files
        return !existingSignatures.isNullOrEmpty()
    }
    /**
     * Checks the same two paths as getExistingSignatureFile, so it is true exactly when that
     * method returns a file.
     */
    fun hasSignatureFor(context: Context, cardId: String, templateId: String): Boolean {

        Logger.tag("SIGNATURE_SAVE").log("isSignatureAvailable - CardID: $cardId, TemplateID: $templateId")

        val signatureFiles = listOf(
            File(context.filesDir, "SIGNATURE_${cardId}.png"),
            File(context.filesDir, "SIGNATURE_${templateId}.png")
        )

        // Return true if any of the files exist
        return signatureFiles.any { it.exists() }
    }

    fun hasSignature(context: Context, cardId: String, templateId: String) = hasSignatureFor(context, cardId, templateId)
    fun getSignaturePath(context: Context, cardId: String, templateId: String) = getExistingSignatureFile(context, cardId, templateId)
    fun loadBitmap(imageFile: File) = decodeBitmap(imageFile)

    /**
     * FileOutputStream truncates any earlier file for the same ID. PNG is lossless, so the quality
     * argument 100 has no effect, and use closes the stream even when compress throws. Failures
     * are logged, not rethrown, so callers cannot tell that a save failed.
     */
    fun saveSignature(
        context: Context,
        cardId: String,
        bitmap: Bitmap,
        templateId: String
    ) {
        val file = getSignatureFile(context, cardId, templateId)
        try {
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            }
        } catch (e: Exception) {
            Logger.tag("SIGNATURE").error(e, "Failed to save signature")
        }
    }

}
