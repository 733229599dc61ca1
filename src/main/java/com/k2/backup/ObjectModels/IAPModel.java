package com.k2.backup.ObjectModels;

import android.text.Spannable;

/**
 * One in-app purchase entry; whatYouGet holds styled text for display and fields stay null until set.
 */
public class IAPModel {

	String price;
	String title;
	Spannable whatYouGet;
	boolean purchased;

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public Spannable getWhatYouGet() {
		return whatYouGet;
	}

	public void setWhatYouGet(Spannable whatYouGet) {
		this.whatYouGet = whatYouGet;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isPurchased() {
		return purchased;
	}

	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}
}
