/*
 * Holds the purchase token for a consume call, made through the nested Builder: build rejects a
 * null token, then copies it into a new instance with the static setter. Both constructors ignore
 * their marker argument, and the calls here pass null.
 */
package app.billing;

public final class ConsumeParams {
    private String purchaseToken;

    ConsumeParams(ConsumeParamsMarker marker) {
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    static void setPurchaseToken(ConsumeParams params, String token) {
        params.purchaseToken = token;
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        Builder(ConsumeParamsMarker marker) {
        }

        public ConsumeParams build() {
            // Only null is checked; an empty string builds normally.
            if (this.purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            ConsumeParams consumeParams = new ConsumeParams(null);
            ConsumeParams.setPurchaseToken(consumeParams, this.purchaseToken);
            return consumeParams;
        }

        public Builder setPurchaseToken(String token) {
            this.purchaseToken = token;
            return this;
        }
    }

}
