/*
 * Decodes the first video track of a file tagged BT.2020 HLG or PQ through MediaCodec into a
 * SurfaceTexture, and on each request redraws the latched frame into an RGBA16F texture as
 * HLG-coded RGB. The constructor reads and checks the track's color tags, then builds the external
 * texture, its Surface, the render target and the shader program, and finally configures the
 * codec. request starts the codec on first use, seeks when needed, feeds samples until a frame at
 * or past the asked time is latched, then draws it. A GL context must be current on the
 * constructing thread, and request and close run only on that thread. Frame-available callbacks
 * arrive on a private HandlerThread and reach request through frameLock.
 */
package com.talvonia.hdr;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES31;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

@SuppressWarnings("unused")
public final class HDRGpuDecoder implements AutoCloseable {
    /**
     * Output size after the maxDimension limit; it is the size of the RGBA16F texture, and
     * rotation is not applied to it.
     */
    public final int width;
    public final int height;
    /**
     * Rotation read from the container; the codec is configured with rotation cleared, so this
     * angle is left for callers to apply.
     */
    public final int rotation;
    /**
     * Zero when the container reports no duration.
     */
    public final long durationUs;

    /**
     * GLSL that turns PQ-coded RGB into HLG-coded RGB: it inverts the PQ curve into light scaled
     * so a code of 1.0 gives 10, divides by the largest channel when that exceeds 1 (so code 1.0
     * ends at exactly 1.0), divides by luminance to the power 1/6, then encodes with sqrt(3x)
     * below 1/12 and a log segment above.
     */
    public static final String PQ_TO_HLG_GLSL =
            "vec3 pqToHLG(vec3 code){" +
            "vec3 p=pow(clamp(code,0.0,1.0),vec3(1.0/78.84375));" +
            "vec3 light=10.0*pow(max(p-vec3(0.8359375),vec3(0.0))/(vec3(18.8515625)-18.6875*p),vec3(1.0/0.1593017578125));" +
            "light/=max(1.0,max(light.r,max(light.g,light.b)));" +
            "float luminance=dot(light,vec3(0.2627,0.6780,0.0593));" +
            "vec3 scene=light/pow(max(luminance,1e-12),1.0/6.0);" +
            "vec3 high=0.17883277*log(max(12.0*scene-0.28466892,vec3(1e-12)))+0.55991073;" +
            "return mix(sqrt(3.0*scene),high,step(vec3(1.0/12.0),scene));}";

    /**
     * Guards available: the callback thread sets it and notifies, and request clears it and waits
     * on it.
     */
    private final Object frameLock = new Object();
    /**
     * Thread id captured at construction; checkThread compares against it because the GL objects
     * belong to the context current on this thread.
     */
    private final int ownerTid = android.os.Process.myTid();
    /**
     * Coded size of the track; it sets the SurfaceTexture buffer size and decides whether sampling
     * can be pixel-exact.
     */
    private final int sourceWidth;
    private final int sourceHeight;
    /**
     * Track transfer and range, checked once in the constructor and passed to the shader as the
     * pqInput and fullRange uniforms on every draw.
     */
    private final int transfer;
    private final int range;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private SurfaceTexture texture;
    private HandlerThread callbacks;
    private Surface surface;
    /**
     * GL object names; each stays 0 until created, so close deletes only those that exist.
     */
    private int external;
    private int output;
    private int fbo;
    private int program;
    /**
     * Matrix last read from the SurfaceTexture; samplingTransform is what the shader actually uses
     * and is replaced after each latched frame.
     */
    private final float[] transform = new float[16];
    private float[] samplingTransform = new float[16];
    /**
     * Long.MIN_VALUE means no frame has been latched since construction or the last seek;
     * lastRequestUs uses it for "no request yet".
     */
    private long currentPts = Long.MIN_VALUE;
    private long lastRequestUs = Long.MIN_VALUE;
    private boolean started;
    /**
     * End-of-stream markers for the codec's input and output sides; both are cleared on every
     * seek.
     */
    private boolean inputEnded;
    private boolean outputEnded;
    private boolean available;
    /**
     * True between updateTexImage and close, so close knows an image is held and must be released.
     */
    private boolean imageLatched;
    private boolean closed;
    /**
     * Filled from the codec's output format; the crop fields stay -1 when the decoder reports no
     * crop.
     */
    private int bufferWidth;
    private int bufferHeight;
    private int cropLeft;
    private int cropTop;
    private int cropRight = -1;
    private int cropBottom = -1;

    public HDRGpuDecoder(String path) throws IOException {
        this(path, 0);
    }

    public HDRGpuDecoder(String path, int maxDimension) throws IOException {
        // Zero means no limit on the output size.
        if (maxDimension < 0) {
            throw new IllegalArgumentException("Negative HDR output limit");
        }
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            MediaFormat selected = null;
            // Only the first track with a video/ mime type is selected and decoded.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(index);
                    selected = format;
                    break;
                }
            }
            if (selected == null) {
                throw new IOException("No video track");
            }
            transfer = integer(selected, MediaFormat.KEY_COLOR_TRANSFER, -1);
            // Both the transfer (HLG or PQ) and the BT.2020 standard must be tagged; an untagged
            // track fails here because the defaults are -1.
            if ((transfer != MediaFormat.COLOR_TRANSFER_HLG && transfer != MediaFormat.COLOR_TRANSFER_ST2084)
                    || integer(selected, MediaFormat.KEY_COLOR_STANDARD, -1) != MediaFormat.COLOR_STANDARD_BT2020) {
                throw new IOException("This decoder backend currently requires tagged BT2020 HLG or PQ input");
            }
            // An absent range key is treated as limited range.
            range = integer(selected, MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
            if (range != MediaFormat.COLOR_RANGE_LIMITED && range != MediaFormat.COLOR_RANGE_FULL) {
                throw new IOException("Unknown HDR range");
            }
            sourceWidth = selected.getInteger(MediaFormat.KEY_WIDTH);
            sourceHeight = selected.getInteger(MediaFormat.KEY_HEIGHT);
            if (sourceWidth <= 0 || sourceHeight <= 0) {
                throw new IOException("Invalid HDR source dimensions");
            }
            // Example: a 3840x2160 source with maxDimension 1920 gives scale 0.5 and a 1920x1080
            // output; with maxDimension 4096 the scale is capped at 1.0 and the size stays
            // 3840x2160.
            double scale = maxDimension == 0
                    ? 1.0
                    : Math.min(1.0, maxDimension / (double) Math.max(sourceWidth, sourceHeight));
            width = Math.max(1, (int) Math.round(sourceWidth * scale));
            height = Math.max(1, (int) Math.round(sourceHeight * scale));
            rotation = integer(selected, MediaFormat.KEY_ROTATION, 0);
            durationUs = selected.containsKey(MediaFormat.KEY_DURATION)
                    ? selected.getLong(MediaFormat.KEY_DURATION)
                    : 0;
            // Cleared on the format handed to configure, so decoded frames reach the texture
            // unrotated.
            selected.setInteger(MediaFormat.KEY_ROTATION, 0);
            // Dolby Vision is accepted only as HLG with profile DvheSt, and is rewritten to an HEVC
            // Main10 format so a regular HEVC decoder can be found for it; the level is removed
            // with it.
            if (MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION.equals(selected.getString(MediaFormat.KEY_MIME))) {
                if (transfer != MediaFormat.COLOR_TRANSFER_HLG
                        || integer(selected, MediaFormat.KEY_PROFILE, -1)
                                != MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheSt) {
                    throw new IOException("Unsupported Dolby Vision base-layer profile");
                }
                selected.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_HEVC);
                selected.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10);
                selected.removeKey(MediaFormat.KEY_LEVEL);
            }
            // glGetString needs a current context; without one it returns null and construction
            // fails here.
            String extensions = GLES31.glGetString(GLES31.GL_EXTENSIONS);
            if (extensions == null || !extensions.contains("GL_EXT_YUV_target")) {
                throw new IOException("HDR YUV texture sampling unavailable");
            }
            int[] names = new int[1];
            GLES31.glGenTextures(1, names, 0);
            external = names[0];
            GLES31.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, external);
            GLES31.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES31.GL_TEXTURE_MIN_FILTER, GLES31.GL_LINEAR);
            GLES31.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES31.GL_TEXTURE_MAG_FILTER, GLES31.GL_LINEAR);
            texture = new SurfaceTexture(external);
            // Frames are sized at the coded source size, independent of the scaled output.
            texture.setDefaultBufferSize(sourceWidth, sourceHeight);
            callbacks = new HandlerThread("TALVONIA HDR decoder frames");
            callbacks.start();
            // Runs on the callbacks thread, not the decoding thread, so request can block on
            // frameLock while the frame is delivered.
            texture.setOnFrameAvailableListener(frame -> {
                synchronized (frameLock) {
                    available = true;
                    frameLock.notifyAll();
                }
            }, new Handler(callbacks.getLooper()));
            surface = new Surface(texture);
            GLES31.glGenTextures(1, names, 0);
            output = names[0];
            GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, output);
            // Immutable RGBA16F storage at the output size; the FBO below renders into it.
            GLES31.glTexStorage2D(
                    GLES31.GL_TEXTURE_2D, 1, GLES31.GL_RGBA16F, width, height);
            GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MIN_FILTER, GLES31.GL_LINEAR);
            GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MAG_FILTER, GLES31.GL_LINEAR);
            GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE);
            GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE);
            GLES31.glGenFramebuffers(1, names, 0);
            fbo = names[0];
            GLES31.glBindFramebuffer(GLES31.GL_FRAMEBUFFER, fbo);
            GLES31.glFramebufferTexture2D(GLES31.GL_FRAMEBUFFER, GLES31.GL_COLOR_ATTACHMENT0,
                    GLES31.GL_TEXTURE_2D, output, 0);
            if (GLES31.glCheckFramebufferStatus(GLES31.GL_FRAMEBUFFER) != GLES31.GL_FRAMEBUFFER_COMPLETE) {
                throw new IOException("Decoder RGBA16F target incomplete");
            }
            // The fragment shader reads raw Y'CbCr through the YUV-target sampler, expands
            // limited-range 10-bit codes (Y 64..940 maps to 0..1, since (940-64)/876 = 1; chroma
            // 960 maps to 0.5, since (960-512)/896 = 0.5), converts to RGB, and runs pqToHLG only
            // when pqInput is 1.
            String fragment = "#version 300 es\n"
                    + "#extension GL_EXT_YUV_target : require\n"
                    + "precision highp float;"
                    + "uniform __samplerExternal2DY2YEXT source;"
                    + "uniform mat4 transform;"
                    + "uniform int fullRange;"
                    + "uniform int pqInput;"
                    + "in vec2 uv;out vec4 color;"
                    + PQ_TO_HLG_GLSL
                    + "void main(){"
                    + "vec3 yuv=texture(source,(transform*vec4(uv,0,1)).xy).xyz;"
                    + "float y=fullRange==1?yuv.x:(yuv.x-64.0/1023.0)*(1023.0/876.0);"
                    + "vec2 c=(yuv.yz-vec2(512.0/1023.0))*(fullRange==1?1.0:1023.0/896.0);"
                    + "vec3 rgb=vec3(y+1.4746*c.y,y-0.164553*c.x-0.571353*c.y,y+1.8814*c.x);"
                    + "color=vec4(pqInput==1?pqToHLG(rgb):rgb,1);}";
            program = HDREglEncoder.link(fragment);
            // Uses the format after any Dolby Vision rewrite, so the base layer is matched as
            // HEVC.
            String decoder = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(selected);
            if (decoder == null) {
                throw new IOException("No HDR decoder for source");
            }
            codec = MediaCodec.createByCodecName(decoder);
            // Output goes to the SurfaceTexture's Surface; start is deferred to the first request.
            codec.configure(selected, surface, null, 0);
        } catch (Exception failure) {
            try {
                close();
            } catch (Exception closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw new IOException("HDR decoder initialization failed", failure);
        }
    }

    /**
     * Returns the fallback when the key is absent rather than letting getInteger throw.
     */
    private static int integer(MediaFormat format, String key, int fallback) {
        return format.containsKey(key) ? format.getInteger(key) : fallback;
    }

    @Override
    @SneakyThrows
    public void close() {
        // Checked before closed, so a call from another thread throws even after close.
        checkThread();
        if (closed) {
            return;
        }
        // Set before any release so a repeated call returns at once, even if this one ends by
        // throwing.
        closed = true;
        IOException failure = null;
        // The listener is detached first so no frame callbacks run during teardown.
        if (texture != null) {
            try {
                texture.setOnFrameAvailableListener(null);
            } catch (RuntimeException error) {
                failure = record(failure, error);
            }
            // glFinish waits for draws that may still read the latched image before
            // releaseTexImage gives it back.
            if (imageLatched) {
                try {
                    GLES31.glFinish();
                    texture.releaseTexImage();
                    imageLatched = false;
                } catch (RuntimeException error) {
                    failure = record(failure, error);
                }
            }
        }
        // Flush and stop only after request has started the codec; release runs either way, and
        // each step records its own failure so later steps still run.
        if (codec != null) {
            if (started) {
                try {
                    codec.flush();
                } catch (RuntimeException error) {
                    failure = record(failure, error);
                }
            }
            try {
                if (started) {
                    codec.stop();
                }
            } catch (RuntimeException error) {
                failure = record(failure, error);
            }
            try {
                codec.release();
            } catch (RuntimeException error) {
                failure = record(failure, error);
            }
        }
        // The Surface is released before the SurfaceTexture it wraps.
        if (surface != null) {
            try {
                surface.release();
            } catch (RuntimeException error) {
                failure = record(failure, error);
            }
        }
        if (texture != null) {
            try {
                texture.setOnFrameAvailableListener(null);
            } catch (RuntimeException error) {
                failure = record(failure, error);
            }
            try {
                texture.release();
            } catch (RuntimeException error) {
                failure = record(failure, error);
            }
        }
        // quitSafely lets queued callbacks finish; a thread still alive after two seconds or an
        // interrupt is recorded rather than thrown at once.
        if (callbacks != null) {
            callbacks.quitSafely();
            try {
                callbacks.join(2000);
                if (callbacks.isAlive()) {
                    failure = record(failure, new IOException("HDR frame callback thread did not exit"));
                }
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                failure = record(failure, error);
            }
        }
        if (extractor != null) {
            try {
                extractor.release();
            } catch (RuntimeException error) {
                failure = record(failure, error);
            }
        }
        // GL deletes need the context that created the objects to be current on this thread.
        if (program != 0) {
            GLES31.glDeleteProgram(program);
        }
        if (fbo != 0) {
            GLES31.glDeleteFramebuffers(1, new int[]{fbo}, 0);
        }
        if (output != 0) {
            GLES31.glDeleteTextures(1, new int[]{output}, 0);
        }
        if (external != 0) {
            GLES31.glDeleteTextures(1, new int[]{external}, 0);
        }
        // The first failure carries all later ones as suppressed; SneakyThrows lets close throw
        // the IOException.
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Wraps the first failure in an IOException and attaches each later one to it as suppressed.
     */
    private static IOException record(IOException first, Exception later) {
        if (first == null) {
            return new IOException(later);
        }
        first.addSuppressed(later);
        return first;
    }

    private void checkThread() {
        if (ownerTid != android.os.Process.myTid()) {
            throw new IllegalStateException("Wrong HDR decoder thread");
        }
    }

    /**
     * Long.MIN_VALUE until a frame is latched, and again right after a seek.
     */
    public long presentationTimeUs() {
        return currentPts;
    }

    @SuppressWarnings("resource")
    public int request(long timeUs) throws IOException {
        checkThread();
        if (closed) {
            throw new IOException("Decoder closed");
        }
        if (timeUs < 0) {
            throw new IllegalArgumentException("Negative source time");
        }
        if (!started) {
            codec.start();
            started = true;
        }
        // Seeks on a first request past zero, on a backward request, or on a jump over one second.
        // Example: after 2,000,000 µs, asking 3,500,000 seeks (gap 1.5 s) while 2,500,000 just
        // decodes forward.
        boolean first = lastRequestUs == Long.MIN_VALUE;
        if (first ? timeUs > 0
                : timeUs < lastRequestUs || timeUs - lastRequestUs > 1_000_000L) {
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // On the first request the codec was just started and holds nothing, so flush is only
            // needed later.
            if (!first) {
                codec.flush();
            }
            inputEnded = false;
            outputEnded = false;
            currentPts = Long.MIN_VALUE;
        }
        lastRequestUs = timeUs;
        // One ten-second budget covers the whole call, including the waits for frame callbacks.
        long deadline = System.nanoTime() + 10_000_000_000L;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Frames before timeUs are latched and then replaced; the loop stops at the first frame
        // with a pts at or past timeUs.
        while (currentPts == Long.MIN_VALUE || currentPts < timeUs) {
            // At end of stream the last latched frame is kept even when it is earlier than timeUs;
            // no frame at all is an error.
            if (outputEnded) {
                if (currentPts == Long.MIN_VALUE) {
                    throw new IOException("Decoder returned no frames");
                }
                break;
            }
            if (System.nanoTime() > deadline) {
                throw new IOException("HDR decode timeout");
            }
            // Input is offered without blocking, one sample per turn, until the extractor runs out
            // and an end-of-stream buffer is queued.
            if (!inputEnded) {
                int input = codec.dequeueInputBuffer(0);
                if (input >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(input);
                    if (buffer == null) {
                        throw new IOException("Missing decoder input");
                    }
                    ((Buffer) buffer).clear();
                    int size = extractor.readSampleData(buffer, 0);
                    if (size < 0) {
                        codec.queueInputBuffer(input, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEnded = true;
                    } else {
                        codec.queueInputBuffer(input, 0, size,
                                extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            // Waits up to 10 ms for output, so the loop alternates feeding and draining.
            int output = codec.dequeueOutputBuffer(info, 10_000);
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                bufferWidth = integer(format, MediaFormat.KEY_WIDTH, 0);
                bufferHeight = integer(format, MediaFormat.KEY_HEIGHT, 0);
                cropLeft = integer(format, "crop-left", 0);
                cropTop = integer(format, "crop-top", 0);
                cropRight = integer(format, "crop-right", -1);
                cropBottom = integer(format, "crop-bottom", -1);
                // The decoder's output tags must keep the track's transfer and BT.2020, since the
                // shader uniforms assume them.
                if (integer(format, MediaFormat.KEY_COLOR_TRANSFER, -1) != transfer
                        || integer(format, MediaFormat.KEY_COLOR_STANDARD, -1)
                        != MediaFormat.COLOR_STANDARD_BT2020) {
                    throw new IOException("Decoder changed HDR color tags: " + format);
                }
                continue;
            }
            if (output >= 0) {
                // Empty buffers, such as a bare end-of-stream buffer, are released without
                // rendering and do not change the latched frame.
                boolean render = info.size > 0;
                // Cleared before the release so that only the callback for this buffer can end the
                // wait below.
                synchronized (frameLock) {
                    available = false;
                }
                codec.releaseOutputBuffer(output, render);
                if (render) {
                    synchronized (frameLock) {
                        while (!available) {
                            long remaining = deadline - System.nanoTime();
                            if (remaining <= 0) {
                                throw new IOException("HDR SurfaceTexture timeout");
                            }
                            try {
                                frameLock.wait(Math.max(1, remaining / 1_000_000));
                            } catch (InterruptedException error) {
                                Thread.currentThread().interrupt();
                                throw new IOException(error);
                            }
                        }
                    }
                    // Latches the new image into the external texture; this must be done on the GL
                    // thread.
                    texture.updateTexImage();
                    imageLatched = true;
                    texture.getTransformMatrix(transform);
                    // Unscaled output samples exact source pixels; scaled output keeps the texture transform.
                    samplingTransform = width == sourceWidth && height == sourceHeight
                            ? HDRTextureGeometry.forPixelCopy(transform, bufferWidth, bufferHeight,
                                    cropLeft, cropTop, cropRight, cropBottom, sourceWidth, sourceHeight)
                            : transform.clone();
                    // Recorded only for rendered buffers, so currentPts always matches the latched
                    // image.
                    currentPts = info.presentationTimeUs;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputEnded = true;
                }
            }
        }
        // The draw always happens, even when no new frame was latched, and overwrites the whole
        // output at the output size.
        GLES31.glBindFramebuffer(GLES31.GL_FRAMEBUFFER, fbo);
        GLES31.glViewport(0, 0, width, height);
        GLES31.glDisable(GLES31.GL_BLEND);
        GLES31.glDisable(GLES31.GL_DEPTH_TEST);
        GLES31.glUseProgram(program);
        GLES31.glActiveTexture(GLES31.GL_TEXTURE0);
        GLES31.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, external);
        // Uniform locations are looked up on every call; texture unit 0 matches the external
        // texture bound just above.
        GLES31.glUniform1i(GLES31.glGetUniformLocation(program, "source"), 0);
        GLES31.glUniform1i(GLES31.glGetUniformLocation(program, "fullRange"),
                range == MediaFormat.COLOR_RANGE_FULL ? 1 : 0);
        GLES31.glUniform1i(GLES31.glGetUniformLocation(program, "pqInput"),
                transfer == MediaFormat.COLOR_TRANSFER_ST2084 ? 1 : 0);
        GLES31.glUniformMatrix4fv(GLES31.glGetUniformLocation(program, "transform"),
                1, false, samplingTransform, 0);
        // Three vertices with the program from HDREglEncoder.link fill the RGBA16F target.
        GLES31.glDrawArrays(GLES31.GL_TRIANGLES, 0, 3);
        // Any GL error left by the decode or the draw makes the call fail.
        int error = GLES31.glGetError();
        if (error != GLES31.GL_NO_ERROR) {
            throw new IOException("HDR decode GPU error " + error);
        }
        return output;
    }

    /**
     * Both getters return copies so callers cannot alter the decoder's matrices.
     */
    public float[] samplingTransform() {
        return samplingTransform.clone();
    }

    public float[] textureTransform() {
        return transform.clone();
    }
}
