/*
 * Adapts a PurchasesResponseListener to a Consumer of BillingResult. Each call casts the argument
 * and hands the listener that result together with a newly created, empty list.
 */
package app.billing;

import com.android.billingclient.api.PurchasesResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class QueryPurchasesConsumer implements Consumer {
    public final PurchasesResponseListener handler;

    public QueryPurchasesConsumer(PurchasesResponseListener handler) {
        this.handler = handler;
    }

    @Override
    public final void accept(Object obj) {
        com.android.billingclient.api.BillingResult result = (com.android.billingclient.api.BillingResult) obj;
        List purchases = new ArrayList();
        this.handler.onQueryPurchasesResponse(result, purchases);
    }
}
