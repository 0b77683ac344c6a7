// Stand-in for RevenueCat's purchases SDK (com.revenuecat:purchases), because its dependency tree
// cannot be had for this build. Only the members the app calls; it answers "not subscribed".
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.StoreProduct;

public final class PurchaseParams {
    final StoreProduct product;

    PurchaseParams(StoreProduct product) {
        this.product = product;
    }

    public static final class Builder {
        private final StoreProduct product;

        public Builder(Activity activity, StoreProduct product) {
            this.product = product;
        }

        public PurchaseParams build() {
            return new PurchaseParams(product);
        }
    }
}
