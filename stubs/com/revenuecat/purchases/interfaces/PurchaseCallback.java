// Stand-in for RevenueCat's purchases SDK (com.revenuecat:purchases), because its dependency tree
// cannot be had for this build. Only the members the app calls; it answers "not subscribed".
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.models.StoreTransaction;

public interface PurchaseCallback {
    void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo);

    void onError(PurchasesError error, boolean userCancelled);
}
