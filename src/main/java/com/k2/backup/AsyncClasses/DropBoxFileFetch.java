package com.k2.backup.AsyncClasses;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.k2.backup.MainActivity;
import com.k2.backup.ObjectModels.RestoreDirModel;
import com.k2.backup.R;
import com.k2.backup.fragments.Restore;

import java.util.ArrayList;

/**
 * Lists the backup folders under a Dropbox path for the Restore tab. The context must be the
 * MainActivity holding that tab; the result is delivered in onPostExecute.
 */
public class DropBoxFileFetch extends AsyncTask<Void, Void, ArrayList<RestoreDirModel>> {

    private Context context;
    private String path;
    private DropboxAPI<AndroidAuthSession> api;

    /**
     * Must be called before execute().
     */
    public DropBoxFileFetch startTask(Context context, String path, DropboxAPI<AndroidAuthSession> api) {
        this.context = context;
        this.path = path;
        this.api = api;
        return this;
    }

    /**
     * Every folder at path becomes a DROPBOX entry; null when the listing fails.
     */
    @Override
    protected ArrayList<RestoreDirModel> doInBackground(Void... params) {
        ArrayList<RestoreDirModel> dirs = new ArrayList<>();
        try {
            DropboxAPI.Entry root = api.metadata(path, 1000, null, true, null);
            if (root.contents != null) {
                for (DropboxAPI.Entry entry : root.contents) {
                    if (entry.isDir) {
                        RestoreDirModel dir = new RestoreDirModel();
                        dir.setDIR_NAME(entry.fileName());
                        dir.setDATE_TIME(entry.modified);
                        dir.setBackupType(RestoreDirModel.BackupType.DROPBOX);
                        dirs.add(dir);
                    }
                }
            }
        } catch (DropboxException e) {
            e.printStackTrace();
            return null;
        }
        return dirs;
    }

    @Override
    protected void onPostExecute(ArrayList<RestoreDirModel> dirs) {
        Restore restore = ((MainActivity) context).backRes.tabAdapter.fragmenttab2;
        if (dirs == null) {
            restore.setCloudError(context.getString(R.string.cloud_fetch_failed));
        } else if (dirs.isEmpty()) {
            restore.setCloudError(context.getString(R.string.no_cloud_backups));
        } else {
            restore.addCloudFiles(dirs);
        }
    }
}
