package com.apps.ips.rubricscorer2;

import android.app.Application;

import com.revenuecat.purchases.LogLevel;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.amazon.AmazonConfiguration;

/**
 * Application subclass, so onCreate runs once per process before any activity and the purchases
 * SDK is set up first.
 */
public class GlobalVar extends Application
{
	/**
	 * Selects which store configuration is used in onCreate; only "Google" and "Amazon" are
	 * matched.
	 */
	String store = "Google"; // Always set this to the market the app is listed on

	private boolean enabled;
	private boolean inProgress;

	public boolean getEnabled()
	{
		return enabled;
	}
	public boolean getInProgress()
	{
		return inProgress;
	}

	/**
	 * Takes a boxed Boolean; passing null throws NullPointerException when it is unboxed into the
	 * field.
	 */
	public void setEnabled(Boolean set)
	{
		enabled = set;
	}
	public void setInProgress(Boolean set)
	{
		inProgress = set;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		// Initialize RevenueCat for in-app purchases
		com.revenuecat.purchases.LogLevel state = LogLevel.DEBUG;
		// Set before configure so the SDK's setup is logged at DEBUG level.
		Purchases.setLogLevel(state);
		// Any other store value leaves Purchases unconfigured.
		if (store.equals("Google")) // for Google Play
		{
			// Initialize the Purchases SDK with the application context (this) and your project's API_KEY
			Purchases.setLogLevel(state);
			Purchases.configure
					(
							new PurchasesConfiguration.Builder(this, "goog_API_KEY_PLACEHOLDER").build()
					);
		}
		else if (store.equals("Amazon")) // for Amazon Appstore
		{
			// Initialize the Purchases SDK with the application context (this) and your project's API_KEY
			Purchases.setLogLevel(state);
			Purchases.configure
					(
							new AmazonConfiguration.Builder(this, "amzn_API_KEY_PLACEHOLDER").build()
					);
		}
	}
}
