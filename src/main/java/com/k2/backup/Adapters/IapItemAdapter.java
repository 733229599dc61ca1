/*
 * Lists in-app purchase offers from a list of IAPModel objects as rows of the iap_list_item
 * layout, each showing a title, a price, a description and a buy control. getView binds one model
 * per row and reuses recycled rows through a ViewHolder kept in the row's tag. It wires the buy
 * control so that a tap calls IapManager2.buyButtonAction with that row's position. A purchased
 * item shows the already-purchased text, and its buy control is disabled.
 */
package com.k2.backup.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.k2.backup.ExtraActivity;
import com.k2.backup.ObjectModels.IAPModel;
import com.k2.backup.R;
import com.k2.backup.fragments.IapManager2;

import java.util.ArrayList;

public class IapItemAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList data;
	private static LayoutInflater inflater = null;
	public Resources res;
	IAPModel tempValues = null;
	int index=0;

	public IapItemAdapter(Activity a, ArrayList d, Resources resLocal) {

		activity = a;
		data = d;
		res = resLocal;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the IAPModel, so callers that need the model must read it
	 * from the list they passed in.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		ViewHolder holder;

		// A new row is inflated only when there is no recycled view; otherwise the holder stored
		// in the view's tag is reused.
		if (convertView == null) {

			vi = inflater.inflate(R.layout.iap_list_item, parent, false);

			holder = new ViewHolder();

			vi.setTag(holder);

		} else
			holder = (ViewHolder) vi.getTag();

		if (data.size() <= 0) {
			holder.title = (TextView) vi.findViewById(R.id.iap_item_title);
			holder.title.setText("errooooooooooooorrrr !!!!!");

		} else {
			holder.title = (TextView) vi.findViewById(R.id.iap_item_title);
			holder.price = (TextView) vi.findViewById(R.id.iap_item_price);
			holder.whatYouGet = (TextView) vi
					.findViewById(R.id.iap_item_description);
			holder.buyText = (TextView) vi.findViewById(R.id.iap_buy_text);
			holder.buyButton = (LinearLayout) vi
					.findViewById(R.id.buy_iap_item);

			tempValues = null;
			tempValues = (IAPModel) data.get(position);

			holder.title.setText(tempValues.getTitle());
			holder.price.setText(tempValues.getPrice());
			holder.whatYouGet.setText(activity.getString(R.string.what_you_get)
					+ " ");
			holder.whatYouGet.append(tempValues.getWhatYouGet());
			// Both branches set the text and the enabled state, because a recycled row keeps
			// whatever the previous item left there.
			if(tempValues.isPurchased()){
				holder.buyText.setText(activity.getString(R.string.already_purchased));
				holder.buyButton.setEnabled(false);
			}
			else {
				holder.buyText.setText(activity.getString(R.string.buy_now));
				holder.buyButton.setEnabled(true);
			}
			// The position is copied into a final local so the anonymous listener can capture it.
			// The listener is replaced on every bind, so a recycled row buys its current item.
			final int buyPosition=position;
			holder.buyButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					IapManager2.buyButtonAction(buyPosition);
				}
			});
		}
		return vi;
	}

	public static class ViewHolder {

		public TextView title;
		public TextView price;
		public TextView buyText;
		public LinearLayout buyButton;
		public TextView whatYouGet;
	}

	/******** Called when Item click in ListView ************/
	private class OnExtraItemClickListener implements OnClickListener {
		private int mPosition;

		OnExtraItemClickListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View arg0) {

			ExtraActivity.onExtraItemClick(mPosition);

		}
	}
}
