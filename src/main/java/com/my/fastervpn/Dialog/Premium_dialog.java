/*
 * Shows a subscription dialog with a pager of images, three plan tiles, buttons that buy a plan
 * with or without a free trial, a restore check and a terms link. onCreate wires the views, then
 * starts a BillingClient connection. When setup finishes, getProducts and set_prices_item each run
 * an asynchronous SkuDetails query and store the results in the six SkuDetails fields;
 * set_prices_item also writes the prices into the labels. A tile tap records the chosen plan in
 * clickBox, and a buy button launches the billing flow for the stored SkuDetails that matches it.
 * Completed purchases come back through the client's listener to handlePurchase, which
 * acknowledges them, stores the result and sets Home_Screen.payDone.
 */
package com.my.fastervpn.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.adapter.images_viewpager;
import com.my.fastervpn.fragment.Home_Screen;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Premium_dialog extends Dialog implements View.OnClickListener{
    SpringDotsIndicator dotsIndicator;
    ViewPager viewPager;
    ImageView mCloseBtn;
    LinearLayout mPremiumLowBtn, mPremiumMiddleBtn, mPremiumHighBtn;
    TextView third, thirdMonth, twelveeMonth, twelveeeMonth, fourthMonth, fourth;
    /**
     * Plan chosen by the last tile tap: "premium_low", "premium_mid" or "premium_high". It is
     * empty until a tile is tapped, and onClick treats any value other than the first two as the
     * yearly plan.
     */
    String clickBox = "";
    TextView restore, terms_page;
    Button premiumBtn, freeTrialSubs;
    /**
     * Log tag, built once when the class loads as "Premium:SUBS".
     */
    private static final String tag = "Premium".concat(":SUBS");
    /**
     * Built in onCreate when contexts is non-null, or later by isUserHasSubscription_premium. The
     * buy paths in onClick only reach it when a stored SkuDetails is non-null, and those fields
     * can only be filled by a query run through this client.
     */
    private BillingClient mBillingClient;
    /**
     * The three ...SubFree fields hold the free-trial SKUs and are filled only by getProducts. The
     * other three hold the no-trial SKUs and are filled by both queries. Each stays null until its
     * query returns with that id, and while it is null onClick shows "Error" instead of launching.
     */
    private SkuDetails weeklySubFree;
    private SkuDetails weeklySub;
    private SkuDetails monthlySub;
    private SkuDetails yearlySub;
    private SkuDetails monthlySubFree;
    private SkuDetails yearlySubFree;


    /**
     * Hosting Activity, used for preferences, intents, toasts and the billing client.
     * launchBillingFlow takes an Activity, while Dialog's own getContext returns a themed wrapper.
     */
    Activity contexts;

    /**
     * Becomes true only after an acknowledgement returns OK, and is then written to preferences by
     * handlePurchase.
     */
    boolean paymentStatus;

    /**
     * Preferences file "DATA", opened in onCreate. handlePurchase writes the payment flag into it.
     */
    SharedPreferences paymentStatusPreference;

    public Premium_dialog(@NonNull Activity context, int themeResId) {
        super(context, themeResId);
        this.contexts = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium);

        /*
         * setting  of payment  storing preferences
         */
        paymentStatusPreference = contexts.getSharedPreferences("DATA", Context.MODE_PRIVATE);


        viewPager = findViewById(R.id.viewPager);
        dotsIndicator = findViewById(R.id.spring_dots_indicator);

        mPremiumLowBtn = findViewById(R.id.premium_low);
        mPremiumMiddleBtn = findViewById(R.id.premium_mid);
        mPremiumHighBtn = findViewById(R.id.premium_high);
        mCloseBtn = findViewById(R.id.premium_close_btn);
        restore = findViewById(R.id.restore);
        premiumBtn = findViewById(R.id.premium);
        terms_page = findViewById(R.id.terms_page);
        freeTrialSubs = findViewById(R.id.freetrial);

        third = findViewById(R.id.third);
        thirdMonth = findViewById(R.id.thirdmonth);
        twelveeMonth = findViewById(R.id.twelveemonth);
        twelveeeMonth = findViewById(R.id.twelveeemonth);

        fourthMonth = findViewById(R.id.fourthmonth);
        fourth = findViewById(R.id.fourth);


        // Opens the privacy policy page under Setting.adminPanelUrl. If no app can handle the view
        // intent, it opens the app's store listing through viewtermsBrowser instead, and that call
        // does nothing if it cannot be resolved either.
        terms_page.setOnClickListener(v -> {
            if (contexts != null) {
                try {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(Setting.adminPanelUrl + "privacy_policy.php"));
                    contexts.startActivity(browser);
                } catch (ActivityNotFoundException notFound) {
                    viewtermsBrowser(contexts, "https://play.google.com/store/apps/details?id=" + contexts.getPackageName());
                }
            }
        });


        // Restore only reports through a toast whether a subscription exists; it does not change
        // paymentStatus or the preferences.
        restore.setOnClickListener(v -> isUserHasSubscription_premium());

        // The tile taps and the two buy buttons all go to onClick, which tells them apart by view
        // id.
        mPremiumLowBtn.setOnClickListener(this);
        mPremiumMiddleBtn.setOnClickListener(this);
        mPremiumHighBtn.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);

        premiumBtn.setOnClickListener(this);
        freeTrialSubs.setOnClickListener(this);

        // The pager and all billing setup run only when an Activity was supplied. Otherwise
        // mBillingClient stays null until restore is tapped.
        if (contexts != null) {
            images_viewpager adapter = new images_viewpager(contexts);
            viewPager.setAdapter(adapter);
            dotsIndicator.setViewPager(viewPager);
            // None of the page callbacks does anything; setViewPager is what drives the dots
            // indicator.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });


            /*
             * Getting Subscriptions
             */

            mBillingClient = BillingClient.newBuilder(contexts).setListener((billingResult, list) -> {
                // Updates from a launched billing flow arrive here. A non-OK code, such as a user
                // cancel, or a null list is dropped without any message. Each purchase in an OK
                // list goes to handlePurchase.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase purchase : list) {
                        handlePurchase(purchase);
                    }
                }
            }).enablePendingPurchases().build();

            // The connection is asynchronous, so neither product query can run before
            // onBillingSetupFinished.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // 0 is BillingResponseCode.OK. All six SKUs are fetched only on that code, but
                    // set_prices_item runs whatever the setup result was.
                    if (billingResult.getResponseCode() == 0) {
                        getProducts();
                    }
                    set_prices_item();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnection is only logged here.
                    Log.d(tag, "onBillingServiceDisconnected");
                }
            });


        }
    }//..........end of Oncreate.........


    /**
     * Fetches the three no-trial subscription SKUs and writes their prices into the six price
     * labels once all three are known. It runs alongside getProducts and both assign weeklySub,
     * monthlySub and yearlySub, so the callback that finishes last leaves its objects in those
     * fields.
     */
    private void set_prices_item() {
        Log.d(tag, "getProducts");

        List<String> skuList = new ArrayList<>();

        //with No Free Trials
        skuList.add("1week_nofreetrial");
        skuList.add("1month_nofreetrial");
        skuList.add("1year_nofreetrial");


        // Queried as subscriptions, the same SkuType the restore check and getProducts use.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();

        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            // The details can come back in any order, so each one is matched by its SKU id, not by
            // its position in the list.
            if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {

                if (!skuDetailsList.isEmpty()) {
                    for (SkuDetails skuDetail : skuDetailsList) {


                        switch (skuDetail.getSku()) {

                            //...............Prices............
                            case "1week_nofreetrial":
                                weeklySub = skuDetail;
                                break;

                            case "1month_nofreetrial":
                                monthlySub = skuDetail;
                                break;

                            case "1year_nofreetrial":
                                yearlySub = skuDetail;
                                break;
                        }


                        // Checked after every item, so the labels are written as soon as all three
                        // fields are non-null, which can happen more than once. If the store
                        // returns fewer than three, the labels keep their layout text.
                        if (monthlySub != null && yearlySub != null && weeklySub != null) {
                            Log.d("All_Prices", "  " + monthlySub.getPrice() + "     " + yearlySub.getPrice() + "     " + weeklySub.getPrice());

                            // If the yearly getPrice is "$9.99", twelveeMonth shows "$9.99" and
                            // twelveeeMonth shows " $9.99/mo". The "" and " " prefixes only build
                            // the string and add a leading space.
                            twelveeMonth.setText("" + yearlySub.getPrice());
                            thirdMonth.setText("" + monthlySub.getPrice());
                            third.setText("" + weeklySub.getPrice());


                            twelveeeMonth.setText(" " + yearlySub.getPrice() + "/mo");
                            fourthMonth.setText(" " + monthlySub.getPrice() + "/mo");
                            fourth.setText(" " + weeklySub.getPrice() + "/wk");


                        }
                    }
                }
            } else {
                // Reached on a non-OK code or a null list. An OK result with an empty list leaves
                // the labels unchanged and shows no toast.
                if (contexts != null)
                    Toast.makeText(contexts, "Error in retrieving products from store", Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Connects the client and reports by toast whether the cached subscription purchases list is
     * empty. It creates a client without a purchases listener if onCreate did not build one.
     */
    private void isUserHasSubscription_premium() {
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(contexts).enablePendingPurchases().build();
        }

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // queryPurchases returns the locally cached purchases at once. The lambda below
                // reads this result later, not the history list it is passed.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult1, list) -> {
                    // Only an OK history result lets the cached list decide the message; any other
                    // code is reported as "No Subscription", whatever the cache holds.
                    if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<Purchase> purchaseList = result.getPurchasesList();
                        // A null cached list throws NullPointerException here instead of being
                        // treated as empty.
                        Objects.requireNonNull(purchaseList);
                        if (purchaseList.isEmpty())
                            Toast.makeText(contexts, "No Subscription", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(contexts, "Already Subscribed", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(contexts, "No Subscription", Toast.LENGTH_SHORT).show();

                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("billingprocess", "onBillingServiceDisconnected");

            }
        });

    }

    /**
     * Opens url in an app that handles ACTION_VIEW. It first checks resolveActivity and returns
     * without action when context is null or nothing resolves, where the terms handler catches
     * ActivityNotFoundException instead.
     */
    public void viewtermsBrowser(final Context context, final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (context == null || intent.resolveActivity(context.getPackageManager()) == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Fetches all six subscription SKUs, with and without a trial, and stores each in its field by
     * id without touching the UI. It is the only source of the trial fields and runs only after an
     * OK setup.
     */
    private void getProducts() {
        Log.d(tag, "getProducts");

        List<String> skuList = new ArrayList<>();

        //with and without Free Trials
        skuList.add("1week");
        skuList.add("1week_nofreetrial");
        skuList.add("1month");
        skuList.add("1month_nofreetrial");
        skuList.add("1year");
        skuList.add("1year_nofreetrial");


        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();

        // Ids not listed in the switch fall through without a default and are ignored.
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {

                if (!skuDetailsList.isEmpty()) {
                    for (SkuDetails skuDetail : skuDetailsList) {


                        switch (skuDetail.getSku()) {

                            //........Free trial Subscriptions....
                            case "1week":
                                weeklySubFree = skuDetail;
                                break;

                            case "1month":
                                monthlySubFree = skuDetail;
                                break;

                            case "1year":
                                yearlySubFree = skuDetail;
                                break;

                            //...............Prices............
                            case "1week_nofreetrial":
                                weeklySub = skuDetail;
                                break;

                            case "1month_nofreetrial":
                                monthlySub = skuDetail;
                                break;

                            case "1year_nofreetrial":
                                yearlySub = skuDetail;
                                break;

                        }
                    }
                }
            } else {
                // The same message as in set_prices_item, so one failed query cannot be told apart
                // from the other.
                if (contexts != null)
                    Toast.makeText(contexts, "Error in retrieving products from store", Toast.LENGTH_SHORT).show();
            }
        });


    }


    /**
     * Acknowledges a completed purchase and records the outcome. Purchases that are pending, in
     * another state, or already acknowledged are skipped, so the preference and payDone change
     * only inside the acknowledgement callback. On OK the flag is stored under "paymentStatus",
     * Home_Screen.payDone becomes true and the dialog closes. On any other code "payment_status"
     * is written as false and payDone is cleared.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            AcknowledgePurchaseResponseListener ackPurchase = billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    paymentStatus = true;
                    SharedPreferences.Editor editor = paymentStatusPreference.edit();
                    if (editor != null) {
                        editor.putBoolean("paymentStatus", paymentStatus).apply();
                    }
                    Home_Screen.payDone = true;
                    dismiss();

                } else if (paymentStatusPreference != null) {
                    SharedPreferences.Editor editor = paymentStatusPreference.edit();
                    if (editor != null) {
                        editor.putBoolean("payment_status", false).apply();
                        Home_Screen.payDone = false;
                    }
                }

            };
            // Acknowledgement is asynchronous; ackPurchase runs when it completes.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
            }
        }
    }

    /**
     * Dispatches by view id. A tile tap only changes the selection. A buy button reads clickBox:
     * premium_low selects the weekly plan, premium_mid the monthly plan, and anything else the
     * yearly plan. freetrial uses the trial details and premium uses the no-trial details.
     */
    @Override
    public void onClick(View v) {
        // Without an Activity every click is ignored, including close.
        if (contexts != null) {
            //.......Free trial with prices.......
            switch (v.getId()) {
                case R.id.freetrial:
                    switch (clickBox) {
                        case "premium_low":

                            // This is null when the query has not returned yet or did not include
                            // this SKU. One "Error" toast covers both that case and a failed
                            // launch.
                            if (weeklySubFree != null) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(weeklySubFree).build();
                                // The result only tells whether the purchase screen could be
                                // shown. The purchase itself arrives later through the listener
                                // set in onCreate, which passes it to handlePurchase.
                                BillingResult billingResult = mBillingClient.launchBillingFlow(contexts, flowParams);
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Toast.makeText(contexts, "Error", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(contexts, "Error", Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case "premium_mid":

                            if (monthlySubFree != null) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(monthlySubFree).build();
                                BillingResult billingResult = mBillingClient.launchBillingFlow(contexts, flowParams);
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Toast.makeText(contexts, "Error", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(contexts, "Error", Toast.LENGTH_SHORT).show();
                            }
                            break;

                        // Also covers "premium_high" and the empty starting clickBox, so tapping
                        // freetrial before any tile starts the yearly trial.
                        default:

                            if (yearlySubFree != null) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(yearlySubFree).build();
                                BillingResult billingResult = mBillingClient.launchBillingFlow(contexts, flowParams);
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Toast.makeText(contexts, "Error", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(contexts, "Error", Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }

                    break;


                case R.id.premium:
                    switch (clickBox) {
                        case "premium_low":

                            // Same mapping as the trial branch, but with the no-trial details that
                            // set_prices_item also displays.
                            if (weeklySub != null) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(weeklySub).build();
                                BillingResult billingResult = mBillingClient.launchBillingFlow(contexts, flowParams);
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Toast.makeText(contexts, "Error", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(contexts, "Error", Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case "premium_mid":

                            if (monthlySub != null) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(monthlySub).build();
                                BillingResult billingResult = mBillingClient.launchBillingFlow(contexts, flowParams);
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Toast.makeText(contexts, "Error", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(contexts, "Error", Toast.LENGTH_SHORT).show();
                            }
                            break;

                        // Covers "premium_high" and the empty starting clickBox, so premium with
                        // no tile selected buys the yearly no-trial plan.
                        default:

                            if (yearlySub != null) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(yearlySub).build();
                                BillingResult billingResult = mBillingClient.launchBillingFlow(contexts, flowParams);
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Toast.makeText(contexts, "Error", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(contexts, "Error", Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }

                    break;


                case R.id.premium_low:
                    // Clearing all three backgrounds first removes the old highlight, whichever
                    // tile had it, before the tapped tile gets its shape.
                    mPremiumLowBtn.setBackground(null);
                    mPremiumMiddleBtn.setBackground(null);
                    mPremiumHighBtn.setBackground(null);
                    mPremiumLowBtn.setBackground(ContextCompat.getDrawable(contexts, R.drawable.shape_premium_left));
                    clickBox = "premium_low";
                    break;


                // Same reset-then-highlight order as the low tile, using the middle shape.
                case R.id.premium_mid:
                    mPremiumLowBtn.setBackground(null);
                    mPremiumMiddleBtn.setBackground(null);
                    mPremiumHighBtn.setBackground(null);
                    mPremiumMiddleBtn.setBackground(ContextCompat.getDrawable(contexts, R.drawable.shape_premium_middle));
                    clickBox = "premium_mid";
                    break;


                // Same reset-then-highlight order, using the right shape; this value reaches the
                // default branch of both buy switches.
                case R.id.premium_high:
                    mPremiumLowBtn.setBackground(null);
                    mPremiumMiddleBtn.setBackground(null);
                    mPremiumHighBtn.setBackground(null);
                    mPremiumHighBtn.setBackground(ContextCompat.getDrawable(contexts, R.drawable.shape_premium_right));
                    clickBox = "premium_high";
                    break;


                // Closes the dialog the same way handlePurchase does after an OK acknowledgement.
                case R.id.premium_close_btn:
                    dismiss();
                    break;
            }
        }
    }

}
