/*
 * Lists the installed system packages, lets the user check rows and choose a mode, then starts a
 * local backup or hands the apps to a cloud activity. A worker task fills CustomListViewValuesArr
 * in sorted order, so each ListView position is the same index in that list; every later step,
 * from the checks and dialogs to uninstall and backup, relies on this match. The mode cycles
 * through BackupType, is stored in mode_preferences and is also kept as the dataSet/appSet pair
 * that decides which backup runs. Pressing start saves the checked positions in checkedApps, and
 * startBackup or startCloudBackup reads them later to build SELECTED_APPS. Root actions report
 * back through the asyncComplete broadcast receiver, which is only registered between onResume and
 * onPause.
 */
package com.k2.backup;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.k2.backup.Adapters.SystemBackupAdapter;
import com.k2.backup.DialogFragment.BackupOptionsDialog;
import com.k2.backup.DialogFragment.NewBackup;
import com.k2.backup.Enum.AsyncType;
import com.k2.backup.Enum.BackupType;
import com.k2.backup.Enum.CallerType;
import com.k2.backup.Enum.CloudType;
import com.k2.backup.ObjectModels.BackupModel;
import com.k2.backup.fragments.ProgressFragment;
import com.k2.backup.intentService.BackupService;
import com.k2.backup.util.CMDProcessor;
import com.k2.backup.util.Constants;
import com.k2.backup.util.Dialogs;
import com.k2.backup.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("ALL")
public class BackupSystemApps extends ActionBarActivity {
    /**
     * Target folder of the last backup, with a trailing separator; set by startBackup and
     * startCloudBackup.
     */
    public String BACKUP_DIR;
    /**
     * The row last long-pressed, set in onItemLongClick before the options dialog opens.
     */
    public BackupModel currentBackupModel = new BackupModel();
    public Vibrator myVib;
    /**
     * Checked positions saved when start is pressed; startBackup and startCloudBackup read these
     * rather than the live list.
     */
    public SparseBooleanArray checkedApps = new SparseBooleanArray();
    /**
     * True from startBackup or startCloudBackup until cancelBackup; it blocks a second start and
     * turns the back key into a cancel prompt.
     */
    public boolean backupActive = false;
    public boolean vibrate_enabled;
    SharedPreferences modePrefs;
    private ActionBar actionBar;
    private Context context;
    private BackupSystemApps backupSystemApps;
    private ListView list;
    /**
     * One entry per list row, in the same order, so a ListView position indexes straight into this
     * list.
     */
    private ArrayList<BackupModel> CustomListViewValuesArr = new ArrayList<>();
    /**
     * The apps sent to the backup, gathered from checkedApps when a backup starts.
     */
    private ArrayList<BackupModel> SELECTED_APPS = new ArrayList<>();
    private Resources res;
    private SharedPreferences sp;
    private PackageManager packageManager;
    /**
     * Checked positions restored from the saved state and applied once the scan has set the
     * adapter; stays empty on a fresh start.
     */
    private ArrayList<Integer> savedChecks = new ArrayList<>();
    private SystemBackupAdapter adapter;
    private int scrolled = 0;
    private Animation slideUp;
    private Animation slideDown;
    private FrameLayout startBackupButton;
    private LinearLayout selectAll;
    private LinearLayout selectNone;
    private LinearLayout selectData;
    private LinearLayout buttonPanel;
    private ProgressBar loading;
    private ProgressFragment progressFragment;
    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;
    private FrameLayout frameLayout;
    private boolean DARK_THEME = false;
    private Window window;
    /**
     * Keep-screen-on flag, added to the window when a backup is about to be set up.
     */
    private int windowFlags;
    private ImageView backupModeState;
    private TextView backupModeText;
    /**
     * dataSet and appSet mirror backupType: APP_ONLY is false/true, APP_DATA is true/true and
     * DATA_ONLY is true/false, and the backup type is chosen from this pair.
     */
    private boolean dataSet = false;
    private boolean appSet = false;
    private BackupType backupType;

    /**
     * First visible position at the last scroll-state change, used to tell whether the list moved
     * down or up.
     */
    private int mLastFirstVisibleItem;

    private boolean mIsScrollingUp;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored state is read before the list is built, so the saved checked positions in savedChecks
        // are applied later in BackGroundMagic.onPostExecute, once the adapter exists.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        modePrefs = getSharedPreferences("mode_preferences", Context.MODE_PRIVATE);
        vibrate_enabled = sp.getBoolean("vibrate_enabled", true);
        myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        fragmentManager = getFragmentManager();
        window = getWindow();
        windowFlags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        backupActive = false;
        // Defaults for a fresh screen, APP_ONLY; a mode stored in mode_preferences replaces them
        // further down.
        dataSet = false;
        appSet = true;
        backupType = BackupType.APP_ONLY;
        DARK_THEME = sp.getBoolean("dark_theme", false);

        // The theme must be set before setContentView so the inflated views use it.
        if (!DARK_THEME) {
            setTheme(R.style.AppTheme_Light);
        } else {
            setTheme(R.style.AppTheme_Dark);
        }

        setContentView(R.layout.activity_backup_select);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_backup_select);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The toolbar gets a fixed dark background whatever the theme.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#111111")));
        actionBar.setDisplayHomeAsUpEnabled(true);

        context = this;
        backupSystemApps = this;
        res = getResources();
        packageManager = context.getPackageManager();
        progressFragment = new ProgressFragment();
        slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_slide_up);
        slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_slide_down);
        list = (ListView) findViewById(R.id.list);
        buttonPanel = (LinearLayout) findViewById(R.id.button_panel);
        startBackupButton = (FrameLayout) findViewById(R.id.backup_start);
        selectAll = (LinearLayout) findViewById(R.id.select_all_button);
        selectNone = (LinearLayout) findViewById(R.id.select_none_button);
        selectData = (LinearLayout) findViewById(R.id.select_data_button);
        frameLayout = (FrameLayout) findViewById(R.id.user_frame);
        backupModeState = (ImageView) findViewById(R.id.data_state);
        backupModeText = (TextView) findViewById(R.id.backup_state_text);

        // The list content is offset by the toolbar's height at the top.
        list.setPadding(list.getPaddingLeft(), Util.getToolbarHeight(context), list.getPaddingRight(), list.getPaddingBottom());

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Runs only when the scroll state changes, not on every frame; for example, if the
                // first visible row goes from 3 to 7 the toolbar slides up by its own height, and
                // from 7 back to 4 it slides back to 0. Equal positions leave it alone.
                int currentFirstVisibleItem = view.getFirstVisiblePosition();
                if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                    toolbar.animate().translationY(-toolbar.getHeight()).setInterpolator(new AccelerateInterpolator(2)).start();
                } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                    toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                }

                mLastFirstVisibleItem = currentFirstVisibleItem;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks every row, then shows the start button with the slide animation if it was
                // hidden.
                for (int i = 0; i < list.getCount(); i++) {
                    list.setItemChecked(i, true);
                }
                if (startBackupButton.getVisibility() != View.VISIBLE) {
                    startBackupButton.startAnimation(slideUp);
                    startBackupButton.setVisibility(View.VISIBLE);
                }
            }
        });

        selectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecks every row and hides the start button if it was showing.
                for (int i = 0; i < list.getCount(); i++) {
                    list.setItemChecked(i, false);
                }
                if (startBackupButton.getVisibility() == View.VISIBLE) {
                    startBackupButton.startAnimation(slideDown);
                    startBackupButton.setVisibility(View.GONE);
                }
            }
        });

        selectData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap moves the mode one step, APP_ONLY to APP_DATA to DATA_ONLY and back to
                // APP_ONLY, and updates the flags, icon and label together.
                switch (backupType) {
                    case APP_ONLY: {
                        backupType = BackupType.APP_DATA;
                        dataSet = true;
                        appSet = true;
                        backupModeState.setImageResource(R.drawable.ic_app_data);
                        backupModeText.setText(context.getString(R.string.app_plus_data));
                        break;
                    }
                    case APP_DATA: {
                        backupType = BackupType.DATA_ONLY;
                        dataSet = true;
                        appSet = false;
                        backupModeState.setImageResource(R.drawable.ic_action_data);
                        backupModeText.setText(context.getString(R.string.only_data));
                        break;
                    }
                    case DATA_ONLY: {
                        backupType = BackupType.APP_ONLY;
                        dataSet = false;
                        appSet = true;
                        backupModeState.setImageResource(R.drawable.ic_app_nodata);
                        backupModeText.setText(context.getString(R.string.only_app));
                        break;
                    }
                }
                // The name() written here is read back by BackupType.valueOf below, which throws
                // on a string that is not an enum name.
                modePrefs.edit().putString(Constants.PREFS_SYSTEM_BACKUP_MODE, backupType.name()).apply();
            }
        });

        // A stored mode replaces the defaults; with no stored mode the screen stays on APP_ONLY.
        final String mode = modePrefs.getString(Constants.PREFS_SYSTEM_BACKUP_MODE, null);
        if (mode != null) {
            backupType = BackupType.valueOf(mode);
            switch (backupType) {
                case APP_ONLY: {
                    dataSet = false;
                    appSet = true;
                    backupModeState.setImageResource(R.drawable.ic_app_nodata);
                    backupModeText.setText(context.getString(R.string.only_app));
                    break;
                }
                case APP_DATA: {
                    dataSet = true;
                    appSet = true;
                    backupModeState.setImageResource(R.drawable.ic_app_data);
                    backupModeText.setText(context.getString(R.string.app_plus_data));
                    break;
                }
                case DATA_ONLY: {
                    dataSet = true;
                    appSet = false;
                    backupModeState.setImageResource(R.drawable.ic_action_data);
                    backupModeText.setText(context.getString(R.string.only_data));
                    break;
                }
            }
        }

        startBackupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle above never clears both flags, so this branch acts as a guard.
                if (!dataSet && !appSet) {
                    Util.toastCust(context.getString(R.string.select_backup_mode), context);
                    if (vibrate_enabled)
                        myVib.vibrate(30);
                } else {
                    // Saved before the root and busybox checks, so startBackup later sees the
                    // positions checked at this press.
                    checkedApps = list.getCheckedItemPositions();
                    if (!App.isRoot) {
                        Dialogs.suDenied(context);
                    } else if (CMDProcessor.busybox() == null) {
                        Dialogs.noBusyboxDialog(context);
                    } else {
                        // A running backup or an empty selection leads to the toast instead of the
                        // naming dialog.
                        if (!backupActive && list.getCheckedItemCount() > 0) {
                            window.addFlags(windowFlags);
                            // setup the dialog fragment
                            FragmentManager fm = getFragmentManager();
                            Bundle args = new Bundle();
                            args.putString("caller", "SystemApps");
                            // The dialog is offered a name built from Util.getDateTime(); the name
                            // finally chosen comes back through startBackup or startCloudBackup.
                            args.putString("name", Util.getDateTime());
                            args.putBoolean("systemApp", true);
                            NewBackup newBackup = new NewBackup();
                            // Retaining the dialog keeps it across a configuration change.
                            newBackup.setRetainInstance(true);
                            newBackup.setArguments(args);
                            newBackup.show(fm, "Dialog Fragment");
                        } else {
                            checkedApps.clear();
                            Util.toastCust(context.getString(R.string.select_one_app), context);
                        }
                    }
                }
            }
        });

        startBackupButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Util.toastCust(getString(R.string.start_backup), context);
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });

        // Hidden until at least one row is checked.
        startBackupButton.setVisibility(View.GONE);

        // Started last, after all listeners and the mode are set up; the list is filled off the
        // main thread.
        new BackGroundMagic().setContext(context).execute();

    }

    public void onPause() {
        super.onPause();
        // Paired with onResume, so results from root tasks are only shown while this screen is in
        // front.
        unregisterReceiver(asyncComplete);
    }

    public void onResume() {
        super.onResume();
        registerReceiver(asyncComplete, new IntentFilter("AsyncUtil"));
    }

    /**
     * Runs on the worker thread and only appends to CustomListViewValuesArr; onPreExecute empties
     * it first, so each scan builds the list once.
     */
    public void getSystemAppList() {

        // Sorting all packages by their display name first makes the filtered system apps come out
        // in name order too.
        List<PackageInfo> packageList = packageManager.getInstalledPackages(0);
        final PackageItemInfo.DisplayNameComparator comparator = new PackageItemInfo.DisplayNameComparator(packageManager);
        Collections.sort(packageList, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo lhs, PackageInfo rhs) {
                return comparator.compare(lhs.applicationInfo, rhs.applicationInfo);
            }
        });

        for (int i = 0; i < packageList.size(); i++) {
            PackageInfo packageInfo = packageList.get(i);

            // Only packages with the FLAG_SYSTEM bit go into the list; the rest are skipped.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                BackupModel customBackup = new BackupModel();
                //Find the Application Name
                customBackup.setAppName(packageInfo.applicationInfo.loadLabel(packageManager).toString());
                //Find the Version Name
                customBackup.setAppVersion(packageInfo.versionName);
                //Setting Application’s Icon.
                customBackup.setAppIcon(packageInfo.applicationInfo.loadIcon(packageManager));
                //Setting Application’s Data Location.
                customBackup.setAppDataLocation(packageInfo.applicationInfo.dataDir);
                //Setting Application’s Source Location.
                String sourceLocation = packageInfo.applicationInfo.sourceDir;
                customBackup.setAppSourceLocation(sourceLocation);
                // The size is the length of the package file at sourceDir; File.length() gives 0
                // if that file can't be read.
                customBackup.setAppSize(new File(sourceLocation).length());

                customBackup.setAppPackageName(packageInfo.packageName);
                CustomListViewValuesArr.add(customBackup);
            }
        }

    }

    /**
     * Toggles one row and keeps the start button in step: hidden when no row is checked, slid in
     * when the first one is.
     */
    public void onItemClick(int mPosition) {

        if (list.isItemChecked(mPosition)) {
            list.setItemChecked(mPosition, false);
        } else {
            list.setItemChecked(mPosition, true);
        }

        // With zero checks the slide-down runs on each such tap, even if the button is already
        // hidden.
        if (list.getCheckedItemCount() < 1) {
            startBackupButton.startAnimation(slideDown);
            startBackupButton.setVisibility(View.GONE);
        } else {
            if (startBackupButton.getVisibility() != View.VISIBLE) {
                startBackupButton.startAnimation(slideUp);
                startBackupButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the row's model before the dialog opens.
     */
    public void onItemLongClick(int mPosition) {
        currentBackupModel = CustomListViewValuesArr.get(mPosition);
        typeDialog(mPosition);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only checked positions below the adapter's count are kept; for example, checks at 0 and
        // 3 in a list of 10 save [0, 3]. Nothing is stored if the scan has not yet set the
        // adapter.
        checkedApps = list.getCheckedItemPositions();
        ArrayList<Integer> checkedPositions = new ArrayList<>();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (checkedApps.get(i)) {
                    checkedPositions.add(i);
                }
            }
            savedInstanceState.putIntegerArrayList("checked", checkedPositions);
            savedInstanceState.putBoolean("data", dataSet);
            savedInstanceState.putInt("scroll", list.getFirstVisiblePosition());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing "checked" entry gives an empty list, so the later loop in onPostExecute checks
        // nothing.
        savedChecks = savedInstanceState.getIntegerArrayList("checked");
        if (savedChecks == null) {
            savedChecks = new ArrayList<>();
        }
        dataSet = savedInstanceState.getBoolean("data");
        scrolled = savedInstanceState.getInt("scroll");
        // The list is cleared because the new scan rebuilds it from nothing; only the call from
        // onCreate, before the scan starts, does so, as the framework's later call comes while the
        // worker thread may be filling it.
        if (list == null) {
            CustomListViewValuesArr.clear();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.backup_select, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog gets only the row position and the system flag.
     */
    public void typeDialog(int position) {

        // setup the dialog fragment
        FragmentManager fm = getFragmentManager();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putBoolean("systemApp", true);
        BackupOptionsDialog backupOptionsDialog = new BackupOptionsDialog();
        backupOptionsDialog.setRetainInstance(true);
        backupOptionsDialog.setArguments(args);
        backupOptionsDialog.show(fm, "Dialog Fragment");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared lists so no rows or checks outlive the activity.
        CustomListViewValuesArr.clear();
        SELECTED_APPS.clear();
        checkedApps.clear();
    }

    /**
     * position must be a valid index in CustomListViewValuesArr; it is read at once, before the
     * dialog shows.
     */
    public void uninstall(final int position) {

        final BackupModel tempValues = CustomListViewValuesArr.get(position);

        // setup the alert dialog
        Drawable icon = tempValues.getAppIcon();
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.uninstall) + " " + tempValues.getAppName())
                .setMessage(context.getString(R.string.system_warning_uninstall))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // /system is remounted writable, the app is stopped and its data cleared,
                        // its package file removed, then /system is remounted read-only.
                        final String[] uninstallCommand = {"busybox mount -o rw,remount /proc /system",
                                "am force-stop " + tempValues.getAppPackageName(),
                                "pm clear " + tempValues.getAppPackageName(),
                                "rm " + tempValues.getAppSourceLocation(),
                                "busybox mount -o ro,remount /proc /system"};
                        // Runs the commands through Util.SuSynctask tagged UNINSTALL, the same
                        // type asyncComplete reports on.
                        new Util.SuSynctask().startTask(context, uninstallCommand, AsyncType.UNINSTALL).execute();
                        // The row is dropped right away, before the root task reports back; a
                        // failed uninstall still leaves it off the list until the next scan. The
                        // checks below it move up one row with their apps.
                        for (int i = position; i < list.getCount(); i++) {
                            // For example, with checks on rows 2 and 5 and row 3 removed, row 2
                            // stays checked and row 5's check moves to row 4.
                            list.setItemChecked(i, list.isItemChecked(i + 1));
                        }
                        CustomListViewValuesArr.remove(position);
                        adapter.notifyDataSetChanged();
                    }

                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setIcon(icon)
                .show();

    }

    /**
     * Shows the progress screen, turns checkedApps into SELECTED_APPS and passes them to
     * BackupService in the mode given by dataSet and appSet.
     */
    public void startBackup(String name) {
        Bundle args = new Bundle();
        args.putBoolean("systemApp", true);
        args.putString("type", "backup");
        // checkedApps holds unchecked rows as false entries too, so the list counts the checked apps.
        args.putInt("size", list.getCheckedItemCount());
        progressFragment.setArguments(args);
        backupActive = true;

        fragmentTransaction = fragmentManager.beginTransaction();
        // The progress fragment takes over the user_frame container, and the frame gets the
        // theme's background behind it.
        fragmentTransaction.replace(R.id.user_frame, progressFragment);
        fragmentTransaction.commit();
        if (!DARK_THEME) {
            frameLayout.setBackgroundColor(getResources().getColor(R.color.bg_light));
        } else {
            frameLayout.setBackgroundColor(getResources().getColor(R.color.bg_dark));
        }

        actionBar.hide();

        // Only positions below the adapter's count are read, and each checked one adds the model
        // at the same index.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (checkedApps.get(i)) {
                SELECTED_APPS.add(CustomListViewValuesArr.get(i));
            }
        }
        String defaultBackupLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getString(R.string.backup_folder);
        // The base folder is the backup_location setting, or else the backup_folder name under
        // external storage; the name is then added with a trailing separator, giving base/name/.
        String backupLocation = sp.getString("backup_location", defaultBackupLocation) + File.separator + name + File.separator;
        BACKUP_DIR = backupLocation;

        // The three branches match the three mode states.
        if (dataSet && appSet) {
            BackupService.performBackup(context, BackupType.APP_DATA, SELECTED_APPS, backupLocation, true);
        } else if (!dataSet && appSet) {
            BackupService.performBackup(context, BackupType.APP_ONLY, SELECTED_APPS, backupLocation, true);
        } else if (dataSet && !appSet) {
            BackupService.performBackup(context, BackupType.DATA_ONLY, SELECTED_APPS, backupLocation, true);
        }

    }

    /**
     * Clears the selection, restores the toolbar and frame, removes the progress fragment and
     * unchecks every row before cancelling the service. The activity then ends with
     * RESULT_CODE_BACKUP_DONE.
     */
    public void cancelBackup() {
        SELECTED_APPS.clear();
        frameLayout.setBackgroundColor(Color.parseColor("#111111"));
        actionBar.show();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(progressFragment);
        fragmentTransaction.commit();
        checkedApps.clear();
        backupActive = false;
        for (int i = 0; i < list.getCount(); i++) {
            list.setItemChecked(i, false);
        }
        BackupService.cancel();
        setResult(Constants.RESULT_CODE_BACKUP_DONE);
        finish();
    }

    @Override
    public void onBackPressed() {
        // While a backup runs, back opens the cancel prompt for a system backup rather than
        // leaving.
        if (backupActive) {
            Dialogs.cancelOperationDialog(context, CallerType.SYSTEM_BACKUP, "backup");
        } else {
            finish();
        }
    }

    /**
     * Collects the same selection and folder as startBackup but starts no service here; the chosen
     * cloud activity gets the settings and the activity then finishes.
     */
    public void startCloudBackup(String name, CloudType cloudType) {
        Bundle args = new Bundle();
        args.putBoolean("systemApp", true);
        args.putString("type", "backup");
        args.putInt("size", list.getCheckedItemCount());
        backupActive = true;

        for (int i = 0; i < adapter.getCount(); i++) {
            if (checkedApps.get(i)) {
                SELECTED_APPS.add(CustomListViewValuesArr.get(i));
            }
        }

        ((App) getApplicationContext()).setBackupModels(SELECTED_APPS);

        String defaultBackupLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getString(R.string.backup_folder);
        String backupLocation = sp.getString("backup_location", defaultBackupLocation) + File.separator + name + File.separator;
        BACKUP_DIR = backupLocation;
        // Stored as a Serializable so the receiver gets back the same BackupType value.
        if (dataSet && appSet) {
            args.putSerializable("backupType", BackupType.APP_DATA);
        } else if (!dataSet && appSet) {
            args.putSerializable("backupType", BackupType.APP_ONLY);
        } else if (dataSet && !appSet) {
            args.putSerializable("backupType", BackupType.DATA_ONLY);
        }

        args.putString("backupLocation", backupLocation);
        args.putBoolean("system", true);

        // A cloud type without a case here opens nothing, but the activity still finishes.
        switch (cloudType) {
            case GOOGLE_DRIVE: {
                Intent intent = new Intent(context, GoogleDriveActivity.class);
                intent.putExtras(args);
                startActivity(intent);
                break;
            }
            case DROP_BOX: {
                Intent dbIntent = new Intent(context, DropBoxActivity.class);
                dbIntent.putExtras(args);
                startActivity(dbIntent);
                break;
            }
        }
        finish();
    }

    BroadcastReceiver asyncComplete = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "success" extra counts as success.
            boolean success = intent.getBooleanExtra("success", true);
            // The "type" extra must be present: switching on a null enum throws a
            // NullPointerException.
            AsyncType asyncType = (AsyncType) intent.getSerializableExtra("type");
            // Each known type shows its action name followed by complete or failed; a type with no
            // case shows nothing.
            switch (asyncType) {
                case FORCE_STOP: {
                    if (success) {
                        Util.toastCust(context.getString(R.string.force_stop) + " " + context.getString(R.string.complete), context);
                    } else {
                        Util.toastCust(context.getString(R.string.force_stop) + " " + context.getString(R.string.failed), context);
                    }
                    break;
                }
                case UNINSTALL: {
                    if (success) {
                        Util.toastCust(context.getString(R.string.uninstall) + " " + context.getString(R.string.complete), context);
                    } else {
                        Util.toastCust(context.getString(R.string.uninstall) + " " + context.getString(R.string.failed), context);
                    }
                    break;
                }
                case CLEAR_CACHE: {
                    if (success) {
                        Util.toastCust(context.getString(R.string.clear_cache) + " " + context.getString(R.string.complete), context);
                    } else {
                        Util.toastCust(context.getString(R.string.clear_cache) + " " + context.getString(R.string.failed), context);
                    }
                    break;
                }
                case CLEAR_DATA: {
                    if (success) {
                        Util.toastCust(context.getString(R.string.clear_data) + " " + context.getString(R.string.complete), context);
                    } else {
                        Util.toastCust(context.getString(R.string.clear_data) + " " + context.getString(R.string.failed), context);
                    }
                    break;
                }
                case FREEZE: {
                    if (success) {
                        Util.toastCust(context.getString(R.string.freeze) + " " + context.getString(R.string.complete), context);
                    } else {
                        Util.toastCust(context.getString(R.string.freeze) + " " + context.getString(R.string.failed), context);
                    }
                    break;
                }
                case UNFREEZE: {
                    if (success) {
                        Util.toastCust(context.getString(R.string.un_freeze) + " " + context.getString(R.string.complete), context);
                    } else {
                        Util.toastCust(context.getString(R.string.un_freeze) + " " + context.getString(R.string.failed), context);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Run the system app find stuff on async to process UI access.
     */
    private class BackGroundMagic extends AsyncTask<Void, Void, Void> {

        // grab a reference to the main application content
        private Context context = null;

        public BackGroundMagic setContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        protected void onPreExecute() {
            // The list is emptied on the main thread before the worker starts, and the list and
            // buttons are hidden until it is rebuilt.
            CustomListViewValuesArr.clear();
            list.setVisibility(View.GONE);
            loading = (ProgressBar) findViewById(R.id.loading);
            buttonPanel.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getSystemAppList();
            // The adapter is built on the worker thread but only attached to the ListView in
            // onPostExecute.
            adapter = new SystemBackupAdapter(backupSystemApps, CustomListViewValuesArr, res);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loading.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(adapter);
            // Old choices are cleared before the saved ones are applied, so only the positions in
            // savedChecks end up checked.
            for (int i = 0; i < list.getCount(); i++) {
                list.setItemChecked(i, false);
            }
            list.clearChoices();
            buttonPanel.setVisibility(View.VISIBLE);
            // The icon follows the flags, so it matches a mode restored or stored before the scan
            // ended.
            if (dataSet && appSet) {
                backupModeState.setImageResource(R.drawable.ic_app_data);
            } else if (dataSet && !appSet) {
                backupModeState.setImageResource(R.drawable.ic_action_data);
            } else {
                backupModeState.setImageResource(R.drawable.ic_app_nodata);
            }
            // Each saved position is checked again, on the assumption that the new scan lists the
            // apps in the same order.
            for (int i = 0; i < savedChecks.size(); i++) {
                list.setItemChecked(savedChecks.get(i), true);
            }
        }
    }
}
