/*
 * Shows the stored details of one backed-up app and offers install, restore of APK, data or both,
 * restore as system app, and delete. The app model comes from the host, either RestoreActivity or
 * the cloud restore fragment of DropBoxActivity. Local actions call SuUtils right away. Cloud
 * actions first ask DropBoxDownloadService for a single download with a mode and show a progress
 * dialog. A receiver registered on attach for "singleDownloadComplete" then resumes the same
 * action on the downloaded copy, chosen by that mode.
 */
package com.k2.backup.DialogFragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.k2.backup.App;
import com.k2.backup.DropBoxActivity;
import com.k2.backup.Enum.AsyncType;
import com.k2.backup.ObjectModels.RestoreAppModel;
import com.k2.backup.R;
import com.k2.backup.RestoreActivity;
import com.k2.backup.intentService.DropBoxDownloadService;
import com.k2.backup.util.Dialogs;
import com.k2.backup.util.FileUtils;
import com.k2.backup.util.SuUtils;
import com.k2.backup.util.Util;

import java.io.File;
import java.util.Locale;

public class RestoreAppDialog extends DialogFragment {

    Button restoreApp, restoreData, restoreAppData, delete, restoreAsSystem, install;
    ImageView icon;
    TextView packageName, versionName, size, currentlyInstalled, data, systemApp, backupDevice, time;
    /**
     * Replaced by the host's current model in onCreateView; the fresh instance only remains when
     * the host is neither RestoreActivity nor DropBoxActivity.
     */
    RestoreAppModel restoreAppModel = new RestoreAppModel();
    /**
     * Backup folder relative to the backup location, read from the "path" argument, which
     * newInstance does not set, so the caller has to add it.
     */
    String path = null;
    Context context;
    Activity activity;
    boolean cloud;
    DropBoxActivity dropBoxActivity = null;
    RestoreActivity restoreActivity;
    Util util = new Util();
    ProgressDialog progressDialog;

    /**
     * Stores only the cloud flag; "path" must be added to the same arguments Bundle by the caller.
     */
    public static RestoreAppDialog newInstance(boolean cloud) {
        RestoreAppDialog frag = new RestoreAppDialog();
        Bundle args = new Bundle();
        args.putBoolean("cloud", cloud);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_restore_options_app, container);
        context = getActivity();
        if (context instanceof RestoreActivity) {
            restoreActivity = (RestoreActivity) context;
        } else if (context instanceof DropBoxActivity) {
            dropBoxActivity = (DropBoxActivity) context;
        }
        // Shared by downloads and cloud deletes; it cannot be cancelled, so only the broadcast
        // receiver's dismiss closes it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        String dropbox = String.format(getString(R.string.downloading_from),
                "Dropbox");
        progressDialog.setCancelable(false);
        progressDialog.setMessage(dropbox);
        activity = (Activity) context;
        // The model object is shared with the host, not copied, so the receiver's later
        // setAPP_PATH call also changes the host's current model.
        if (restoreActivity != null) {
            restoreAppModel = restoreActivity.currentRestoreAppModel;
        } else if (dropBoxActivity != null) {
            restoreAppModel = dropBoxActivity.cloudRestoreFragment.currentRestoreAppModel;
        }
        getDialog().setTitle(restoreAppModel.getAPP_NAME());
        path = getArguments().getString("path");
        cloud = getArguments().getBoolean("cloud", false);
        icon = (ImageView) view.findViewById(R.id.app_icon);
        icon.setImageDrawable(restoreAppModel.getIcon());
        packageName = (TextView) view.findViewById(R.id.app_package_name);
        versionName = (TextView) view.findViewById(R.id.app_version);
        size = (TextView) view.findViewById(R.id.app_size);
        currentlyInstalled = (TextView) view.findViewById(R.id.app_current_installed);
        data = (TextView) view.findViewById(R.id.app_data);
        systemApp = (TextView) view.findViewById(R.id.app_system);
        backupDevice = (TextView) view.findViewById(R.id.app_device);
        time = (TextView) view.findViewById(R.id.app_date_time);
        packageName.setText(restoreAppModel.getAPP_PACKAGE());
        versionName.setText(restoreAppModel.getAPP_VERSION());
        size.setText(util.readableFileSize(restoreAppModel.getSize()));
        currentlyInstalled.setText(context.getString(R.string.currently_installed) + ": "
                + String.valueOf(restoreAppModel.isInstalled()));
        data.setText(context.getString(R.string.has_data) + ": " + String.valueOf(restoreAppModel.isData()));
        systemApp.setText(context.getString(R.string.is_system) + ": " + String.valueOf(restoreAppModel.isSystem()));
        backupDevice.setText(context.getString(R.string.backup_device) + ": " + restoreAppModel.getDEVICE());
        time.setText(context.getString(R.string.backup_time) + ": " + restoreAppModel.getDATE_TIME());
        install = (Button) view.findViewById(R.id.install);
        restoreApp = (Button) view.findViewById(R.id.restore_apk);
        restoreData = (Button) view.findViewById(R.id.restore_data);
        restoreAppData = (Button) view.findViewById(R.id.restore_apk_data);
        delete = (Button) view.findViewById(R.id.app_delete);
        restoreAsSystem = (Button) view.findViewById(R.id.restore_as_system);
        restoreApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In cloud mode the restore is deferred: the download service is given MODE_APP,
                // and the receiver performs SuUtils.restoreApp when the download reports success.
                if (cloud) {
                    showProgress();
                    DropBoxDownloadService.singleDownload(context, path, DropBoxDownloadService.MODE_APP, restoreAppModel);
                } else {
                    SuUtils.restoreApp(context, restoreAppModel);
                }
            }
        });
        restoreData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cloud) {
                    DropBoxDownloadService.singleDownload(context, path, DropBoxDownloadService.MODE_DATA, restoreAppModel);
                    showProgress();
                } else {
                    SuUtils.restoreData(context, restoreAppModel, activity.getPackageManager());
                }


            }
        });
        restoreAppData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (cloud) {
                    DropBoxDownloadService.singleDownload(context, path, DropBoxDownloadService.MODE_APP_DATA, restoreAppModel);
                    showProgress();
                } else {
                    new SuUtils.restoreAppData().startTask(context, AsyncType.RESTORE_APP_DATA, restoreAppModel).execute();
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cloud) {
                    // A local backup lives at path plus the package name, e.g. "apps" + "/" +
                    // "com.example.app". The dialog closes at once because the delete dialog takes
                    // over.
                    String backPath = path + File.separator + restoreAppModel.getAPP_PACKAGE();
                    Dialogs.deleteRestoreAppDialog(context, backPath, false);
                    getDialog().dismiss();
                } else {
                    // The cloud delete leaves this dialog open; the receiver dismisses it when a
                    // MODE_DELETE_FILE broadcast reports success.
                    Dialogs.deleteRestoreAppDialog(context, restoreAppModel.getCLOUD_PATH(), true);
                }
            }
        });
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cloud) {
                    SuUtils.installApk(context, restoreAppModel);
                } else {
                    showProgress();
                    DropBoxDownloadService.singleDownload(context, path, DropBoxDownloadService.MODE_INSTALL, restoreAppModel);
                }

            }
        });
        restoreAsSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restoring as a system app needs the "system_apps" purchase; the
                // "system_apps_out" caller makes the purchase dialog launch MainActivity rather
                // than call into the current host.
                if (App.getStat("system_apps")) {
                    if (cloud) {
                        DropBoxDownloadService.singleDownload(context, path, DropBoxDownloadService.MODE_INSTALL_SYSTEM, restoreAppModel);
                        showProgress();
                    } else {
                        SuUtils.installAsSystem(context, restoreAppModel);
                    }
                } else {
                    Dialogs.purchaseDialog(context, "system_apps_out");
                }

            }
        });
        // The three checks combine. For example, a backup with data but no APK, for an installed
        // app, leaves only Restore Data and Delete enabled. Delete is never disabled.
        if (!restoreAppModel.isData()) {
            restoreAppData.setEnabled(false);
            restoreData.setEnabled(false);
        }
        if (!restoreAppModel.isApk()) {
            install.setEnabled(false);
            restoreApp.setEnabled(false);
            restoreAppData.setEnabled(false);
            restoreAsSystem.setEnabled(false);
        }
        // Data alone is only restored into an app already on the device, so Restore Data stays
        // disabled when the app is not installed even if data exists.
        if (!restoreAppModel.isInstalled()) {
            restoreData.setEnabled(false);
        }
        return view;
    }


    /**
     * Handles "singleDownloadComplete" broadcasts. A "start" flag only opens the deleting progress
     * message; any other broadcast closes the progress dialog and then reports an error or
     * finishes the pending action.
     */
    BroadcastReceiver cloudOperations = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean start = intent.getBooleanExtra("start", false);
            if (start) {
                showDeleteProgress();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Defaults to true, so a broadcast without an "error" extra is shown as a failure
                // rather than followed by a restore.
                boolean error = intent.getBooleanExtra("error", true);
                if (error) {
                    String errorText = intent.getStringExtra("errorText");
                    if (errorText != null) {
                        Dialogs.simpleDialog(context, errorText.trim(), getString(R.string.error).toUpperCase(Locale.getDefault()));
                    } else {
                        Dialogs.simpleDialog(context, getString(R.string.something_went_wrong), getString(R.string.error).toUpperCase(Locale.getDefault()));
                    }
                } else {
                    int mode = intent.getIntExtra("mode", 0);
                    // Mode 0, the default when the extra is missing, means no follow-up action;
                    // positive values are DropBoxDownloadService mode constants.
                    if (mode > 0) {
                        // temp refers to the same object as restoreAppModel, so the MODE_APP_DATA
                        // branch that passes restoreAppModel still sees the new path.
                        RestoreAppModel temp = restoreAppModel;
                        // RestoreAppDialog.this.path is needed because the local variable shadows
                        // the field; the result points at the downloaded copy under the local
                        // backup location.
                        String path = FileUtils.getBackupLocation() + RestoreAppDialog.this.path + File.separator + temp.getAPP_PACKAGE();
                        path = FileUtils.cleanFilePath(path);
                        temp.setAPP_PATH(path);

                        switch (mode) {
                            case DropBoxDownloadService.MODE_APP:
                                SuUtils.restoreApp(context, temp);
                                break;
                            case DropBoxDownloadService.MODE_APP_DATA:
                                new SuUtils.restoreAppData().startTask(context, AsyncType.RESTORE_APP_DATA, restoreAppModel).execute();
                                break;
                            case DropBoxDownloadService.MODE_DATA:
                                SuUtils.restoreData(context, temp, activity.getPackageManager());
                                break;
                            case DropBoxDownloadService.MODE_INSTALL:
                                SuUtils.installApk(activity, temp);
                                break;
                            case DropBoxDownloadService.MODE_INSTALL_SYSTEM:
                                SuUtils.installAsSystem(context, temp);
                                break;
                            // Only the cloud delete reaches this branch, and it goes through
                            // dropBoxActivity, so the dialog must be hosted there; the fragment is
                            // told to drop the deleted entry.
                            case DropBoxDownloadService.MODE_DELETE_FILE:
                                getDialog().dismiss();
                                dropBoxActivity.cloudRestoreFragment.backupDeleted(restoreAppModel);
                                break;

                        }
                    }
                }

            }


        }
    };

    @Override
    public void onAttach(Activity activity) {
        // The receiver is registered here and removed in onDetach, so broadcasts are handled only
        // while the dialog is attached to its activity.
        getActivity().registerReceiver(cloudOperations, new IntentFilter("singleDownloadComplete"));
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        getActivity().unregisterReceiver(cloudOperations);
        super.onDetach();
    }

    private void showProgress() {
        if (progressDialog != null) {
            // A delete may have left its message; a download shows its own again.
            progressDialog.setMessage(String.format(getString(R.string.downloading_from), "Dropbox"));
            progressDialog.show();
        }
    }

    private void showDeleteProgress() {
        if (progressDialog != null) {
            progressDialog.setMessage(getString(R.string.deleting));
            progressDialog.show();
        }
    }

}
