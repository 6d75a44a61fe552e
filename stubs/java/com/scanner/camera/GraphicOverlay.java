/*
 * Stand-in for the app's barcode-scanner module (camera hardware, not in the tree): the view drawn
 * over the camera preview. A plain view; nothing is drawn.
 */
package com.scanner.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GraphicOverlay<T> extends View {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
