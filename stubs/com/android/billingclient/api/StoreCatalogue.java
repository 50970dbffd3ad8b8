/*
 * Billing service stand-in: the store and its billing client are not part of this build. Only the
 * members that this plug-in calls are here.
 */
package com.android.billingclient.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store's products, held in memory. It starts empty, so every query answers unpaid until a
 * run puts products with their offers into it.
 */
public final class StoreCatalogue {
  private static final Map<String, ProductDetails> products = new ConcurrentHashMap<>();

  /** Response to startConnection; null means the store never answers. */
  public static volatile Integer setupResponseCode = BillingClient.BillingResponseCode.OK;

  /** Response to a product details query. */
  public static volatile int queryResponseCode = BillingClient.BillingResponseCode.OK;

  private StoreCatalogue() {}

  public static void put(ProductDetails details) {
    products.put(details.productType + "/" + details.getProductId(), details);
  }

  public static void clear() {
    products.clear();
    setupResponseCode = BillingClient.BillingResponseCode.OK;
    queryResponseCode = BillingClient.BillingResponseCode.OK;
  }

  static ProductDetails find(String productId, String productType) {
    return products.get(productType + "/" + productId);
  }
}
