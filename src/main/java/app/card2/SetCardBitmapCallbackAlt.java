/*
 * Image-load callback that ignores the start signal and writes each loaded bitmap to a file
 * through AppUtils, using the owning CardDetailFormFragment's context.
 */
package app.card2;

import android.graphics.Bitmap;

import app.image.ImageLoader;
import app.util.AppUtils;

class SetCardBitmapCallbackAlt implements ImageLoader.ImageLoadCallback {
    final CardDetailFormFragment outerFragment;
    SetCardBitmapCallbackAlt(CardDetailFormFragment fragment) {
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
