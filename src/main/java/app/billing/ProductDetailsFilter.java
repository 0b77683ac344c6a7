/*
 * Casts each tested object to BillingFlowParams.ProductDetailsParams, so a non-null object of
 * another type throws ClassCastException instead of returning false.
 */
package app.billing;

import java.util.function.Predicate;

/**
 * Predicate that matches no product details params.
 */
public final class ProductDetailsFilter implements Predicate {
    @Override
    public final boolean test(Object obj) {
        com.android.billingclient.api.BillingFlowParams.ProductDetailsParams params =
                (com.android.billingclient.api.BillingFlowParams.ProductDetailsParams) obj;
        return false;
    }
}
