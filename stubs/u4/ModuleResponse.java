/*
 * Stand-in for the on-device subject segmentation library and its module install service, which no
 * registry here serves, under the minified names that SubjectSegmentationBridge calls. Only those
 * members are here; the module always reports itself available.
 */
package u4;

/** Answer of an availability check or install request: w() tells whether the modules are there. */
public final class ModuleResponse {
  private final boolean available;

  ModuleResponse(boolean available) {
    this.available = available;
  }

  public boolean w() {
    return available;
  }
}
