/*
 * Asks for a name for an SMS, call-log or Wi-Fi backup and then starts that backup. The "name"
 * argument pre-fills the text field. The serializable "type" argument picks the dialog title and,
 * on click, which static ExtraActivity backup method receives the sanitized name. The dialog
 * closes after the click whatever the type.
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
import android.widget.Button;
import android.widget.EditText;

import com.k2.backup.Enum.ExtraType;
import com.k2.backup.ExtraActivity;
import com.k2.backup.R;
import com.k2.backup.util.Util;

import java.io.File;

public class ExtraBackupDialog extends DialogFragment {
    Context context;

    EditText backupName;
    Button backup;

    ExtraType backupType;

    String NAME = null;

    File backupLocationFile;

    /**
     * Static, so every instance shares the preferences handle set by the latest onCreateView.
     */
    private static SharedPreferences sp;

    public static ExtraBackupDialog newInstance() {
        return new ExtraBackupDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message_backup, container);

        context = getActivity();

        backupName = (EditText) view.findViewById(R.id.message_backup_name);
        backup = (Button) view.findViewById(R.id.message_start_backup);

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        NAME = getArguments().getString("name");
        // The arguments must hold "name" and an ExtraType under "type"; a null type makes the
        // switch below throw NullPointerException.
        backupType = (ExtraType) getArguments().getSerializable("type");

        backupName.setText(NAME);

        String title = null;

        // Any ExtraType other than these three leaves the title null.
        switch (backupType) {
            case SMS:
                title = context.getString(R.string.sms);
                break;
            case CALLS:
                title = context.getString(R.string.call_logs);
                break;
            case WIFI:
                title = context.getString(R.string.wifi);
                break;
        }

        getDialog().setTitle(title);

        backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NAME = backupName.getText().toString().trim();
                // Replaces each character outside ASCII letters and digits with an underscore, so
                // "My Msgs!" becomes "My_Msgs_". An empty field stays empty.
                NAME = NAME.replaceAll("[^a-zA-Z0-9]", "_");

                switch (backupType) {
                    case SMS:
                        ExtraActivity.backupMessage(NAME);
                        break;
                    case CALLS:
                    	ExtraActivity.backupCallLog(NAME);
                        break;
                    case WIFI:
                        ExtraActivity.backupWifiAp(NAME);
                        break;
                    // Reached for any type that has no backup method; the dialog is still
                    // dismissed after the toast.
                    default:
                        Util.toast("ERROR 404: Processor not found", getActivity());
                }

                dismiss();
            }
        });

        // Resolves the backup folder from the "backup_location" preference, defaulting to the
        // backup_folder name under external storage.
        String defaultBackupLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getString(R.string.backup_folder);
        String backupLocation = sp.getString("backup_location", defaultBackupLocation);
        backupLocationFile = new File(backupLocation);
        return view;
    }


}
