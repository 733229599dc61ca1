/*
 * Restores selected apps from backups by running root shell commands, installing the apk,
 * restoring data, or both, depending on the chosen BackupType. performRestore must start each run:
 * it fills the static package manager, app list, restore type and notification builder that
 * onHandleIntent and restoreApps read, resets the result log, and starts the service. restoreApps
 * walks the list and broadcasts "BACKUP_SERVICE" progress for each app. At the end it writes the
 * log to RESTORE_DIR and broadcasts it with app_name "complete". cancel() sets a shared flag that
 * is checked before each app.
 */
package com.k2.backup.intentService;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.k2.backup.App;
import com.k2.backup.Enum.BackupType;
import com.k2.backup.ObjectModels.RestoreAppModel;
import com.k2.backup.R;
import com.k2.backup.jtar.TarHelper;
import com.k2.backup.util.CommandFactory;
import com.k2.backup.util.FileUtils;
import com.k2.backup.util.PMUtils;
import com.k2.backup.util.Util;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RestoreService extends IntentService {

	/**
	 * Directory where restoreLog.txt is written; only the four-argument performRestore sets it.
	 */
	static String RESTORE_DIR;
	static PackageManager pm;
	static NotificationManager mNotifyManager;
	static NotificationCompat.Builder mBuilder ;
	/**
	 * Holds the caller cast to Activity and supplies the package manager, notification service and
	 * builder.
	 */
	static Activity This;
	static int id = 1;
	static BackupType currentRestoreType;
	/**
	 * Static and reset in performRestore, so one log covers one run.
	 */
	static StringBuilder resultBuilder = new StringBuilder();
	public static boolean cancelled = false;

	String LOG_TAG = "RestoreService";
	public static ArrayList<RestoreAppModel> MAIN_SELECTED_APPS = new ArrayList<RestoreAppModel>();
	/**
	 * Set from currentRestoreType on each intent and read by restoreApps.
	 */
	boolean doData = false;
	boolean doApk = false;

	public RestoreService() {
		super("RestoreService");
	}

	/**
	 * Delegates with no extra Bundle and then stores restoreDir for the log file.
	 */
	public static void performRestore(Context activityContext, BackupType forBackupType, 
			ArrayList selectedApps, String restoreDir){
		performRestore(activityContext, forBackupType, selectedApps, null, false);
		RESTORE_DIR = restoreDir;
	}

	/**
	 * activityContext must be an Activity because of the cast below, and a null context does
	 * nothing. UIDcbulkbackup is not read here. Extras from addExtras go into the Intent, while
	 * the app list and type are kept in static fields.
	 */
	public static void performRestore(Context activityContext, BackupType forBackupType, 
			ArrayList selectedApps, Bundle addExtras, boolean UIDcbulkbackup){
		if(activityContext != null){
			Intent svc = new Intent(activityContext, RestoreService.class);
			svc.setAction("restore");
			if(addExtras != null)
				svc.putExtras(addExtras);

			This = (Activity) activityContext;
			pm = This.getPackageManager();
			MAIN_SELECTED_APPS = selectedApps;
			currentRestoreType = forBackupType;

			mNotifyManager = (NotificationManager) This.getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder = new NotificationCompat.Builder(This);
			mBuilder.setContentTitle(activityContext.getString(R.string.app_name))
			.setContentText(activityContext.getString(R.string.restore_in_progress))
			.setOngoing(true)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_launcher);
			mBuilder.setProgress(selectedApps.size(), 0, false);
			mNotifyManager.notify(id,mBuilder.build());

			resultBuilder.setLength(0);
			resultBuilder.append("RestoreLog\n\n");
			activityContext.startService(svc);
		}
	}

	/**
	 * Any non-empty action starts a restore. The type decides which steps run, and any other type
	 * does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e(LOG_TAG, "Restore started");
		String action = intent.getAction();
		// Reset for each intent, so a cancel() issued before the service starts is discarded.
		cancelled = false;
		if(action != null && !action.equals("")){

			switch (currentRestoreType) {
			case APP_DATA:
				doData = true;
				doApk = true;
				restoreApps();
				break;
			case APP_ONLY:
				doData = false;
				doApk = true;
				restoreApps();
				break;
			case DATA_ONLY:
				doData = true;
				doApk = false;
				restoreApps();
				break;
			default:
				break;
			}
		}
	}
	
	protected void restoreApps(){
		// Holds the most recent shell output across all apps; only the last one is logged at the
		// end.
		List<String> result = null;
		// A cancel ends the loop before the next app; the log is still written below.
		for (int i = 0; i < MAIN_SELECTED_APPS.size() && !isCancelled(); i++) {
			if(MAIN_SELECTED_APPS != null && MAIN_SELECTED_APPS.size() >= i){
				RestoreAppModel CURRENT_SELECTED_APP = MAIN_SELECTED_APPS.get(i);
				resultBuilder.append("\n\n/**\n *")
				.append(CURRENT_SELECTED_APP.getAPP_NAME())
				.append("\n */");

				// Progress counts the apps finished before this one: for the first app it reads 0
				// of N, while the broadcast below reports i+1.
				mBuilder.setProgress(MAIN_SELECTED_APPS.size(), i, false).setContentInfo(CURRENT_SELECTED_APP.getAPP_NAME());
				// A cancel during this app stops its progress notification; the loop ends after it.
				if(!isCancelled())
				mNotifyManager.notify(id, mBuilder.build());

				Intent not =  new Intent("BACKUP_SERVICE");
				not.putExtra("app_name", CURRENT_SELECTED_APP.getAPP_NAME());
				not.putExtra("no", i+1);
				not.setPackage(App.getContext().getPackageName());
				App.getContext().sendBroadcast(not);

				if(doApk){
					String[] comm = CommandFactory.getAppRestoreCommand(CURRENT_SELECTED_APP.getAPP_PATH());
					result = Shell.SU.run(comm);
					// Shell.SU.run returns the output lines, and the string "[]" means an empty
					// list, so only non-empty output is logged.
					if(result != null && !result.toString().equals("[]")){
						resultBuilder.append("\n").append(result.toString());
					}
				}

				if(doData){
					// Data is restored even if the apk restore failed
					List<String> comm = CommandFactory.getDataRestoreCommand(CURRENT_SELECTED_APP);
					// Data is only restored when the package is installed on the device.
					if(PMUtils.isAppInstalled(CURRENT_SELECTED_APP.getAPP_PACKAGE(), pm)){
						result = Shell.SU.run(comm);
						// When the output of the tar-based command reports errors, the archive is
						// unpacked in Java under the app's backup path. An alternate command then
						// restores from the extracted files, which are deleted afterwards.
						if(result != null && Util.hasErrors(result.toString())){
							try {
								resultBuilder.append("\nTAR command failed, fallback to alternative method.");
								TarHelper.unTar(CURRENT_SELECTED_APP.getAPP_PATH());
								result = Shell.SU.run(CommandFactory.getAlternateRestoreDataCommand(CURRENT_SELECTED_APP));
								if(result != null && !result.toString().equals("[]")){
									resultBuilder.append("\n"+result.toString());
								}
								FileUtils.deleteTarget(CURRENT_SELECTED_APP.getAPP_PATH()+File.separator+CURRENT_SELECTED_APP.getAPP_PACKAGE()); // deleting extracted files
							} catch (IOException e) {
								e.printStackTrace();
								// An unpacking failure is logged, and the loop moves on to the
								// next app.
								resultBuilder.append("\nUnpacking error: " + e.getMessage());
							}
						}
					}else{
						resultBuilder.append("\nApp not installed, data restore skipped");
					}


				}
			}
		}

		// Reached whether the loop ends normally or through a cancel, so the log holds the apps
		// processed so far.
		FileUtils.createLogFile(resultBuilder,"restoreLog.txt", RESTORE_DIR);

		// The completion broadcast is sent even after a cancel and carries the whole log text.
		Intent not =  new Intent("BACKUP_SERVICE");
		not.putExtra("app_name", "complete");
		not.putExtra("log", resultBuilder.toString());
		not.setPackage(App.getContext().getPackageName());
		App.getContext().sendBroadcast(not);
		if(result != null)
			Log.d("result", result.toString());
		if(!isCancelled()){
			mBuilder.setContentText("Restore complete")
			.setOngoing(false)
			.setContentInfo("")
			.setProgress(0, 0, false);
			mNotifyManager.notify(id, mBuilder.build());
		}

	}

	@Override
	public void onDestroy() {
		// A cancelled run removes all of this app's notifications; otherwise the completion
		// notification posted by restoreApps stays.
		mBuilder.setOngoing(false);
		if (isCancelled()) {
			mNotifyManager.cancelAll();
		}
		super.onDestroy();
	}

	public static boolean isCancelled(){
		return cancelled;
	}

	/**
	 * Checked before each app, so the current app finishes its shell commands first.
	 */
	public static void cancel(){
		cancelled = true;
	}
}
