/*
 * Encodes GLES textures to an MP4 file. The constructor sets up a MediaCodec video encoder (HEVC
 * Main10 tagged BT.2020 HLG for HDR, AVC for SDR) whose input surface is an EGL window of a
 * private context that shares objects with the caller's, and a MediaMuxer at the path. submit
 * draws one texture into that surface under the caller's fence, stamps it and drains the encoder;
 * finish ends the stream and the file; close releases everything. The caller's EGL binding is
 * restored after every call that changes it.
 */
package com.talvonia.hdr;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGL15;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Callers run submit any number of times, then finish once, then close; submit and finish throw
 * once the encoder is closed, and a constructor that fails has already closed itself.
 */
public final class HDREglEncoder implements AutoCloseable {
    /**
     * One triangle over the whole viewport from gl_VertexID alone, so callers draw three vertices
     * with no arrays bound; uv runs 0..1 across the visible part.
     */
    private static final String FULL_SCREEN_TRIANGLE = "#version 300 es\n"
            + "out vec2 uv;void main(){"
            + "vec2 p=vec2(float((gl_VertexID<<1)&2),float(gl_VertexID&2));"
            + "uv=p;gl_Position=vec4(p*2.0-1.0,0.0,1.0);}";
    /**
     * Requested as 1 in the config search below so the chosen config can render into the codec's
     * input surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * Colour space value given to the window surface only when hdr is set.
     */
    private static final int EGL_GL_COLORSPACE_BT2020_HLG_EXT = 0x3540;
    private static final long DRAIN_TIMEOUT_US = 10_000;
    /**
     * With the 10 ms wait above, drain(true) throws on the 501st empty wait in a row, about 5 s
     * with no output; any buffer resets the count.
     */
    private static final int MAX_IDLE_DRAINS = 500;

    private final int width;
    private final int height;
    private final EGLDisplay display;
    /**
     * Reused by every dequeue; drain reads its offset, size and flags right after each one.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * codec, muxer and input stay null until created, so close can run after a constructor that
     * failed part way.
     */
    private MediaCodec codec;
    private MediaMuxer muxer;
    private Surface input;
    /**
     * Start as the EGL "none" values so close destroys only what was actually created.
     */
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface window = EGL14.EGL_NO_SURFACE;
    private int program;
    /**
     * Set when the output format arrives; -1 until then.
     */
    private int track = -1;
    /**
     * These flags let close stop only what was started; finish clears muxerStarted after stopping
     * so close does not stop the muxer twice.
     */
    private boolean codecStarted;
    private boolean muxerStarted;
    private boolean closed;

    public HDREglEncoder(String path, int width, int height, int bitrate, EGLDisplay display,
            EGLContext shared, boolean hdr) throws IOException {
        this.width = width;
        this.height = height;
        this.display = display;
        String mime = hdr ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // Nominal 30 fps and a key frame every second; the timestamps written come from submit's
        // ptsNanos.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        if (hdr) {
            format.setInteger(MediaFormat.KEY_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10);
            format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT2020);
            format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_HLG);
            format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        }
        try {
            codec = MediaCodec.createEncoderByType(mime);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be made after configure and before start; the EGL window
            // below wraps it, so EGL setup comes after.
            input = codec.createInputSurface();
            codec.start();
            codecStarted = true;
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // 10 bits per colour with 2 of alpha fill 32 bits per pixel (10+10+10+2); SDR uses 8
            // for each channel.
            int bits = hdr ? 10 : 8;
            EGLConfig[] config = new EGLConfig[1];
            int[] count = new int[1];
            // eglChooseConfig can succeed yet match nothing, so a zero count is treated as failure
            // too.
            if (!EGL14.eglChooseConfig(display, new int[]{
                    EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                    EGL14.EGL_RED_SIZE, bits, EGL14.EGL_GREEN_SIZE, bits, EGL14.EGL_BLUE_SIZE, bits,
                    EGL14.EGL_ALPHA_SIZE, hdr ? 2 : 8, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE},
                    0, config, 0, 1, count, 0) || count[0] == 0) {
                throw new IOException("No recordable EGL config");
            }
            // Sharing with the caller's context makes the caller's texture names valid here;
            // version 3 matches the ES 3.00 shaders.
            context = EGL14.eglCreateContext(display, config[0], shared,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
            window = EGL14.eglCreateWindowSurface(display, config[0], input, hdr
                    ? new int[]{EGL15.EGL_GL_COLORSPACE, EGL_GL_COLORSPACE_BT2020_HLG_EXT, EGL14.EGL_NONE}
                    : new int[]{EGL14.EGL_NONE}, 0);
            // EGL reports creation failure through these return values rather than by throwing.
            if (context.equals(EGL14.EGL_NO_CONTEXT) || window.equals(EGL14.EGL_NO_SURFACE)) {
                throw new IOException("Encoder EGL setup failed " + EGL14.eglGetError());
            }
            // The shader turns linear BT.709 light into the output's code values: BT.2020 HLG for
            // HDR, sRGB for SDR. Values above 1.0 clip.
            String encode = hdr
                    ? "vec3 l=clamp(mat3(0.6274,0.0691,0.0164,0.3293,0.9195,0.0880,0.0433,0.0114,0.8956)*c,0.0,1.0);"
                    + "c=mix(sqrt(3.0*l),0.17883277*log(max(12.0*l-0.28466892,vec3(1e-12)))+0.55991073,"
                    + "step(vec3(1.0/12.0),l));"
                    : "vec3 l=clamp(c,0.0,1.0);"
                    + "c=mix(12.92*l,1.055*pow(l,vec3(1.0/2.4))-0.055,step(vec3(0.0031308),l));";
            // Linking needs a current context; the encoder's is bound for it and the caller's is
            // put back even if linking throws.
            Binding caller = bind();
            try {
                program = link("#version 300 es\nprecision highp float;"
                        + "uniform sampler2D frame;in vec2 uv;out vec4 color;void main(){"
                        + "vec3 c=texture(frame,uv).rgb;" + encode + "color=vec4(c,1.0);}");
            } finally {
                caller.restore();
            }
        } catch (IOException | RuntimeException failure) {
            // Releases whatever was made so far, then rethrows the original failure.
            close();
            throw failure;
        }
    }

    /** Compiles the full-screen-triangle vertex shader with the given fragment shader and links them. */
    public static int link(String fragmentSource) throws IOException {
        // Needs a current GLES 3 context; the caller owns the returned program. On any failure no
        // shader or program object is left: the vertex shader is deleted if the fragment one
        // fails, the program if linking fails.
        int vertex = compile(GLES20.GL_VERTEX_SHADER, FULL_SCREEN_TRIANGLE);
        int fragment;
        try {
            fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        } catch (IOException failure) {
            GLES20.glDeleteShader(vertex);
            throw failure;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // The program keeps the compiled stages; the shader objects are no longer needed.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A zero name means the program was never created; the log is read before the program is
        // deleted.
        if (program == 0 || status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new IOException("Shader link failed: " + log);
        }
        return program;
    }

    private static int compile(int type, String source) throws IOException {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // On failure the shader is deleted and its info log goes into the exception.
        if (shader == 0 || status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IOException("Shader compile failed: " + log);
        }
        return shader;
    }

    /**
     * Waits on the caller's fence in the encoder context, draws the texture as one frame at
     * ptsNanos and writes whatever the encoder has ready.
     */
    public void submit(int texture, long sync, long ptsNanos) throws IOException {
        // After close the context and window are destroyed, so drawing is refused.
        if (closed) throw new IOException("Encoder closed");
        Binding caller = bind();
        try {
            // Makes this context's GPU work wait for the caller's fence without blocking the CPU,
            // so the texture is not sampled before the caller has finished writing it. The fence
            // is not deleted here.
            GLES30.glWaitSync(sync, 0, GLES30.GL_TIMEOUT_IGNORED);
            // Full encoder size, with no blending or depth test, so every pixel comes straight
            // from the shader.
            GLES20.glViewport(0, 0, width, height);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Points the sampler at unit 0, where the texture was just bound.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "frame"), 0);
            // Three vertices with no arrays bound make the full-screen triangle.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) throw new IOException("HDR encode GL error " + error);
            // Applies to the frame swapped next; the encoder reports it in microseconds, e.g.
            // 33_333_333 ns becomes 33_333 µs.
            EGLExt.eglPresentationTimeANDROID(display, window, ptsNanos);
            if (!EGL14.eglSwapBuffers(display, window)) {
                throw new IOException("HDR encode swap failed " + EGL14.eglGetError());
            }
        } finally {
            caller.restore();
        }
        // Runs after the caller's binding is back; drain(false) only takes output that is already
        // ready.
        drain(false);
    }

    /** Ends the input stream, writes the remaining output and completes the file. */
    public void finish() throws IOException {
        if (closed) throw new IOException("Encoder closed");
        // With surface input, end of stream is signalled here rather than by queuing a buffer;
        // drain(true) then waits for the end-of-stream buffer.
        codec.signalEndOfInputStream();
        drain(true);
        // If the format never arrived, the muxer was never started and there is nothing to stop.
        if (muxerStarted) {
            muxer.stop();
            muxerStarted = false;
        }
    }

    @Override
    public void close() {
        // Marking closed first makes a second call, such as the one after a failed constructor, do
        // nothing.
        if (closed) return;
        closed = true;
        if (!window.equals(EGL14.EGL_NO_SURFACE)) EGL14.eglDestroySurface(display, window);
        if (!context.equals(EGL14.EGL_NO_CONTEXT)) EGL14.eglDestroyContext(display, context);
        // The nested finally blocks let every release run even if an earlier stop or release
        // throws: codec, then input surface, then muxer.
        try {
            if (codec != null) {
                try { if (codecStarted) codec.stop(); } finally { codec.release(); }
            }
        } finally {
            try {
                if (input != null) input.release();
            } finally {
                if (muxer != null) {
                    try { if (muxerStarted) muxer.stop(); } finally { muxer.release(); }
                }
            }
        }
    }

    /** Writes ready output; until the end of stream when untilEnd is set, otherwise what is ready now. */
    private void drain(boolean untilEnd) throws IOException {
        int idle = 0;
        while (true) {
            // A timeout of 0 polls once; only an end-of-stream drain waits.
            int index = codec.dequeueOutputBuffer(info, untilEnd ? DRAIN_TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd) return;
                if (++idle > MAX_IDLE_DRAINS) throw new IOException("HDR encoder stalled");
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) throw new IOException("HDR encoder format changed twice");
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                idle = 0;
                try {
                    // Empty buffers and codec-config buffers are not written, since the config
                    // data travels in the output format given to addTrack.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        if (!muxerStarted) throw new IOException("HDR encoder output before format");
                        ByteBuffer data = codec.getOutputBuffer(index);
                        // Limits the buffer to this sample's bytes.
                        data.position(info.offset).limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                    }
                } finally {
                    // The buffer goes back to the codec even when writing fails, so the codec does
                    // not run out of output buffers.
                    codec.releaseOutputBuffer(index, false);
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    /** Makes the encoder context current and returns the caller's binding to restore. */
    private Binding bind() throws IOException {
        Binding caller = new Binding();
        // The window serves as both draw and read surface.
        if (!EGL14.eglMakeCurrent(display, window, window, context)) {
            throw new IOException("Cannot bind HDR encoder context");
        }
        return caller;
    }

    /**
     * The field initializers capture the thread's current binding when it is constructed; with
     * nothing current, restore makes nothing current again.
     */
    private final class Binding {
        final EGLContext context = EGL14.eglGetCurrentContext();
        final EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        final EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);

        void restore() throws IOException {
            if (!EGL14.eglMakeCurrent(display, draw, read, context)) {
                throw new IOException("Cannot restore caller EGL context");
            }
        }
    }
}
