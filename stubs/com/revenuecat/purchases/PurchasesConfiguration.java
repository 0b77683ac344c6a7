// Stand-in for RevenueCat's purchases SDK (com.revenuecat:purchases), because its dependency tree
// cannot be had for this build. Only the members the app calls; it answers "not subscribed".
package com.revenuecat.purchases;

import android.content.Context;

/** Google Play store configuration; built in GlobalVar.onCreate. */
public class PurchasesConfiguration {
    protected PurchasesConfiguration(Context context, String apiKey) {
    }

    public static class Builder {
        protected final Context context;
        protected final String apiKey;

        public Builder(Context context, String apiKey) {
            this.context = context;
            this.apiKey = apiKey;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(context, apiKey);
        }
    }
}
