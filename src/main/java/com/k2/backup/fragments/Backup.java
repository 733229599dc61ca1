/*
 * Shows the backup menu as a four-row list that populateList builds and BackupItemAdapter renders.
 * onBackupItemClick takes a row position. From Android M on, it first checks storage permission;
 * if the permission is missing, it shows a snackbar, requests the permission and stops. Otherwise
 * rows 0 and 1 open BackupUserApps with a system_app flag, row 2 opens the schedule screen and row
 * 3 opens the extras screen. Rows 1 and 3 also depend on App.getStat and show a purchase dialog
 * instead when it is false.
 */
package com.k2.backup.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.k2.backup.Adapters.BackupItemAdapter;
import com.k2.backup.App;
import com.k2.backup.BackupUserApps;
import com.k2.backup.ExtraActivity;
import com.k2.backup.ObjectModels.BackupItemObject;
import com.k2.backup.R;
import com.k2.backup.ScheduledActivity2;
import com.k2.backup.util.Constants;
import com.k2.backup.util.Dialogs;
import com.k2.backup.util.PermissionUtils;
import com.k2.backup.util.Util;

import java.util.ArrayList;

/**
 * Fragment listing the backup entry points. The list row index is the position that
 * onBackupItemClick switches on.
 */
public class Backup extends Fragment {
    /**
     * This field is static, so every instance of this fragment shares it, and it holds whichever
     * activity onCreateView stored last.
     */
    static Context context;
    public static final String ARG_SECTION_NUMBER = null;
    ListView backupItems;

    private BackupItemAdapter adapter;
    ArrayList<BackupItemObject> backupItemObjects = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_backup, container, false);
        context = getActivity();

        backupItems = (ListView) rootView.findViewById(R.id.backup_items);

        // This must run after context is set, because populateList resolves its titles through it.
        populateList();
        // The adapter receives the same list object that populateList filled.
        adapter = new BackupItemAdapter(getActivity(), backupItemObjects, getResources());
        backupItems.setAdapter(adapter);

        return rootView;
    }

    public void onBackupItemClick(int mPosition) {

        // Below API 23, storage permission is granted at install time, so the runtime check
        // applies only from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtils.checkPermissionAccess(Constants.PERMISSION_STORAGE_REQUEST_CODE, context)) {
                Util.snackBar("Storage access is required to create/read backups", getActivity()
                        , null);
                PermissionUtils.requestPermission(Constants.PERMISSION_STORAGE_REQUEST_CODE, getActivity());
                // The click is dropped rather than queued, so the user must pick the row again
                // after granting the permission.
                return;
            }
        }

        // A position outside 0 to 3 matches no case, so the click does nothing.
        switch (mPosition) {
            case 0:
                // User Apps
                Intent intent = new Intent(context, BackupUserApps.class);
                // The system_app extra tells BackupUserApps which set of apps to show. Row 0
                // passes false and row 1 passes true.
                intent.putExtra("system_app", false);
                // The result for REQUEST_CODE_BACKUP goes to the activity's onActivityResult,
                // because the intent is started through the activity rather than this fragment.
                getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_BACKUP);
                break;
            case 1:
                // The key passed to getStat is the same key passed to purchaseDialog, so a feature
                // that is not owned leads to the purchase prompt for that feature.
                if (App.getStat("system_apps")) {
                    Intent intent2 = new Intent(context, BackupUserApps.class);
                    intent2.putExtra("system_app", true);
                    getActivity().startActivityForResult(intent2, Constants.REQUEST_CODE_BACKUP);
                } else {
                    Dialogs.purchaseDialog(context, "system_apps");
                }
                break;
            case 2:
                // Scheduled Activity
                Intent intent3 = new Intent(context, ScheduledActivity2.class);
                // The schedule and extras screens start without a request code, so they return no
                // result.
                context.startActivity(intent3);
                break;
            case 3:
                if (App.getStat("extra_pack")) {
                    Intent intent4 = new Intent(context, ExtraActivity.class);
                    context.startActivity(intent4);
                } else {
                    Dialogs.purchaseDialog(context, "extra_pack");
                }

                break;

        }

    }

    /**
     * Titles and icons are paired by index, so both arrays must have the same length and order as
     * the cases in onBackupItemClick. The list is emptied first, as a rebuilt view fills it again.
     */
    private void populateList() {
        backupItemObjects.clear();
        String[] titles = {context.getString(R.string.backup_user_apps), context.getString(R
                .string.system_apps), context.getString(R.string.title_activity_scheduled),
                "Extras"};
        int[] ico = {R.drawable.ic_android_black_48dp, R.drawable.ic_backup_all, R.drawable
                .ic_query_builder_black_48dp, R.drawable.ic_action_extra};

        for (int i = 0; i < titles.length; i++) {
            BackupItemObject backupItemObject = new BackupItemObject();
            backupItemObject.setTitle(titles[i]);
            backupItemObject.setIcon(ico[i]);
            // The list was just cleared, so inserting at index i is the same as appending in
            // order.
            backupItemObjects.add(i, backupItemObject);
        }
    }
}
