/*
 * Detects shakes from sensor events. A low-pass filter estimates gravity, and subtracting it from
 * each reading leaves linear acceleration. Readings whose largest signed component exceeds the
 * threshold are counted within a time window, and once enough arrive onShake fires and the count
 * restarts.
 */
package com.kb.common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeListener implements SensorEventListener {

    private OnShakeListener mShakeListener;

    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;

    /**
     * Compared against the filtered acceleration, in the units of the event values.
     */
    private static final int MIN_SHAKE_ACCELERATION = 5;
    /**
     * In milliseconds, measured from the first strong reading of the current window.
     */
    private static final int MAX_SHAKE_DURATION = 500;

    /**
     * The test is moveCount > 2, so the third strong reading inside one window fires onShake.
     */
    private static final int MIN_MOVEMENTS = 2;

    /**
     * Starts at zero, so early readings look like motion. A first event with z of 9.8 gives
     * gravity z 1.96 and linear z 7.84.
     */
    private float[] mGravity = {0f, 0f, 0f};

    private float[] mLinearAcceleration = {0f, 0f, 0f};


    public interface OnShakeListener {

        public void onShake();
    }

    public ShakeListener(OnShakeListener shakeListener) {

        mShakeListener = shakeListener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * 0 means no window is open; it is set by the next strong reading.
     */
    long startTime = 0;
    int moveCount = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {
        setCurrentAcceleration(event);

        // Get the max linear acceleration in any direction
        float maxLinearAcceleration = getMaxCurrentLinearAcceleration();

        // The maximum is signed, so a value of -8 on an axis does not count as strong.
        if (maxLinearAcceleration > MIN_SHAKE_ACCELERATION) {
            long now = System.currentTimeMillis();
            if (startTime == 0)
                startTime = now;

            long elapsedTime = now - startTime;
            // A reading after the window has expired only resets; it is not counted, and the next
            // strong reading opens a new window.
            if (elapsedTime > MAX_SHAKE_DURATION) {
                resetShakeDetection();
            } else {
                moveCount++;
                if (moveCount > MIN_MOVEMENTS) {

                    mShakeListener.onShake();
                    resetShakeDetection();
                }
            }
        }
    }

    private void setCurrentAcceleration(SensorEvent event) {
        // Each event moves the gravity estimate 20% of the way toward the raw value, so sudden
        // movements mostly show up as linear acceleration.
        final float alpha = 0.8f;

        // Synthesize gravity based on sensor values
        mGravity[X] = alpha * mGravity[X] + (1 - alpha) * event.values[X];
        mGravity[Y] = alpha * mGravity[Y] + (1 - alpha) * event.values[Y];
        mGravity[Z] = alpha * mGravity[Z] + (1 - alpha) * event.values[Z];

        // Subtract the gravity estimate from the raw values
        mLinearAcceleration[X] = event.values[X] - mGravity[X];
        mLinearAcceleration[Y] = event.values[Y] - mGravity[Y];
        mLinearAcceleration[Z] = event.values[Z] - mGravity[Z];
    }

    private float getMaxCurrentLinearAcceleration() {
        // Start by setting the value to the x value
        float maxLinearAcceleration = mLinearAcceleration[X];

        // Check if the y value is greater
        if (mLinearAcceleration[Y] > maxLinearAcceleration) {
            maxLinearAcceleration = mLinearAcceleration[Y];
        }

        // Check if the z value is greater
        if (mLinearAcceleration[Z] > maxLinearAcceleration) {
            maxLinearAcceleration = mLinearAcceleration[Z];
        }


        // Return the greatest value
        return maxLinearAcceleration;
    }

    private void resetShakeDetection() {

        startTime = 0;

        moveCount = 0;
    }
}
