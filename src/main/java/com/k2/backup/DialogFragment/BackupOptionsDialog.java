/*
 * Shows details of the app held in the hosting BackupUserApps activity's currentBackupModel and
 * offers actions on that app. onCreateView reads the fragment arguments, takes the model from the
 * activity, and fills in the icon, package, version, a human-readable size, the source and data
 * paths, and the requested-permission list. It then wires six buttons. Five of them build a
 * one-element shell command array from the package name or data path and hand it to
 * SuUtils.SuSynctask with a matching AsyncType. Uninstall instead calls back into the activity
 * with the list position and closes the dialog.
 */
package com.k2.backup.DialogFragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.k2.backup.BackupUserApps;
import com.k2.backup.Enum.AsyncType;
import com.k2.backup.ObjectModels.BackupModel;
import com.k2.backup.R;
import com.k2.backup.util.SuUtils;

import java.io.File;
import java.text.DecimalFormat;

public class BackupOptionsDialog extends DialogFragment {

    TextView packageName;
    TextView versionName;
    TextView apkSize;
    TextView apkLocation;
    TextView dataLocation;
    TextView permission;
    ImageView appIcon;

    Button forceStop;
    Button uninstall;
    Button clearCache;
    Button clearData;
    Button freeze;
    Button unFreeze;

    Drawable icon;

    /**
     * Static, so all instances share the activity of the most recently created dialog; it is
     * reassigned on each onCreateView.
     */
    static Context context;

    PackageManager packageManager;
    BackupUserApps backupUserApps;
    BackupModel tempValues;

    boolean isSystemApp = false;
    /**
     * List position from the "position" argument; only the uninstall callback uses it.
     */
    int appNo;

    public static BackupOptionsDialog newInstance() {
        return new BackupOptionsDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_backup_options, container);
        context = getActivity();
        packageManager = context.getPackageManager();

        // The fragment must be created with an arguments bundle holding "systemApp" and
        // "position"; the details shown come from the activity, not from these arguments.
        isSystemApp = getArguments().getBoolean("systemApp");
        appNo = getArguments().getInt("position");
        tempValues = new BackupModel();
        // The cast requires the host activity to be BackupUserApps; any other host throws
        // ClassCastException here.
        backupUserApps = (BackupUserApps) context;
        tempValues = backupUserApps.currentBackupModel;

        icon = tempValues.getAppIcon();

        appIcon = (ImageView) view.findViewById(R.id.app_icon);
        appIcon.setImageDrawable(icon);

        packageName = (TextView) view.findViewById(R.id.package_name);
        versionName = (TextView) view.findViewById(R.id.version);
        apkSize = (TextView) view.findViewById(R.id.apk_size);
        apkLocation = (TextView) view.findViewById(R.id.apk_location);
        dataLocation = (TextView) view.findViewById(R.id.data_location);
        permission = (TextView) view.findViewById(R.id.permissions);

        // Divides by 1024 while the value stays strictly above 1024, stopping at GB. For example,
        // 1536 becomes 1.5 and shows "1.5 KB", while exactly 1024 stays "1024 B". The "###.##"
        // pattern keeps at most two decimals and drops trailing zeros.
        float appSizes = tempValues.getAppSize();
        DecimalFormat df = new DecimalFormat("###.##");

        String viewAppSizes = df.format(appSizes) + " B";
        if (appSizes > 1024) {
            appSizes = appSizes / 1024.0F;
            viewAppSizes = df.format(appSizes) + " KB";
            if (appSizes > 1024) {
                appSizes = appSizes / 1024.0F;
                viewAppSizes = df.format(appSizes) + " MB";
                if (appSizes > 1024) {
                    appSizes = appSizes / 1024.0F;
                    viewAppSizes = df.format(appSizes) + " GB";
                }
            }
        }

        getDialog().setTitle(tempValues.getAppName());
        packageName.setText(tempValues.getAppPackageName());
        versionName.setText(context.getString(R.string.app_version) + ": " + tempValues.getAppVersion());
        apkSize.setText(viewAppSizes);
        apkLocation.setText(tempValues.getAppSourceLocation());
        dataLocation.setText(tempValues.getAppDataLocation());
        permission.setText(getAppPermissions(tempValues));

        forceStop = (Button) view.findViewById(R.id.force_stop);
        uninstall = (Button) view.findViewById(R.id.uninstall);
        clearCache = (Button) view.findViewById(R.id.clear_cache);
        clearData = (Button) view.findViewById(R.id.clear_data);
        freeze = (Button) view.findViewById(R.id.freeze);
        unFreeze = (Button) view.findViewById(R.id.unfreeze);

        forceStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // am force-stop kills the package's processes; the task tagged FORCE_STOP handles
                // whatever follows.
                String[] coms = { "am force-stop " + tempValues.getAppPackageName() };
                new SuUtils.SuSynctask().startTask(context, coms, AsyncType.FORCE_STOP).execute();
            }
        });

        uninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uninstalling is delegated to the activity by list position, and the dialog
                // closes because its app may no longer exist.
                backupUserApps.uninstall(appNo);
                getDialog().dismiss();
            }
        });
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recursively removes the cache directory under the data location shown in this
                // dialog.
                String[] coms = { "toolbox rm -rf " + tempValues.getAppDataLocation() + File.separator + "cache" };
                new SuUtils.SuSynctask().startTask(context, coms, AsyncType.CLEAR_CACHE).execute();
            }
        });
        clearData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pm clear wipes all of the package's data, not just its cache.
                String[] coms = { "pm clear " + tempValues.getAppPackageName() };
                new SuUtils.SuSynctask().startTask(context, coms, AsyncType.CLEAR_DATA).execute();
            }
        });
        freeze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pm disable and pm enable (below) are the pair behind freeze and unfreeze.
                String[] coms = { "pm disable " + tempValues.getAppPackageName() };
                new SuUtils.SuSynctask().startTask(context, coms, AsyncType.FREEZE).execute();
            }
        });
        unFreeze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] coms = { "pm enable " + tempValues.getAppPackageName() };
                new SuUtils.SuSynctask().startTask(context, coms, AsyncType.UNFREEZE).execute();
            }
        });



        return view;
    }


    /**
     * Looks up the package with GET_PERMISSIONS and joins requestedPermissions one per line. If
     * the lookup fails, the stack trace is printed and the blank PackageInfo has no permissions,
     * so the no_permissions string is returned, the same as for a package that requests none.
     */
    private String getAppPermissions(BackupModel tempValues) {
        PackageInfo packageInfo = new PackageInfo();
        try {
            packageInfo = packageManager.getPackageInfo(tempValues.getAppPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String permissions = "";
        String[] requestedPermissions = packageInfo.requestedPermissions;
        if (requestedPermissions != null && requestedPermissions.length > 0) {
            for (int i = 0; i < requestedPermissions.length; i++) {
                // Each entry ends with "\n", so a non-empty result carries a trailing newline.
                permissions += requestedPermissions[i] + "\n";
            }
        } else {
            permissions = context.getString(R.string.no_permissions);
        }
        return permissions;
    }

}
