/*
 * Builds a two-button dialog offering a purchase, titled from the "caller" argument. The negative
 * button only cancels. The positive button cancels and then opens the purchase screen. For the
 * "system_apps_out" caller it launches MainActivity with action "open_iap". For other callers it
 * calls openPurchaseFragment, but only when the host is MainActivity; otherwise it just closes.
 */
package com.k2.backup.DialogFragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.k2.backup.MainActivity;
import com.k2.backup.R;

public class PurchaseDialog extends DialogFragment {
    TextView positive;
    TextView negative;
    String title;
    Context context;
    MainActivity mainActivity = null;

    /**
     * No arguments are set here; the caller must supply "caller", which onCreateView reads and
     * compares without a null check.
     */
    public static PurchaseDialog newInstance() {
        PurchaseDialog frag = new PurchaseDialog();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_purchase, container);
        context = getActivity();
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
        final String caller = getArguments().getString("caller");
        positive = (TextView) view.findViewById(R.id.purchase_positive);
        negative = (TextView) view.findViewById(R.id.purchase_negative);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();

            }
        });
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
                // "system_apps_out" marks a request from outside MainActivity, so a new
                // MainActivity intent carries the "open_iap" action instead of calling a fragment
                // method directly.
                if (caller.equals("system_apps_out")) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("action", "open_iap");
                    startActivity(intent);
                } else {
                    if (mainActivity != null) {
                        mainActivity.openPurchaseFragment();
                    }
                }

            }
        });
        // Both known caller groups use the same title string; any other caller leaves title null
        // when it is passed to setTitle.
        if (caller.equals("system_apps") || caller.equals("system_apps_out")) {
            title = context.getString(R.string.title_activity_extra);
        } else if (caller.equals("extra_pack") || caller.equals("extra_pack_out")) {
            title = context.getString(R.string.title_activity_extra);
        }
        getDialog().setTitle(title);
        return view;
    }


}
