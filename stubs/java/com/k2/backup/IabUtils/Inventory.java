/* Stand-in for the in-app billing sample's Inventory: SKU details and purchases the store reported. */
package com.k2.backup.IabUtils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /** A bought SKU is listed with its details (no price here) and its purchase, as the store lists owned items. */
    void addPurchase(Purchase p) {
        mSkuMap.put(p.getSku(), new SkuDetails(null));
        mPurchaseMap.put(p.getSku(), p);
    }
}
