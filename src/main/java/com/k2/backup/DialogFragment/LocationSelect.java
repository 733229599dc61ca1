/*
 * Lets the user browse directories, starting at the external storage root, and pick one as the
 * backup folder. onCreateDialog builds an AlertDialog around a ListView, and initLayout sets the
 * start directory and the item-click handler. updateList moves currentLocation into a child or up
 * one level, reloads it through FileUtils.getFileList, sorts it and swaps in a new adapter.
 * onStart replaces the OK and new-folder handlers: OK saves currentLocation through
 * SettingsActivity.setBackupFolder, and new-folder opens newFolder, which creates a directory in
 * currentLocation and reloads the list.
 */
package com.k2.backup.DialogFragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.k2.backup.R;
import com.k2.backup.SettingsActivity;
import com.k2.backup.util.FileUtils;
import com.k2.backup.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocationSelect extends DialogFragment {

    Context context;

    File backupLocation;

    /**
     * Absolute path of the directory being listed; it is what OK saves.
     */
    String currentLocation = null;
    String lastName = null;

    Util util = new Util();

    ListView dirList;
    /**
     * Backing list of the current adapter; each reload replaces it with a new list.
     */
    ArrayList<String> fileList = new ArrayList<>();
    ArrayAdapter<String> adapter;

    public static LocationSelect newInstance() {
        return new LocationSelect();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Buttons exist only once the dialog is shown, which super.onStart does, so this wiring
        // must follow that call. getDialog is null when the fragment isn't shown as a dialog.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsActivity.setBackupFolder(currentLocation);
                    dismiss();
                }
            });

            Button neutralButton = d.getButton(DialogInterface.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocationSelect.this.newFolder();
                }
            });
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Positive and neutral handlers are replaced in onStart so the dialog stays open
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())

                .setTitle(R.string.backup_location)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Left empty on purpose: this button's real handler is installed in onStart.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(getActivity().getString(R.string.new_dir), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_location_select, null);

        context = getActivity();

        // Must run before getFileList, because it sets currentLocation.
        initLayout(v);

        fileList = FileUtils.getFileList(currentLocation);

        // Sorts the list in place before the adapter wraps it, so the first listing is already
        // ordered.
        sortByName();

        adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1,
                android.R.id.text1, fileList);

        dirList.setAdapter(adapter);

        ((BaseAdapter) dirList.getAdapter()).notifyDataSetChanged();

        b.setView(v);
        return b.create();
    }

    private void updateList(String filename) {

        // There are three cases. A real name descends into it; ".." goes up by cutting at the last
        // "/"; and null or "" keeps the directory and only reloads. For example,
        // "/storage/emulated/0/Backup" with ".." becomes "/storage/emulated/0".
        if (filename != null && !filename.equals("") && !filename.equals("..")) {
            currentLocation = currentLocation + File.separator + filename;
        } else if (filename != null && filename.equals("..")) {
            int n = currentLocation.lastIndexOf("/");
            currentLocation = currentLocation.substring(0, n);
        }

        fileList = FileUtils.getFileList(currentLocation);
        sortByName();

        adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1,
                android.R.id.text1, fileList);

        dirList.setAdapter(adapter);

        // An empty name also retitles, so after a folder is created the title shows the current
        // directory's name.
        if (filename != null) {
            File file = new File(currentLocation);
            getDialog().setTitle(file.getName());
        }
    }

    private void initLayout(View view) {
        backupLocation = new File(Environment.getExternalStorageDirectory() + File.separator);
        currentLocation = backupLocation.getAbsolutePath();

        dirList = (ListView) view.findViewById(R.id.dirList);
        dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The name is read before clear() because clearing empties the list that position
                // i refers to.
                String name = fileList.get(i);
                fileList.clear();
                updateList(name);
            }
        });

    }


    /**
     * Sorts ascending, ignoring case, so "beta", "Alpha", "carol" becomes "Alpha", "beta",
     * "carol".
     */
    public void sortByName() {

        Comparator<String> comparator = new Comparator<String>() {
            public int compare(String object1, String object2) {
                return object1.toLowerCase().compareTo(object2.toLowerCase());
            }
        };
        Collections.sort(fileList, comparator);
    }

    private void newFolder() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView nameLabel = new TextView(context);
        nameLabel.setText(context.getString(R.string.new_dir_detail) + ":");
        layout.addView(nameLabel);

        final EditText nameBox = new EditText(context);
        nameBox.setHint(context.getString(R.string.dir_name));
        nameBox.setText("");
        layout.addView(nameBox);

        alert.setTitle(context.getString(R.string.new_dir));
        alert.setView(layout);

        // Placeholder that makes the button exist; its listener is replaced after show() so a
        // blank name keeps the dialog open.
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setIcon(R.drawable.ic_action_dir);

        final AlertDialog dialog = alert.create();

        dialog.show();

        // Must come after show(), since getButton has no button before the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nameValue = nameBox.getText().toString();
                // Whitespace-only names such as "   " are rejected with a toast, and the dialog
                // stays open.
                if (nameValue.trim().equals("")) {
                    Util.toastCust(getActivity().getString(R.string.invalid_dir_name), getActivity());
                } else {
                    // Creates the folder inside the directory currently listed, then
                    // updateList("") reloads that directory so the new folder appears.
                    File file = new File(currentLocation + File.separator + nameValue);
                    file.mkdir();
                    updateList("");
                    dialog.dismiss();
                }
            }
        });
    }

}
