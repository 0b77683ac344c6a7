// Stand-in for RevenueCat's purchases SDK (com.revenuecat:purchases), because its dependency tree
// cannot be had for this build. Only the members the app calls; it answers "not subscribed".
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

public final class Package {
    private final StoreProduct product;

    Package(StoreProduct product) {
        this.product = product;
    }

    public StoreProduct getProduct() {
        return product;
    }
}
