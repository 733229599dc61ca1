/*
 * Shows two in-app purchase rows, system apps at index 0 and extras at index 1, and drives buying
 * them through an IabHelper. onCreateView builds the rows with a loading price, then starts
 * billing setup; when setup succeeds, PurchaseManager2 loads purchase data and the rows already
 * owned are marked purchased. The static methods reach the rows through the static This and
 * context set in onCreateView, so they need it to have run, and they use the row index that
 * populateIAPList fixed.
 */
package com.k2.backup.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.k2.backup.Adapters.IapItemAdapter;
import com.k2.backup.App;
import com.k2.backup.IabUtils.IabHelper;
import com.k2.backup.IabUtils.IabResult;
import com.k2.backup.IabUtils.Purchase;
import com.k2.backup.MainActivity;
import com.k2.backup.ObjectModels.IAPModel;
import com.k2.backup.R;
import com.k2.backup.util.PurchaseManager2;
import com.k2.backup.util.Util;

import java.util.ArrayList;

public class IapManager2 extends Fragment {
	public static final String ARG_SECTION_NUMBER = null;
	static Context context;
	ListView iapItemList;
	static IapManager2 This;
	ArrayList < IAPModel > iapList = new ArrayList < IAPModel > ();
	private IapItemAdapter mAdapter;
	private IabHelper mHelper;
	String TAG = IapManager2.class.getName();

	@ Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate (R.layout.fragment_purchase_manager2, container, false);
		context = getActivity();
		This = this;
		iapItemList = (ListView) rootView.findViewById(R.id.iap_list);

		String base64EncodedPublicKey = PurchaseManager2.key;

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper (getActivity(), base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		// Rows are built before setup finishes, so they first show as unpurchased with the loading
		// text as price.
		iapList = populateIAPList ();
		mAdapter = new IapItemAdapter(getActivity(), iapList, getResources());
		iapItemList.setAdapter(mAdapter);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished (IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					return;
				}

				// Data is loaded before the purchased flags are read; row 0 matches system apps
				// and row 1 matches extras.
				PurchaseManager2.getInstance().retrieveData(mHelper);
				//enable details as per purchases

				if (PurchaseManager2.getInstance().SYSTEM_APPS_PURCHASED_ALREADY) setPurchased(0);

				if (PurchaseManager2.getInstance().EXTRAS_PURCHASED) setPurchased(1);

			}
		});
		return rootView;
	}

	/**
	 * Position 0 buys system apps, 1 buys extras, and any other value uses "kaddu" as the SKU.
	 */
	public static void buyButtonAction (final int position) {
		String SKU;

		if (position == 0) SKU = PurchaseManager2.SYSTEM_APPS_SKU;
		else if (position == 1) SKU = PurchaseManager2.EXTRAS_SKU;
		else SKU = "kaddu";

		// While the helper is busy, only a toast is shown and no purchase starts.
		if (This.mHelper.mAsyncInProgress) {
			Util.toastCust("Busy busy busy, please try later !", context);
		} else {
			final String SKUz = SKU;
			// The context is cast to MainActivity, so this works only when the fragment sits in a
			// MainActivity; 10001 is the request code for the flow.
			This.mHelper.launchPurchaseFlow((MainActivity) context, SKUz, 10001,
			new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished (IabResult result, Purchase info) {
					// On failure the row is set unpurchased again so it can be bought again.
					if (result.isFailure()) {
						Log.i("IAP", "Failure = " + result);
						Util.toastCust("Error purchasing: " + result, context);
                        // enable another purchase attempt
                        enablePurchase(position);
					} else if (info.getSku().equals(SKUz)) {
						// give user access to premium content and update the UI
						PurchaseManager2.getInstance().items.get(SKUz).purchased = true;
						// Purchase data is reloaded after the SKU is marked bought, then the row
						// and the stat are updated.
						PurchaseManager2.getInstance().retrieveData(This.mHelper);

						setPurchased(position);

						App.addStatToDb(SKUz);
					}

					// This toast and flagEndAsync run for every outcome, including a success whose
					// SKU differs from the one requested.
					Util.toastCust("IAP: " + SKUz + result.toString(), context);
					This.mHelper.flagEndAsync();
				}
			}, "inthejunglethemightyjunglethelionsleepstonighteeeeyawww");
		}
	}

	/**
	 * The index must be 0 or 1, or get throws; set stores the same object back before the adapter
	 * is told to redraw.
	 */
	public static void setPurchased (int index) {
		IAPModel iapModel = This.iapList.get(index);
		iapModel.setPurchased(true);
		This.iapList.set(index, iapModel);
		This.mAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears the purchased mark on a row, the reverse of setPurchased.
	 */
	public static void enablePurchase(int index) {
        IAPModel iapModel = This.iapList.get(index);
        iapModel.setPurchased(false);
        This.iapList.set(index, iapModel);
        This.mAdapter.notifyDataSetChanged();
    }

	/**
	 * Replaces a row's price text, which starts as the loading string.
	 */
	public static void setPrice (int index, String price) {
		IAPModel iapModel = This.iapList.get(index);
		iapModel.setPrice(price);
		This.iapList.set(index, iapModel);
		This.mAdapter.notifyDataSetChanged();
	}

	/**
	 * Order matters: buyButtonAction, setPurchased, enablePurchase and setPrice all treat index 0
	 * as system apps and 1 as extras.
	 */
	private ArrayList < IAPModel > populateIAPList () {
		ArrayList < IAPModel > iapList = new ArrayList < IAPModel > ();
		IAPModel systemApp = new IAPModel();
		systemApp.setTitle(context.getString (R.string.system_apps));
		systemApp.setPrice(context.getString (R.string.loading));
		systemApp.setPurchased(false);
		Spannable wordTwo = new SpannableString(context.getString (R.string.purchase_system_apps_description));
		// The gray color spans the whole description text.
		wordTwo.setSpan(new ForegroundColorSpan(Color.GRAY), 0, wordTwo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		systemApp.setWhatYouGet(wordTwo);
		iapList.add (systemApp);

		IAPModel extras = new IAPModel();
		extras.setTitle(context.getString (R.string.title_activity_extra));
		extras.setPrice(context.getString (R.string.loading));
		extras.setPurchased(false);
		Spannable wordTwoExtra = new SpannableString(context.getString (R.string.purchase_extras_description));
		wordTwoExtra.setSpan(new ForegroundColorSpan(Color.GRAY), 0, wordTwoExtra.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		extras.setWhatYouGet(wordTwoExtra);
		iapList.add (extras);
		return iapList;
	}
}
