package app.billing;

import java.util.function.Consumer;

/**
 * Reports a billing result together with the token from the acknowledge params given at
 * construction.
 */
public final class PurchaseConsumer implements Consumer {
    public final PurchaseHandler consumer;
    public final AcknowledgeParams purchase;

    public PurchaseConsumer(PurchaseHandler purchaseHandler, AcknowledgeParams purchase) {
        this.consumer = purchaseHandler;
        this.purchase = purchase;
    }

    @Override
    public final void accept(Object obj) {
        com.android.billingclient.api.BillingResult result = (com.android.billingclient.api.BillingResult) obj;
        PurchaseHandler consumer = this.consumer;

        String purchaseToken = this.purchase.getPurchaseToken();
        consumer.handle(result, purchaseToken);
    }
}
