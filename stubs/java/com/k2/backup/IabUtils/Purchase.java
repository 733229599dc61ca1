/* Stand-in for the in-app billing sample's Purchase: one bought SKU. */
package com.k2.backup.IabUtils;

public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
