/* Stand-in for the in-app billing sample's SkuDetails: a SKU's price as the store shows it. */
package com.k2.backup.IabUtils;

public class SkuDetails {
    private final String mPrice;

    SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
