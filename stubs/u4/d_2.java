/*
 * Stand-in for the on-device subject segmentation library and its module install service, which no
 * registry here serves, under the minified names that SubjectSegmentationBridge calls. Only those
 * members are here; the module always reports itself available.
 */
package u4;

/**
 * The module install client. The segmentation module ships with this stand-in, so h() reports it
 * available and c() reports it already installed, without status updates.
 */
public final class d_2 {
  d_2() {}

  public Task<ModuleResponse> h(Object api) {
    return Task.run(() -> new ModuleResponse(true), 0);
  }

  public Task<ModuleResponse> c(f_2 request) {
    return Task.run(() -> new ModuleResponse(true), 0);
  }

  public Task<Boolean> g(a_2 listener) {
    return Task.run(() -> true, 0);
  }
}
