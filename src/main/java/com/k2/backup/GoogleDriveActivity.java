package com.k2.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.drive.DriveClient;
import com.k2.backup.Enum.BackupType;
import com.k2.backup.ObjectModels.BackupModel;
import com.k2.backup.intentService.BackupService;
import com.k2.backup.util.FileUtils;
import com.k2.backup.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Cloud backup to Google Drive: backs the selected apps up into backupLocation through
 * BackupService, then copies every file of that folder to Drive under its path relative to the
 * backup root. Takes the same extras as DropBoxActivity's backup path.
 */
public class GoogleDriveActivity extends AppCompatActivity {

    TextView status;
    ProgressBar progress;
    String baseDir;
    String backupLocation;
    ArrayList<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sp.getBoolean("dark_theme", false)) {
            setTheme(R.style.AppTheme_Light);
        } else {
            setTheme(R.style.AppTheme_Dark);
        }
        setContentView(R.layout.activity_google_drive);
        status = (TextView) findViewById(R.id.drive_status_text);
        progress = (ProgressBar) findViewById(R.id.drive_progress);

        baseDir = FileUtils.getBackupLocation();
        Bundle extras = getIntent().getExtras();
        backupLocation = extras.getString("backupLocation", "");
        ArrayList<BackupModel> apps = ((App) getApplicationContext()).getBackupModels();

        status.setText(R.string.backup_in_progress);
        progress.setMax(apps.size());
        registerReceiver(backupUpdate, new IntentFilter("BACKUP_SERVICE"));
        BackupService.performBackup(this, (BackupType) extras.getSerializable("backupType"), apps,
                backupLocation, extras.getBoolean("systemApp"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backupUpdate != null) {
            unregisterReceiver(backupUpdate);
        }
    }

    /**
     * Follows the local backup; "complete" starts the upload.
     */
    BroadcastReceiver backupUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("app_name");
            if (name.equals("complete")) {
                unregisterReceiver(this);
                backupUpdate = null;
                addFiles(new File(backupLocation));
                status.setText(String.format(getString(R.string.uploading_to), "Google Drive"));
                progress.setProgress(0);
                progress.setMax(files.size());
                new Upload().execute();
            } else {
                status.setText(name);
                progress.setProgress(intent.getIntExtra("no", 0));
            }
        }
    };

    private void addFiles(File dir) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                addFiles(file);
            } else {
                files.add(file);
            }
        }
    }

    /**
     * Uploads the files one by one; ends with null, or the error that stopped it.
     */
    class Upload extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            DriveClient drive = new DriveClient();
            try {
                for (int i = 0; i < files.size(); i++) {
                    drive.upload(files.get(i).getPath().replace(baseDir, ""), files.get(i));
                    publishProgress(i + 1);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return e.getMessage();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                Util.toast(getString(R.string.upload_complete), GoogleDriveActivity.this);
                finish();
            } else {
                status.setText(getString(R.string.error) + ": " + error);
            }
        }
    }
}
