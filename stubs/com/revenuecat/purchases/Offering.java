// Stand-in for RevenueCat's purchases SDK (com.revenuecat:purchases), because its dependency tree
// cannot be had for this build. Only the members the app calls; it answers "not subscribed".
package com.revenuecat.purchases;

public final class Offering {
    private final String identifier;
    private final Package monthly;

    Offering(String identifier, Package monthly) {
        this.identifier = identifier;
        this.monthly = monthly;
    }

    public Package getMonthly() {
        return monthly;
    }

    @Override
    public String toString() {
        return "Offering(" + identifier + ")";
    }
}
