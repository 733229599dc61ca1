/*
 * Shows one backup directory's details in a dialog, taking the model from the static
 * Restore.dialogDir rather than from the arguments. The two factories set a "cloud" flag, plus a
 * CloudType for cloud dialogs. onCreateView branches on that flag: local dialogs fill size, time,
 * device, app count and app list, while cloud dialogs show a source label and hide the rest.
 * Delete works in both modes and hands the path or name to Dialogs.deleteRestoreDirDialog. The log
 * buttons read text files inside a local backup directory.
 */
package com.k2.backup.DialogFragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.k2.backup.Enum.CloudType;
import com.k2.backup.ObjectModels.RestoreDirModel;
import com.k2.backup.R;
import com.k2.backup.fragments.Restore;
import com.k2.backup.util.Dialogs;
import com.k2.backup.util.FileUtils;
import com.k2.backup.util.Util;

import java.io.File;

public class RestoreDirectoryDialog extends DialogFragment {

	Context context;
	/**
	 * onCreateView replaces this with Restore.dialogDir before any view reads it, so this initial
	 * empty model is never shown.
	 */
	RestoreDirModel restoreDirModel = new RestoreDirModel();
	TextView backupSize, appCount, backupDevice, backupTime, appList;
	LinearLayout appListContainer;
	Button deleteDir, backupLog, restoreLog;
	
	int position;
	
	public RestoreDirectoryDialog() {
	}
	
	public static RestoreDirectoryDialog newInstance(){
		RestoreDirectoryDialog restoreDirectoryDialog = new RestoreDirectoryDialog();
		Bundle args = new Bundle();
		args.putBoolean("cloud", false);
		restoreDirectoryDialog.setArguments(args);
		return restoreDirectoryDialog;
	}
	/**
	 * onCreateView needs the service stored here to build the source label.
	 */
	public static RestoreDirectoryDialog newCloudInstance(CloudType cloudType){
		RestoreDirectoryDialog restoreDirectoryDialog = new RestoreDirectoryDialog();
		Bundle args = new Bundle();
		args.putSerializable("cloudType", cloudType);
		args.putBoolean("cloud", true);
		restoreDirectoryDialog.setArguments(args);
		return restoreDirectoryDialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_restore_options_dir, container);

		// Restore.dialogDir must point at the chosen directory before the dialog is shown, because
		// every later read and each click handler uses this reference.
		restoreDirModel = Restore.dialogDir;
		context = getActivity();
		// No factory here stores "position", so position is 0 unless the caller adds it to the
		// arguments.
		position = getArguments().getInt("position");
		// Missing arguments default to a local dialog, and cloudType stays null unless cloud is
		// true.
		final boolean cloud = getArguments().getBoolean("cloud", false);
		final CloudType cloudType;
		if(cloud){
			cloudType = (CloudType) getArguments().getSerializable("cloudType");
		}
		else cloudType = null;

		backupSize = (TextView) view.findViewById(R.id.dir_size);
		appCount = (TextView) view.findViewById(R.id.dir_count);
		backupDevice = (TextView) view.findViewById(R.id.dir_device);
		backupTime = (TextView) view.findViewById(R.id.dir_date_time);
		appList = (TextView) view.findViewById(R.id.dir_apps);
		appListContainer = (LinearLayout) view.findViewById(R.id.backup_dialog_list);
		
		getDialog().setTitle(restoreDirModel.getDIR_NAME());

		if(cloud){
			String text = getString(R.string.cloud_source);
			// Only DROP_BOX appends a service name; GOOGLE_DRIVE leaves the bare cloud-source
			// label.
			switch(cloudType){
				case DROP_BOX: text += " : Dropbox"; break;
			}
			backupSize.setText(text);
		}
		else
			backupSize.setText(getString(R.string.backup_size) + " : " + Util.readableFileSize(restoreDirModel.getDIR_SIZE()));

		backupTime.setText(getString(R.string.backup_time) + " : " + restoreDirModel.getDATE_TIME());

		deleteDir = (Button) view.findViewById(R.id.dir_delete);
		backupLog = (Button) view.findViewById(R.id.backup_log);
		restoreLog = (Button) view.findViewById(R.id.restore_log);
		
		deleteDir.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Local deletion passes the full directory path and cloud deletion passes the
				// directory name, with the boolean telling the helper which one it got.
				if(!cloud)
					Dialogs.deleteRestoreDirDialog(context, position, restoreDirModel.getDIR_PATH(), false);
				else
					Dialogs.deleteRestoreDirDialog(context, position, restoreDirModel.getDIR_NAME(), true);
				// Closes this dialog once the deletion prompt has been handed off.
				getDialog().cancel();
			}
		});
		// Cloud mode fills none of these views, so they are hidden rather than left blank.
		if(cloud){
			backupLog.setVisibility(View.GONE);
			restoreLog.setVisibility(View.GONE);
			appList.setVisibility(View.GONE);
			appListContainer.setVisibility(View.GONE);
			backupDevice.setVisibility(View.GONE);
		}
		else{
			backupLog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each log is a fixed-name text file inside the backup directory, read again
					// on every click and shown in a simple dialog titled "Log".
					String log = FileUtils.readTextFromFile(restoreDirModel.getDIR_PATH() +
							File.separator + "backupLog.txt");
					Dialogs.simpleDialog(context, log, "Log");
				}
			});

			restoreLog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String log = FileUtils.readTextFromFile(restoreDirModel.getDIR_PATH() +
							File.separator + "restoreLog.txt");
					Dialogs.simpleDialog(context, log, "Log");
				}
			});

			// Appends one name per line to the view's existing text. The count set below comes
			// from DIR_APP_COUNT, not from this list's size.
			for (int i = 0; i < restoreDirModel.getAPP_LIST().size(); i++)
				appList.append(restoreDirModel.getAPP_LIST().get(i) + "\n");
			appCount.setText(getString(R.string.app_count) + " : " + restoreDirModel.getDIR_APP_COUNT());
			backupDevice.setText(getString(R.string.backup_device) + " : " + restoreDirModel.getDEVICE());
		}

		return view;
	}
}
