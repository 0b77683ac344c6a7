/*
 * Carries a product type that is set on the nested Builder. build rejects a null type and passes
 * the builder itself to the constructor, which reads the type through the static getter. The value
 * is copied into a final field, so changing the builder afterwards leaves a built instance as it
 * was.
 */
package app.billing;

public final class InAppProductParams {
    private final String productType;

    InAppProductParams(Builder builder, InAppProductParamsMarker marker) {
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

        Builder(InAppProductParamsMarker marker) {
        }

        static String getProductType(Builder builder) {
            return builder.productType;
        }

        public InAppProductParams build() {
            if (this.productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new InAppProductParams(this, null);
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }
    }
}
