/*
 * Keeps one shared record of two in-app products, system apps and the extra pack, and refreshes
 * their prices and purchase state from the billing inventory. getInstance creates the single
 * instance on first use, and its items map starts with empty prices. retrieveData starts an
 * asynchronous inventory query. The listener writes results to the items map, to the static
 * purchased flags and to IapManager2 slots 0 (system apps) and 1 (extra pack), and records
 * confirmed purchases through App.addStatToDb. Stats read through App.getStat can also mark a
 * product purchased in some cases where the store reports no purchase.
 */
package com.k2.backup.util;

import android.util.Log;

import com.k2.backup.App;
import com.k2.backup.IabUtils.IabHelper;
import com.k2.backup.IabUtils.IabResult;
import com.k2.backup.IabUtils.Inventory;
import com.k2.backup.IabUtils.SkuDetails;
import com.k2.backup.ObjectModels.InAppProducts;
import com.k2.backup.R;
import com.k2.backup.fragments.IapManager2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PurchaseManager2 {

    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static PurchaseManager2 sPurchaseManager;

    public static String key = "YOUR_PLAY_LICENSE_KEY";

    public static String SYSTEM_APPS_SKU = "system_apps";

    public static String EXTRAS_SKU = "extra_pack";

    /**
     * Set to true when the inventory confirms a purchase or a stored stat is found. Nothing shown
     * here sets them back to false.
     */
    public static boolean SYSTEM_APPS_PURCHASED_ALREADY = false;

    public static boolean EXTRAS_PURCHASED = false;

    /**
     * These stay empty until the inventory returns a price, and the constructor copies these empty
     * values into the items map.
     */
    String systemAppsPrice = "";
    String extrasPrice = "";
    public HashMap<String, InAppProducts> items;

    private PurchaseManager2() {


        items = new HashMap<>();

        items.put(SYSTEM_APPS_SKU,
                new InAppProducts(SYSTEM_APPS_SKU,
                        R.string.purchase_system_apps, systemAppsPrice));

        items.put(EXTRAS_SKU,
                new InAppProducts(EXTRAS_SKU,
                        R.string.title_activity_extra,
                        extrasPrice));

    }

    public static PurchaseManager2 getInstance() {
        if (sPurchaseManager != null) {
            return sPurchaseManager;
        }

        sPurchaseManager = new PurchaseManager2();

        return sPurchaseManager;
    }

    /**
     * Does nothing when mHelper is null. The result arrives later in the listener, so prices and
     * flags keep their earlier values until it runs.
     */
    public void retrieveData(final IabHelper mHelper) {

        if (mHelper != null) {
            List<String> additionalSkuList = new ArrayList<>();
            additionalSkuList.add(SYSTEM_APPS_SKU);
            additionalSkuList.add(EXTRAS_SKU);

            IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (mHelper != null) {

                        // A null or failed result is only logged, and prices and flags keep their
                        // earlier values.
                        if (result != null && !result.isFailure()) {

                            boolean sys, extras;
                            sys = false;
                            extras = false;

                            if (inventory != null && inventory.hasDetails(SYSTEM_APPS_SKU)) {
                                SkuDetails item = inventory.getSkuDetails(SYSTEM_APPS_SKU);
                                if (item != null) {
                                    systemAppsPrice = item.getPrice();
                                }
                                sys = inventory.hasPurchase(SYSTEM_APPS_SKU);
                                if (sys) {
                                    IapManager2.setPurchased(0);
                                    IapManager2.setPrice(0, systemAppsPrice);
                                }
                            } else {

                                // When the store has no details for system apps, a stored stat
                                // alone marks it purchased in IapManager2 and in the static flag.
                                if (App.getStat(SYSTEM_APPS_SKU)) {
                                    IapManager2.setPurchased(0);
                                    SYSTEM_APPS_PURCHASED_ALREADY = true;
                                }
                            }

                            if (inventory != null && inventory.hasDetails(EXTRAS_SKU)) {
                                SkuDetails item = inventory.getSkuDetails(EXTRAS_SKU);
                                if (item != null) {
                                    extrasPrice = item.getPrice();
                                }

                                extras = inventory.hasPurchase(EXTRAS_SKU);
                                if (extras) {
                                    IapManager2.setPurchased(1);
                                    IapManager2.setPrice(1, extrasPrice);
                                } else {
                                    // For the extra pack, the stored stat is checked only when the
                                    // store has details but reports no purchase. With no details
                                    // at all, nothing is set here.
                                    if (App.getStat(EXTRAS_SKU)) {
                                        IapManager2.setPurchased(1);
                                        EXTRAS_PURCHASED = true;
                                    }
                                }

                            }

                            // The items entries take purchased only from the live inventory, so a
                            // product unlocked through a stored stat still shows purchased as
                            // false in the map. Prices are pushed to IapManager2 again here, even
                            // when they are empty.
                            PurchaseManager2 purchaseManager = PurchaseManager2.getInstance();
                            if (purchaseManager != null) {
                                InAppProducts app = purchaseManager.items.get(SYSTEM_APPS_SKU);
                                if (app != null) {
                                    app.purchased = sys;
                                    app.price = systemAppsPrice;
                                    IapManager2.setPrice(0, app.price);
                                    items.put(SYSTEM_APPS_SKU, app);

                                    if (app.purchased) {
                                        if (mHelper != null && inventory != null) {
                                            SYSTEM_APPS_PURCHASED_ALREADY = true;
                                            // A confirmed purchase is saved as a stat, so a later
                                            // run can unlock it when the store gives no details.
                                            App.addStatToDb(SYSTEM_APPS_SKU);
                                        }
                                    }
                                }


                                InAppProducts extraspackage = purchaseManager.items.get(EXTRAS_SKU);
                                if (extraspackage != null) {
                                    extraspackage.purchased = extras;
                                    extraspackage.price = extrasPrice;
                                    IapManager2.setPrice(1, extraspackage.price);
                                    items.put(EXTRAS_SKU, extraspackage);

                                    if (extraspackage.purchased) {
                                        if (mHelper != null && inventory != null) {
                                            EXTRAS_PURCHASED = true;
                                            App.addStatToDb(EXTRAS_SKU);
                                        }
                                    }
                                }

                            }
                        } else {
                            Log.e("Purchasemanager", "Error refreshing items " + result);
                        }
                    }
                }
            };

            try {
                // The query covers the two SKUs listed above. An IllegalStateException or
                // NullPointerException thrown by the helper is only logged.
                mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
            } catch (IllegalStateException il) {
                Log.e("Purchase", "Error ", il);
            } catch (NullPointerException ne) {
                Log.e("Purchase", "Error ", ne);
            }
        }

    }
}
