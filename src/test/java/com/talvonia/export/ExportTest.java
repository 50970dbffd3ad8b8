/*
 * Checks the audio-rate export and the sequential video decoder against synthetic tracks whose
 * content is known sample by sample. The audio tests build one second of 8 kHz PCM whose level
 * jumps from 1000 to 3000 halfway through, then count which level appears in the output to see
 * which stretch of the source was used. The decoder tests register a software AVC decoder in
 * Robolectric's codec list; one test also installs YuvCodecShadow, whose YuvImage turns each raw
 * sample into a planar 4:2:0 image, so that rotation can be checked on real pixel values.
 */
package com.talvonia.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.talvonia.example.MediaTrackShadow;
import com.talvonia.example.TestMedia;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTrackShadow.class)
public class ExportTest {
    /**
     * The application context, whose cache directory holds every file made here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** One second of 8 kHz mono PCM: level 1000 in the first half, 3000 in the second. */
    private File steps(String name) {
        // 50 samples of 320 bytes, that is 160 shorts each, or 20 ms at 8 kHz; spaced 20,000 µs
        // apart, they give one second.
        byte[][] samples = new byte[50][320];
        for (int i = 0; i < 50; i++) {
            // Little-endian 16-bit, the same byte order count uses to read the export back.
            ByteBuffer pcm = ByteBuffer.wrap(samples[i]).order(ByteOrder.LITTLE_ENDIAN);
            while (pcm.hasRemaining()) pcm.putShort((short) (i < 25 ? 1000 : 3000));
        }
        File file = new File(context.getCacheDir(), name);
        MediaTrackShadow.addTrack(file.getPath(), TestMedia.audio(1_000_000), samples, 20_000);
        return file;
    }

    private File video(String name, long durationUs) {
        // Ten 100-byte samples; the track's length comes from the durationUs given to the format.
        return MediaTrackShadow.addTrack(new File(context.getCacheDir(), name),
                TestMedia.video(MediaFormat.MIMETYPE_VIDEO_AVC, durationUs), 10, 100, 33_333);
    }

    /** How many 16-bit samples of the exported audio hold the given level. */
    private static int count(String path, int level) throws IOException {
        // Reads the whole export as little-endian 16-bit samples; an odd trailing byte is skipped
        // by the remaining() >= 2 test.
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int found = 0;
        while (pcm.remaining() >= 2) if (Math.abs(pcm.getShort() - level) < 50) found++;
        return found;
    }

    @Test
    public void audioAtDoubleRateCoversTwiceTheSourceInTheVideosLength() throws Exception {
        File clip = video("clip.mp4", 500_000);
        // The same source is written as two files, a.m4a and b.m4a, so each export reads its own
        // input.
        String normal = AudioRateExport.prepare(context, clip.getPath(), steps("a.m4a").getPath(), 0f, 1f);
        String fast = AudioRateExport.prepare(context, clip.getPath(), steps("b.m4a").getPath(), 0f, 2f);
        // At rate 1 a 0.5 s video takes the first half second of source, which is all level 1000:
        // about 0.5 × 8000 = 4000 samples, with 3900 allowing for the edges.
        assertEquals(0, count(normal, 3000));
        assertTrue(count(normal, 1000) >= 3900);
        // At rate 2 the same 0.5 s spans the whole second of source, so each level fills about
        // half, more than 1500 samples each.
        assertTrue(count(fast, 1000) > 1500);
        assertTrue(count(fast, 3000) > 1500);
    }

    @Test
    public void startPastTheEndWrapsIntoTheSource() throws Exception {
        // Start 1.5 s in a 1 s source wraps to 0.5 s, where the level is 3000; a 0.25 s video then
        // takes about 2000 samples, all of that level.
        String wrapped = AudioRateExport.prepare(context, video("clip.mp4", 250_000).getPath(), steps("c.m4a").getPath(), 1.5f, 1f);
        assertEquals(0, count(wrapped, 1000));
        assertTrue(count(wrapped, 3000) >= 1900);
    }

    @Test
    public void invalidRatesStartsAndTracksAreRefused() throws Exception {
        File clip = video("clip.mp4", 500_000);
        File audio = steps("d.m4a");
        // Rates 0.2 and 4.5 are both refused, as are a negative start and a NaN start; each pair
        // must fail with the same message.
        for (float[] bad : new float[][]{{0f, 0.2f}, {0f, 4.5f}, {-1f, 1f}, {Float.NaN, 1f}}) {
            try {
                AudioRateExport.prepare(context, clip.getPath(), audio.getPath(), bad[0], bad[1]);
                fail("accepted start " + bad[0] + " rate " + bad[1]);
            } catch (IOException expected) {
                assertEquals("Invalid audio rate parameters", expected.getMessage());
            }
        }
        try {
            // The video file is passed as the audio, so the lookup for an "audio/" track fails.
            AudioRateExport.prepare(context, clip.getPath(), clip.getPath(), 0f, 1f);
            fail("accepted a video as audio");
        } catch (IOException expected) {
            assertEquals("Missing audio/ track", expected.getMessage());
        }
        // No temporary file with the "talvonia-rate-" prefix may be left in the cache after the
        // refused calls.
        assertEquals(0, context.getCacheDir().listFiles((dir, name) -> name.startsWith("talvonia-rate-")).length);
    }

    private static void addSoftwareDecoder() {
        // Puts a software-only AVC decoder with the flexible YUV 4:2:0 colour format into
        // Robolectric's codec list; the decoder tests call it before each decoder is built.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.decoder")
                .setIsSoftwareOnly(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(TestMedia.video(MediaFormat.MIMETYPE_VIDEO_AVC, 0)).setColorFormats(new int[]{
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
    }

    @Test
    public void sequentialDecoderOpensTheVideoTrackAndStopsAfterRelease() throws Exception {
        addSoftwareDecoder();
        SequentialVideoDecoder decoder = new SequentialVideoDecoder(context, video("seq.mp4", 300_000).getPath(), 0);
        // TestMedia.video makes 64x48 tracks, so the RGBA buffer holds 64 × 48 × 4 bytes.
        assertEquals(64, decoder.getWidth());
        assertEquals(300_000, decoder.getDurationUs());
        assertEquals(64 * 48 * 4, decoder.getRgbaBuffer().capacity());
        // Robolectric's codec gives no YUV images, so the stream ends without a frame.
        assertFalse(decoder.decodeToTime(100_000));
        assertTrue(decoder.isEnded());
        decoder.release();
        // After release, decoding returns false and the buffer is null, rather than throwing.
        assertFalse(decoder.decodeToTime(0));
        assertNull(decoder.getRgbaBuffer());
    }

    /** Robolectric's codec passes each sample through; this one gives it out as a 4:2:0 image too. */
    @Implements(MediaCodec.class)
    public static class YuvCodecShadow extends ShadowMediaCodec {
        /**
         * The real codec, used for its output format and output buffers.
         */
        @RealObject private MediaCodec codec;

        @Implementation
        protected Image getOutputImage(int index) {
            // The output format's width and height set the plane sizes, which means each sample
            // must hold at least width × height × 3/2 bytes.
            MediaFormat format = codec.getOutputFormat();
            return new YuvImage(codec.getOutputBuffer(index), format.getInteger(MediaFormat.KEY_WIDTH),
                    format.getInteger(MediaFormat.KEY_HEIGHT));
        }
    }

    /**
     * A planar Y, U, V frame laid out one plane after another; for a 4x2 frame the planes are 8, 2
     * and 2 bytes, 12 in all.
     */
    private static final class YuvImage extends Image {
        private final int width, height;
        private final Plane[] planes;

        YuvImage(ByteBuffer frame, int width, int height) {
            this.width = width;
            this.height = height;
            int luma = width * height;
            // U starts after the luma, and V starts a quarter of the luma after that; each chroma
            // plane is half as wide and half as tall as the luma.
            planes = new Plane[]{plane(frame, 0, luma, width), plane(frame, luma, luma / 4, width / 2),
                    plane(frame, luma * 5 / 4, luma / 4, width / 2)};
        }

        private static Plane plane(ByteBuffer frame, int offset, int size, int rowStride) {
            // Works on a duplicate, so the codec buffer's own position and limit are left as they
            // were.
            ByteBuffer bytes = frame.duplicate();
            // clear() comes first so that the codec buffer's earlier limit cannot make
            // position(offset) or limit(offset + size) fail.
            bytes.clear().position(offset).limit(offset + size);
            // The slice makes index 0 the first byte of the plane, as a reader of a Plane expects.
            ByteBuffer slice = bytes.slice();
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                // A pixel stride of 1 means the chroma samples are packed with no interleaving.
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return slice; }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * The decoder's times come from the codec's buffer info, not from this image, so the
         * timestamp and the other unused fields return 0.
         */
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * The image owns no resource of its own, so closing it has nothing to release.
         */
        @Override public void close() {}
    }

    @Test
    @Config(shadows = {MediaTrackShadow.class, YuvCodecShadow.class})
    public void sequentialDecoderTurnsFramesByTheTracksRotation() throws Exception {
        addSoftwareDecoder();
        // One 4x2 frame in gray: luma 40, 60, ... 180 row by row from the top left.
        byte[] frame = new byte[12];
        // Luma runs 40, 60, 80, 100 in the top row and 120 to 180 in the bottom row; chroma 128
        // adds no colour, so red equals the converted luma.
        for (int i = 0; i < 8; i++) frame[i] = (byte) (40 + 20 * i);
        Arrays.fill(frame, 8, 12, (byte) 128);
        // Where the top left and top right pixels land, as column and row of the bottom-up output.
        int[][] expected = {{0, 1, 3, 1}, {1, 3, 1, 0}, {3, 0, 0, 0}, {0, 0, 0, 3}};
        for (int turn = 0; turn < 4; turn++) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4, 2);
            // KEY_ROTATION is 0, 90, 180 and 270 in turn, and a new file with its own decoder is
            // made for each.
            format.setInteger(MediaFormat.KEY_ROTATION, turn * 90);
            String path = new File(context.getCacheDir(), "turn" + turn + ".mp4").getPath();
            MediaTrackShadow.addTrack(path, format, new byte[][]{frame}, 33_333);
            SequentialVideoDecoder decoder = new SequentialVideoDecoder(context, path, 0);
            assertTrue(decoder.decodeToTime(0));
            int width = decoder.getWidth();
            // Quarter turns of 90° and 270° swap the sides, so the 4x2 frame comes out 2 pixels
            // wide.
            assertEquals(turn % 2 == 0 ? 4 : 2, width);
            ByteBuffer rgba = decoder.getRgbaBuffer();
            // Luma 40 and 100 in the limited range give 28 and 98.
            assertEquals(28, rgba.get((expected[turn][1] * width + expected[turn][0]) * 4) & 0xff);
            // The top-right luma of 100 gives (100 − 16) × 255 / 219 ≈ 97.8, which rounds to 98.
            assertEquals(98, rgba.get((expected[turn][3] * width + expected[turn][2]) * 4) & 0xff);
            decoder.release();
        }
    }

    @Test
    public void sequentialDecoderRefusesAFileWithoutVideo() {
        try {
            // steps gives an audio-only track, so construction must throw rather than return a
            // decoder.
            new SequentialVideoDecoder(context, steps("e.m4a").getPath(), 0);
            fail("opened audio as video");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("No video track"));
        }
    }
}
