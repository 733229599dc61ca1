/*
 * Lists the SMS, call-log and Wi-Fi backups found as JSON files under the backup folder, sorts
 * them by kind and shows them in a list that can be restored from or deleted. onCreateView stores
 * the activity in the static context and the instance in the static This, then fills
 * restoreFileList through getRestoreFileList and getData, sorts it and hands it to the adapter.
 * The static methods reach the list only through This, so they work only after onCreateView has
 * run, and every position they take is an index into that same sorted list.
 */
package com.k2.backup.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.k2.backup.Adapters.ExtraRestoreAdapter;
import com.k2.backup.AsyncClasses.ExtraRestore;
import com.k2.backup.Enum.ExtraType;
import com.k2.backup.ExtraActivity;
import com.k2.backup.ObjectModels.ExtraRestoreObject;
import com.k2.backup.R;
import com.k2.backup.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraRestoreFragment extends Fragment {
	public static final String ARG_SECTION_NUMBER = "";
	static Context context;
	ListView restoreList;
	ExtraRestoreAdapter adapter;
	/**
	 * Static handle to the most recently created fragment; the static scan, click, restore and
	 * delete methods all read and change its restoreFileList.
	 */
	static ExtraRestoreFragment This;
	String backupLocation;
	ArrayList < ExtraRestoreObject > restoreFileList = new ArrayList < ExtraRestoreObject > ();

	@ Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_extra_backup, container, false);
		context = getActivity();
		This = this;
		// The default folder is the backup_folder string resource under the external storage root;
		// the saved "backup_location" preference replaces it when present.
		String defaultBackupLocation = Environment.getExternalStorageDirectory() + File.separator +
		getActivity().getString (R.string.backup_folder);
		backupLocation = ExtraActivity.sp.getString ("backup_location",
		defaultBackupLocation);
		restoreList = (ListView) rootView.findViewById(R.id.extra_items);
		// Emptied first, as a rebuilt view lists the files again.
		restoreFileList.clear();
		getRestoreFileList(backupLocation);
		sortByType();
		adapter = new ExtraRestoreAdapter(getActivity(), restoreFileList,
				getResources());
		restoreList.setAdapter(adapter);
		return rootView;
	}

	/**
	 * Scans the SMS, CALL_LOGS and WIFI subfolders in that order and appends to
	 * This.restoreFileList, returning that same list rather than a new one, so the caller must
	 * clear it first to avoid duplicates.
	 */
	public static ArrayList <ExtraRestoreObject> getRestoreFileList (String path) {
		File fSMS = new File (path + File.separator + "SMS");
		File []smsFiles = fSMS.listFiles();
		File fWIFI = new File (path + File.separator + "WIFI");
		File []wifiFiles = fWIFI.listFiles();
		File fCALLS = new File (path + File.separator + "CALL_LOGS");
		File []callFiles = fCALLS.listFiles();
		String id;

		// A folder that does not exist is skipped, so a backup location holding only some kinds
		// still lists those kinds.
		if (fSMS.exists()) {
			for (File smsFile: smsFiles) {
				if (smsFile.getName().endsWith("json")) {
					try {
						JSONObject smsObject = new JSONObject (FileUtils.readTextFromFile (smsFile.getAbsolutePath()));
						// A file with no "id", or text that is not a JSON object, throws here; the
						// exception is logged and only that file is skipped.
						id = smsObject.getString ("id");
						// Only files whose id equals this marker text are listed; any other JSON
						// file in the folder is ignored without a log.
						if (id.equals ("Created using Backup +")) {
							ExtraRestoreObject extraRestoreObject = This.getData (smsObject,
									smsFile.getAbsolutePath(), smsFile.getName());
							This.restoreFileList.add (extraRestoreObject);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Call logs get the same checks as SMS files.
		if (fCALLS.exists()) {
			for (File callFile: callFiles) {
				if (callFile.getName().endsWith("json")) {
					try {
						JSONObject callObject = new JSONObject (FileUtils.readTextFromFile (callFile.getAbsolutePath()));
						id = callObject.getString ("id");
						if (id.equals ("Created using Backup +")) {
							ExtraRestoreObject extraRestoreObject = This.getData (callObject,
									callFile.getAbsolutePath(), callFile.getName());
							This.restoreFileList.add (extraRestoreObject);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Wi-Fi files get the same checks; the scan order here is the order entries keep within
		// one kind after sorting.
		if (fWIFI.exists()) {
			for (File wifiFile: wifiFiles) {
				if (wifiFile.getName().endsWith("json")) {
					try {
						JSONObject wifiObject = new JSONObject (FileUtils.readTextFromFile (wifiFile.getAbsolutePath()));
						id = wifiObject.getString ("id");
						if (id.equals ("Created using Backup +")) {
							ExtraRestoreObject extraRestoreObject = This.getData (wifiObject,
									wifiFile.getAbsolutePath(), wifiFile.getName());
							This.restoreFileList.add (extraRestoreObject);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return This.restoreFileList;
	}

	/**
	 * Unknown type strings map to DABBA, which startRestore ignores.
	 */
	private ExtraType getExtraType(String type) {
		return type.equals("sms") ? ExtraType.SMS : type.equals("wifi_ap") ? ExtraType.WIFI :
			type.equals("call_logs") ? ExtraType.CALLS : ExtraType.DABBA;
	}

	/**
	 * Ranks used only for sorting: sms 1, call_logs 2, wifi_ap 3, anything else 0, so unknown
	 * kinds sort first. Files typed wifi_ap, sms, call_logs are listed as sms, call_logs, wifi_ap.
	 */
	private int getType (String type) {
		return type.equals("sms") ? 1 : type.equals("wifi_ap") ? 3 :
			type.equals("call_logs") ? 2 : 0;
	}

	// A missing field is passed on, so the caller leaves the file out of the list.
	private ExtraRestoreObject getData (JSONObject jsonObject, String path, String name) throws JSONException {
		// Fields are filled in order, so a missing later key such as "size" leaves a half-filled
		// object that is never returned.
		ExtraRestoreObject extraRestoreObject = new ExtraRestoreObject();
		extraRestoreObject.setName (name);
		try {
			String date = jsonObject.getString ("date_time");
			extraRestoreObject.setDate (date);
			String device = jsonObject.getString ("device");
			extraRestoreObject.setDevice (device);
			extraRestoreObject.setPath (path);
			String typeData = jsonObject.getString ("type");
			extraRestoreObject.setExtraType (getExtraType (typeData));
			extraRestoreObject.setType (getType (typeData));
			// getInt also throws when "size" holds text that is not a number.
			int size = jsonObject.getInt ("size");
			extraRestoreObject.setSize (size);
			JSONArray jsonArray = jsonObject.getJSONArray ("data");
			extraRestoreObject.setContent (jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		return extraRestoreObject;
	}

	/**
	 * Compares the integer ranks from getType; equal ranks compare as 0.
	 */
	public class TypeComparator
	implements Comparator < ExtraRestoreObject > {
		@Override
		public int compare (ExtraRestoreObject o1, ExtraRestoreObject o2) {
			Float type1 = (float) o1.getType();
			Float type2 = (float) o2.getType();
			return type1.compareTo (type2);
		}
	}

	public void sortByType() {
		// The anonymous subclass only delegates, so ordering is exactly TypeComparator's.
		TypeComparator comparator = new TypeComparator() {
			@Override
			public int compare (ExtraRestoreObject o1, ExtraRestoreObject o2) {
				return super.compare (o1, o2);
			}
		};
		// Collections.sort is stable, so entries of the same kind keep their scan order.
		Collections.sort (restoreFileList, comparator);
	}

	/**
	 * The clicked position indexes restoreFileList directly; the dialog gets the kind, name, size,
	 * position and path so it can later call startRestore or deleteFile with them.
	 */
	public static void onRestoreItemClick (int mPosition) {
		ExtraRestoreObject extraRestoreObject = This.restoreFileList.get (mPosition);
		ExtraType extraType = extraRestoreObject.getExtraType ();
		String name = extraRestoreObject.getName ();
		int size = extraRestoreObject.getSize ();
		ExtraActivity.showRestoreDialog (extraType, name, size, mPosition, extraRestoreObject.getPath());
	}

	/**
	 * SMS content goes to ExtraActivity.changeSMSApp; call logs and Wi-Fi start an ExtraRestore
	 * task; DABBA and any other kind do nothing.
	 */
	public static void startRestore (ExtraType restoreType, final int index) {
		JSONArray jsonArray;
		String name;
		switch (restoreType) {
			case SMS:
				ExtraActivity.changeSMSApp (This.restoreFileList.get (index).getContent(),
						This.restoreFileList.get (index).getName());
				break;

			case CALLS:
				jsonArray = This.restoreFileList.get (index).getContent();
				name = This.restoreFileList.get (index).getName();
				// The entry count passed is the data array's length, not the stored "size" field.
				new ExtraRestore().startRestore (context, restoreType, jsonArray.length(),
						name, jsonArray).execute ();
				break;

			case WIFI:
				jsonArray = This.restoreFileList.get (index).getContent();
				name = This.restoreFileList.get (index).getName();
				new ExtraRestore().startRestore (context, restoreType, jsonArray.length(),
						name, jsonArray).execute ();
				break;

			default:
				break;
		}
	}

	/**
	 * The dialog cannot be dismissed without choosing a button.
	 */
	public static void deleteFile (final int position, final String path) {
		new AlertDialog.Builder (context)		
		.setTitle(context.getString(R.string.delete))
		.setMessage(context.getString (R.string.user_warning_uninstall))
		.setCancelable(false)
		.setIcon(R.drawable.ic_action_delete)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final int success = FileUtils.deleteTarget(path);
				// The entry leaves the list only when deleteTarget returns 0; any other result
				// leaves list and file entry unchanged.
				if(success == 0) {
					This.restoreFileList.remove(position);
					This.adapter.notifyDataSetChanged();
					return;
				}
			}})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel only closes the dialog.
			public void onClick(DialogInterface dialog, int whichButton) {
			}}).show();
	}
}
