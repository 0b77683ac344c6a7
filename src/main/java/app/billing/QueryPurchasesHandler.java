package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/**
 * Receives a billing result with the list of purchases found (see QueryPurchasesConsumer).
 */
public interface QueryPurchasesHandler {
    void onQueryPurchases(BillingResult result, List purchases);
}
