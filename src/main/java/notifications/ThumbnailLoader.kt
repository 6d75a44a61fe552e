/*
 * Shows a fetched thumbnail in the fragment's landscape image view, or a short error toast when
 * the bitmap is null. It then switches the screen to the landscape media layout with the URL
 * shown.
 */
package notifications

import android.graphics.Bitmap
import android.view.View
import android.widget.Toast
import io.id123.professionalid.R

internal fun loadThumbnail(
    fragment: NotificationDetailFragment,
    bitmap: Bitmap?,
) {
    if (bitmap != null) {
        fragment.mImageViewThumbnailLandscape.setImageBitmap(bitmap)
    } else {
        Toast.makeText(
            fragment.context,
            fragment.getString(R.string.oops_something_went_wrong),
            Toast.LENGTH_SHORT,
        ).show()
    }

    // These visibility changes run whether or not the bitmap loaded, so a null bitmap still hides
    // the spinner and shows the URL.
    fragment.mImageViewThumbnailPortrait.visibility = View.GONE
    fragment.mImageViewPlayButton.visibility = View.VISIBLE
    fragment.mImageViewThumbnailLandscape.visibility = View.VISIBLE
    fragment.mProgressBar.visibility = View.GONE
    fragment.clMediaDetails.visibility = View.VISIBLE
    fragment.tvMediaTitle.visibility = View.GONE
    fragment.tvDomain.visibility = View.GONE
    fragment.tvMediaUrl.visibility = View.VISIBLE
    fragment.tvMediaUrl.text = fragment.mUrl
}
