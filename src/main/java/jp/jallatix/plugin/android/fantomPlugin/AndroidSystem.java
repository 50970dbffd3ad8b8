package jp.jallatix.plugin.android.fantomPlugin;

import android.util.Log;

/**
 * Plug-in wide system helpers; debug writes one line to the debug log under the plug-in's tag.
 */
public final class AndroidSystem {
    private final static String TAG = "fantomPlugin";

    public final static void debug(String message) {
        Log.d(TAG, message);
    }
}
