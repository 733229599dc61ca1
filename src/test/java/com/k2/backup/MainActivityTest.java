/*
 * Robolectric tests of the home screen. One checks that a backup folder seeded on external storage
 * is listed in the Restore tab with its name, time and item count. Another checks that the Backup
 * tab still has four rows after its fragment view is rebuilt. A third checks that denying storage
 * permission shows the request message.
 */
package com.k2.backup;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.k2.backup.TestUtil.backup;
import static com.k2.backup.TestUtil.startMain;
import static com.k2.backup.TestUtil.text;
import static com.k2.backup.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothTabsAndListsBackupFolders() throws Exception {
        // The folder and its one app subfolder containing backProp.json are written before the
        // activity starts, so the list reads them at startup and the row's count is "1".
        File backup = backup("Monday", "2026-12-01--10-00-00", "App");
        write(new File(backup, "com.example.app/backProp.json"), "{}");
        MainActivity activity = startMain();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.main_tabs);
        assertEquals("Backup", tabs.getTabAt(0).getText().toString());
        assertEquals("Restore", tabs.getTabAt(1).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.restore_dir_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Monday", text(row, R.id.restore_dir_name));
        assertEquals("2026-12-01--10-00-00", text(row, R.id.restore_dir_time));
        assertEquals("1", text(row, R.id.restore_dir_count));
    }

    @Test
    public void backupTabKeepsItsFourRowsWhenItsViewIsBuiltAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        // This is the tag FragmentPagerAdapter gives page 0 of the pager with this id.
        Fragment tab = fm.findFragmentByTag("android:switcher:" + R.id.main_pager + ":0");
        // As a pager does with a page it leaves and comes back to.
        fm.beginTransaction().detach(tab).commitNow();
        fm.beginTransaction().attach(tab).commitNow();
        // After detach and attach the view is created again, and the list must still hold the same
        // four rows with the system apps row at position 1.
        ListView items = (ListView) tab.getView().findViewById(R.id.backup_items);
        assertEquals(4, items.getAdapter().getCount());
        assertEquals(activity.getString(R.string.system_apps), text(items.getAdapter().getView(1, null, items), R.id.backup_item_title));
    }

    @Test
    public void deniedStoragePermissionShowsTheRequest() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This test grants no storage permission, so startup requests it with code 121. A denied
        // result then makes the no_backup text show the request message.
        assertEquals(121, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(121, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        TextView noBackup = (TextView) activity.findViewById(R.id.no_backup);
        assertEquals(activity.getString(R.string.request_storage_permission), noBackup.getText().toString());
    }
}
