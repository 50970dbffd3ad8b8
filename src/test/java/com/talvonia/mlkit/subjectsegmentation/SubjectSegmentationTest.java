/*
 * Robolectric tests drive SubjectSegmentationBridge against the a8 stub segmenter, whose static
 * latencyMs and initFailures fields set how long readying and segmenting take and how many next
 * inits fail. A shared callback appends "id ok" or "id code" to results in arrival order and
 * decodes each PNG into foreground, so tests compare whole result lists after idling the main
 * looper by a set time. tearDown puts latency back to 0, closes the bridge and runs leftover
 * main-looper work so static bridge state does not reach the next test. The last test checks
 * SubjectSegmenterLifetime's in-flight count, release request and generation rules on their own.
 */
package com.talvonia.mlkit.subjectsegmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubjectSegmentationTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> results = new ArrayList<>();
    private Bitmap foreground;

    private final SubjectSegmentationCallback callback = new SubjectSegmentationCallback() {
        @Override
        public void onSuccess(Long requestId, ByteBuffer png) {
            // Reading the buffer moves its position, so remaining() is taken once and all of it is
            // copied before decoding.
            byte[] bytes = new byte[png.remaining()];
            png.get(bytes);
            foreground = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            results.add(requestId + " ok");
        }

        @Override
        public void onFailure(Long requestId, String code, String message) {
            results.add(requestId + " " + code);
        }
    };

    @After
    public void tearDown() {
        a8.d_2.latencyMs = 0;
        SubjectSegmentationBridge.close();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A 20 x 10 black bitmap with a cyan block at x 3 to 7 and y 2 to 5; all four corners are
     * black, so the stub's corner rule makes every black pixel transparent and keeps the 20 cyan
     * ones opaque, e.g. (3, 2) stays cyan while (0, 0) and (8, 2) just right of the block get
     * alpha 0.
     */
    private static Bitmap square() {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        for (int y = 2; y < 6; y++) for (int x = 3; x < 8; x++) bitmap.setPixel(x, y, Color.CYAN);
        return bitmap;
    }

    @Test
    public void prefetchReadiesTheModuleAndSegmentGivesTheSubjectAsPng() {
        SubjectSegmentationBridge.prefetch(activity);
        ShadowLooper.idleMainLooper();
        assertEquals("READY", SubjectSegmentationBridge.getModuleState());
        assertEquals(100, SubjectSegmentationBridge.getModuleProgress());
        Bitmap input = square();
        SubjectSegmentationBridge.segment(activity, input, 1L, 0L, callback);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("1 ok"), results);
        assertEquals(Color.CYAN, foreground.getPixel(3, 2));
        assertEquals(0, Color.alpha(foreground.getPixel(0, 0)));
        assertEquals(0, Color.alpha(foreground.getPixel(8, 2)));
        // The bridge must leave the caller's bitmap usable.
        assertFalse(input.isRecycled());
    }

    @Test
    public void recycledAndDuplicateRequestsFail() {
        Bitmap recycled = square();
        recycled.recycle();
        // A recycled bitmap fails at once with INVALID_BITMAP.
        SubjectSegmentationBridge.segment(activity, recycled, 2L, 0L, callback);
        // A 1 s latency keeps request 3 in flight, so the second use of id 3 is refused with
        // DUPLICATE_REQUEST before the first one's result; 5 s covers the 1 s init plus the 1 s
        // segmentation.
        a8.d_2.latencyMs = 1_000;
        SubjectSegmentationBridge.segment(activity, square(), 3L, 0L, callback);
        SubjectSegmentationBridge.segment(activity, square(), 3L, 0L, callback);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(List.of("2 INVALID_BITMAP", "3 DUPLICATE_REQUEST", "3 ok"), results);
    }

    @Test
    public void slowModelTimesOutOnceAndTheIdCanBeUsedAgain() {
        a8.d_2.latencyMs = 40_000;
        // A 40 s init against the 10,000 passed gives MODEL_INIT_TIMEOUT within 35 s; the further
        // 60 s idle, long enough for the late init to finish, must add nothing, and afterwards id
        // 4 is free again and succeeds.
        SubjectSegmentationBridge.segment(activity, square(), 4L, 10_000L, callback);
        ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
        assertEquals(List.of("4 MODEL_INIT_TIMEOUT"), results);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(List.of("4 MODEL_INIT_TIMEOUT"), results);
        a8.d_2.latencyMs = 0;
        SubjectSegmentationBridge.segment(activity, square(), 4L, 10_000L, callback);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("4 MODEL_INIT_TIMEOUT", "4 ok"), results);
    }

    @Test
    public void slowProcessingTimesOutAfterTheRestOfTheTotal() {
        SubjectSegmentationBridge.segment(activity, square(), 5L, 100_000L, callback);
        // The model is ready at once; only the segmentation itself is slow.
        a8.d_2.latencyMs = 80_000;
        // With 100,000 passed, no result is expected by 64 s and PROCESS_TIMEOUT is expected
        // within the next 2 s, well before the 80 s segmentation would end.
        ShadowLooper.idleMainLooper(64, TimeUnit.SECONDS);
        assertEquals(List.of(), results);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(List.of("5 PROCESS_TIMEOUT"), results);
    }

    @Test
    public void prefetchRetriesAFailedInitWhileARequestIsInFlight() {
        a8.d_2.latencyMs = 1_000;
        SubjectSegmentationBridge.segment(activity, square(), 6L, 0L, callback);
        // One init failure is queued after request 6 has started; the request must still succeed
        // and the module end READY, so prefetch readies the model again instead of keeping the
        // failure.
        a8.d_2.initFailures = 1;
        SubjectSegmentationBridge.prefetch(activity);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(List.of("6 ok"), results);
        assertEquals("READY", SubjectSegmentationBridge.getModuleState());
    }

    @Test
    public void lifetimeReleasesOnlyWhenRequestedAndIdle() {
        SubjectSegmenterLifetime lifetime = new SubjectSegmenterLifetime();
        int generation = lifetime.getGeneration();
        lifetime.beginOperation();
        // With one operation in flight, requesting release neither allows release yet nor keeps
        // the old generation current.
        lifetime.requestRelease();
        assertFalse(lifetime.getCanRelease());
        assertFalse(lifetime.isCurrent(generation));
        lifetime.endOperation();
        assertTrue(lifetime.getCanRelease());
        // retain withdraws the release request, making the same generation current again; only
        // invalidate ends it for good.
        lifetime.retain();
        assertFalse(lifetime.getCanRelease());
        assertTrue(lifetime.isCurrent(generation));
        lifetime.invalidate();
        assertFalse(lifetime.isCurrent(generation));
        try {
            lifetime.endOperation();
            throw new AssertionError("endOperation without beginOperation");
        } catch (IllegalStateException expected) {
            // An unmatched endOperation throws and leaves the in-flight count at 0 rather than
            // going below it.
            assertEquals(0, lifetime.getInFlight());
        }
    }
}
