/*
 * Stand-in for the app's barcode-scanner module (camera and detector hardware, not in the tree):
 * the callback a screen implements to hear of a decoded barcode.
 */
package listeners;

import scanning.Barcode;

public interface BarcodeListener {

    void onBarcodeDetected(Barcode barcode);
}
