/*
 * Lets the user crop the image named by the launching intent's data URI to a 3:4 frame, then hands
 * the result back through shared app state. onCreate reads the URI, and a background coroutine
 * decodes a down-sampled ARGB_8888 bitmap and passes it to the crop view on the main thread.
 * Picking the done menu item runs the crop on an IO coroutine: the output is copied, written to
 * the app's files directory, and its bounds are read back from disk. Only a width/height ratio
 * from 0.7 to 0.8 stores the URI and path in AppState and finishes with RESULT_OK; any other
 * outcome shows a snackbar or a dialog and keeps the screen open.
 */
package com.dorbedex.dorbedex

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import app.dashboard.CropMode
import logging.Logger
import model.Organization
import app.util.ActionCallback
import app.util.AppDialogs
import app.util.AppUtils
import app.util.LanguageHelper
import com.cropview.CropUtils
import com.cropview.CropView
import io.id123.professionalid.R
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CropperActivity() : AppCompatActivity(), View.OnClickListener
{
    //****** Variables ******/
    private lateinit var toolbar: Toolbar
    private lateinit var imageCropView: CropView
    // Path of the last saved crop, assigned only in completeCropImage; an empty string marks a
    // failed save.
    private lateinit var mImagePath: String

    private var previewBitmap: Bitmap? = null

    private var imageUri: Uri? = null

    private var cropMode = CropMode.DEFAULT


    private fun bitmapHasAlpha(bitmap : Bitmap) : Boolean {
        return bitmap.hasAlpha()
    }



    // Wraps the base context in the stored language, so every resource this activity resolves uses
    // that locale.
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(LanguageHelper.setLocale(base, LanguageHelper.getLanguage(base)))
    }



    // The dialog's callback methods are all empty, so dismissing it leaves the user on the crop
    // screen to adjust and try again.
    private fun showPhotoDimensionError(widthPix: Int, heightPix: Int) {
        val inch = resources.getString(R.string.photo_dimension);
        AppDialogs(this, getString(R.string.Uh_oh), getString(R.string.photo_dimension_error),
            getString(android.R.string.ok), object : ActionCallback {
                override fun onMessage(input: CharSequence) {

                }

                override fun onDone() {

                }

                override fun onCancel() {

                }

                override fun onResult(
                    id: Int,
                    selectData: String,
                    selectDataUrl: String,
                    organization: Organization
                ) {

                }

            })
    }

    // Bounds are inclusive. For example, 750x1000 gives 0.75 and 800x1000 gives 0.8, and both
    // pass, while a square 1000x1000 gives 1.0 and fails; callers check for positive sizes first,
    // so height is never zero here.
    private fun isAspectRatioValid(width: Int, height: Int): Boolean {
        val aspectRatio: Double = width.toDouble() / height.toDouble()
        return aspectRatio >= 0.7 && aspectRatio <= 0.8
    }

    private fun handleNavigationClick(view: View?) {
        onBackPressed()
    }



    // A missing data URI leaves imageUri null, so loadAndCropImage does nothing and the crop view
    // stays empty.
    private fun loadImageUriFromIntent() {
        val intent = intent
        val uri: Uri? = intent.data
        imageUri = uri
    }

    private fun releaseBitmap() {
        previewBitmap?.recycle()
        previewBitmap = null

        System.gc()
    }

    // Pixel work and file writes run on IO; every snackbar, dialog, result and finish call
    // switches to Main, because views may only be touched there.
    private fun completeCropImage() {
        CoroutineScope(Dispatchers.IO).launch {
            val outputBitmap: Bitmap? = imageCropView.output

            if (outputBitmap == null) {
                withContext(Dispatchers.Main) {
                    AppUtils.showSnackbar(getString(R.string.fail_to_crop), this@CropperActivity, true)
                }
                return@launch
            }

            // The crop output is copied to a mutable ARGB_8888 bitmap before compression; the save
            // returns an empty string on any exception, which is checked next.
            mImagePath = saveBitmapToCache(makeArgbCopy(outputBitmap))

            if (mImagePath.isEmpty()) {
                withContext(Dispatchers.Main) {
                    AppUtils.showSnackbar(getString(R.string.fail_to_crop), this@CropperActivity, true)
                }
                return@launch
            }

            val uri = Uri.fromFile(File(mImagePath))

            // readImageSize returns (height, width)
            val (heightPix, widthPix) = readImageSize(uri)

            withContext(Dispatchers.Main) {
                // Sizes of -1 from a failed bounds decode fall through to the dimension dialog.
                if (widthPix > 0 && heightPix > 0 && isAspectRatioValid(widthPix, heightPix)) {
                    // The caller gets the URI and path through this shared state, since the result
                    // Intent carries no data.
                    AppState.holder.getInstance()?.photoUri = uri
                    AppState.holder.getInstance()?.fileName = mImagePath
                    setResult(RESULT_OK, Intent())
                    finish()
                } else {
                    showPhotoDimensionError(widthPix, heightPix)
                }
            }
        }
    }

    private fun makeArgbCopy(bitmap: Bitmap): Bitmap {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true)
    }

    // With inJustDecodeBounds only the header is read, so no pixel memory is allocated and the
    // sizes come back in the options, -1 if decoding fails.
    private fun readImageSize(uri: Uri): Pair<Int, Int> {
        val bmpFactoryOptions: BitmapFactory.Options = BitmapFactory.Options()
        bmpFactoryOptions.inJustDecodeBounds = true

        BitmapFactory.decodeFile(uri.path, bmpFactoryOptions)

        return Pair(bmpFactoryOptions.outHeight, bmpFactoryOptions.outWidth)
    }

    // The sample size from CropUtils shrinks large images while decoding; a null stream or
    // undecodable data yields a null bitmap and a failure snackbar.
    private suspend fun startCropImage(uri: Uri) {
        val bitmap = withContext(Dispatchers.IO) {
            val options = BitmapFactory.Options().apply {
                inSampleSize = CropUtils.getSampleSize(this@CropperActivity, uri)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
        }
        withContext(Dispatchers.Main) {
            if (bitmap != null) {
                // The crop view is given its URI, its 3:4 ratio and its context before it receives
                // the bitmap.
                imageCropView.withUri(uri)
                    .withAspectRatio(3, 4)
                    .initialize(this@CropperActivity)
                imageCropView.setImageBitmap(bitmap)
            } else {
                AppUtils.showSnackbar(getString(R.string.fail_to_crop), this@CropperActivity, true)
            }
        }
    }

    private fun loadAndCropImage() {
        CoroutineScope(Dispatchers.IO).launch {
            imageUri?.let { uri ->
                startCropImage(uri)
            }
        }
    }
    private fun setupToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowCustomEnabled(true)

            setHomeAsUpIndicator(R.drawable.ic_close_always_in_black_color)
            setCustomView(null)
        }
    }


    // The file name is fixed, so each save overwrites the earlier crop of the same format. PNG is
    // used when the bitmap reports alpha and JPEG at quality 100 otherwise, and the absolute path
    // is returned, or an empty string if anything throws.
    private fun saveBitmapToCache(outputBitmap: Bitmap): String {
        try {
            // Determine the filename based on whether the bitmap has an alpha channel.
            val hasAlpha = bitmapHasAlpha(outputBitmap)
            val savedFileName = if (hasAlpha) "Image.png" else "Image.jpg"

            val filePath = filesDir.absolutePath + "/" + savedFileName

            FileOutputStream(File(filePath)).use { out ->
                outputBitmap.compress(
                    if (hasAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                    100,
                    out
                )
            }
            return filePath
        } catch (e: Exception) {
            Logger.error(e, "Error saving the image")
            return ""
        }
    }



    // Both lateinit views are looked up before setupToolbar and loadAndCropImage, which use them;
    // screenshots are blocked before any content is shown.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.disableScreenshots(this@CropperActivity)
        setContentView(R.layout.activity_cropper)

        toolbar = findViewById(R.id.toolbar)
        imageCropView = findViewById(R.id.crop_image)

        setupToolbar(toolbar)

        loadImageUriFromIntent()

        loadAndCropImage()

        toolbar.setNavigationOnClickListener(::handleNavigationClick)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_cropper, menu)

        val item = menu?.findItem(R.id.cropper_menu_item)
        // The tooltip joins the done and button strings; the non-null assertion expects the
        // inflated menu to contain this item.
        MenuItemCompat.setTooltipText(item!!, getString(R.string.done) + getString(R.string.button))

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The crop completes asynchronously, so the menu click returns at once.
        if (item.itemId === R.id.cropper_menu_item) {
            // crop the image
            completeCropImage()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Frees the preview bitmap's pixel memory when the activity is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        releaseBitmap()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            else -> {
            }
        }
    }




}
