/*
 * Shows backup folders as rows of the restore_dir_item layout, one RestoreDirModel per row. Each
 * row has a name, a date, an app count for local backups or a Dropbox logo for Dropbox ones, and
 * an icon tinted by error state. Taps and long presses work only when the host is MainActivity.
 * They look up the model at the tapped position and forward the position to the Restore fragment
 * held by the tab adapter, or, for a tap on a Dropbox folder, open DropBoxActivity on that folder.
 */
package com.k2.backup.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.k2.backup.DropBoxActivity;
import com.k2.backup.MainActivity;
import com.k2.backup.ObjectModels.RestoreDirModel;
import com.k2.backup.R;

import java.util.ArrayList;

public class RestoreDirAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList data;
    MainActivity mainActivity;
    private static LayoutInflater inflater = null;
    public Resources res;
    RestoreDirModel tempValues = null;
    int index = 0;

    public RestoreDirAdapter(Activity a, ArrayList d, Resources resLocal) {

        activity = a;
        data = d;
        res = resLocal;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // mainActivity stays null for any other host, which turns both row listeners into no-ops.
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }
    }


    public int getCount() {

        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {

        public TextView dirNameView;
        public TextView dirCountView;
        public TextView dirDateView;
        public ImageView cloudLogo;
        public ImageView image;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (convertView == null) {

            vi = inflater.inflate(R.layout.restore_dir_item, parent, false);

            holder = new ViewHolder();

            vi.setTag(holder);

        } else
            holder = (ViewHolder) vi.getTag();

        // Views are looked up again on every bind, before the empty check, so that the empty-list
        // branch can clear them too.
        holder.dirNameView = (TextView) vi.findViewById(R.id.restore_dir_name);
        holder.dirDateView = (TextView) vi.findViewById(R.id.restore_dir_time);
        holder.dirCountView = (TextView) vi.findViewById(R.id.restore_dir_count);
        holder.image = (ImageView) vi.findViewById(R.id.restore_dir_icon);
        holder.cloudLogo=(ImageView)vi.findViewById(R.id.cloud_logo);

        // With no data the row shows "No backups found", with a blank date and count, no icon and
        // no listeners.
        if (data.size() <= 0) {
            holder.dirNameView.setText("No backups found");
            holder.dirDateView.setText("");
            holder.dirCountView.setText("");
            holder.image.setImageDrawable(null);
        } else {
            tempValues = null;
            tempValues = (RestoreDirModel) data.get(position);
            holder.dirNameView.setText(tempValues.getDIR_NAME());
            holder.dirDateView.setText(tempValues.getDATE_TIME());
            // Local rows show the app count and hide the cloud logo, and Dropbox rows do the
            // reverse. This way each type resets whatever a recycled row of the other type left
            // visible.
            if (tempValues.getBackupType() == RestoreDirModel.BackupType.LOCAL) {
                holder.dirCountView.setVisibility(View.VISIBLE);
                holder.dirCountView.setText(String.valueOf(tempValues.getDIR_APP_COUNT()));
                holder.cloudLogo.setVisibility(View.GONE);
            } else if (tempValues.getBackupType() == RestoreDirModel.BackupType.DROPBOX) {
                holder.dirCountView.setVisibility(View.GONE);
                holder.cloudLogo.setVisibility(View.VISIBLE);
                holder.cloudLogo.setImageResource(R.drawable.dropbox_logo);
            }

            // The tint is abc3 for a folder flagged with an error and abc1 otherwise. Both
            // branches set a filter so that a recycled row loses the previous folder's tint.
            if (tempValues.isHasError()) {
                holder.image.setColorFilter(activity.getResources().getColor(R.color.abc3));
            } else {
                holder.image.setColorFilter(activity.getResources().getColor(R.color.abc1));
            }
            vi.setOnClickListener(new OnItemClickListener(position));
            vi.setOnLongClickListener(new OnItemLongClickListener(position));
        }
        return vi;
    }


    /*********
     * Called when Item click in ListView
     ************/
    private class OnItemClickListener implements OnClickListener {
        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View arg0) {
            if (mainActivity != null) {
                // The model is read from the list at click time, so the click reflects the list's
                // contents at that moment rather than at bind time.
                RestoreDirModel dirModel = (RestoreDirModel) data.get(mPosition);
                if (dirModel.getBackupType() == RestoreDirModel.BackupType.LOCAL) {
                    // Local folders are handled in place by the Restore fragment, reached through
                    // MainActivity's backRes tab adapter.
                    mainActivity.backRes.tabAdapter.fragmenttab2.onRestoreItemClick(mPosition);
                } else if (dirModel.getBackupType() == RestoreDirModel.BackupType.DROPBOX) {
                    Bundle bundle = new Bundle();
                    // basePath wraps the folder name in slashes, so a folder named backup1 is sent
                    // as /backup1/; the extras also carry the key type set to restore.
                    bundle.putString("basePath", "/" + dirModel.getDIR_NAME() + "/");
                    bundle.putString("type", "restore");
                    Intent intent = new Intent(activity, DropBoxActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }

            }

        }
    }

    /******
     * Called when Item long click in ListView
     ************/
    private class OnItemLongClickListener implements OnLongClickListener {
        private int mPosition;

        OnItemLongClickListener(int position) {
            mPosition = position;
        }

        @Override
        public boolean onLongClick(View arg0) {
            if (mainActivity != null) {
                RestoreDirModel dirModel = (RestoreDirModel) data.get(mPosition);
                if (dirModel.getBackupType() == RestoreDirModel.BackupType.LOCAL) {
                    // The second argument is false for local folders and true for Dropbox ones;
                    // folders of any other type get no call.
                    mainActivity.backRes.tabAdapter.fragmenttab2.onRestoreItemLongClick(mPosition, false);
                } else if (dirModel.getBackupType() == RestoreDirModel.BackupType.DROPBOX) {
                    mainActivity.backRes.tabAdapter.fragmenttab2.onRestoreItemLongClick(mPosition, true);
                }
            }
            // The long press is always consumed, so no click follows it.
            return true;
        }
    }
}
