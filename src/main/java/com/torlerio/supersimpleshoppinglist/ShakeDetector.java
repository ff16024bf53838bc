/*
 * Turns accelerometer readings into shake events. The x and y values of each reading are converted
 * to multiples of standard gravity, and the latest value on each axis is stored as a maximum or a
 * minimum depending on whether it rose or fell. When either axis spans more than 1.6 g, the
 * reading is a candidate shake, and timing rules decide whether it counts. Six counted shakes
 * notify the listener. Nothing is computed until a listener is set.
 */
package com.torlerio.supersimpleshoppinglist;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    private float lastX = 0.0f;
    private float lastY = 0.0f;
    private float maxX = 0.0f;
    private float maxY = 0.0f;
    private float minX = 0.0f;
    private float minY = 0.0f;
    private OnShakeListener listener;
    private int shakeCount;
    private long lastShakeTime;
    public void setOnShakeListener(OnShakeListener onShakeListener) {
        listener = onShakeListener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (listener != null) {
            float[] fArr = sensorEvent.values;
            float f = fArr[0];
            float f2 = fArr[1];
            // Dividing by standard gravity puts readings in g, so 9.81 m/s² on x becomes about
            // 1.0.
            float f3 = f / SensorManager.GRAVITY_EARTH;
            float f4 = f2 / SensorManager.GRAVITY_EARTH;
            float f5 = f3 - lastX;
            float f6 = f4 - lastY;

            lastX = f3;
            lastY = f4;

            // A reading equal to the previous one gives f5 of 0 and is stored as a minimum.
            if (f5 > 0.0f) {
                maxX = f3;
            } else {
                minX = f3;
            }

            if (f6 > 0.0f) {
                maxY = f4;
            } else {
                minY = f4;
            }

            float f7 = maxX - minX;
            float f8 = maxY - minY;
            // Example: if x swings from -0.9 g to 0.8 g, maxX is 0.8 and minX is -0.9, a range of
            // 1.7, which is above 1.6.
            if (f7 > 1.6f || f8 > 1.6f) {
                long currentTimeMillis = System.currentTimeMillis();
                // Ignore movements too close together; reset the count after a pause
                if (lastShakeTime + 90 <= currentTimeMillis) {
                    // If more than 600 ms have passed since the last counted shake, the count
                    // restarts from zero before this shake is added.
                    if (lastShakeTime + 600 < currentTimeMillis) {
                        shakeCount = 0;
                    }

                    lastShakeTime = currentTimeMillis;
                    shakeCount = shakeCount + 1;

                    if (shakeCount >= 6) {
                        listener.onShake(shakeCount);
                        shakeCount = 0;
                        // Pushing lastShakeTime 2500 ms ahead makes the 90 ms check reject peaks
                        // until 2590 ms after the triggering shake. Because the count is already
                        // zero, six fresh shakes are needed to fire again.
                        lastShakeTime += 2500;
                    }
                }
            }
        }
    }

    public interface OnShakeListener {
        void onShake(int i);
    }
}
