/*
 * Builds a dialog where the user names a new local backup, picks an existing backup to merge into,
 * or starts a cloud backup to Google Drive or Dropbox, then hands the choice to the hosting
 * activity. onCreateView reads the "name" and "caller" arguments, lists earlier backups from the
 * configured backup folder, and wires three radio buttons that switch which widgets are visible.
 * The list click handler and the backup button each act only when the caller is "UserApps" or
 * "SystemApps". In that case the host Context is cast to BackupUserApps, so such callers must be
 * hosted by that activity.
 */
package com.k2.backup.DialogFragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.k2.backup.App;
import com.k2.backup.BackupUserApps;
import com.k2.backup.Enum.CloudType;
import com.k2.backup.R;
import com.k2.backup.util.Dialogs;
import com.k2.backup.util.FileUtils;
import com.k2.backup.util.Util;

import java.io.File;
import java.util.ArrayList;

public class NewBackup extends DialogFragment {


    String NAME;
    String CALL_FROM;
    Button backup;
    Util util = new Util();
    /**
     * Set only when reading the backup list throws NullPointerException; the backup button checks
     * it and shows a toast instead of starting anything, while picking a merge target from the
     * list ignores it.
     */
    boolean error = false;
    RadioButton mergeBackup;
    RadioButton newBackup;
    RadioButton newCloud;
    RadioButton googleDrive;
    RadioButton dropBox;
    EditText backupName;
    ListView oldBackups;
    File backupLocationFile;
    RadioGroup radioGroup;
    RadioGroup cloudOptionsGroup;
    Context context;
    private BackupUserApps backupUserApps;
    private static SharedPreferences sp;

    /**
     * Backs the list adapter directly; when no backups are found it holds one placeholder string,
     * which the click handler recognises by comparing text rather than by position.
     */
    ArrayList<String> fileList = new ArrayList<>();

    /**
     * No arguments are set here, so the caller must attach a Bundle with "name" and "caller"
     * before showing the dialog, because onCreateView reads both without a null check.
     */
    public static NewBackup newInstance() {
        return new NewBackup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_new_backup, container);
        context = getActivity();
        error = false;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        NAME = getArguments().getString("name");
        CALL_FROM = getArguments().getString("caller");

        radioGroup = (RadioGroup) view.findViewById(R.id.backupOptions);
        cloudOptionsGroup = (RadioGroup) view.findViewById(R.id.cloudOptions);
        mergeBackup = (RadioButton) view.findViewById(R.id.radio_merge);
        newBackup = (RadioButton) view.findViewById(R.id.radio_new);
        newCloud = (RadioButton) view.findViewById(R.id.radio_cloud);
        googleDrive = (RadioButton) view.findViewById(R.id.drive);
        dropBox = (RadioButton) view.findViewById(R.id.dropbox);
        backupName = (EditText) view.findViewById(R.id.backup_name);
        oldBackups = (ListView) view.findViewById(R.id.backup_list);


        backup = (Button) view.findViewById(R.id.start_backup);
        // The preference "backup_location" overrides this default of external storage root plus
        // the backup_folder string, e.g. "/storage/emulated/0" + "/" + folder name.
        String defaultBackupLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getString(R.string.backup_folder);
        String backupLocation = sp.getString("backup_location", defaultBackupLocation);
        backupLocationFile = new File(backupLocation);
        if (backupLocationFile.exists()) {
            try {
                // Only runs when the folder exists; otherwise fileList stays empty and error stays
                // false, so the placeholder is shown and a new backup can still start.
                fileList = FileUtils.getRestoreFileList(backupLocation);
            } catch (NullPointerException e) {
                error = true;
            }
        }
        // The placeholder keeps the list from rendering empty; it is a real list row, so the click
        // handler below must skip it.
        if (fileList.size() < 1) {
            fileList.add(context.getString(R.string.no_old_backups));
        }
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                android.R.id.text1, fileList);
        oldBackups.setAdapter(listAdapter);
        oldBackups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each entry is an existing backup name; choosing one merges the new backup into
                // it by passing that name to startBackup, after closing the dialog.
                String name = fileList.get(position);
                if (!name.equals(context.getString(R.string.no_old_backups))) {
                    getDialog().dismiss();
                    if (CALL_FROM.equals("UserApps") || CALL_FROM.equals("SystemApps")) {
                        backupUserApps = (BackupUserApps) context;
                        backupUserApps.startBackup(name);
                    }
                }

            }
        });
        // Merge mode shows only the backup list; the backup button is hidden because tapping a
        // list row starts the merge itself.
        mergeBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    backupName.setVisibility(View.GONE);
                    oldBackups.setVisibility(View.VISIBLE);
                    backup.setVisibility(View.GONE);
                    cloudOptionsGroup.setVisibility(View.GONE);
                }
            }
        });
        newBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    backupName.setVisibility(View.VISIBLE);
                    oldBackups.setVisibility(View.GONE);
                    backup.setVisibility(View.VISIBLE);
                    cloudOptionsGroup.setVisibility(View.GONE);
                }
            }
        });
        // Cloud mode differs from new-backup mode only by also showing the Drive/Dropbox choice.
        newCloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    backupName.setVisibility(View.VISIBLE);
                    oldBackups.setVisibility(View.GONE);
                    backup.setVisibility(View.VISIBLE);
                    cloudOptionsGroup.setVisibility(View.VISIBLE);
                }
            }
        });

        backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                if (error) {
                    Util.toastCust("Failed to start backup, check your backup location", getActivity());
                } else {
                    // Any character outside letters and digits becomes an underscore after
                    // trimming, e.g. " My Backup! " becomes "My_Backup_".
                    String name = backupName.getText().toString().trim().replaceAll("[^a-zA-Z0-9]", "_");
                    if (newCloud.isChecked()) {
                        // The cloud path needs the "extra_pack" purchase; without it the purchase
                        // dialog opens instead. If neither Drive nor Dropbox is checked, nothing
                        // starts even though the dialog has already closed.
                        if (App.getStat("extra_pack")) {
                            if (CALL_FROM.equals("UserApps") || CALL_FROM.equals("SystemApps")) {
                                backupUserApps = (BackupUserApps) context;
                                if (googleDrive.isChecked()) {
                                    backupUserApps.startCloudBackup(name, CloudType.GOOGLE_DRIVE);
                                } else if (dropBox.isChecked()) {
                                    backupUserApps.startCloudBackup(name, CloudType.DROP_BOX);
                                }

                            }
                        } else {
                            Dialogs.purchaseDialog(context, "extra_pack");
                        }
                    } else if (newBackup.isChecked()) {
                        if (CALL_FROM.equals("UserApps") || CALL_FROM.equals("SystemApps")) {
                            backupUserApps = (BackupUserApps) context;
                            backupUserApps.startBackup(name);
                        }
                    }
                }

            }
        });

        // Runs after the listeners are attached, so checking newBackup fires its listener and
        // applies the new-backup layout as the starting state.
        newCloud.setChecked(false);
        mergeBackup.setChecked(false);
        newBackup.setChecked(true);
        // Pre-fills the suggested name and selects it so typing replaces it in one step.
        backupName.setText(NAME);
        backupName.selectAll();
        return view;
    }


}
