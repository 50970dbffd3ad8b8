/*
 * Exercises TalvoniaTrialEligibility.query against the static StoreCatalogue under Robolectric.
 * Each test puts products built from pricing phases, runs the query, idles the main looper so the
 * callback runs, and compares eligibility, price in micros and currency. The tests expect 1 for a
 * free three-day finite phase followed by a paid infinite yearly phase, 0 for a paid infinite
 * yearly phase without that trial, and -1 with price 0 and no currency for missing or mismatched
 * products, billing errors and a store that does not answer within ten seconds.
 */
package com.talvonia.billing;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.StoreCatalogue;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TalvoniaTrialEligibilityTest {
    private static final int INFINITE = ProductDetails.RecurrenceMode.INFINITE_RECURRING;
    private static final int FINITE = ProductDetails.RecurrenceMode.FINITE_RECURRING;
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The catalogue is static, so each test's products are cleared after it.
        StoreCatalogue.clear();
    }

    private static void product(String id, PricingPhase... phases) {
        // With no phases the product has no offer; otherwise it has one offer with the phases in
        // order.
        StoreCatalogue.put(new ProductDetails(id, phases.length == 0 ? Collections.emptyList()
                : Collections.singletonList(new ProductDetails.SubscriptionOfferDetails(Arrays.asList(phases)))));
    }

    private static PricingPhase trial() {
        // A free phase of P3D, the ISO 8601 period of three days, with finite recurrence.
        return new PricingPhase("P3D", 0, "USD", 1, FINITE);
    }

    private static PricingPhase yearly(long micros, int recurrence) {
        return new PricingPhase("P1Y", micros, "USD", 0, recurrence);
    }

    /** The result the callback gets, as "eligibility price currency". */
    private String query(String productId) {
        StringBuilder result = new StringBuilder();
        TalvoniaTrialEligibility.query(context, productId,
                (eligibility, price, currency) -> result.append(eligibility + " " + price + " " + currency));
        // Runs the callbacks posted to the main looper; if none reports, the result is the empty
        // string.
        ShadowLooper.idleMainLooper();
        return result.toString();
    }

    @Test
    public void freeThreeDayTrialBeforeAYearIsEligible() {
        product("pro", trial(), yearly(19_990_000, INFINITE));
        // 19_990_000 micros is 19.99 USD.
        assertEquals("1 19990000 USD", query("pro"));
    }

    @Test
    public void offersWithoutTheTrialShapeGiveTheYearlyPriceOnly() {
        product("yearly", yearly(29_990_000, INFINITE));
        product("week-trial", new PricingPhase("P1W", 0, "USD", 1, FINITE), yearly(9_990_000, INFINITE));
        product("paid-trial", new PricingPhase("P3D", 990_000, "USD", 1, FINITE), yearly(9_990_000, INFINITE));
        assertEquals("0 29990000 USD", query("yearly"));
        assertEquals("0 9990000 USD", query("week-trial"));
        assertEquals("0 9990000 USD", query("paid-trial"));
    }

    @Test
    public void unreadableOrMismatchedOffersGiveMinusOne() {
        product("no-offers");
        product("monthly", trial(), new PricingPhase("P1M", 1_990_000, "USD", 0, INFINITE));
        product("free-year", trial(), yearly(0, INFINITE));
        product("finite-year", trial(), yearly(19_990_000, FINITE));
        // A missing currency prints as "null"? No: the expected string ends in a space, so the
        // currency comes back empty.
        assertEquals("-1 0 ", query("missing"));
        assertEquals("-1 0 ", query("no-offers"));
        assertEquals("-1 0 ", query("monthly"));
        assertEquals("-1 0 ", query("free-year"));
        assertEquals("-1 0 ", query("finite-year"));
    }

    @Test
    public void billingErrorsGiveMinusOne() {
        product("pro", trial(), yearly(19_990_000, INFINITE));
        StoreCatalogue.setupResponseCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
        assertEquals("-1 0 ", query("pro"));
        StoreCatalogue.setupResponseCode = BillingClient.BillingResponseCode.OK;
        StoreCatalogue.queryResponseCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
        assertEquals("-1 0 ", query("pro"));
    }

    @Test
    public void aStoreThatNeverAnswersTimesOutAfterTenSeconds() {
        product("pro", trial(), yearly(19_990_000, INFINITE));
        StoreCatalogue.setupResponseCode = null;
        StringBuilder result = new StringBuilder();
        TalvoniaTrialEligibility.query(context, "pro", (eligibility, price, currency) -> result.append(eligibility));
        // After 9,999 ms nothing has reported; one more millisecond reaches 10,000 ms and the
        // timeout reports -1.
        ShadowLooper.idleMainLooper(9_999, TimeUnit.MILLISECONDS);
        assertEquals("", result.toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("-1", result.toString());
    }
}
