/*
 * Scroller whose animation durations are scaled by an adjustable factor.
 */
package app.util;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public final class DurationScroller extends Scroller {
    /**
     * The default of 1 leaves durations unchanged.
     */
    private double scrollFactor = 1;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public final void setScrollFactor(double scrollFactor) {
        this.scrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // For example, duration 250 with factor 2.0 becomes 500 ms; the product is truncated to an
        // int.
        super.startScroll(startX, startY, dx, dy, (int)((double)duration * this.scrollFactor));
    }
}
