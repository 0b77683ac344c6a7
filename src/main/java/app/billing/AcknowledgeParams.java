/*
 * Holds the purchase token for an acknowledge call, built through the nested Builder: set the
 * token, then call build, which rejects a null token and copies it into a new instance through the
 * static setter. The marker arguments are ignored, and the calls here pass null.
 */
package app.billing;

public final class AcknowledgeParams {
    private String purchaseToken;

    AcknowledgeParams(AcknowledgeParamsMarker marker) {
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    static void setPurchaseToken(AcknowledgeParams params, String token) {
        params.purchaseToken = token;
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        Builder(AcknowledgeParamsMarker marker) {
        }

        public AcknowledgeParams build() {
            // Only null is rejected; an empty token still builds.
            if (this.purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            AcknowledgeParams acknowledgeParams = new AcknowledgeParams(null);
            AcknowledgeParams.setPurchaseToken(acknowledgeParams, this.purchaseToken);
            return acknowledgeParams;
        }

        public Builder setPurchaseToken(String token) {
            this.purchaseToken = token;
            return this;
        }
    }

}
