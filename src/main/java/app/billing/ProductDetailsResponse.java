/*
 * Pairs a BillingResult with its product details list, both fixed at construction. The getters
 * return the stored references, so later changes to the passed list show through.
 */
package app.billing;

import java.util.List;

public final class ProductDetailsResponse {
    private final List productDetailsList;
    private final com.android.billingclient.api.BillingResult billingResult;

    public ProductDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List productDetailsList) {
        this.productDetailsList = productDetailsList;
        this.billingResult = billingResult;
    }

    public final com.android.billingclient.api.BillingResult getBillingResult() {
        return billingResult;
    }

    public final List getProductDetailsList() {
        return productDetailsList;
    }

}
