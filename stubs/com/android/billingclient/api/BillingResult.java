/*
 * Billing service stand-in: the store and its billing client are not part of this build. Only the
 * members that this plug-in calls are here.
 */
package com.android.billingclient.api;

public final class BillingResult {
  private final int responseCode;

  BillingResult(int responseCode) {
    this.responseCode = responseCode;
  }

  public int getResponseCode() {
    return responseCode;
  }
}
