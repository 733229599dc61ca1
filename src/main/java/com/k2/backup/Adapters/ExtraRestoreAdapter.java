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

import com.k2.backup.ObjectModels.ExtraRestoreObject;
import com.k2.backup.R;
import com.k2.backup.fragments.ExtraRestoreFragment;

import java.util.ArrayList;

/**
 * Rows of saved SMS, call log and Wi-Fi backups; a tap opens the restore dialog of that row
 * through ExtraRestoreFragment.
 */
public class ExtraRestoreAdapter extends BaseAdapter {

    private ArrayList<ExtraRestoreObject> data;
    private LayoutInflater inflater;
    public Resources res;

    public ExtraRestoreAdapter(Activity a, ArrayList<ExtraRestoreObject> d, Resources resLocal) {
        data = d;
        res = resLocal;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate(R.layout.extra_restore_item, parent, false);
        }
        ExtraRestoreObject item = data.get(position);
        int icon;
        switch (item.getExtraType()) {
            case SMS:
                icon = R.drawable.ic_action_sms;
                break;
            case CALLS:
                icon = R.drawable.ic_action_call;
                break;
            case WIFI:
                icon = R.drawable.ic_action_wifi;
                break;
            default:
                icon = R.drawable.ic_android_black_48dp;
                break;
        }
        ((ImageView) vi.findViewById(R.id.extra_restore_item_icon)).setImageResource(icon);
        ((TextView) vi.findViewById(R.id.extra_restore_item_name)).setText(item.getName().replace(".json", ""));
        ((TextView) vi.findViewById(R.id.extra_restore_item_date)).setText(item.getDate());
        ((TextView) vi.findViewById(R.id.extra_restore_item_device)).setText(item.getDevice());
        ((TextView) vi.findViewById(R.id.extra_restore_item_size)).setText(res.getString(R.string.size) + ": " + item.getSize());

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtraRestoreFragment.onRestoreItemClick(position);
            }
        });
        return vi;
    }
}
