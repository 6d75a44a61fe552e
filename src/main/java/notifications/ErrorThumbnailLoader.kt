/*
 * Loads a thumbnail for the fragment's notification and then updates the detail views on the given
 * looper. load() picks a source and awaits the fragment's async thumbnail loader, then posts
 * applyThumbnailUi with the result. When the bitmap is null, applyThumbnailUi hands off to
 * updateDescription, which opens the same source as a web page instead. All three steps test
 * redirectUrl and then media in the same order, so they always agree on which source is in use.
 */
package notifications

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import kotlin.coroutines.cancellation.CancellationException
import logging.Logger
import app.util.AppUtils

class ErrorThumbnailLoader(
    private val fragment: NotificationDetailFragment,
    private val looper: Looper
) {
    /**
     * The redirect URL takes priority over media. Any failure while loading, other than
     * cancellation, is only logged, and the UI is still updated with a null bitmap.
     */
    suspend fun load() {
        var bitmap: Bitmap? = null
        try {
            // The bitmap stays null when neither source is set, and also when the loader fails,
            // because the catch never assigns it.
            bitmap = when {
                !AppUtils.isNullOrEmpty(fragment.mNotification.redirectUrl) ->
                    fragment.mNotification.redirectUrl?.let { fragment.loadThumbnailAsync(it).await() }

                // With both sources empty, the play layout is hidden right away on the coroutine's
                // current thread, and no load is started.
                AppUtils.isNullOrEmpty(fragment.mNotification.media) -> {
                    fragment.mRelativeLayoutPlay.visibility = View.GONE
                    null
                }

                else ->
                    fragment.mNotification.media?.let { fragment.loadThumbnailAsync(it).await() }
            }
        } catch (t: Throwable) {
            // Rethrowing cancellation stops a cancelled coroutine here, so it never posts a UI
            // update.
            if (t is CancellationException) throw t
            Logger.logError(t)
        }

        // The captured bitmap is applied on the looper's thread, whichever thread load resumed on.
        Handler(looper).post {
            applyThumbnailUi(bitmap, fragment)
        }
    }

    /**
     * On success it shows the landscape thumbnail; on null it falls back to a web page. Either way
     * it hides progress and records the chosen source in mUrl.
     */
    private fun applyThumbnailUi(bitmap: Bitmap?, fragment: NotificationDetailFragment) {
        when {
            bitmap != null -> {
                fragment.mImageViewThumbnailLandscape.visibility = View.VISIBLE
                fragment.mImageViewThumbnailPortrait.visibility = View.GONE
                fragment.mImageViewThumbnailLandscape.setImageBitmap(bitmap)
                fragment.mImageViewPlayButton.visibility = View.VISIBLE
                fragment.mImageViewThumbnailLandscape.visibility = View.VISIBLE
                fragment.mProgressBar.visibility = View.GONE
            }

            else -> {
                // If the fragment has no activity, the web-page fallback is skipped without
                // notice.
                fragment.activity?.runOnUiThread {
                    updateDescription(fragment)
                }
            }
        }

        // These two lines run for both outcomes.
        fragment.mRelativeChildLayoutPlay.visibility = View.GONE
        fragment.mProgressBar.visibility = View.GONE

        // When neither source is set, mUrl keeps whatever value it held before.
        when {
            !AppUtils.isNullOrEmpty(fragment.mNotification.redirectUrl) -> {
                fragment.mUrl = fragment.mNotification.redirectUrl.toString()
            }

            AppUtils.isNullOrEmpty(fragment.mNotification.media) -> {
                fragment.mRelativeLayoutPlay.visibility = View.GONE
            }

            else -> {
                fragment.mUrl = fragment.mNotification.media.toString()
            }
        }
    }

    private fun updateDescription(fragment: NotificationDetailFragment) {
        when {
            !AppUtils.isNullOrEmpty(fragment.mNotification.redirectUrl) -> {
                // This return only covers the nullable type and leaves the method without loading
                // anything.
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
}
