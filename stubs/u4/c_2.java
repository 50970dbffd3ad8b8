/*
 * Stand-in for the on-device subject segmentation library and its module install service, which no
 * registry here serves, under the minified names that SubjectSegmentationBridge calls. Only those
 * members are here; the module always reports itself available.
 */
package u4;

import android.content.Context;

/** Gives the module install client. */
public final class c_2 {
  private c_2() {}

  public static d_2 a(Context context) {
    return new d_2();
  }
}
