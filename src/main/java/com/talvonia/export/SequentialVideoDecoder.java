/*
 * Opens one video source, decodes its video track forward in time and converts each output frame
 * into RGBA bytes that a caller reads after asking for a timestamp. The constructor picks the
 * first video track, reads its color description, allocates two frame-sized buffers and starts a
 * decoder, preferring a hardware one while a count shared by all instances stays under its cap.
 * decodeToTime runs a feed-input, drain-output loop that converts each frame into the spare buffer
 * and swaps it in only when its timestamp does not pass the target. Conversion runs in a native
 * library when that library loaded, otherwise in a Java loop using the same coefficients. After
 * release, decodeToTime returns false and the buffer getter returns null.
 */
package com.talvonia.export;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Owns a private MediaCodec/MediaExtractor for exactly one source stream and decodes it into RGBA frames.
 */
public final class SequentialVideoDecoder {
    private static final String TAG = "TALVONIA_SEQ_EXPORT";
    private static final long DEQUEUE_TIMEOUT_US = 10_000L;
    /**
     * Each idle loop pass waits up to 10 ms on the output queue, plus up to 10 ms on the input
     * queue while input has not ended. So 500 passes in a row without progress means roughly 5 to
     * 10 seconds of silence before decodeToTime throws.
     */
    private static final int MAX_IDLE_DEQUEUES = 500;
    private static final int MAX_ACTIVE_HARDWARE_DECODERS = 3;
    private static final Object HARDWARE_CODEC_LOCK = new Object();
    private static final boolean NATIVE_YUV_AVAILABLE;
    /**
     * Shared by every instance and guarded by HARDWARE_CODEC_LOCK. A slot is taken while a hardware
     * decoder is tried and kept only when the started codec's name does not look like a software
     * decoder; it is given back once in release.
     */
    private static int activeHardwareDecoders;

    private final MediaExtractor extractor = new MediaExtractor();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final String sourceName;

    private MediaCodec codec;
    private boolean inputEnded;
    private boolean outputEnded;
    private boolean released;
    private boolean usesHardwareCodec;
    private int sourceStandard;
    private int sourceRange;
    private int sourceTransfer;
    /**
     * Starts as the fallback matrix, because all three inputs are zero and zero is not a known
     * standard. The constructor replaces it from the track format, and decodeToTime replaces it
     * again whenever the decoder reports a new output format.
     */
    private int[] colorCoefficients = selectColorCoefficients(0, 0, 0);
    private int codedWidth;
    private int codedHeight;
    private int rotation;
    private int width;
    private int height;
    private long durationUs;
    /**
     * Long.MIN_VALUE means no frame is shown yet. decodeToTime uses it to decide whether a pending
     * frame may be promoted even when it lies past the target.
     */
    private long currentPtsUs = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means pendingRgbaBuffer holds no frame waiting for promotion.
     */
    private long pendingPtsUs = Long.MIN_VALUE;
    private int decodedFrameCount;
    private long conversionTotalNs;
    /**
     * rgbaBuffer and pendingRgbaBuffer trade places on every promotion. The reference returned by
     * getRgbaBuffer therefore changes, and the old one becomes the target of the next conversion.
     */
    private ByteBuffer rgbaBuffer;
    private ByteBuffer pendingRgbaBuffer;

    static {
        boolean nativeReady;
        // Any Throwable, such as a missing or unlinkable library, is caught so that the class
        // still loads and convertYuvPlanes takes the Java loop instead.
        try {
            System.loadLibrary("talvonia_seq_yuv");
            nativeReady = true;
        } catch (Throwable error) {
            nativeReady = false;
            Log.e(TAG, "JAVA_NATIVE_YUV_UNAVAILABLE; using Java fallback", error);
        }
        NATIVE_YUV_AVAILABLE = nativeReady;
    }

    public SequentialVideoDecoder(Context context, String path, long startUs) throws IOException {
        sourceName = shortName(path);
        // A path containing "!/assets/" is read from the app's assets using only the part after
        // the marker. For example, "x.apk!/assets/clips/a.mp4" opens "clips/a.mp4".
        int assetMarker = path.indexOf("!/assets/");
        if (assetMarker >= 0) {
            String assetPath = path.substring(assetMarker + "!/assets/".length());
            AssetFileDescriptor afd = context.getAssets().openFd(assetPath);
            extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } else if (path.startsWith("content://") || path.startsWith("file://")) {
            extractor.setDataSource(context, Uri.parse(path), null);
        } else {
            extractor.setDataSource(path);
        }

        int videoTrack = -1;
        MediaFormat format = null;
        // Only the first track whose MIME type starts with "video/" is used; any later video
        // tracks are ignored.
        for (int index = 0; index < extractor.getTrackCount(); index++) {
            MediaFormat candidate = extractor.getTrackFormat(index);
            String mime = candidate.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                videoTrack = index;
                format = candidate;
                break;
            }
        }
        if (videoTrack < 0 || format == null) {
            extractor.release();
            throw new IOException("No video track: " + path);
        }
        extractor.selectTrack(videoTrack);
        sourceStandard = integer(format, MediaFormat.KEY_COLOR_STANDARD, 0);
        sourceRange = integer(format, MediaFormat.KEY_COLOR_RANGE, 0);
        sourceTransfer = integer(format, MediaFormat.KEY_COLOR_TRANSFER, 0);
        colorCoefficients = selectColorCoefficients(sourceStandard, sourceRange, sourceTransfer);
        codedWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        codedHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        rotation = format.containsKey(MediaFormat.KEY_ROTATION)
                ? normalizeRotation(format.getInteger(MediaFormat.KEY_ROTATION)) : 0;
        width = rotation == 90 || rotation == 270 ? codedHeight : codedWidth;
        height = rotation == 90 || rotation == 270 ? codedWidth : codedHeight;
        durationUs = format.containsKey(MediaFormat.KEY_DURATION)
                ? format.getLong(MediaFormat.KEY_DURATION) : 0L;
        // Each buffer holds 4 bytes per coded pixel, so a 1920x1080 track needs 8,294,400 bytes
        // per buffer, twice over. width and height are swapped for 90 and 270 degrees, which keeps
        // the byte count.
        rgbaBuffer = ByteBuffer.allocateDirect(width * height * 4);
        pendingRgbaBuffer = ByteBuffer.allocateDirect(width * height * 4);
        // Asking for the flexible YUV 4:2:0 layout is what lets getOutputImage later hand back
        // YUV_420_888 images, which is the only format convertYuv420ToRgba accepts.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            codec = createAndStartDecoder(format, mime);
        } catch (IOException error) {
            extractor.release();
            throw error;
        }
        // Seeking to the previous sync frame means decoding starts at or before startUs.
        // decodeToTime then walks forward past the earlier frames until it reaches the requested
        // time.
        if (startUs > 0L) extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        Log.i(TAG, "JAVA_OPEN source=" + sourceName + " coded=" + codedWidth + "x" + codedHeight
                + " rotation=" + rotation + " durationUs=" + durationUs
                + " startUs=" + startUs + " mime=" + mime
                + " nativeYuv=" + NATIVE_YUV_AVAILABLE);
    }

    private MediaCodec createAndStartDecoder(MediaFormat format, String mime) throws IOException {
        MediaCodec hardwareAttempt = null;
        Throwable lastFailure = null;
        boolean hardwareBudgetAvailable;
        // The budget is read and a slot taken in one locked block, so concurrent constructors
        // cannot all pass the check; the finally block below gives the slot back unless a hardware
        // codec started.
        synchronized (HARDWARE_CODEC_LOCK) {
            // Hardware decoders are a scarce resource; streams beyond the quota use a software decoder.
            hardwareBudgetAvailable = activeHardwareDecoders < MAX_ACTIVE_HARDWARE_DECODERS;
            if (hardwareBudgetAvailable) activeHardwareDecoders++;
        }

        if (hardwareBudgetAvailable) {
            try {
                hardwareAttempt = MediaCodec.createDecoderByType(mime);
                hardwareAttempt.configure(format, null, null, 0);
                hardwareAttempt.start();
                // createDecoderByType may still return a software decoder; such a codec is
                // returned without being counted toward the hardware quota.
                if (!isSoftwareCodecName(hardwareAttempt.getName())) {
                    usesHardwareCodec = true;
                }
                Log.i(TAG, "JAVA_CODEC source=" + sourceName
                        + " name=" + hardwareAttempt.getName() + " fallback=false"
                        + " activeHardware=" + getActiveHardwareDecoderCount());
                return hardwareAttempt;
            } catch (Throwable error) {
                // Only a hardware failure is kept as the cause of the final IOException; software
                // attempts that fail are just logged.
                lastFailure = error;
                releaseCodecQuietly(hardwareAttempt);
                Log.w(TAG, "JAVA_HW_CODEC_UNAVAILABLE source=" + sourceName
                        + " mime=" + mime + "; trying software decoder", error);
            } finally {
                if (!usesHardwareCodec) {
                    synchronized (HARDWARE_CODEC_LOCK) { activeHardwareDecoders--; }
                }
            }
        } else {
            Log.i(TAG, "JAVA_HW_CODEC_LIMIT source=" + sourceName
                    + " activeHardware=" + getActiveHardwareDecoderCount()
                    + "; using software decoder");
        }

        // Tries every software decoder for this MIME type in list order and returns the first one
        // that configures and starts. The IOException below is thrown only when all of them fail.
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (info.isEncoder()) continue;
            if (!supportsType(info, mime)) continue;
            if (!isSoftwareCodec(info)) continue;

            MediaCodec codec = null;
            try {
                codec = MediaCodec.createByCodecName(info.getName());
                codec.configure(format, null, null, 0);
                codec.start();
                Log.i(TAG, "JAVA_CODEC source=" + sourceName
                        + " name=" + codec.getName() + " fallback=true");
                return codec;
            } catch (Throwable error) {
                releaseCodecQuietly(codec);
                Log.w(TAG, "JAVA_SW_CODEC_FAILED source=" + sourceName
                        + " name=" + info.getName(), error);
            }
        }

        IOException failure = new IOException("No decoder resources for " + mime
                + " source=" + sourceName);
        if (lastFailure != null) failure.initCause(lastFailure);
        throw failure;
    }

    private static boolean supportsType(MediaCodecInfo info, String mime) {
        for (String supportedType : info.getSupportedTypes()) {
            if (supportedType.equalsIgnoreCase(mime)) return true;
        }
        return false;
    }

    private static boolean isSoftwareCodec(MediaCodecInfo info) {
        // From API 29 the platform's own flag decides. On earlier versions the name heuristic in
        // isSoftwareCodecName is the only signal.
        if (Build.VERSION.SDK_INT >= 29) return info.isSoftwareOnly();
        return isSoftwareCodecName(info.getName());
    }

    private static boolean isSoftwareCodecName(String rawName) {
        // Lower-casing with Locale.US keeps the prefix checks independent of the device locale.
        String name = rawName.toLowerCase(Locale.US);
        return name.startsWith("omx.google.") || name.startsWith("c2.android.")
                || name.contains(".sw.") || name.contains("software");
    }

    private static void releaseCodecQuietly(MediaCodec codec) {
        // A codec may be null when creation itself threw. Each call has its own try so that
        // release still runs when stop fails.
        if (codec == null) return;
        try { codec.stop(); } catch (Throwable ignored) {}
        try { codec.release(); } catch (Throwable ignored) {}
    }

    /**
     * Decodes until the current frame is the last one at or before targetUs.
     * Returns whether a decoded frame is available.
     */
    public boolean decodeToTime(long targetUs) {
        if (released) return false;
        // Asking for an earlier time than the current frame, for example when looping back to the
        // start, requires a flush and seek. Decoding only moves forward.
        if (currentPtsUs != Long.MIN_VALUE && targetUs < currentPtsUs) resetTo(targetUs);

        int stalled = 0;
        while (true) {
            // Keep one decoded frame pending and promote it only once it is not past the target.
            if (pendingPtsUs != Long.MIN_VALUE) {
                // Example with frames at 0, 33333 and 66666 us and target 50000. Frame 0 is
                // promoted because nothing is shown yet, and 33333 is promoted because it is not
                // past the target. 66666 stays pending and the call returns true, so a later call
                // with a larger target can promote it without decoding again.
                if (currentPtsUs != Long.MIN_VALUE && pendingPtsUs > targetUs) {
                    return currentPtsUs != Long.MIN_VALUE;
                }
                ByteBuffer displayBuffer = rgbaBuffer;
                rgbaBuffer = pendingRgbaBuffer;
                pendingRgbaBuffer = displayBuffer;
                currentPtsUs = pendingPtsUs;
                pendingPtsUs = Long.MIN_VALUE;
                continue;
            }

            // Checked only after the pending frame has been handled, so a last frame decoded
            // together with end of stream can still be promoted by this or a later call.
            if (outputEnded) return currentPtsUs != Long.MIN_VALUE;
            // A queued sample or a queued end-of-stream marker both count as progress for the
            // stall counter.
            boolean progressed = feedInput();

            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
            if (outputIndex >= 0) {
                progressed = true;
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputEnded = true;
                    Log.i(TAG, "JAVA_EOS source=" + sourceName
                            + " decoded=" + decodedFrameCount + " ptsUs=" + currentPtsUs);
                }
                Image image = codec.getOutputImage(outputIndex);
                // The end-of-stream buffer can still carry a frame; it is converted only when it
                // has a payload.
                if (image != null && bufferInfo.size > 0) {
                    long conversionStartedNs = System.nanoTime();
                    convertYuv420ToRgba(image, pendingRgbaBuffer, codedWidth, codedHeight, rotation,
                            colorCoefficients);
                    conversionTotalNs += System.nanoTime() - conversionStartedNs;
                    pendingPtsUs = bufferInfo.presentationTimeUs;
                    decodedFrameCount++;
                    // Log the first frame and every 120th one.
                    if (decodedFrameCount == 1 || decodedFrameCount % 120 == 0)
                        Log.d(TAG, "JAVA_FRAME source=" + sourceName
                                + " decoded=" + decodedFrameCount + " ptsUs=" + pendingPtsUs
                                + " targetUs=" + targetUs + " avgConvertMs="
                                + String.format(Locale.US, "%.2f",
                                conversionTotalNs / 1_000_000.0 / decodedFrameCount));
                    // The image is closed before its output buffer is released back to the codec.
                    image.close();
                }
                codec.releaseOutputBuffer(outputIndex, false);
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                progressed = true;
                MediaFormat outputFormat = codec.getOutputFormat();
                // An HDR transfer from the track is kept even if the output format reports another
                // one, which keeps the fallback matrix selected. Standard and range fall back to
                // the track's values when the output format lacks them.
                int transfer = isHdrTransfer(sourceTransfer)
                        ? sourceTransfer : integer(outputFormat, MediaFormat.KEY_COLOR_TRANSFER, sourceTransfer);
                colorCoefficients = selectColorCoefficients(
                        integer(outputFormat, MediaFormat.KEY_COLOR_STANDARD, sourceStandard),
                        integer(outputFormat, MediaFormat.KEY_COLOR_RANGE, sourceRange), transfer);
            }

            // Any progress resets the idle count, so the exception fires only after
            // MAX_IDLE_DEQUEUES consecutive passes in which nothing was queued or dequeued.
            if (progressed) { stalled = 0; continue; }
            stalled++;
            if (stalled > MAX_IDLE_DEQUEUES) {
                throw new IllegalStateException("Decoder stalled at " + currentPtsUs
                        + "us, target=" + targetUs);
            }
        }
    }

    private boolean feedInput() {
        if (inputEnded) return false;
        int inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        // A negative index means no input slot freed up within the timeout. That is not an error;
        // the caller just tries again on the next pass.
        if (inputIndex < 0) return false;
        ByteBuffer input = codec.getInputBuffer(inputIndex);
        if (input == null) return false;

        int sampleSize = extractor.readSampleData(input, 0);
        // A negative size means the extractor has no more samples. An empty buffer flagged end of
        // stream is queued so that the codec eventually emits its own end-of-stream output.
        if (sampleSize < 0) {
            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputEnded = true;
        } else {
            long sampleTime = extractor.getSampleTime();
            // The extractor's sample time becomes the presentation time that comes back in
            // bufferInfo for the decoded frame.
            codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, 0);
            extractor.advance();
        }
        return true;
    }

    private void resetTo(long targetUs) {
        Log.i(TAG, "JAVA_LOOP_RESET source=" + sourceName
                + " fromPtsUs=" + currentPtsUs + " targetUs=" + targetUs);
        // Flushing before the seek discards samples and frames from the old position, so frames
        // decoded after the reset all come from the new one.
        codec.flush();
        // A negative target is clamped to 0. Clearing both end flags lets feedInput and the output
        // loop resume after a previous end of stream.
        extractor.seekTo(Math.max(0L, targetUs), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        inputEnded = false;
        outputEnded = false;
        // The buffer contents are left in place, but with both timestamps cleared decodeToTime
        // treats them as empty until a new frame is decoded. decodedFrameCount is not reset.
        currentPtsUs = Long.MIN_VALUE;
        pendingPtsUs = Long.MIN_VALUE;
    }

    /**
     * Returns the buffer of the current frame. It has to be fetched again after each decodeToTime,
     * because a promotion swaps it with the pending buffer, and it is null after release.
     */
    public ByteBuffer getRgbaBuffer() { return rgbaBuffer; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public long getDurationUs() { return durationUs; }
    public long getCurrentPtsUs() { return currentPtsUs; }
    public boolean isEnded() { return outputEnded; }

    public void release() {
        // Repeated calls return here, so the hardware count is decremented at most once per
        // instance.
        if (released) return;
        released = true;
        Log.i(TAG, "JAVA_RELEASE source=" + sourceName
                + " decoded=" + decodedFrameCount + " ptsUs=" + currentPtsUs);
        try { if (codec != null) codec.stop(); } catch (Exception ignored) {}
        try { if (codec != null) codec.release(); } catch (Exception ignored) {}
        if (usesHardwareCodec) {
            synchronized (HARDWARE_CODEC_LOCK) {
                // Math.max keeps the shared count from going below zero.
                activeHardwareDecoders = Math.max(0, activeHardwareDecoders - 1);
            }
            usesHardwareCodec = false;
        }
        try { extractor.release(); } catch (Exception ignored) {}
        codec = null;
        rgbaBuffer = null;
        pendingRgbaBuffer = null;
    }

    private static int normalizeRotation(int rotation) {
        // Negative angles wrap around, so -90 becomes 270. Any value that is not a multiple of 90,
        // such as 45, is treated as 0.
        int normalized = rotation % 360;
        if (normalized < 0) normalized += 360;
        return normalized == 90 || normalized == 180 || normalized == 270 ? normalized : 0;
    }

    private static int integer(MediaFormat format, String key, int fallback) {
        return format.containsKey(key) ? format.getInteger(key) : fallback;
    }

    private static int getActiveHardwareDecoderCount() {
        synchronized (HARDWARE_CODEC_LOCK) { return activeHardwareDecoders; }
    }

    /**
     * Returns YUV to RGB coefficients scaled by 256 for BT.709 or BT.601 in limited or full range.
     * Unknown standards and HDR transfers fall back to the BT.601 limited-range matrix.
     */
    private static int[] selectColorCoefficients(int standard, int range, int transfer) {
        // The array order is {yOffset, yScale, crToR, cbToG, crToG, cbToB}. For limited range,
        // Y=16 gives 0 after the offset, and Y=235 gives (235-16)*298 = 65262, with (65262+128)>>8
        // = 255. So the limited span 16 to 235 stretches to 0 to 255, while full range uses offset
        // 0 and scale 256.
        boolean knownStandard = standard == MediaFormat.COLOR_STANDARD_BT709
                || standard == MediaFormat.COLOR_STANDARD_BT601_PAL
                || standard == MediaFormat.COLOR_STANDARD_BT601_NTSC;
        if (!knownStandard || isHdrTransfer(transfer))
            // {yOffset, yScale, crToR, cbToG, crToG, cbToB}
            return new int[] {16, 298, 409, 100, 208, 516};
        boolean fullRange = range == MediaFormat.COLOR_RANGE_FULL;
        boolean bt709 = standard == MediaFormat.COLOR_STANDARD_BT709;
        int y = fullRange ? 0 : 16;
        int scale = fullRange ? 256 : 298;
        int crToR = bt709 ? (fullRange ? 403 : 459) : (fullRange ? 359 : 409);
        int cbToG = bt709 ? (fullRange ? 48 : 55) : (fullRange ? 88 : 100);
        int crToG = bt709 ? (fullRange ? 120 : 136) : (fullRange ? 183 : 208);
        int cbToB = bt709 ? (fullRange ? 475 : 541) : (fullRange ? 454 : 516);
        return new int[] {y, scale, crToR, cbToG, crToG, cbToB};
    }

    private static boolean isHdrTransfer(int transfer) {
        return transfer == MediaFormat.COLOR_TRANSFER_ST2084 || transfer == MediaFormat.COLOR_TRANSFER_HLG;
    }

    /** Converts a YUV_420_888 image into RGBA8 bytes. */
    private static void convertYuv420ToRgba(Image image, ByteBuffer rgbaBuffer,
            int width, int height, int rotation, int[] colorCoefficients) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalStateException("Unsupported decoder image format: " + image.getFormat());
        }
        Image.Plane[] planes = image.getPlanes();
        // Y, U and V are read from planes 0, 1 and 2 in that order; fewer than three planes cannot
        // be converted.
        if (planes.length < 3) throw new IllegalStateException("Missing YUV planes");

        ByteBuffer y = planes[0].getBuffer();
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        // width and height here are the coded dimensions passed in by decodeToTime, which match
        // the size of the RGBA buffers.
        convertYuvPlanes(y, planes[0].getRowStride(), planes[0].getPixelStride(),
                u, planes[1].getRowStride(), planes[1].getPixelStride(),
                v, planes[2].getRowStride(), planes[2].getPixelStride(),
                rgbaBuffer, width, height, rotation, colorCoefficients, NATIVE_YUV_AVAILABLE);
    }

    private static void convertYuvPlanes(ByteBuffer y, int yRow, int yPixel,
            ByteBuffer u, int uRow, int uPixel, ByteBuffer v, int vRow, int vPixel,
            ByteBuffer rgbaBuffer, int width, int height, int rotation, int[] coeff,
            boolean useNative) {
        int yOffset = coeff[0];
        int yScale = coeff[1];
        int crToR = coeff[2];
        int cbToG = coeff[3];
        int crToG = coeff[4];
        int cbToB = coeff[5];
        if (useNative) {
            // Each plane's current position is passed along with its row and pixel strides, so the
            // native side receives where the plane data begins. Resetting position and limit
            // afterwards leaves the whole frame readable from offset 0.
            nativeConvertYuv420ToRgba(y, y.position(), yRow, yPixel,
                    u, u.position(), uRow, uPixel, v, v.position(), vRow, vPixel,
                    rgbaBuffer, width, height, rotation, yOffset, yScale,
                    crToR, cbToG, crToG, cbToB);
            ((Buffer) rgbaBuffer).position(0);
            ((Buffer) rgbaBuffer).limit(rgbaBuffer.capacity());
            return;
        }
        ((Buffer) rgbaBuffer).clear();
        // A frame turned by 90 or 270 degrees is written in rows of its coded height.
        int dstWidth = rotation == 90 || rotation == 270 ? height : width;
        for (int row = 0; row < height; row++) {
            int yBase = y.position() + row * yRow;
            // Chroma is subsampled by two in both directions, so luma row 5, column 7 reads chroma
            // row 2, column 3.
            int uvRow = row >> 1;
            for (int col = 0; col < width; col++) {
                int yy = (y.get(yBase + col * yPixel) & 0xff);
                int uvCol = col >> 1;
                // Subtracting 128 centers each chroma sample on zero, so a neutral gray pixel with
                // U=V=128 contributes no color.
                int u8 = (u.get(u.position() + uvRow * uRow + uvCol * uPixel) & 0xff)
                        - 128;
                int v8 = (v.get(v.position() + uvRow * vRow + uvCol * vPixel) & 0xff)
                        - 128;
                // Y values below the offset are clamped to 0 before scaling, so limited-range
                // footroom never produces a negative base.
                int yAdjusted = Math.max(0, yy - yOffset) * yScale;
                // Adding 128 before shifting right by 8 rounds the 256-scaled sum to the nearest
                // integer instead of truncating. clamp then keeps the result in the byte range.
                int r = clamp((yAdjusted + crToR * v8 + 128) >> 8);
                int g = clamp((yAdjusted - cbToG * u8 - crToG * v8 + 128) >> 8);
                int b = clamp((yAdjusted + cbToB * u8 + 128) >> 8);
                // The frame is turned clockwise by rotation, and its rows are written bottom up.
                int dstCol = rotation == 90 ? height - 1 - row : rotation == 270 ? row
                        : rotation == 180 ? width - 1 - col : col;
                int dstRow = rotation == 90 ? width - 1 - col : rotation == 270 ? col
                        : rotation == 180 ? row : height - 1 - row;
                int dstIndex = (dstRow * dstWidth + dstCol) * 4;
                rgbaBuffer.put(dstIndex, (byte) r);
                rgbaBuffer.put(dstIndex + 1, (byte) g);
                rgbaBuffer.put(dstIndex + 2, (byte) b);
                // Alpha is always fully opaque.
                rgbaBuffer.put(dstIndex + 3, (byte) 0xff);
            }
        }
        ((Buffer) rgbaBuffer).position(0);
        ((Buffer) rgbaBuffer).limit(rgbaBuffer.capacity());
    }

    /**
     * Limits a channel to 0..255. For example, -4 becomes 0 and 300 becomes 255.
     */
    private static int clamp(int value) { return value < 0 ? 0 : Math.min(value, 255); }

    /**
     * Receives the same six coefficients as the Java loop, in the same order, with the coefficient
     * array's Y offset passed as yShift.
     */
    private static native void nativeConvertYuv420ToRgba(ByteBuffer y, int yOffset, int yRow, int yPixel,
            ByteBuffer u, int uOffset, int uRow, int uPixel,
            ByteBuffer v, int vOffset, int vRow, int vPixel, ByteBuffer rgba,
            int width, int height, int rotation, int yShift, int yScale,
            int crToR, int cbToG, int crToG, int cbToB);

    private static String shortName(String path) {
        if (path == null) return "null";
        // Both slash styles are checked, so "a/b\c.mp4" gives "c.mp4". A path without a separator
        // is returned whole, and null becomes the string "null" for logging.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash >= 0 ? path.substring(slash + 1) : path;
    }
}
