/*
 * Wraps an HDREglEncoder that is built on the calling thread's current EGL display and context, so
 * the factories must run with a GLES context current or they throw IOException. initialize loads
 * the native library, then runs its native bootstrap. submit fences the GL commands pending on the
 * current context, flushes, and hands the texture and fence to the encoder. finish and close
 * forward to the wrapped encoder.
 */
package com.talvonia.hdr;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.io.IOException;

public final class HDRUnityEncoder implements AutoCloseable {
  private final HDREglEncoder encoder;

  private HDRUnityEncoder(String outputPath, int width, int height, int bitrate) throws IOException {
    // create takes this path, so it always asks for HDR output; createSdr passes false instead.
    this(outputPath, width, height, bitrate, true);
  }

  private HDRUnityEncoder(String outputPath, int width, int height, int bitrate, boolean hdr) throws IOException {
    if (EGL14.eglGetCurrentContext().equals(EGL14.EGL_NO_CONTEXT)) {
      throw new IOException("Unity GLES context is not current");
    }
    encoder = new HDREglEncoder(
        outputPath,
        width,
        height,
        bitrate,
        EGL14.eglGetCurrentDisplay(),
        EGL14.eglGetCurrentContext(),
        hdr);
  }

  private static native void bootstrap();

  public static HDRUnityEncoder create(String outputPath, int width, int height, int bitrate) throws IOException {
    return new HDRUnityEncoder(outputPath, width, height, bitrate);
  }

  public static HDRUnityEncoder createSdr(String outputPath, int width, int height, int bitrate) throws IOException {
    return new HDRUnityEncoder(outputPath, width, height, bitrate, false);
  }

  public static void initialize() {
    // The library must be loaded before bootstrap, because the native method cannot resolve until
    // then.
    System.loadLibrary("talvonia_hdr");
    bootstrap();
  }

  @Override
  public void close() {
    encoder.close();
  }

  public void finish() throws IOException {
    encoder.finish();
  }

  /** Fences the pending GL work on the current context and submits the texture to the encoder. */
  public void submit(int linearTextureId, long presentationTimeNanos) throws IOException {
    long sync = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
    if (sync == 0) {
      throw new IOException("Cannot fence Unity HDR texture");
    }
    // The flush submits the fence to the GPU; a wait on an unflushed fence from another context
    // may never complete.
    GLES20.glFlush();
    try {
      encoder.submit(linearTextureId, sync, presentationTimeNanos);
    } finally {
      // The fence is deleted even when submit throws, so each call leaves no sync object behind.
      GLES30.glDeleteSync(sync);
    }
  }
}
