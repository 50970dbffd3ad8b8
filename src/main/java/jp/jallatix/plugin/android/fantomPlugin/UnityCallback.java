/*
 * Holds a Unity target object name, a method name and a message, and sends the message through
 * UnitySendMessage when both names are non-empty; the setters return the same object so calls can
 * be chained.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import com.unity3d.player.UnityPlayer;

public class UnityCallback {
    public String gameObject = null;
    public String methodName = null;
    /**
     * Defaults to empty, so the two-argument constructor sends an empty message until setMessage
     * is called.
     */
    public String message = "";

    public UnityCallback() {}

    public UnityCallback(String gameObject, String methodName) {
        this.gameObject = gameObject;
        this.methodName = methodName;
    }

    public UnityCallback(String gameObject, String methodName, String message) {
        this.gameObject = gameObject;
        this.methodName = methodName;
        this.message = message;
    }

    /**
     * Nulls both names, so each later send on this object does nothing until setTarget is called.
     */
    public void clear() {
        gameObject = null;
        methodName = null;
        message = null;
    }

    public UnityCallback send() {
        if (!PluginUtils.isEmpty(gameObject) && !PluginUtils.isEmpty(methodName)) {
            UnityPlayer.UnitySendMessage(gameObject, methodName, message);
        }
        return this;
    }

    public UnityCallback setTarget(String gameObject, String methodName) {
        this.gameObject = gameObject;
        this.methodName = methodName;
        return this;
    }

    public UnityCallback setMessage(String message) {
        this.message = message;
        return this;
    }
}
