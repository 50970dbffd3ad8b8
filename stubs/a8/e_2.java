/*
 * Stand-in for the on-device subject segmentation library and its module install service, which no
 * registry here serves, under the minified names that SubjectSegmentationBridge calls. Only those
 * members are here; the module always reports itself available.
 */
package a8;

/** Segmenter options; the builder's b() asks for the foreground bitmap, a() builds. */
public final class e_2 {
  final boolean foregroundBitmap;

  private e_2(boolean foregroundBitmap) {
    this.foregroundBitmap = foregroundBitmap;
  }

  public static final class a_2 {
    private boolean foregroundBitmap;

    public a_2 b() {
      foregroundBitmap = true;
      return this;
    }

    public e_2 a() {
      return new e_2(foregroundBitmap);
    }
  }
}
