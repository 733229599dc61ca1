/*
 * Shows the app settings and keeps each row in step with a SharedPreferences key: dark_theme,
 * vibrate_enabled, easy_install_enabled or backup_location. The activity, its fragment and the
 * static helpers themeChooser and setBackupFolder share state through static fields. onCreate sets
 * context, sp, ac and CURRENT_BACKUP_LOCATION, and the fragment's onCreateView sets themeCurrent
 * and currentLocation, so both must have run before either helper is called. A theme or location
 * change sets themeChanged, which makes back relaunch MainActivity instead of just finishing.
 */
package com.k2.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.k2.backup.DialogFragment.LocationSelect;
import com.k2.backup.util.Dialogs;
import com.k2.backup.util.DropBoxHelper;
import com.k2.backup.util.Util;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {

    static Context context;
    private static boolean DARK_THEME;
    static SharedPreferences sp;
    /**
     * Theme label inside the fragment; assigned in onCreateView and rewritten by the theme dialog.
     */
    static TextView themeCurrent;
    private static boolean darkThemeSet;
    ActionBar actionBar;
    /**
     * Path label inside the fragment; setBackupFolder writes to it, so the fragment view must
     * exist first.
     */
    static TextView currentLocation;
    /**
     * Path shown in the location row: the saved backup_location, or the default folder set up in
     * onCreate.
     */
    static String CURRENT_BACKUP_LOCATION = null;
    /**
     * Set by a theme or location change and cleared in onBackPressed.
     */
    private static boolean themeChanged = false;
    /**
     * This activity, kept so the static themeChooser can call recreate.
     */
    static Activity ac;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        ac = this;

        // Local variable, separate from the static DARK_THEME that the fragment fills.
        boolean DARK_THEME = sp.getBoolean("dark_theme",false);

        // Default used only when backup_location has never been saved: the backup_folder string
        // under the external storage root.
        File backupLocation = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.backup_folder));
        CURRENT_BACKUP_LOCATION = sp.getString("backup_location", backupLocation.getAbsolutePath());

        // The theme must be applied before setContentView so the inflated views use it.
        if(!DARK_THEME) {
            setTheme(R.style.AppTheme_Light);
        } else {
            setTheme(R.style.AppTheme_Dark);
        }

        setContentView(R.layout.activity_settings);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_activity_settings));

        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#51a753")));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A restored instance already has its fragment, so one is only added on first creation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Builds the theme dialog in code. The two RadioButtons are not in a RadioGroup, so each click
     * listener clears the other to keep one checked. OK writes dark_theme, updates the label and
     * recreates the activity; cancel changes nothing.
     */
    public static void themeChooser() {


        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Blank TextViews act as spacers above, between and below the two buttons.
        TextView spaceAbove = new TextView(context);
        spaceAbove.setText(" ");
        spaceAbove.setTextSize(16);
        layout.addView(spaceAbove);
        final RadioButton light = new RadioButton(context);
        light.setText(context.getString(R.string.light));
        light.setTextSize(16);
        light.setPadding(0, 4, 0, 0);
        layout.addView(light);
        TextView spaceBetween = new TextView(context);
        spaceBetween.setText(" ");
        spaceBetween.setWidth(1000);
        spaceBetween.setTextSize(6);
        layout.addView(spaceBetween);
        final RadioButton dark = new RadioButton(context);
        dark.setText(context.getString(R.string.dark));
        dark.setTextSize(16);
        dark.setPadding(0, 4, 0, 0);
        layout.addView(dark);
        TextView spaceBelow = new TextView(context);
        spaceBelow.setText(" ");
        spaceBelow.setTextSize(4);
        layout.addView(spaceBelow);

        // Preselects the button matching the saved value, light when nothing is stored.
        darkThemeSet = sp.getBoolean("dark_theme",false);
        if(!darkThemeSet) {
            dark.setChecked(false);
            light.setChecked(true);
        } else {
            dark.setChecked(true);
            light.setChecked(false);
        }

        alert.setTitle(context.getString(R.string.select_theme));

        alert.setView(layout);

        dark.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        light.setChecked(false);
                    }
                }
        );

        light.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dark.setChecked(false);
                    }
                }
        );


        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                if(dark.isChecked()) {
                    sp.edit().putBoolean("dark_theme", true).apply();
                    themeCurrent.setText(context.getString(R.string.dark));
                }else if(light.isChecked()) {
                    sp.edit().putBoolean("dark_theme", false).apply();
                    themeCurrent.setText(context.getString(R.string.light));
                }else {
                    sp.edit().putBoolean("dark_theme", false).apply();
                    themeCurrent.setText(context.getString(R.string.light));
                }
                // recreate reruns onCreate, which rereads dark_theme and calls setTheme;
                // themeChanged makes the next back press relaunch MainActivity.
                ac.recreate();
                themeChanged = true;
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        alert.setIcon(R.drawable.ic_action_theme);
        alert.show();
    }

    /**
     * Returns true with no items inflated, so the menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * With themeChanged set, MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP, which closes
     * the activities above an existing MainActivity in the task; this activity does not call
     * finish itself on that path.
     */
    @Override
    public void onBackPressed() {

        if(themeChanged) {
            themeChanged = false;
            Intent homeIntent = new Intent(this, MainActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
        } else {
            themeChanged = false;
            finish();
        }
    }

    /**
     * Stores a folder chosen in another dialog. Null or empty strings are ignored; otherwise the
     * preference, the shown path and CURRENT_BACKUP_LOCATION are updated, and themeChanged is set
     * so back also relaunches MainActivity.
     */
    public static void setBackupFolder(String location) {
        if(location != null) {
            if(!location.equals("")) {
                sp.edit().putString("backup_location", location).apply();
                currentLocation.setText(location);
                themeChanged = true;
                CURRENT_BACKUP_LOCATION = location;
            }
        }
    }

    /**
     * Binds each settings row to its handler and fills the rows from the stored preferences.
     */
    public static class PlaceholderFragment extends Fragment {

        LinearLayout theme;
        LinearLayout playStore;
        LinearLayout location;
        LinearLayout vibrationSelector;
        LinearLayout easyInstallSelector;
        LinearLayout dropboxlogout;

        CheckBox vibration;
        CheckBox easyInstall;

        ImageView manualEdit;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

            theme = (LinearLayout) rootView.findViewById(R.id.theme_selector);
            playStore = (LinearLayout) rootView.findViewById(R.id.settings_play_store);
            location = (LinearLayout) rootView.findViewById(R.id.location_selector);
            vibrationSelector = (LinearLayout) rootView.findViewById(R.id.vibration_selector);
            easyInstallSelector = (LinearLayout) rootView.findViewById(R.id.easy_install_selector);
            dropboxlogout = (LinearLayout) rootView.findViewById(R.id.settings_dropbox_logout);
            themeCurrent = (TextView) rootView.findViewById(R.id.current_theme);
            currentLocation = (TextView) rootView.findViewById(R.id.current_location);
            // CURRENT_BACKUP_LOCATION is already set, since onCreate finishes before the
            // fragment's view is built.
            currentLocation.setText(CURRENT_BACKUP_LOCATION);
            manualEdit = (ImageView) rootView.findViewById(R.id.manual_location_edit);

            vibration = (CheckBox) rootView.findViewById(R.id.vibration_checkBox);
            easyInstall = (CheckBox) rootView.findViewById(R.id.easy_install_checkBox);

            // These defaults (vibration on, easy install off) must match the ones in the click
            // handlers, or the first tap would flip from a state other than the one the CheckBox
            // shows.
            boolean vibrate_enabled = sp.getBoolean("vibrate_enabled",true);
            boolean easy_install_enabled = sp.getBoolean("easy_install_enabled",false);

            vibration.setChecked(vibrate_enabled);
            easyInstall.setChecked(easy_install_enabled);

            vibrationSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles from the stored value, not from the CheckBox, then mirrors the
                    // result onto the CheckBox.
                    boolean vibrate_enabled = sp.getBoolean("vibrate_enabled",true);
                    if(vibrate_enabled) {
                    sp.edit().putBoolean("vibrate_enabled",false).apply();
                        vibration.setChecked(false);
                    }else {
                        sp.edit().putBoolean("vibrate_enabled",true).apply();
                        vibration.setChecked(true);
                    }
                }
            });

            easyInstallSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean easy_install_enabled = sp.getBoolean("easy_install_enabled",false);
                    if(easy_install_enabled) {
                        sp.edit().putBoolean("easy_install_enabled",false).apply();
                        easyInstall.setChecked(false);
                    }else {
                        sp.edit().putBoolean("easy_install_enabled",true).apply();
                        easyInstall.setChecked(true);
                    }
                }
            });

            manualEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the manual edit dialog starting from the path currently in use.
                    Dialogs.manualLocationEdit(context, CURRENT_BACKUP_LOCATION);
                }
            });

            // Fills the static DARK_THEME to pick the label text.
            DARK_THEME = sp.getBoolean("dark_theme",false);

            if(!DARK_THEME) {
                themeCurrent.setText(context.getString(R.string.light));
            } else {
                themeCurrent.setText(context.getString(R.string.dark));
            }

            theme.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SettingsActivity.themeChooser();
                }
            });

            playStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_VIEW opens the app's store page in whatever app handles the link.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.k2.backup"));
                    context.startActivity(browserIntent);
                }
            });

            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    FragmentManager fm = getFragmentManager();
                    Bundle args = new Bundle();
                    args.putString("currentLocation", "default");
                    LocationSelect locationSelect = new LocationSelect();
                    // setRetainInstance keeps the dialog fragment across configuration changes;
                    // the currentLocation argument is the literal string "default".
                    locationSelect.setRetainInstance(true);
                    locationSelect.setArguments(args);
                    locationSelect.show(fm, "Dialog Fragment");
                }
            });

            dropboxlogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs out of Dropbox through DropBoxHelper, then confirms it with a snackbar.
                    DropBoxHelper.logOut();
                    Util.snackBar(getString(R.string.logout_success), getActivity(), null);
                }
            });
            return rootView;
        }
    }
}
