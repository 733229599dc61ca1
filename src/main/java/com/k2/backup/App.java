/*
 * Application subclass, created once per process, that sets up static state other code reads: the
 * application context, a BackStat database helper and a shared Toast. It installs a default
 * uncaught-exception handler that starts an activity by the action "com.k2.ErrorReporter" with the
 * exception text and then ends the process. getStat and addStatToDb pass a message and the
 * device's unique id through SimpleCrypto.runEncryption and look up or store the result in
 * BackStat. The backupModels list hands selected apps between screens; DropBoxActivity reads it
 * through getBackupModels.
 */
package com.k2.backup;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.widget.Toast;

import com.k2.backup.Database.BackStat;
import com.k2.backup.ObjectModels.BackupModel;
import com.k2.backup.util.SimpleCrypto;
import com.k2.backup.util.Util;

import java.util.ArrayList;

public class App extends Application {



    public static boolean isRoot;
    private static Context mContext;
    private ArrayList<BackupModel> backupModels;
    public static BackStat backStat;
    public static Toast toast;

    AssetManager assetManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        isRoot = false;
        backupModels = new ArrayList<>();
        assetManager = getAssets();
        backStat = new BackStat(mContext);
        toast = new Toast(mContext);
        // Installed last, after the static fields are filled, so the handler and the static
        // helpers it may meet are ready.
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the Application
     * context, not from an activity; System.exit(1) then ends the process.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();
        Intent intent = new Intent();
        intent.setAction("com.k2.ErrorReporter");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("log", e.toString());
        startActivity(intent);
        System.exit(1);
    }

    /**
     * True only when the transformed message is already among the stored stats; like addStatToDb
     * it needs onCreate to have run, as it uses mContext and backStat.
     */
    public static boolean getStat(String message) {
        String hashedText = SimpleCrypto.runEncryption(message, Util.getUniqueId(getContext()));
        ArrayList<String> allStats = backStat.getAllStats();
        return  allStats.contains(hashedText);
    }

    /**
     * The lookup before adding keeps each transformed message stored at most once through this
     * method.
     */
    public static void addStatToDb(String message){
        String hashedText = SimpleCrypto.runEncryption(message, Util.getUniqueId(getContext()));
        ArrayList<String> allStats = backStat.getAllStats();
        if (!allStats.contains(hashedText)) {
            backStat.addStat(hashedText);
        }
    }


    /**
     * Returns the list object itself, so a caller that clears it, as DropBoxActivity.cancel does,
     * clears the app's list too.
     */
    public ArrayList<BackupModel> getBackupModels() {
        return backupModels;
    }

    public void setBackupModels(ArrayList<BackupModel> backupModels) {
        this.backupModels = backupModels;
    }
}
