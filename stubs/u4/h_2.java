/*
 * Stand-in for the on-device subject segmentation library and its module install service, which no
 * registry here serves, under the minified names that SubjectSegmentationBridge calls. Only those
 * members are here; the module always reports itself available.
 */
package u4;

/** One install status update: x() is the install state, y() the download progress or null. */
public final class h_2 {
  private final int state;
  private final Progress progress;

  public h_2(int state, Progress progress) {
    this.state = state;
    this.progress = progress;
  }

  public int x() {
    return state;
  }

  public Progress y() {
    return progress;
  }

  /** a() bytes downloaded of b() in all. */
  public static final class Progress {
    private final long downloaded;
    private final long total;

    public Progress(long downloaded, long total) {
      this.downloaded = downloaded;
      this.total = total;
    }

    public long a() {
      return downloaded;
    }

    public long b() {
      return total;
    }
  }
}
