/*
 * Presents HDR frames through a child SurfaceControl layer attached under the app's SurfaceView,
 * drawn with a private EGL context that shares objects with the host GLES context. allocate
 * registers a handle and attaches the layer on the UI thread (state 1). render event 0 on the host
 * GL thread then builds the 10-bit window surface and shader (state 2). Each frame is submit
 * followed by render event 1, which draws the given texture into the layer and shows it. Render
 * event 2 tears down GL and then, on the UI thread, the layer (state 3), after which forget drops
 * the handle.
 */
package com.talvonia.hdr;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.EGL15;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** API33 display layer below Unity using RGB10A2 BT2020/HLG. */
public final class HDRUnityDisplay {
    /**
     * Every public call except allocate and initialize looks up its handle through get and throws
     * for an unknown one.
     */
    private static final ConcurrentHashMap<Long, HDRUnityDisplay> sessions = new ConcurrentHashMap<>();
    /**
     * incrementAndGet from 0 makes the first handle 1.
     */
    private static final AtomicLong next = new AtomicLong();

    private static native void bootstrap();

    private final Activity activity;
    private final int width, height;
    private EGLDisplay display;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface window = EGL14.EGL_NO_SURFACE;
    private SurfaceControl parent, layer; private SurfaceView view; private Surface surface;
    /**
     * pendingTexture is set by submit and cleared after each draw; state is 0 new, 1 layer
     * attached, 2 ready to draw, 3 closed, -1 failed.
     */
    private SurfaceHolder.Callback callback; private int program, pendingTexture; private volatile int state;
    /**
     * presented counts successful presents, busy marks a submitted frame not yet handled by
     * render, and failure keeps only the latest error.
     */
    private volatile long presented; private volatile boolean busy, closing; private volatile String failure = "";

    private HDRUnityDisplay(Activity activity, int width, int height) {
        this.activity = activity; this.width = width; this.height = height;
    }

    /**
     * The layer is attached later on the UI thread, so the handle starts at state 0 and attach
     * failures appear only through status and error.
     */
    public static long allocate(Activity activity, int width, int height) {
        if (Build.VERSION.SDK_INT < 33 || width < 2 || height < 2)
            throw new IllegalArgumentException("HDR display requires API33+ and valid dimensions");
        long handle = next.incrementAndGet();
        HDRUnityDisplay d = new HDRUnityDisplay(activity, width, height);
        sessions.put(handle, d);
        activity.runOnUiThread(() -> { try { d.attach(); } catch (Exception e) { d.fail(e); } });
        return handle;
    }

    private void attach() throws IOException {
        // Nothing to attach once closing has begun.
        if (closing) return;
        // The first SurfaceView in the window's view tree is used, and its surface must already be
        // valid because the new layer is parented to that view's SurfaceControl.
        view = find(activity.getWindow().getDecorView()); if (view == null || !view.getHolder().getSurface().isValid())
            throw new IOException("Unity SurfaceView is unavailable");
        parent = view.getSurfaceControl(); if (parent == null || !parent.isValid())
            throw new IOException("Unity layer is unavailable");
        // The layer is built hidden with an opaque 10-bit RGBA buffer of the allocated size; draw
        // reveals it only after the first successful swap.
        layer = new SurfaceControl.Builder().setName("TALVONIA HDR canvas").setParent(parent)
                .setBufferSize(width, height).setFormat(PixelFormat.RGBA_1010102).setOpaque(true)
                .setHidden(true).build();
        surface = new Surface(layer);
        // Losing the parent surface while not closing sets state -1, after which only event 2 is
        // still processed.
        callback = new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder h) {}
            public void surfaceChanged(SurfaceHolder h, int f, int w, int he) {}
            public void surfaceDestroyed(SurfaceHolder h) {
                if (!closing) fail(new IOException("Unity display surface was destroyed; reopen HDR presentation"));
            }
        }; view.getHolder().addCallback(callback); state = 1;
    }

    /**
     * Depth-first in child order; the first SurfaceView found wins, and null means none exists.
     */
    private static SurfaceView find(View v) {
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { SurfaceView r = find(g.getChildAt(i)); if (r != null) return r; }
        }
        return null;
    }

    /**
     * A frame may be submitted only when GL is ready, no frame is pending and close has not begun.
     */
    public static boolean idle(long handle) { HDRUnityDisplay d = get(handle); return !d.busy && d.state == 2 && !d.closing; }
    public static String error(long handle) { return get(handle).failure; }
    public static long frames(long handle) { return get(handle).presented; }
    /**
     * Throws unless the UI-thread step of closeGL has run and set state 3.
     */
    public static void forget(long handle) {
        HDRUnityDisplay d = get(handle);
        if (d.state != 3) throw new IllegalStateException("Display not closed");
        sessions.remove(handle);
    }

    public static void initialize() {
        System.loadLibrary("talvonia_hdr");
        bootstrap();
    }

    public static int status(long handle) { return get(handle).state; }
    /**
     * Scale is requested size over buffer size, e.g. a 1920x1080 buffer shown in a 960x540
     * rectangle gets 0.5 on both axes. Does nothing before attach or once closing; the monitor
     * keeps it from racing the UI-thread release of the layer.
     */
    public static void position(long handle, float l, float t, float width, float height) {
        HDRUnityDisplay d = get(handle);
        if (!Float.isFinite(l) || !Float.isFinite(t) || !Float.isFinite(width)
                || !Float.isFinite(height) || width <= 0f || height <= 0f)
            throw new IllegalArgumentException("Invalid HDR rectangle");
        synchronized (d) {
            if (d.layer == null || d.closing) return;
            try (SurfaceControl.Transaction t2 = new SurfaceControl.Transaction()) {
                t2.setPosition(d.layer, l, t).setScale(d.layer, width / d.width, height / d.height).apply();
            }
        }
    }

    /**
     * Stores the texture for the next render event 1 and sets busy, so idle stays false until that
     * render returns.
     */
    public static void submit(long handle, int producerTexture) {
        HDRUnityDisplay d = get(handle);
        if (!idle(handle) || producerTexture == 0) throw new IllegalStateException("HDR display is busy");
        d.pendingTexture = producerTexture;
        d.busy = true;
    }

    /**
     * Event 2 is honoured in any state so a failed display can still be torn down; events 0 and 1
     * are skipped once closing or failed. busy is cleared on every path, including skips and
     * exceptions.
     */
    public static void render(int event, long handle) {
        HDRUnityDisplay d = get(handle);
        try {
            if (event == 2) { d.closeGL(); return; }
            if (d.closing || d.state < 0) return;
            if (event == 0) d.openGL();
            else if (event == 1) d.draw();
            else throw new IOException("Unknown display event");
        } catch (Exception e) { d.fail(e); }
        finally { d.busy = false; }
    }

    private static HDRUnityDisplay get(long handle) {
        HDRUnityDisplay d = sessions.get(handle);
        if (d == null) throw new IllegalArgumentException("Unknown display");
        return d;
    }

    /**
     * Overwrites any earlier message and sets state -1, which stops later open and draw events.
     */
    private void fail(Exception e) { failure = e.toString(); state = -1; }

    /**
     * Needs the host context current and a layer already attached (state 1); the HLG colorspace
     * extension must be listed before anything is created.
     */
    private void openGL() throws IOException {
        if (state != 1) throw new IOException("HDR layer not ready");
        display = EGL14.eglGetCurrentDisplay(); EGLContext unity = EGL14.eglGetCurrentContext();
        if (unity.equals(EGL14.EGL_NO_CONTEXT)) throw new IOException("Unity GLES context missing");
        String exts = EGL14.eglQueryString(display, EGL14.EGL_EXTENSIONS);
        if (exts == null || !exts.contains("EGL_EXT_gl_colorspace_bt2020_hlg"))
            throw new IOException("HLG display EGL colorspace unavailable");
        int[] configId = new int[1], alpha = new int[1], count = new int[1];
        // The host draw surface's config is looked up by its ID and must have at least 8 alpha
        // bits; draw places the layer beneath that surface at z -1.
        EGLConfig[] unityConfig = new EGLConfig[1];
        // Verify the config of the current Unity draw surface.
        if (!EGL14.eglQuerySurface(display, EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW),
                    EGL14.EGL_CONFIG_ID, configId, 0)
                || !EGL14.eglChooseConfig(display, new int[]{
                    EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE},
                    0, unityConfig, 0, 1, count, 0) || count[0] == 0
                || !EGL14.eglGetConfigAttrib(display, unityConfig[0], EGL14.EGL_ALPHA_SIZE, alpha, 0)
                || alpha[0] < 8) throw new IOException("Unity display surface must preserve 8-bit alpha: config="
                    + configId[0] + ", alpha=" + alpha[0] + ", count=" + count[0]
                    + ", EGL=" + EGL14.eglGetError());
        // The config array is reused for the window config: ES3, window-capable, 10 bits per
        // colour and 2 of alpha, matching the layer's RGBA_1010102 buffer.
        if (!EGL14.eglChooseConfig(display, new int[]{
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_RED_SIZE, 10, EGL14.EGL_GREEN_SIZE, 10,
                EGL14.EGL_BLUE_SIZE, 10, EGL14.EGL_ALPHA_SIZE, 2, EGL14.EGL_NONE},
                0, unityConfig, 0, 1, count, 0) || count[0] == 0)
            throw new IOException("RGB10A2 display config unavailable");
        // Sharing with the host context lets this context sample textures passed to submit.
        context = EGL14.eglCreateContext(display, unityConfig[0], unity,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        window = EGL14.eglCreateWindowSurface(display, unityConfig[0], surface,
                new int[]{EGL15.EGL_GL_COLORSPACE, 0x3540, EGL14.EGL_NONE}, 0);
        if (context.equals(EGL14.EGL_NO_CONTEXT) || window.equals(EGL14.EGL_NO_SURFACE))
            throw new IOException("HLG display creation failed " + EGL14.eglGetError());
        // The host's draw and read bindings are saved so the shader can be linked under the
        // display context and the host binding restored even if linking throws.
        EGLSurface savedDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), savedRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        try {
            // The fragment stage writes the sampled RGB with alpha forced to 1, matching the
            // opaque layer.
            current(); program = HDREglEncoder.link("#version 300 es\nprecision highp float;"
                    + "uniform sampler2D frame;in vec2 uv;out vec4 color;void main(){"
                    + "color=vec4(texture(frame,uv).rgb,1.0);}");
        } finally { restore(unity, savedDraw, savedRead); }
        state = 2;
    }

    private void current() throws IOException {
        if (!EGL14.eglMakeCurrent(display, window, window, context))
            throw new IOException("Cannot bind HDR display context");
    }

    /**
     * A fence made in the host context and flushed is waited on by the display context, so the
     * host's earlier commands on the texture finish before it is sampled.
     */
    private void draw() throws IOException {
        if (state != 2 || pendingTexture == 0) throw new IOException("HDR presentation not ready");
        EGLContext c = EGL14.eglGetCurrentContext();
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        long fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0); if (fence == 0)
            throw new IOException("Display producer fence failed"); GLES20.glFlush();
        try {
            current(); GLES30.glWaitSync(fence, 0, GLES30.GL_TIMEOUT_IGNORED);
            // Blending and depth testing are off so the draw writes the sampled colour unchanged.
            GLES20.glViewport(0, 0, width, height); GLES20.glDisable(GLES20.GL_BLEND); GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glUseProgram(program); GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pendingTexture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "frame"), 0);
            // Three vertices, one triangle, with no vertex arrays set here.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
            int glError = GLES20.glGetError();
            if (glError != GLES20.GL_NO_ERROR) throw new IOException("HDR display GL error " + glError);
            if (!EGL14.eglSwapBuffers(display, window)) throw new IOException("HDR display swap failed " + EGL14.eglGetError());
            // glFinish completes the frame before the layer is made visible.
            GLES20.glFinish();
            synchronized (this) {
                // The layer is shown at z -1, beneath its parent, only while not closing and not
                // yet released; the same monitor guards position and the release step.
                if (!closing && layer != null) {
                    try (SurfaceControl.Transaction t = new SurfaceControl.Transaction()) {
                        t.setLayer(layer, -1).setVisibility(layer, true).apply();
                    }
                }
            }
            // Counted only after a successful swap; frames returns this count.
            presented++;
        } finally {
            // On every path the fence is deleted, the host binding restored and pendingTexture
            // cleared, so each submit draws at most once.
            GLES30.glDeleteSync(fence);
            restore(c, draw, read); pendingTexture = 0;
        }
    }

    /**
     * closing is set first so the surfaceDestroyed callback, position and later events treat
     * teardown as expected. GL objects go on the host GL thread, then the layer is hidden,
     * detached and released on the UI thread, where state becomes 3 even if a step failed.
     */
    private void closeGL() {
        closing = true;
        try {
            if (display != null) {
                // Restore whatever context was bound on this thread after deleting the program,
                // then release both EGL objects before the Surface/layer are retired.
                EGLContext c = EGL14.eglGetCurrentContext();
                EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
                try {
                    if (program != 0) { current(); GLES20.glDeleteProgram(program); program = 0; }
                } catch (Exception e) { fail(e); }
                finally {
                    try { restore(c, draw, read); } catch (Exception e) { fail(e); }
                }
                // Both objects are destroyed after the host binding is back, so neither is current
                // on this thread.
                if (!window.equals(EGL14.EGL_NO_SURFACE) && !EGL14.eglDestroySurface(display, window))
                    fail(new IOException("HDR display surface release failed"));
                if (!context.equals(EGL14.EGL_NO_CONTEXT)
                        && !EGL14.eglDestroyContext(display, context))
                    fail(new IOException("HDR display context release failed"));
            }
        } finally {
            activity.runOnUiThread(() -> {
                try {
                    synchronized (this) {
                        if (view != null && callback != null) view.getHolder().removeCallback(callback);
                        if (layer != null) {
                            try (SurfaceControl.Transaction t = new SurfaceControl.Transaction()) {
                                t.setVisibility(layer, false).reparent(layer, null).apply();
                            }
                            if (surface != null) surface.release();
                            layer.release(); layer = null;
                        }
                    }
                } catch (Exception e) { fail(e); }
                finally { state = 3; }
            });
        }
    }

    /**
     * Rebinds the given context and surfaces on this display, returning the host thread to its
     * earlier binding.
     */
    private void restore(EGLContext c, EGLSurface d, EGLSurface r) throws IOException {
        if (!EGL14.eglMakeCurrent(display, d, r, c)) throw new IOException("Cannot restore Unity context");
    }
}
