/*
 * Binds an already loaded bitmap to the fragment's landscape thumbnail and shows only the URL line
 * of the media details panel. A null bitmap produces a short error toast, but the same visibility
 * changes still run. bind has no suspension point and changes views directly, so it needs to run
 * on the main thread.
 */
package notifications

import android.graphics.Bitmap
import android.view.View
import android.widget.Toast
import io.id123.professionalid.R

class ThumbnailBindTask(
    private val bitmap: Bitmap?,
    private val fragment: NotificationDetailFragment
) {
    suspend fun bind() {
        if (bitmap != null) {
            fragment.mImageViewThumbnailLandscape.setImageBitmap(bitmap)
        } else {
            Toast.makeText(
                fragment.context,
                fragment.getString(R.string.oops_something_went_wrong),
                Toast.LENGTH_SHORT
            ).show()
        }

        fragment.mImageViewThumbnailPortrait.visibility = View.GONE
        fragment.mImageViewPlayButton.visibility = View.VISIBLE
        fragment.mImageViewThumbnailLandscape.visibility = View.VISIBLE
        fragment.mProgressBar.visibility = View.GONE
        fragment.clMediaDetails.visibility = View.VISIBLE
        fragment.tvMediaTitle.visibility = View.GONE
        fragment.tvDomain.visibility = View.GONE
        fragment.tvMediaUrl.visibility = View.VISIBLE
        // This shows whatever mUrl currently holds, so a loader has to set it before bind is
        // called.
        fragment.tvMediaUrl.text = fragment.mUrl
    }
}
