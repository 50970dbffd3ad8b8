/*
 * Billing service stand-in: the store and its billing client are not part of this build. Only the
 * members that this plug-in calls are here.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
  private final List<ProductDetails> productDetailsList;

  QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
    this.productDetailsList = productDetailsList;
  }

  public List<ProductDetails> getProductDetailsList() {
    return productDetailsList;
  }
}
