package com.k2.backup.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.k2.backup.BackupSystemApps;
import com.k2.backup.BackupUserApps;
import com.k2.backup.DialogFragment.PurchaseDialog;
import com.k2.backup.DropBoxActivity;
import com.k2.backup.Enum.CallerType;
import com.k2.backup.MainActivity;
import com.k2.backup.R;
import com.k2.backup.RestoreActivity;
import com.k2.backup.SettingsActivity;
import com.k2.backup.fragments.Restore;
import com.k2.backup.intentService.DropBoxDownloadService;

/**
 * Static dialogs shown on the given context, which must be an Activity.
 */
public class Dialogs {

    /**
     * Message with an OK button; a null message shows as empty. The message area scrolls, so long
     * logs fit.
     */
    public static void simpleDialog(Context context, String message, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message == null ? "" : message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows title and message with OK and Cancel; OK runs action.
     */
    private static void confirm(Context context, String title, String message, final Runnable action) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Runs on the main thread when OK is tapped. Cancel only dismisses the
                        // dialog.
                        action.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void noSu(Context context) {
        simpleDialog(context, context.getString(R.string.dialog_no_su), context.getString(R.string.dialog_no_su_title));
    }

    public static void suDenied(Context context) {
        simpleDialog(context, context.getString(R.string.dialog_su_denied), context.getString(R.string.dialog_no_su_title));
    }

    public static void noBusyboxDialog(Context context) {
        simpleDialog(context, context.getString(R.string.warning_busybox_toybox), context.getString(R.string.dialog_no_busybox_title));
    }

    public static void systemRestoreComplete(Context context) {
        simpleDialog(context, context.getString(R.string.dialog_system_restore), context.getString(R.string.restore_complete));
    }

    public static void extraActionComplete(Context context, String message, String title) {
        simpleDialog(context, message, title);
    }

    /**
     * Asks before cancelling the running operation ("backup" or "restore"); on OK the screen named
     * by callerType cancels it. A backup is cancelled on whichever backup screen context is.
     */
    public static void cancelOperationDialog(final Context context, final CallerType callerType, String operation) {
        confirm(context, context.getString(R.string.dialog_cancel_title),
                context.getString(R.string.dialog_cancel_message, operation), new Runnable() {
                    public void run() {
                        // Both backup types share one branch, and the class of context picks which
                        // screen cancels. Any context other than these screens fails its cast with
                        // ClassCastException. A null callerType throws NullPointerException here.
                        switch (callerType) {
                            case USER_BACKUP:
                            case SYSTEM_BACKUP:
                                if (context instanceof BackupSystemApps) {
                                    ((BackupSystemApps) context).cancelBackup();
                                } else {
                                    ((BackupUserApps) context).cancelBackup();
                                }
                                break;
                            // context must be the RestoreActivity itself. A wrapping Context fails
                            // the cast.
                            case RESTORE_ACTIVITY:
                                ((RestoreActivity) context).cancelRestore();
                                break;
                            // context must be the DropBoxActivity itself for this cast to succeed.
                            case DROP_BOX_ACTIVITY:
                                ((DropBoxActivity) context).cancel();
                                break;
                        }
                    }
                });
    }

    /**
     * Shows the PurchaseDialog with caller ("system_apps", "extra_pack" or "system_apps_out").
     */
    public static void purchaseDialog(Context context, String caller) {
        PurchaseDialog purchaseDialog = PurchaseDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("caller", caller);
        // Arguments must be set before show, because setArguments is refused once the fragment is
        // active.
        purchaseDialog.setArguments(args);
        // Uses the framework fragment manager, so context must be an Activity. The "purchase" tag
        // is how the dialog can be found again.
        purchaseDialog.show(((Activity) context).getFragmentManager(), "purchase");
    }

    /**
     * Confirms deleting the backup folder at position of the Restore tab; context must be the
     * MainActivity. path is the local folder, or the folder name on Dropbox when cloud is set,
     * whose row the Restore tab removes when the delete service reports back.
     */
    public static void deleteRestoreDirDialog(final Context context, final int position, final String path, final boolean cloud) {
        confirm(context, context.getString(R.string.delete), context.getString(R.string.dialog_delete_backup), new Runnable() {
            public void run() {
                // Reached through MainActivity's tab adapter, so the Restore tab fragment must
                // exist when OK is tapped.
                Restore restore = ((MainActivity) context).backRes.tabAdapter.fragmenttab2;
                if (cloud) {
                    // The cloud delete finishes later in the service. The row position is kept on
                    // the fragment so that the reply can remove the right row.
                    restore.deletePosition = position;
                    // The folder name gets a leading "/" to form the Dropbox path.
                    // deleteRestoreAppDialog passes its path unchanged.
                    DropBoxDownloadService.deleteFile(context, "/" + path);
                } else {
                    restore.deleteDir(position, path);
                }
            }
        });
    }

    /**
     * Confirms deleting one app backup: a local one through the RestoreActivity in context, a cloud
     * one (path on Dropbox) through the delete service.
     */
    public static void deleteRestoreAppDialog(final Context context, final String path, final boolean cloud) {
        confirm(context, context.getString(R.string.delete), context.getString(R.string.dialog_delete_backup), new Runnable() {
            public void run() {
                if (cloud) {
                    // The path is passed exactly as given, with no "/" added.
                    DropBoxDownloadService.deleteFile(context, path);
                } else {
                    ((RestoreActivity) context).backupDeleted(path);
                }
            }
        });
    }

    /**
     * Text field holding the current backup location; OK stores the typed one.
     */
    public static void manualLocationEdit(Context context, String currentLocation) {
        final EditText input = new EditText(context);
        // Pre-filled, so tapping OK without editing stores the same location again.
        input.setText(currentLocation);
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.backup_location))
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Stores the text as typed, an empty string included. Cancel keeps the old
                        // location.
                        SettingsActivity.setBackupFolder(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
