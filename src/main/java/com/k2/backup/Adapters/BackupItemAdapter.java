package com.k2.backup.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.k2.backup.ExtraActivity;
import com.k2.backup.MainActivity;
import com.k2.backup.ObjectModels.BackupItemObject;
import com.k2.backup.R;

import java.util.ArrayList;

/**
 * Row adapter shared by MainActivity and other activities; the activity's type picks both the row
 * layout and which click handler a row gets.
 */
public class BackupItemAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList data;
    /**
     * Taken from this adapter's activity, so rows are built with that activity's context.
     */
    private LayoutInflater inflater = null;
    public Resources res;
    BackupItemObject tempValues = null;
    int i = 0;

    /*************  BackupItemAdapter Constructor *****************/
    public BackupItemAdapter(Activity a, ArrayList d, Resources resLocal) {

        /********** Take passed values **********/
        activity = a;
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
    public Object getItem(int i) {
        // Returns the position itself rather than the list element; callers needing the object
        // must read data directly.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /********* Create a holder Class to contain inflated xml file elements *********/
    public static class ViewHolder {

        /**
         * Static, so every holder shares one title reference; it is reassigned on each getView
         * call before use, which keeps the row being bound correct.
         */
        public static TextView title;

        public ImageView icon;

    }

    /****** Depends upon data size called for each row , Create each ListView row *****/
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View vi = view;
        ViewHolder holder;

        if (vi == null) {
            /****** Inflate the row layout for each row *******/
            if (activity instanceof MainActivity) {
                // A recycled view keeps the layout chosen when it was first inflated, so one
                // adapter instance must not switch between activity types.
                vi = inflater.inflate(R.layout.backup_item, viewGroup, false);
            } else {
                vi = inflater.inflate(R.layout.backup_item_simple, viewGroup, false);
            }
            /******** View Holder Object to contain the row layout elements ************/
            holder = new ViewHolder();

            vi.setTag(holder);
        } else {
            /********** Get holder back...much faster than inflate *********/
            holder = (ViewHolder) vi.getTag();
        }
        // With an empty list getCount returns 0, so this branch only runs if the list empties
        // between getCount and getView.
        if (data.size() <= 0) {
            holder.title = (TextView) vi.findViewById(R.id.backup_item_title);
            holder.icon = (ImageView) vi.findViewById(R.id.backup_item_icon);
            holder.title.setText("errooooooooooooorrrr !!!!!");
        } else {
            /***** Get each item object from data ArrayList ************/
            holder.title = (TextView) vi.findViewById(R.id.backup_item_title);
            holder.icon = (ImageView) vi.findViewById(R.id.backup_item_icon);
            // Any element other than a BackupItemObject throws ClassCastException here.
            tempValues = null;
            tempValues = (BackupItemObject) data.get(i);

            holder.title.setText(tempValues.getTitle());
            holder.icon.setImageResource(tempValues.getIcon());

            // A new listener is attached on every bind so a recycled row always reports its
            // current position.
            if (activity instanceof MainActivity)
                vi.setOnClickListener(new OnItemClickListener(i));
            else
                vi.setOnClickListener(new OnExtraItemClickListener(i));
        }
        return vi;
    }

    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View arg0) {

            MainActivity sct = (MainActivity) activity;
            // Requires the activity to be a MainActivity whose backRes tab adapter already holds
            // its first tab fragment; otherwise this throws.
            sct.backRes.tabAdapter.fragmenttab1.onBackupItemClick(mPosition);

        }
    }

    private class OnExtraItemClickListener implements View.OnClickListener {
        private int mPosition;

        OnExtraItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View arg0) {

            // Static call; the position is the row index in this adapter's list.
            ExtraActivity.onExtraItemClick(mPosition);

        }
    }
}
