package pl.com.norveno.android.libs.mlas.activities.directions;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.common.collect.EvictingQueue;

/**
 * Combines accelerometer and magnetometer readings into a smoothed azimuth and reports it in
 * degrees.
 */
class OrientationSensorComponent implements SensorEventListener {

    /**
     * Interface for component callback
     */
    public interface OrientationSensorFeedback {
        void onOrientationChanged(double newAzimuth);
    }

    /**
     * Keep last AVERAGING count of azimuth angles, then the actual azimuth angle will be an average of
     * all angles in queue
     */
    public final static int AVERAGING = 100;

    private final SensorManager sensorManager;

    private final float[] accelerometerReading = new float[3];
    private final float[] magnetometerReading = new float[3];

    private final float[] rotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];

    /**
     * Arrays for storing low pass filtered values of orientation angles
     */
    private final float[] oldOrientationAngles = new float[]{0, 0, 0};

    /**
     * Queue of AVERAGING last azimuth angle values
     */
    private final EvictingQueue<Float> queue;

    /**
     * Low pass filter [0-1]
     *
     * Nearer to 0 the more low-passed.
     */
    private static final float ALPHA = 0.1f;

    /**
     * Callback for value changed
     */
    private OrientationSensorFeedback sensorFeedback;

    /**
     * Constructor
     *
     * @param context Context
     * @param sensorFeedback Sensors' listener
     */
    public OrientationSensorComponent(Context context, OrientationSensorFeedback sensorFeedback) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The queue keeps only the last AVERAGING values; older ones are dropped when new ones are
        // added.
        queue = EvictingQueue.create(AVERAGING);
        this.sensorFeedback = sensorFeedback;
    }

    /**
     * Start accelerometer and magnetometer sensors
     */
    public void startComponent() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);

        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetometer != null)
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Stop accelerometer and magnetometer sensors
     */
    public void stopComponent() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Detect sensor modifications
        // In case of the accelerometer modification update the accelerometerReading variable
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.length);
            // In case of the magnetometer modification update the magnetometerReading variable
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.length);

        // Runs after every event from either sensor, using the latest reading of the other.
        updateOrientationAngles();
    }

    /**
     * Updates orientation angles using {@link OrientationSensorComponent#accelerometerReading} and
     * {@link OrientationSensorComponent#magnetometerReading} and calls the callback.
     */
    public void updateOrientationAngles() {
        // The return value is not checked, so a failed rotation matrix still goes through the
        // filter.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerReading, magnetometerReading);
        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        for (int i = 0; i < orientationAngles.length; i++)
            oldOrientationAngles[i] = wrapAngle(oldOrientationAngles[i] + ALPHA * wrapAngle(orientationAngles[i] - oldOrientationAngles[i]));

        queue.add(oldOrientationAngles[0]);
        float average = 0;
        float averageCos = 0;
        // A circular mean of sines and cosines, so angles on both sides of ±π average towards the
        // wrap point.
        for (Float angle : queue) {
            average += Math.sin(angle);
            averageCos += Math.cos(angle);
        }

        // The queue is never empty here because a value is added just before.
        average /= queue.size();
        averageCos /= queue.size();
        average = (float) Math.atan2(average, averageCos);

        sensorFeedback.onOrientationChanged(Math.toDegrees(average));
    }

    @Override public void onAccuracyChanged(android.hardware.Sensor sensor, int i) {
    }

    private static float wrapAngle(float angle) {
        return (float) Math.atan2(Math.sin(angle), Math.cos(angle));
    }
}
