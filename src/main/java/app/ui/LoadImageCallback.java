/*
 * Starts loading a card photo into a DashboardCardAdapter row when the image-load callback begins,
 * using a URL resolved through that adapter's card repository.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import io.id123.professionalid.R;

import app.image.ImageLoader;

/**
 * ImageLoadCallback implementation that, on start, loads the card photo for
 * imageUrl into the holder's profile ImageView with a placeholder.
 */

class LoadImageCallback implements ImageLoader.ImageLoadCallback {

    final DashboardCardAdapter adapter;
    final String imageUrl;
    final DashboardCardAdapter.CardViewHolder holder;

    LoadImageCallback(DashboardCardAdapter adapter, String imageUrl,
                      DashboardCardAdapter.CardViewHolder holder) {
        this.adapter = adapter;
        this.imageUrl = imageUrl;
        this.holder = holder;
    }

    @Override
    public void onStart() {
        try {
            ImageLoader loader = ImageLoader.getInstance();
            // imageUrl is the key given to getCardPhotoUrl, not the URL that gets loaded. Any
            // exception from the lookup or the load is swallowed, and this call then leaves the
            // view unchanged.
            String photoUrl = adapter.cardRepository.getCardPhotoUrl(imageUrl);
            ImageView view = holder.profileImage;
            // The target size is the view's height and width at the moment onStart runs.
            loader.loadWithPlaceholder(photoUrl,
                    view,
                    view.getHeight(),
                    holder.profileImage.getWidth(),
                    R.drawable.place_holder_profile_icon_gray_white_background);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onComplete(Bitmap bitmap) {
        //do nothing
    }
}
