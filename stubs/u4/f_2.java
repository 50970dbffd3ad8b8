/*
 * Stand-in for the on-device subject segmentation library and its module install service, which no
 * registry here serves, under the minified names that SubjectSegmentationBridge calls. Only those
 * members are here; the module always reports itself available.
 */
package u4;

/** An install request for one module, with the listener that follows its progress. */
public final class f_2 {
  final Object api;
  final a_2 listener;

  private f_2(Object api, a_2 listener) {
    this.api = api;
    this.listener = listener;
  }

  public static Builder d() {
    return new Builder();
  }

  public static final class Builder {
    private Object api;
    private a_2 listener;

    public Builder a(Object api) {
      this.api = api;
      return this;
    }

    public Builder c(a_2 listener) {
      this.listener = listener;
      return this;
    }

    public f_2 b() {
      return new f_2(api, listener);
    }
  }
}
