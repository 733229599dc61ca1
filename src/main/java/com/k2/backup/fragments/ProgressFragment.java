/*
 * Shows the progress of a backup or restore run and switches to a finished state when it ends. It
 * registers a broadcast receiver for "BACKUP_SERVICE" intents while attached. Each intent carries
 * the current app name and index, which update the label, counter and bar, until one named
 * "complete" hides the bars, checks the passed log for error phrases and clears the host
 * activity's active flag. The host activity is detected in onCreateView and kept as callerType
 * plus a typed reference. The cancel button, log viewer and receiver all branch on that value, so
 * they rely on onCreateView having set it and the views.
 */
package com.k2.backup.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.k2.backup.BackupUserApps;
import com.k2.backup.DropBoxActivity;
import com.k2.backup.Enum.CallerType;
import com.k2.backup.R;
import com.k2.backup.RestoreActivity;
import com.k2.backup.util.Dialogs;
import com.k2.backup.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ProgressFragment extends Fragment {
    private boolean isSystemApp = false;
    public TextView appName;
    public TextView appNumber;
    public ProgressBar progress;
    public ProgressBar progressIndeterminate;
    public Button cancel;
    public ImageView showLog;
    private LinearLayout background;
    private Context context;
    /**
     * Either "backup" or "restore"; only read for the Dropbox host, where it picks which log path
     * and which app list are used.
     */
    String type = null;
    /**
     * Initial maximum for the bar and counter; the receiver later replaces it with the size of the
     * host's current list.
     */
    int size = 0;
    /**
     * Only the reference matching callerType is assigned in onCreateView; the other two stay null.
     */
    BackupUserApps backupUserApps;
    RestoreActivity restoreActivity;
    DropBoxActivity dropBoxActivity;
    /**
     * Left null when the host activity is none of the three checked types.
     */
    CallerType callerType;

    public ProgressFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_progress, container, false);
        // getArguments() must be non-null here; a missing key yields false, null or 0
        // respectively.
        isSystemApp = getArguments().getBoolean("systemApp");
        type = getArguments().getString("type");
        size = getArguments().getInt("size");

        context = getActivity();

        // Only one branch can match, so exactly one typed host reference is set together with the
        // matching callerType.
        if (context instanceof BackupUserApps) {
            backupUserApps = (BackupUserApps) context;
            callerType = CallerType.USER_BACKUP;
        } else if (context instanceof RestoreActivity) {
            restoreActivity = (RestoreActivity) context;
            callerType = CallerType.RESTORE_ACTIVITY;
        } else if (context instanceof DropBoxActivity) {
            dropBoxActivity = (DropBoxActivity) context;
            callerType = CallerType.DROP_BOX_ACTIVITY;
        }

        cancel = (Button) rootView.findViewById(R.id.cancel_backup);
        background = (LinearLayout) rootView.findViewById(R.id.all_back);
        appName = (TextView) rootView.findViewById(R.id.app_name);
        appNumber = (TextView) rootView.findViewById(R.id.app_no);
        progress = (ProgressBar) rootView.findViewById(R.id.app_progress);
        progressIndeterminate = (ProgressBar) rootView.findViewById(R.id.progressBar);
        showLog = (ImageView) rootView.findViewById(R.id.show_log);

        progress.setMax(size);
        appNumber.setText("0/" + size);

        // A long press only shows a hint toast; a normal click opens the log.
        showLog.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Util.toastCust(context.getString(R.string.show_log), context);
                return true;
            }
        });
        showLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the Dropbox host, log stays null when type is neither "backup" nor
                // "restore", and that value is what the dialog receives.
                String log = null;
                switch (callerType) {
                    case USER_BACKUP:
                        log = readFromFile(backupUserApps.BACKUP_DIR + File.separator + "backupLog.txt");
                        break;
                    case SYSTEM_BACKUP:
                        log = readFromFile(backupUserApps.BACKUP_DIR + File.separator + "backupLog.txt");
                        break;
                    case RESTORE_ACTIVITY:
                        log = readFromFile(restoreActivity.RESTORE_DIR + File.separator + "restoreLog.txt");
                        break;
                    case DROP_BOX_ACTIVITY:
                        if (type.equals("backup")) {
                            log = readFromFile(dropBoxActivity.backupLocation + File.separator + "backupLog.txt");
                        } else if (type.equals("restore")) {
                            log = readFromFile(dropBoxActivity.restorePath + File.separator + "restoreLog.txt");
                        }
                        break;
                }
                Dialogs.simpleDialog(context, log, "Log");
            }
        });

        // Setting a listener makes the layout clickable, so taps on it are consumed instead of
        // reaching views behind it.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing to throw away click event
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When no operation is running, the cancel goes straight through (or the Dropbox
                // activity is closed). While one is active, a confirmation dialog is shown and
                // given callerType plus the operation word.
                switch (callerType) {
                    case USER_BACKUP:
                        if (!backupUserApps.backupActive) {
                            backupUserApps.cancelBackup();
                        } else {
                            Dialogs.cancelOperationDialog(context, callerType, "backup");
                        }
                        break;
                    case SYSTEM_BACKUP:
                        backupUserApps.cancelBackup();
                        break;
                    case RESTORE_ACTIVITY:
                        // Re-casts the same host object that onCreateView already stored.
                        restoreActivity = (RestoreActivity) context;
                        if (!restoreActivity.restoreActive) {
                            restoreActivity.cancelRestore();
                        } else {
                            Dialogs.cancelOperationDialog(context, callerType, "restore");
                        }
                        break;
                    case DROP_BOX_ACTIVITY:
                        if (dropBoxActivity.backupActive) {
                            Dialogs.cancelOperationDialog(context, callerType, "backup");
                        } else if (dropBoxActivity.restoreActive) {
                            Dialogs.cancelOperationDialog(context, callerType, "restore");
                        } else {
                            dropBoxActivity.finish();
                        }
                        break;
                }
            }
        });

        return rootView;
    }

    BroadcastReceiver progressUpdate = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("app_name");
            // An app_name of exactly "complete" marks the end of the run; any other value is taken
            // as the name of the app now being processed.
            if (name.equals("complete")) {


                // If the intent has no "log" extra, checkForErrors throws here; the catch prints
                // it so the flag resets in the switch below still run.
                try {
                    progressIndeterminate.setVisibility(View.INVISIBLE);
                    appNumber.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);

                    cancel.setText(context.getString(R.string.done));
                    cancel.setBackgroundResource(R.drawable.button_done);

                    if (callerType == CallerType.RESTORE_ACTIVITY)
                        appName.setText(context.getString(R.string.restore_complete));
                    else
                        appName.setText(context.getString(R.string.backup_complete));

                    showLog.setVisibility(View.VISIBLE);
                    checkForErrors(intent.getStringExtra("log"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Vibration only fires while the host still flags the operation active, so a
                // repeated "complete" broadcast does not vibrate again; the flag is then cleared.
                switch (callerType) {
                    case USER_BACKUP:
                        if (backupUserApps.backupActive) {
                            if (backupUserApps.vibrate_enabled) {
                                backupUserApps.myVib.vibrate(500); // vibrate on
                            }
                        }
                        backupUserApps.backupActive = false;
                        break;
                    case SYSTEM_BACKUP:
                        if (backupUserApps.backupActive) {
                            if (backupUserApps.vibrate_enabled) {
                                backupUserApps.myVib.vibrate(500); // vibrate on
                            }
                        }
                        backupUserApps.backupActive = false;
                        break;
                    case RESTORE_ACTIVITY:
                        if (restoreActivity.restoreActive) {
                            if (restoreActivity.vibrate_enabled) {
                                restoreActivity.myVib.vibrate(500); // vibrate on
                            }
                        }
                        restoreActivity.restoreActive = false;
                        break;
                    // A finished local Dropbox backup is handed to localBackupComplete(false);
                    // otherwise the run is treated as a restore and the label is overwritten. Only
                    // restoreActive is cleared in this branch.
                    case DROP_BOX_ACTIVITY:
                        if (dropBoxActivity.backupActive) {
                            dropBoxActivity.localBackupComplete(false);
                        } else {
                            appName.setText(context.getString(R.string.restore_complete));
                        }
                        dropBoxActivity.restoreActive = false;
                        break;
                }
            } else {
                appName.setText(name);
                // Defaults to 0 when the extra is missing, which leaves the bar empty.
                int no = intent.getIntExtra("no", 0);
                int totalSize = 0;
                // The maximum is re-read from the host's list on every update. For example, no = 3
                // with 10 checked apps shows "3/10" and fills the bar to 3 of 10.
                switch (callerType) {
                    case USER_BACKUP:
                        appNumber.setText(no + "/" + backupUserApps.checkedApps.size());
                        progress.setMax(backupUserApps.checkedApps.size());
                        break;
                    case SYSTEM_BACKUP:
                        appNumber.setText(no + "/" + backupUserApps.checkedApps.size());
                        progress.setMax(backupUserApps.checkedApps.size());
                        break;
                    case RESTORE_ACTIVITY:
                        appNumber.setText(no + "/" + restoreActivity.checkedApps.size());
                        progress.setMax(restoreActivity.checkedApps.size());
                        break;
                    case DROP_BOX_ACTIVITY:
                        // A type other than "backup" or "restore" leaves totalSize at 0, giving
                        // "n/0" and a zero maximum.
                        if (type.equals("backup")) {
                            totalSize = dropBoxActivity.SELECTED_DB_APPS.size();
                        } else if (type.equals("restore")) {
                            totalSize = dropBoxActivity.currentRestoreAppList.size();
                        }
                        appNumber.setText(no + "/" + (totalSize));
                        progress.setMax((totalSize));
                        break;
                }
                progress.setProgress(no);
            }
        }
    };

    /**
     * Returns the file's lines each followed by '\n'; on an IOException it returns whatever was
     * read so far (an empty string if opening fails). The reader is closed either way.
     */
    public static String readFromFile(String filename) {

        StringBuilder res = new StringBuilder();
        String line;

        // FileReader decodes with the platform default charset, and readLine strips the original
        // line endings before '\n' is re-added.
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {

            while ((line = reader.readLine()) != null) {
                res.append(line);
                res.append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res.toString();
    }

    @Override
    public void onAttach(Activity activity) {
        // From API 33 a runtime-registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(progressUpdate, new IntentFilter("BACKUP_SERVICE"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 the flag argument does not exist, so the two-argument overload is used.
            getActivity().registerReceiver(progressUpdate, new IntentFilter("BACKUP_SERVICE"));
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(progressUpdate);
        super.onDetach();
    }

    /**
     * Marks the result as failed when the log contains any of the listed phrases. Matching is
     * case-sensitive substring search: "Error: x" does not match "error", while "file not found"
     * matches "not found". getResources() requires the fragment to be attached.
     */
    public void checkForErrors(String results) {

        if (results.contains("tar: no gzip/bzip2/xz magic")
                || results.contains("No such file")
                || results.contains("error")
                || results.contains("could not load")
                || results.contains("not found")) {
            appName.setText(context.getString(R.string.restore_complete_with_errors));
            appName.setTextColor(getResources().getColor(R.color.abc3));
        }
    }
}
