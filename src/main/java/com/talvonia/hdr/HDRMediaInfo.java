/*
 * Opens a video by path or content/file URI with MediaExtractor and describes its first video
 * track as a JSON string: mime, size, rotation, color transfer, standard, range, profile, duration
 * and a kind label. Missing keys appear as 0 for width, height, rotation and duration, and as -1
 * otherwise.
 */
package com.talvonia.hdr;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class HDRMediaInfo {
    private HDRMediaInfo() {}

    public static String inspect(Context context, String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (path.startsWith("content://") || path.startsWith("file://")) {
                extractor.setDataSource(context, Uri.parse(path), null);
            } else {
                extractor.setDataSource(path);
            }

            // The method returns on the first video track, so later tracks are never examined.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("video/")) {
                    continue;
                }

                int transfer = integer(format, MediaFormat.KEY_COLOR_TRANSFER, -1);
                JSONObject result = new JSONObject();
                result.put("mime", mime);
                result.put("width", integer(format, MediaFormat.KEY_WIDTH, 0));
                result.put("height", integer(format, MediaFormat.KEY_HEIGHT, 0));
                result.put("rotation", integer(format, MediaFormat.KEY_ROTATION, 0));
                result.put("transfer", transfer);
                result.put("standard",
                        integer(format, MediaFormat.KEY_COLOR_STANDARD, -1));
                result.put("range", integer(format, MediaFormat.KEY_COLOR_RANGE, -1));
                result.put("profile", integer(format, MediaFormat.KEY_PROFILE, -1));
                result.put("durationUs",
                        format.containsKey(MediaFormat.KEY_DURATION)
                                ? format.getLong(MediaFormat.KEY_DURATION)
                                : 0L);
                // Example: transfer HLG gives "hlg", ST2084 gives "pq", SDR video gives "sdr", and
                // an absent key (-1) gives "unknown".
                result.put("kind", transfer == MediaFormat.COLOR_TRANSFER_HLG
                        ? "hlg"
                        : transfer == MediaFormat.COLOR_TRANSFER_ST2084
                        ? "pq"
                        : transfer == MediaFormat.COLOR_TRANSFER_SDR_VIDEO ? "sdr" : "unknown");
                return result.toString();
            }
            // This IOException passes through unwrapped, because the catch below only takes JSON
            // and runtime errors.
            throw new IOException("No video track");
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Cannot inspect video color metadata", error);
        } finally {
            // The extractor is released on every path, including after a failed setDataSource.
            extractor.release();
        }
    }

    /**
     * Returns the fallback when the key is absent rather than letting getInteger throw.
     */
    private static int integer(MediaFormat format, String key, int fallback) {
        return format.containsKey(key) ? format.getInteger(key) : fallback;
    }
}
