/*
 * Backs up a list of installed apps into a folder on storage, one subfolder per package, on an
 * IntentService worker thread. performBackup stores the app list under a new job number, posts an
 * ongoing progress notification and starts the service. onHandleIntent reads the job back, sets
 * the APK and data flags from the backup type and calls backupApps. For each app, backupApps
 * writes backProp.json, copies the APK and archives data through root shell commands, and reports
 * progress by notification and "BACKUP_SERVICE" broadcasts. It then writes backupLog.txt and
 * broadcasts "complete" with the log, while the static cancelled flag set by cancel is checked
 * between apps and in onDestroy.
 */
package com.k2.backup.intentService;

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
import com.k2.backup.ObjectModels.BackupModel;
import com.k2.backup.R;
import com.k2.backup.jtar.TarHelper;
import com.k2.backup.util.CommandFactory;
import com.k2.backup.util.FileUtils;
import com.k2.backup.util.JsonHelper;
import com.k2.backup.util.Util;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Runs one backup job on the IntentService worker thread. performBackup hands the job's parameters
 * over with its intent, and onHandleIntent puts them in the static fields when the job starts, so
 * a second call made while a job runs leaves the running job's state alone.
 */
public class BackupService extends IntentService {
    static Context appContext;
    /**
     * Set from any thread by cancel() and reset to false when each job starts, so a cancel only
     * affects the job that is running.
     */
    public static boolean cancelled = false;
    static NotificationCompat.Builder mBuilder;
    static NotificationManager mNotifyManager;
    static String LOG_TAG = "BackupService";
    static BackupType currentBackupType;
    public static ArrayList<BackupModel> MAIN_SELECTED_APPS = new ArrayList<BackupModel>();
    // The app list of each started intent, by the intent's "job" number.
    static final Map<Integer, ArrayList<BackupModel>> JOB_APPS = new ConcurrentHashMap<Integer, ArrayList<BackupModel>>();
    /**
     * Pre-incremented before use, so the first job is 1 and the default 0 read in onHandleIntent
     * never matches a stored job.
     */
    static int jobs = 0;
    static boolean isSystem = false;
    /**
     * App folders are built by appending the package name directly to this string, so it needs a
     * trailing separator for them to land inside it; for example "/sdcard/backup/" + "com.example"
     * gives "/sdcard/backup/com.example".
     */
    static String BACKUP_LOCATION = null;
    /**
     * One notification id for every notify call, so each progress update replaces the same
     * notification.
     */
    static int id = 1;
    /**
     * Text log of the current job, written to backupLog.txt and sent with the "complete"
     * broadcast.
     */
    static StringBuilder resultBuilder = new StringBuilder();
    static PackageManager pm;

    public BackupService() {
        super(LOG_TAG);
    }

    /**
     * Same as the full overload with no extra bundle.
     */
    public static void performBackup(Context context, BackupType myBackupType,
                                     ArrayList<BackupModel> SELECTED_APPS, String LOCATION, boolean SYSTEM) {
        performBackup(context, myBackupType, SELECTED_APPS, LOCATION, SYSTEM, null);
    }

    /**
     * Does nothing when context is null; SELECTED_APPS must be non-null because its size sets the
     * progress maximum.
     */
    public static void performBackup(Context context, BackupType myBackupType,
                                     ArrayList<BackupModel> SELECTED_APPS, String LOCATION, boolean SYSTEM, Bundle bundle) {
        if (context != null) {
            Intent svc = new Intent(context, BackupService.class);
            svc.setAction("backup");
            if (bundle != null) {
                svc.putExtras(bundle);
            }
            // The context and PackageManager are kept statically so the worker thread and
            // onDestroy can use the notification objects built below.
            appContext = context;
            pm = appContext.getPackageManager();
            svc.putExtra("backupType", myBackupType);
            svc.putExtra("backupLocation", LOCATION);
            svc.putExtra("systemApps", SYSTEM);
            // The job number written to the intent is the same key used in JOB_APPS; for example,
            // the third call stores its list under 3 and sends job=3.
            svc.putExtra("job", ++jobs);
            JOB_APPS.put(jobs, SELECTED_APPS);

            mNotifyManager =
                    (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(appContext);
            mBuilder.setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.backup_in_progress))
                    .setOngoing(true)
                    .setAutoCancel(true) //make it disappear when clicked
                    .setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setProgress(SELECTED_APPS.size(), 0, false);
            mNotifyManager.notify(id, mBuilder.build());

            context.startService(svc);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The builder is static, so it is cleared to keep a previous job's text out of this job's
        // log.
        resultBuilder.setLength(0);
        resultBuilder.append("BackupLog\n\n");
        currentBackupType = (BackupType) intent.getSerializableExtra("backupType");
        // remove keeps the map from growing; an unknown job number yields null.
        MAIN_SELECTED_APPS = JOB_APPS.remove(intent.getIntExtra("job", 0));
        BACKUP_LOCATION = intent.getStringExtra("backupLocation");
        isSystem = intent.getBooleanExtra("systemApps", false);
        Log.d(LOG_TAG, "Backup started");
        Log.d(LOG_TAG, BACKUP_LOCATION);
        String action = intent.getAction();
        cancelled = false;
        // performBackup always sets the action to "backup"; a null or empty action skips the
        // backup.
        if (action != null && !action.equals("")) {
            switch (currentBackupType) {
                case APP_DATA:
                    doData = true;
                    doApk = true;
                    backupApps();
                    break;
                case APP_ONLY:
                    doData = false;
                    doApk = true;
                    backupApps();
                    break;
                case DATA_ONLY:
                    doData = true;
                    doApk = false;
                    backupApps();
                    break;
            }
        }
    }

    /**
     * Read by backupApps; both are set for each job in onHandleIntent before backupApps is called.
     */
    boolean doData = false;
    boolean doApk = false;

    protected void backupApps() {
        File backup = new File(BACKUP_LOCATION);
        // If the folder cannot be created, no app is processed, but the log is still written and
        // "complete" is still broadcast.
        backup.mkdirs();
        List<String> suResult = null;
        if (backup.exists()) {
            BackupModel CURRENT_SELECTED_APP; //Current selected app application
            // Built from the whole list before the loop, so mainBackProp.json lists every selected
            // app even when a cancel stops the loop partway.
            JSONObject totalAppsObject = JsonHelper.getBackupDirJSON(MAIN_SELECTED_APPS);
            // A cancel ends the loop before the next app; the logs are still written below.
            for (int i = 0; i < MAIN_SELECTED_APPS.size() && !isCancelled(); i++) {
                if (MAIN_SELECTED_APPS != null && MAIN_SELECTED_APPS.size() >= i) {

                    CURRENT_SELECTED_APP = MAIN_SELECTED_APPS.get(i);
                    resultBuilder.append("\n\n/**\n *");
                    resultBuilder.append(CURRENT_SELECTED_APP.getAppName());
                    resultBuilder.append("\n */");

                    // Progress shows the number of apps already finished, i, out of the list size.
                    mBuilder.setProgress(MAIN_SELECTED_APPS.size(), i, false)
                            .setContentInfo(CURRENT_SELECTED_APP.getAppName());
                    // After a cancel the notification is not posted again; onDestroy clears it.
                    if (!isCancelled()) {
                        mNotifyManager.notify(id, mBuilder.build());
                    }

                    String APP_DIR = BACKUP_LOCATION
                            + CURRENT_SELECTED_APP.getAppPackageName();

                    File app_dir = new File(APP_DIR);
                    app_dir.mkdirs();

                    Intent not = new Intent("BACKUP_SERVICE");
                    not.putExtra("app_name", CURRENT_SELECTED_APP.getAppName());
                    // The broadcast number is 1-based, so the first app sends 1.
                    not.putExtra("no", i + 1);
                    App.getContext().sendBroadcast(not);

                    JSONObject perAppObject = JsonHelper.getBackupAppJSON(CURRENT_SELECTED_APP, doData, doApk, isSystem);
                    // backProp.json is written before the APK or data step, so it exists even if
                    // those fail.
                    FileUtils.createLogFile(new StringBuilder(perAppObject.toString()), "backProp.json", APP_DIR);

                    if (doApk) {
                        // System app APKs are copied through a root shell command. A user app's
                        // APK is copied directly; a failed copy goes to the backup log, and the
                        // app's backProp.json is written again without the APK.
                        if (isSystem) {
                            suResult = Shell.SU.run(CommandFactory.getBackupAppCommand(CURRENT_SELECTED_APP, APP_DIR));
                        } else {
                            //Copy the file instead
                            try {
                                FileUtils.copy(new File(CURRENT_SELECTED_APP.getAppSourceLocation()), new File(APP_DIR + File.separator + "app.apk"));
                            } catch (IOException e) {
                                e.printStackTrace();
                                resultBuilder.append("\nAPK copy error: " + e.getMessage());
                                perAppObject = JsonHelper.getBackupAppJSON(CURRENT_SELECTED_APP, doData, false, isSystem);
                                FileUtils.createLogFile(new StringBuilder(perAppObject.toString()), "backProp.json", APP_DIR);
                            }
                        }
                    }
                    if (doData) {
                        suResult = Shell.SU.run(CommandFactory.getBackupDataCommand(CURRENT_SELECTED_APP, APP_DIR));
                        // On tar errors the alternate shell command runs, and its non-empty output
                        // goes to the log before TarHelper.alternativeTar is tried.
                        if (suResult != null && Util.hasErrors(suResult.toString())) { //Check if tar error has occurred
                            resultBuilder.append("\nTAR command failed, fallback to alternative method.");
                            suResult = Shell.SU.run(CommandFactory.getAlternateBackupDataCommand(CURRENT_SELECTED_APP,
                                    APP_DIR));
                            // "[]" is the string form of an empty result list, so only real output
                            // is logged.
                            if (suResult != null && !suResult.toString().equals("[]")) {
                                resultBuilder.append("\n" + suResult.toString());
                            }

                            //Let's try alternative tar
                            TarHelper.alternativeTar(APP_DIR, CURRENT_SELECTED_APP.getAppPackageName());
                        }
                    }
                }
            }
            FileUtils.createLogFile(new StringBuilder(totalAppsObject.toString()), "mainBackProp.json", BACKUP_LOCATION);
        }

        // The log is written even when the job was cancelled or the folder could not be created.
        FileUtils.createLogFile(resultBuilder, "backupLog.txt", BACKUP_LOCATION);

        Intent not = new Intent("BACKUP_SERVICE");
        not.putExtra("app_name", "complete");
        not.putExtra("log", resultBuilder.toString());
        App.getContext().sendBroadcast(not);
        // suResult holds only the output of the last shell command run in the loop.
        if (suResult != null && !suResult.toString().equals("[]")) {
            Log.d("result", suResult.toString());
        }
        // When cancelled, the completion text is not posted.
        if (!isCancelled()) {
            mBuilder
                    .setContentText("Backup complete")
                    .setOngoing(false)
                    .setContentInfo("")
                    .setProgress(0, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
        }
    }

    @Override
    public void onDestroy() {
        // mBuilder is set by performBackup; a cancelled job has its notifications removed here.
        mBuilder.setOngoing(false);
        if (isCancelled()) {
            mNotifyManager.cancelAll();
        }
        super.onDestroy();
        Log.d(LOG_TAG, "Destroyed");

    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static void cancel() {
        cancelled = true;
        Log.d(LOG_TAG, "Cancelled");
    }
}
