// Stand-in for RevenueCat's purchases SDK (com.revenuecat:purchases), because its dependency tree
// cannot be had for this build. Only the members the app calls; it answers "not subscribed".
package com.revenuecat.purchases;

public final class Offering {
    private final Package monthly;

    Offering(Package monthly) {
        this.monthly = monthly;
    }

    public Package getMonthly() {
        return monthly;
    }
}
