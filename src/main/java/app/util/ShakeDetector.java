/*
 * Turns accelerometer events into a shake count. A shake is a reading above 2.7 g; readings within
 * 500 ms of the last counted shake are ignored, and the count restarts after a 3-second pause.
 * Nothing is computed until a listener is set.
 */
package app.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener {
    public interface ShakeCallback {
        void onShake(int shakeCount);
    }

    private ShakeCallback listener;
    private long lastShakeTime;
    private int shakeCount;

    public void setListener(ShakeCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (this.listener != null) {
            // Dividing by standard gravity expresses each axis in g.
            float x = event.values[0] / 9.80665F;
            float y = event.values[1] / 9.80665F;
            float z = event.values[2] / 9.80665F;
            float acceleration = (float) Math.sqrt(x * x + y * y + z * z);
            if (acceleration > 2.7F) {
                long currentTime = System.currentTimeMillis();
                // Example: shakes at 0, 200, 700 and 1500 ms report counts 1, 2 and 3, because the
                // one at 200 is dropped.
                if (this.lastShakeTime + 500L > currentTime) {
                    return;
                }

                // Continuing that example, a shake at 5000 ms is more than 3000 ms after 1500, so
                // it reports 1 again.
                if (this.lastShakeTime + 3000L < currentTime) {
                    this.shakeCount = 0;
                }

                this.lastShakeTime = currentTime;
                ++this.shakeCount;
                this.listener.onShake(this.shakeCount);
            }
        }

    }
}
