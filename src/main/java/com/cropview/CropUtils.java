package com.cropview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/** Helpers for loading a picture to crop. */
public final class CropUtils {

    private static final int MAX_SIDE = 2048;

    private CropUtils() {
    }

    /** The power-of-two sample size that brings the picture's longer side to at most 2048 px. */
    public static int getSampleSize(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {
            return 1;
        }
        int side = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (side / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
