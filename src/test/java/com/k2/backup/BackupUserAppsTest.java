/*
 * Drives MainActivity's Backup tab and the BackupUserApps and BackupSystemApps screens through
 * Robolectric over fake installs in a temporary folder, then checks the folders, JSON files, apks,
 * tar archives and logs that BackupService writes under the Backups folder. Each test starts with
 * three user apps, one system app and a MainActivity whose root check has passed. Screens are
 * reached the way the app reaches them: a Backup tab row asks for an activity with request 601,
 * and the helpers build that activity from the recorded intent. The service never runs by itself;
 * a backup advances only once a test starts the queued service.
 */
package com.k2.backup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.k2.backup.IabUtils.IabHelper;
import com.k2.backup.intentService.BackupService;
import com.k2.backup.util.PurchaseManager2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.k2.backup.TestUtil.buyInPurchaseDialog;
import static com.k2.backup.TestUtil.buyOnPurchaseScreen;
import static com.k2.backup.TestUtil.confirm;
import static com.k2.backup.TestUtil.installApp;
import static com.k2.backup.TestUtil.startNextService;
import static com.k2.backup.TestUtil.text;
import static com.k2.backup.TestUtil.toast;
import static com.k2.backup.TestUtil.tool;
import static com.k2.backup.TestUtil.waitFor;
import static com.k2.backup.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Backup tab: user apps (list, selection, modes, NewBackup, BackupService, progress), system apps
 * behind the purchase, and the app actions of the long press dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupUserAppsTest {

    /**
     * A fresh folder per test holds the fake apks and data folders the installs point to, so
     * nothing carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity main;
    /**
     * Every test looks up its backups here by folder name, such as Backups/Mon_day_.
     */
    private final File backups = new File(Environment.getExternalStorageDirectory(), "Backups");

    @Before
    public void start() throws Exception {
        // Installed as b, a, c, yet the list shows alpha, Beta, Gamma: the screen orders by name
        // with case ignored, not by install order.
        installApp(tmp.getRoot(), "com.b", "Beta", false);
        // Only com.a has permissions; the long-press test expects exactly these two, in this
        // order.
        installApp(tmp.getRoot(), "com.a", "alpha", false, "android.permission.INTERNET", "android.permission.CAMERA");
        installApp(tmp.getRoot(), "com.c", "Gamma", false);
        installApp(tmp.getRoot(), "com.sys", "Settings", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's root check; this machine's shell runs as root.
        waitFor(() -> App.isRoot);
    }

    /**
     * Purchase state lives in static fields, so it is cleared after every test; otherwise a test
     * run after systemAppsNeedThePurchase would start with system apps already bought.
     */
    @After
    public void forgetPurchases() {
        IabHelper.resetPurchasesForTest();
        PurchaseManager2.SYSTEM_APPS_PURCHASED_ALREADY = false;
        System.clearProperty("device.bin");
    }

    @Test
    public void listsUserAppsSelectsAndCyclesModes() {
        // Row 0 of the Backup tab opens the user app screen.
        BackupUserApps screen = open(0, false);
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Installed: the three, Settings (system) and this app itself ("Backup +").
        assertEquals(3, list.getCount());
        // Each fake apk reports version 1.2 and a size of 3000 bytes, shown in the row as 3 KB.
        String[] names = {"alpha", "Beta", "Gamma"};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(names[i], text(row, R.id.appname));
            assertEquals("1.2", text(row, R.id.app_version));
            assertEquals("3 KB", text(row, R.id.app_size));
        }
        assertTrue(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.app_icon)).getDrawable() != null);

        // The start button shows only while at least one row is checked: one click checks, a
        // second click unchecks, and select all or select none swing the count between 3 and 0.
        View fab = screen.findViewById(R.id.action_start);
        assertEquals(View.GONE, fab.getVisibility());
        list.getChildAt(1).performClick();
        assertTrue(list.isItemChecked(1));
        assertEquals(View.VISIBLE, fab.getVisibility());
        list.getChildAt(1).performClick();
        assertFalse(list.isItemChecked(1));
        assertEquals(View.GONE, fab.getVisibility());
        screen.findViewById(R.id.select_all_button).performClick();
        assertEquals(3, list.getCheckedItemCount());
        assertEquals(View.VISIBLE, fab.getVisibility());
        screen.findViewById(R.id.select_none_button).performClick();
        assertEquals(0, list.getCheckedItemCount());
        assertEquals(View.GONE, fab.getVisibility());

        // Each tap moves to the next mode and stores its enum name under backup_mode; three taps
        // give App + data, Data only, App only, so the screen starts in App only and a full cycle
        // returns there.
        SharedPreferences modes = screen.getSharedPreferences("mode_preferences", 0);
        String[][] cycle = {{"App + data", "APP_DATA"}, {"Data only", "DATA_ONLY"}, {"App only", "APP_ONLY"}};
        int[] icons = {R.drawable.ic_app_data, R.drawable.ic_action_data, R.drawable.ic_app_nodata};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.select_data_button).performClick();
            assertEquals(cycle[i][0], text(screen, R.id.mode_text));
            assertEquals(icons[i], shadowOf(((android.widget.ImageView) screen.findViewById(R.id.data_state))
                    .getDrawable()).getCreatedFromResId());
            assertEquals(cycle[i][1], modes.getString("backup_mode", null));
        }
    }

    @Test
    public void backsUpCheckedAppsIntoANewFolder() throws Exception {
        BackupUserApps screen = open(0, false);
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Select all then select none leaves nothing checked before rows 0 and 1, alpha and Beta,
        // are chosen.
        screen.findViewById(R.id.select_all_button).performClick();
        screen.findViewById(R.id.select_none_button).performClick();
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();

        Dialog newBackup = newBackup(screen);
        TextView name = (TextView) newBackup.findViewById(R.id.backup_name);
        // The offered name is the current date and time: four-digit year, month and day, two
        // dashes, then hour, minute and second.
        assertTrue(name.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d--\\d\\d-\\d\\d-\\d\\d"));
        // The space and the ! each become an underscore in the folder name, giving Mon_day_.
        name.setText("Mon day!");
        newBackup.findViewById(R.id.start_backup).performClick();
        // Idling hands the start click to the progress view, which shows 0 of 2 before the service
        // has done anything.
        shadowOf(Looper.getMainLooper()).idle();
        TextView number = (TextView) screen.findViewById(R.id.app_no);
        assertEquals("0/2", number.getText().toString());

        // Stepping one main-looper task at a time catches the counter right after the first app,
        // before later progress updates overwrite it.
        startNextService();
        stepUntil(() -> !"0/2".equals(number.getText().toString()));
        assertEquals("1/2", number.getText().toString());
        assertEquals("alpha", text(screen, R.id.app_name));
        // The cancel button turns into Done when the run ends.
        waitFor(() -> "Done".equals(text(screen, R.id.cancel_backup)));
        assertEquals("Backup complete", text(screen, R.id.app_name));

        File dir = new File(backups, "Mon_day_");
        JSONObject app = json(new File(dir, "com.a/backProp.json"));
        assertEquals("alpha", app.getString("app_name"));
        assertEquals("com.a", app.getString("app_package"));
        assertEquals("1.2", app.getString("app_version"));
        // In the start mode, App only, each checked app gets app.apk and a backProp.json with apk
        // true and data false; unchecked Gamma (com.c) gets no folder.
        assertEquals("true", app.getString("apk"));
        assertEquals("false", app.getString("data"));
        assertEquals("false", app.getString("system"));
        assertFalse(app.getString("icon").isEmpty());
        assertEquals(3000, new File(dir, "com.a/app.apk").length());
        assertEquals("Beta", json(new File(dir, "com.b/backProp.json")).getString("app_name"));
        assertFalse(new File(dir, "com.c").exists());
        // mainBackProp.json counts the apps and lists their display names in list order.
        JSONObject main = json(new File(dir, "mainBackProp.json"));
        assertEquals(2, main.getInt("number_apps"));
        assertEquals("[\"alpha\",\"Beta\"]", main.getJSONArray("all_apps").toString());
        String log = read(new File(dir, "backupLog.txt"));
        assertTrue(log, log.startsWith("BackupLog") && log.contains(" *alpha") && log.contains(" *Beta"));

        screen.findViewById(R.id.show_log).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(" *Beta"));
        // Done finishes the screen with 602, the result MainActivity's request 601 gets back.
        screen.findViewById(R.id.cancel_backup).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(602, shadowOf(screen).getResultCode());

        // The host hands the result back; the Restore tab reloads and shows the new backup.
        shadowOf(this.main).receiveResult(new Intent(this.main, BackupUserApps.class), 602, null);
        ListView restore = (ListView) this.main.findViewById(R.id.restore_dir_list);
        waitFor(() -> restore.getAdapter() != null && restore.getAdapter().getCount() > 1
                && "Mon_day_".equals(text(restore.getAdapter().getView(0, null, restore), R.id.restore_dir_name)));
    }

    @Test
    public void modesDecideApkAndDataThroughTheTarFallback() throws Exception {
        // Mode m is reached by m taps from the start mode: 0 App only, 1 App + data, 2 Data only.
        // So app.apk exists when m is not 2 and appdata.tar when m is not 0; m = 1 gives both.
        String[] modes = {"APP_ONLY", "APP_DATA", "DATA_ONLY"};
        for (int m = 0; m < 3; m++) {
            File app = backUp(m, "m" + m, false);
            JSONObject prop = json(new File(app, "backProp.json"));
            assertEquals(modes[m], m != 2, new File(app, "app.apk").exists());
            assertEquals(modes[m], String.valueOf(m != 2), prop.getString("apk"));
            assertEquals(modes[m], m != 0, new File(app, "appdata.tar").exists());
            assertEquals(modes[m], String.valueOf(m != 0), prop.getString("data"));
        }
        // No busybox/toybox tar nor /data/data here: the shell tar fails, cp copies the data folder
        // and the Java tar packs it; the copy is removed afterwards.
        File app = new File(backups, "m2/com.a");
        assertTrue(read(new File(backups, "m2/backupLog.txt")).contains("TAR command failed, fallback to alternative method."));
        assertFalse(new File(app, "com.a").exists());
        // The archive holds exactly one entry, the 5-byte hello file, stored under the package
        // name.
        try (TarInputStream tar = new TarInputStream(new FileInputStream(new File(app, "appdata.tar")))) {
            TarEntry entry = tar.getNextEntry();
            assertEquals("com.a/files/x.txt", entry.getName());
            byte[] data = new byte[5];
            assertEquals(5, tar.read(data));
            assertEquals("hello", new String(data));
            assertNull(tar.getNextEntry());
        }
    }

    @Test
    public void dataArchiveLeavesOutTheAppsCacheAndLib() throws Exception {
        // The phone's toybox, its /data/data being the folder the installed apps' data is in.
        File bin = tmp.newFolder("bin");
        // The fake toybox rewrites any /data/data/ argument to the temporary data folder and then
        // runs the remaining arguments as a command, so commands sent through toybox read the
        // installed apps' data there.
        tool(bin, "toybox", "for a; do shift; [ \"$a\" = /data/data/ ] && a="
                + tmp.getRoot() + "/data/; set -- \"$@\" \"$a\"; done\nexec \"$@\"");
        // Cache and lib content sits beside files; only files may reach the archive.
        write(new File(tmp.getRoot(), "data/com.a/cache/c.txt"), "cache");
        write(new File(tmp.getRoot(), "data/com.a/lib/l.so"), "lib");

        // Two taps select Data only, so the archive is the part under test.
        File app = backUp(2, "d", false);
        List<String> names = new ArrayList<>();
        try (TarInputStream tar = new TarInputStream(new FileInputStream(new File(app, "appdata.tar")))) {
            for (TarEntry e; (e = tar.getNextEntry()) != null; ) names.add(e.getName());
        }
        // Folder entries end with / and come before their contents; nothing from cache or lib
        // appears.
        assertEquals(Arrays.asList("com.a/", "com.a/files/", "com.a/files/x.txt"), names);
    }

    @Test
    public void mergesIntoAnOldBackup() throws Exception {
        // An App only backup of alpha named Old is the folder to merge into.
        backUp(0, "Old", false);
        BackupUserApps screen = open(0, false);
        ((ListView) screen.findViewById(R.id.list)).getChildAt(1).performClick();
        Dialog newBackup = newBackup(screen);
        // Choosing merge hides the start button; picking a listed backup starts the run instead.
        newBackup.findViewById(R.id.radio_merge).performClick();
        assertEquals(View.GONE, newBackup.findViewById(R.id.start_backup).getVisibility());
        ListView old = (ListView) newBackup.findViewById(R.id.backup_list);
        // Old is the only backup folder, so it is the only row offered.
        assertEquals(1, old.getCount());
        assertEquals("Old", old.getAdapter().getItem(0));
        old.performItemClick(old, 0, 0);
        finishBackup(screen);

        // After the merge, Old holds both the earlier alpha and the new Beta, apk included.
        assertEquals("alpha", json(new File(backups, "Old/com.a/backProp.json")).getString("app_name"));
        assertEquals("Beta", json(new File(backups, "Old/com.b/backProp.json")).getString("app_name"));
        assertTrue(new File(backups, "Old/com.b/app.apk").exists());
    }

    @Test
    public void twoBackupsAskedForTogetherKeepTheirOwnAppsAndFolders() throws Exception {
        String[] names = {"First", "Second"};
        // Both screens queue their jobs before either job runs, so each start request must carry
        // its own app list and folder name.
        for (int i = 0; i < 2; i++) {
            BackupUserApps screen = open(0, false);
            ((ListView) screen.findViewById(R.id.list)).getChildAt(i).performClick();
            Dialog newBackup = newBackup(screen);
            ((TextView) newBackup.findViewById(R.id.backup_name)).setText(names[i]);
            newBackup.findViewById(R.id.start_backup).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The service takes its jobs one after the other.
        for (int i = 0; i < 2; i++) {
            // Each job is built from the next recorded start intent and run until it stops itself,
            // before the next job is built.
            BackupService job = Robolectric.buildService(BackupService.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
            waitFor(() -> shadowOf(job).isStoppedBySelf());
        }
        // First holds only alpha, Second only Beta: neither job took the other's apps or folder.
        assertEquals("[\"alpha\"]", json(new File(backups, "First/mainBackProp.json")).getJSONArray("all_apps").toString());
        assertTrue(new File(backups, "First/com.a/app.apk").exists());
        assertTrue(read(new File(backups, "First/backupLog.txt")).contains(" *alpha"));
        assertEquals("[\"Beta\"]", json(new File(backups, "Second/mainBackProp.json")).getJSONArray("all_apps").toString());
        assertFalse(new File(backups, "Second/com.a").exists());
    }

    @Test
    public void anApkThatCannotBeCopiedIsLoggedAndLeftOutOfTheBackup() throws Exception {
        // Removing alpha's fake apk makes the apk copy fail while the rest of the backup goes on.
        new File(tmp.getRoot(), "com.a.apk").delete();
        BackupUserApps screen = open(0, false);
        ((ListView) screen.findViewById(R.id.list)).getChildAt(0).performClick();
        Dialog newBackup = newBackup(screen);
        ((TextView) newBackup.findViewById(R.id.backup_name)).setText("Lost");
        newBackup.findViewById(R.id.start_backup).performClick();
        finishBackup(screen);
        // The result line uses the with-errors text, backProp records apk false and the log names
        // the copy error.
        assertEquals(screen.getString(R.string.restore_complete_with_errors), text(screen, R.id.app_name));
        assertEquals("false", json(new File(backups, "Lost/com.a/backProp.json")).getString("apk"));
        assertTrue(read(new File(backups, "Lost/backupLog.txt")).contains("APK copy error"));
    }

    @Test
    public void cancelAsksFirstThenEndsWith602() {
        BackupUserApps screen = open(0, false);
        ((ListView) screen.findViewById(R.id.list)).getChildAt(0).performClick();
        Dialog newBackup = newBackup(screen);
        newBackup.findViewById(R.id.start_backup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // During a run the cancel button asks first; OK sets the service's cancel flag and
        // finishes with 602, the same result as Done.
        screen.findViewById(R.id.cancel_backup).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to cancel the backup?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BackupService.isCancelled());
        assertTrue(screen.isFinishing());
        assertEquals(602, shadowOf(screen).getResultCode());
    }

    @Test
    public void refusesWithoutAppOrRoot() {
        BackupUserApps screen = open(0, false);
        View fab = screen.findViewById(R.id.action_start);
        // With no row checked the start button only toasts; no NewBackup dialog appears.
        fab.performClick();
        assertEquals("Select at least one app", toast());
        assertNull(screen.getFragmentManager().findFragmentByTag("Dialog Fragment"));

        // The state the root check leaves when su is refused.
        App.isRoot = false;
        ((ListView) screen.findViewById(R.id.list)).getChildAt(0).performClick();
        // Tap 1 gives App + data and tap 2 Data only; both include app data, and each shows the
        // su-denied message instead of the dialog.
        for (int m = 1; m <= 2; m++) {
            screen.findViewById(R.id.select_data_button).performClick();
            fab.performClick();
            assertEquals(screen.getString(R.string.dialog_su_denied),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertNull(screen.getFragmentManager().findFragmentByTag("Dialog Fragment"));
        }
        // Tap 3 returns to App only, and the NewBackup dialog opens even though root was refused.
        screen.findViewById(R.id.select_data_button).performClick();
        fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getFragmentManager().findFragmentByTag("Dialog Fragment") != null);
    }

    @Test
    public void systemAppsNeedThePurchase() throws Exception {
        // Row 1 is system apps: before the purchase no screen is started and the purchase dialog
        // shows instead.
        tapBackupRow(1);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        DialogFragment purchase = (DialogFragment) main.getFragmentManager().findFragmentByTag("purchase");
        assertTrue(purchase.getDialog().isShowing());

        // Bought in the store; the app records it through its purchase screen.
        IabHelper.markPurchasedForTest("system_apps");
        buyInPurchaseDialog(main);
        buyOnPurchaseScreen(main, "system_apps");
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Once bought, row 1 starts request 601 with system_app true.
        BackupUserApps screen = open(1, true);
        assertEquals("System apps", screen.getSupportActionBar().getTitle().toString());
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Only the one system package is listed; the three user apps are left out.
        assertEquals(1, list.getCount());
        assertEquals("Settings", text(list.getChildAt(0), R.id.appname));
        list.getChildAt(0).performClick();
        Dialog newBackup = newBackup(screen);
        ((TextView) newBackup.findViewById(R.id.backup_name)).setText("sys");
        newBackup.findViewById(R.id.start_backup).performClick();
        finishBackup(screen);
        JSONObject prop = json(new File(backups, "sys/com.sys/backProp.json"));
        // The backup of a system app marks system true and still copies the whole 3000-byte apk.
        assertEquals("true", prop.getString("system"));
        assertEquals(3000, new File(backups, "sys/com.sys/app.apk").length());
    }

    @Test
    public void longPressShowsDetailsAndRunsRootActions() {
        BackupUserApps screen = open(0, false);
        ListView list = (ListView) screen.findViewById(R.id.list);
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog options = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("Dialog Fragment")).getDialog();
        View view = options.getWindow().getDecorView();
        assertEquals("com.a", text(view, R.id.package_name));
        assertEquals("Version: 1.2", text(view, R.id.version));
        // The details use 1024-byte kilobytes: 3000 / 1024 = 2.93, while the list row rounded the
        // same apk to 3 KB.
        assertEquals("2.93 KB", text(view, R.id.apk_size));
        assertEquals(new File(tmp.getRoot(), "com.a.apk").getPath(), text(view, R.id.apk_location));
        assertEquals(new File(tmp.getRoot(), "data/com.a").getPath(), text(view, R.id.data_location));
        // Each permission is followed by a newline, the last one included.
        assertEquals("android.permission.INTERNET\nandroid.permission.CAMERA\n", text(view, R.id.permissions));

        int[] buttons = {R.id.force_stop, R.id.clear_cache, R.id.clear_data, R.id.freeze, R.id.unfreeze};
        String[] done = {"Force stop complete", "Clear cache complete", "Clear data complete",
                "Freeze complete", "Unfreeze complete"};
        // Each action's toast comes after the click returns, so the test waits for the toast count
        // to rise before reading it.
        for (int i = 0; i < buttons.length; i++) {
            int shown = ShadowToast.shownToastCount();
            view.findViewById(buttons[i]).performClick();
            waitFor(() -> ShadowToast.shownToastCount() > shown);
            assertEquals(done[i], toast());
        }
        int shown = ShadowToast.shownToastCount();
        view.findViewById(R.id.uninstall).performClick();
        // Uninstall asks first; the row leaves the list at once, 3 rows down to 2, while the
        // completion toast comes later.
        confirm();
        assertEquals(2, list.getAdapter().getCount());
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("Uninstall complete", toast());
    }

    @Test
    public void rotationKeepsTheListAndItsChecks() {
        // Built without MainActivity and without a system_app extra, it shows the three user apps.
        ActivityController<BackupUserApps> c = Robolectric.buildActivity(BackupUserApps.class).setup();
        ListView list = (ListView) c.get().findViewById(R.id.list);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(1).performClick();
        Bundle state = new Bundle();
        // Saves the check on row 1; the new screen must apply it once its own list has loaded.
        c.saveInstanceState(state);
        // The load of the new screen is done before the framework hands it the saved state.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BackupUserApps rotated = Robolectric.buildActivity(BackupUserApps.class).setup(state).get();
        ListView again = (ListView) rotated.findViewById(R.id.list);
        waitFor(() -> again.getAdapter() != null);
        assertEquals(3, again.getCount());
        assertTrue(again.isItemChecked(1));
        assertEquals(1, again.getCheckedItemCount());
    }

    @Test
    public void uninstallMovesTheChecksWithTheirApps() throws Exception {
        // A second system app gives both system screens a row 1 to check.
        installApp(tmp.getRoot(), "com.sys2", "Phone", true);
        BackupUserApps user = open(0, false);
        // The same check runs on the user screen, the system_app screen and BackupSystemApps.
        BackupUserApps system = Robolectric.buildActivity(BackupUserApps.class,
                new Intent().putExtra("system_app", true)).setup().get();
        BackupSystemApps other = Robolectric.buildActivity(BackupSystemApps.class).setup().get();
        checkSecondThenUninstallFirst(user, () -> user.uninstall(0));
        checkSecondThenUninstallFirst(system, () -> system.uninstall(0));
        checkSecondThenUninstallFirst(other, () -> other.uninstall(0));
    }

    @Test
    public void systemAppsScreenStartsInAppOnlyMode() {
        BackupSystemApps screen = Robolectric.buildActivity(BackupSystemApps.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() > 0);
        // BackupSystemApps starts in App only without any mode tap.
        assertEquals("App only", text(screen, R.id.backup_state_text));
        list.getChildAt(0).performClick();
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.backup_start).performClick();
        // Past the mode check: the root and busybox checks or the NewBackup dialog, no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** Checks row 1, uninstalls row 0: the check stays on the same app, now row 0. */
    private static void checkSecondThenUninstallFirst(Activity screen, Runnable uninstallFirst) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() > 1);
        String second = text(list.getChildAt(1), R.id.appname);
        list.getChildAt(1).performClick();
        uninstallFirst.run();
        confirm();
        // The check follows the app: after row 0 goes, the app that was row 1 is now row 0 and is
        // still the only checked row.
        assertEquals(second, text(list.getAdapter().getView(0, null, list), R.id.appname));
        assertTrue(second, list.isItemChecked(0));
        assertEquals(1, list.getCheckedItemCount());
    }

    /** Taps a Backup tab row of MainActivity. */
    private void tapBackupRow(int row) {
        // Waits until the rows are laid out, as a tap on a missing child would fail.
        ListView items = (ListView) main.findViewById(R.id.backup_items);
        waitFor(() -> items.getChildCount() > 0);
        items.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a Backup tab row and starts the screen MainActivity asked for with request 601. */
    private BackupUserApps open(int row, boolean system) {
        tapBackupRow(row);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(601, started.requestCode);
        // The default is the opposite of the expected value, so a missing extra fails the check
        // either way.
        assertEquals(system, started.intent.getBooleanExtra("system_app", !system));
        BackupUserApps screen = Robolectric.buildActivity(BackupUserApps.class, started.intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Waits until the app list has loaded, so callers can click rows at once.
        waitFor(() -> list.getChildCount() > 0);
        return screen;
    }

    /** FAB -> the NewBackup dialog. */
    private Dialog newBackup(BackupUserApps screen) {
        // The start button (action_start) opens the NewBackup dialog under the tag Dialog
        // Fragment.
        screen.findViewById(R.id.action_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) screen.getFragmentManager().findFragmentByTag("Dialog Fragment")).getDialog();
    }

    /** Backs up alpha in the mode reached by that many mode taps, as a new backup; returns its folder. */
    private File backUp(int modeTaps, String name, boolean system) {
        BackupUserApps screen = open(0, system);
        // Mode taps come before the row check; the taps follow App only, App + data, Data only.
        for (int i = 0; i < modeTaps; i++) screen.findViewById(R.id.select_data_button).performClick();
        ((ListView) screen.findViewById(R.id.list)).getChildAt(0).performClick();
        Dialog newBackup = newBackup(screen);
        ((TextView) newBackup.findViewById(R.id.backup_name)).setText(name);
        newBackup.findViewById(R.id.start_backup).performClick();
        finishBackup(screen);
        // Row 0 of the user list is alpha, so the app folder is com.a.
        return new File(backups, name + "/com.a");
    }

    /** Runs the started BackupService to its end and taps Done. */
    private void finishBackup(BackupUserApps screen) {
        // Starts the queued service, waits until the button reads Done and taps it, which finishes
        // the screen.
        startNextService();
        TextView button = (TextView) screen.findViewById(R.id.cancel_backup);
        waitFor(() -> "Done".equals(button.getText().toString()));
        button.performClick();
    }

    /** Runs main-looper tasks one at a time until the condition holds. */
    private static void stepUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Fails after 10 seconds; while the looper is idle it sleeps 5 ms so background work can
        // post more tasks.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
        }
    }

    private static String read(File file) throws Exception {
        // Decodes with the platform default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static JSONObject json(File file) throws Exception {
        return new JSONObject(read(file));
    }
}
