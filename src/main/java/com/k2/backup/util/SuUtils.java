/*
 * Starts root-shell restore and install work from the UI. restoreData, restoreApp and
 * installAsSystem build their command lists through CommandFactory and hand them to SuSynctask,
 * while installApk opens the system package installer on the backup's app.apk instead. Each task
 * is set up with startTask before execute, shows a non-cancelable progress dialog in onPreExecute,
 * runs its commands through Shell.SU on the background thread, and then dismisses the dialog and
 * broadcasts in onPostExecute. restoreAppData reinstalls the app and restores its data. If the
 * shell output contains error text, it falls back to unpacking the archive with TarHelper and
 * copying the result.
 */
package com.k2.backup.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.k2.backup.App;
import com.k2.backup.Enum.AsyncType;
import com.k2.backup.ObjectModels.RestoreAppModel;
import com.k2.backup.R;
import com.k2.backup.jtar.TarHelper;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Root-shell helpers for restoring apps and their data. Each task runs its commands on a
 * background thread and then broadcasts an "AsyncUtil" intent carrying "success" (whether su was
 * available and, for restoreAppData, its fallback unpacking worked) and "type" (the AsyncType).
 */
public class SuUtils {

    /**
     * Data is restored only into a package that is already installed. Otherwise a custom toast
     * tells the user, and no task starts, so no AsyncUtil broadcast follows.
     */
    public static void restoreData(Context mContext, RestoreAppModel restoreAppModel, PackageManager pm) {
        if (PMUtils.isAppInstalled(restoreAppModel.getAPP_PACKAGE(), pm)) {
            List<String> commands = CommandFactory.getDataRestoreCommand(restoreAppModel);
            new SuSynctask().startTask(mContext, commands, AsyncType.RESTORE_DATA).execute();
        } else {
            Util.toastCust(mContext.getString(R.string.app_not_installed), mContext);
        }
    }

    /**
     * The reinstall commands are built from the backup folder path alone, so the model's package
     * name is not passed to CommandFactory here.
     */
    public static void restoreApp(Context mContext, RestoreAppModel restoreAppModel) {
        String[] restoreAppCommand = CommandFactory.getAppRestoreCommand(restoreAppModel.getAPP_PATH());
        new SuSynctask().startTask(mContext, restoreAppCommand, AsyncType.RESTORE_APP).execute();
    }

    /**
     * Needs no root and sends no AsyncUtil broadcast. The file is APP_PATH plus the separator plus
     * app.apk, opened by whatever activity handles the package-archive MIME type.
     */
    public static void installApk(Context context, RestoreAppModel restoreAppModel) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(
                Uri.fromFile(new File(restoreAppModel.getAPP_PATH() + File.separator + "app.apk")),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * The rw/ro remount of /system around these commands is not built here. SuSynctask adds it
     * when it sees the INSTALL_AS_SYSTEM type.
     */
    public static void installAsSystem(final Context context, final RestoreAppModel restoreAppModel) {

        new SuSynctask().startTask(context, CommandFactory.getSystemRestoreCommand(restoreAppModel), AsyncType.INSTALL_AS_SYSTEM).execute();

    }

    /**
     * Reinstalls the app and restores its data in one background pass. startTask must be called
     * before execute, because onPreExecute builds the dialog from the stored context.
     */
    public static class restoreAppData extends AsyncTask<Void, Void, Void> {

        AsyncType asyncType;
        RestoreAppModel restoreAppModel;
        boolean isRoot;
        private Context context = null;
        String Command = "";
        /**
         * Together with unpackFailed, this decides the success flag of the broadcast.
         */
        private boolean suAvailable = false;
        private boolean unpackFailed = false;
        private List<String> suResult = null;
        private ProgressDialog dialog = null;
        String message = null;

        public restoreAppData startTask(Context c, AsyncType asyncType, RestoreAppModel restoreAppModel) {
            this.context = c;
            this.asyncType = asyncType;
            this.restoreAppModel = restoreAppModel;
            return this;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Please wait ...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The su check starts a shell and may block, so it runs on the worker thread rather
            // than in onPreExecute.
            suAvailable = Shell.SU.available();
            if (suAvailable) {
                List<String> restoreDataCommand = CommandFactory.getDataRestoreCommand(restoreAppModel);
                String[] restoreAppCommand = CommandFactory.getAppRestoreCommand(restoreAppModel.getAPP_PATH());
                // The reinstall runs before, and separately from, the data commands. Its output is
                // not inspected, so a failed install can only surface through the data step.
                Shell.SU.run(restoreAppCommand);
                List<String> suResult = Shell.SU.run(restoreDataCommand);
                // Fall back to extracting the archive and copying the data when the tar restore fails
                if (suResult != null && Util.hasErrors(suResult.toString())) {
                    try {
                        // If unTar throws IOException, the copy and cleanup below are skipped and
                        // unpackFailed is set. The task then reports failure even though su was
                        // available.
                        TarHelper.unTar(restoreAppModel.getAPP_PATH());
                        List<String> alternateRestoreDataCommand = CommandFactory.getAlternateRestoreDataCommand(restoreAppModel);
                        Shell.SU.run(alternateRestoreDataCommand);
                        // Deletes the folder that unTar produced at APP_PATH/<package>, after the
                        // copy commands have run.
                        FileUtils.deleteTarget(restoreAppModel.getAPP_PATH() + File.separator + restoreAppModel.getAPP_PACKAGE());
                    } catch (IOException e) {
                        e.printStackTrace();
                        unpackFailed = true;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed first, so it closes on every path, including when su is
            // missing.
            dialog.dismiss();
            Intent resultIntent = new Intent("AsyncUtil");
            // A data step whose shell output had errors still counts as success, as long as the
            // fallback unpack did not throw.
            resultIntent.putExtra("success", suAvailable && !unpackFailed);
            resultIntent.putExtra("type", asyncType);
            App.getContext().sendBroadcast(resultIntent);
            if (!suAvailable) {
                Dialogs.noSu(context);
            }
        }
    }

    /**
     * General root task that runs a prepared command array in one su session. Its broadcast
     * reports whether su was available, not whether the commands succeeded.
     */
    public static class SuSynctask extends AsyncTask<Void, Void, Void> {

        AsyncType asyncType;
        boolean isRoot;
        private Context context = null;
        String Command = "";
        private boolean suAvailable = false;
        private List<String> suResult = null;
        private ProgressDialog dialog = null;
        String[] Commands = null;
        String message = null;

        public SuSynctask startTask(Context c, String[] Commands, AsyncType asyncType) {
            this.context = c;
            this.Commands = Commands;
            this.asyncType = asyncType;
            return this;
        }

        /**
         * toArray copies the list into a new array, so later changes to the caller's list do not
         * reach the task.
         */
        public SuSynctask startTask(Context c, List<String> Commands, AsyncType asyncType) {
            this.context = c;
            this.Commands = Commands.toArray(new String[Commands.size()]);
            this.asyncType = asyncType;
            return this;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Please wait ...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            suAvailable = Shell.SU.available();
            if (suAvailable) {
                if (asyncType == AsyncType.INSTALL_AS_SYSTEM) {
                    // Remount /system read-write around the install commands
                    String[] getMountPoints = {"cat proc/mounts"};
                    // Reads the mount table to find the device mounted on /system. A null result
                    // is treated as empty, so no remount is added and the commands run unchanged.
                    List<String> mountPoints = Shell.SU.run(getMountPoints);
                    String toolBox = "toybox";
                    // busybox is used for the mount commands when it is installed; otherwise they
                    // go through toybox.
                    if (CMDProcessor.isBusyBoxInstalled()) {
                        toolBox = "busybox";
                    }
                    for (String mp : mountPoints != null ? mountPoints : new ArrayList<String>()) {
                        // The spaces on both sides match only the entry whose mount point is
                        // exactly /system. For example, a /system/vendor line does not match.
                        if (mp.contains(" /system ")) {
                            // The device is the first space-separated field. For example,
                            // "/dev/block/dm-0 /system ext4 ro 0 0" gives "/dev/block/dm-0".
                            String systemMountPoint = mp.substring(0, mp.indexOf(" "));
                            List<String> commands = new ArrayList<String>(Arrays.asList(Commands));
                            // The rw remount is put first so the install commands can write to
                            // /system, and the ro remount at the end makes it read-only again.
                            commands.add(0, toolBox + " mount -o rw,remount " + systemMountPoint + " /system");
                            commands.add(toolBox + " mount -o ro,remount " + systemMountPoint + " /system");
                            Commands = commands.toArray(new String[commands.size()]);
                            // Only the first /system entry is used, so the commands are wrapped
                            // exactly once.
                            break;
                        }
                    }
                }
                // All commands, including any added remounts, run in a single su call. The output
                // is only logged.
                suResult = Shell.SU.run(Commands);
                if (asyncType == AsyncType.RESTORE_DATA && suResult != null && Util.hasErrors(suResult.toString())) {

                }

                if (suResult != null)
                    Log.d("SuSyncTask", suResult.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            Intent resultIntent = new Intent("AsyncUtil");
            // True whenever su was available, even if individual commands failed.
            resultIntent.putExtra("success", suAvailable);
            resultIntent.putExtra("type", asyncType);
            App.getContext().sendBroadcast(resultIntent);
            if (!suAvailable) {
                Dialogs.noSu(context);
            }
            // Without su nothing ran, so only noSu is shown then.
            if (suAvailable && asyncType == AsyncType.INSTALL_AS_SYSTEM) {
                Dialogs.systemRestoreComplete(context);
            }
        }
    }
}
