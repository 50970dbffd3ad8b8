/*
 * Small static helpers for clamping, null-or-empty checks, map lookups with a default, typed array
 * creation and newline normalization.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.Context;

import java.lang.reflect.Array;
import java.util.Map;

public final class PluginUtils {
    private final static StringBuilder buffer = new StringBuilder(1024);

    /**
     * All three clamps cap at max and then raise to min: clampInt(12, 0, 3) gives 3 and
     * clampInt(-1, 0, 3) gives 0; if min exceeds max, the result is min.
     */
    public final static float clampFloat(final float value, final float min, final float max) {
        return Math.max(Math.min(value, max), min);
    }

    public final static int clampInt(final int value, final int min, final int max) {
        return Math.max(Math.min(value, max), min);
    }

    public final static long clampLong(final long value, final long min, final long max) {
        return Math.max(Math.min(value, max), min);
    }

    @SuppressWarnings("unused")
    public final static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Uses containsKey, so a key mapped to null returns null rather than the default.
     */
    public final static <K,V> V getOrDefault(final Map<K, V> map, final K key, final V defaultValue) {
        if (map != null && map.containsKey(key)) {
            return map.get(key);
        }
        return defaultValue;
    }

    /**
     * A string of only whitespace counts as non-empty.
     */
    public final static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public final static <T> boolean isEmptyArray(T[] array) {
        return array == null || array.length == 0;
    }

    /**
     * The element type comes from the runtime class of nullCastArray, which must be a non-null
     * array; passing new String[0] yields a String[] of the given size.
     */
    @SuppressWarnings("unchecked")
    public static final <T> T[] newArray(final int size, final T[] nullCastArray) {
        return (T[]) Array.newInstance(nullCastArray.getClass().getComponentType(), size);
    }

    /**
     * Replaces \r\n before lone \r so a CRLF pair becomes one newline, not two: "a\r\nb\rc"
     * becomes "a\nb\nc".
     */
    public static final String normalizeNewlines(final String s) {
        return s.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
    }
}
