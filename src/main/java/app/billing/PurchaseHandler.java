package app.billing;

import com.android.billingclient.api.BillingResult;

/**
 * Receives a billing result with the purchase token it concerns (see PurchaseConsumer).
 */
public interface PurchaseHandler {
    void handle(BillingResult result, String purchaseToken);
}
