/*
 * Stand-in for the app's barcode-scanner module (camera hardware, not in the tree and not to be had
 * on a desktop JVM): the view that shows a CameraSource's preview. There is no camera here, so
 * start fails as the real one does on a device without the requested camera.
 */
package com.scanner.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

import camera.CameraSource;

public class CameraSourcePreview extends FrameLayout {

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay, boolean flash) throws IOException {
        throw new IOException("Could not find requested camera.");
    }

    public void stop() {
    }

    public void release() {
    }
}
