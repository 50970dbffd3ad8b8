/*
 * Receives trigger events for sensors requested through requestTriggerSensor. It forwards each
 * event, in the same type-and-values JSON that continuous readings use, to the Unity callback
 * registered for that sensor type.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.annotation.SuppressLint;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
final class SensorTriggerListener extends TriggerEventListener {
    /**
     * Static, so it points at the map given to the latest constructor; AndroidSensor passes its
     * own listeners map, so callbacks added or removed there are seen here without copying.
     */
    private static Map<Integer, UnityCallback> callbacks = null;

    public SensorTriggerListener(final Map<Integer, UnityCallback> callbacks) {
        SensorTriggerListener.callbacks = callbacks;
    }

    /**
     * Detaches from the shared map; AndroidSensor calls this during release before it drops the
     * listener.
     */
    public void clear() {
        SensorTriggerListener.callbacks = null;
    }

    @Override
    public void onTrigger(TriggerEvent event) {
        final int type = event.sensor.getType();

        if (!callbacks.containsKey(type)) return;

        UnityCallback callback = callbacks.get(type);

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
