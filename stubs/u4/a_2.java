/*
 * Stand-in for the on-device subject segmentation library and its module install service, which no
 * registry here serves, under the minified names that SubjectSegmentationBridge calls. Only those
 * members are here; the module always reports itself available.
 */
package u4;

/** Follows an install request. */
public interface a_2 {
  void onInstallStatusUpdated(h_2 update);
}
