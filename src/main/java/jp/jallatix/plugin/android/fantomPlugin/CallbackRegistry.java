/*
 * Keeps named Unity callbacks and result values in static maps, so other code can register a
 * target under an event name, set its message and fire it later. Registering under a name already
 * in use first clears and drops the old callback.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import java.util.HashMap;
import java.util.Map;

public final class CallbackRegistry {
    private final static Map<String, Object> extras = new HashMap<>();
    private final static Map<String, UnityCallback> callbacks = new HashMap<>();
    /**
     * Volatile so that a change made on one thread is seen on others; resetConfirmResult sets it
     * back to false.
     */
    static volatile boolean paused = false;

    /**
     * Stores an empty result and takes the callback out of the map without clearing it, unlike
     * finishCallback.
     */
    static final void resetConfirmResult() {
        putResult("RESULTS_CONFIRM_DEVICE_CREDENTIALS", "");
        removeCallback("RESULTS_CONFIRM_DEVICE_CREDENTIALS");
        paused = false;
    }

    static final void sendCallback(String eventName) {
        if (callbacks.containsKey(eventName)) {
            callbacks.get(eventName).send();
        }
    }

    static final void clearAll() {
        for (Map.Entry<String, UnityCallback> entry : callbacks.entrySet()) {
            entry.getValue().clear();
        }
        callbacks.clear();

        extras.clear();
    }

    /**
     * Clearing before removal nulls the callback's target, so any other holder of that object can
     * no longer send through it.
     */
    static final void finishCallback(String eventName) {
        if (callbacks.containsKey(eventName)) {
            callbacks.get(eventName).clear();
            callbacks.remove(eventName);
        }
    }

    static final void removeCallback(String eventName) {
        if (callbacks.containsKey(eventName)) {
            callbacks.remove(eventName);
        }
    }

    static final void addCallback(final String eventName, final String gameObject, final String methodName) {
        replaceCallback(eventName, gameObject, methodName, "");
    }

    static final void replaceCallback(final String eventName, final String gameObject, final String methodName, final String message) {
        finishCallback(eventName);

        UnityCallback callback = new UnityCallback(gameObject, methodName, message);
        callbacks.put(eventName, callback);
    }

    /**
     * Does nothing when no callback exists for the name; the message is not kept for a later
     * registration.
     */
    static final void setCallbackMessage(final String eventName, final String message) {
        if (callbacks.containsKey(eventName)) {
            callbacks.get(eventName).message = message;
        }
    }

    static final void putResult(String result, Object object) {
        extras.put(result, object);
    }
}
