/*
 * Screen that signs in to Dropbox and then either backs up the selected apps locally and uploads
 * the backup folder, or lists backups in Dropbox, downloads the chosen ones and restores them.
 * onCreate reads the "type" extra, shows DropBoxActivityFragment and starts authentication when
 * not yet signed in; onPause and onResume together detect the return from the auth screen. Each
 * following step is a Runnable posted with a delay through postStep, which remembers the last one
 * so onStop can drop it and onRestart post it again. Backup runs BackupService, then
 * localBackupComplete uploads with DropBoxUploadService; restore runs DropBoxBackupFetch, then
 * startDownload and startInstallation drive DropBoxDownloadService and RestoreService.
 */
package com.k2.backup;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.k2.backup.AsyncClasses.DropBoxBackupFetch;
import com.k2.backup.Enum.BackupType;
import com.k2.backup.Enum.CallerType;
import com.k2.backup.ObjectModels.BackupModel;
import com.k2.backup.ObjectModels.RestoreAppModel;
import com.k2.backup.fragments.CloudRestoreFragment;
import com.k2.backup.fragments.DropBoxActivityFragment;
import com.k2.backup.fragments.ErrorFragment;
import com.k2.backup.fragments.ProgressFragment;
import com.k2.backup.fragments.Restore;
import com.k2.backup.intentService.BackupService;
import com.k2.backup.intentService.DropBoxDownloadService;
import com.k2.backup.intentService.DropBoxUploadService;
import com.k2.backup.intentService.RestoreService;
import com.k2.backup.util.Dialogs;
import com.k2.backup.util.DropBoxHelper;
import com.k2.backup.util.Util;

import java.io.File;
import java.util.ArrayList;

public class DropBoxActivity extends AppCompatActivity {

    private final static String DARK = "dark_theme";
    public final static String TAG = "Dropbox";
    private boolean DARK_THEME;

    /**
     * Both indexes use -1 for none and are reset to -1 on each creation.
     */
    public static int lastUploadedFileIndex = -1;
    public static int lastDownloadedAppIndex = -1;
    private boolean mLoggedIn = false;
    /**
     * The same list object as App's backupModels, filled from it in onCreate for a backup.
     */
    public ArrayList<BackupModel> SELECTED_DB_APPS;
    public BackupType backupType;
    public String backupLocation;

    public DropBoxBackupFetch dropBoxBackupFetch;
    public CloudRestoreFragment cloudRestoreFragment;
    public Vibrator myVib;
    public boolean vibrate_enabled = true;
    public String restorePath;
    FragmentManager fragmentManager;
    ErrorFragment errorFragment;
    DropBoxActivityFragment dropBoxActivityFragment;
    ProgressFragment progressFragment;
    SharedPreferences sp;

    public String baseDir;
    private int size;
    private String type;
    private boolean systemApp = false;

    /**
     * Flat list of every file under backupLocation, built by getSubFiles; directories themselves
     * are never added.
     */
    private ArrayList<File> filesLoc = new ArrayList<>();
    public boolean backupActive = false;
    public boolean mLocalBackupFinished = false;


    /**
     * Set when the auth screen is started; with authOptionDisplayed it makes onResume check the
     * auth result only after the activity has really been paused for that screen.
     */
    private boolean authInitiated = false;

    private boolean authOptionDisplayed = false;
    public boolean restoreActive = false;
    public boolean downloadFinished = false;
    public ArrayList<RestoreAppModel> currentRestoreAppList;
    String basePath;

    Context context;
    App app;
    Handler delayedHandler;
    // The delayed step posted last and when it falls due; one that onStop takes off the handler
    // before it ran is posted again in onRestart.
    private Runnable pendingStep;
    /**
     * Due time in SystemClock.uptimeMillis units, the clock Handler.postDelayed uses.
     */
    private long pendingStepAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        context = this;
        // Kept true while this screen exists and set back to false in onStop.
        Restore.paused = true;

        backupActive = false;
        mLocalBackupFinished = false;
        authInitiated = false;
        authOptionDisplayed = false;
        restoreActive = false;
        downloadFinished = false;

        vibrate_enabled = sp.getBoolean("vibrate_enabled", true);
        // Default backup folder under external storage; the "backup_location" preference overrides
        // it.
        File baseBackupLocation = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.backup_folder));
        baseDir = sp.getString("backup_location", baseBackupLocation.getAbsolutePath());
        myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // The theme is chosen before setContentView, as it only applies to views inflated after it
        // is set.
        DARK_THEME = sp.getBoolean(DARK, false);
        if (!DARK_THEME) {
            setTheme(R.style.AppTheme_Light);
        } else {
            setTheme(R.style.AppTheme_Dark);
        }

        setContentView(R.layout.activity_drop_box);
        mLocalBackupFinished = false;

        fragmentManager = getFragmentManager();

        // The screen must be started with extras; the "type" lookup below reads them without a
        // null check.
        Bundle extras = getIntent().getExtras();

        app = (App) getApplicationContext();

        delayedHandler = new Handler();

        type = extras.getString("type", "backup");

        lastUploadedFileIndex = -1;
        lastDownloadedAppIndex = -1;

        // A backup needs the extras for the local backup step; a restore only needs basePath, the
        // Dropbox folder that is listed.
        if (type.equals("backup")) {
            backupLocation = extras.getString("backupLocation", "");
            systemApp = extras.getBoolean("systemApp");
            size = extras.getInt("size");
            backupType = (BackupType) extras.getSerializable("backupType");
            SELECTED_DB_APPS = app.getBackupModels();
            dropBoxActivityFragment = DropBoxActivityFragment.newBackupInstance();

        } else if (type.equals("restore")) {
            basePath = extras.getString("basePath");
            dropBoxActivityFragment = DropBoxActivityFragment.newRestoreInstance();
        }

        // Put in place on every creation, also over the fragment the framework restores, as a
        // recreated screen signs in and starts its backup or restore again through this fragment.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, dropBoxActivityFragment).commit();

        setLoggedIn(DropBoxHelper.isAuthenticated());

        // Signed in already: skip auth and go straight to the delayed login step.
        if (!mLoggedIn) {
            DropBoxHelper.startAuthentication(context);
            // Set on every creation, as the auth screen is started again on recreation, so the
            // auth result is checked on resume.
            authInitiated = true;
        } else {
            loginSuccess();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_drop_box, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the Dropbox auth screen: check the result once
        if (authInitiated && authOptionDisplayed) {
            authInitiated = false;
            Log.d("DropBox", "onResumeAuthCheck");
            // A failed sign-in shows error 1 through showError.
            if (DropBoxHelper.wasAuthenticationSuccessful()) {
                setLoggedIn(true);
                loginSuccess();
            } else {
                showError(1, null);
            }
        } else {
            Log.d("DropBox", "onResumeAuthCheckSkipped");

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a pause after auth was started counts as the auth screen being shown; the first
        // onResume after onCreate therefore skips the check.
        if (authInitiated) {
            authOptionDisplayed = true;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        Restore.paused = false;
        // All five step runnables are taken off the handler, whichever was posted.
        delayedHandler.removeCallbacks(delayedRestoreRunnable);
        delayedHandler.removeCallbacks(delayedStartUpload);
        delayedHandler.removeCallbacks(delayedBackupRunnable);
        delayedHandler.removeCallbacks(delayedLoginSuccess);
        delayedHandler.removeCallbacks(installationRunner);
        // A step whose due time has passed is treated as having run and is not replayed; an
        // earlier one stays in pendingStep. Example: posted at 1000 with delay 1500 is due at
        // 2500; stopped at 2000 it is kept, and onRestart at 2200 posts it with 300, or at 5000
        // with max(0, -2500) = 0.
        if (SystemClock.uptimeMillis() >= pendingStepAt) {
            pendingStep = null;
        }
        // The shared static work lists of the services are only cleared when the screen closes,
        // so work running while the user is away goes on.
        if (isFinishing()) {
            stopOperations();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (pendingStep != null) {
            postStep(pendingStep, Math.max(0, pendingStepAt - SystemClock.uptimeMillis()));
        }
    }

    /**
     * Only the most recent step is tracked; an earlier step still on the handler runs but would
     * not be replayed after a stop.
     */
    private void postStep(Runnable step, long delay) {
        pendingStep = step;
        pendingStepAt = SystemClock.uptimeMillis() + delay;
        delayedHandler.postDelayed(step, delay);
    }

    private void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
    }

    Runnable delayedStartUpload = new Runnable() {
        @Override
        public void run() {
            dropBoxActivityFragment.setStatusText(String.format(getString(R.string.uploading_to), "Dropbox"));
            // getSubFiles appends to filesLoc, so a retry clears what the last run listed first.
            filesLoc.clear();
            getSubFiles(new File(backupLocation));
            // The upload service gets filesLoc itself, and the progress bar's maximum is its file
            // count.
            DropBoxUploadService.startUpload(context, baseDir, filesLoc, DropBoxHelper.getApi(), backupLocation);
            Log.d(TAG, "Start upload of " + String.valueOf(filesLoc.size()) + " files");
            dropBoxActivityFragment.showProgress(filesLoc.size());
        }
    };

    private void loginSuccess() {
        // Waits 1 second before reporting the connection and starting backup or restore.
        postStep(delayedLoginSuccess, 1000);
    }

    Runnable delayedLoginSuccess = new Runnable() {
        @Override
        public void run() {
            dropBoxActivityFragment.setStatusText(String.format(getString(R.string.connected_to), "Dropbox"));
            if (type.equals("backup")) {
                // Without network either path shows error 0 instead of starting.
                if (Util.internetAvailable(context)) {
                    startBackup();
                } else {
                    showError(0, null);
                }
            } else if (type.equals("restore")) {
                if (Util.internetAvailable(context)) {
                    startRestore();
                } else {
                    showError(0, null);
                }
            }

        }
    };

    private void startRestore() {

        postStep(delayedRestoreRunnable, 1500);

    }

    Runnable delayedRestoreRunnable = new Runnable() {
        @Override
        public void run() {
            // The restore list fragment replaces the container, then the fetch task lists the
            // backups under basePath in Dropbox.
            cloudRestoreFragment = CloudRestoreFragment.newInstance(basePath);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, cloudRestoreFragment);
            fragmentTransaction.commit();

            dropBoxBackupFetch = new DropBoxBackupFetch();
            dropBoxBackupFetch.startTask(context, basePath, DropBoxHelper.getApi()).execute();

        }
    };

    Runnable delayedBackupRunnable = new Runnable() {
        @Override
        public void run() {
            // The progress screen's arguments always carry systemApp false and the count of
            // selected apps, while the service gets the systemApp extra.
            progressFragment = new ProgressFragment();
            Bundle args = new Bundle();
            args.putBoolean("systemApp", false);
            args.putString("type", "backup");
            args.putInt("size", SELECTED_DB_APPS.size());
            progressFragment.setArguments(args);
            // Marks work in progress so a back press asks to cancel instead of closing.
            backupActive = true;
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, progressFragment);
            fragmentTransaction.commit();
            BackupService.performBackup(context, backupType, SELECTED_DB_APPS, backupLocation, systemApp);
        }
    };

    private void startBackup() {

        postStep(delayedBackupRunnable, 1500);
    }

    /**
     * Needs delayedRestoreRunnable to have run, for cloudRestoreFragment, and
     * currentRestoreAppList set; the progress maximum comes from SELECTED_APPS while the service
     * downloads currentRestoreAppList.
     */
    public void startDownload() {

        restoreActive = true;
        fragmentManager.beginTransaction().replace(R.id.container, dropBoxActivityFragment, "downloadProgress").commit();

        dropBoxActivityFragment.showProgress(cloudRestoreFragment.SELECTED_APPS.size());

        DropBoxDownloadService.startDownload(
                context,
                basePath,
                currentRestoreAppList,
                DropBoxHelper.getApi(), backupType
        );
    }

    /**
     * Signals each service to cancel, clears their shared lists and this screen's lists, then
     * returns to MainActivity; FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
     * MainActivity in the task.
     */
    public void cancel() {

        BackupService.cancel();
        RestoreService.cancel();
        DropBoxDownloadService.cancel();
        DropBoxUploadService.cancel();
        stopOperations();

        if (SELECTED_DB_APPS != null) {
            SELECTED_DB_APPS.clear();
        }
        if (filesLoc != null) {
            filesLoc.clear();
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Empties the static work lists the four services share; each is null-checked first.
     */
    private void stopOperations() {
        if (BackupService.MAIN_SELECTED_APPS != null) {
            BackupService.MAIN_SELECTED_APPS.clear();
        }
        if (RestoreService.MAIN_SELECTED_APPS != null) {
            RestoreService.MAIN_SELECTED_APPS.clear();
        }

        if (DropBoxDownloadService.restoreAppList != null) {
            DropBoxDownloadService.restoreAppList.clear();
        }

        if (DropBoxUploadService.fileList != null) {
            DropBoxUploadService.fileList.clear();
        }
    }

    /**
     * Shows a fresh backup fragment and posts the upload step; a retry waits 100 ms instead of
     * 1500 ms.
     */
    public void localBackupComplete(boolean retry) {
        mLocalBackupFinished = true;
        if (Util.internetAvailable(context)) {
            dropBoxActivityFragment = DropBoxActivityFragment.newBackupInstance();
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, dropBoxActivityFragment).commit();
            int delay = 1500;
            if (retry) {
                delay = 100;
            }
            postStep(delayedStartUpload, delay);
        } else {
            showError(0, null);
        }

    }

    /**
     * getFileTree and getSubFiles recurse into each other. Example: backupLocation holding a.apk
     * and data/b.tar adds a.apk and b.tar, in the order listFiles returns them.
     */
    private void getFileTree(File[] fList) {
        for (File file : fList) {
            if (file.isDirectory()) {
                getSubFiles(file);
            } else {
                filesLoc.add(file);
            }
        }
    }

    private void getSubFiles(File directory) {
        getFileTree(directory.listFiles());
    }

    @Override
    public void onBackPressed() {
        // While backup or restore work is marked active, a back press opens the cancel dialog
        // instead of finishing.
        if (backupActive || restoreActive) {
            Dialogs.cancelOperationDialog(context, CallerType.DROP_BOX_ACTIVITY, type);
        } else {
            finish();
        }
    }

    public void showError(int error, @Nullable String message) {
        try {
            // -69 selects the Dropbox error screen with its message; other codes go to the generic
            // error screen, as 0 for no network and 1 for failed sign-in.
            if (error == -69) {
                errorFragment = ErrorFragment.newDropboxErrorInstance(message);
                getFragmentManager().beginTransaction().replace(R.id.container, errorFragment).commit();
            } else {
                errorFragment = ErrorFragment.newInstance(CallerType.DROP_BOX_ACTIVITY, error);
                getFragmentManager().beginTransaction().replace(R.id.container, errorFragment).commit();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void retry() {
        // Not signed in: auth starts again through the API session and authInitiated is set so the
        // pause and resume check runs once more; otherwise the delayed login step is repeated.
        if (!mLoggedIn) {
            DropBoxHelper.getApi().getSession().startOAuth2Authentication(DropBoxActivity.this);
            authInitiated = true;
        } else {
            loginSuccess();
        }
    }

    /**
     * Stores the folder to restore from and starts installationRunner 1.5 s later.
     */
    public void startInstallation(String target) {
        this.restorePath = target;
        postStep(installationRunner, 1500);
    }

    /**
     * Shows the progress screen sized to currentRestoreAppList and hands that list with
     * restorePath to RestoreService.
     */
    Runnable installationRunner = new Runnable() {
        @Override
        public void run() {
            progressFragment = new ProgressFragment();
            Bundle args = new Bundle();
            args.putBoolean("systemApp", false);
            args.putString("type", "restore");
            args.putInt("size", currentRestoreAppList.size());
            progressFragment.setArguments(args);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, progressFragment);
            fragmentTransaction.commit();
            RestoreService.performRestore(context, backupType, currentRestoreAppList, restorePath);
        }
    };
}
