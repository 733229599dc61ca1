/*
 * Stand-in for the in-app billing helper (IabHelper of the Play Billing v3 sample) and the billing
 * service behind it. No store answers here: setup succeeds, the inventory holds no prices, and a
 * SKU counts as bought only after a test marks it with markPurchasedForTest.
 */
package com.k2.backup.IabUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    private static final Set<String> sBought = new HashSet<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone, mDebugLog;
    public boolean mAsyncInProgress = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: marks a SKU bought, as if paid for. */
    public static void markPurchasedForTest(String sku) {
        sBought.add(sku);
    }

    /** For tests only: forgets every SKU marked bought. */
    public static void resetPurchasesForTest() {
        sBought.clear();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Connects to billing; the listener hears the result on the main thread. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Never throws when called again, unlike the sample, which throws once set up.
        logDebug("Starting in-app billing setup.");
        mHandler.post(() -> {
            mSetupDone = true;
            listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
        });
    }

    /** Reports owned SKUs (no prices) on the main thread; throws IllegalStateException before setup or while busy. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: queryInventory");
        flagStartAsync("refresh inventory");
        final Inventory inv = new Inventory();
        for (String sku : sBought) inv.addPurchase(new Purchase(sku));
        mHandler.post(() -> {
            flagEndAsync();
            listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
        });
    }

    /** Buys a SKU: succeeds only for a SKU marked bought, otherwise answers that the item is unavailable. */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        // No setup check here, unlike the sample, which throws before setup.
        flagStartAsync("launchPurchaseFlow");
        logDebug("Purchase flow for " + sku);
        final boolean bought = sBought.contains(sku);
        mHandler.post(() -> {
            flagEndAsync();
            if (bought) listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(sku));
            else listener.onIabPurchaseFinished(new IabResult(4, "Unable to buy item"), null);
        });
    }

    private void flagStartAsync(String operation) {
        if (mAsyncInProgress) throw new IllegalStateException("Can't start async operation (" + operation
                + ") because another async operation is in progress.");
        mAsyncInProgress = true;
    }

    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}
