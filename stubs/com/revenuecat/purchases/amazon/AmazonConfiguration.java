// Stand-in for RevenueCat's purchases SDK (com.revenuecat:purchases), because its dependency tree
// cannot be had for this build. Only the members the app calls; it answers "not subscribed".
package com.revenuecat.purchases.amazon;

import android.content.Context;

import com.revenuecat.purchases.PurchasesConfiguration;

/** Amazon Appstore configuration; built in GlobalVar.onCreate when the store is "Amazon". */
public class AmazonConfiguration extends PurchasesConfiguration {
    AmazonConfiguration(Context context, String apiKey) {
        super(context, apiKey);
    }

    public static class Builder extends PurchasesConfiguration.Builder {
        public Builder(Context context, String apiKey) {
            super(context, apiKey);
        }

        @Override
        public AmazonConfiguration build() {
            return new AmazonConfiguration(context, apiKey);
        }
    }
}
