package com.k2.backup.AsyncClasses;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.k2.backup.DropBoxActivity;
import com.k2.backup.ObjectModels.RestoreAppModel;
import com.k2.backup.util.FileUtils;
import com.k2.backup.util.JsonHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the apps of one Dropbox backup (basePath is "/name/") from each app folder's
 * backProp.json, for the CloudRestoreFragment of the DropBoxActivity given as context.
 */
public class DropBoxBackupFetch extends AsyncTask<Void, Void, ArrayList<RestoreAppModel>> {

    private Context context;
    private String basePath;
    private DropboxAPI<AndroidAuthSession> api;
    private String error;

    /**
     * Must be called before execute().
     */
    public DropBoxBackupFetch startTask(Context context, String basePath, DropboxAPI<AndroidAuthSession> api) {
        this.context = context;
        this.basePath = basePath;
        this.api = api;
        return this;
    }

    /**
     * Each app's backProp.json is fetched into the cache and read like a local one. APP_PATH is
     * where the download will put the app, CLOUD_PATH its Dropbox folder, size the sum of its files.
     */
    @Override
    protected ArrayList<RestoreAppModel> doInBackground(Void... params) {
        ArrayList<RestoreAppModel> apps = new ArrayList<>();
        try {
            for (DropboxAPI.Entry dir : api.metadata(basePath, 1000, null, true, null).contents) {
                if (!dir.isDir) {
                    continue;
                }
                long size = 0;
                for (DropboxAPI.Entry file : api.metadata(dir.path, 1000, null, true, null).contents) {
                    size += file.bytes;
                }
                File local = new File(context.getCacheDir(), dir.path);
                local.mkdirs();
                FileOutputStream out = new FileOutputStream(new File(local, "backProp.json"));
                try {
                    api.getFile(dir.path + "/backProp.json", null, out, null);
                } finally {
                    out.close();
                }
                RestoreAppModel app = JsonHelper.getRestoreAppModel(null, context.getPackageManager(), local.getPath());
                app.setCLOUD_PATH(dir.path);
                app.setAPP_PATH(FileUtils.cleanFilePath(FileUtils.getBackupLocation() + basePath + "/" + app.getAPP_PACKAGE()));
                app.setSize(size);
                apps.add(app);
            }
        } catch (DropboxException | IOException e) {
            e.printStackTrace();
            error = e.getMessage();
            return null;
        }
        return apps;
    }

    @Override
    protected void onPostExecute(ArrayList<RestoreAppModel> apps) {
        ((DropBoxActivity) context).cloudRestoreFragment.setRestoreAppModels(apps, error);
    }
}
