/*
 * Turns accelerometer readings into one of four screen angles (0, 90, 180 or 270) and tells a
 * listener whenever the angle changes. startListening registers the inner listener on the default
 * accelerometer, and stopListening removes it. In between, onSensorChanged updates the orientation
 * field that getOrientation, isPortrait and isLandscape read.
 */
package com.bravinia.image;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * OrientationSensor
 * <p/>
 * -------------------> x
 * |
 * |
 * |
 * y
 */
public class OrientationSensor {
    public final String tag = getClass().getSimpleName();
    public Context context;
    /**
     * Starts at 0, so a first reading in the 0 band raises no callback.
     */
    private int orientation = 0;
    private OrientationListener listener;
    private SensorManager sensorManager;
    private SensorEventListener sensorListener = new SensorListener();

    public OrientationSensor(Context context, OrientationListener listener) {
        // Only the application context is kept, not the one passed in.
        this.context = context.getApplicationContext();
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;

    }

    public void startListening() {
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopListening() {
        sensorManager.unregisterListener(sensorListener);
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isPortrait() {
        return orientation == 0 || orientation == 180;
    }

    public boolean isLandscape() {
        return !isPortrait();
    }

    /**
     * OrientationListener
     */
    public interface OrientationListener {
        void onOrientationChanged(int orientation);
    }

    /**
     * SensorListener
     */
    private class SensorListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Accelerometer values along x and y.
            float x = event.values[0];
            float y = event.values[1];

            int new_orientation = orientation;

            // Each band needs one axis beyond 5 and the other strictly between -5 and 5. Readings
            // that match no band keep the last angle, for example a device lying flat or a reading
            // of exactly 5 on an axis. For example, x = 0.3, y = 9.7 gives 0, and x = -9.6, y =
            // 1.0 gives 90.
            if (x < 5 && x > -5 && y > 5) {
                new_orientation = 0;
            } else if (x < -5 && y < 5 && y > -5) {
                new_orientation = 90;
            } else if (x < 5 && x > -5 && y < -5) {
                new_orientation = 180;
            } else if (x > 5 && y < 5 && y > -5) {
                new_orientation = 270;
            }
            // The listener hears only actual changes, and it may be null.
            if (orientation != new_orientation) {
                orientation = new_orientation;
                if (null != listener) {
                    listener.onOrientationChanged(orientation);
                }
            }
        }
    }
}
