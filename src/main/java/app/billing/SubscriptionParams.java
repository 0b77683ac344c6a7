/*
 * Carries a product type set on the nested Builder. build refuses a null type and gives the
 * builder to the constructor, which copies the type into a final field through the static getter.
 * The ProductTypeHolder arguments are ignored and passed as null.
 */
package app.billing;

public final class SubscriptionParams {
    private final String productType;

    SubscriptionParams(Builder builder, ProductTypeHolder holder) {
        this.productType = Builder.getProductType(builder);
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public final String getProductType() {
        return this.productType;
    }

    public static class Builder {
        private String productType;

        Builder(ProductTypeHolder holder) {
        }

        static String getProductType(Builder builder) {
            return builder.productType;
        }

        public SubscriptionParams build() {
            if (this.productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new SubscriptionParams(this, null);
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }
    }
}
