package app.ui;

import android.graphics.Bitmap;

import app.image.ImageLoader;

/**
 * ImageLoadCallback implementation with empty callback methods.
 */

class EmptyImageCallback implements ImageLoader.ImageLoadCallback {

    final MediaImageAdapter adapter;

    EmptyImageCallback(MediaImageAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Used where the caller needs neither progress nor the bitmap. The load call already names the
     * target view.
     */
    @Override
    public void onStart() {
        // do nothing
    }

    @Override
    public void onComplete(Bitmap bitmap) {
        // do nothing
    }
}
