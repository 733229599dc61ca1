package com.k2.backup.ObjectModels;

/**
 * One purchasable SKU with its title string resource; purchased and price are filled in from the
 * billing inventory.
 */
public class InAppProducts {

	public String sku;
	public int titleRes;
	public String price;
	/**
	 * Never set by the constructor, so it stays false until the billing inventory fills it in.
	 */
	public boolean purchased;

	public InAppProducts(String sku, int titleRes, String price) {
		this.sku = sku;
		this.titleRes = titleRes;
		this.price = price;
	}
}
