package app.billing;

import java.util.function.Consumer;

/**
 * Reports a billing result together with the token from the acknowledge params given at
 * construction.
 */
public final class PurchaseConsumer implements Consumer {
    public final PurchaseHandler handler;
    public final AcknowledgeParams params;

    public PurchaseConsumer(PurchaseHandler handler, AcknowledgeParams params) {
        this.handler = handler;
        this.params = params;
    }

    @Override
    public final void accept(Object obj) {
        com.android.billingclient.api.BillingResult result = (com.android.billingclient.api.BillingResult) obj;
        this.handler.handle(result, this.params.getPurchaseToken());
    }
}
