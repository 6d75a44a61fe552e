/*
 * Named image filter: apply maps an input Bitmap to an output Bitmap.
 */
package filter;

import android.graphics.Bitmap;

public interface BitmapFilter {
    String getName();
    Bitmap apply(Bitmap inputImage);
}
