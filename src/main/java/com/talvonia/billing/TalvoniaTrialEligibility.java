/*
 * Looks up one subscription product through Play Billing and reports once, through the callback,
 * whether its first offer has the free-trial shape. query hands an application context to a new
 * lookup, which on the main looper builds a client, arms a 10-second timeout and connects. Setup,
 * disconnect and product-detail results are all posted back to that looper, so the lookup's fields
 * are only touched there. Each path that ends the lookup calls complete, which cancels the
 * timeout, ends the connection and lets only the first outcome reach the callback.
 */
package com.talvonia.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.Collections;
import java.util.List;

/**
 * Reads the first offer of a subscription product through Play Billing.
 *
 * The callback gets 1 when that offer is a single free 3-day phase followed by an
 * infinitely recurring paid yearly phase, 0 when only the paid yearly phase matches,
 * and -1 when the offer cannot be read or does not match. Price and currency are those
 * of the yearly phase. The lookup gives up after 10 seconds.
 */
public final class TalvoniaTrialEligibility {
  /**
   * Eligibility is 1, 0 or -1; on every -1 path the price is 0 and the currency is the empty
   * string.
   */
  public interface Callback {
    void onResult(int eligibility, long fullPriceMicros, String currencyCode);
  }

  /**
   * Returns at once; the lookup outlives this call, and the callback later runs on the main
   * thread.
   */
  public static void query(Context context, String productId, Callback callback) {
    new EligibilityLookup(context.getApplicationContext(), productId, callback).start();
  }

  /**
   * One lookup per query call; it is its own connection listener so that startConnection can be
   * given this.
   */
  private static final class EligibilityLookup implements BillingClientStateListener {
    private final Context context;
    private final String productId;
    private final Callback callback;
    /**
     * Billing callbacks are re-posted through this main-looper handler, so each step and each
     * check of finished runs on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so that complete removes exactly the Runnable that connect posted.
     */
    private final Runnable timeoutTask = this::onTimeout;
    private BillingClient billingClient;
    /**
     * Set by the first complete call; any later result, timeout or disconnect then does nothing.
     */
    private boolean finished;

    EligibilityLookup(Context context, String productId, Callback callback) {
      this.context = context;
      this.productId = productId;
      this.callback = callback;
    }

    /**
     * Posting makes the client get built on the main looper even when query was called from
     * another thread.
     */
    void start() {
      handler.post(this::connect);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
      // Handled on the main looper rather than here, so it is ordered against the timeout and the
      // finished flag.
      handler.post(() -> queryOffers(billingResult));
    }

    @Override
    public void onBillingServiceDisconnected() {
      handler.post(this::onDisconnected);
    }

    /**
     * Purchase updates are ignored because this client only reads product details.
     */
    private void connect() {
      try {
        billingClient =
            BillingClient.newBuilder(context)
                .setListener((result, purchases) -> {})
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // Armed before connecting, so a connection that never reports back still ends with -1
        // after 10 seconds.
        handler.postDelayed(timeoutTask, 10_000);
        billingClient.startConnection(this);
      } catch (RuntimeException exception) {
        // A failure while building or connecting reports -1; complete ends the connection only if
        // the client was assigned.
        Log.w("TalvoniaTrial", "Could not start eligibility lookup", exception);
        complete(-1, 0, "");
      }
    }

    private void queryOffers(BillingResult billingResult) {
      // A timeout or disconnect may already have finished the lookup before this posted step runs.
      if (finished) {
        return;
      }
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        complete(-1, 0, "");
        return;
      }
      try {
        QueryProductDetailsParams params =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()))
                .build();
        // The details result is posted back so that handleDetails sees finished on the main
        // looper.
        billingClient.queryProductDetailsAsync(
            params,
            (result, queryResult) -> handler.post(() -> handleDetails(result, queryResult)));
      } catch (RuntimeException exception) {
        Log.w("TalvoniaTrial", "Could not query eligible offers", exception);
        complete(-1, 0, "");
      }
    }

    private void handleDetails(
        BillingResult billingResult, QueryProductDetailsResult queryResult) {
      if (finished) {
        return;
      }
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        complete(-1, 0, "");
        return;
      }
      selectOffer(queryResult.getProductDetailsList());
    }

    /**
     * Uses only the first product with a matching id, and only that product's first offer. The
     * last phase must be P1Y, priced above zero and infinitely recurring, or the result is -1. For
     * 1 there must be exactly two phases and the first must be free, P3D and one cycle. For
     * example, [free P3D once, 49990000 micros P1Y infinite] gives 1, while a lone P1Y phase gives
     * 0.
     */
    void selectOffer(java.util.List<ProductDetails> products) {
      for (ProductDetails product : products) {
        if (!productId.equals(product.getProductId())) {
          continue;
        }
        List<ProductDetails.SubscriptionOfferDetails> offers =
            product.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
          // break rather than continue: a matching product with no offers ends the search with -1.
          break;
        }
        List<ProductDetails.PricingPhase> phases =
            offers.get(0).getPricingPhases().getPricingPhaseList();
        if (phases.isEmpty()) {
          break;
        }
        ProductDetails.PricingPhase fullPrice = phases.get(phases.size() - 1);
        if (!"P1Y".equals(fullPrice.getBillingPeriod())
            || fullPrice.getPriceAmountMicros() <= 0
            || fullPrice.getRecurrenceMode()
                != ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
          break;
        }
        ProductDetails.PricingPhase trial = phases.get(0);
        boolean eligible =
            phases.size() == 2
                && trial.getPriceAmountMicros() == 0
                && "P3D".equals(trial.getBillingPeriod())
                && trial.getBillingCycleCount() == 1
                && "P1Y".equals(fullPrice.getBillingPeriod())
                && fullPrice.getPriceAmountMicros() > 0
                && fullPrice.getRecurrenceMode()
                    == ProductDetails.RecurrenceMode.INFINITE_RECURRING;
        complete(eligible ? 1 : 0, fullPrice.getPriceAmountMicros(),
            fullPrice.getPriceCurrencyCode());
        return;
      }
      complete(-1, 0, "");
    }

    private void onTimeout() {
      complete(-1, 0, "");
    }

    private void onDisconnected() {
      complete(-1, 0, "");
    }

    /**
     * The only place the callback is invoked. The timeout is removed and the connection ended
     * before the callback runs, so both happen even if the callback throws.
     */
    void complete(int eligibility, long price, String currencyCode) {
      if (finished) {
        return;
      }
      finished = true;
      handler.removeCallbacks(timeoutTask);
      if (billingClient != null) {
        billingClient.endConnection();
      }
      callback.onResult(eligibility, price, currencyCode);
    }
  }
}
