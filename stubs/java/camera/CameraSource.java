/*
 * Stand-in for the app's barcode-scanner module (camera hardware, not in the tree and not to be had
 * on a desktop JVM): the camera source that feeds frames to a processor. Only the members the app
 * calls; it opens no camera.
 */
package camera;

import android.content.Context;

import com.scanner.camera.GraphicOverlay;

import processing.BarcodeFrameProcessor;

public class CameraSource {

    private int facing;
    private BarcodeFrameProcessor processor;

    public CameraSource(Context context, GraphicOverlay<?> overlay) {
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setProcessor(BarcodeFrameProcessor processor) {
        this.processor = processor;
    }

    public void release() {
        processor = null;
    }
}
