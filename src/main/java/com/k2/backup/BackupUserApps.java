/*
 * Lists the installed apps (user apps, or system apps when the starting intent asks for them) so
 * the user can check some and back them up, either locally or to a cloud service. An AsyncTask
 * fills CustomListViewValuesArr off the UI thread and builds the adapter; every ListView position
 * indexes that list, so checks, removals and the selected models all refer to it. The start button
 * snapshots the checked positions into checkedApps and opens the NewBackup dialog. startBackup or
 * startCloudBackup then turn checkedApps into SELECTED_APPS and pass them on. Results of root
 * commands come back as "AsyncUtil" broadcasts, which are received only while the activity is
 * resumed.
 */
package com.k2.backup;

import android.app.Activity;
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
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import com.k2.backup.Adapters.CustomBackupAdapter;
import com.k2.backup.DialogFragment.BackupOptionsDialog;
import com.k2.backup.DialogFragment.NewBackup;
import com.k2.backup.Enum.AsyncType;
import com.k2.backup.Enum.BackupType;
import com.k2.backup.Enum.CallerType;
import com.k2.backup.Enum.CloudType;
import com.k2.backup.ObjectModels.BackupModel;
import com.k2.backup.fragments.ProgressFragment;
import com.k2.backup.intentService.BackupService;
import com.k2.backup.util.Constants;
import com.k2.backup.util.Dialogs;
import com.k2.backup.util.SuUtils;
import com.k2.backup.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds list, selection and backup state for a single screen; positions from the ListView,
 * checkedApps, savedChecks and the uninstall dialogs all index CustomListViewValuesArr.
 */
public class BackupUserApps extends AppCompatActivity {
    private Context context;
    private Resources res;
    private ListView list;
    private CustomBackupAdapter adapter;
    /**
     * Rows in display order, filled by setBackupUserList on the worker thread and shared by
     * reference with the adapter, so removing an entry followed by notifyDataSetChanged removes
     * the row.
     */
    private ArrayList<BackupModel> CustomListViewValuesArr = new ArrayList<BackupModel>();
    /**
     * Model of the row last long-pressed, set before the options dialog opens.
     */
    public BackupModel currentBackupModel = new BackupModel();
    private boolean DARK_THEME = false;
    /**
     * True from the moment a backup starts until it is cancelled; while set, back opens a cancel
     * dialog and the start button does not open NewBackup.
     */
    public boolean backupActive = false;
    private ProgressFragment progressFragment;
    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;
    /**
     * Folder of the last started backup, built as the backup root plus the chosen name plus a
     * trailing separator.
     */
    public String BACKUP_DIR;
    /**
     * Models handed to the backup, appended in list order; cancelBackup empties it.
     */
    private ArrayList<BackupModel> SELECTED_APPS = new ArrayList<BackupModel>();
    /**
     * Checked positions; after the start button prunes it, it holds only true entries, so size()
     * equals the number of checked apps.
     */
    public SparseBooleanArray checkedApps = new SparseBooleanArray();
    private FloatingActionButton startBackupButton;
    private ProgressBar loading;
    private Animation slideUp;
    private Animation slideDown;
    private PackageManager packageManager;
    private FrameLayout frameLayout;
    private ActionBar actionBar;
    private SharedPreferences sp;
    /**
     * Positions restored from the saved state and re-checked once the adapter is set; null when
     * the saved bundle had no "checked" list.
     */
    private ArrayList<Integer> savedChecks = new ArrayList<Integer>();
    private int scrolled = 0;
    private BackupType backupType;
    boolean systemApp = false;
    private LinearLayout buttonPanel;
    private ImageView backupModeState;
    private TextView backupModeText;
    /**
     * First visible position at the last scroll-state change, compared with the current one to
     * decide which way the toolbar slides.
     */
    private int mLastFirstVisibleItem;
    SharedPreferences modePrefs;
    public boolean vibrate_enabled;
    public Vibrator myVib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the list loads so that savedChecks holds the positions checked before recreation;
        // BackGroundMagic re-checks them once the adapter is set.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        // Chooses which apps setBackupUserList keeps: system ones when true, user ones otherwise.
        systemApp = getIntent().getBooleanExtra("system_app", false);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        modePrefs = getSharedPreferences("mode_preferences", Activity.MODE_PRIVATE);
        vibrate_enabled = sp.getBoolean("vibrate_enabled", true);
        myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        fragmentManager = getFragmentManager();
        // Each new screen starts in app-only mode; the mode button cycles from here.
        backupType = BackupType.APP_ONLY;
        backupActive = false;
        DARK_THEME = sp.getBoolean("dark_theme", false);

        // The theme is set before setContentView so that the inflated views use it.
        if (!DARK_THEME) {
            setTheme(R.style.AppTheme_Light);
        } else {
            setTheme(R.style.AppTheme_Dark);
        }

        setContentView(R.layout.activity_backup_restore);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_backup_restore);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        // The bar colour is fixed and does not follow the chosen theme; cancelBackup sets the
        // frame back to the same colour.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#111111")));
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (systemApp) {
            actionBar.setTitle(R.string.title_activity_system_apps);
        }

        context = this;
        slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_slide_up);
        slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_slide_down);
        res = getResources();
        packageManager = context.getPackageManager();
        progressFragment = new ProgressFragment();

        //UI
        list = (ListView) findViewById(R.id.list);
        buttonPanel = (LinearLayout) findViewById(R.id.button_panel);

        startBackupButton = (FloatingActionButton) findViewById(R.id.action_start);

        //Buttons
        LinearLayout selectAll = (LinearLayout) buttonPanel.findViewById(R.id.select_all_button);
        LinearLayout selectNone = (LinearLayout) buttonPanel.findViewById(R.id.select_none_button);
        LinearLayout backupMode = (LinearLayout) buttonPanel.findViewById(R.id.select_data_button);

        frameLayout = (FrameLayout) findViewById(R.id.user_frame);

        backupModeState = (ImageView) buttonPanel.findViewById(R.id.data_state);
        backupModeText = (TextView) buttonPanel.findViewById(R.id.mode_text);

        // The top padding equals the toolbar height so that the first row starts below the
        // toolbar, which the scroll listener slides over the list.
        list.setPadding(list.getPaddingLeft(), Util.getToolbarHeight(context), list.getPaddingRight(),
                list.getPaddingBottom());

        // Only changes of scroll state are handled, not each scroll step, so the toolbar moves
        // once per fling or drag.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                final int currentFirstVisibleItem = view.getFirstVisiblePosition();

                // Example: if the first visible row went from 3 to 7 the user scrolled down and
                // the toolbar slides up by its own height; going from 7 to 3 brings it back to 0;
                // an equal position leaves it as it is.
                if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                    toolbar.animate().translationY(-toolbar.getHeight()).setInterpolator(
                            new AccelerateInterpolator(2)).start();
                } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                    toolbar.animate().translationY(0).setInterpolator(
                            new DecelerateInterpolator(2)).start();
                }

                mLastFirstVisibleItem = currentFirstVisibleItem;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Checks every row, then shows the start button, which showBackupButton animates only if
        // it was hidden.
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < list.getCount(); i++) {
                    list.setItemChecked(i, true);
                }
                showBackupButton();
            }
        });

        // Unchecks every row and hides the start button, because no app is selected any more.
        selectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < list.getCount(); i++) {
                    list.setItemChecked(i, false);
                }
                hideBackupButton();
            }
        });

        // Cycles APP_ONLY to APP_DATA to DATA_ONLY and back to APP_ONLY, refreshes the indicator,
        // and stores the enum name under "backup_mode".
        backupMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (backupType) {
                    case APP_ONLY:
                        backupType = BackupType.APP_DATA;
                        break;
                    case APP_DATA:
                        backupType = BackupType.DATA_ONLY;
                        break;
                    case DATA_ONLY:
                        backupType = BackupType.APP_ONLY;
                        break;
                }

                setModeUI(backupType);

                modePrefs.edit().putString("backup_mode", backupType.name()).apply();
            }
        });

        // valueOf throws if the stored string names no BackupType constant; the stored name always
        // comes from backupType.name() above.
        String mode = modePrefs.getString("backup_mode", null);

        if (mode != null) {
            setModeUI(BackupType.valueOf(mode));
        }

        startBackupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no mode set the user gets a toast and, if enabled, a 30 ms vibration.
                if (backupType == null) {
                    Util.toastCust(context.getString(R.string.select_backup_mode), context);
                    if (vibrate_enabled)
                        myVib.vibrate(30);
                } else {
                    //Getting selected apps; the list keeps unchecked rows as false entries, which
                    // are dropped so that size() counts the checked apps.
                    checkedApps = list.getCheckedItemPositions().clone();
                    for (int i = checkedApps.size() - 1; i >= 0; i--) {
                        if (!checkedApps.valueAt(i)) checkedApps.delete(checkedApps.keyAt(i));
                    }

                    // Both modes that copy app data are refused without root, before the selection
                    // count is checked.
                    if (!App.isRoot && backupType.equals(BackupType.APP_DATA)) {
                        Dialogs.suDenied(context);
                    } else if (!App.isRoot && backupType.equals(BackupType.DATA_ONLY)) {
                        Dialogs.suDenied(context);
                    } else if (!backupActive & list.getCheckedItemCount() > 0) {
                        String caller = "UserApps";
                        if (systemApp) {
                            caller = "SystemApps";
                        }

                        FragmentManager fm = getFragmentManager();
                        Bundle args = new Bundle();

                        args.putString("caller", caller);
                        // The suggested backup name is the current date and time from
                        // Util.getDateTime.
                        args.putString("name", Util.getDateTime());
                        args.putBoolean("systemApp", systemApp);

                        NewBackup newBackup = new NewBackup();
                        // Retaining the dialog instance keeps it, together with its arguments,
                        // across an activity recreation.
                        newBackup.setRetainInstance(true);
                        newBackup.setArguments(args);

                        newBackup.show(fm, "Dialog Fragment");

                    } else {
                        // Nothing is started, so the snapshot is dropped again.
                        checkedApps.clear();
                        Util.toastCust(context.getString(R.string.select_one_app), context);
                    }
                }
            }
        });

        startBackupButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Util.toastCust(getString(R.string.start_backup), context);
                return true;
            }
        });

        // The button stays hidden until the first row is checked.
        startBackupButton.setVisibility(View.GONE);
        // Loading the package list and icons can be slow, so it runs in BackGroundMagic; the list
        // and buttons stay hidden until it finishes.
        new BackGroundMagic().setContext(context).execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so broadcasts that arrive while the activity is paused are not
        // delivered here.
        unregisterReceiver(asyncComplete);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(asyncComplete, new IntentFilter("AsyncUtil"));
    }

    BroadcastReceiver asyncComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "success" extra counts as success.
            boolean success = intent.getBooleanExtra("success", true);
            AsyncType asyncType = (AsyncType) intent.getSerializableExtra("type");

            // Each listed operation gets a toast made of its name plus "complete" or "failed"; a
            // type not listed in the switch produces nothing.
            switch (asyncType) {
                case FORCE_STOP:
                    if (success) {
                        Util.toastCust(context.getString(R.string.force_stop) + " "
                                + context.getString(R.string.complete), context);
                    } else {
                        Util.toastCust(context.getString(R.string.force_stop) + " "
                                + context.getString(R.string.failed), context);

                    }
                    break;

                case UNINSTALL:
                    if (success) {
                        Util.toastCust(context.getString(R.string.uninstall) + " "
                                + context.getString(R.string.complete), context);
                    } else {
                        Util.toastCust(context.getString(R.string.uninstall) + " "
                                + context.getString(R.string.failed), context);
                    }
                    break;

                case CLEAR_CACHE:
                    if (success) {
                        Util.toastCust(context.getString(R.string.clear_cache) + " "
                                + context.getString(R.string.complete), context);
                    } else {
                        Util.toastCust(context.getString(R.string.clear_cache) + " "
                                + context.getString(R.string.failed), context);
                    }
                    break;

                case CLEAR_DATA:
                    if (success) {
                        Util.toastCust(context.getString(R.string.clear_data) + " "
                                + context.getString(R.string.complete), context);
                    } else {
                        Util.toastCust(context.getString(R.string.clear_data) + " "
                                + context.getString(R.string.failed), context);
                    }
                    break;

                case FREEZE:
                    if (success) {
                        Util.toastCust(context.getString(R.string.freeze) + " "
                                + context.getString(R.string.complete), context);
                    } else {
                        Util.toastCust(context.getString(R.string.freeze) + " "
                                + context.getString(R.string.failed), context);
                    }
                    break;

                case UNFREEZE:
                    if (success) {
                        Util.toastCust(context.getString(R.string.un_freeze) + " "
                                + context.getString(R.string.complete), context);
                    } else {
                        Util.toastCust(context.getString(R.string.un_freeze) + " "
                                + context.getString(R.string.failed), context);
                    }
                    break;
            }
        }
    };

    /**
     * Runs on BackGroundMagic's worker thread and only appends to CustomListViewValuesArr, which
     * onPreExecute emptied beforehand.
     */
    public void setBackupUserList() {
        List<PackageInfo> packageList = packageManager.getInstalledPackages(0);
        // The comparator orders packages by their application labels, so rows appear in label
        // order and not by package name.
        final PackageItemInfo.DisplayNameComparator comparator = new PackageItemInfo.DisplayNameComparator(packageManager);

        Collections.sort(packageList, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo lhs, PackageInfo rhs) {
                return comparator.compare(lhs.applicationInfo, rhs.applicationInfo);
            }
        });

        for (int i = 0; i < packageList.size(); i++) {
            PackageInfo packageInfo = packageList.get(i);

            int flag = 0;
            // FLAG_SYSTEM is bit 0, so flags & FLAG_SYSTEM is 0 or 1: flag 1 keeps system packages
            // and flag 0 keeps user ones.
            if (systemApp) {
                flag = 1;
            }

            // Example: a package with flags 0x80000001 gives 1, which is kept only when systemApp
            // is true; one with flags 0x80000000 gives 0 and shows only in the user list.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == flag) {
                //We don't want to show this app itself on the list.
                if (!packageInfo.applicationInfo.loadLabel(packageManager).toString().equals(
                        context.getString(R.string.app_name))) {

                    BackupModel customBackup = new BackupModel();

                    customBackup.setAppName(packageInfo.applicationInfo.loadLabel(packageManager).toString());
                    customBackup.setAppVersion(packageInfo.versionName);
                    customBackup.setAppIcon(packageInfo.applicationInfo.loadIcon(packageManager));
                    customBackup.setAppDataLocation(packageInfo.applicationInfo.dataDir);
                    String sourceLocation = packageInfo.applicationInfo.sourceDir;
                    customBackup.setAppSourceLocation(sourceLocation);
                    // The size shown is the length of the APK at sourceDir; File.length gives 0 if
                    // that path cannot be read.
                    customBackup.setAppSize(new File(sourceLocation).length());
                    customBackup.setAppPackageName(packageInfo.packageName);

                    CustomListViewValuesArr.add(customBackup);
                }
            }
        }
    }

    /**
     * Rows handle their own clicks and pass the position here; the toggle is done by hand, and the
     * button is hidden again once the last check is removed.
     */
    public void onItemClick(int mPosition) {

        //we want to toggle instead of constantly show.

        if (list.isItemChecked(mPosition)) {
            list.setItemChecked(mPosition, false);
        } else {
            list.setItemChecked(mPosition, true);
        }

        if (list.getCheckedItemCount() < 1) {
            hideBackupButton();
        } else {
            showBackupButton();
        }
    }

    /**
     * Stores the pressed row's model, then opens the options dialog for that position.
     */
    public void onItemLongClick(int mPosition) {

        currentBackupModel = CustomListViewValuesArr.get(mPosition);
        typeDialog(mPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // This takes the list's live array rather than a copy, so checkedApps now follows later
        // check changes.
        checkedApps = list.getCheckedItemPositions();
        ArrayList<Integer> checkedPositions = new ArrayList<Integer>();

        // Nothing is saved before the background load has built the adapter, so savedChecks stays null
        // after such a recreation.
        if (adapter != null) {
            // Only positions that are checked are stored; an unchecked position, or one the array
            // never held, reads as false.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (checkedApps.get(i)) {
                    checkedPositions.add(Integer.valueOf(i));
                }
            }

            savedInstanceState.putIntegerArrayList("checked", checkedPositions);
            // The first visible position is saved as "scroll" and read back into scrolled.
            savedInstanceState.putInt("scroll", list.getFirstVisiblePosition());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        savedChecks = savedInstanceState.getIntegerArrayList("checked");
        scrolled = savedInstanceState.getInt("scroll");
        // Cleared because the background load refills the list from scratch; only the call from
        // onCreate, before the load starts, does so, as the framework's later call comes while the
        // worker thread may be filling it.
        if (list == null) {
            CustomListViewValuesArr.clear();
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.backup_select, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog gets the row position in its arguments, so any action it starts refers back to
     * CustomListViewValuesArr by that index.
     */
    public void typeDialog(int position) {
        FragmentManager fm = getFragmentManager();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putBoolean("systemApp", false);

        BackupOptionsDialog backupOptionsDialog = new BackupOptionsDialog();
        backupOptionsDialog.setRetainInstance(true);
        backupOptionsDialog.setArguments(args);
        backupOptionsDialog.show(fm, "Dialog Fragment");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both branches confirm in a dialog first; position must still index the same row when OK is
     * pressed, because the model is captured up front while the removal uses the index.
     */
    public void uninstall(final int position) {
        final BackupModel tempValues = CustomListViewValuesArr.get(position);
        final Drawable icon = tempValues.getAppIcon();

        if (systemApp) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.uninstall) + " " + tempValues.getAppName())
                    .setMessage(context.getString(R.string.system_warning_uninstall))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Runs in order: remount /system writable, force-stop the app, clear
                            // its data, delete its APK at sourceDir, then remount /system
                            // read-only.
                            String[] uninstallCommand = {"busybox mount -o rw,remount /proc /system",
                                    "am force-stop " + tempValues.getAppPackageName(),
                                    "pm clear " + tempValues.getAppPackageName(),
                                    "rm " + tempValues.getAppSourceLocation(),
                                    "busybox mount -o ro,remount /proc /system"};

                            new SuUtils.SuSynctask()
                                    .startTask(context, uninstallCommand, AsyncType.UNINSTALL).execute();

                            // The row disappears at once, before the root task reports its result
                            // through the AsyncUtil broadcast; the checks below it move up with
                            // their apps.
                            for (int j = position; j < list.getCount(); j++) {
                                // Example with five rows where rows 3 and 4 are checked and row 2
                                // is removed: row 2 takes row 3's check and row 3 takes row 4's;
                                // the last row reads position 5, which is unset and so gives
                                // false.
                                list.setItemChecked(j, list.isItemChecked(j + 1));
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

        } else {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.uninstall) + " " + tempValues.getAppName())
                    .setMessage(context.getString(R.string.user_warning_uninstall))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialogInterface, int i) {
                            // A user app is removed with a single pm uninstall run as root; the
                            // row is then dropped in the same way as in the system branch.
                            String[] commands = {"pm uninstall " + tempValues.getAppPackageName()};

                            new SuUtils.SuSynctask().startTask(context, commands, AsyncType.UNINSTALL).execute();
                            for (int j = position; j < list.getCount(); j++) {
                                list.setItemChecked(j, list.isItemChecked(j + 1));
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
    }

    /**
     * Expects checkedApps to hold only checked positions, as left by the start button, because its
     * size is passed to the progress view as the app count.
     */
    public void startBackup(String name) {

        startBackupButton.setVisibility(View.GONE);

        Bundle args = new Bundle();

        args.putBoolean("systemApp", systemApp);
        args.putString("type", "backup");
        args.putInt("size", checkedApps.size());

        progressFragment.setArguments(args);

        // Set before the fragment appears so that back from now on asks for a cancel instead of
        // closing the screen.
        backupActive = true;
        fragmentTransaction = fragmentManager.beginTransaction();
        // The progress fragment replaces the contents of user_frame, whose background is then set
        // to match the theme because the list behind it is covered.
        fragmentTransaction.replace(R.id.user_frame, progressFragment);
        fragmentTransaction.commit();

        if (!DARK_THEME) {
            frameLayout.setBackgroundColor(getResources().getColor(R.color.bg_light));
        } else {
            frameLayout.setBackgroundColor(getResources().getColor(R.color.bg_dark));
        }

        actionBar.hide();

        // Iterates up to adapter.getCount(), so only positions that still have rows are used, in
        // list order.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (checkedApps.get(i)) {
                SELECTED_APPS.add(CustomListViewValuesArr.get(i));
            }
        }

        // The root is the "backup_location" preference or, if unset, the backup folder on external
        // storage; for example, root R and name N give R/N/.
        String defaultBackupLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getString(R.string.backup_folder);
        String backupLocation = sp.getString("backup_location", defaultBackupLocation) + File.separator + name + File.separator;
        BACKUP_DIR = backupLocation;

        // The service gets the mode, the selected models, the folder with its trailing separator,
        // and whether they are system apps.
        BackupService.performBackup(context, backupType, SELECTED_APPS, backupLocation, systemApp);
    }

    /**
     * Collects the same selection and folder as startBackup, but hands the work to a cloud
     * activity and closes this screen instead of showing progress here.
     */
    public void startCloudBackup(String name, CloudType cloudType) {
        startBackupButton.setVisibility(View.GONE);

        Bundle args = new Bundle();

        args.putBoolean("systemApp", systemApp);
        args.putString("type", "backup");
        args.putInt("size", checkedApps.size());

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

        args.putSerializable("backupType", backupType);
        args.putString("backupLocation", backupLocation);
        args.putBoolean("system", systemApp);

        // Only Google Drive and Dropbox start an activity; for any other value the screen still
        // finishes without one.
        switch (cloudType) {
            case GOOGLE_DRIVE:
                Intent intent = new Intent(context, GoogleDriveActivity.class);
                intent.putExtras(args);
                startActivity(intent);
                break;
            case DROP_BOX:
                Intent dbIntent = new Intent(context, DropBoxActivity.class);
                dbIntent.putExtras(args);
                startActivity(dbIntent);
                break;
        }

        finish();
    }

    /**
     * Undoes the backup state in the reverse order it was set up: selection, background colour,
     * action bar, progress fragment and checks. It then stops the service and reports
     * RESULT_CODE_BACKUP_DONE to the caller before closing.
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
        // While a backup runs, back asks through a dialog whether to cancel instead of leaving.
        if (backupActive) {
            Dialogs.cancelOperationDialog(context, CallerType.USER_BACKUP, "backup");
        } else {
            finish();
        }
    }

    /**
     * The visibility check keeps the slide animation from replaying when the button is already
     * hidden; showBackupButton does the same for shown.
     */
    private void hideBackupButton() {
        if (startBackupButton.getVisibility() == View.VISIBLE) {
            startBackupButton.startAnimation(slideDown);
            startBackupButton.setVisibility(View.GONE);
        }
    }

    private void showBackupButton() {
        if (startBackupButton.getVisibility() != View.VISIBLE) {
            startBackupButton.startAnimation(slideUp);
            startBackupButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes only the icon and label of the mode button; the mode in use is the backupType field.
     */
    private void setModeUI(BackupType backupType) {
        switch (backupType) {
            case APP_ONLY:
                backupModeState.setImageResource(R.drawable.ic_app_nodata);
                backupModeText.setText(context.getString(R.string.only_app));
                break;
            case APP_DATA:
                backupModeState.setImageResource(R.drawable.ic_app_data);
                backupModeText.setText(context.getString(R.string.app_plus_data));
                break;
            case DATA_ONLY:
                backupModeState.setImageResource(R.drawable.ic_action_data);
                backupModeText.setText(context.getString(R.string.only_data));
                break;
        }
    }

    /**
     * Loads the app list off the UI thread: onPreExecute and onPostExecute run on the UI thread
     * around doInBackground.
     */
    private class BackGroundMagic extends AsyncTask<Void, Void, Void> {
        private Context context = null;

        public BackGroundMagic setContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        protected void onPreExecute() {
            // Emptied here because setBackupUserList only appends, so a second load would
            // otherwise duplicate every row.
            CustomListViewValuesArr.clear();
            list.setVisibility(View.GONE);
            loading = (ProgressBar) findViewById(R.id.loading);
            buttonPanel.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The adapter is built on the worker thread but attached to the list only in
            // onPostExecute, on the UI thread.
            setBackupUserList();
            adapter = new CustomBackupAdapter((Activity) context, CustomListViewValuesArr, res);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loading.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(adapter);

            // All checks are dropped first so only the restored positions in savedChecks end up checked.
            for (int i = 0; i < list.getCount(); i++) {
                list.setItemChecked(i, false);
            }

            // clearChoices also drops the state held in the list's checked-position array, which
            // the loop above left as false entries.
            list.clearChoices();
            buttonPanel.setVisibility(View.VISIBLE);

            // Brings the mode button in line with the current mode after the panel becomes
            // visible.
            if (backupType != null) {
                setModeUI(backupType);
            }

            // No saved selection exists if the state was saved before the list was loaded
            if (savedChecks != null) {
                // Each saved position is checked again; the start button's visibility is left as
                // it is.
                for (int i = 0; i < savedChecks.size(); i++) {
                    list.setItemChecked(savedChecks.get(i), true);
                }
            }
        }
    }
}
