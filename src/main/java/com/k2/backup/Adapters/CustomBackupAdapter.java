/*
 * Fills a list with one row per BackupModel, showing its name, version, icon and a size formatted
 * by Util.readableFileSize. Rows are inflated once and reused through a ViewHolder kept as the
 * view's tag. Taps and long taps on a filled row pass the row's position to the hosting activity.
 * That activity must be a BackupUserApps for those calls to work.
 */
package com.k2.backup.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.k2.backup.BackupUserApps;
import com.k2.backup.ObjectModels.BackupModel;
import com.k2.backup.R;
import com.k2.backup.util.Util;

import java.util.ArrayList;

/**
 * The adapter's own onClick and onLongClick only log. The row listeners built in getView do the
 * real work.
 */
public class CustomBackupAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    BackupModel tempValues = null;
    int i = 0;
    Util util = new Util();
    private Activity activity;
    private ArrayList data;
    private static LayoutInflater inflater = null;
    public Resources res;
    /*************  CustomBackupAdapter Constructor *****************/
    public CustomBackupAdapter(Activity a, ArrayList d, Resources resLocal) {

        /********** Take passed values **********/
        activity = a;
        // The caller's list is held by reference, so getCount and getView read its contents as
        // they are at each call.
        data = d;
        res = resLocal;

        /***********  Layout inflator to call external xml layout () **********************/
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /******** What is the size of Passed Arraylist Size ************/
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the list element; getItemId does the same.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /********* Create a holder Class to contain inflated xml file elements *********/
    public static class ViewHolder {

        public static TextView appNameView;

        public ImageView image;
        public TextView appVersionView;
        public TextView appSizeView;

    }

    /****** Depends upon data size called for each row , Create each ListView row *****/
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View vi = convertView;
        ViewHolder holder;

        // A null convertView means there is no row to recycle. Only then is a row inflated and its
        // holder stored as the tag for later reuse.
        if (vi == null) {
            /****** Inflate the row layout for each row *******/
            vi = inflater.inflate(R.layout.backup_list_item, viewGroup, false);
            /******** View Holder Object to contain the row layout elements ************/
            holder = new ViewHolder();

            vi.setTag(holder);
        } else {
            /********** Get holder back...much faster than inflate *********/
            holder = (ViewHolder) vi.getTag();
        }

        if (data.size() <= 0) {
            holder.appNameView = (TextView) vi.findViewById(R.id.appname);
            holder.appVersionView = (TextView) vi.findViewById(R.id.app_version);
            holder.appSizeView = (TextView) vi.findViewById(R.id.app_size);
            holder.image = (ImageView) vi.findViewById(R.id.app_icon);
            holder.appNameView.setText("Error : 404");
            holder.appSizeView.setText("");
            holder.appVersionView.setText("Apps not found");
        } else if (position > data.size() - 1) {
            holder.appNameView = (TextView) vi.findViewById(R.id.appname);
            holder.appVersionView = (TextView) vi.findViewById(R.id.app_version);
            holder.appSizeView = (TextView) vi.findViewById(R.id.app_size);
            holder.image = (ImageView) vi.findViewById(R.id.app_icon);
            holder.appNameView.setText("");
            holder.appSizeView.setText("");
            holder.appVersionView.setText("");
            holder.image.setImageDrawable(null);
        } else {
            /***** Get each app object from data ArrayList ************/
            holder.appNameView = (TextView) vi.findViewById(R.id.appname);
            holder.appVersionView = (TextView) vi.findViewById(R.id.app_version);
            holder.appSizeView = (TextView) vi.findViewById(R.id.app_size);

            holder.image = (ImageView) vi.findViewById(R.id.app_icon);
            tempValues = null;
            // The element is cast to BackupModel; any other element type throws ClassCastException
            // here.
            tempValues = (BackupModel) data.get(position);

            // The raw size from getAppSize is turned into readable text by Util before display.
            holder.appSizeView.setText(util.readableFileSize(tempValues.getAppSize()));
            holder.image.setImageDrawable(tempValues.getAppIcon());
            holder.appNameView.setText(tempValues.getAppName());
            holder.appVersionView.setText(tempValues.getAppVersion());

            // Fresh listeners capture this position on each bind and replace those the recycled
            // view carried for its previous row.
            vi.setOnClickListener(new OnItemClickListener(position));
            vi.setOnLongClickListener(new OnItemLongClickListener(position));
        }
        return vi;
    }

    @Override
    public void onClick(View v) {
        Log.v("CustomAdapter", "=====Row button clicked=====");
    }

    @Override
    public boolean onLongClick(View v) {
        Log.v("CustomAdapter", "=====Row button longclicked=====");
        // Returning true consumes the long press.
        return true;
    }

    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View arg0) {

            // The cast needs the adapter to have been built with a BackupUserApps activity; any
            // other activity throws ClassCastException on tap.
            BackupUserApps sct = (BackupUserApps) activity;
            sct.onItemClick(mPosition);

        }
    }

    private class OnItemLongClickListener implements View.OnLongClickListener {
        private int mPosition;

        OnItemLongClickListener(int position) {
            mPosition = position;
        }

        @Override
        public boolean onLongClick(View v) {

            BackupUserApps sct = (BackupUserApps) activity;
            sct.onItemLongClick(mPosition);
            // Consuming the long press here keeps it from being handled further.
            return true;
        }
    }
}
