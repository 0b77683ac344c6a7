// Stand-in for RevenueCat's purchases SDK (com.revenuecat:purchases), because its dependency tree
// cannot be had for this build. Only the members the app calls; it answers "not subscribed".
package com.revenuecat.purchases;

public final class EntitlementInfo {
    private final boolean active;

    EntitlementInfo(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
