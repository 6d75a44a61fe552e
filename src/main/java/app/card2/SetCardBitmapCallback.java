/*
 * Image-load callback that does nothing on start and, once a bitmap arrives, saves it to a file
 * using the context of the CardDetailFormFragment it was built with.
 */
package app.card2;

import android.graphics.Bitmap;

import app.image.ImageLoader;
import app.util.AppUtils;

class SetCardBitmapCallback implements ImageLoader.ImageLoadCallback {
    final CardDetailFormFragment outerFragment;
    SetCardBitmapCallback( CardDetailFormFragment fragment) {
        this.outerFragment = fragment;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        AppUtils.saveImageToFile(outerFragment.context, bitmap);
    }
}
