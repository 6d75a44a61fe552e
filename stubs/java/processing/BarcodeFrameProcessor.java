/*
 * Stand-in for the app's barcode-scanner module (camera and detector hardware, not in the tree):
 * the frame processor that decodes camera frames and tells its listener. Without a camera no frame
 * ever arrives, so this stand-in only holds the listener.
 */
package processing;

import listeners.BarcodeListener;

public class BarcodeFrameProcessor {

    private final BarcodeListener listener;

    public BarcodeFrameProcessor(BarcodeListener listener) {
        this.listener = listener;
    }
}
