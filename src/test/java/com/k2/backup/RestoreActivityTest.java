/*
 * Robolectric tests of the per-folder restore screen. Each test builds backup folders on disk with
 * the TestUtil helpers, then goes through open(): it starts the main screen, waits for root, taps
 * the first folder of the Restore tab and builds RestoreActivity from the intent that tap started.
 * The tests then use the app list, the mode button, the filter and sort popups, the long-press
 * dialog and the start and cancel buttons, and check views, toasts, dialogs, logs and files. The
 * field main is set only by open(), so any test that reads it must call open() first.
 */
package com.k2.backup;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.k2.backup.IabUtils.IabHelper;
import com.k2.backup.intentService.RestoreService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.k2.backup.TestUtil.appBackup;
import static com.k2.backup.TestUtil.backup;
import static com.k2.backup.TestUtil.confirm;
import static com.k2.backup.TestUtil.installBarePackage;
import static com.k2.backup.TestUtil.names;
import static com.k2.backup.TestUtil.startMain;
import static com.k2.backup.TestUtil.startNextService;
import static com.k2.backup.TestUtil.text;
import static com.k2.backup.TestUtil.tool;
import static com.k2.backup.TestUtil.waitFor;
import static com.k2.backup.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestoreActivityTest {

    /**
     * Main screen from the latest open(); the system-install step clicks its purchases menu item
     * so the app re-reads purchases.
     */
    private MainActivity main;

    /**
     * Runs after every test, so the device.bin system property never carries over into the next
     * one.
     */
    @After
    public void tearDown() {
        System.clearProperty("device.bin");
    }

    @Test
    public void restoresTheSelectedAppsThroughTheRootShell() throws Exception {
        // Notes is given data and an installed package; Game has neither, so the two rows and the
        // two log entries differ.
        File dir = backup("Monday", "2026-12-01--10-00-00", "Notes", "Game");
        File notes = appBackup(dir, "com.example.notes", "Notes", 3000, true);
        appBackup(dir, "com.example.game", "Game", 500, false);
        installBarePackage("com.example.notes", 0);
        // The toybox here runs its arguments on the host shell, so the restore's shell commands
        // really run and fail in their own way.
        RestoreActivity activity = open(true);
        ListView list = (ListView) activity.findViewById(R.id.list);

        // The list is alphabetical although the folder's properties name Notes first.
        assertEquals("Game Notes", apps(list));
        // Position 1 is Notes, the app with data that is installed, so every badge except the
        // system one should show.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("1.2", text(row, R.id.restore_app_version));
        assertTrue(text(row, R.id.restore_app_size).endsWith(" KB"));
        assertEquals(1, ((BitmapDrawable) image(row, R.id.restore_app_icon)).getBitmap().getWidth());
        assertEquals(R.drawable.ic_action_apk, badge(row, R.id.restore_app_apk));
        assertEquals(R.drawable.ic_action_data_restore, badge(row, R.id.restore_app_data));
        assertEquals(R.drawable.ic_action_active, badge(row, R.id.restore_app_installed));
        assertEquals(0, badge(row, R.id.restore_app_system));
        row = list.getAdapter().getView(0, null, list);
        // Resource ids are never 0, so a sum of 0 means Game shows neither the data badge nor the
        // installed badge.
        assertEquals(0, badge(row, R.id.restore_app_data) + badge(row, R.id.restore_app_installed));

        View mode = activity.findViewById(R.id.select_data_button);
        TextView modeText = (TextView) activity.findViewById(R.id.mode_text);
        // Each click moves to the next mode. After only data and only app, the third click comes
        // back to app plus data, which is then stored as APP_DATA.
        for (int mo : new int[]{R.string.only_data, R.string.only_app, R.string.app_plus_data}) {
            mode.performClick();
            assertEquals(activity.getString(mo), modeText.getText().toString());
        }
        assertEquals("APP_DATA", activity.getSharedPreferences("mode_preferences", 0).getString("backup_mode", null));

        activity.findViewById(R.id.select_all_button).performClick();
        activity.findViewById(R.id.action_start).performClick();
        // Services are not run by themselves under Robolectric; this runs the restore service that
        // the start button queued.
        startNextService();
        // The restore ends off the main thread, so the test polls until the screen clears
        // restoreActive.
        waitFor(() -> !activity.restoreActive);

        String log = new String(Files.readAllBytes(new File(dir, "restoreLog.txt").toPath()));
        // The host has no pm, so every install fails. Game is not installed, so its data step is
        // skipped.
        assertTrue(log.contains(" *Game\n */\n[/bin/sh: 1: pm: not found]\nApp not installed, data restore skipped"));
        // Notes is installed, so its data restore is tried: tar fails first, then the copy
        // fallback also fails, as the next assertion shows.
        assertTrue(log.contains(" *Notes\n */\n[/bin/sh: 1: pm: not found]\nTAR command failed, fallback"));
        assertTrue(log.contains("cp: cannot create directory '/data/data/'"));
        // The failed fallback leaves no folder named after the package inside the app's backup
        // folder.
        assertFalse(new File(notes, "com.example.notes").exists());
        assertEquals(activity.getString(R.string.restore_complete_with_errors), text(activity, R.id.app_name));
        activity.findViewById(R.id.show_log).performClick();
        // The log dialog shows the same text as restoreLog.txt; trim() drops edge whitespace that
        // the two may not share.
        assertEquals(log.trim(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
        activity.findViewById(R.id.cancel_backup).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filterAndSortPopupsReorderTheListAndAreRemembered() throws Exception {
        // Sizes and data flags differ for each app, and only Notes is installed, so each filter
        // and sort option gives its own order.
        File dir = backup("Monday", "2026-12-01--10-00-00", "Notes", "Game", "Maps");
        appBackup(dir, "com.example.notes", "Notes", 3000, true);
        appBackup(dir, "com.example.game", "Game", 5000, false);
        appBackup(dir, "com.example.maps", "Maps", 1000, true);
        installBarePackage("com.example.notes", 0);
        RestoreActivity activity = open(false);
        ListView list = (ListView) activity.findViewById(R.id.list);
        TextView error = (TextView) activity.findViewById(R.id.error_text);

        assertEquals("Game Maps Notes", apps(list));
        // Sort option 2 moves Notes ahead of the alphabetical order.
        choose(activity, 2, 2);
        assertEquals("Notes Game Maps", apps(list));
        // The slot at index 0 is never read, because the loop starts at filter 1.
        String[] filtered = {null, "Notes", "Game Maps", "Game", "", "Notes Maps"};
        for (int filter = 1; filter < 6; filter++) {
            choose(activity, 1, filter);
            assertEquals(filtered[filter], apps(list));
            // Filter 4 leaves the list empty, and only then is the error text shown.
            assertEquals(filter == 4 ? View.VISIBLE : View.GONE, error.getVisibility());
        }
        assertEquals(activity.getString(R.string.no_restore_app_filter), error.getText().toString());
        // Filter 5 stays active while sort option 1 is chosen, so only its two apps are reordered.
        choose(activity, 2, 1);
        assertEquals("Maps Notes", apps(list));
        choose(activity, 1, 0);
        assertEquals("Maps Game Notes", apps(list));
        choose(activity, 1, 2);
        assertEquals("Maps Game", apps(list));

        // Reopening the folder with no new choices must keep filter 2 and sort option 1, so both
        // choices are stored.
        activity = open(false);
        assertEquals("Maps Game", apps((ListView) activity.findViewById(R.id.list)));
    }

    @Test
    public void longPressOffersInstallRestoreDeleteAndSystemInstall() throws Exception {
        File dir = backup("Monday", "2026-12-01--10-00-00", "Notes", "Game");
        File notes = appBackup(dir, "com.example.notes", "Notes", 3000, true);
        File game = appBackup(dir, "com.example.game", "Game", 500, false);
        installBarePackage("com.example.notes", 0);
        // With easy install on, a plain tap on a row opens the package installer instead of
        // selecting the row.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.k2.backup_preferences", 0).edit()
                .putBoolean("easy_install_enabled", true).commit();
        RestoreActivity activity = open(false);
        ListView list = (ListView) activity.findViewById(R.id.list);

        list.getAdapter().getView(1, null, list).performClick();
        assertInstaller(activity, notes);
        // Position 1 is Notes, which has data and is installed, so every action in the dialog is
        // enabled.
        Dialog dialog = longPress(list, 1);
        View details = dialog.getWindow().getDecorView();
        assertEquals("com.example.notes", text(details, R.id.app_package_name));
        assertEquals("Installed: true", text(details, R.id.app_current_installed));
        assertEquals("Has data: true", text(details, R.id.app_data));
        assertEquals("Device: google pixel", text(details, R.id.app_device));
        dialog.findViewById(R.id.install).performClick();
        assertInstaller(activity, notes);
        int[][] actions = {{R.id.restore_apk, R.string.restore_app}, {R.id.restore_data, R.string.restore_data},
                {R.id.restore_apk_data, R.string.restore_app_data}};
        // Each pair is a button and its label string; a finished action shows a toast with that
        // label followed by complete.
        for (int[] action : actions) {
            dialog.findViewById(action[0]).performClick();
            String done = activity.getString(action[1]) + " " + activity.getString(R.string.complete);
            waitFor(() -> ShadowToast.showedCustomToast(done, R.id.toast_text));
        }

        dialog.findViewById(R.id.restore_as_system).performClick();
        // Without the system_apps purchase, the button shows the purchase fragment instead of
        // restoring.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("purchase") != null);
        IabHelper.markPurchasedForTest("system_apps");
        try {
            // Clicking purchases on the main screen makes the app query purchases again, and
            // App.getStat then reports system_apps as owned.
            shadowOf(main).clickMenuItem(R.id.action_purchases);
            waitFor(() -> App.getStat("system_apps"));
        } finally {
            // The fake purchase is cleared even if the wait fails, so it cannot reach other tests.
            IabHelper.resetPurchasesForTest();
        }
        // The phone's mount table lists /system; its toybox here notes what it is asked to do.
        File bin = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bin"), calls = new File(bin, "calls");
        tool(bin, "cat", "echo '/dev/block/sda5 /system ext4 ro 0 0'");
        tool(bin, "toybox", "echo \"$@\" >> " + calls);
        dialog.findViewById(R.id.restore_as_system).performClick();
        waitFor(() -> activity.getString(R.string.dialog_system_restore).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        List<String> mounts = Files.readAllLines(calls.toPath());
        // The first toybox call makes the system partition writable, and the last call makes it
        // read-only again.
        assertEquals("mount -o rw,remount /dev/block/sda5 /system", mounts.get(0));
        assertEquals("mount -o ro,remount /dev/block/sda5 /system", mounts.get(mounts.size() - 1));

        // Position 0 is Game, which has no data, so both data restore buttons are disabled.
        dialog = longPress(list, 0);
        assertFalse(dialog.findViewById(R.id.restore_data).isEnabled());
        assertFalse(dialog.findViewById(R.id.restore_apk_data).isEnabled());
        dialog.findViewById(R.id.app_delete).performClick();
        confirm();
        assertFalse(game.exists());
        assertEquals("Notes", apps(list));
        longPress(list, 0).findViewById(R.id.app_delete).performClick();
        confirm();
        assertFalse(notes.exists());
        // Deleting the last app leaves nothing to restore, so the screen closes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableAppsAreLeftOutNothingSelectedStartsNothingAndCancelCloses() throws Exception {
        File dir = backup("Monday", "2026-12-01--10-00-00", "Notes", "Game", "Maps");
        // The 10 for both apps is just a small size; neither app has data.
        appBackup(dir, "com.example.notes", "Notes", 10, false);
        appBackup(dir, "com.example.game", "Game", 10, false);
        // Maps has cut-off JSON and chat has an apk but no properties file, so neither can be read
        // and both are left out.
        write(new File(dir, "com.example.maps/backProp.json"), "{\"app_name\":\"Ma");
        write(new File(dir, "com.example.chat/app.apk"), "apk");
        RestoreActivity activity = open(true);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals("Game Notes", apps(list));

        // Easy install is off here, so the tap selects Game.
        list.getAdapter().getView(0, null, list).performClick();
        // After this filter change nothing counts as selected, so start only shows the
        // select_one_app toast and queues no service.
        choose(activity, 1, 2);
        activity.findViewById(R.id.action_start).performClick();
        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.select_one_app), R.id.toast_text));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        list.getAdapter().getView(0, null, list).performClick();
        activity.findViewById(R.id.action_start).performClick();
        // The restore service is never run in this test, so restoreActive stays true until cancel.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.restoreActive);
        activity.findViewById(R.id.cancel_backup).performClick();
        confirm();
        // Cancel sets the service's cancelled flag and then closes the screen.
        assertTrue(RestoreService.isCancelled());
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the first backup folder from the Restore tab; with root tools, the device gets a
     * toybox that runs the machine's own commands.
     */
    private RestoreActivity open(boolean toybox) throws Exception {
        // The toybox script runs its arguments with exec, so root commands run on the host
        // machine.
        if (toybox) {
            tool(new File(RuntimeEnvironment.getApplication().getCacheDir(), "bin"), "toybox", "exec \"$@\"");
        }
        main = startMain();
        // Tools are used only after the app has found root, so the test waits for App.isRoot.
        waitFor(() -> App.isRoot);
        ListView dirs = (ListView) main.findViewById(R.id.restore_dir_list);
        dirs.getAdapter().getView(0, null, dirs).performClick();
        // The tapped folder row starts RestoreActivity, and the test builds it from that same
        // intent so it gets the folder's extras.
        RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The list adapter is set after the app list loads in the background, so callers may read
        // rows once this returns.
        waitFor(() -> list.getAdapter() != null);
        return activity;
    }

    /** Picks option of the filter (menuItem 1) or sort (2) popup. */
    private static void choose(RestoreActivity activity, int menuItem, int option) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_activity_backup_restore);
        // The menu item's action view opens the popup when clicked, and it is then the latest
        // popup.
        toolbar.getMenu().getItem(menuItem).getActionView().performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView options = listIn(popup.getContentView());
        // The option index is passed as both the position and the id.
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        // The list update is posted to the main looper, so it only shows after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Follows only the first child at each level; the chain must end in a ListView, or the cast to
     * ViewGroup fails.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        return listIn(((ViewGroup) view).getChildAt(0));
    }

    /**
     * Runs the looper after the long click, because the dialog is shown by posted work, and then
     * returns the latest dialog.
     */
    private static Dialog longPress(ListView list, int position) {
        list.getAdapter().getView(position, null, list).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Takes the next started intent, so each call checks exactly one installer launch: a view of
     * the app.apk inside that app's backup folder.
     */
    private static void assertInstaller(RestoreActivity activity, File app) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(new File(app, "app.apk").getPath(), intent.getData().getPath());
    }

    private static Drawable image(View row, int id) {
        return ((ImageView) row.findViewById(id)).getDrawable();
    }

    /** The drawable resource a badge shows, 0 for none. */
    private static int badge(View row, int id) {
        // The shadow gives the resource the drawable was made from, which lets a test check a
        // badge by its resource id.
        return image(row, id) == null ? 0 : shadowOf(image(row, id)).getCreatedFromResId();
    }

    /**
     * Tests compare the names against space-separated strings in list order.
     */
    private static String apps(ListView list) {
        return names(list, R.id.restore_app_name);
    }
}
