/*
 * Stand-in for the on-device subject segmentation library and its module install service, which no
 * registry here serves, under the minified names that SubjectSegmentationBridge calls. Only those
 * members are here; the module always reports itself available.
 */
package a8;

import android.graphics.Bitmap;

import u4.Task;

/**
 * A segmenter client. f0() readies the model; H segments an image: every pixel whose colour
 * matches one of the image's four corners is taken as background and becomes transparent, and
 * every other pixel stays as it is.
 */
public final class d_2 {
  /** How long readying the model and each segmentation take, as on a slow device; 0 by default. */
  public static volatile long latencyMs;
  /** How many of the next f0() calls fail, as while a fresh install is not visible yet; 0 by default. */
  public static volatile int initFailures;

  private final e_2 options;
  private boolean closed;

  d_2(e_2 options) {
    this.options = options;
  }

  public Task<Void> f0() {
    return Task.run(() -> {
      if (closed) throw new IllegalStateException("Segmenter closed");
      if (initFailures > 0) {
        initFailures--;
        throw new IllegalStateException("Model not ready");
      }
      return null;
    }, latencyMs);
  }

  public Task<SegmentationResult> H(y7.a_2 image) {
    return Task.run(() -> {
      if (closed) throw new IllegalStateException("Segmenter closed");
      return new SegmentationResult(options.foregroundBitmap ? foreground(image.bitmap) : null);
    }, latencyMs);
  }

  public void close() {
    closed = true;
  }

  private static Bitmap foreground(Bitmap input) {
    int width = input.getWidth(), height = input.getHeight();
    int[] pixels = new int[width * height];
    input.getPixels(pixels, 0, width, 0, 0, width, height);
    int[] corners = {pixels[0], pixels[width - 1], pixels[(height - 1) * width],
        pixels[height * width - 1]};
    for (int i = 0; i < pixels.length; i++) {
      for (int corner : corners) {
        if (pixels[i] == corner) {
          pixels[i] = 0;
          break;
        }
      }
    }
    Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    output.setPixels(pixels, 0, width, 0, 0, width, height);
    return output;
  }
}
