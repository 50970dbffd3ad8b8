/*
 * Stand-in for the on-device subject segmentation library and its module install service, which no
 * registry here serves, under the minified names that SubjectSegmentationBridge calls. Only those
 * members are here; the module always reports itself available.
 */
package a8;

/** Creates segmenter clients. */
public final class b_2 {
  private b_2() {}

  public static d_2 a(e_2 options) {
    return new d_2(options);
  }
}
