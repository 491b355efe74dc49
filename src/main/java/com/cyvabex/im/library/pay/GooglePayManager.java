/*
 * Runs in-app purchases of credit products through the Play Billing library. The constructor
 * builds the client and connects; once setup succeeds it loads SKU details for the wallet's credit
 * list and retries purchases whose consumption failed earlier. purchase starts the billing flow
 * and onPurchasesUpdated consumes each bought item. A successful consume hands sku and token to
 * PayPbHelper for confirmation and drops the entry from the stored failed list. Billing calls go
 * through runWhenConnected, which reconnects first when the client is not connected, and results
 * reach the caller through PayListener.
 */
package com.cyvabex.im.library.pay;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.pay.ui.wallet.bean.CreditInfo;
import com.cyvabex.im.library.pay.ui.wallet.bean.GooglePayRechargeData;
import com.cyvabex.im.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GooglePayManager implements PurchasesUpdatedListener {

    private Activity activity;

    private BillingClient billingClient;

    /**
     * Set true only by a successful setup and false on disconnect; runWhenConnected reads it to
     * decide whether to reconnect.
     */
    private boolean connected;

    /**
     * Filled by querySkuDetails; purchase and isSkuAvailable search it, so both find nothing until
     * the query has answered.
     */
    private List<SkuDetails> skuDetailsList = new ArrayList<>();

    private PayListener listener;

    /**
     * Holds the last setup response code and becomes 0 after a successful setup. purchase reports
     * it when no matching SKU is loaded, and it keeps its initial value until a setup attempt
     * finishes.
     */
    private int errorCode = 6;

    /**
     * This class calls onCancelled and onError directly and passes the listener to
     * PayPbHelper.confirmGooglePayAsync after a successful consume.
     */
    public interface PayListener {
        void onPurchase(String orderId, int amount, boolean firstBuy);
        void onCancelled();
        void onError(int code);
    }

    public GooglePayManager(Activity activity, PayListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The manager itself is the listener for purchase updates.
        billingClient = BillingClient.newBuilder(this.activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Both steps run right after setup succeeds, while connected is already true, so their own
        // runWhenConnected calls execute at once.
        startConnection(new Runnable() {
            @Override
            public void run() {
                querySkuDetails();
                retryFailedPurchases();
            }
        });
    }

    public boolean isSkuAvailable(CreditInfo credit) {
        if (credit == null) {
            return false;
        }
        for (SkuDetails skuDetails : skuDetailsList) {
            // SKU ids are "com.cyvabex.im" directly followed by the product id, with no separator.
            // For example, product "p1" gives "com.cyvabex.imp1".
            if (TextUtils.equals(skuDetails.getSku(), "com.cyvabex.im" + credit.getProductId())) {
                return true;
            }
        }
        return false;
    }

    private void startConnection(Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                FriendiumLog.error("【GooglePayManager】startServiceConnection  result = " + billingResult.getResponseCode());
                // 0 is the billing library's OK code; connected is set before the callback so that
                // nested runWhenConnected calls do not reconnect.
                if (billingResult.getResponseCode() == 0) {
                    connected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Recorded for every result, including 0, after the callback has run.
                errorCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                FriendiumLog.error("【GooglePayManager】onBillingServiceDisconnected");
                // Only the flag is reset; the next runWhenConnected call reconnects.
                connected = false;
            }
        });
    }

    private void querySkuDetails() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                List<String> skuList = new ArrayList<>();
                // SKU ids are built from the wallet's credit list, so that list must already be
                // loaded or no details are fetched.
                List<CreditInfo> creditList = WalletManager.getInstance().getCreditList();
                if (creditList != null) {
                    for (CreditInfo credit : creditList) {
                        skuList.add("com.cyvabex.im" + credit.getProductId());
                    }
                }
                if (skuList.isEmpty()) {
                    FriendiumLog.error("【GooglePayManager】queryPurchases  skuList isEmpty!!!");
                    return;
                }
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType("inapp");
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        FriendiumLog.error("【GooglePayManager】querySkuDetails  result = " + billingResult.getResponseCode() + ", list = " + (skuDetailsList == null ? "null" : skuDetailsList.size()));
                        // A null list keeps the previous details; a non-null one replaces them.
                        if (skuDetailsList != null) {
                            GooglePayManager.this.skuDetailsList.clear();
                            GooglePayManager.this.skuDetailsList.addAll(skuDetailsList);
                        }
                    }
                });
            }
        });
    }

    /**
     * A null credit reports -1, and having no details loaded or no matching SKU reports errorCode.
     * The billing flow itself reports back through onPurchasesUpdated.
     */
    public void purchase(CreditInfo credit) {

        if (credit == null) {
            FriendiumLog.error("【GooglePayManager】buy  credit = null!!");
            if (listener != null) {
                listener.onError(-1);
            }
            return;
        }

        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            FriendiumLog.error("【GooglePayManager】buy  mSkuDetailList isEmpty!!");
            if (listener != null) {
                listener.onError(errorCode);
            }
            return;
        }

        SkuDetails mSkuDetails = null;

        for (SkuDetails skuDetails : skuDetailsList) {
            if (TextUtils.equals(skuDetails.getSku(), "com.cyvabex.im" + credit.getProductId())) {
                mSkuDetails = skuDetails;
                break;
            }
        }

        FriendiumLog.error("【GooglePayManager】buy  mSkuDetails = " + (mSkuDetails == null ? "null" : mSkuDetails.toString()));

        if (mSkuDetails == null) {
            if (listener != null) {
                listener.onError(errorCode);
            }
            return;
        }

        final SkuDetails skuDetails = mSkuDetails;

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    /**
     * firstBuy is true for a fresh purchase and false for a retry from storage; PayPbHelper
     * receives its negation.
     */
    private void consumePurchase(String sku, String token, boolean firstBuy) {
        FriendiumLog.error("【GooglePayManager】consumeBuy  token = " + token + " , sku = " + sku);
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        FriendiumLog.error("【GooglePayManager】consumeBuy  result = " + billingResult.getResponseCode());
                        // On success the purchase is confirmed and any stored entry with this sku
                        // is removed. On failure only first-time purchases are stored, because
                        // retried ones are still in storage.
                        if (billingResult.getResponseCode() == 0) {
                            PayPbHelper.confirmGooglePayAsync(sku, token, listener, !firstBuy); // 调用充值结果确认接口
                            removeFailedPurchase(sku, token);
                        } else {
                            // keep the purchase so that it can be consumed again later
                            if (firstBuy) {
                                saveFailedPurchase(sku, token);
                            }
                            if (listener != null) {
                                listener.onError(-1);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Keeps at most one entry per sku by replacing an older entry with the same sku. Example:
     * stored [A:t1] plus a failure for A with t2 gives [A:t2].
     */
    private void saveFailedPurchase(String sku, String token) {
        GooglePayRechargeData data = new GooglePayRechargeData();
        data.sku = sku;
        data.token = token;
        Gson gson = new Gson();
        String json = PreferenceUtils.getUserString("key_user_wallet_google_fail_pay", "");
        // Entries live in user-scoped preferences as a JSON list; empty text means there is no
        // list.
        List<GooglePayRechargeData> list = !TextUtils.isEmpty(json) ? gson.fromJson(json, new TypeToken<List<GooglePayRechargeData>>() {}.getType()) : null;
        if (list == null) {
            list = new ArrayList<>();
        } else if (!list.isEmpty()) {
            Iterator<GooglePayRechargeData> iterator = list.iterator();
            while (iterator.hasNext()) {
                GooglePayRechargeData cur = iterator.next();
                if (TextUtils.equals(sku, cur.sku)) {
                    iterator.remove();
                }
            }
        }
        list.add(data);
        PreferenceUtils.setUserString("key_user_wallet_google_fail_pay", gson.toJson(list));
    }

    /**
     * Each stored entry is consumed again with firstBuy false, and it leaves storage only when
     * that consume succeeds.
     */
    private void retryFailedPurchases() {
        Gson gson = new Gson();
        String json = PreferenceUtils.getUserString("key_user_wallet_google_fail_pay", "");
        List<GooglePayRechargeData> list = !TextUtils.isEmpty(json) ? gson.fromJson(json, new TypeToken<List<GooglePayRechargeData>>() {}.getType()) : null;
        if (list != null && !list.isEmpty()) {
            for (GooglePayRechargeData data : list) {
                consumePurchase(data.sku, data.token, false);
            }
        }
    }

    /**
     * Matches by sku only, so the token argument does not affect which entry is removed; an absent
     * or empty list is written back as empty text.
     */
    private void removeFailedPurchase(String sku, String token) {
        Gson gson = new Gson();
        String json = PreferenceUtils.getUserString("key_user_wallet_google_fail_pay", "");
        List<GooglePayRechargeData> list = !TextUtils.isEmpty(json) ? gson.fromJson(json, new TypeToken<List<GooglePayRechargeData>>() {}.getType()) : null;
        if (list == null || list.isEmpty()) {
            json = "";
        } else {
            Iterator<GooglePayRechargeData> iterator = list.iterator();
            while (iterator.hasNext()) {
                GooglePayRechargeData cur = iterator.next();
                if (TextUtils.equals(sku, cur.sku)) {
                    iterator.remove();
                }
            }
            json = gson.toJson(list);
        }
        PreferenceUtils.setUserString("key_user_wallet_google_fail_pay", json);
    }

    /**
     * If setup fails the runnable is never run, because startConnection only runs it on response
     * code 0.
     */
    private void runWhenConnected(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        FriendiumLog.error("【GooglePayManager】onPurchasesUpdated , result = " + billingResult.getResponseCode() + " , purchases = " + (purchases == null ? "null" : purchases.size()));
        if (billingResult.getResponseCode() == 0) {
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    // Only the first SKU of each purchase is passed on, and firstBuy true lets a
                    // failed consume be stored for a later retry.
                    consumePurchase(purchase.getSkus().get(0), purchase.getPurchaseToken(), true);
                }
            }
        } else if (billingResult.getResponseCode() == 7) {
            retryFailedPurchases();
        } else if (billingResult.getResponseCode() == 1) {
            if (listener != null) {
                listener.onCancelled();
            }
        } else {
            if (listener != null) {
                listener.onError(-1);
            }
        }
    }
}
