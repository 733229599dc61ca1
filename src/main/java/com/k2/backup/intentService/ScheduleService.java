/*
 * Runs a scheduled backup of installed apps and their data into a ScheduledBackup folder under the
 * chosen backup location, with a progress notification. performBackup runs in the caller: it fills
 * the static fields (context, preferences, location, flags, notification builder), resets the log
 * and counters, then starts the service. onHandleIntent then runs on the IntentService worker
 * thread. It lists system apps (only if getStat allows) and user apps, backs them up through
 * doBackup, and writes the log through exportLog. Every step reads the static state that
 * performBackup set, so performBackup must come first.
 */
package com.k2.backup.intentService;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.k2.backup.App;
import com.k2.backup.Database.BackStat;
import com.k2.backup.ObjectModels.BackupModel;
import com.k2.backup.R;
import com.k2.backup.jtar.TarHelper;
import com.k2.backup.util.CommandFactory;
import com.k2.backup.util.FileUtils;
import com.k2.backup.util.JsonHelper;
import com.k2.backup.util.SimpleCrypto;
import com.k2.backup.util.Util;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleService extends IntentService {
	/**
	 * These statics are written by performBackup and read later by the service instance, so both
	 * must run in the same process.
	 */
	static Context mContext;
	static SharedPreferences sp;
	static PackageManager pm;
	static BackStat backStat;

	static String LOG_TAG = "ScheduleService";
	static String BACKUP_LOCATION = null;

	/**
	 * Log text collected across the whole run and written to backupLog.txt by exportLog.
	 */
	static StringBuilder resultBuilder = new StringBuilder();
	/**
	 * totalSize is the number of apps queued for this run and currentNo is how many have been
	 * started, so together they drive the progress bar.
	 */
	static int totalSize = 0, currentNo = 0;

	private static boolean doUserApp = false, doSystemApp = false,
			doUserData = false, doSystemData = false, doCustomAppList = false;

	static int id = 1; // one notification id shared by all progress updates
	static NotificationCompat.Builder mBuilder;
	static NotificationManager mNotifyManager;

	/**
	 * Instance lists filled in onHandleIntent; doBackup and its helpers read them.
	 */
	ArrayList<BackupModel> userApps = new ArrayList<BackupModel>();
	ArrayList<BackupModel> systemApps = new ArrayList<BackupModel>();

	ArrayList<File> fileList = new ArrayList<File>();

	/**
	 * Convenience overload that starts a backup with no extras.
	 */
	public static void performBackup(Context context, boolean customAppList,
									 boolean userApp, boolean userData, boolean systemApp,
									 boolean systemData) {
		performBackup(context, customAppList, userApp, userData, systemApp, systemData, null);
		Log.e(LOG_TAG, "initiated");
	}

	public static void performBackup(Context context, boolean customAppList,
									 boolean userApp, boolean userData, boolean systemApp,
									 boolean systemData, Bundle extras) {
		// A null context does nothing: no state is reset, no notification is shown and no service
		// is started.
		if (context != null) {

			Intent svc = new Intent(context, ScheduleService.class);
			svc.setAction("scheduleBackup");
			if (extras != null) {
				svc.putExtras(extras);
			}

			mContext = context;
			backStat = new BackStat(mContext);
			File backupLocation = new File(Environment.getExternalStorageDirectory()
					+ File.separator + context.getString(R.string.backup_folder));
			String currentLocation = backupLocation.getAbsolutePath();
			sp = PreferenceManager
					.getDefaultSharedPreferences(context);

			// The preference overrides the default folder; either way ScheduledBackup is appended
			// below, giving e.g. "<location>/ScheduledBackup/".
			BACKUP_LOCATION = sp.getString("backup_location",
					currentLocation);

			// flush the stringbuilder
			resultBuilder.setLength(0);
			resultBuilder.append("BackupLog\n\n");
			// reset the counters left over from a previous run
			totalSize = 0;
			currentNo = 0;
			pm = context.getPackageManager();

			doCustomAppList = customAppList;
			doUserApp = userApp;
			doUserData = userData;
			doSystemApp = systemApp;
			doSystemData = systemData;

			// The trailing separator lets the per-app code append the package name directly.
			BACKUP_LOCATION = BACKUP_LOCATION + File.separator + "ScheduledBackup" + File.separator;

			mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder = new NotificationCompat.Builder(context);
			mBuilder.setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getString(R.string.backup_in_progress))
					.setOngoing(true)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_launcher);
			// Shows an empty 0-of-100 bar until the real app count is known in onHandleIntent.
			mBuilder.setProgress(100, 0, false);
			// Sends the notification
			mNotifyManager.notify(id, mBuilder.build());

			// Started only after all static state is set, because onHandleIntent relies on it.
			context.startService(svc);

		}
	}

	public ScheduleService() {
		super("ScheduleService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e(LOG_TAG, "started");
		if (!doCustomAppList) {
			// System apps are listed and counted only when getStat confirms the "system_apps"
			// stat. Otherwise systemApps stays as it was and totalSize counts user apps only.
			if (getStat("system_apps")) {
				if (doSystemApp || doSystemData) {
					getSystemAppList();
					totalSize += systemApps.size();
				}
			}

			if (doUserApp || doUserData) {
				getUserAppList();
				totalSize += userApps.size();
			}

			// The log is exported after the backup so that it holds every per-app entry.
			doBackup();
			exportLog();

			mBuilder.setContentText("Scheduled backup complete")
					.setOngoing(false)
					.setContentInfo("")
					// Removes the progress bar
					.setProgress(0, 0, false);
			mNotifyManager.notify(id, mBuilder.build());
		}
	}

	@Override
	public void onDestroy() {
		Log.e(LOG_TAG, "destroyed");
		// Clears the ongoing flag so the user can dismiss the notification even if the run ended
		// early.
		mBuilder.setOngoing(false);
		mNotifyManager.notify(id, mBuilder.build());
		super.onDestroy();
	}

	protected void doBackup() {
		// produce backup
		File backup = new File(BACKUP_LOCATION);
		backup.mkdirs();

		// If the folder cannot be created, no app is backed up and no mainBackProp.json is
		// written, but onHandleIntent still calls exportLog.
		if (backup.exists()) {
			// Make json files.

			JSONObject totalAppsObject = new JSONObject();
			JSONArray appsList = new JSONArray();

			// Names are listed user apps first, then system apps, though the backup itself runs
			// the system apps first.
			if (doUserApp || doUserData)
				for (int i = 0; i < userApps.size(); i++) {
					appsList.put(userApps.get(i).getAppName());
				}

			if (doSystemApp || doSystemData)
				for (int i = 0; i < systemApps.size(); i++) {
					appsList.put(systemApps.get(i).getAppName());
				}

			try {
				// number_apps records totalSize, which already combines both lists.
				totalAppsObject.put("number_apps", totalSize);
				totalAppsObject.put("date_time", Util.getDateTime());
				totalAppsObject.put("device", Build.BRAND + " " + Build.DEVICE);
				totalAppsObject.put("all_apps", appsList);
			} catch (JSONException e1) {
				e1.printStackTrace();
				Util.toastCust(e1.toString(), App.getContext());
			}

			// System apps go first, and currentNo keeps counting into the user apps. With 3 system
			// and 5 user apps, the first user app shows progress 4 of 8.
			if (doSystemApp || doSystemData)
				doSystemBackup();

			if (doUserApp || doUserData)
				doUserBackup();

			// The summary JSON is built before the backups but written only after them, beside the
			// per-app folders.
			try (FileWriter file = new FileWriter(BACKUP_LOCATION
					+ File.separator + "mainBackProp.json")) {
				file.write(totalAppsObject.toString());
				file.flush();
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected void doUserBackup() {

		// write the user apps...

		for (int i = 0; i < userApps.size(); i++) {
			if (!(userApps == null) && !(userApps.size() < i)) {
				currentNo++;
				// write the apps
				BackupModel CURRENT_SELECTED_APP = userApps.get(i);

				resultBuilder.append("\n\n/**\n *");
				resultBuilder.append(CURRENT_SELECTED_APP.getAppName());
				resultBuilder.append("\n */");


				// Each app updates the shared notification id with its name and position, for
				// example 2 of 8.
				mBuilder.setProgress(totalSize, currentNo, false)
						.setContentInfo(CURRENT_SELECTED_APP.getAppName());
				mNotifyManager.notify(id, mBuilder.build());

				// Yields e.g. "<location>/ScheduledBackup/com.example.app", one folder per
				// package.
				String APP_DIR = BACKUP_LOCATION
						+ CURRENT_SELECTED_APP.getAppPackageName();

				File app_dir = new File(APP_DIR);
				app_dir.mkdirs();

				// write app properties
				JSONObject perAppObject = JsonHelper.getBackupAppJSON(
						CURRENT_SELECTED_APP, doUserData, doUserApp, false);

				try (FileWriter file = new FileWriter(APP_DIR
						+ File.separator + "backProp.json")) {
					file.write(perAppObject.toString());
					file.flush();
					file.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				if (doUserApp) {
					// copy the application
					try {
						// The user APK is copied as a plain file into app.apk, with no root shell.
						FileUtils.copy(
								new File(CURRENT_SELECTED_APP
										.getAppSourceLocation()), new File(APP_DIR
								+ File.separator + "app.apk"));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (doUserData) {
					// copy the data
					List<String> suResult = Shell.SU.run(CommandFactory.getBackupDataCommand(
							CURRENT_SELECTED_APP, APP_DIR));
					if (suResult != null && Util.hasErrors(suResult.toString())) {
						resultBuilder.append("\nTAR command failed, fallback to alternative method.");
						suResult = Shell.SU
								.run(CommandFactory.getAlternateBackupDataCommand(
										CURRENT_SELECTED_APP, APP_DIR));

						// "[]" is how an empty output list prints, so only real output is logged.
						if (suResult != null && !suResult.toString().equals("[]")) {
							resultBuilder.append("\n" + suResult.toString());
						}
						TarHelper.alternativeTar(APP_DIR, CURRENT_SELECTED_APP.getAppPackageName());
					}
				}
			}
		}
	}

	protected void doSystemBackup() {
		// write the system apps...
		for (int i = 0; i < systemApps.size(); i++) {
			if (!(systemApps == null) && !(systemApps.size() < i)) {
				currentNo++;
				// write the apps
				BackupModel CURRENT_SELECTED_APP = systemApps.get(i);

				resultBuilder.append("\n\n/**\n *");
				resultBuilder.append(CURRENT_SELECTED_APP.getAppName());
				resultBuilder.append("\n */");

				mBuilder.setProgress(totalSize, currentNo, false)
						.setContentInfo(CURRENT_SELECTED_APP.getAppName());
				mNotifyManager.notify(id, mBuilder.build());

				String APP_DIR = BACKUP_LOCATION
						+ CURRENT_SELECTED_APP.getAppPackageName();

				File app_dir = new File(APP_DIR);
				app_dir.mkdirs();

				// write app properties
				JSONObject perAppObject = JsonHelper.getBackupAppJSON(
						CURRENT_SELECTED_APP, doSystemData, doSystemApp, true);

				try (FileWriter file = new FileWriter(APP_DIR
						+ File.separator + "backProp.json")) {
					file.write(perAppObject.toString());
					file.flush();
					file.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// System APKs are backed up by a root command from CommandFactory rather than by
				// FileUtils.copy.
				if (doSystemApp) {
					Shell.SU.run(CommandFactory.getBackupAppCommand(
							CURRENT_SELECTED_APP, APP_DIR));
				}

				if (doSystemData) {
					List<String> suResult = Shell.SU.run(CommandFactory.getBackupDataCommand(
							CURRENT_SELECTED_APP, APP_DIR));
					if (suResult != null && Util.hasErrors(suResult.toString())) {
						resultBuilder.append("\nTAR command failed, fallback to alternative method.");
						suResult = Shell.SU
								.run(CommandFactory.getAlternateBackupDataCommand(
										CURRENT_SELECTED_APP, APP_DIR));

						if (suResult != null && !suResult.toString().equals("[]")) {
							resultBuilder.append("\n" + suResult.toString());
						}
						TarHelper.alternativeTar(APP_DIR, CURRENT_SELECTED_APP.getAppPackageName());
					}
				}
			}
		}
	}

	public void getSystemAppList() {
		systemApps.clear(); // the list of an earlier intent handled by this instance
		List<PackageInfo> packageList = pm.getInstalledPackages(0);

		// Sorting by display label makes the progress and the log follow label order rather than
		// install order.
		final PackageItemInfo.DisplayNameComparator comparator = new PackageItemInfo.DisplayNameComparator(pm);
		Collections.sort(packageList, new Comparator<PackageInfo>() {
			@Override
			public int compare(PackageInfo lhs, PackageInfo rhs) {
				return comparator.compare(lhs.applicationInfo, rhs.applicationInfo);
			}
		});

		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo PackInfo = packageList.get(i);

			// An app counts as a system app when FLAG_SYSTEM is set in its flags. getUserAppList
			// keeps the complement.
			boolean isSystemPack = (PackInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

			if (isSystemPack == true) {
				BackupModel customBackup = new BackupModel();

				customBackup.setAppName(PackInfo.applicationInfo.loadLabel(pm).toString());

				customBackup.setAppVersion(PackInfo.versionName);

				customBackup.setAppIcon(PackInfo.applicationInfo.loadIcon(pm));

				String DataLocation = PackInfo.applicationInfo.dataDir;
				customBackup.setAppDataLocation(DataLocation);

				String SourceLocation = PackInfo.applicationInfo.sourceDir;
				customBackup.setAppSourceLocation(SourceLocation);

				File sourceFile = new File(SourceLocation);
				// The recorded size is the APK file's length only, not its data.
				customBackup.setAppSize(sourceFile.length());

				customBackup.setAppPackageName(PackInfo.packageName);

				systemApps.add(customBackup);
			}
		}
	}

	public void getUserAppList() {
		userApps.clear(); // the list of an earlier intent handled by this instance
		List<PackageInfo> packageList = pm.getInstalledPackages(0);

		final PackageItemInfo.DisplayNameComparator comparator = new PackageItemInfo.DisplayNameComparator(pm);
		Collections.sort(packageList, new Comparator<PackageInfo>() {
			@Override
			public int compare(PackageInfo lhs, PackageInfo rhs) {
				return comparator.compare(lhs.applicationInfo, rhs.applicationInfo);
			}
		});

		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo PackInfo = packageList.get(i);

			boolean isSystemPack = (PackInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

			if (isSystemPack == false) {
				// Skips any app whose label equals this app's own name, so it does not back itself
				// up.
				if (!PackInfo.applicationInfo.loadLabel(pm).toString()
						.equals(mContext.getString(R.string.app_name))) {

					BackupModel customBackup = new BackupModel();

					customBackup.setAppName(PackInfo.applicationInfo.loadLabel(pm).toString());

					customBackup.setAppVersion(PackInfo.versionName);

					customBackup.setAppIcon(PackInfo.applicationInfo.loadIcon(pm));

					String DataLocation = PackInfo.applicationInfo.dataDir;
					customBackup.setAppDataLocation(DataLocation);

					String SourceLocation = PackInfo.applicationInfo.sourceDir;
					customBackup.setAppSourceLocation(SourceLocation);

					File sourceFile = new File(SourceLocation);
					customBackup.setAppSize(sourceFile.length());

					customBackup.setAppPackageName(PackInfo.packageName);

					userApps.add(customBackup);
				}
			}
		}
	}

	public static void exportLog() {
		FileOutputStream fou = null;

		// Writes to the ScheduledBackup folder, creating it if needed, since exportLog can run
		// even when doBackup created nothing.
		File textDir = new File(BACKUP_LOCATION);
		System.out.println(textDir);
		textDir.mkdirs();
		File file = new File(textDir, "backupLog.txt");
		try {
			// A non-appending FileOutputStream replaces any earlier backupLog.txt, so the file
			// holds the latest run only.
			fou = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (fou != null) {
			try (OutputStreamWriter osw = new OutputStreamWriter(fou)) {
				osw.append("\n");
				osw.append(resultBuilder);
				osw.append("\n");
				osw.flush();
				osw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean getStat(String stat) {
		// Passes the stat name and the device's unique id to SimpleCrypto.runEncryption. It
		// returns true only if the result is among the strings BackStat stores, so backStat must
		// already be set by performBackup.
		String hash = SimpleCrypto.runEncryption(stat, Util.getUniqueId(App.getContext()));
		ArrayList<String> stats = backStat.getAllStats();
		return stats.contains(hash);
	}

}
