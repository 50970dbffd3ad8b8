/*
 * Stand-in for the on-device subject segmentation library and its module install service, which no
 * registry here serves, under the minified names that SubjectSegmentationBridge calls. Only those
 * members are here; the module always reports itself available.
 */
package a8;

import android.graphics.Bitmap;

/** What a segmentation gives: a() is the foreground bitmap, or null when none was asked for. */
public final class SegmentationResult {
  private final Bitmap foreground;

  SegmentationResult(Bitmap foreground) {
    this.foreground = foreground;
  }

  public Bitmap a() {
    return foreground;
  }
}
