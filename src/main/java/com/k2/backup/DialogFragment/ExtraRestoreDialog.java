/*
 * Shows one stored SMS, call-log or Wi-Fi backup and lets the user restore or delete it. The
 * arguments supply the file name, path, entry count, list index and ExtraType. The name without
 * ".json" becomes the dialog title, and the type picks the icon and label. Both buttons pass the
 * index to static methods on ExtraRestoreFragment and then close the dialog.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.k2.backup.Enum.ExtraType;
import com.k2.backup.R;
import com.k2.backup.fragments.ExtraRestoreFragment;

import java.io.File;

public class ExtraRestoreDialog extends DialogFragment {
    Context context;

    Button delete;
    Button restore;

    ExtraType restoreType;

    String NAME = null;
    String path = null;

    File backupLocationFile;

    /**
     * Static, so all instances share the preferences handle from the latest onCreateView.
     */
    private static SharedPreferences sp;
    ImageView typeIcon;
    TextView backupName;
    TextView countSize;

    public static ExtraRestoreDialog newInstance() {
        return new ExtraRestoreDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_extra_restore, container);

        context = getActivity();

        backupName = (TextView) view.findViewById(R.id.extra_restore_dialog_type);
        countSize = (TextView) view.findViewById(R.id.extra_restore_dialog_size);
        restore = (Button) view.findViewById(R.id.extra_restore_dialog_button);
        delete = (Button) view.findViewById(R.id.extra_delete_dialog_button);
        typeIcon = (ImageView) view.findViewById(R.id.extra_restore_dialog_icon);

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        NAME = getArguments().getString("name");
        path = getArguments().getString("path");

        // Removes every ".json" occurrence, so "sms_backup.json" becomes "sms_backup" for the
        // title.
        NAME = NAME.replace(".json", "");

        // Declared final so the click listeners can capture them. Bundle.getInt yields 0 when a
        // key is missing. The index identifies the entry in ExtraRestoreFragment for both restore
        // and delete.
        final int size = getArguments().getInt("size");
        final int index = getArguments().getInt("index");

        restoreType = (ExtraType) getArguments().getSerializable("type");

        int icon;
        String title;

        // Unknown types fall through to a generic icon and the error label, so both locals are
        // always assigned before use.
        switch (restoreType) {
            case SMS:
                icon = R.drawable.ic_action_sms;
                title = context.getString(R.string.sms);
                break;
            case CALLS:
                icon = R.drawable.ic_action_call;
                title = context.getString(R.string.call_logs);
                break;
            case WIFI:
                icon = R.drawable.ic_action_wifi;
                title = context.getString(R.string.wifi);
                break;
            default:
                icon = R.drawable.ic_android_black_48dp;
                title = context.getString(R.string.error);
                break;
        }

        getDialog().setTitle(NAME);

        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restore is driven by type and index only; the file path is not passed.
                ExtraRestoreFragment.startRestore(restoreType, index);
                dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete gets both the index and the path of the file.
                ExtraRestoreFragment.deleteFile(index, path);
                getDialog().dismiss();
            }
        });

        // Same lookup as the backup dialog: the "backup_location" preference, defaulting to
        // backup_folder under external storage.
        String defaultBackupLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getString(R.string.backup_folder);
        String backupLocation = sp.getString("backup_location", defaultBackupLocation);
        backupLocationFile = new File(backupLocation);

        // This view shows the type label; the backup's own name is the dialog title.
        backupName.setText(title);
        // Shows the localized size label followed by the "size" argument, e.g. "Size: 0" when the
        // argument is absent.
        countSize.setText(context.getString(R.string.size) + ": " + String.valueOf(size));
        typeIcon.setImageResource(icon);

        return view;
    }


}
