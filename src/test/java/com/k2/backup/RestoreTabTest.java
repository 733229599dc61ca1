/*
 * Robolectric tests of the main screen's Restore tab. The tests cover how backup folders are
 * listed and left out, the five sort modes and their persistence across restarts, opening a folder
 * or tapping one that was deleted, the empty location and storage permission, and the long-press
 * details dialog with its logs and delete. Each test builds folders on disk with TestUtil, then
 * starts MainActivity and reads rows through the tab's list adapter.
 */
package com.k2.backup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.k2.backup.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.k2.backup.TestUtil.appBackup;
import static com.k2.backup.TestUtil.backup;
import static com.k2.backup.TestUtil.names;
import static com.k2.backup.TestUtil.startMain;
import static com.k2.backup.TestUtil.text;
import static com.k2.backup.TestUtil.waitFor;
import static com.k2.backup.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestoreTabTest {

    @Test
    public void listsSortsAndOpensBackupFoldersLeavingOutUnreadableOnes() throws Exception {
        File a = backup("A-old", "2026-01-01--10-00-00", "Notes");
        appBackup(a, "com.example.notes", "Notes", 3000, false);
        // A's backup log records a failure, and its icon tint differs from that of B, which has no
        // log.
        write(new File(a, "backupLog.txt"), "TAR command failed\n/bin/sh: 1: toybox: not found");
        File b = backup("b-mid", "2025-01-01--10-00-00", "Notes", "Game");
        appBackup(b, "com.example.notes", "Notes", 500, false);
        appBackup(b, "com.example.game", "Game", 500, false);
        File c = backup("c-new", "2027-01-01--10-00-00", "Game");
        appBackup(c, "com.example.game", "Game", 2000, false);
        // The two extra folders go next to the good ones: one has no mainBackProp.json and one has
        // a cut-off copy, so the list must skip both.
        File location = a.getParentFile();
        appBackup(new File(location, "NoProperties"), "com.example.notes", "Notes", 10, false);
        appBackup(new File(location, "Broken"), "com.example.notes", "Notes", 10, false);
        write(new File(location, "Broken/mainBackProp.json"), "{\"number_apps\":1,\"date_ti");
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.restore_dir_list);

        assertEquals("A-old b-mid c-new", folders(list));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2025-01-01--10-00-00", text(row, R.id.restore_dir_time));
        assertEquals("2", text(row, R.id.restore_dir_count));
        assertEquals(tint(R.color.abc1), ((ImageView) row.findViewById(R.id.restore_dir_icon)).getColorFilter());
        row = list.getAdapter().getView(0, null, list);
        assertEquals(tint(R.color.abc3), ((ImageView) row.findViewById(R.id.restore_dir_icon)).getColorFilter());

        // The three folders differ in name, time and size, so each of the five modes gives a
        // different order.
        String[] orders = {"A-old b-mid c-new", "b-mid c-new A-old", "A-old c-new b-mid", "b-mid A-old c-new",
                "c-new A-old b-mid"};
        for (int mode = 0; mode < 5; mode++) {
            ((MenuBuilder) sortMenu(main)).performItemAction(sortMenu(main).getItem(mode), 0);
            assertEquals(orders[mode], folders(list));
        }
        // After a restart the list keeps mode 4's order and that item is still checked, so the
        // sort choice is stored.
        main = startMain();
        list = (ListView) main.findViewById(R.id.restore_dir_list);
        assertEquals(orders[4], folders(list));
        assertTrue(sortMenu(main).getItem(4).isChecked());

        // The folder is deleted behind the list's back; under mode 4, c-new is row 0.
        FileUtils.deleteTarget(c.getPath());
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(ShadowToast.showedCustomToast(main.getString(R.string.backup_file_missing), R.id.toast_text));
        assertEquals("A-old b-mid", folders(list));
        // A missing folder only shows a toast and leaves the list, so no activity starts.
        assertNull(shadowOf(main).getNextStartedActivity());
        // After the removal, row 1 is b-mid.
        list.getAdapter().getView(1, null, list).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RestoreActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("b-mid", intent.getStringExtra("name"));
        assertEquals(b.getPath(), intent.getStringExtra("path"));
    }

    @Test
    public void emptyLocationLeadsToTheBackupTabAndDeniedAccessAsksAgain() {
        // The Backups folder exists but is empty, so once storage can be read the tab shows the
        // no-backup text.
        new File(Environment.getExternalStorageDirectory(), "Backups").mkdirs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With storage denied, the tab's message can be tapped to ask again, as the next check
        // shows.
        main.onRequestPermissionsResult(121, storage, new int[]{PackageManager.PERMISSION_DENIED});
        TextView noBackup = (TextView) main.findViewById(R.id.no_backup);
        noBackup.performClick();
        // A second request with the same code 121 is a new request object, not the first one
        // reported again.
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());
        assertEquals(121, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        main.onRequestPermissionsResult(121, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // The folder is listed off the main thread, so the test polls until the text is set.
        waitFor(() -> noBackup.getText().toString().equals(main.getString(R.string.no_backup)));
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        pager.setCurrentItem(1);
        // Once a location can be read, tapping the message moves the pager to page 0 from page 1.
        noBackup.performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void longPressShowsTheFolderDetailsLogsAndDeletesIt() throws Exception {
        File dir = backup("Monday", "2026-12-01--10-00-00", "Notes", "Game");
        appBackup(dir, "com.example.notes", "Notes", 20000, false);
        appBackup(dir, "com.example.game", "Game", 10, false);
        write(new File(dir, "backupLog.txt"), "BackupLog\nNotes");
        write(new File(dir, "restoreLog.txt"), "RestoreLog\nGame");
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.restore_dir_list);

        list.getAdapter().getView(0, null, list).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only Notes has a size big enough to show here; the shown total rounds to 20 KB.
        assertEquals("Size : 20 KB", text(dialog.getWindow().getDecorView(), R.id.dir_size));
        assertEquals("Apps : 2", text(dialog.getWindow().getDecorView(), R.id.dir_count));
        assertEquals("Device : google pixel", text(dialog.getWindow().getDecorView(), R.id.dir_device));
        assertEquals("Backup date : 2026-12-01--10-00-00", text(dialog.getWindow().getDecorView(), R.id.dir_date_time));
        // The dialog lists each app name followed by a newline.
        assertEquals("Notes\nGame\n", text(dialog.getWindow().getDecorView(), R.id.dir_apps));
        dialog.findViewById(R.id.backup_log).performClick();
        assertEquals("BackupLog\nNotes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        dialog.findViewById(R.id.restore_log).performClick();
        assertEquals("RestoreLog\nGame", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        dialog.findViewById(R.id.dir_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_delete_backup), shadowOf(confirm).getMessage().toString());
        // The folder must survive until the delete is confirmed.
        assertTrue(dir.exists());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete and the list refresh run as posted work, so the looper must run before the
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dir.exists());
        assertEquals("", folders(list));
        assertEquals(main.getString(R.string.no_backup), text(main, R.id.no_backup));
    }

    private static Menu sortMenu(MainActivity main) {
        // The sort options are the sub-menu of the main toolbar's action_sort item.
        return ((Toolbar) main.findViewById(R.id.toolbar_activity_main)).getMenu().findItem(R.id.action_sort).getSubMenu();
    }

    /**
     * assertEquals works here because PorterDuffColorFilter compares color and mode, so this must
     * match how the row tints its icon.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(RuntimeEnvironment.getApplication().getResources().getColor(color),
                PorterDuff.Mode.SRC_ATOP);
    }

    private static String folders(ListView list) {
        return names(list, R.id.restore_dir_name);
    }
}
