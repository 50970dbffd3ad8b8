/*
 * Stand-in for the on-device subject segmentation library and its module install service, which no
 * registry here serves, under the minified names that SubjectSegmentationBridge calls. Only those
 * members are here; the module always reports itself available.
 */
package y7;

import android.graphics.Bitmap;

/** An input image made from a bitmap and its rotation in degrees. */
public final class a_2 {
  public final Bitmap bitmap;
  public final int rotation;

  private a_2(Bitmap bitmap, int rotation) {
    this.bitmap = bitmap;
    this.rotation = rotation;
  }

  public static a_2 a(Bitmap bitmap, int rotation) {
    return new a_2(bitmap, rotation);
  }
}
