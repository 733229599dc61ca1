package com.k2.backup;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import static com.k2.backup.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothTabsAndListsBackupFolders() throws Exception {
        File backup = new File(Environment.getExternalStorageDirectory(), "Backups/Monday");
        new File(backup, "com.example.app").mkdirs();
        new FileWriter(new File(backup, "com.example.app/backProp.json")).append("{}").close();
        try (FileWriter w = new FileWriter(new File(backup, "mainBackProp.json"))) {
            w.write("{\"number_apps\":1,\"date_time\":\"2026-12-01--10-00-00\",\"device\":\"x y\",\"all_apps\":[\"App\"]}");
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.main_tabs);
        assertEquals("Backup", tabs.getTabAt(0).getText().toString());
        assertEquals("Restore", tabs.getTabAt(1).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.restore_dir_list);
        waitFor(() -> list.getAdapter() != null);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Monday", text(row, R.id.restore_dir_name));
        assertEquals("2026-12-01--10-00-00", text(row, R.id.restore_dir_time));
        assertEquals("1", text(row, R.id.restore_dir_count));
    }

    @Test
    public void deniedStoragePermissionShowsTheRequest() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(121, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(121, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        TextView noBackup = (TextView) activity.findViewById(R.id.no_backup);
        assertEquals(activity.getString(R.string.request_storage_permission), noBackup.getText().toString());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
