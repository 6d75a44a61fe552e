/*
 * Stand-in for the card-scanner screen, which needs the device's camera (hardware that is not here).
 * It tells the user there is no camera and closes, as the screen does when the camera can't open.
 */
package com.scanner.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class BarCodeScannerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Could not find requested camera.", Toast.LENGTH_SHORT).show();
        finish();
    }
}
