/*
 * Turns accelerometer and magnetometer readings into device orientation angles for a display
 * rotation fixed at construction. Each sensor event keeps the latest reading of its type. Once
 * both kinds have arrived, every later event recomputes the rotation matrix, remaps its axes to
 * the display rotation and writes azimuth, pitch and roll in radians into orientation, which
 * getAzimuth and isFlipped read.
 */
package com.torderen.f.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class OrientationSensor implements SensorEventListener {

    private float[] rotationMatrix = new float[16];
    private float[] remappedMatrix = new float[16];
    private float[] inclinationMatrix = new float[9];

    private float[] orientation = new float[3];
    
    private float[] gravity;
    private float[] geomagnetic;

    private final int displayRotation;
    
    public OrientationSensor(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    public float getAzimuth() {
        return orientation[0];
    }

    public boolean isFlipped() {
        // Roll outside ±π/2 means the device has turned past vertical around its long axis.
        return orientation[2] > Math.PI / 2 || orientation[2] < -Math.PI / 2;
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values;
        }

        // Orientation stays at its initial zeros until one reading of each type has been seen.
        if (gravity == null || geomagnetic == null) return;
        // getRotationMatrix returns false when it cannot build a matrix from the readings, and the
        // previous orientation is then kept.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {
            if (displayRotation == Surface.ROTATION_0) {
                // With no display rotation, the matrix is used as it is and no remap is needed.
                remappedMatrix = rotationMatrix;
            } else if (displayRotation == Surface.ROTATION_90) {
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
            } else if (displayRotation == Surface.ROTATION_180) {
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix);
            } else if (displayRotation == Surface.ROTATION_270) {
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
            } else {
                // This is thrown on the first event that has both readings when the rotation is
                // not one of the four Surface constants.
                throw new IllegalStateException("Illegal oriention: " + displayRotation);
            }

            SensorManager.getOrientation(remappedMatrix, orientation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
