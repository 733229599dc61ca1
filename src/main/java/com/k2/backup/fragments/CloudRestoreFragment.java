/*
 * Shows the backups that can be restored from Dropbox and lets the user pick apps and a restore
 * mode. A progress bar shows until the host calls setRestoreAppModels. Row taps come in through
 * onItemClick and onItemLongClick; they toggle checks and show or hide the start button. The mode
 * button cycles restoreType, keeps dataSet and appSet in step and saves the mode name in
 * mode_preferences. Starting a restore copies the checked models into SELECTED_APPS, hands them
 * and the mode to DropBoxActivity and calls startDownload. restoreActive then blocks a second
 * start until cancelRestore clears it.
 */
package com.k2.backup.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.k2.backup.Adapters.RestoreAppAdapter;
import com.k2.backup.DialogFragment.RestoreAppDialog;
import com.k2.backup.DropBoxActivity;
import com.k2.backup.Enum.BackupType;
import com.k2.backup.Enum.CloudType;
import com.k2.backup.ObjectModels.RestoreAppModel;
import com.k2.backup.R;
import com.k2.backup.util.Util;

import java.util.ArrayList;

public class CloudRestoreFragment extends Fragment {
    private ListView appListView;
    private ProgressBar loading;
    private FrameLayout startRestoreButton;
    private LinearLayout buttonPanel, selectAll, selectNone, selectData;
    private ImageView restoreModeState;
    private TextView restoreStateText, appListError;
    private RestoreAppAdapter adapter;
    Context mContext;
    /**
     * This flag is static and so shared by all instances. onCreateView resets it to false, a
     * started download sets it to true, and cancelRestore sets it back to false.
     */
    public static boolean restoreActive = false;
    /**
     * setRestoreAppModels replaces this list as a whole. List positions index into it, and the
     * adapter is built on the same list object.
     */
    ArrayList<RestoreAppModel> restoreAppModels = new ArrayList<>();
    /**
     * This list is handed to the activity as currentRestoreAppList, so clearing or refilling it
     * here changes the list the activity holds as well.
     */
    public ArrayList<RestoreAppModel> SELECTED_APPS = new ArrayList<>();
    public RestoreAppModel currentRestoreAppModel = new RestoreAppModel();
    /**
     * This is set only when the host is a DropBoxActivity. The start button uses it directly, so a
     * restore can only start under that host.
     */
    DropBoxActivity dropBoxActivity;
    private int mLastFirstVisibleItem;
    /**
     * dataSet and appSet together encode the restore mode. Both false means no mode is chosen, and
     * starting a restore is refused. Both start true, matching the default APP_DATA mode.
     */
    private boolean easy_install_enabled, dataSet = true;
    private BackupType restoreType;
    public boolean vibrate_enabled ,appSet = true;
    /**
     * Holds the array that getCheckedItemPositions returned at the last press of the start button.
     */
    public SparseBooleanArray checkedApps = new SparseBooleanArray();
    private Animation slideUp, slideDown;
    private SharedPreferences sp, sortingPreferences;
    /**
     * Read from the arguments set by newInstance, and passed to the detail dialog as its path.
     */
    private String basePath = null;

    /**
     * Use this factory rather than the constructor. onCreateView reads basePath from the
     * arguments, and getArguments returns null when none were set.
     */
    public static CloudRestoreFragment newInstance(String basePath) {
        CloudRestoreFragment fragment = new CloudRestoreFragment();
        Bundle args = new Bundle();
        args.putString("basePath", basePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cloud_restore, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_fragment_cloud_restore);
        mContext = getActivity();
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The default preferences hold the user settings, while this separate file holds only the
        // saved restore mode.
        sortingPreferences = mContext.getSharedPreferences("mode_preferences", Context.MODE_PRIVATE);
        // This is set before initUI because initUI may replace it with the saved mode.
        restoreType = BackupType.APP_DATA;
        // Resetting the shared flag means a newly built view does not start out blocked by an
        // earlier instance's restore.
        restoreActive = false;
        easy_install_enabled = sp.getBoolean("easy_install_enabled", false);
        vibrate_enabled = sp.getBoolean("vibrate_enabled", true);
        if (mContext instanceof DropBoxActivity) {
            dropBoxActivity = (DropBoxActivity) mContext;
        }
        // initUI must run before anything that touches the views, including setRestoreAppModels.
        initUI(rootView);

        basePath = getArguments().getString("basePath");
        return rootView;
    }

    //Init ui method
    private void initUI(View rootView) {

        appListView = (ListView) rootView.findViewById(R.id.restore_app_list);
        buttonPanel = (LinearLayout) rootView.findViewById(R.id.button_panel);
        startRestoreButton = (FrameLayout) rootView.findViewById(R.id.restore_start);
        selectAll = (LinearLayout) buttonPanel.findViewById(R.id.select_all_button);
        selectNone = (LinearLayout) buttonPanel.findViewById(R.id.select_none_button);
        selectData = (LinearLayout) buttonPanel.findViewById(R.id.select_data_button);
        restoreModeState = (ImageView) buttonPanel.findViewById(R.id.data_state);
        loading = (ProgressBar) rootView.findViewById(R.id.loading);
        restoreStateText = (TextView) buttonPanel.findViewById(R.id.mode_text);
        appListError = (TextView) rootView.findViewById(R.id.error_text);

        slideUp = AnimationUtils.loadAnimation(mContext, R.anim.exit_slide_up);
        slideDown = AnimationUtils.loadAnimation(mContext, R.anim.exit_slide_down);

        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks every row currently in the list, then brings up the start button.
                for (int i = 0; i < appListView.getCount(); i++)
                    appListView.setItemChecked(i, true);
                showRestoreButton();
            }
        });

        selectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < appListView.getCount(); i++)
                    appListView.setItemChecked(i, false);
                hideRestoreButton();
            }
        });

        selectData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each press moves the mode one step through the cycle APP_DATA, DATA_ONLY,
                // APP_ONLY and back to APP_DATA. For example, one press from the default APP_DATA
                // gives DATA_ONLY, with dataSet true and appSet false.
                switch (restoreType) {
                    case APP_ONLY:
                        restoreType = BackupType.APP_DATA;
                        dataSet = true;
                        appSet = true;
                        restoreModeState.setImageResource(R.drawable.ic_app_data);
                        restoreStateText.setText(R.string.app_plus_data);
                        break;
                    case APP_DATA:
                        restoreType = BackupType.DATA_ONLY;
                        dataSet = true;
                        appSet = false;
                        restoreModeState.setImageResource(R.drawable.ic_action_data);
                        restoreStateText.setText(R.string.only_data);
                        break;
                    case DATA_ONLY:
                        restoreType = BackupType.APP_ONLY;
                        dataSet = false;
                        appSet = true;
                        restoreModeState.setImageResource(R.drawable.ic_app_nodata);
                        restoreStateText.setText(R.string.only_app);
                        break;
                    default:
                        break;
                }
                // The mode is saved on every press under backup_mode, and the block below reads it
                // back the next time the view is built.
                sortingPreferences.edit().putString("backup_mode", restoreType.name()).apply();

            }
        });

        // Restores the saved mode. valueOf throws if the stored string is not a BackupType name.
        // With nothing saved, the mode stays APP_DATA with dataSet and appSet true.
        String mode = sortingPreferences.getString("backup_mode", null);
        if (mode != null) {
            restoreType = BackupType.valueOf(mode);
            switch (restoreType) {
                case APP_ONLY:
                    dataSet = false;
                    appSet = true;
                    restoreModeState.setImageResource(R.drawable.ic_app_nodata);
                    restoreStateText.setText(getString(R.string.only_app));
                    break;
                case APP_DATA:
                    dataSet = true;
                    appSet = true;
                    restoreModeState.setImageResource(R.drawable.ic_app_data);
                    restoreStateText.setText(getString(R.string.app_plus_data));
                    break;
                case DATA_ONLY:
                    dataSet = true;
                    appSet = false;
                    restoreModeState.setImageResource(R.drawable.ic_action_data);
                    restoreStateText.setText(getString(R.string.only_data));
                    break;
                default:
                    break;
            }
        }

        startRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When both flags are false no mode is set, so the user is asked to choose one. If
                // vibration is enabled, the device also vibrates for 30 ms through the host's
                // vibrator.
                if (!dataSet && !appSet) {
                    Util.toastCust(getString(R.string.select_restore_mode), mContext);
                    if (vibrate_enabled)
                        dropBoxActivity.myVib.vibrate(30);
                    return;
                }

                checkedApps = appListView.getCheckedItemPositions();

                if (!restoreActive && checkedApps.size() > 0) {
                    // Cleared only here: while a restore runs, this list is the one it restores.
                    SELECTED_APPS.clear();
                    // Walks every adapter position and copies the model for each checked one, so
                    // SELECTED_APPS keeps list order. For example, with rows 0 and 2 of 3 checked,
                    // it holds models 0 and 2.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (checkedApps.get(i)) {
                            RestoreAppModel tempValues = restoreAppModels.get(i);
                            SELECTED_APPS.add(tempValues);
                        }
                    }


                    // The type is derived from the two flags rather than from restoreType.
                    // APP_DATA covers the case where both flags are true.
                    BackupType backupType = BackupType.APP_DATA;
                    if (!dataSet && appSet) {
                        backupType = BackupType.APP_ONLY;
                    } else if (dataSet && !appSet) {
                        backupType = BackupType.DATA_ONLY;
                    }

                    // The restore is marked active before the download starts, so a second press
                    // falls into the else branch until cancelRestore runs.
                    restoreActive = true;
                    dropBoxActivity.backupType = backupType;
                    dropBoxActivity.currentRestoreAppList = SELECTED_APPS;
                    dropBoxActivity.startDownload();

                } else {
                    if (checkedApps.size() < 1) {
                        Util.toastCust(getString(R.string.select_one_app), mContext);
                    } else if (restoreActive) {
                        Util.toastCust(getString(R.string.another_operation_running), mContext);
                    }
                    checkedApps.clear();

                }

            }

        });
        startRestoreButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Util.toastCust(getString(R.string.restore), mContext);
                return true;
            }
        });

    }

    /**
     * The visibility check stops the slide animation from replaying when the button is already
     * hidden.
     */
    private void hideRestoreButton() {
        if (startRestoreButton.getVisibility() == View.VISIBLE) {
            startRestoreButton.startAnimation(slideDown);
            startRestoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * The visibility check stops the slide animation from replaying when the button is already
     * shown.
     */
    private void showRestoreButton() {
        if (startRestoreButton.getVisibility() != View.VISIBLE) {
            startRestoreButton.startAnimation(slideUp);
            startRestoreButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
    }

    /**
     * When this fragment detaches, asks the host's fetch task, if one exists, to cancel with
     * interruption allowed.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (dropBoxActivity != null && dropBoxActivity.dropBoxBackupFetch != null) {
            dropBoxActivity.dropBoxBackupFetch.cancel(true);
        }

    }

    /**
     * Handles three cases, and hides the loading bar in each. A null list installs no adapter and
     * shows the given error, or a generic one. An empty list installs an adapter and shows the
     * given error, or no_restore_apps. A non-empty list shows the button panel. The adapter
     * receives this same list object, so removals in backupDeleted appear after
     * notifyDataSetChanged. This needs the views from onCreateView to exist.
     */
    public void setRestoreAppModels(ArrayList<RestoreAppModel> restoreAppModels, String error) {
        this.restoreAppModels = restoreAppModels;
        if (this.restoreAppModels != null) {
            loading.setVisibility(View.GONE);
            adapter = new RestoreAppAdapter(getActivity(), restoreAppModels, getResources());
            appListView.setAdapter(adapter);
            appListError.setVisibility(View.GONE);

            if (this.restoreAppModels.size() < 1) {
                appListError.setVisibility(View.VISIBLE);
                if (error == null) {
                    appListError.setText(R.string.no_restore_apps);
                } else {
                    appListError.setText(error);
                }
            } else {
                buttonPanel.setVisibility(View.VISIBLE);
            }
        } else {
            loading.setVisibility(View.GONE);
            appListError.setVisibility(View.VISIBLE);
            if (error == null) {
                appListError.setText(R.string.something_went_wrong);
            } else {
                appListError.setText(error);
            }
        }

    }

    /**
     * Toggles the row's check by hand, then sets the start button from the checked count. For
     * example, unchecking the last checked row brings the count to 0 and hides the button.
     */
    public void onItemClick(int	position) {
            if (appListView.isItemChecked(position)) {
                appListView.setItemChecked(position, false);

            } else {
                appListView.setItemChecked(position, true);
            }

            if (appListView.getCheckedItemCount() < 1) {
                hideRestoreButton();
            } else {
                showRestoreButton();
            }
    }

    public void onItemLongClick(int position) {
        // Remembers the long-pressed model so that other code can read it while the dialog is
        // open.
        currentRestoreAppModel = restoreAppModels.get(position);
        typeDialog(position);
    }

    /**
     * Passes the row position, basePath and a fixed DROP_BOX cloud type to the dialog. The size
     * argument comes from checkedApps as read at the last start press, so it can differ from the
     * rows checked now.
     */
    public void typeDialog(int position) {
        RestoreAppDialog restoreAppDialog = RestoreAppDialog.newInstance(true);
        Bundle args = restoreAppDialog.getArguments();
        args.putInt("position", position);
        args.putInt("size", checkedApps.size());
        args.putString("path", basePath);
        args.putSerializable("cloudType", CloudType.DROP_BOX);
        restoreAppDialog.setRetainInstance(true);
        restoreAppDialog.setArguments(args);
        restoreAppDialog.show(getFragmentManager(), "Dialog Fragment");
    }

    /**
     * Ends the active state and empties SELECTED_APPS. If the activity still holds that same list
     * as currentRestoreAppList, its list becomes empty too.
     */
    public void cancelRestore() {
        restoreActive = false;
        SELECTED_APPS.clear();

    }

    /**
     * Removes the model when the list contains it, matched by equals, and refreshes the adapter.
     * When no backups remain, the host activity is finished, which closes the restore screen.
     */
    public void backupDeleted(RestoreAppModel restoreAppModel) {
        if (restoreAppModels.contains(restoreAppModel)) {
            restoreAppModels.remove(restoreAppModel);
        }
        adapter.notifyDataSetChanged();
        if (restoreAppModels.size() < 1) {
            getActivity().finish();
        }
    }

}
