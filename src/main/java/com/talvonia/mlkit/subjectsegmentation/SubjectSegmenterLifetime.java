/*
 * Keeps three plain counters and a flag with no synchronization. A caller compares a saved
 * generation with isCurrent. getCanRelease stays false until requestRelease has been called and
 * every beginOperation has a matching endOperation.
 */
package com.talvonia.mlkit.subjectsegmentation;

/**
 * Tracks a generation counter, the number of in-flight operations and a pending release request.
 *
 * <p>Release is allowed only once it has been requested and no operation is in flight.
 */
public final class SubjectSegmenterLifetime {
  private int generation;
  private int inFlight;
  private boolean releaseRequested;

  /** Starts one operation. */
  public final void beginOperation() {
    inFlight++;
  }

  /** Finishes one operation started by [beginOperation]. */
  public final void endOperation() {
    // A call with no matching beginOperation throws IllegalStateException, so inFlight never goes
    // below zero.
    if (!(inFlight > 0)) {
      throw new IllegalStateException("Check failed.".toString());
    }
    inFlight--;
  }

  /** Reports whether release was requested and all operations have finished. */
  public final boolean getCanRelease() {
    return releaseRequested && inFlight == 0;
  }

  /** Returns the current generation. */
  public final int getGeneration() {
    return generation;
  }

  /** Returns the number of operations currently in flight. */
  public final int getInFlight() {
    return inFlight;
  }

  /** Advances the generation so that older generations are no longer current. */
  public final void invalidate() {
    // After this call, isCurrent returns false for every generation value read before it.
    generation++;
  }

  /** Reports whether the given generation is current and no release was requested. */
  public final boolean isCurrent(int callbackGeneration) {
    return callbackGeneration == generation && !releaseRequested;
  }

  /** Marks a release as requested. */
  public final void requestRelease() {
    releaseRequested = true;
  }

  /** Clears a pending release request. */
  public final void retain() {
    // This undoes requestRelease, so isCurrent can be true again and getCanRelease becomes false.
    releaseRequested = false;
  }
}
