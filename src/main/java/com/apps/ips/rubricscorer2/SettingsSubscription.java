/*
 * Builds a subscription screen in code and lets the user buy or restore a monthly subscription
 * through the RevenueCat Purchases library. When the "Premium" entitlement is active, it shows a
 * premium label in place of the buy card. onCreate reads scale, device type and market from the
 * launching intent's extras, lays out the views, and starts an asynchronous offerings fetch. That
 * fetch fills the price text and the product field that the buy click needs. onStart re-reads
 * customer info each time the screen becomes visible and toggles premiumLabel, subscribeBox and
 * restoreButton. Successful purchase and restore callbacks toggle the same three views and also
 * call setInProgress(true) on the shared application object.
 */
package com.apps.ips.rubricscorer2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.BillingFeature;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

public class SettingsSubscription extends AppCompatActivity {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Mode passed to getSharedPreferences in onCreate; MODE_PRIVATE keeps the "UserDB" file
     * readable only by this app.
     */
    int prefsMode = MODE_PRIVATE;
    /**
     * Application context cast to GlobalVar in onCreate; purchase and restore success call
     * setInProgress(true) on it.
     */
    GlobalVar globals;
    /**
     * Pixels per dp, taken from the intent extras; every padding and width in onCreate is derived
     * from it.
     */
    float scale;
    int baseTextSize;
    /**
     * Five dp expressed in pixels and used as the spacing step, e.g. scale 2.0 gives 10 px, so
     * spacingUnit*4 is 40 px.
     */
    int spacingUnit;
    /**
     * Stays null until the offerings callback in onCreate assigns the current offering's monthly
     * product; both purchase paths build their PurchaseParams from it.
     */
    StoreProduct product;
    TextView priceView;
    int screenWidth;
    int screenHeight;
    /**
     * Screen width in dp, used to pick the text size and the column width.
     */
    int screenWidthDp;
    String deviceType;
    /**
     * premiumLabel, subscribeBox and restoreButton are held as fields because the purchase,
     * restore and onStart callbacks change their visibility after onCreate returns.
     */
    TextView premiumLabel;
    LinearLayout subscribeBox;
    TextView restoreButton;
    /**
     * Compared against "Google", "Amazon" and "SS"; any other value makes the purchase, restore
     * and management clicks do nothing past the network check.
     */
    String market;

    /**
     * Returns true only when there is an active network that reports itself connected; a null
     * NetworkInfo means there is no default network and gives false. Both store clicks check this
     * before calling the library.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cManager = (ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo                    = cManager.getActiveNetworkInfo();
        return nInfo != null && nInfo.isConnected();
    }


    /**
     * Shows a dialog whose single OK button only dismisses it; every purchase, restore and network
     * message on this screen goes through here.
     */
    public void showAlert(String aTitle, String description) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(aTitle);
        ad.setMessage(description);

        ad.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                // user clicked OK
            }
        });

        ad.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the app's Application class is GlobalVar.
        globals = (GlobalVar)this.getApplicationContext();

        // Resolves the theme's selectableItemBackground so the text buttons get the standard
        // pressed feedback; outValue.resourceId is applied to both buttons further down.
        TypedValue outValue = new TypedValue();
        this.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        // The launching intent must carry extras with "scale", "deviceType" and "market". A
        // missing string extra comes back null, and the equals calls below then throw
        // NullPointerException.
        Bundle extras = this.getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        // With scale 3.0, spacingUnit is (int)15.0 = 15 px.
        spacingUnit = (int)(5*scale);

        // "phone" and "stablet" devices are locked to portrait (either way up via the sensor);
        // other device types keep free rotation.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Converts pixels to dp, e.g. 1080 px at scale 2.625 gives (int)411.4 = 411 dp.
        screenWidthDp = (int)(screenWidth/scale);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.contentBackground));

        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setOrientation(LinearLayout.VERTICAL);

        // Screens narrower than 350 dp get a 14 dp base text size and all others 16 dp; the title,
        // label and buttons use offsets from this base.
        if (screenWidthDp < 350) {
            baseTextSize = 14;
        } else {
            baseTextSize = 16;
        }

        // On screens wider than 600 dp, the content is held to a 450 dp column centred by equal
        // side padding, e.g. 1600 px at scale 2.0 gives fragWidth 900 and a margin of 350 px each
        // side. Narrower screens get a fixed padding of four spacing units.
        if (screenWidthDp > 600) {
            int fragWidth = (int)(450*scale);
            int margin = (screenWidth - fragWidth)/2;
            infoLayout.setPadding(margin, spacingUnit, margin, spacingUnit);
        } else {
            infoLayout.setPadding(spacingUnit*4, 0, spacingUnit*4,0);
        }
        // Turning off clipping to padding lets the elevated card's shadow draw into the padding
        // area.
        infoLayout.setClipToPadding(false);

        // Toolbar
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.contentBackground));
        // Making the toolbar the support action bar is what lets the getSupportActionBar calls
        // below return it.
        setSupportActionBar(toolbar);

        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // The up arrow's click arrives as android.R.id.home in onOptionsItemSelected, which closes
        // the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.subscription));

        // Add to main layout
        mainLayout.addView(toolbar);

        // Use the inset's top value as the toolbar's top margin
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            Insets topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The cast works because the toolbar was already added to mainLayout, whose
            // LinearLayout params extend MarginLayoutParams.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            // Setting the top margin to the system bar inset keeps the toolbar below the status
            // bar. Returning CONSUMED stops these insets from being passed on further.
            lp.topMargin = topInset.top;
            view.setLayoutParams(lp);
            return WindowInsetsCompat.CONSUMED;
        });

        TextView subscribeTitle = new TextView(this);
        subscribeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize-1);
        subscribeTitle.setTextColor(ContextCompat.getColor(this, R.color.itemTitle));
        // "Google" and "SS" show the cancel-any-time text; every other market, including "Amazon",
        // shows the free-trial text.
        if (market.equals("Google") || market.equals("SS")) {
            subscribeTitle.setText(getString(R.string.cancel_any_time));
        } else {
            subscribeTitle.setText(getString(R.string.try_for_free));
        }
        subscribeTitle.setPadding(spacingUnit*3, spacingUnit*2, spacingUnit*3, spacingUnit);

        LinearLayout subBoxLayout = new LinearLayout(this);
        subBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
        subBoxLayout.setGravity(Gravity.CENTER);
        subBoxLayout.setPadding(0,spacingUnit,0,spacingUnit*2);
        subBoxLayout.setClipToPadding(false);

        LinearLayout premiumLayout = new LinearLayout(this);
        premiumLayout.setOrientation(LinearLayout.VERTICAL);
        premiumLayout.setGravity(Gravity.CENTER_VERTICAL);
        premiumLayout.setPadding(spacingUnit*3, spacingUnit*2, spacingUnit, spacingUnit);

        // Create premium label
        premiumLabel = new TextView(this);
        premiumLabel.setText(getString(R.string.premium));
        premiumLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+2);
        premiumLabel.setPadding(spacingUnit*4,0,0,0);
        premiumLabel.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        // Starts hidden; onStart or a successful purchase or restore makes it visible.
        premiumLabel.setVisibility(View.GONE);
        premiumLayout.addView(premiumLabel);

        // create subscription box
        subscribeBox = new LinearLayout(this);
        subscribeBox.setOrientation(LinearLayout.VERTICAL);
        subscribeBox.setBackgroundResource(R.drawable.card_white_border_green);
        subscribeBox.setGravity(Gravity.CENTER);
        subscribeBox.setPadding(spacingUnit*5, spacingUnit, spacingUnit*5, spacingUnit*8);
        // setElevation takes pixels, so this shadow does not scale with screen density.
        subscribeBox.setElevation(5);

        // if user clicks subscribe
        subscribeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole card acts as the buy button. Without a connection it only shows the
                // network alert, and no library call is made.
                if (isNetworkAvailable()) {
                    if (market.equals("Google")) {
                        // On "Google", the library first reports whether billing on this device
                        // supports subscriptions. The answer arrives on onReceived, which forwards
                        // it to handleResult.
                        Purchases.canMakePayments(SettingsSubscription.this, Collections.singletonList(BillingFeature.SUBSCRIPTIONS), new Callback<Boolean>() {
                            public void handleResult(Boolean result) {
                                if (result) {
                                    // Relies on product having been set by the offerings callback
                                    // started at the end of onCreate.
                                    PurchaseParams purchaseParams = new PurchaseParams.Builder(SettingsSubscription.this, product).build();
                                    Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {
                                        @Override
                                        public void onCompleted(@NonNull StoreTransaction purchase, @NonNull CustomerInfo customerInfo) {
                                            // The screen switches to the premium state only when
                                            // the "Premium" entitlement exists and is active. A
                                            // completed transaction without that entitlement
                                            // leaves the view unchanged.
                                            if (customerInfo.getEntitlements().get("Premium") != null) {
                                                // requireNonNull only satisfies the null analysis;
                                                // the check on the previous line already excluded
                                                // null for this key.
                                                if (Objects.requireNonNull(customerInfo.getEntitlements().get("Premium")).isActive()) {
                                                    premiumLabel.setVisibility(View.VISIBLE);
                                                    subscribeBox.setVisibility(View.GONE);
                                                    restoreButton.setVisibility(View.INVISIBLE);
                                                    // Records the successful purchase on the shared
                                                    // GlobalVar instance, in addition to the view
                                                    // changes above.
                                                    globals.setInProgress(true);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(@NonNull PurchasesError error, boolean userCancelled) {

                                        }
                                    });
                                } else {
                                    // Reached when billing on the device does not support
                                    // subscriptions.
                                    showAlert(getString(R.string.app_name), getString(R.string.purchases_not_available));
                                }
                            }

                            @Override
                            public void onReceived(Boolean canPurchase) {
                                handleResult(canPurchase);
                            }
                        });
                    } else if (market.equals("Amazon")) {
                        // The "Amazon" path purchases directly without the canMakePayments check,
                        // then applies the same entitlement test as the "Google" path.
                        PurchaseParams purchaseParams = new PurchaseParams.Builder(SettingsSubscription.this, product).build();
                        Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {
                            @Override
                            public void onCompleted(@NonNull StoreTransaction purchase, @NonNull CustomerInfo customerInfo) {
                                if (customerInfo.getEntitlements().get("Premium") != null) {
                                    if (Objects.requireNonNull(customerInfo.getEntitlements().get("Premium")).isActive()) {
                                        premiumLabel.setVisibility(View.VISIBLE);
                                        subscribeBox.setVisibility(View.GONE);
                                        restoreButton.setVisibility(View.INVISIBLE);
                                        globals.setInProgress(true);
                                    }
                                }
                            }

                            @Override
                            public void onError(@NonNull PurchasesError error, boolean userCancelled) {

                            }
                        });
                    }
                } else {
                    // Shown when isNetworkAvailable returned false.
                    showAlert(getString(R.string.app_name), getString(R.string.network_available));
                }
            }
        });

        // create subscription box textviews
        TextView monthSub = new TextView(this);
        monthSub.setTextSize(20);
        monthSub.setTextColor(ContextCompat.getColor(this, R.color.contentText));
        monthSub.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        monthSub.setText(getString(R.string.monthly));
        monthSub.setGravity(Gravity.CENTER);

        // Left without text here; the offerings callback later fills it with the store's localized
        // monthly price.
        priceView = new TextView(this);
        priceView.setTextSize(24);
        priceView.setTextColor(Color.BLACK);
        priceView.setGravity(Gravity.CENTER);

        TextView perMonth = new TextView(this);
        perMonth.setTextSize(12);
        perMonth.setTextColor(Color.BLACK);
        // toUpperCase() without an argument uses the default locale, matching the explicit
        // Locale.getDefault() used for the buttons.
        perMonth.setText((getString(R.string.per_month)).toUpperCase());
        perMonth.setGravity(Gravity.CENTER);

        TextView dashedLine = new TextView(this);
        dashedLine.setTextSize(14);
        dashedLine.setTextColor(Color.BLACK);
        dashedLine.setText("__________");
        dashedLine.setGravity(Gravity.CENTER);

        TextView tryMe = new TextView(this);
        tryMe.setTextSize(12);
        tryMe.setTextColor(Color.BLACK);
        tryMe.setText(getString(R.string.try_me));
        tryMe.setGravity(Gravity.CENTER);

        subscribeBox.addView(monthSub);
        subscribeBox.addView(priceView);
        subscribeBox.addView(perMonth);

        subBoxLayout.addView(subscribeBox);

        TextView yearSub = new TextView(this);
        yearSub.setTextSize(20);
        yearSub.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        yearSub.setText(getString(R.string.annual));
        yearSub.setGravity(Gravity.CENTER);

        TextView perYear = new TextView(this);
        perYear.setTextSize(12);
        perYear.setTextColor(Color.BLACK);
        perYear.setText((getString(R.string.per_month)).toUpperCase());
        perYear.setGravity(Gravity.CENTER);

        TextView dashedLine2 = new TextView(this);
        dashedLine2.setTextSize(14);
        dashedLine2.setTextColor(Color.BLACK);
        dashedLine2.setText("__________");
        dashedLine2.setGravity(Gravity.CENTER);

        TextView tryMe2 = new TextView(this);
        tryMe2.setTextSize(12);
        tryMe2.setTextColor(Color.BLACK);
        tryMe2.setText(getString(R.string.try_me_annual));
        tryMe2.setGravity(Gravity.CENTER);

        TextView spaceText = new TextView(this);
        spaceText.setText("      ");

        // create subscription management button
        TextView subscriptionButton = new TextView(this);
        // Uppercasing with the device locale keeps locale-specific case rules for the translated
        // label.
        subscriptionButton.setText((getString(R.string.subscription_management)).toUpperCase(Locale.getDefault()));
        subscriptionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
        subscriptionButton.setTypeface(null, Typeface.BOLD);
        subscriptionButton.setTextColor(ContextCompat.getColor(this, R.color.buttonText));
        subscriptionButton.setPadding(spacingUnit*2, spacingUnit, spacingUnit*2, spacingUnit*2);
        subscriptionButton.setBackgroundResource(outValue.resourceId);
        // Opens the store's subscription management page with ACTION_VIEW: a Play Store web
        // address for this package on "Google", and the amzn scheme library page on "Amazon".
        // Other markets do nothing.
        subscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (market.equals("Google")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=com.apps.ips.rubricscorer2"));
                    startActivity(browserIntent);
                }
                if (market.equals("Amazon")) {
                    Intent amazonIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/library/subscriptions"));
                    startActivity(amazonIntent);
                }
            }
        });

        // create subscription restore button
        restoreButton = new TextView(this);
        restoreButton.setText((getString(R.string.restore_subscription)).toUpperCase(Locale.getDefault()));
        restoreButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
        restoreButton.setTypeface(null, Typeface.BOLD);
        restoreButton.setBackgroundResource(outValue.resourceId);
        restoreButton.setTextColor(ContextCompat.getColor(this, R.color.buttonText));
        restoreButton.setPadding(spacingUnit*2, spacingUnit, spacingUnit*2, spacingUnit*2);
        // Restore follows the same gating as purchase: network check, then a canMakePayments check
        // on "Google" only, then restorePurchases. Unlike purchase, it reports the outcome in an
        // alert.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    if (market.equals("Google")) {
                        Purchases.canMakePayments(SettingsSubscription.this, Collections.singletonList(BillingFeature.SUBSCRIPTIONS), new Callback<Boolean>() {
                            public void handleResult(Boolean result) {
                                if (result) {
                                    Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
                                        @Override
                                        public void onReceived(@NonNull CustomerInfo customerInfo) {
                                            // A missing entitlement and an inactive one both lead
                                            // to the not-found alert; only an active "Premium"
                                            // entitlement switches the view and shows the restored
                                            // message.
                                            if (customerInfo.getEntitlements().get("Premium") != null) {
                                                if (customerInfo.getEntitlements().get("Premium").isActive()) {
                                                    premiumLabel.setVisibility(View.VISIBLE);
                                                    subscribeBox.setVisibility(View.GONE);
                                                    restoreButton.setVisibility(View.INVISIBLE);
                                                    // Marks GlobalVar the same way a successful purchase
                                                    // does.
                                                    globals.setInProgress(true);
                                                    showAlert(getString(R.string.app_name), getString(R.string.purchases_restored));
                                                } else {
                                                    showAlert(getString(R.string.app_name), getString(R.string.purchases_not_found));
                                                }
                                            } else {
                                                showAlert(getString(R.string.app_name), getString(R.string.purchases_not_found));
                                            }
                                        }

                                        @Override
                                        public void onError(@NonNull PurchasesError error) {

                                        }
                                    });
                                } else {
                                    showAlert(getString(R.string.app_name), getString(R.string.purchases_not_available));
                                }
                            }

                            @Override
                            public void onReceived(Boolean canPurchase) {
                                handleResult(canPurchase);
                            }
                        });
                    } else if (market.equals("Amazon")) {
                        // The "Amazon" restore skips the billing capability check and calls
                        // restorePurchases directly.
                        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
                            @Override
                            public void onReceived(@NonNull CustomerInfo customerInfo) {
                                if (customerInfo.getEntitlements().get("Premium") != null) {
                                    if (customerInfo.getEntitlements().get("Premium").isActive()) {
                                        premiumLabel.setVisibility(View.VISIBLE);
                                        subscribeBox.setVisibility(View.GONE);
                                        restoreButton.setVisibility(View.INVISIBLE);
                                        globals.setInProgress(true);
                                        showAlert(getString(R.string.app_name), getString(R.string.purchases_restored));
                                    } else {
                                        showAlert(getString(R.string.app_name), getString(R.string.purchases_not_found));
                                    }
                                } else {
                                    showAlert(getString(R.string.app_name), getString(R.string.purchases_not_found));
                                }
                            }

                            @Override
                            public void onError(@NonNull PurchasesError error) {

                            }
                        });
                    }
                } else {
                    showAlert(getString(R.string.app_name), getString(R.string.network_available));
                }
            }
        });

        // Runs asynchronously, so the layout below is built and shown before the price arrives. If
        // there is no current offering, product stays null and priceView stays empty.
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onError(@NonNull PurchasesError error) {
                // Offerings failures are only written to the log; the price simply stays blank.
                Log.e("TAPRO33", error.toString());
            }

            @Override
            public void onReceived(@NonNull Offerings offerings) {
                if (offerings.getCurrent() != null) {
                    // requireNonNull throws NullPointerException if the current offering has no
                    // monthly package. Otherwise, its product becomes the one the purchase click
                    // sells.
                    product = Objects.requireNonNull(offerings.getCurrent().getMonthly()).getProduct();
                    // Looks up the same monthly package again to show its formatted price in the
                    // user's store currency.
                    priceView.setText(offerings.getCurrent().getMonthly().getProduct().getPrice().getFormatted()); // Display the product localized price
                }
            }

        });

        // Explanatory text placed below the subscription section, in a fixed 15 dp size rather
        // than the base size.
        TextView infoBox = new TextView(this);
        infoBox.setText(getString(R.string.managing_your_subscription));
        infoBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        infoBox.setTextColor(ContextCompat.getColor(this, R.color.itemTitle));
        infoBox.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit*2);

        // Build boxes
        LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setOrientation(LinearLayout.VERTICAL);

        titleLayout.addView(subscribeTitle);

        LinearLayout subLayout = new LinearLayout(this);
        subLayout.setGravity(Gravity.CENTER);
        subLayout.setOrientation(LinearLayout.VERTICAL);
        // MATCH_PARENT width lets the centre gravity place the card in the middle of the column.
        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        subLayout.setLayoutParams(params0);
        subLayout.addView(subBoxLayout);

        LinearLayout managementLayout = new LinearLayout(this);
        managementLayout.setOrientation(LinearLayout.HORIZONTAL);
        managementLayout.setGravity(Gravity.CENTER);
        // The row holds only the restore button, centred horizontally by the row's gravity.
        managementLayout.addView(restoreButton);

        // Add boxes to main layout
        LinearLayout subscribeLayout = new LinearLayout(this);
        // Stacks, top to bottom, the card row, the premium label and the restore row. The label
        // and the card are never shown together by the callbacks, so one takes the other's place.
        subscribeLayout.setOrientation(LinearLayout.VERTICAL);
        subscribeLayout.setPadding(0, spacingUnit*4, 0,0);
        subscribeLayout.addView(subLayout);
        subscribeLayout.addView(premiumLayout);
        subscribeLayout.addView(managementLayout);

        // add all layouts to infoLayout
        infoLayout.addView(titleLayout);
        // infoLayout ends up holding the title, then the subscription section, then the info text.
        infoLayout.addView(subscribeLayout);
        infoLayout.addView(infoBox);

        // Only the content below the toolbar scrolls, so on short screens the toolbar stays in
        // place.
        ScrollView view = new ScrollView(this);
        view.addView(infoLayout);
        mainLayout.addView(view);

        setContentView(mainLayout);
    }

    /**
     * Inflates the settings menu into the toolbar; returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    /**
     * Only the up arrow (android.R.id.home) is handled, and finish returns to the previous
     * activity. Every item still passes through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the screen becomes visible, including on return from the store's management
     * page, so a lapsed or renewed subscription is shown. An active "Premium" entitlement hides
     * the card and restore button. A missing or inactive one shows them and hides the label.
     * GlobalVar is not changed here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onError(@NonNull PurchasesError error) {}

            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                if(customerInfo.getEntitlements().get("Premium") != null) {
                    if (customerInfo.getEntitlements().get("Premium").isActive()) {
                        // Restore is made INVISIBLE rather than GONE, so its row keeps its height
                        // while premium is shown.
                        premiumLabel.setVisibility(View.VISIBLE);
                        subscribeBox.setVisibility(View.GONE);
                        restoreButton.setVisibility(View.INVISIBLE);
                    } else {
                        premiumLabel.setVisibility(View.GONE);
                        subscribeBox.setVisibility(View.VISIBLE);
                        restoreButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    premiumLabel.setVisibility(View.GONE);
                    subscribeBox.setVisibility(View.VISIBLE);
                    restoreButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
