/*
 * Tracks the device's rotation in 90-degree steps from accelerometer readings and tells registered
 * callbacks when it changes. One lazily created instance holds weak references to the callbacks.
 * The sensor is registered when the first callback is added and unregistered once none remain,
 * whether they were removed or garbage-collected. Callbacks are told only when the computed angle
 * changes, not on every sensor event.
 */
package app.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dorbedex.dorbedex.Id123Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class OrientationMonitor {
    public interface OrientationCallback {
        void onOrientationChanged(int orientation);
    }

    /**
     * Holds the simple class name, "OrientationMonitor".
     */
    public final String tag = this.getClass().getSimpleName();
    private static OrientationMonitor instance = null;

    /**
     * Weak references mean this list does not keep a callback reachable; cleared entries are
     * removed during notification.
     */
    private ArrayList<WeakReference<OrientationCallback>> listeners = new ArrayList(3);
    /**
     * The last computed angle in degrees (0, 90, 180 or 270), starting at 0.
     */
    private int orientation = 0;
    private SensorEventListener sensorListener;
    private SensorManager sensorManager;
    /**
     * Creates the instance on first use; the constructor needs the application context to be
     * available already.
     */
    public static OrientationMonitor getInstance() {
        if (instance == null) {
            instance = new OrientationMonitor();
        }
        return instance;
    }

    /**
     * Compares by identity rather than equals, so only the very same callback object matches.
     */
    private WeakReference<OrientationCallback> findReference(OrientationCallback listener) {
        for(int i = 0; i < listeners.size(); ++i) {
            WeakReference<OrientationCallback> ref = listeners.get(i);
            if (ref.get() == listener) {
                return ref;
            }
        }
        return null;
    }

    private OrientationMonitor() {
        this.sensorListener = new OrientationListener();
        this.sensorManager = (SensorManager) Id123Application.Companion.getAppContext().getSystemService(Context.SENSOR_SERVICE);
    }

    private void notifyListeners()
    {
        // Cleared references are collected first and removed after the loop, because removing from
        // the list while its iterator is walking it would throw ConcurrentModificationException.
        ArrayList<WeakReference<OrientationCallback>> deadRefs = new ArrayList();
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            WeakReference<OrientationCallback> ref = (WeakReference)iterator.next();
            if (ref.get() == null) {
                deadRefs.add(ref);
            }
            else {
                OrientationCallback callback = ref.get();
                callback.onOrientationChanged(this.orientation);
            }
        }
        iterator = deadRefs.iterator();
        while(iterator.hasNext()) {
            WeakReference<OrientationCallback> deadRef = (WeakReference)iterator.next();
            this.listeners.remove(deadRef);
        }
        // Once every callback is gone, the sensor is released so readings stop arriving.
        if (this.listeners.size() == 0) {
            this.unregisterSensor();
        }
    }

    private void unregisterSensor() {
        this.sensorManager.unregisterListener(this.sensorListener);
    }

    private void registerSensor() {
        // Listens to the accelerometer at the fastest delivery rate.
        this.sensorManager.registerListener(this.sensorListener, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
    }

    private void removeReference(WeakReference<OrientationCallback> refToRemove) {
        if (refToRemove != null) {
            this.listeners.remove(refToRemove);
        }

        // Runs even when nothing was removed, so an already empty list still ends with the sensor
        // unregistered.
        if (this.listeners.size() == 0) {
            this.unregisterSensor();
        }

    }

    public void addListener(OrientationCallback listener) {
        // A callback that is already present is not added again.
        if(this.findReference(listener) == null) {
            this.listeners.add(new WeakReference(listener));
        }

        // Registers the sensor only when the list has just gone from empty to one entry.
        if (this.listeners.size() == 1) {
            this.registerSensor();
        }
    }

    public void removeListener(OrientationCallback listener) {
        // An unknown callback gives null, which removeReference ignores apart from its empty-list
        // check.
        WeakReference reference = this.findReference(listener);
        this.removeReference(reference);
    }

    private class OrientationListener implements SensorEventListener {
        private OrientationListener() {

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            int oldOrientation = OrientationMonitor.this.orientation;
            int newOrientation = oldOrientation;
            // Example: x=0.2, y=9.7 gives 0; x=-10.3, y=0.5 gives 90; x=0.1, y=-9.5 gives 180;
            // x=10.4, y=1 gives 270. Readings in the gaps, such as x=9.5, y=3, keep the previous
            // angle, so small tilts near a boundary do not flip it back and forth.
            if (x < 9.0F && x > -9.0F && y > 9.0F) {
                newOrientation= 0;
            } else if (x < -10.0F && y < 10.0F && y > -10.0F) {
                newOrientation= 90;
            } else if (x < 9.0F && x > -9.0F && y < -9.0F) {
                newOrientation = 180;
            } else if (x > 10.0F && y < 10.0F && y > -10.0F) {
                newOrientation = 270;
            }
            // Only a real change reaches the callbacks.
            if (OrientationMonitor.this.orientation != newOrientation) {
                OrientationMonitor.this.orientation = newOrientation;
                OrientationMonitor.this.notifyListeners();
            }
        }
    }
}
