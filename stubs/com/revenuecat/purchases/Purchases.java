// Stand-in for RevenueCat's purchases SDK (com.revenuecat:purchases), because its dependency tree
// cannot be had for this build. Only the members the app calls; it answers "not subscribed".
package com.revenuecat.purchases;

import android.content.Context;

import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.BillingFeature;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The store is reachable and can sell subscriptions (canMakePayments answers true), offers one
 * monthly product, and the customer has no active "Premium" entitlement: a purchase ends as
 * cancelled and a restore finds nothing. Callbacks run synchronously on the caller's thread.
 * Only a test may make the customer a subscriber, with {@link #setPremiumForTesting(boolean)},
 * or make the store unable to sell, with {@link #setCanMakePaymentsForTesting(boolean)}.
 */
public final class Purchases {
    static final String PREMIUM = "Premium";
    static final String MONTHLY_PRODUCT_ID = "rubricscorer2_premium_monthly";
    static final String MONTHLY_PRICE = "$2.99";

    private static Purchases sharedInstance;
    private static boolean premium;
    private static boolean canMakePayments = true;

    private Purchases() {
    }

    public static void setLogLevel(LogLevel level) {
    }

    /** Each configure (once per Application, so once per Robolectric test) starts unsubscribed. */
    public static Purchases configure(PurchasesConfiguration configuration) {
        premium = false;
        canMakePayments = true;
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("There is no singleton instance. "
                    + "Make sure you configure Purchases before trying to get the default instance.");
        }
        return sharedInstance;
    }

    /**
     * TEST-ONLY: makes the customer hold (true) or lose (false) an active "Premium" entitlement,
     * so getCustomerInfo, restorePurchases and purchase report it. Neither the app nor the
     * stand-ins call this; configure() resets it to false.
     */
    public static void setPremiumForTesting(boolean active) {
        premium = active;
    }

    /** TEST-ONLY: canMakePayments answers this (purchases unavailable when false); configure() resets it to true. */
    public static void setCanMakePaymentsForTesting(boolean can) {
        canMakePayments = can;
    }

    public static void canMakePayments(Context context, List<BillingFeature> features, Callback<Boolean> callback) {
        callback.onReceived(canMakePayments);
    }

    public void setAttributes(Map<String, String> attributes) {
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        StoreProduct monthly = new StoreProduct(MONTHLY_PRODUCT_ID, new Price(MONTHLY_PRICE));
        callback.onReceived(new Offerings(new Offering(new Package(monthly))));
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(customerInfo());
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(customerInfo());
    }

    /** Unsubscribed, the store sheet is closed without buying: a cancelled purchase. */
    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        if (params.product == null) {
            callback.onError(new PurchasesError("PurchaseInvalidError: no product to purchase"), false);
        } else if (premium) {
            callback.onCompleted(new StoreTransaction(), customerInfo());
        } else {
            callback.onError(new PurchasesError("PurchaseCancelledError: purchase was cancelled"), true);
        }
    }

    private static CustomerInfo customerInfo() {
        return new CustomerInfo(new EntitlementInfos(
                premium ? Collections.singletonMap(PREMIUM, new EntitlementInfo(true))
                        : Collections.<String, EntitlementInfo>emptyMap()));
    }
}
