/*
 * Billing service stand-in: the store and its billing client are not part of this build. Only the
 * members that this plug-in calls are here.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
  void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
