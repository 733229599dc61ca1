/*
 * Downloads backups from Dropbox into the local backup folder, handling three actions on the
 * worker thread: a download of a list of apps, a single app download, and a file delete.
 * startDownload stores the context and API handle statically and posts a progress notification.
 * For each app, onHandleIntent fetches backProp.json, app.apk and appdata.tar under the app's
 * cloud path through downloadProp, downloadApk and downloadData, which share the error flag and
 * logBuilder. List progress goes out as "dropBoxUpdate" broadcasts, while single downloads and
 * deletes report through "singleDownloadComplete". A Dropbox error whose message does not contain
 * 404 broadcasts the error, sets cancelled and stops the service.
 */
package com.k2.backup.intentService;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.k2.backup.App;
import com.k2.backup.DropBoxActivity;
import com.k2.backup.Enum.BackupType;
import com.k2.backup.ObjectModels.RestoreAppModel;
import com.k2.backup.R;
import com.k2.backup.util.DropBoxHelper;
import com.k2.backup.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The instance fields app, data, mode, error and logBuilder carry each intent's settings from
 * onHandleIntent into the download helpers.
 */
public class DropBoxDownloadService extends IntentService {
    public static final String TAG = "DropBoxDownloadService";
    static Context context;
    static NotificationCompat.Builder mBuilder;
    static NotificationManager mNotifyManager;
    /**
     * Set by startDownload; the single download and delete actions replace it with
     * DropBoxHelper.getApi(). Every helper calls Dropbox through it.
     */
    static DropboxAPI<?> api;
    String baseDir;
    static int id = 1;
    /**
     * Reset when each intent starts; set by cancel(), which dropBoxUpdateError also calls.
     */
    public static boolean cancelled = false;
    private boolean app;
    private boolean data;
    public static ArrayList<RestoreAppModel> restoreAppList;
    private StringBuilder logBuilder;
    /**
     * Set to true by any failed helper and sent as the "error" extra of singleDownloadComplete.
     */
    private boolean error = false;
    private int mode;
    /**
     * Mode codes that singleDownload callers pass; onHandleIntent maps them to the app and data
     * flags, and MODE_DELETE_FILE is set by the delete action and echoed back in the broadcast.
     */
    public static final int MODE_APP = 456;
    public static final int MODE_APP_DATA = 457;
    public static final int MODE_DATA = 458;
    public static final int MODE_INSTALL = 459;
    public static final int MODE_INSTALL_SYSTEM = 460;
    public static final int MODE_DELETE_FILE = 461;
    /**
     * Sent as the "no" extra of a "dropBoxUpdate" broadcast to mark an error instead of an app
     * number.
     */
    static final int failed = -69;

    public DropBoxDownloadService() {
        super(TAG);
    }

    /**
     * The only starter that sets up the notification builder and manager. The other two actions
     * leave them as an earlier startDownload set them, or null; onDestroy checks for null.
     */
    public static void startDownload(Context mContext, String mBaseDir, ArrayList<RestoreAppModel> restoreAppModels, DropboxAPI<?> mApi, BackupType backupType) {
        Intent intent = new Intent(mContext, DropBoxDownloadService.class);
        intent.setAction("startDownload");
        intent.putExtra("restoreType", backupType);
        intent.putExtra("basePath", mBaseDir);
        intent.putExtra("restoreList", restoreAppModels);
        context = mContext;
        api = mApi;
        mNotifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        String text = String.format(context.getString(R.string.downloading_from), "Dropbox");
        mBuilder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setAutoCancel(true) //make it disappear when clicked
                .setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setProgress(restoreAppModels.size(), 0, false);
        mNotifyManager.notify(id, mBuilder.build()); //Will update the same

        context.startService(intent);
    }

    /**
     * Does not pass an API handle; onHandleIntent fetches one from DropBoxHelper for this action.
     */
    public static void singleDownload(Context mContext, String mBaseDir, int mode, RestoreAppModel restoreAppModel) {
        Intent intent = new Intent(mContext, DropBoxDownloadService.class);
        intent.setAction("SingleDownloadMode");
        intent.putExtra("basePath", mBaseDir);
        intent.putExtra("mode", mode);
        intent.putExtra("appModel", restoreAppModel);
        context = mContext;
        context.startService(intent);
    }

    /**
     * mBaseDir is the Dropbox path that deleteDbFile removes.
     */
    public static void deleteFile(Context mContext, String mBaseDir) {
        Intent intent = new Intent(mContext, DropBoxDownloadService.class);
        intent.setAction("deleteFile");
        intent.putExtra("basePath", mBaseDir);
        context = mContext;
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "Started");
            // Reset so a cancel from an earlier intent does not stop this one.
            cancelled = false;
            if (action.equals("startDownload")) {
                logBuilder = new StringBuilder();
                baseDir = intent.getStringExtra("basePath");
                restoreAppList = intent.getParcelableArrayListExtra("restoreList");
                final BackupType restoreType = (BackupType) intent.getSerializableExtra("restoreType");
                Log.d(TAG, "Type - " + restoreType.name());
                // The restore type picks which files are fetched for every app in the list.
                switch (restoreType) {
                    case APP_ONLY:
                        app = true;
                        data = false;
                        break;
                    case DATA_ONLY:
                        app = false;
                        data = true;
                        break;
                    case APP_DATA:
                        app = true;
                        data = true;
                        break;
                }
                //Main Restore Dir
                File restoreDir = new File(FileUtils.getBackupLocation() + baseDir + File.separator);
                restoreDir.mkdirs();

                //Get Base path on dropbox
                RestoreAppModel firstAppModel = restoreAppList.get(0);
                String dbPath = firstAppModel.getCLOUD_PATH();
                //Strip the package name from the path
                if (dbPath.contains(firstAppModel.getAPP_PACKAGE())) {
                    dbPath = dbPath.replace(firstAppModel.getAPP_PACKAGE(), "");
                }
                dbPath = FileUtils.cleanFilePath(dbPath);


                //Download Main Backup Props
                downloadProp(dbPath, restoreDir.getPath(), true);

                for (int i = 0; i < restoreAppList.size(); i++) {
                    RestoreAppModel restoreAppModel = restoreAppList.get(i);
                    Log.d(TAG, restoreAppModel.getAPP_NAME());
                    if (!isCancelled()) {
                        logBuilder.append("\n\n/**\n * ");
                        logBuilder.append(restoreAppModel.getAPP_NAME());
                        logBuilder.append("\n */");
                        // Resumes an earlier run: apps with an index below the last finished one
                        // are skipped, so a stored value of 3 skips apps 0 to 2 and fetches app 3
                        // again. Skipped apps still send broadcasts and advance the progress bar.
                        if (DropBoxActivity.lastDownloadedAppIndex >= 0 && i < DropBoxActivity.lastDownloadedAppIndex) {
                            Log.d(TAG, "Skipped");
                        } else {
                            File appDir = new File(restoreDir.getPath() + File.separator + restoreAppModel.getAPP_PACKAGE() + File.separator);
                            appDir.mkdirs();
                            downloadProp(restoreAppModel.getCLOUD_PATH(), appDir.getPath(), false);
                            if (app) {
                                downloadApk(restoreAppModel.getCLOUD_PATH(), appDir.getPath());
                            }
                            if (data) {
                                downloadData(restoreAppModel.getCLOUD_PATH(), appDir.getPath());
                            }

                            // Recorded after each app's files so that a later run resumes from
                            // here.
                            DropBoxActivity.lastDownloadedAppIndex = i;
                        }


                        //Communicate back to activity
                        Intent not = new Intent("dropBoxUpdate");
                        not.putExtra("no", i + 1);
                        App.getContext().sendBroadcast(not);

                        // Progress counts apps finished, so after the i-th app (from 0) it shows i + 1.
                        mBuilder.setProgress(restoreAppList.size(), i + 1, false)
                                .setContentInfo("Dropbox");
                        //Update notification
                        mNotifyManager.notify(id, mBuilder.build());
                    } else {
                        Log.d(TAG, "Cancelled");
                    }

                }
                // The log is written even when the run was cancelled.
                FileUtils.createLogFile(logBuilder, "dropBoxDownloadLog.txt", restoreDir.getPath());
                if (!isCancelled()) {
                    //Communicate back to activity
                    Intent not = new Intent("dropBoxUpdate");
                    not.putExtra("nos", "complete");
                    not.putExtra("path", restoreDir.getPath());
                    App.getContext().sendBroadcast(not);
                    Log.d(TAG, "Complete");
                    mBuilder
                            .setContentText(context.getText(R.string.download_complete))
                            .setOngoing(false)
                            .setContentInfo("")
                            .setProgress(0, 0, false);
                    mNotifyManager.notify(id, mBuilder.build());
                } else {
                    // mBuilder may be null here; on cancel every notification of this app is
                    // removed.
                    if (mBuilder != null) {
                        mBuilder.setOngoing(false);
                        mNotifyManager.cancelAll();
                    }
                }
            } else if (action.equals("SingleDownloadMode")) {
                // singleDownload passes no API handle, so one is fetched here.
                api = DropBoxHelper.getApi();
                baseDir = intent.getStringExtra("basePath");
                mode = intent.getIntExtra("mode", 0);
                logBuilder = new StringBuilder();
                RestoreAppModel restoreAppModel = intent.getParcelableExtra("appModel");
                restoreAppModel.getCLOUD_PATH();
                baseDir = FileUtils.cleanFilePath(baseDir);

                //Main Restore Dir
                File restoreDir = new File(FileUtils.getBackupLocation() + baseDir + File.separator);
                restoreDir.mkdirs();
                String restoreDirPath = restoreDir.getPath();
                restoreDirPath = FileUtils.cleanFilePath(restoreDirPath);

                // baseDir serves both as the Dropbox folder of mainBackProp.json and as the local
                // subfolder name.
                downloadProp(baseDir, restoreDirPath, true);

                File appDir = new File(restoreDirPath + File.separator + restoreAppModel.getAPP_PACKAGE() + File.separator);
                appDir.mkdirs();
                downloadProp(restoreAppModel.getCLOUD_PATH(), appDir.getPath(), false);

                // Both install modes fetch only the APK, like MODE_APP; any other mode leaves app
                // and data as the previous intent set them.
                switch (mode) {
                    case MODE_APP:
                        app = true;
                        data = false;
                        break;
                    case MODE_APP_DATA:
                        app = true;
                        data = true;
                        break;
                    case MODE_DATA:
                        app = false;
                        data = true;
                        break;
                    case MODE_INSTALL:
                        app = true;
                        data = false;
                        break;
                    case MODE_INSTALL_SYSTEM:
                        app = true;
                        data = false;
                        break;
                }
                if (app) {
                    downloadApk(restoreAppModel.getCLOUD_PATH(), appDir.getPath());
                }
                if (data) {
                    downloadData(restoreAppModel.getCLOUD_PATH(), appDir.getPath());
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Broadcasts completion with the error flag and the log text.
                singleDownloadComplete(true);

            } else if (action.equals("deleteFile")) {
                mode = MODE_DELETE_FILE;
                api = DropBoxHelper.getApi();
                baseDir = intent.getStringExtra("basePath");
                logBuilder = new StringBuilder();
                // A broadcast with start=true goes out before the delete and one with start=false
                // after it.
                singleDownloadComplete(false);
                deleteDbFile(baseDir);
                singleDownloadComplete(true);
            }
        }
    }

    /**
     * A failed delete is logged and sets error, but sends no error broadcast and does not stop the
     * service.
     */
    private void deleteDbFile(String path) {
        logBuilder.append("\n\nDeleting file - ");
        logBuilder.append(path);
        try {
            api.delete(path);
            logBuilder.append("\nSuccess\n");
        } catch (DropboxException e) {
            error = true;
            e.printStackTrace();
            logBuilder.append("\nFailed\n");
            if (e.getMessage() != null) {
                logBuilder.append(e.getMessage());
            }
        }
    }

    /**
     * Lists dbBasePath and returns without logging success or failure when it is not a folder or
     * has no listing; otherwise writes app.apk under localBasePath.
     */
    private void downloadApk(String dbBasePath, String localBasePath) {
        File appFile = null;
        logBuilder.append("\n\nDownloading apk");
        Log.d(TAG, "Downloading apk");
        try {
            DropboxAPI.Entry appDirent = api.metadata(dbBasePath + "/", 1000, null, true, null); //Get file and file details
            if (!appDirent.isDir || appDirent.contents == null) {
                // It's not a directory, or there's nothing in it
                return;
            }

            //At this point we know there are files present in backup dir
            //Create local filepath
            appFile = new File(localBasePath + "/app.apk");

            try (FileOutputStream outputStream = new FileOutputStream(appFile)) {
                // The server's returned path for the folder is used rather than the argument.
                DropboxAPI.DropboxFileInfo info = api.getFile(appDirent.path + "/app.apk", null, outputStream,
                        null);
                String mimeType = info.getMimeType();
                Log.d(TAG, "Success");
                logBuilder.append("\nSuccess");
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                Log.d(TAG, "Failed");
                logBuilder.append("\nFailed, file not found\n");

                if (e.getMessage() != null) {
                    logBuilder.append(e.getMessage());
                }
            }

        } catch (DropboxException e) {
            // getFile's DropboxException passes through the inner catch, which takes only
            // IOException, to here; appFile is then set, so the partial file is deleted. If
            // metadata fails, appFile is still null and nothing is deleted.
            e.printStackTrace();
            error = true;
            Log.d(TAG, "Failed");
            logBuilder.append("\nFailed\n");

            //If download failed make sure to delete the file
            if (appFile != null && appFile.exists()) {
                appFile.delete();
            }

            String errorText = "Unable to download file";
            if (e.getMessage() != null) {
                errorText = errorText + "\n" + e.getMessage();
                logBuilder.append(e.getMessage());
            }

            if (e.getMessage() != null) {
                // A 404 means the file is missing on Dropbox; it is only logged and the run
                // continues, while any other error stops the service.
                if (!e.getMessage().contains("404")) {
                    dropBoxUpdateError(errorText);
                }
            }
        }
    }

    /**
     * Works like downloadApk but fetches appdata.tar.
     */
    private void downloadData(String dbBasePath, String localBasePath) {
        File dataFile = null;
        logBuilder.append("\n\nDownloading data");
        Log.d(TAG, "Downloading data");
        try {
            //Get file and file details
            DropboxAPI.Entry appDirent = api.metadata(dbBasePath + "/", 1000, null, true, null);

            if (!appDirent.isDir || appDirent.contents == null) {
                // It's not a directory, or there's nothing in it
                return;
            }

            //At this point we know there are files present in backup dir
            //Create local filepath
            dataFile = new File(localBasePath + "/appdata.tar");
            try (FileOutputStream outputStream = new FileOutputStream(dataFile)) {
                DropboxAPI.DropboxFileInfo info = api.getFile(appDirent.path + "/appdata.tar", null, outputStream,
                        null);
                String mimeType = info.getMimeType();
                logBuilder.append("\nSuccess");

                Log.d(TAG, "Success");
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                Log.d(TAG, "Failed");
                logBuilder.append("\nFailed, file not found\n");

                if (e.getMessage() != null) {
                    logBuilder.append(e.getMessage());
                }
            }
        } catch (DropboxException e) {
            e.printStackTrace();
            error = true;
            Log.d(TAG, "Failed");
            logBuilder.append("\nFailed\n");

            //If download failed make sure to delete the file
            if (dataFile != null && dataFile.exists()) {
                dataFile.delete();
            }

            String errorText = "Unable to download file";
            if (e.getMessage() != null) {
                errorText = errorText + "\n" + e.getMessage();
                logBuilder.append(e.getMessage());
            }

            if (e.getMessage() != null) {
                if (!e.getMessage().contains("404")) {
                    dropBoxUpdateError(errorText);
                }
            }
        }
    }

    /**
     * Same flow as the other downloads, but failures are logged as "Invalid backup" and the file
     * name depends on main.
     */
    private void downloadProp(String dbBasePath, String localBasePath, boolean main) {
        File propFile = null;
        String fileName = "/backProp.json";
        if (main) {
            fileName = "/mainBackProp.json";
        }
        Log.d(TAG, "Start prop download");
        try {
            //Get file and file details
            DropboxAPI.Entry appDirent = api.metadata(dbBasePath + "/", 1000, null, true, null);

            if (!appDirent.isDir || appDirent.contents == null) {
                // It's not a directory, or there's nothing in it
                return;
            }

            //At this point we know there are files present in backup dir
            //Create local filepath
            propFile = new File(localBasePath + fileName);
            try (FileOutputStream outputStream = new FileOutputStream(propFile)) {
                DropboxAPI.DropboxFileInfo info = api.getFile(appDirent.path + fileName, null, outputStream,
                        null);
                String mimeType = info.getMimeType();
                Log.d(TAG, "Success");
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                logBuilder.append("\nInvalid backup\n");
                Log.d(TAG, "Failed");
            }
        } catch (DropboxException e) {
            e.printStackTrace();
            error = true;
            Log.d(TAG, "Failed");
            logBuilder.append("\nInvalid backup\n");

            //If download failed make sure to delete the file
            if (propFile != null && propFile.exists()) {
                propFile.delete();
            }

            String errorText = "Unable to download file";
            if (e.getMessage() != null) {
                errorText = errorText + "\n" + e.getMessage();
                logBuilder.append(e.getMessage());
            }

            if (e.getMessage() != null) {
                if (!e.getMessage().contains("404")) {
                    dropBoxUpdateError(errorText);
                }
            }
        }
    }

    /**
     * mBuilder and mNotifyManager may both be null when only single downloads or deletes have run.
     */
    @Override
    public void onDestroy() {
        if (mBuilder != null) {
            mBuilder.setOngoing(false);
        }
        // Only startDownload sets the manager; a single download or delete may run without it.
        if (isCancelled() && mNotifyManager != null) {
            mNotifyManager.cancelAll();
        }
        super.onDestroy();
        Log.d(TAG, "Destroyed");
    }


    /**
     * Setting cancelled makes the list loop skip every remaining app and take the cancel branch
     * after it; stopSelf ends the service once the current intent returns.
     */
    private void dropBoxUpdateError(String error) {
        //Communicate back to activity
        Intent not = new Intent("dropBoxUpdate");
        not.putExtra("no", failed);
        not.putExtra("errorText", error);
        App.getContext().sendBroadcast(not);
        cancel();
        stopSelf();
    }

    /**
     * "start" is the inverse of complete, so false announces a starting action. Sent through the
     * static context that each starter sets.
     */
    private void singleDownloadComplete(boolean complete) {
        Intent intent = new Intent("singleDownloadComplete");
        intent.putExtra("start", !complete);
        intent.putExtra("error", error);
        intent.putExtra("errorText", logBuilder.toString());
        intent.putExtra("mode", mode);
        context.sendBroadcast(intent);
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static void cancel() {
        DropBoxDownloadService.cancelled = true;
    }
}
