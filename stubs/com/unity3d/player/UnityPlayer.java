/*
 * Stand-in for Unity's UnityPlayer, the host that loads this plug-in; Unity itself is not part of
 * this build. It keeps the activity the game runs in and logs and records each message sent to a
 * game object, so that a run shows what reached the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "gameObject.method: message", in the order sent. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        messages.add(line);
        Log.i("Unity", line);
        System.out.println("UnitySendMessage " + line);
    }
}
