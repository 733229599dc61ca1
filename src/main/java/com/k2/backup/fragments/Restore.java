/*
 * Lists the backup folders found under the configured backup location, lets the user open, delete
 * or sort them, and fetches cloud backups through a footer row. onCreateView reads the location
 * and calls refresh. Before Android M, refresh goes straight to accessGranted; on M and later it
 * hands over to the activity's permission check. accessGranted starts BackGroundMagic, whose
 * onPostExecute builds the adapter, the footer and the saved sort order. Static fields (adapter,
 * fm, dialogDir, paused) are shared with static typeDialog and with outside callers. onAttach
 * registers a receiver for cloud operation results, and onDetach unregisters it.
 */
package com.k2.backup.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.k2.backup.Adapters.RestoreDirAdapter;
import com.k2.backup.App;
import com.k2.backup.AsyncClasses.DropBoxFileFetch;
import com.k2.backup.DialogFragment.RestoreDirectoryDialog;
import com.k2.backup.Enum.CloudType;
import com.k2.backup.MainActivity;
import com.k2.backup.ObjectModels.RestoreDirModel;
import com.k2.backup.R;
import com.k2.backup.RestoreActivity;
import com.k2.backup.intentService.DropBoxDownloadService;
import com.k2.backup.util.Constants;
import com.k2.backup.util.Dialogs;
import com.k2.backup.util.DropBoxHelper;
import com.k2.backup.util.FileUtils;
import com.k2.backup.util.JsonHelper;
import com.k2.backup.util.PermissionUtils;
import com.k2.backup.util.RestoreDirSizeComparatorAsc;
import com.k2.backup.util.RestoreDirSizeComparatorDsc;
import com.k2.backup.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Restore extends Fragment {
    static public final String ARG_SECTION_NUMBER = null;

    DropBoxFileFetch dropBoxFileFetch;

    /**
     * These are static, so each new onCreateView or onPostExecute overwrites them for every
     * instance; the static typeDialog reaches the fragment manager only through fm.
     */
    private static RestoreDirAdapter adapter;
    private static Activity main;
    private static Context context;
    private static FragmentManager fm;
    private Resources res;
    private static ListView dirList;
    /**
     * Backing list of the adapter, indexed by the positions passed to the click, delete and
     * long-click methods; onPostExecute replaces it with a freshly built list rather than filling
     * it.
     */
    private ArrayList<RestoreDirModel> CustomListViewValuesArr = new ArrayList<>();
    TextView noBackups;
    private ProgressBar loading;
    /**
     * Folder names from the last listing that returned; it stays null until one does.
     */
    private ArrayList<String> fileList;
    MainActivity mainActivity;
    private File backupLocationFile;
    View footer;
    ProgressDialog progressDialog;
    /**
     * Entry chosen by the last long click, stored before the dialog is shown.
     */
    public static RestoreDirModel dialogDir = new RestoreDirModel();

    View.OnClickListener makeBackup;
    View.OnClickListener permissionRequest;
    View.OnClickListener dummy;
    View.OnClickListener cloudFetchClickListener;

    /**
     * Set when a cloud fetch has to authenticate first, so that onResume can finish the fetch once
     * the authentication flow returns.
     */
    boolean fetchCloud = false;
    /**
     * Row to drop when a delete broadcast reports success; -1 means none is pending, and the
     * receiver resets it after use.
     */
    public int deletePosition = -1;
    /**
     * While true, the receiver ignores every broadcast.
     */
    public static boolean paused = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_restore, container, false);

        dirList = (ListView) rootView.findViewById(R.id.restore_dir_list);
        noBackups = (TextView) rootView.findViewById(R.id.no_backup);
        context = getActivity();

        mainActivity = (MainActivity) context;
        fm = getFragmentManager();

        // The default is the named folder under external storage; a saved "backup_location"
        // preference overrides it.
        String defaultBackupLocation = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.backup_folder);
        String backupLocation = mainActivity.sp.getString("backup_location", defaultBackupLocation);
        backupLocationFile = new File(backupLocation);


        makeBackup = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.backRes.mViewPager.setCurrentItem(0);
            }
        };

        permissionRequest = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                PermissionUtils.requestPermission(Constants.PERMISSION_STORAGE_REQUEST_CODE, getActivity());
            }
        };

        dummy = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };

        // Only works with the "extra_pack" stat, otherwise it shows a purchase dialog. If already
        // authenticated it fetches the root "/" at once; otherwise it raises fetchCloud and starts
        // authentication, and onResume resumes from there.
        cloudFetchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(App.getStat("extra_pack")) {

                    ImageView cloudImage = ((ImageView) footer.findViewById(R.id.cloud_logo));
                    ProgressBar progressBar = ((ProgressBar) footer.findViewById(R.id.fetch_cloud_progress));
                    TextView loadingText = ((TextView) footer.findViewById(R.id.restore_dir_time));

                    cloudImage.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    loadingText.setText("Loading...");
                    if (DropBoxHelper.isAuthenticated()) {
                        dropBoxFileFetch = new DropBoxFileFetch();
                        dropBoxFileFetch.startTask(context, "/", DropBoxHelper.getApi()).execute();
                    } else {
                        fetchCloud = true;
                        DropBoxHelper.startAuthentication(context);
                    }
                    // Swapping in the no-op listener stops repeated taps from starting a second
                    // fetch; setCloudError and the auth-failure path in onResume put the real
                    // listener back.
                    footer.setOnClickListener(dummy);
                }
                else {
                    Dialogs.purchaseDialog(context, "extra_pack");
                }
            }
        };

        res = getResources();
        loading = (ProgressBar) rootView.findViewById(R.id.loading);
        main = getActivity();

        refresh();
        // Clears fetchCloud after a view is rebuilt, so a flag left from an earlier view does not
        // trigger a fetch in onResume.
        fetchCloud = false;
        return rootView;
    }

    /**
     * Devices before Android M grant storage access at install time, so the load starts directly;
     * later versions go through the activity's permission check.
     */
    public void refresh()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            mainActivity.checkPermissions();
        }
        else
        {
            accessGranted();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before checking the result, so returning to the fragment again does
        // not repeat the attempt.
        if(fetchCloud) {
            fetchCloud = false;
            if (DropBoxHelper.wasAuthenticationSuccessful()) {
                dropBoxFileFetch = new DropBoxFileFetch();
                dropBoxFileFetch.startTask(context, "/", DropBoxHelper.getApi()).execute();
            } else {
                Util.toast("Cloud fetch failed", context);
                setCloudError("Authentication failed");
                footer.setOnClickListener(cloudFetchClickListener);
            }
        }
    }

    /**
     * Builds one model per name in fileList. The path is the location, a separator and the name;
     * for example "/sdcard/Backups" with "Apps_1" gives "/sdcard/Backups/Apps_1", and the
     * properties file is read inside it. It returns a new list instead of touching the shared one,
     * because it runs on the worker thread. A null fileList gives an empty list.
     */
    private ArrayList<RestoreDirModel> populateRestoreDirList(){
        ArrayList<RestoreDirModel> found = new ArrayList<>();
        if(fileList!=null) {

            for (int i = 0; i < fileList.size(); i++) {
                RestoreDirModel tempValues = new RestoreDirModel();

                tempValues.setDIR_NAME(fileList.get(i));
                tempValues.setDIR_PATH(backupLocationFile.toString()+File.separator+fileList.get(i));
                tempValues.setDIR_SIZE(FileUtils.dirSize(new File(backupLocationFile.toString()+File.separator+fileList.get(i))));

                String proFile;
                File oldPro = new File(backupLocationFile.toString()+File.separator+fileList.get(i)+File.separator+"backProp.json");
                File newPro = new File(backupLocationFile.toString()+File.separator+fileList.get(i)+File.separator+"mainBackProp.json");


                // When both properties files exist, backProp.json wins over mainBackProp.json.
                if(oldPro.exists()){
                    proFile = FileUtils.readTextFromFile(backupLocationFile.toString()+File.separator+fileList.get(i)+File.separator+"backProp.json");
                }
                else{
                    proFile = FileUtils.readTextFromFile(backupLocationFile.toString()+File.separator+fileList.get(i)+File.separator+"mainBackProp.json");
                }

                tempValues = JsonHelper.getRestoreDirModel(proFile, tempValues);

                // A folder whose properties could not be read gets no type and is left out.
                if (tempValues.getBackupType() != null)
                    found.add(tempValues);

            }
        }
        return found;
    }



    /**
     * A row whose folder still exists opens RestoreActivity with its name and path. A row whose
     * folder has disappeared is removed from the list with a message.
     */
    public void onRestoreItemClick(int position) {

        RestoreDirModel tempValues = CustomListViewValuesArr.get(position);
        File backupFile = new File(tempValues.getDIR_PATH());
        if (backupFile.exists()) {
            Intent intent = new Intent(main, RestoreActivity.class);
            intent.putExtra("name", tempValues.getDIR_NAME());
            intent.putExtra("path", tempValues.getDIR_PATH());
            context.startActivity(intent);
        }
        else {
            Util.toastCust(getString(R.string.backup_file_missing), context);
            CustomListViewValuesArr.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The cloud flag decides whether the dialog is built for a Dropbox entry or for a local one.
     */
    public void onRestoreItemLongClick(int position, boolean cloud)
    {
        dialogDir = CustomListViewValuesArr.get(position);
        typeDialog(position, cloud);
    }


    /**
     * This is static, so it depends on fm from the latest onCreateView. It writes "position"
     * straight into the bundle the factory returns, so both factories must set arguments.
     * setRetainInstance keeps the dialog across configuration changes.
     */
    public static void typeDialog(int position, boolean cloud) {
        RestoreDirectoryDialog restoreDirDialog;

        if(cloud){
            restoreDirDialog = RestoreDirectoryDialog.newCloudInstance(CloudType.DROP_BOX);
        }
        else {
            restoreDirDialog = RestoreDirectoryDialog.newInstance();
        }

        Bundle args = restoreDirDialog.getArguments();
        args.putInt("position", position);
        restoreDirDialog.setRetainInstance(true);
        restoreDirDialog.setArguments(args);
        restoreDirDialog.show(fm, "Dialog Fragment");
    }


    /**
     * The row goes first, then the files on disk if a path is given. The receiver passes null
     * after a successful delete broadcast, so only the row is dropped.
     */
    public void deleteDir(int position, String path)
    {
        CustomListViewValuesArr.remove(position);
        adapter.notifyDataSetChanged();
        if (path!=null){
            FileUtils.deleteTarget(path);
        }
        // When the last entry goes, the empty-state text turns into a shortcut to the backup page;
        // the list stays shown for its cloud-fetch footer.
        if(CustomListViewValuesArr.size()<1) {
            loading.setVisibility(View.GONE);
            dirList.setVisibility(View.VISIBLE);
            noBackups.setVisibility(View.VISIBLE);
            noBackups.setText(R.string.no_backup);
            noBackups.setOnClickListener(makeBackup);
        }
    }

    //0 for name-asc, 1 for size-asc, 2 for size-desc, 3 for date-asc, 4 for date-desc
    public void sort(int sortMode)
    {

            // The mode comes from the "restore_dir_sorting" preference, 0 by default. Each case
            // sorts the shared list in place and notifies the adapter; any other value leaves the
            // order unchanged.
            switch (sortMode)
            {
                // Names are lowercased before comparing. Plain compareTo would put "Contacts"
                // before "apps" because 'C' (67) sorts below 'a' (97); lowercased, "apps" comes
                // first.
                case 0: Comparator<RestoreDirModel> nameAscComparator = new Comparator<RestoreDirModel>() {

                    public int compare(RestoreDirModel object1, RestoreDirModel object2) {
                        return object1.getDIR_NAME().toLowerCase().compareTo(object2.getDIR_NAME().toLowerCase());
                    }
                };
                    Collections.sort(CustomListViewValuesArr, nameAscComparator);
                    adapter.notifyDataSetChanged();
                    break;
                //case 1 sorts by size in ascending order
                case 1: RestoreDirSizeComparatorAsc sizeAscComparator = new RestoreDirSizeComparatorAsc()
                {
                    @Override
                    public int compare(RestoreDirModel o1, RestoreDirModel o2) {
                        return super.compare(o1, o2);
                    }
                };
                    Collections.sort(CustomListViewValuesArr, sizeAscComparator);
                    adapter.notifyDataSetChanged();
                    break;
                //case 2 sorts by size in descending order
                case 2: RestoreDirSizeComparatorDsc sizeDscComparator = new RestoreDirSizeComparatorDsc(){
                    @Override
                    public int compare(RestoreDirModel o1, RestoreDirModel o2) {
                        return super.compare(o1, o2);
                    }
                };
                    Collections.sort(CustomListViewValuesArr, sizeDscComparator);
                    adapter.notifyDataSetChanged();
                    break;
                case 3: Comparator<RestoreDirModel> dateAscComparator = new Comparator<RestoreDirModel>() {

                    public int compare(RestoreDirModel object1, RestoreDirModel object2) {
                        return object1.getBACKUP_DATE().compareTo(object2.getBACKUP_DATE());
                    }
                };
                    Collections.sort(CustomListViewValuesArr, dateAscComparator);
                    adapter.notifyDataSetChanged();
                    break;
                // Swapping the operands of the ascending date comparison reverses the order.
                case 4: Comparator<RestoreDirModel> dateDscComparator = new Comparator<RestoreDirModel>() {

                    public int compare(RestoreDirModel object1, RestoreDirModel object2) {
                        return object2.getBACKUP_DATE().compareTo(object1.getBACKUP_DATE());
                    }
                };
                    Collections.sort(CustomListViewValuesArr, dateDscComparator);
                    adapter.notifyDataSetChanged();
                    break;
                default:break;
            }

    }

    /**
     * Hides any earlier empty or permission text before the reload.
     */
    public void accessGranted()
    {
        noBackups.setVisibility(View.GONE);
        new BackGroundMagic().setContext(context).execute();
    }

    /**
     * The empty-state text becomes a tap target that asks for storage permission again.
     */
    public void accessDenied()
    {
        loading.setVisibility(View.GONE);
        noBackups.setText(R.string.request_storage_permission);
        noBackups.setOnClickListener(permissionRequest);
        noBackups.setVisibility(View.VISIBLE);
    }

    /**
     * Cloud entries are appended after local ones, and the footer and the empty-state text are
     * removed once any arrives; with an empty list the footer stays.
     */
    public void addCloudFiles(ArrayList<RestoreDirModel> fileList){
        for(RestoreDirModel restoreDirModel : fileList){
            noBackups.setVisibility(View.GONE);
            CustomListViewValuesArr.add(restoreDirModel);
            adapter.notifyDataSetChanged();
            dirList.removeFooterView(footer);
        }
    }

    /**
     * Puts the footer back to its idle look with the error text and a retry hint, and restores the
     * click listener that a fetch had swapped out. footer is only set in onPostExecute, so this
     * needs a finished load first.
     */
    public void setCloudError(String error){

        TextView loadingText = ((TextView) footer.findViewById(R.id.restore_dir_time));
        TextView mainText = ((TextView) footer.findViewById(R.id.restore_dir_name));
        ImageView cloudImage = ((ImageView) footer.findViewById(R.id.cloud_logo));
        ProgressBar progressBar = ((ProgressBar) footer.findViewById(R.id.fetch_cloud_progress));

        cloudImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        mainText.setText(error);
        loadingText.setText(getString(R.string.click_to_retry));
        footer.setOnClickListener(cloudFetchClickListener);

    }

    /**
     * Lists backup folders off the UI thread: onPreExecute shows the spinner, doInBackground
     * builds the rows, and onPostExecute installs them.
     */
    private class BackGroundMagic extends AsyncTask<Void, Void, Void>
    {
        private Context context = null;
        private ArrayList<RestoreDirModel> found;
        /**
         * Returns this so that the call can be chained into execute.
         */
        public BackGroundMagic setContext(Context context)
        {
            this.context = context;
            return this;
        }

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
            dirList.setVisibility(View.GONE);
            // Runs on the UI thread before doInBackground, so the list is empty while the worker
            // builds the new rows; the adapter is not notified here.
            CustomListViewValuesArr.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(backupLocationFile.exists()) {
                try {

                    fileList = FileUtils.getRestoreFileList(backupLocationFile.toString());

                } catch (NullPointerException e){
                    // A listing that throws is only logged; fileList keeps its earlier value.
                    Log.e("File fetch failed", e.getMessage());
                }
            }
            // Runs even when the folder is missing or the listing threw, so a stale fileList from
            // an earlier run is reused, and a null fileList leaves the list empty. The rows are
            // built apart and handed to the shared list on the UI thread.
            found = populateRestoreDirList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The fragment may have been detached while the worker ran; without this check
            // getActivity() and the views could refer to a gone activity.
            if(isAdded()) {
                // The shared list is replaced, and a new adapter is built on it below, so the
                // adapter and the click positions refer to the same list.
                CustomListViewValuesArr = found;
                loading.setVisibility(View.GONE);
                dirList.setVisibility(View.VISIBLE);
                adapter = new RestoreDirAdapter(main, CustomListViewValuesArr, res);

                // A fresh footer is inflated each time; the one an earlier refresh attached is taken
                // off first, so the field always points at the footer in the list.
                dirList.removeFooterView(footer);
                footer = View.inflate(getActivity(), R.layout.fetch_cloud_backup, null);

                footer.setOnClickListener(cloudFetchClickListener);
                dirList.setAdapter(adapter);
                // After the old footer is removed this count is normally zero, so the new footer
                // is added exactly once.
                if(dirList.getFooterViewsCount()<1) {
                    dirList.addFooterView(footer);
                }

                // With no local backups the list stays shown for its cloud-fetch footer.
                if(CustomListViewValuesArr.size()<1) {
                    loading.setVisibility(View.GONE);
                    dirList.setVisibility(View.VISIBLE);
                    noBackups.setVisibility(View.VISIBLE);
                    noBackups.setText(R.string.no_backup);
                    noBackups.setOnClickListener(makeBackup);
                }
                else {
                    noBackups.setVisibility(View.GONE);
                }
                // The saved sort order is applied after the adapter is set, so that sort can
                // notify it.
                int sortPref = mainActivity.sortingPreferences.getInt("restore_dir_sorting", 0);
                sort(sortPref);
                // A null fileList means no listing has ever succeeded, usually because the folder
                // is missing.
                if ( fileList ==null)
                {
                    Util.toastCust("Failed to fetch backups, check your backup location", getActivity());
                }
            }
        }
    }

    /**
     * Cancels a cloud fetch that is still running. It unregisters the receiver registered in
     * onAttach; an IllegalArgumentException, thrown when the receiver is not registered, is
     * swallowed.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        if(dropBoxFileFetch != null) {
            dropBoxFileFetch.cancel(true);
        }
        try
        {
            context.unregisterReceiver(cloudOperations);
        }catch (IllegalArgumentException e){
            e.getMessage();
        }
    }

    /**
     * Registers the receiver for "singleDownloadComplete" broadcasts for as long as the fragment
     * is attached.
     */
    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        try
        {
            context.registerReceiver(cloudOperations, new IntentFilter("singleDownloadComplete"));
        }catch (IllegalArgumentException e){
            e.getMessage();
        }
    }

    /**
     * A broadcast with "start" true shows the progress dialog; any other broadcast dismisses it
     * and reports the result. On success, only the delete mode with a pending position changes the
     * list.
     */
    BroadcastReceiver cloudOperations = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!paused) {
                boolean start = intent.getBooleanExtra("start", false);
                if (start) {
                    showDeleteProgress();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The default is true, so a broadcast without the extra is reported as a
                    // failure.
                    boolean error = intent.getBooleanExtra("error", true);
                    if (error) {
                        String errorText = intent.getStringExtra("errorText");
                        if (errorText != null) {
                            Dialogs.simpleDialog(context, errorText.trim(), getString(R.string.error).toUpperCase(Locale.getDefault()));
                        } else {
                            Dialogs.simpleDialog(context, getString(R.string.something_went_wrong), getString(R.string.error).toUpperCase(Locale.getDefault()));
                        }
                    } else {
                        if (intent.getIntExtra("mode", 0) == DropBoxDownloadService.MODE_DELETE_FILE && deletePosition > -1) {
                            deleteDir(deletePosition, null);
                            deletePosition = -1;
                        }
                    }
                }
            }
        }
    };



    /**
     * Creates the dialog once and reuses it. It cannot be cancelled, so only the finishing
     * broadcast dismisses it.
     */
    private void showDeleteProgress()
    {
        if(progressDialog == null)
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.deleting));
        }
        progressDialog.show();
    }
}
