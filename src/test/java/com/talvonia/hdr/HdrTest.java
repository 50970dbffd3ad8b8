/*
 * Covers the HDR classes without a GPU: HDRMediaInfo's JSON description of a track, the
 * handle-based lifecycles of HDRUnityDecoder and HDRUnityDisplay, the encoder's failure to fence a
 * texture, and the texture matrix from HDRTextureGeometry.forPixelCopy. The decoder and display
 * are driven by numbered handles and render events (0 starts, 2 closes), with the state read back
 * through poll or status; -1 means failed and 3 means closed. The tests check that errors are
 * recorded and that a handle can be forgotten only after it has been closed.
 */
package com.talvonia.hdr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.media.MediaFormat;
import android.view.SurfaceView;

import com.talvonia.example.MediaTrackShadow;
import com.talvonia.example.TestMedia;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTrackShadow.class)
public class HdrTest {
    /**
     * Built once per test instance, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private String file(String name, MediaFormat format) {
        // Three 100-byte samples are enough for description and decoding attempts; the reported
        // duration comes from the format.
        return MediaTrackShadow.addTrack(new File(activity.getCacheDir(), name), format, 3, 100, 33_333).getPath();
    }

    @Test
    public void mediaInfoDescribesTheFirstVideoTrack() throws Exception {
        JSONObject hlg = new JSONObject(HDRMediaInfo.inspect(activity, file("hlg.mp4", TestMedia.hdr(MediaFormat.COLOR_TRANSFER_HLG))));
        assertEquals("hlg", hlg.getString("kind"));
        assertEquals(64, hlg.getInt("width"));
        assertEquals(MediaFormat.COLOR_STANDARD_BT2020, hlg.getInt("standard"));
        // TestMedia.hdr gives a 64-pixel-wide BT.2020 track of 2,000,000 µs.
        assertEquals(2_000_000, hlg.getLong("durationUs"));
        assertEquals("pq", new JSONObject(HDRMediaInfo.inspect(activity,
                file("pq.mp4", TestMedia.hdr(MediaFormat.COLOR_TRANSFER_ST2084)))).getString("kind"));
        JSONObject sdr = new JSONObject(HDRMediaInfo.inspect(activity,
                file("sdr.mp4", TestMedia.video(MediaFormat.MIMETYPE_VIDEO_AVC, 0))));
        // An SDR AVC track has no HDR transfer, so the kind is "unknown" and the range is reported
        // as −1.
        assertEquals("unknown", sdr.getString("kind"));
        assertEquals(-1, sdr.getInt("range"));
        try {
            HDRMediaInfo.inspect(activity, file("audio.m4a", TestMedia.audio(1000)));
            fail("described audio");
        } catch (IOException expected) {
            assertEquals("No video track", expected.getMessage());
        }
    }

    @Test
    public void decoderSessionReportsItsFailureAndIsForgottenOnlyOnceClosed() throws Exception {
        long first = HDRUnityDecoder.allocate(file("a.mp4", TestMedia.hdr(MediaFormat.COLOR_TRANSFER_HLG)), 1920);
        long second = HDRUnityDecoder.allocate(file("b.mp4", TestMedia.video(MediaFormat.MIMETYPE_VIDEO_AVC, 0)));
        // Handles are handed out in sequence, one after another; the second reader uses the
        // allocate overload without an output limit.
        assertEquals(first + 1, second);
        // Before render(0) all six values of poll are zero.
        assertArrayEquals(new long[]{0, 0, 0, 0, 0, 0}, HDRUnityDecoder.poll(first));
        HDRUnityDecoder.render(0, first);
        // Waits up to 100 × 20 ms = 2 s for the state to leave 0.
        for (int i = 0; i < 100 && HDRUnityDecoder.poll(first)[0] == 0; i++) Thread.sleep(20);
        // Robolectric has no GPU, so the decoder cannot build its textures.
        assertEquals(-1, HDRUnityDecoder.poll(first)[0]);
        assertTrue(HDRUnityDecoder.error(first).contains("HDR decoder initialization failed"));
        try {
            HDRUnityDecoder.request(first, 0);
            fail("requested from a failed reader");
        } catch (IllegalStateException expected) {
            assertEquals("Reader is not idle", expected.getMessage());
        }
        // A second start is refused, and the refusal is appended to the error text rather than
        // replacing it.
        HDRUnityDecoder.render(0, first);
        assertTrue(HDRUnityDecoder.error(first).endsWith("java.io.IOException: Reader already started"));
        // forget on a failed but still open reader keeps it, so poll still reports −1.
        HDRUnityDecoder.forget(first);
        assertEquals(-1, HDRUnityDecoder.poll(first)[0]);
        HDRUnityDecoder.render(2, first);
        // After event 2 the test waits up to 2 s for state 3; only then does forget take effect,
        // and afterwards poll gives {3, 0, …} and the error is empty.
        for (int i = 0; i < 100 && HDRUnityDecoder.poll(first)[0] != 3; i++) Thread.sleep(20);
        HDRUnityDecoder.forget(first);
        assertArrayEquals(new long[]{3, 0, 0, 0, 0, 0}, HDRUnityDecoder.poll(first));
        assertEquals("", HDRUnityDecoder.error(first));
        // The second reader was never started, yet it is closed before being forgotten, with its
        // error empty.
        HDRUnityDecoder.render(2, second);
        HDRUnityDecoder.forget(second);
        assertEquals("", HDRUnityDecoder.error(second));
    }

    @Test
    public void decoderRefusesANegativeOutputLimit() {
        try {
            HDRUnityDecoder.allocate("x.mp4", -1);
            fail("allocated with a negative limit");
        } catch (IllegalArgumentException expected) {
            assertEquals("Negative HDR output limit", expected.getMessage());
        }
    }

    @Test
    public void displayWithoutAUsableSurfaceFailsAndClosesBeforeForget() {
        try {
            // A 1x100 size is refused with IllegalArgumentException before any surface is looked
            // at.
            HDRUnityDisplay.allocate(activity, 1, 100);
            fail("allocated a 1-pixel display");
        } catch (IllegalArgumentException expected) {
        }
        activity.setContentView(new SurfaceView(activity));
        long display = HDRUnityDisplay.allocate(activity, 64, 48);
        // Idling runs the surface setup posted to the main looper; without a GPU this ends in
        // status −1.
        ShadowLooper.idleMainLooper();
        assertEquals(-1, HDRUnityDisplay.status(display));
        try {
            HDRUnityDisplay.submit(display, 5);
            fail("submitted to a failed display");
        } catch (IllegalStateException expected) {
        }
        try {
            // forget throws IllegalStateException while the display is open, even after it has
            // failed.
            HDRUnityDisplay.forget(display);
            fail("forgot an open display");
        } catch (IllegalStateException expected) {
        }
        // Event 2 closes the display once the looper runs, giving status 3.
        HDRUnityDisplay.render(2, display);
        ShadowLooper.idleMainLooper();
        assertEquals(3, HDRUnityDisplay.status(display));
        HDRUnityDisplay.forget(display);
        try {
            // A forgotten handle is unknown, so status throws IllegalArgumentException.
            HDRUnityDisplay.status(display);
            fail("status of a forgotten display");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void encoderSubmitNeedsAFenceFromTheGpu() throws Exception {
        // try-with-resources closes the encoder; the expected IOException is thrown by submit, not
        // by createSdr.
        try (HDRUnityEncoder encoder = HDRUnityEncoder.createSdr(new File(activity.getCacheDir(), "o.mp4").getPath(), 64, 48, 1_000_000)) {
            encoder.submit(1, 0);
            fail("submitted without a GPU");
        } catch (IOException expected) {
            assertEquals("Cannot fence Unity HDR texture", expected.getMessage());
        }
    }

    @Test
    public void pixelCopyMapsOutputOntoTheCropExactly() {
        // The usual SurfaceTexture transform: a vertical flip with a half-texel shrink.
        float[] flipped = {0.98f, 0, 0, 0, 0, -0.98f, 0, 0, 0, 0, 1, 0, 0.01f, 0.99f, 0, 1};
        // Texture 128x64, crop from (0,0) to (99,49) inclusive, so 100 by 50 texels, and an output
        // of 100x50; the matrix is column-major, with scale at 0 and 5 and translation at 12 and
        // 13.
        float[] m = HDRTextureGeometry.forPixelCopy(flipped, 128, 64, 0, 0, 99, 49, 100, 50);
        // Output uv (0,0), the bottom-left, samples the crop's bottom-left texel edge.
        assertEquals(0f, m[12], 1e-6f);
        // The flip sends v = 0 to 50/64, the crop's top edge in texture space, and scale −50/64
        // runs down to 0; the input's 0.98 shrink plays no part in the result.
        assertEquals(50f / 64f, m[13], 1e-6f);
        assertEquals(100f / 128f, m[0], 1e-6f);
        assertEquals(-50f / 64f, m[5], 1e-6f);
        // With a zero texture size and an empty crop, the result is an exact vertical flip rather
        // than the matrix that was passed in.
        float[] none = HDRTextureGeometry.forPixelCopy(flipped, 0, 0, 0, 0, -1, -1, 100, 50);
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1}, none, 1e-6f);
    }
}
