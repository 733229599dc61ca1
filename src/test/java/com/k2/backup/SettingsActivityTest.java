/*
 * Robolectric tests of the settings screen. The tests walk the folder picker dialog and the manual
 * location dialog, the vibration and easy-install toggles, the DropBoxHelper logout and the store
 * link. They also check that choosing a theme recreates the screen and that Back starts the main
 * screen again with the new theme and location. A second test checks that a blank folder name and
 * an empty manual location are turned down. The click, press and tap helpers run the main looper
 * after each action, because dialog and settings results are posted.
 */
package com.k2.backup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.k2.backup.util.DropBoxHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static com.k2.backup.TestUtil.text;
import static com.k2.backup.TestUtil.toast;
import static com.k2.backup.TestUtil.waitFor;
import static com.k2.backup.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Shared storage root; locations are checked as paths under it.
     */
    private final File ext = Environment.getExternalStorageDirectory();
    /**
     * The default preferences that settings write to; the tests read location and toggle values
     * from it.
     */
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void settingsChangeThemeLocationAndTogglesForEveryScreen() throws Exception {
        // A backup with no apps under Alpha/Beta, so the main screen lists Monday once the
        // location becomes Alpha/Beta.
        write(new File(ext, "Alpha/Beta/Monday/mainBackProp.json"),
                "{\"number_apps\":0,\"date_time\":\"2026-12-01--10-00-00\",\"device\":\"x\",\"all_apps\":[]}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity settings = controller.get();

        // Picker: into Alpha, a new folder Gamma, into it and back up, then OK keeps Alpha.
        click(settings, R.id.location_selector);
        // The picker is a DialogFragment found by its tag; its AlertDialog holds the folder list
        // and the buttons.
        DialogFragment picker = (DialogFragment) settings.getFragmentManager().findFragmentByTag("Dialog Fragment");
        AlertDialog pickerDialog = (AlertDialog) picker.getDialog();
        tap(pickerDialog, "Alpha");
        press(pickerDialog, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog newFolder = ShadowAlertDialog.getLatestAlertDialog();
        find(shadowOf(newFolder).getView(), EditText.class, null).setText("Gamma");
        press(newFolder, AlertDialog.BUTTON_POSITIVE);
        tap(pickerDialog, "Gamma");
        tap(pickerDialog, "..");
        press(pickerDialog, AlertDialog.BUTTON_POSITIVE);
        // OK closes the picker and saves the folder the picker was in, which after going back up
        // is Alpha.
        assertFalse(pickerDialog.isShowing());
        assertEquals(ext + "/Alpha", text(settings, R.id.current_location));

        // Manual edit, pre-filled with the current location.
        click(settings, R.id.manual_location_edit);
        AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
        // The manual dialog's custom view is the EditText itself.
        EditText input = (EditText) shadowOf(manual).getView();
        assertEquals(ext + "/Alpha", input.getText().toString());
        input.setText(ext + "/Alpha/Beta");
        press(manual, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ext + "/Alpha/Beta", text(settings, R.id.current_location));
        assertEquals(ext + "/Alpha/Beta", sp.getString("backup_location", null));

        click(settings, R.id.vibration_selector);
        click(settings, R.id.easy_install_selector);
        // Each click flips the stored value, so vibration goes from on to off and easy install
        // from off to on.
        assertFalse(sp.getBoolean("vibrate_enabled", true));
        assertFalse(((CheckBox) settings.findViewById(R.id.vibration_checkBox)).isChecked());
        assertTrue(sp.getBoolean("easy_install_enabled", false));
        assertTrue(((CheckBox) settings.findViewById(R.id.easy_install_checkBox)).isChecked());

        DropBoxHelper.startAuthentication(settings);
        assertTrue(DropBoxHelper.wasAuthenticationSuccessful());
        click(settings, R.id.settings_dropbox_logout);
        assertFalse(DropBoxHelper.isAuthenticated());
        // Logout clears the whole dropbox_prefs file, not just the token.
        assertTrue(settings.getSharedPreferences("dropbox_prefs", 0).getAll().isEmpty());

        click(settings, R.id.settings_play_store);
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.k2.backup", store.getDataString());

        // Theme: Dark recreates Settings dark; Back restarts the main screen, dark, listing the new location.
        click(settings, R.id.theme_selector);
        AlertDialog themes = ShadowAlertDialog.getLatestAlertDialog();
        find(shadowOf(themes).getView(), RadioButton.class, "Dark").performClick();
        press(themes, AlertDialog.BUTTON_POSITIVE);
        // Picking a theme recreates the activity, so the controller must give the new instance.
        settings = controller.get();
        assertTrue(isDark(settings));
        assertEquals("Dark", text(settings, R.id.current_theme));
        settings.onBackPressed();
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP brings up the main screen fresh, so it reads the new theme and location.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertTrue(isDark(main));
        ListView list = (ListView) main.findViewById(R.id.restore_dir_list);
        // The main screen lists folders off the main thread, so the test waits for the adapter.
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Monday", text(list.getAdapter().getView(0, null, list), R.id.restore_dir_name));
    }

    @Test
    public void blankFolderNameAndEmptyManualLocationAreRejected() {
        SettingsActivity settings = openSettings().get();
        String shown = text(settings, R.id.current_location);

        click(settings, R.id.location_selector);
        AlertDialog pickerDialog = (AlertDialog) ((DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("Dialog Fragment")).getDialog();
        press(pickerDialog, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog newFolder = ShadowAlertDialog.getLatestAlertDialog();
        find(shadowOf(newFolder).getView(), EditText.class, null).setText("   ");
        // A name that is only spaces is refused with a toast, and the dialog stays open.
        press(newFolder, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Invalid folder name", toast());
        assertTrue(newFolder.isShowing());
        assertFalse(new File(ext, "   ").exists());

        click(settings, R.id.manual_location_edit);
        AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(manual).getView()).setText("");
        press(manual, AlertDialog.BUTTON_POSITIVE);
        assertEquals(shown, text(settings, R.id.current_location));
        // An empty manual entry changes nothing and saves no backup_location key.
        assertFalse(sp.contains("backup_location"));
    }

    /** Opens Settings from the main screen's menu. */
    private static ActivityController<SettingsActivity> openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The Settings menu item starts SettingsActivity, which is then built from that intent.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(AlertDialog picker, String name) {
        ListView list = (ListView) shadowOf(picker).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Picker items are compared by their folder name; ".." is the item that goes up one
            // level.
            if (name.equals(list.getAdapter().getItem(i))) {
                // No row view is needed; the position alone picks the folder.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails with the missing name, so a picker that did not move into a folder shows what was
        // expected.
        throw new AssertionError(name + " not listed");
    }

    /**
     * Depth-first search that returns the first view of the type; a null text matches any text,
     * and a text given needs a TextView type.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean isDark(android.app.Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        // A data of 0 means isLightTheme is false, so the theme is dark.
        return value.data == 0;
    }
}
