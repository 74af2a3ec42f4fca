/*
 * Turns raw accelerometer readings into shake events. Each reading is converted to a force in
 * units of Earth gravity, and a force above the threshold fires the callback unless a shake was
 * reported less than SHAKE_SLOP_MS earlier. Without a sensor manager or an accelerometer nothing
 * is registered and the callback never fires.
 */
package achievements;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer from its creation until stop() and calls back once per shake: a
 * force above 2.7 g, at most one shake every 500 ms.
 */
public class ShakeDetector implements SensorEventListener {
    public static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    public static final long SHAKE_SLOP_MS = 500;

    public final SensorManager sensorManager;
    public ShakeCallback callback;
    /**
     * Starts at 0, so the first strong reading always passes the time check.
     */
    public long lastShake;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void setCallback(ShakeCallback callback) {
        this.callback = callback;
    }

    public void stop() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // At rest the magnitude is about 1. Readings of (20, 15, 10) m/s² give about (2.04, 1.53,
        // 1.02) g and a magnitude near 2.75, which counts as a shake.
        if (Math.sqrt(gX * gX + gY * gY + gZ * gZ) > SHAKE_THRESHOLD_GRAVITY) {
            long now = System.currentTimeMillis();
            // A reading inside the window is dropped without moving lastShake, so the window is
            // counted from the last reported shake.
            if (now - lastShake < SHAKE_SLOP_MS) return;
            lastShake = now;
            if (callback != null) callback.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface ShakeCallback {
        void onShake();
    }
}
