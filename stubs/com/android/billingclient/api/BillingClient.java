/*
 * Billing service stand-in: the store and its billing client are not part of this build. Only the
 * members that this plug-in calls are here.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects with the response code that StoreCatalogue holds (OK unless a run changes it) and
 * answers product queries from StoreCatalogue. Callbacks arrive on the main looper.
 */
public final class BillingClient {
  public static final class BillingResponseCode {
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int OK = 0;
  }

  public static final class ProductType {
    public static final String SUBS = "subs";
  }

  public static final class Builder {
    private Builder() {}

    public Builder setListener(PurchasesUpdatedListener listener) {
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public BillingClient build() {
      return new BillingClient();
    }
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean connected;

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public void startConnection(BillingClientStateListener listener) {
    Integer code = StoreCatalogue.setupResponseCode;
    // A null code stands for a store that never answers.
    if (code == null) return;
    connected = code == BillingResponseCode.OK;
    handler.post(() -> listener.onBillingSetupFinished(new BillingResult(code)));
  }

  public void endConnection() {
    connected = false;
  }

  public void queryProductDetailsAsync(
      QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
    if (!connected) {
      handler.post(() -> listener.onProductDetailsResponse(
          new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE),
          new QueryProductDetailsResult(new ArrayList<>())));
      return;
    }
    List<ProductDetails> found = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.products) {
      ProductDetails details = StoreCatalogue.find(product.productId, product.productType);
      if (details != null) found.add(details);
    }
    handler.post(() -> listener.onProductDetailsResponse(
        new BillingResult(StoreCatalogue.queryResponseCode), new QueryProductDetailsResult(found)));
  }
}
