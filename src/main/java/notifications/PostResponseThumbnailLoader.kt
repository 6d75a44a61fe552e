/*
 * Loads the notification's thumbnail from redirectUrl or media, then posts the view update to the
 * given looper. If logging the load failure throws as well, load falls back at once to
 * updateDescription, which opens the source as a web page, and logs the second error.
 * applyThumbnailUi always switches to the landscape thumbnail and play button, even when the
 * bitmap is null. It also stores the chosen source in mUrl.
 */
package notifications

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import kotlin.coroutines.cancellation.CancellationException
import logging.Logger
import app.util.AppUtils

class PostResponseThumbnailLoader(
    private val fragment: NotificationDetailFragment,
    private val looper: Looper
) {
    suspend fun load() {
        var bitmap: Bitmap? = null

        try {
            bitmap = when {
                !AppUtils.isNullOrEmpty(fragment.mNotification.redirectUrl) ->
                    fragment.mNotification.redirectUrl?.let { fragment.loadThumbnailAsync(it).await() }

                AppUtils.isNullOrEmpty(fragment.mNotification.media) -> {
                    fragment.mRelativeLayoutPlay.visibility = View.GONE
                    null
                }

                else ->
                    fragment.mNotification.media?.let { fragment.loadThumbnailAsync(it).await() }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            try {
                Logger.logError(t)
            } catch (error: Throwable) {
                // This fallback runs only when Logger.logError itself throws. A plain load failure
                // leaves the bitmap null and goes straight to the posted update.
                fragment.activity?.runOnUiThread {
                    updateDescription(fragment)
                }
                Logger.logError(error)
            }
        }

        // The post still happens after any failure, so the progress bar is always hidden.
        Handler(looper).post {
            applyThumbnailUi(bitmap, fragment)
        }
    }

    private fun updateDescription(fragment: NotificationDetailFragment) {
        when {
            !AppUtils.isNullOrEmpty(fragment.mNotification.redirectUrl) -> {
                val url = fragment.mNotification.redirectUrl ?: return
                fragment.loadWebPage(url)
            }

            AppUtils.isNullOrEmpty(fragment.mNotification.media) -> {
                fragment.mRelativeLayoutPlay.visibility = View.GONE
            }

            else -> {
                val media = fragment.mNotification.media ?: return
                fragment.loadWebPage(media)
            }
        }
    }

    private fun applyThumbnailUi(bitmap: Bitmap?, fragment: NotificationDetailFragment) {
        // A null bitmap leaves the view's previous image in place, yet the view is still made
        // visible.
        if (bitmap != null) {
            fragment.mImageViewThumbnailLandscape.setImageBitmap(bitmap)
        }

        fragment.mImageViewThumbnailLandscape.visibility = View.VISIBLE
        fragment.mImageViewThumbnailPortrait.visibility = View.GONE
        fragment.mImageViewPlayButton.visibility = View.VISIBLE
        fragment.mRelativeChildLayoutPlay.visibility = View.GONE
        fragment.mProgressBar.visibility = View.GONE

        when {
            !AppUtils.isNullOrEmpty(fragment.mNotification.redirectUrl) -> {
                fragment.mUrl = fragment.mNotification.redirectUrl.toString()
            }

            // When neither source is set, the method returns early and mUrl is left unchanged.
            AppUtils.isNullOrEmpty(fragment.mNotification.media) -> return

            else -> {
                fragment.mUrl = fragment.mNotification.media.toString()
            }
        }
    }
}
