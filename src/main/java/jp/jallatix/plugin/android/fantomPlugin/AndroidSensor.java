/*
 * Bridges Android sensors to Unity. A caller initializes once with a Context, then starts and
 * stops listening per sensor type, and each reading is sent as a JSON message to the Unity object
 * and method given for that type. All state is static and shared: continuous sensors are
 * registered with the single instance as their SensorEventListener, while types in
 * triggerSensorTypes go through a SensorTriggerListener that reads the same listeners map. The
 * other public methods return early or give an empty result until initialize has run, and destroy
 * unregisters everything and returns to the uninitialized state so initialize can run again.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AndroidSensor implements SensorEventListener {
    /**
     * The sole instance: its non-null value is what isInitialized tests, and it is the listener
     * object passed to every registerListener and unregisterListener call.
     */
    private static AndroidSensor instance = null;

    private static Context appContext = null;

    private static SensorTriggerListener triggerListener = null;

    /**
     * Unity callback per sensor type, for both continuous and trigger sensors; this same map
     * object is handed to the trigger listener, so both event paths look up their targets here.
     */
    private static final Map<Integer, UnityCallback> listeners = new HashMap<>();
    /**
     * Continuous sensors currently registered, keyed by type; a type is kept in at most one of
     * this map and triggerSensors, because startListening stops any earlier registration first.
     */
    private static final Map<Integer, Sensor> sensors = new HashMap<>();
    private static final Map<Integer, Sensor> triggerSensors = new HashMap<>();
    private static final Map<Integer, Integer> samplingRates = new HashMap<>();

    /**
     * Types requested through requestTriggerSensor instead of registerListener; every other type
     * takes the continuous path.
     */
    private static final Set<Integer> triggerSensorTypes = new HashSet<Integer>() {{
        add(Sensor.TYPE_SIGNIFICANT_MOTION);
    }};

    private AndroidSensor(Context context) {
        appContext = context;

        createTriggerListener();
    }

    /**
     * Calls after the first are ignored, so the first Context given stays in use until destroy.
     */
    public static final void initialize(Context context) {
        if (instance == null) instance = new AndroidSensor(context);
    }

    private static final void createTriggerListener() {
        if (triggerListener == null) {
            triggerListener = new SensorTriggerListener(listeners);
        }
    }

    /**
     * Sensors are unregistered first because unregisterAllSensors still needs appContext and
     * instance, which are cleared last.
     */
    private static final void release() {
        unregisterAllSensors();
        samplingRates.clear();
        listeners.clear();

        if (triggerListener != null) triggerListener.clear();
        triggerListener = null;

        appContext = null;
        instance = null;
    }

    /**
     * Removes duplicate types while keeping the order the system reports them in: types 1, 4, 1
     * fill result as 1, 4, 0, the set holds 2 entries, and the first two values are copied out as
     * 1, 4.
     */
    public static final int[] getSensorTypes() {
        if (!isInitialized()) return new int[0];

        SensorManager manager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = manager.getSensorList(Sensor.TYPE_ALL);

        Set<Integer> set = new HashSet<>();
        int[] result = new int[list.size()];

        int i = 0;
        for (Sensor sensor : list) {
            final int type = sensor.getType();
            if (!set.contains(type)) {
                set.add(type);
                result[i++] = type;
            }
        }

        int l = set.size();

        if (l < list.size()) {
            int[] array = new int[l];
            System.arraycopy(result, 0, array, 0, l);
            return array;
        }

        return result;
    }

    /**
     * Type 0 and TYPE_ALL cannot name a single sensor, so they give null; otherwise returns the
     * system default sensor for the type, or null when there is none or the lookup throws.
     */
    private static final Sensor findSensor(int type) {
        if (type == 0 || type == Sensor.TYPE_ALL) return null;

        try {
            SensorManager manager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
            return manager.getDefaultSensor(type);
        } catch (Exception e) {
            return null;
        }
    }

    public static final boolean isInitialized() { return instance != null; }

    public static final boolean hasSensor(int type) { return findSensor(type) != null; }

    public static final void destroy() {
        if (!isInitialized()) return;

        release();
    }

    /**
     * Undoes whichever registration the type has; even if unregistering throws, the type's rate
     * and callback are still dropped below.
     */
    public static final void stopListening(int type) {
        if (!isInitialized()) return;

        try {
            SensorManager manager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
            if (sensors.containsKey(type)) {
                    manager.unregisterListener(instance, sensors.get(type));
                    sensors.remove(type);
            } else if (triggerSensors.containsKey(type)) {
                if (triggerListener != null)
                    manager.cancelTriggerSensor(triggerListener, triggerSensors.get(type));

                triggerSensors.remove(type);
            }
        } catch (Exception ignored) {}

        if (samplingRates.containsKey(type)) samplingRates.remove(type);
        if (listeners.containsKey(type)) listeners.remove(type);
    }

    public static final void startListening(
        int type,
        int samplingPeriod,
        String gameObject,
        String methodName
    ) {
        if (!isInitialized()) return;

        // Looked up before any current registration is stopped, so an unavailable type returns
        // without changing anything.
        Sensor sensor = findSensor(type);

        if (sensor == null) return;

        // Stopping first avoids a second registration for the same type and also drops its old
        // callback, which is added again below.
        if (sensors.containsKey(type) || triggerSensors.containsKey(type)) {
            stopListening(type);
        }

        try {
            SensorManager manager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
            // Restricts the value to the SensorManager delay constants from SENSOR_DELAY_FASTEST
            // (0) to SENSOR_DELAY_NORMAL (3): a caller passing 10 gets 3, and -1 gets 0.
            samplingPeriod = PluginUtils.clampInt(
                samplingPeriod,
                SensorManager.SENSOR_DELAY_FASTEST, SensorManager.SENSOR_DELAY_NORMAL
            );

            if (triggerSensorTypes.contains(type)) {
                if (triggerListener == null) return;
                manager.requestTriggerSensor(triggerListener, sensor);
                triggerSensors.put(type, sensor);
            } else {
                manager.registerListener(instance, sensor, samplingPeriod);
                sensors.put(type, sensor);
            }
            samplingRates.put(type, samplingPeriod);
        } catch (Exception ignored) {
            return;
        }

        // The callback is stored only after registration succeeded; a registration that throws
        // returns above and leaves the type with no callback.
        UnityCallback callback = new UnityCallback(gameObject, methodName);
        listeners.put(type, callback);

        AndroidSystem.debug("AndroidSensor setListener : type = " + type + ", sensors.size = " + sensors.size() + ", triggers.size = " + triggerSensors.size());
    }

    /**
     * Each unregister call is guarded on its own so one failure does not stop the rest, and both
     * maps are emptied regardless.
     */
    private static final void unregisterAllSensors() {
        SensorManager manager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        for (Sensor sensor : sensors.values()) {
            try {
                manager.unregisterListener(instance, sensor);
            } catch (Exception ignored) {}
        }

        if (triggerListener != null) {
            for (Sensor sensor : triggerSensors.values()) {
                try {
                    manager.cancelTriggerSensor(triggerListener, sensor);
                } catch (Exception ignored) {}
            }
        }

        sensors.clear();
        triggerSensors.clear();

        AndroidSystem.debug("AndroidSensor unregisterAllSensors.");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        final int type = event.sensor.getType();

        if (!listeners.containsKey(type)) return;

        UnityCallback callback = listeners.get(type);

        try {
            JSONObject event_json = new JSONObject();
            event_json.put("type", type);

            JSONArray values_json = new JSONArray();
            final int l = event.values.length;

            for (int i = 0; i < l; i++) {
                values_json.put(i, event.values[i]);
            }

            event_json.put("values", values_json);

            callback.setMessage(event_json.toString());

            callback.send();
        } catch (Exception ignored) {}
    }
}
