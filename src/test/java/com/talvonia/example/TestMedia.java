/*
 * Builds test inputs: writeImage saves a solid-colour PNG of the given size and returns its file,
 * while video, audio and hdr return MediaFormats with a duration. hdr makes a two-second 64x48
 * HEVC track tagged BT.2020 with limited range and the given transfer.
 */
package com.talvonia.example;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Media that the example and the tests make: images on disk and track formats. */
public final class TestMedia {
    private TestMedia() {}

    public static File writeImage(File folder, String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static MediaFormat video(String mime, long durationUs) {
        // Every video format is 64x48 at 30 fps; only the MIME type and duration vary.
        MediaFormat format = MediaFormat.createVideoFormat(mime, 64, 48);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    /** 8 kHz mono: 16 bytes a millisecond. */
    public static MediaFormat audio(long durationUs) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    public static MediaFormat hdr(int transfer) {
        MediaFormat format = video(MediaFormat.MIMETYPE_VIDEO_HEVC, 2_000_000);
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, transfer);
        format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT2020);
        format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        return format;
    }
}
