// Stand-in for RevenueCat's purchases SDK (com.revenuecat:purchases), because its dependency tree
// cannot be had for this build. Only the members the app calls; it answers "not subscribed".
package com.revenuecat.purchases.models;

/** A completed store purchase; the app reads nothing from it. */
public final class StoreTransaction {
}
