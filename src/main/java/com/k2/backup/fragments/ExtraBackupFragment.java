/*
 * Builds the SMS, call log and Wi-Fi items, each with a title and an icon, and shows them in a
 * ListView. onCreateView calls populateList before creating the BackupItemAdapter, so the adapter
 * receives the list already filled.
 */
package com.k2.backup.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.k2.backup.Adapters.BackupItemAdapter;
import com.k2.backup.ObjectModels.BackupItemObject;
import com.k2.backup.R;

import java.util.ArrayList;

/**
 * Lists the extra items (SMS, call logs, Wi-Fi) that can be backed up.
 */
public class ExtraBackupFragment extends Fragment
{

	public static final String ARG_SECTION_NUMBER = "";
	ArrayList<BackupItemObject> backupItemObjects = new ArrayList<BackupItemObject>();
	ListView backupItems;
	Context context;
	/**
	 * Static, so a new view replaces the adapter for every instance; the last one created wins.
	 */
	private static BackupItemAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_extra_backup, container, false);

		context = getActivity();
		populateList();

		backupItems = (ListView) rootView.findViewById(R.id.extra_items);
		adapter = new BackupItemAdapter(getActivity(), backupItemObjects, getResources());
		backupItems.setAdapter(adapter);

		return rootView;
	}

	private void populateList()
	{
		// Emptied first, as a rebuilt view fills it again.
		backupItemObjects.clear();
		// The loop below reads indexes 0 to 2 only, so matching indexes pair each title with its
		// icon.
		String titles[] = new String[4];
		titles[0] = context.getString(R.string.sms);
		titles[1] = context.getString(R.string.call_logs);
		titles[2] = context.getString(R.string.wifi);

		int ico[] = new int[4];
		ico[0] = R.drawable.ic_action_sms;
		ico[1] = R.drawable.ic_action_call;
		ico[2] = R.drawable.ic_action_wifi;

		for(int i = 0; i <= 2; i++)
		{
			BackupItemObject backupItemObject = new BackupItemObject();
			backupItemObject.setTitle(titles[i]);
			backupItemObject.setIcon(ico[i]);
			// The list was just cleared, so inserting at i appends the items in order 0, 1, 2.
			backupItemObjects.add(i, backupItemObject);
		}
	}
}
