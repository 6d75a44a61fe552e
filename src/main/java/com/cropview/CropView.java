/*
 * Crops a shown picture to a set aspect. The Builder from withUri holds a Uri and an aspect that
 * only initialize copies into the view; getOutput then cuts the largest centred crop from the
 * bitmap that setImageBitmap last stored.
 */
package com.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows a picture to crop and gives the crop: the largest centred part of the picture with the
 * aspect set through withUri(..).withAspectRatio(x, y).initialize(context).
 */
public class CropView extends AppCompatImageView {

    private Uri source;
    private int aspectX = 1;
    private int aspectY = 1;
    /**
     * Full-size picture from setImageBitmap; getOutput crops this, not the scaled image on screen.
     */
    private Bitmap bitmap;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public Builder withUri(Uri uri) {
        return new Builder(uri);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    public Uri getSource() {
        return source;
    }

    /** The cropped picture, or null when no picture is shown. */
    public Bitmap getOutput() {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        // The long cast keeps width × aspectY from overflowing int; 1000×800 at 16:9 gives 562,
        // which fits.
        int cropHeight = (int) ((long) width * aspectY / aspectX);
        // When the crop comes out too tall it is bound by height instead: 1000×800 at 1:1 gives
        // 1000, so the crop becomes 800×800.
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectX / aspectY);
        }
        // Halving the leftover centres the crop: 800×800 in 1000×800 starts at (100, 0).
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    public class Builder {
        private final Uri uri;
        private int x = 1;
        private int y = 1;

        Builder(Uri uri) {
            this.uri = uri;
        }

        public Builder withAspectRatio(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public void initialize(Context context) {
            source = uri;
            aspectX = x;
            aspectY = y;
        }
    }
}
