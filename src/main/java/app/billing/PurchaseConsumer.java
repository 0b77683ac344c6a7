/*
 * Adapts a ConsumeResponseListener to a Consumer of BillingResult: each accepted result is passed
 * on with the purchase token from the AcknowledgeParams given at construction. An argument that is
 * not a BillingResult fails the cast.
 */
package app.billing;

import com.android.billingclient.api.ConsumeResponseListener;

import java.util.function.Consumer;

public final class PurchaseConsumer implements Consumer {
    public final ConsumeResponseListener handler;
    public final AcknowledgeParams params;

    public PurchaseConsumer(ConsumeResponseListener handler, AcknowledgeParams params) {
        this.handler = handler;
        this.params = params;
    }

    @Override
    public final void accept(Object obj) {
        com.android.billingclient.api.BillingResult result = (com.android.billingclient.api.BillingResult) obj;
        this.handler.onConsumeResponse(result, this.params.getPurchaseToken());
    }
}
