/*
 * Drives cloud backup and restore end to end under Robolectric: each test builds real screens,
 * taps their views, and checks the files that land under the local backups folder and the temp
 * Dropbox and Drive folders. The helpers chain into user flows: main opens the home screen,
 * fetchCloud taps the Restore tab footer, signingIn and dropboxBackup buy the pack and start a
 * cloud backup, and openCloudBackup opens a remote backup's app list. until is the loop that lets
 * work finish: it advances the main looper, starts any services the app queued, and retries a
 * condition for up to ten seconds. Static sign-in, purchase, pause and locale state is reset
 * around each test. stall and whenRead turn a file into a named pipe so a transfer blocks mid-file
 * while a test cancels it.
 */
package com.k2.backup;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.k2.backup.DialogFragment.NewBackup;
import com.k2.backup.DialogFragment.RestoreAppDialog;
import com.k2.backup.DialogFragment.RestoreDirectoryDialog;
import com.k2.backup.IabUtils.IabHelper;
import com.k2.backup.fragments.Restore;
import com.k2.backup.intentService.BackupService;
import com.k2.backup.util.DropBoxHelper;
import com.k2.backup.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.k2.backup.TestUtil.buyOnPurchaseScreen;
import static com.k2.backup.TestUtil.confirm;
import static com.k2.backup.TestUtil.installApp;
import static com.k2.backup.TestUtil.startService;
import static com.k2.backup.TestUtil.write;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud backup and restore as a user does them; the Dropbox account and the Drive are temp folders.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; the Dropbox and Drive
     * folders and the apps installed by installApp all live under its root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Robolectric application: the tests read its system services and shared preferences, and
     * its shadow records the services and activities the app asks to start.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Only backups is initialised here; account and drive are created per test in setUp. Local
     * backups are expected under the emulated external storage, one folder per backup name.
     */
    File account, drive, backups = new File(Environment.getExternalStorageDirectory(), "Backups");
    /**
     * JUnit builds a new instance for each test, so this holds the default locale as it was before
     * that test; tearDown puts it back after the German-locale test.
     */
    Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // Made anew for every test, so both properties are set again each time and always point at
        // this test's folders.
        account = tmp.newFolder("dropbox");
        drive = tmp.newFolder("drive");
        System.setProperty("dropbox.root", account.getPath());
        System.setProperty("drive.root", drive.getPath());
        // A new process: nobody signed in, no Dropbox screen open.
        DropBoxHelper.logOut();
        // A static field outlives the test that set it; resetting it keeps an earlier test's value
        // from carrying over.
        Restore.paused = false;
    }

    @After
    public void tearDown() {
        // Purchases marked with markPurchasedForTest are static too; without this reset the next
        // test would start with the pack already bought.
        IabHelper.resetPurchasesForTest();
        // Drops any token this test signed in with, so the next test starts signed out even if it
        // never reaches setUp's log-out first.
        DropBoxHelper.logOut();
        // Undoes Locale.setDefault(Locale.GERMANY) from the restore-tab test; the default locale
        // is JVM-wide.
        Locale.setDefault(locale);
    }

    /**
     * Goes offline after the sign-in, checks the error, then reconnects and retries. The token
     * must already be saved when the network is missing, so sign-in is not what fails.
     */
    @Test
    public void dropboxBackupSignsInBacksUpAndUploadsEveryFile() throws Exception {
        // The current network is kept so it can be put back before the retry.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network is what the backup screen should read as having no internet
        // access.
        shadowOf(cm).setActiveNetworkInfo(null);
        DropBoxActivity db = dropboxBackup("Cloud1");
        assertNotNull(app.getSharedPreferences("dropbox_prefs", 0).getString("ACCESS_SECRET", null));
        until(() -> text(db, R.id.dropbox_status_text).equals("No internet access"));

        // With the network restored, tapping retry must carry the same backup through to a
        // complete upload.
        shadowOf(cm).setActiveNetworkInfo(network);
        db.findViewById(R.id.retry_button).performClick();
        until(() -> text(db, R.id.dropbox_status_text).equals("Upload complete"));
        File local = new File(backups, "Cloud1");
        assertTrue(new File(local, "com.example.notes/app.apk").isFile());
        // The local tree includes the upload log; remove returns true only if it was there, and
        // once it is taken out the rest must equal the Dropbox tree exactly, so the log itself is
        // not uploaded.
        List<String> files = tree(local);
        assertTrue(files.remove("dropBoxUploadLog.txt"));
        assertEquals(files, tree(new File(account, "Cloud1")));
        // The log is written locally and records the outcome.
        assertTrue(text(local, "dropBoxUploadLog.txt").contains("Success"));
    }

    /**
     * Same flow as the Dropbox backup but choosing Drive; the pack is bought on a separate home
     * screen before the backup screen opens.
     */
    @Test
    public void driveBackupCopiesTheBackupToDrive() throws Exception {
        installApp(tmp.getRoot(), "com.example.notes", "Notes", false);
        buyExtras(Robolectric.buildActivity(MainActivity.class).setup().get());
        GoogleDriveActivity d = Robolectric.buildActivity(GoogleDriveActivity.class,
                startCloudBackup("Cloud2", R.id.drive)).setup().get();
        // The Drive screen closes itself when done, so its finishing state is the completion
        // signal.
        until(d::isFinishing);
        File local = new File(backups, "Cloud2");
        assertTrue(new File(local, "com.example.notes/backProp.json").isFile());
        // Unlike the Dropbox case, no upload log is excluded, so the Drive copy must match the
        // local backup file for file.
        assertEquals(tree(local), tree(new File(drive, "Cloud2")));
    }

    /**
     * Without the pack, both cloud entry points must show the purchase fragment instead of going
     * on.
     */
    @Test
    public void unpaidCloudFeaturesShowThePurchaseDialog() throws Exception {
        installApp(tmp.getRoot(), "com.example.notes", "Notes", false);
        BackupUserApps backup = Robolectric.buildActivity(BackupUserApps.class).setup().get();
        newCloudBackup(backup, "Cloud", R.id.dropbox);
        // Runs the posted fragment transaction so the purchase fragment can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(backup.getFragmentManager().findFragmentByTag("purchase"));
        // Nothing is started: the cloud backup screen must not open for an unpaid user.
        assertNull(shadowOf(backup).getNextStartedActivity());

        // main(false) skips buyExtras, so the Restore tab footer is tapped unpaid.
        MainActivity main = main(false).get();
        fetchCloud(main);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getFragmentManager().findFragmentByTag("purchase"));
    }

    /**
     * Two remote backups plus the Local one: once fetched, the list has three rows and the footer
     * is gone.
     */
    @Test
    public void restoreTabFetchesAndDeletesDropboxBackups() throws Exception {
        // Switches the JVM default locale so the date parsing and sorting are checked under German
        // rules.
        Locale.setDefault(Locale.GERMANY);
        remoteBackup("Phone", "com.example.notes");
        remoteBackup("Tablet", "com.example.notes");
        ActivityController<MainActivity> c = main(true);
        ListView list = fetchCloud(c.get());
        // Pausing and resuming stands in for returning from the sign-in screen; the fetch only
        // proceeds after that.
        c.pause().resume(); // back from the Dropbox sign-in
        until(() -> list.getAdapter().getCount() == 3);
        // Row 0 is Local, so row 1 is the first cloud backup.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Phone", text(row, R.id.restore_dir_name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.cloud_logo).getVisibility());
        // Cloud rows show a date like "Tue, 01 Dec 2026 10:00:00 ..." with three-letter day and
        // month names even under the German default.
        assertTrue(text(row, R.id.restore_dir_time).matches("\\w{3}, \\d\\d \\w{3} \\d{4} .*"));
        // Their English dates sort in a German locale too: newest first, then oldest first.
        Menu sort = ((Toolbar) c.get().findViewById(R.id.toolbar_activity_main)).getMenu().findItem(R.id.action_sort).getSubMenu();
        ((MenuBuilder) sort).performItemAction(sort.getItem(4), 0);
        // After the newest-first sort, Local (dated 2026-01-01) is last at row 2.
        assertEquals("Local", text(list.getAdapter().getView(2, null, list), R.id.restore_dir_name));
        ((MenuBuilder) sort).performItemAction(sort.getItem(3), 0);
        // After the oldest-first sort, Local moves to row 0 and Phone sits at row 1 ahead of
        // Tablet.
        assertEquals("Phone", text(list.getAdapter().getView(1, null, list), R.id.restore_dir_name));

        // Tablet is removed straight from the account, so deleting its row (row 2 after the
        // oldest-first sort) must fail with the service's not-found error.
        FileUtils.deleteTarget(new File(account, "Tablet").getPath()); // gone from another device
        delete(c.get(), list, 2);
        until(() -> text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), android.R.id.message)
                .contains("404 File not found: /Tablet"));
        // The failed delete keeps the row: still Local, Phone and Tablet.
        assertEquals(3, list.getAdapter().getCount());

        // Row 1 is Phone; its delete succeeds and the list drops to two rows.
        delete(c.get(), list, 1);
        until(() -> list.getAdapter().getCount() == 2);
        // Tablet stays listed even though it is gone remotely, and the account is now empty since
        // both folders are gone.
        assertEquals("Tablet", text(list.getAdapter().getView(1, null, list), R.id.restore_dir_name));
        assertEquals(0, account.list().length);
    }

    /**
     * An account with no backups leaves the footer in place with a retry prompt; once a backup
     * appears, tapping the same footer again fetches it.
     */
    @Test
    public void emptyAccountLeavesTheFooterToRetry() throws Exception {
        ActivityController<MainActivity> c = main(true);
        ListView list = fetchCloud(c.get());
        c.pause().resume();
        until(() -> text(footer(list), R.id.restore_dir_name).equals("No backups on Dropbox"));
        assertEquals("Tap to retry", text(footer(list), R.id.restore_dir_time));

        remoteBackup("Phone", "com.example.notes");
        // Already signed in, so this second tap needs no pause and resume.
        fetchCloud(c.get());
        // The footer is removed once a fetch finds backups.
        until(() -> list.getFooterViewsCount() == 0);
        assertEquals("Phone", text(list.getAdapter().getView(1, null, list), R.id.restore_dir_name));
    }

    /**
     * With the only local backup deleted, the tab shows its empty notice but keeps the list
     * visible so the cloud footer can still be tapped.
     */
    @Test
    public void withTheLastLocalBackupGoneTheReloadedTabStillFetchesTheCloud() throws Exception {
        remoteBackup("Phone", "com.example.notes");
        ActivityController<MainActivity> c = main(true);
        ListView list = (ListView) c.get().findViewById(R.id.restore_dir_list);
        FileUtils.deleteTarget(new File(backups, "Local").getPath());
        // Calling checkPermissions reloads the Restore tab against the now-empty backups folder.
        c.get().checkPermissions(); // the tab loads again
        until(() -> c.get().findViewById(R.id.no_backup).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, list.getVisibility());
        fetchCloud(c.get());
        c.pause().resume();
        until(() -> list.getFooterViewsCount() == 0);
        // Local is gone and the footer removed, so the single row at index 0 is the cloud backup.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Phone", text(list.getAdapter().getView(0, null, list), R.id.restore_dir_name));
    }

    /**
     * Signs in through the Restore tab, then logs out from settings: every key in the Dropbox
     * preferences must be cleared, not only the secret.
     */
    @Test
    public void settingsLogOutForgetsTheDropboxToken() throws Exception {
        ActivityController<MainActivity> c = main(true);
        fetchCloud(c.get());
        c.pause().resume();
        // The sign-in must have stored the secret first, or the later emptiness would prove
        // nothing.
        SharedPreferences prefs = app.getSharedPreferences("dropbox_prefs", 0);
        assertNotNull(prefs.getString("ACCESS_SECRET", null));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_dropbox_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(DropBoxHelper.isAuthenticated());
    }

    @Test
    public void tappedDropboxBackupIsDownloadedAndRestored() throws Exception {
        remoteBackup("Phone", "com.example.notes", "com.example.todo");
        write(new File(account, "Phone/com.example.todo/appdata.tar"), "data of com.example.todo");
        DropBoxActivity db = openCloudBackup();
        db.findViewById(R.id.select_all_button).performClick();
        db.findViewById(R.id.restore_start).performClick();
        // The second tap must not start a second download or spoil the result; the checks below
        // still expect one clean copy of each file.
        db.findViewById(R.id.restore_start).performClick(); // a double tap
        until(() -> text(db, R.id.cancel_backup).equals("Done"));
        File local = new File(backups, "Phone");
        assertTrue(new File(local, "mainBackProp.json").isFile());
        assertEquals("apk of com.example.todo", text(local, "com.example.todo/app.apk"));
        assertEquals("data of com.example.todo", text(local, "com.example.todo/appdata.tar")); // app + data by default
        assertTrue(text(local, "restoreLog.txt").contains("com.example.notes"));
    }

    /**
     * Long-pressing an app opens its dialog: install downloads only that app and hands its apk to
     * an installer, and delete removes only that app from the account.
     */
    @Test
    public void cloudAppDialogInstallsOrDeletesOneApp() throws Exception {
        remoteBackup("Phone", "com.example.notes", "com.example.todo");
        DropBoxActivity db = openCloudBackup();
        ListView apps = (ListView) db.findViewById(R.id.restore_app_list);
        // Row 0 is com.example.notes, the first package written by remoteBackup.
        apps.getAdapter().getView(0, null, apps).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((RestoreAppDialog) db.getFragmentManager().findFragmentByTag("Dialog Fragment")).getView();
        dialog.findViewById(R.id.install).performClick();
        // The install step downloads first, so the activity start appears only after some looper
        // rounds.
        until(() -> shadowOf(db).peekNextStartedActivity() != null);
        File apk = new File(backups, "Phone/com.example.notes/app.apk");
        // The started activity gets the local apk's file URI, so the apk must be downloaded before
        // it is handed over.
        assertEquals(Uri.fromFile(apk), shadowOf(db).getNextStartedActivity().getData());
        assertEquals("apk of com.example.notes", text(apk.getParentFile(), "app.apk"));
        // Only the chosen app is fetched; the other app's folder must not exist locally.
        assertFalse(new File(backups, "Phone/com.example.todo").exists());

        dialog.findViewById(R.id.app_delete).performClick();
        // Accepts the confirmation dialog that the delete opens.
        confirm();
        // One app is left in the list after the delete.
        until(() -> apps.getAdapter().getCount() == 1);
        assertFalse(new File(account, "Phone/com.example.notes").exists());
        assertTrue(new File(account, "Phone/com.example.todo").exists());
    }

    /**
     * The backup screen is recreated after it opens the sign-in but before the user returns; the
     * new instance must still pick up the sign-in and finish the upload.
     */
    @Test
    public void recreatedWhileSigningInSignsInAndBacksUp() throws Exception {
        ActivityController<DropBoxActivity> c = signingIn("Cloud5");
        c.recreate(); // turned while the sign-in opens
        c.pause().resume(); // back from the Dropbox sign-in
        DropBoxActivity db = c.get();
        // One second of looper time lets the connected status show before the upload starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Connected to Dropbox", text(db, R.id.dropbox_status_text));
        until(() -> text(db, R.id.dropbox_status_text).equals("Upload complete"));
        assertTrue(new File(account, "Cloud5/com.example.notes/app.apk").isFile());
    }

    /**
     * The user leaves twice: once after sign-in and once while the local backup service runs; each
     * time the screen comes back the flow must go on to a complete upload.
     */
    @Test
    public void backupGoesOnWhenTheUserLeavesAndComesBack() throws Exception {
        ActivityController<DropBoxActivity> c = signingIn("Cloud6");
        c.pause().resume();
        // 1100 ms of looper time: past the one-second wait after connecting, so the local backup
        // is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // connected, backup due
        c.pause().stop(); // Home
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        c.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The backup service was asked for while the screen was away; it is taken from the queue
        // here and not yet run.
        Intent backup = shadowOf(app).getNextStartedService();
        assertEquals(BackupService.class.getName(), backup.getComponent().getClassName());
        c.pause().stop(); // Home while the local backup runs
        // The service runs while the screen is stopped, and its result must still reach the screen
        // once resumed.
        startService(backup);
        c.restart().resume();
        until(() -> text(c.get(), R.id.dropbox_status_text).equals("Upload complete"));
        assertTrue(new File(account, "Cloud6/com.example.notes/app.apk").isFile());
    }

    /**
     * Signing out after the upload is queued but before it runs must end in an authentication
     * error with nothing uploaded and a retry button offered.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void uploadWhileSignedOutShowsTheAuthenticationError() throws Exception {
        DropBoxActivity db = dropboxBackup("Cloud3");
        until(() -> text(db, R.id.dropbox_status_text).equals("Uploading to Dropbox"));
        DropBoxHelper.logOut(); // signed out elsewhere before the upload runs
        // The service gets a parcelled copy of the queued intent, so it reads its own extras and
        // not objects shared with the screen.
        startService(parcelled(shadowOf(app).getNextStartedService()));
        until(() -> text(db, R.id.dropbox_status_text).equals("Authentication error"));
        assertEquals(View.VISIBLE, db.findViewById(R.id.retry_button).getVisibility());
        // The account folder is still empty: not even the backup folder was created.
        assertEquals(0, account.list().length);
        assertTrue(text(new File(backups, "Cloud3"), "dropBoxUploadLog.txt").contains("authenticated"));

        // Retry lists each file of the backup once.
        int files = tree(new File(backups, "Cloud3")).size();
        db.findViewById(R.id.retry_button).performClick();
        // 200 ms lets the retry queue a new upload without running it, so its file list can be
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(files, ((List<File>) shadowOf(app).getNextStartedService().getSerializableExtra("fileList")).size());
    }

    /**
     * A missing remote file is logged and skipped while the other app still downloads; signing out
     * mid-download instead stops with a linked-session error and a retry button.
     */
    @Test
    public void downloadSkipsAMissingFileButStopsWhenSignedOut() throws Exception {
        remoteBackup("Phone", "com.example.notes", "com.example.todo");
        // Removing the notes apk makes that one download fail with a not-found error.
        new File(account, "Phone/com.example.notes/app.apk").delete();
        DropBoxActivity db = openCloudBackup();
        db.findViewById(R.id.select_all_button).performClick();
        db.findViewById(R.id.restore_start).performClick();
        until(() -> text(db, R.id.cancel_backup).equals("Done"));
        File local = new File(backups, "Phone");
        assertTrue(text(local, "dropBoxDownloadLog.txt").contains("File not found: /Phone/com.example.notes/app.apk"));
        assertEquals("apk of com.example.todo", text(local, "com.example.todo/app.apk"));

        DropBoxActivity again = openCloudBackup();
        again.findViewById(R.id.select_all_button).performClick();
        again.findViewById(R.id.restore_start).performClick();
        // Signing out right after the start makes the download requests fail.
        DropBoxHelper.logOut();
        until(() -> text(again, R.id.dropbox_status_text).startsWith("Unable to download file"));
        assertTrue(text(again, R.id.dropbox_status_text).contains("Session is not linked"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.retry_button).getVisibility());
    }

    /**
     * The first file's read is held on a named pipe; cancel is confirmed while that read waits,
     * and once the file finishes the upload must stop with only that file sent and return to the
     * home screen.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void cancelDuringUploadStopsAfterTheCurrentFile() throws Exception {
        DropBoxActivity db = dropboxBackup("Cloud4");
        until(() -> text(db, R.id.dropbox_status_text).equals("Uploading to Dropbox"));
        Intent upload = shadowOf(app).getNextStartedService();
        List<File> files = (List<File>) upload.getSerializableExtra("fileList");
        // The progress bar counts files, so its maximum equals the upload's file list size.
        assertEquals(files.size(), ((ProgressBar) db.findViewById(R.id.upload_progress)).getMax());
        File first = files.get(0);
        // The bytes are saved first, since stall deletes the file to put a pipe in its place.
        byte[] content = Files.readAllBytes(first.toPath());
        stall(first); // a slow disk: the upload waits on this file
        // whenRead is reached only if this call returns while the upload waits on the pipe, so the
        // read must happen off the test thread.
        startService(upload);
        try (OutputStream w = whenRead(first)) {
            db.findViewById(R.id.cancel_db_upload).performClick();
            confirm();
            // Writing the saved bytes and closing the pipe lets the held read finish, after the
            // cancel has been confirmed.
            w.write(content);
        }
        File local = new File(backups, "Cloud4");
        until(() -> new File(local, "dropBoxUploadLog.txt").exists());
        // Two more seconds of looper time give any further uploads the chance to show up before
        // counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Exactly one file reached Dropbox: the one in flight when cancel was confirmed.
        assertEquals(1, tree(new File(account, "Cloud4")).size());
        // The status is not replaced by a completion message after a cancel.
        assertEquals("Uploading to Dropbox", text(db, R.id.dropbox_status_text));
        assertEquals(MainActivity.class.getName(), shadowOf(db).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelDuringDownloadStopsBeforeTheNextApp() throws Exception {
        remoteBackup("Phone", "com.example.notes", "com.example.todo");
        File slow = new File(account, "Phone/com.example.notes/app.apk");
        stall(slow); // a slow network: the download waits on this file
        DropBoxActivity db = openCloudBackup();
        db.findViewById(R.id.select_all_button).performClick();
        db.findViewById(R.id.restore_start).performClick();
        // The notes app's properties file is downloaded before its apk, so its presence shows the
        // download has reached the blocked file.
        until(() -> new File(backups, "Phone/com.example.notes/backProp.json").exists());
        try (OutputStream w = whenRead(slow)) {
            db.findViewById(R.id.cancel_db_upload).performClick();
            confirm();
            w.write("apk of com.example.notes".getBytes());
        }
        File local = new File(backups, "Phone");
        until(() -> new File(local, "dropBoxDownloadLog.txt").exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("apk of com.example.notes", text(local, "com.example.notes/app.apk"));
        assertFalse(new File(local, "com.example.todo").exists());
        // No restore log means the restore step never ran after the cancelled download.
        assertFalse(new File(local, "restoreLog.txt").exists());
        assertEquals(MainActivity.class.getName(), shadowOf(db).getNextStartedActivity().getComponent().getClassName());
    }

    /** Home screen, Dropbox fetched and signed in, the "Phone" backup tapped: its app list. */
    private DropBoxActivity openCloudBackup() throws Exception {
        // Builds the home screen with the pack bought, signs in to Dropbox by pausing and
        // resuming, and waits until the fetch has replaced the footer with rows.
        ActivityController<MainActivity> c = main(true);
        ListView list = fetchCloud(c.get());
        c.pause().resume();
        until(() -> list.getFooterViewsCount() == 0);
        // With Local at row 0 and the footer gone, the last row is the single remote backup.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        // The tapped row only records an activity start; it is built here from that intent.
        DropBoxActivity db = Robolectric.buildActivity(DropBoxActivity.class,
                shadowOf(c.get()).getNextStartedActivity()).setup().get();
        // The app list is filled from the download, so the check waits for both remote apps.
        until(() -> db.findViewById(R.id.restore_app_list) != null
                && ((ListView) db.findViewById(R.id.restore_app_list)).getCount() == 2);
        return db;
    }

    /** A user app backed up to Dropbox under name, the pack bought; returns once signed in. */
    private DropBoxActivity dropboxBackup(String name) throws Exception {
        // signingIn leaves the screen at the sign-in; pausing and resuming brings it back signed
        // in.
        ActivityController<DropBoxActivity> c = signingIn(name);
        c.pause().resume(); // back from the Dropbox sign-in
        return c.get();
    }

    /** The same backup's Dropbox screen as it opens the sign-in. */
    private ActivityController<DropBoxActivity> signingIn(String name) throws Exception {
        // Installs one app, buys the pack, then starts a Dropbox backup and builds the screen it
        // would open.
        installApp(tmp.getRoot(), "com.example.notes", "Notes", false);
        buyExtras(Robolectric.buildActivity(MainActivity.class).setup().get());
        return Robolectric.buildActivity(DropBoxActivity.class, startCloudBackup(name, R.id.dropbox)).setup();
    }

    /** Picks the first app on the user-apps screen and asks for a cloud backup; returns what it starts. */
    private Intent startCloudBackup(String name, int cloud) {
        // The new backup dialog only records the next activity; the caller builds it from the
        // returned intent.
        BackupUserApps backup = Robolectric.buildActivity(BackupUserApps.class).setup().get();
        newCloudBackup(backup, name, cloud);
        return shadowOf(backup).getNextStartedActivity();
    }

    /**
     * Selects the first app on the user apps screen, opens the new backup dialog, chooses cloud
     * and the given service, enters the name and starts. cloud is the id of the service's button
     * in the dialog, such as R.id.dropbox or R.id.drive.
     */
    private void newCloudBackup(BackupUserApps backup, String name, int cloud) {
        ListView list = (ListView) backup.findViewById(R.id.list);
        // The app list loads asynchronously, so this waits for at least one row before tapping.
        until(() -> list.getAdapter() != null && list.getCount() > 0);
        list.getAdapter().getView(0, null, list).performClick();
        backup.findViewById(R.id.action_start).performClick();
        // Runs the pending transaction so the dialog fragment is attached and its view exists.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((NewBackup) backup.getFragmentManager().findFragmentByTag("Dialog Fragment")).getView();
        dialog.findViewById(R.id.radio_cloud).performClick();
        dialog.findViewById(cloud).performClick();
        ((EditText) dialog.findViewById(R.id.backup_name)).setText(name);
        dialog.findViewById(R.id.start_backup).performClick();
    }

    /** The home screen with one local backup listed; bought: the pack bought first. */
    private ActivityController<MainActivity> main(boolean bought) throws Exception {
        // The local backup's folder name carries the date string the Restore tab reads.
        TestUtil.backup("Local", "2026-01-01--10-00-00");
        // With write access granted, the Restore tab can read the backups folder instead of asking
        // for permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        if (bought) {
            buyExtras(c.get());
            // Back leaves the purchase screen that buyExtras opened, returning to the Restore tab.
            c.get().onBackPressed();
        }
        ListView list = (ListView) c.get().findViewById(R.id.restore_dir_list);
        // The list adapter is set only once the tab has loaded, so later row lookups would fail
        // before then.
        until(() -> list.getAdapter() != null);
        return c;
    }

    /** Long-presses a backup row and deletes the backup. */
    private static void delete(MainActivity main, ListView list, int row) {
        // A long press opens the backup folder dialog; idle lets its fragment attach before it is
        // looked up.
        list.getAdapter().getView(row, null, list).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RestoreDirectoryDialog) main.getSupportFragmentManager().findFragmentByTag("Dialog Fragment"))
                .getView().findViewById(R.id.dir_delete).performClick();
        // Accepts the delete confirmation.
        confirm();
    }

    /** Taps the Restore tab's "fetch cloud backups" footer. */
    private static ListView fetchCloud(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.restore_dir_list);
        footer(list).performClick();
        return list;
    }

    /**
     * The footer is added after the rows, so the last adapter position is the footer while it is
     * shown; once it is removed, this returns the last backup row.
     */
    private static View footer(ListView list) {
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** Marks the pack bought in the store, then buys it on the purchase screen. */
    private void buyExtras(MainActivity main) {
        // The store side is marked bought first, so the purchase screen's buy step finds the pack.
        IabHelper.markPurchasedForTest("extra_pack");
        main.openPurchaseFragment();
        buyOnPurchaseScreen(main, "extra_pack");
    }

    /** Puts a backup made on another device into the Dropbox account. */
    private void remoteBackup(String name, String... pkgs) throws Exception {
        File dir = new File(account, name);
        // number_apps matches the package count, e.g. two packages give {"number_apps":2}.
        write(new File(dir, "mainBackProp.json"), "{\"number_apps\":" + pkgs.length + "}");
        for (String p : pkgs) {
            // Each app gets properties with its own package as name, a fixed date, apk true and
            // data false.
            write(new File(dir, p + "/backProp.json"), "{\"app_name\":\"" + p + "\",\"app_package\":\"" + p
                    + "\",\"app_version\":\"1.0\",\"date_time\":\"2026-12-01--10-00-00\",\"device\":\"x\","
                    + "\"uid\":\"10001\",\"data\":\"false\",\"apk\":\"true\",\"system\":\"false\"}");
            // The apk's text is "apk of " plus the package, which the restore tests compare
            // against.
            write(new File(dir, p + "/app.apk"), "apk of " + p);
        }
    }

    /** The copy of intent a service in another process gets: its extras are its own. */
    private static Intent parcelled(Intent intent) {
        // Writing the intent out and reading it back gives a copy built only from its parcelled
        // contents.
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // The read must start at the beginning of the parcel written above.
        p.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(p);
    }

    /** Replaces the file by a named pipe: whoever reads it waits until the test writes it. */
    private static void stall(File f) throws Exception {
        // mkfifo fails on an existing path, so the file is removed first.
        f.delete();
        // Requires the mkfifo command on the host; exit status 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", f.getPath()).start().waitFor());
    }

    /** Opens the pipe for writing once its reader has opened it; fails if nobody does in ten seconds. */
    private static OutputStream whenRead(File pipe) throws Exception {
        // Opening a pipe for writing blocks until a reader opens it, so the open runs on its own
        // thread.
        FutureTask<OutputStream> open = new FutureTask<>(() -> new FileOutputStream(pipe));
        new Thread(open).start();
        try {
            return open.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // Opening and closing the read end releases the thread still blocked in the open, so
            // it does not hang after the test fails.
            new FileInputStream(pipe).close();
            throw new AssertionError("nobody read " + pipe);
        }
    }

    /** Plays the host until the condition holds: time passes, asked-for services start. */
    private void until(BooleanSupplier condition) {
        // Ten seconds of wall time, not looper time, bound the whole wait.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only when the condition is false, so a condition already
            // true returns at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            // Robolectric records service starts without running them; each queued intent is run
            // here, including any queued by earlier services.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
            }
            // 100 ms of main looper time lets posted work and delays fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real sleep gives background threads time to make progress between
                // rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static List<String> tree(File dir) throws Exception {
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            // Paths are relative to dir and sorted, so two trees compare as equal lists, e.g.
            // "com.example.notes/app.apk".
            return s.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString())
                    .sorted().collect(Collectors.toList());
        }
    }

    private static String text(File dir, String name) throws Exception {
        // Reads with the default charset.
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    private static String text(android.app.Activity a, int id) {
        // Searches the activity's whole window, dialogs excluded.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        View v = parent.findViewById(id);
        // A missing view gives an empty string, so until conditions can poll before the view
        // exists without throwing.
        return v == null ? "" : ((TextView) v).getText().toString();
    }
}
