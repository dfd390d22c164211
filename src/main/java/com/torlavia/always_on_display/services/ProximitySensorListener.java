/*
 * Wraps the default proximity sensor and reports each reading as a near/far flag to one callback.
 * startListening and stopListening act only while enabled, and setListening changes that flag.
 */
package com.torlavia.always_on_display.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class ProximitySensorListener implements SensorEventListener {

    public interface ProximityListener {
        // value is false when the sensor reports 0, i.e. the subject is too close
        void onProximityChanged(boolean value);
    }

    public ProximitySensorListener(Context context, ProximityListener listener) {
        this.listener = listener;
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Any nonzero distance counts as far (true); only an exact 0 reading gives false.
        final boolean value = event.values[0] != 0f;
        listener.onProximityChanged(value);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // unused
    }

    public void startListening() {
        if (enabled) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopListening() {
        if (enabled) {
            sensorManager.unregisterListener(this);
        }
    }

    public void setListening(boolean listen) {
        // Forces enabled on so the start or stop call below is not skipped by its own guard, then
        // stores the requested state. After setListening(false) the sensor is unregistered, and
        // later startListening() calls do nothing until setListening(true).
        enabled = true;
        if (listen) {
            startListening();
        } else {
            stopListening();
        }
        enabled = listen;
    }

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final ProximityListener listener;

    private boolean enabled = true;
}
