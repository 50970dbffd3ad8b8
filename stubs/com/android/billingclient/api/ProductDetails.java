/*
 * Billing service stand-in: the store and its billing client are not part of this build. Only the
 * members that this plug-in calls are here.
 */
package com.android.billingclient.api;

import java.util.List;

/** A subscription product with its offers, as a run puts it into StoreCatalogue. */
public final class ProductDetails {
  private final String productId;
  final String productType;
  private final List<SubscriptionOfferDetails> offers;

  /**
   * Here any caller can build a product, and its type is always subs; the library's ProductDetails
   * is built by the library from the store's JSON and has no such public constructor.
   */
  public ProductDetails(String productId, List<SubscriptionOfferDetails> offers) {
    this.productId = productId;
    this.productType = BillingClient.ProductType.SUBS;
    this.offers = offers;
  }

  public String getProductId() {
    return productId;
  }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return offers;
  }

  public static final class RecurrenceMode {
    public static final int INFINITE_RECURRING = 1;
    public static final int FINITE_RECURRING = 2;
  }

  public static final class SubscriptionOfferDetails {
    private final PricingPhases phases;

    public SubscriptionOfferDetails(List<PricingPhase> phases) {
      this.phases = new PricingPhases(phases);
    }

    public PricingPhases getPricingPhases() {
      return phases;
    }
  }

  public static final class PricingPhases {
    private final List<PricingPhase> list;

    PricingPhases(List<PricingPhase> list) {
      this.list = list;
    }

    public List<PricingPhase> getPricingPhaseList() {
      return list;
    }
  }

  public static final class PricingPhase {
    private final String billingPeriod;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final int billingCycleCount;
    private final int recurrenceMode;

    public PricingPhase(String billingPeriod, long priceAmountMicros, String priceCurrencyCode,
        int billingCycleCount, int recurrenceMode) {
      this.billingPeriod = billingPeriod;
      this.priceAmountMicros = priceAmountMicros;
      this.priceCurrencyCode = priceCurrencyCode;
      this.billingCycleCount = billingCycleCount;
      this.recurrenceMode = recurrenceMode;
    }

    public String getBillingPeriod() {
      return billingPeriod;
    }

    public long getPriceAmountMicros() {
      return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
      return priceCurrencyCode;
    }

    public int getBillingCycleCount() {
      return billingCycleCount;
    }

    public int getRecurrenceMode() {
      return recurrenceMode;
    }
  }
}
