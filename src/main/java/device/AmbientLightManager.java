package device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import camera.CameraManager;
import camera.FlashMode;

/**
 * Watches the light sensor while the scanner runs. In FlashMode.AUTO the torch goes on when it is
 * dark and off again when it is light; the gap between the two levels stops flicker.
 */
public final class AmbientLightManager implements SensorEventListener {

    private static final float TOO_DARK_LUX = 45.0f;
    private static final float BRIGHT_ENOUGH_LUX = 450.0f;

    private final SensorManager sensorManager;
    private CameraManager cameraManager;

    public AmbientLightManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null)
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        cameraManager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (cameraManager == null || FlashMode.getCurrent() != FlashMode.AUTO)
            return;
        float lux = sensorEvent.values[0];
        if (lux <= TOO_DARK_LUX)
            cameraManager.setTorch(true);
        else if (lux >= BRIGHT_ENOUGH_LUX)
            cameraManager.setTorch(false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
