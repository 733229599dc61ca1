package com.k2.backup.Adapters;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.k2.backup.BackupSystemApps;

import java.util.ArrayList;

/**
 * CustomBackupAdapter for BackupSystemApps: the same rows, with clicks and long clicks sent to
 * BackupSystemApps instead of BackupUserApps.
 */
public class SystemBackupAdapter extends CustomBackupAdapter {

    private BackupSystemApps backupSystemApps;

    public SystemBackupAdapter(BackupSystemApps a, ArrayList d, Resources resLocal) {
        super(a, d, resLocal);
        backupSystemApps = a;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View vi = super.getView(position, convertView, viewGroup);
        // Replaces the listeners the parent set, which cast the host to BackupUserApps.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupSystemApps.onItemClick(position);
            }
        });
        vi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                backupSystemApps.onItemLongClick(position);
                return true;
            }
        });
        return vi;
    }
}
