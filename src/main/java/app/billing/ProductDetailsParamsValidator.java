/*
 * Checks one BillingFlowParams.ProductDetailsParams per call: null gets IllegalArgumentException,
 * and a non-null object of another type fails the cast with ClassCastException.
 */
package app.billing;

import java.util.function.Consumer;

/**
 * Rejects null product details params.
 */
public final class ProductDetailsParamsValidator implements Consumer {
    @Override
    public final void accept(Object obj) {
        if ((com.android.billingclient.api.BillingFlowParams.ProductDetailsParams) obj == null) {
            throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
        }
    }
}
