/*
 * Restores backed-up SMS messages, call-log entries or Wi-Fi networks from a JSON array on a
 * background thread, while a modal horizontal progress dialog tracks the loop. Callers first call
 * startRestore to store the context, record type, item count and array, and then execute the task.
 * onPreExecute builds the dialog from those fields, doInBackground writes each element to a
 * content provider or to WifiManager and publishes its index, and onPostExecute closes the dialog
 * and shows a summary. A key missing from an element is logged and skipped, so a partial record is
 * still written.
 */
package com.k2.backup.AsyncClasses;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.util.Log;

import com.k2.backup.Enum.ExtraType;
import com.k2.backup.ExtraActivity;
import com.k2.backup.R;
import com.k2.backup.util.Dialogs;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraRestore extends AsyncTask<Void, Integer, Void> {

	/**
	 * Built in onPreExecute, so it is null until the task runs; onProgressUpdate ignores updates
	 * while it is null.
	 */
	private ProgressDialog dialog = null;
	private String title = null;
	Context context;
	ExtraType extraType;
	String name;
	/**
	 * Used both as the progress bar maximum and as the size shown in the completion summary; it is
	 * taken as given, apart from jsonArray.length().
	 */
	int totalSize;
	final int DIALOG_INDETERMINATE = 999995;
	final int DIALOG_DETERMINATE = 999996;
	int DIALOG_SHOW = 999997;
	int DIALOG_HIDE = 999998;
	private JSONArray jsonArray;
	public static final String ARG_SECTION_NUMBER = "";

	/**
	 * Must run before execute, because onPreExecute reads title and totalSize set here; it returns
	 * this so the call can be chained into execute. Any type other than SMS, CALLS or WIFI leaves
	 * title null.
	 */
	public ExtraRestore startRestore(Context mContext, ExtraType mExtraType, int mTotalSize, String mName,
			JSONArray jsonArray) {
		this.context = mContext;
		this.extraType = mExtraType;
		this.totalSize = mTotalSize;
		this.name = mName;
		this.jsonArray = jsonArray;

		switch (mExtraType) {
		case SMS:
			title = mContext.getString(R.string.sms);
			break;
		case CALLS:
			title = mContext.getString(R.string.call_logs);
			break;
		case WIFI:
			title = mContext.getString(R.string.wifi);
			break;
		default:
			break;
		}
		return this;
	}


	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(context.getString(R.string.restore_in_progress));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(false);
		dialog.setMax(totalSize);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {

		switch (extraType) {
		case SMS:
			Uri smsInbox = Uri.parse("content://sms");
			ContentResolver cr = context.getContentResolver();
			ContentValues values;

			for (int i = 0; i < jsonArray.length(); i++) {
				publishProgress(i);
				JSONObject obj = null;
				try {
					obj = jsonArray.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				values = new ContentValues();

				try {
					Integer id = obj.getInt("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					Integer thread_id = obj.getInt("thread_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Each field has its own try, so a missing key drops only that column from the row
				// instead of skipping the whole message.
				try {
					values.put("date", obj.getLong("date"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					values.put("body", obj.getString("body"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					values.put("type", obj.getInt("type"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					values.put("address", obj.getString("address"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					values.put("read", obj.getString("read"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					values.put("seen", obj.getString("seen"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					values.put("status", obj.getString("status"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					values.put("locked", obj.getString("locked"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					String serviceCenter = obj.getString("service_center");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					String subject = obj.getString("subject");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					values.put("protocol", obj.getString("protocol"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					String person = obj.getString("person");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The row is inserted with only the columns that parsed.
				cr.insert(smsInbox, values);

				cr.delete(Uri.parse("content://sms/conversations/-1"), null,
						null);

				 values.clear();
			}



			break;
		case CALLS:
			ContentResolver callCr = context.getContentResolver();
			ContentValues callValues;
			// Follows the same pattern as SMS: the progress index first, then one CallLog insert
			// built from whatever keys parsed. Date, duration and type are stored as the JSON
			// strings.
			for (int i = 0; i < jsonArray.length(); i++) {
				publishProgress(i);
				callValues = new ContentValues();
				JSONObject obj = null;
				try {
					obj = jsonArray.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					callValues.put(CallLog.Calls.NUMBER, obj.getString("number"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					callValues.put(CallLog.Calls.DATE, obj.getString("date"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					callValues.put(CallLog.Calls.DURATION, obj.getString("duration"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					callValues.put(CallLog.Calls.TYPE, obj.getString("type"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A caller name of exactly "Unknown" is left out, so that entry is inserted
				// without a cached name; any other value is stored.
				try {
					String name = obj.getString("caller_name");
					if (!name.equals("Unknown")) {
						callValues.put(CallLog.Calls.CACHED_NAME, name);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				callCr.insert(CallLog.Calls.CONTENT_URI, callValues);
			}
			break;
		case WIFI:
			// The WifiManager is looked up again on every iteration; each element becomes one
			// saved network configuration.
			for (int i = 0; i < jsonArray.length(); i++) {
				publishProgress(i);
				final WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				JSONObject obj = null;
				try {
					obj = jsonArray.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String ssId = null, password = null, key_management = null;
				try {
					ssId = obj.getString("ssid");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					password = obj.getString("password");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					key_management = obj.getString("key_mgmt");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				WifiConfiguration wc = new WifiConfiguration();
				// The SSID and the key are wrapped in double quotes, so an ssid of MyNet is stored
				// as "MyNet" with the quotes included; a missing password leaves preSharedKey
				// unset.
				wc.SSID = String.format("\"%s\"", ssId);
				if (password != null) {
					wc.preSharedKey = String.format("\"%s\"", password);
				}
				// allowedKeyManagement is a BitSet, so this sets a single bit, chosen by
				// getKeyManagement from the key_mgmt text.
				wc.allowedKeyManagement.set(getKeyManagement(key_management));

				// Add the network or modify existing one
				if (isKnownNetwork(wifiManager, wc)) {
					// isKnownNetwork has copied the saved networkId into wc, which lets
					// updateNetwork target the existing entry instead of creating another one.
					wifiManager.updateNetwork(wc);
				} else {
					wifiManager.addNetwork(wc);
				}
		        }
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Maps the key_mgmt text to one KeyMgmt value by substring checks in a fixed order, and the
	 * first hit wins: "WPA-PSK WPA-EAP" yields WPA_PSK, while null or unmatched text yields NONE.
	 */
	private int getKeyManagement(String key_management) {
		int result = WifiConfiguration.KeyMgmt.NONE;
		if (key_management != null) {
			if (key_management.contains("WPA-PSK")) {
				result = WifiConfiguration.KeyMgmt.WPA_PSK;
			} else if (key_management.contains("WPA-EAP")) {
				result = WifiConfiguration.KeyMgmt.WPA_EAP;
			} else if (key_management.contains("IEEE8021X")) {
				result = WifiConfiguration.KeyMgmt.IEEE8021X;
			} else if (key_management.contains("WPA2_PSK")) {
				result = 4;
			}
		}
		return result;

	}
	/**
	 * Returns true once any saved configuration's SSID equals config.SSID, and gives config that
	 * configuration's networkId; the first match ends the search.
	 */
	public static boolean isKnownNetwork(WifiManager manager,
			WifiConfiguration config) {
		// a null list leaves the network counted as unknown
		List<WifiConfiguration> networks = manager.getConfiguredNetworks();
		boolean out = false;
		if (networks != null) {
			for (WifiConfiguration c : networks) {
				// config.SSID already carries the quotes added in doInBackground, so it is
				// compared against saved entries in that same quoted form.
				if (c.SSID.equals(config.SSID)) {
					out = true;
					config.networkId = c.networkId;
					Log.d("connectToWifi", "known network");
					break;
				}
			}
		}
		return out;
	}


	@Override
	protected void onPostExecute(Void result) {
		dialog.dismiss();

		// Builds a two-line summary from the localized labels, for example "Type: SMS" and then
		// "Size: 12" for a totalSize of 12; an unrecognized type leaves only the label prefix on
		// the first line.
		String xtra = context.getString(R.string.type) + ": ";
		switch (extraType) {
		case SMS:
			xtra = xtra.concat(context.getString(R.string.sms));
			break;
		case CALLS:
			xtra = xtra.concat(context.getString(R.string.call_logs));
			break;
		case WIFI:
			xtra = xtra.concat(context.getString(R.string.wifi));
			break;
		default:
			break;
		}

		String size = "\n" + context.getString(R.string.size) + ": "
				+ totalSize;
		xtra = xtra.concat(size);
		Dialogs.extraActionComplete(context, xtra,
				context.getString(R.string.restore_complete));
		if (extraType == ExtraType.SMS) {
			ExtraActivity.restoreSMSApp(ExtraActivity.defSMS);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (dialog != null) {
			// A published 999995 turns the bar indeterminate and 999996 turns it back; any other
			// value sets the position, so publishProgress(3) fills 3 of totalSize.
			switch (values[0]) {
			case DIALOG_INDETERMINATE:
				dialog.setIndeterminate(true);
				break;
			case DIALOG_DETERMINATE:
				dialog.setIndeterminate(false);
				break;
			default:
				dialog.setProgress(values[0]);
				break;
			}
		}
	}
}
