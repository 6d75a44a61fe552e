package app.card2;

import android.graphics.Bitmap;

import app.image.ImageLoader;

/**
 * Both callbacks are left empty, so an image load through this callback has no visible effect.
 */
class NoOpBitmapCallback implements ImageLoader.ImageLoadCallback {
    final CardDetailFormFragment outerFragment;
    NoOpBitmapCallback(CardDetailFormFragment fragment) {
        this.outerFragment = fragment;
    }

    @Override
    public void onStart() {
        // No operation needed at start
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        // No operation needed when loaded
    }
}
