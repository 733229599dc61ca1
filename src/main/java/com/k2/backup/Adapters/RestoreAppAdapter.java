/*
 * Shows backed-up apps as rows of the restore_app_item layout, one RestoreAppModel per row. Each
 * row has a name, a version, an icon, an optional size and four status icons for system, data,
 * installed and APK. getView binds each row through a ViewHolder cached in the row tag and
 * attaches fresh click and long-click listeners that hold the row's position. The listeners pass
 * that position to the hosting screen, either RestoreActivity directly or the cloudRestoreFragment
 * of DropBoxActivity, so the same adapter serves both local and Dropbox restore lists.
 */
package com.k2.backup.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.k2.backup.DropBoxActivity;
import com.k2.backup.ObjectModels.RestoreAppModel;
import com.k2.backup.R;
import com.k2.backup.RestoreActivity;
import com.k2.backup.util.Util;

import java.util.ArrayList;

public class RestoreAppAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList data;
    private LayoutInflater inflater = null;
    public Resources res;
    RestoreAppModel tempValues = null;
    int index = 0;
    Util util;

    public RestoreAppAdapter(Activity a, ArrayList d, Resources resLocal) {
        // Created once per adapter and used only to format sizes in getView.
        this.util = new Util();
        activity = a;
        data = d;
        res = resLocal;

        // Fetched once here; getView reuses it for every newly inflated row.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position, not the model; the click listeners likewise hand positions, not
     * models, to the host screen.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        // A recycled view is expected to carry the ViewHolder that was set in its tag when it was
        // first inflated; any other tag would fail the cast.
        final ViewHolder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.restore_app_item, parent, false);
            holder = new ViewHolder();
            vi.setTag(holder);
        }
        else
        holder = (ViewHolder) vi.getTag();
        // With an empty list the row is bound only to the "No backups found" message and gets no
        // listeners.
        if (data.size() <= 0) {
            holder.appNameView = (TextView) vi.findViewById(R.id.restore_app_name);
            holder.appVersionView = (TextView) vi.findViewById(R.id.restore_app_version);
            holder.appSizeView = (TextView) vi.findViewById(R.id.restore_app_size);
            holder.icon = (ImageView) vi.findViewById(R.id.restore_app_icon);
            holder.isData = (ImageView) vi.findViewById(R.id.restore_app_data);
            holder.isInstalled = (ImageView) vi.findViewById(R.id.restore_app_installed);
            holder.isSystem = (ImageView) vi.findViewById(R.id.restore_app_system);
            holder.isApk = (ImageView) vi.findViewById(R.id.restore_app_apk);
            holder.appNameView.setText("No backups found");
        } else {
            holder.appNameView = (TextView) vi.findViewById(R.id.restore_app_name);
            holder.appVersionView = (TextView) vi.findViewById(R.id.restore_app_version);
            holder.appSizeView = (TextView) vi.findViewById(R.id.restore_app_size);
            holder.icon = (ImageView) vi.findViewById(R.id.restore_app_icon);
            holder.isData = (ImageView) vi.findViewById(R.id.restore_app_data);
            holder.isInstalled = (ImageView) vi.findViewById(R.id.restore_app_installed);
            holder.isSystem = (ImageView) vi.findViewById(R.id.restore_app_system);
            holder.isApk = (ImageView) vi.findViewById(R.id.restore_app_apk);

            tempValues = null;
            tempValues = (RestoreAppModel) data.get(position);
            holder.appNameView.setText(tempValues.getAPP_NAME());
            holder.appVersionView.setText(tempValues.getAPP_VERSION());
            holder.icon.setImageDrawable(tempValues.getIcon());
            // A size of zero or less hides the size text entirely; a positive size is shown in the
            // form that Util.readableFileSize returns.
            if (tempValues.getSize() > 0) {
                holder.appSizeView.setVisibility(View.VISIBLE);
                holder.appSizeView.setText(util.readableFileSize(tempValues.getSize()));
            } else {
                holder.appSizeView.setVisibility(View.GONE);
            }
            // Each status icon is set in both branches, and is cleared with a null drawable when
            // its flag is off, because a recycled row would otherwise keep the previous app's
            // icons.
            if (!tempValues.isSystem()) {
                holder.isSystem.setImageDrawable(null);
            } else {
                holder.isSystem.setImageResource(R.drawable.ic_backup_all);

            }
            if (!tempValues.isData()) {
                holder.isData.setImageDrawable(null);
            } else {
                holder.isData.setImageResource(R.drawable.ic_action_data_restore);
            }
            if (!tempValues.isInstalled()) {
                holder.isInstalled.setImageDrawable(null);
            } else {
                holder.isInstalled.setImageResource(R.drawable.ic_action_active);
            }
            if (tempValues.isApk()) {
                holder.isApk.setImageResource(R.drawable.ic_action_apk);
            } else {
                holder.isApk.setImageDrawable(null);
            }

            // New listeners are created on every bind to capture the current position, overwriting
            // those left on a recycled row.
            vi.setOnClickListener(new OnItemClickListener(position));
            vi.setOnLongClickListener(new OnItemLongClickListener(position));
        }
        return vi;
    }

    public class ViewHolder {
        public TextView appNameView;
        public TextView appSizeView;
        public TextView appVersionView;
        public ImageView icon;
        public ImageView isSystem;
        public ImageView isData;
        public ImageView isInstalled;
        public ImageView isApk;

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
            // Routing depends on the runtime type of the activity given to the constructor; for
            // any other activity the click does nothing.
            if (activity instanceof RestoreActivity) {
                RestoreActivity sct = (RestoreActivity) activity;
                sct.onItemClick(mPosition);
            } else if (activity instanceof DropBoxActivity) {
                DropBoxActivity sct = (DropBoxActivity) activity;
                // For Dropbox restores the position is handed to the activity's
                // cloudRestoreFragment, which must already be set when the row is tapped.
                sct.cloudRestoreFragment.onItemClick(mPosition);
            }
        }
    }

    /*****
     * Called when Item long click in ListView
     ************/
    private class OnItemLongClickListener implements OnLongClickListener {
        private int mPosition;

        OnItemLongClickListener(int position) {
            mPosition = position;
        }

        @Override
        public boolean onLongClick(View arg0) {
            if (activity instanceof RestoreActivity) {
                RestoreActivity sct = (RestoreActivity) activity;
                sct.onItemLongClick(mPosition);
            } else if (activity instanceof DropBoxActivity) {
                DropBoxActivity sct = (DropBoxActivity) activity;
                sct.cloudRestoreFragment.onItemLongClick(mPosition);
            }
            // Returning true consumes the long press, so no ordinary click follows it, even when
            // the host activity matched neither type.
            return true;
        }
    }

}
