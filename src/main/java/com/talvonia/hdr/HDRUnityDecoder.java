/*
 * Runs a per-handle HDR frame source that decodes on its own worker thread, using a private EGL
 * context that shares objects with the caller's current GLES context. A handle from allocate is
 * started by render event 0 on the caller's GL thread. It then cycles through request (decode into
 * a texture), poll (read state, size, texture and timestamp) and render event 1 (hand the texture
 * back). It ends with render event 2 and forget. The volatile state field is the protocol between
 * threads: 0 busy, 1 frame leased, 2 idle, 3 destroyed, -1 failed.
 */
package com.talvonia.hdr;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Unity-owned HDR source; a private GLES producer never touches Unity GL. */
public final class HDRUnityDecoder {
    /**
     * Called by initialize right after the native library loads, so the library must be loaded
     * first.
     */
    private static native void bootstrap();

    /**
     * Entries stay until forget sees state 3, so poll and error still answer after a close.
     */
    private static final ConcurrentHashMap<Long, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Handles are issued from 1 upward, so 0 is never returned by allocate.
     */
    private static final AtomicLong next = new AtomicLong(1L);

    public static long allocate(String path) {
        return allocate(path, 0);
    }

    /**
     * Only registers the session; no thread, EGL context or decoder exists until render event 0
     * runs start. The state begins at 0, so poll reports busy until the worker finishes setup.
     */
    public static long allocate(String path, int maxOutputEdge) {
        if (maxOutputEdge < 0) throw new IllegalArgumentException("Negative HDR output limit");
        long handle = next.getAndIncrement();
        sessions.put(handle, new Session(path, maxOutputEdge));
        return handle;
    }

    /**
     * Returns the accumulated failure text, or an empty string when nothing failed or the handle
     * is unknown.
     */
    public static String error(long handle) {
        Session session = sessions.get(handle);
        return session == null ? "" : session.error;
    }

    /**
     * Earlier calls do nothing; remove(handle, session) removes the entry only if it still maps to
     * this session.
     */
    public static void forget(long handle) {
        Session session = sessions.get(handle);
        if (session != null && session.state == 3) sessions.remove(handle, session);
    }

    public static void initialize() {
        System.loadLibrary("talvonia_hdr");
        bootstrap();
    }

    /**
     * An unknown handle reads as destroyed with zeros; the monitor keeps texture and pts
     * consistent with the state the worker publishes in request.
     */
    public static long[] poll(long handle) {
        Session session = sessions.get(handle);
        if (session == null) return new long[]{3, 0, 0, 0, 0, 0};
        synchronized (session) {
            return new long[]{session.state, session.width, session.height, session.rotation,
                    session.texture, session.pts};
        }
    }

    /**
     * Meant for the caller's GL thread with that thread's context current: 0 starts, 1 returns the
     * leased frame, 2 closes; exceptions go to fail instead of propagating.
     */
    public static void render(int event, long handle) {
        Session session = sessions.get(handle);
        if (session == null) return;
        try {
            if (event == 0) {
                session.start(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentContext());
            } else if (event == 1) {
                synchronized (session) {
                    // Event 1 is legal only while a frame is leased; state drops to 0 at once so
                    // request is refused until the worker confirms the caller is done with the
                    // texture.
                    if (session.state != 1 || session.closing) throw new IllegalStateException("No leased HDR frame");
                    session.state = 0;
                }
                // The fence marks the end of the caller's use of the texture, and glFlush submits
                // it so the wait in the worker context can be satisfied.
                long fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                if (fence == 0L) throw new IOException("Cannot fence HDR source consumer");
                GLES20.glFlush();
                session.worker.post(() -> {
                    try {
                        // glWaitSync stalls the worker's GPU queue, not the thread, so the next
                        // decode cannot overwrite the texture early; an earlier failure keeps
                        // state at -1 instead of idle.
                        GLES30.glWaitSync(fence, 0, GLES30.GL_TIMEOUT_IGNORED);
                        GLES30.glDeleteSync(fence);
                        int error = GLES20.glGetError();
                        if (error != GLES20.GL_NO_ERROR) throw new IOException("HDR source consumer fence error " + error);
                        synchronized (session) {
                            session.state = session.error.isEmpty() ? 2 : -1;
                        }
                    } catch (Exception e) { session.fail(e); }
                });
            } else if (event == 2) {
                synchronized (session) {
                    // A second close is ignored; closing also makes request and event 1 throw from
                    // here on.
                    if (session.closing) return;
                    session.closing = true;
                }
                // Once a texture has been produced, the caller's pending use of it is fenced; if
                // no fence can be made, glFinish blocks until that work completes instead.
                long done = session.texture == 0 ? 0L
                        : GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                GLES20.glFlush();
                if (session.texture != 0 && done == 0L) GLES20.glFinish();
                Handler worker = session.worker;
                // No worker means start never got that far, so there is nothing to release and the
                // session is marked destroyed directly.
                if (worker == null) { session.state = 3; return; }
                worker.post(() -> {
                    try {
                        // The worker waits for the caller's last use and finishes its own queue
                        // before destroy deletes the context; destroy runs even if the wait
                        // throws.
                        if (done != 0L) {
                            GLES30.glWaitSync(done, 0, GLES30.GL_TIMEOUT_IGNORED);
                            GLES30.glDeleteSync(done);
                            GLES20.glFinish();
                        }
                    } finally { session.destroy(); }
                });
            } else throw new IllegalArgumentException("Unknown HDR reader event");
        } catch (Exception e) { session.fail(e); }
    }

    /**
     * Unlike the other entry points this throws on a missing or non-idle session. State moves to 0
     * before posting, so a second request cannot pass the check meanwhile.
     */
    public static void request(long handle, long frame) {
        Session session = sessions.get(handle);
        if (session == null) throw new IllegalStateException("Reader closed");
        synchronized (session) {
            if (session.state != 2 || session.closing) throw new IllegalStateException("Reader is not idle");
            session.state = 0;
        }
        session.worker.post(() -> {
            try {
                int texture = session.decoder.request(frame);
                // glFinish completes the decode before state 1 is published, so the caller's
                // context can sample the texture without its own fence.
                GLES20.glFinish();
                int error = GLES20.glGetError();
                if (error != GLES20.GL_NO_ERROR) throw new IOException("HDR decoder producer GPU error " + error);
                synchronized (session) {
                    session.texture = texture;
                    session.pts = session.decoder.presentationTimeUs();
                    session.state = 1;
                }
            } catch (Exception e) { session.fail(e); }
        });
    }

    private static final class Session {
        final String path;
        final int maxOutputEdge;
        EGLDisplay display;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        HandlerThread thread;
        Handler worker;
        HDRGpuDecoder decoder;
        /**
         * Starts at 0 (busy) until start's worker task sets 2.
         */
        volatile int state;
        volatile String error = "";
        int width, height, rotation, texture;
        long pts;
        boolean closing;

        Session(String path, int maxOutputEdge) { this.path = path; this.maxOutputEdge = maxOutputEdge; }

        /**
         * Runs as the worker's last task and sets state 3 even after failures, so forget can
         * remove the session while error keeps the messages; quitSafely stops the looper once
         * messages already due are handled.
         */
        void destroy() {
            try {
                if (decoder != null) decoder.close();
            } catch (Exception e) { fail(e); }
            finally {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                if (!surface.equals(EGL14.EGL_NO_SURFACE)
                        && !EGL14.eglDestroySurface(display, surface))
                    fail(new IOException("HDR source EGL surface destruction failed"));
                if (!context.equals(EGL14.EGL_NO_CONTEXT)
                        && !EGL14.eglDestroyContext(display, context))
                    fail(new IOException("HDR source EGL context destruction failed"));
                EGL14.eglReleaseThread();
                state = 3;
                thread.quitSafely();
            }
        }

        /**
         * Appends rather than overwrites, e.g. failures A then B give "A; B", and sets -1 so
         * request refuses further work.
         */
        void fail(Exception e) {
            synchronized (this) {
                error = error.isEmpty() ? e.toString() : error + "; " + e;
                state = -1;
            }
        }

        /**
         * A second call throws because thread is already set. The EGL setup is posted to the new
         * worker so the private context is only ever current on that thread.
         */
        void start(EGLDisplay current, EGLContext unity) throws IOException {
            if (thread != null) throw new IOException("Reader already started");
            if (unity.equals(EGL14.EGL_NO_CONTEXT)) throw new IOException("Unity GLES context unavailable");
            display = current;
            thread = new HandlerThread("TALVONIA HDR GPU source");
            thread.start();
            worker = new Handler(thread.getLooper());
            worker.post(() -> {
                try {
                    EGLConfig[] config = new EGLConfig[1]; int[] count = new int[1];
                    // An ES3 pbuffer config with 8-bit RGB suffices: the 1x1 pbuffer exists only
                    // so the context can be made current, and frames leave as the texture
                    // decoder.request returns.
                    if (!EGL14.eglChooseConfig(display, new int[]{
                            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                            EGL14.EGL_NONE}, 0, config, 0, 1, count, 0) || count[0] == 0)
                        throw new IOException("No HDR producer EGL config");
                    // Sharing with the caller's context makes the decoder's textures usable there.
                    context = EGL14.eglCreateContext(display, config[0], unity,
                            new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
                    surface = EGL14.eglCreatePbufferSurface(display, config[0],
                            new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                    if (context.equals(EGL14.EGL_NO_CONTEXT) || surface.equals(EGL14.EGL_NO_SURFACE)
                            || !EGL14.eglMakeCurrent(display, surface, surface, context))
                        throw new IOException("Cannot activate HDR producer context");
                    // The decoder is built with this context current; its size and rotation are
                    // published together with state 2.
                    decoder = new HDRGpuDecoder(path, maxOutputEdge);
                    synchronized (this) {
                        width = decoder.width; height = decoder.height; rotation = decoder.rotation;
                        state = 2;
                    }
                } catch (Exception e) { fail(e); }
            });
        }
    }
}
