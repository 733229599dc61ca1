/*
 * Opens the Diagnostics screen from MainActivity's menu after installing one user package and one
 * system package and registering data-partition stats. It checks the device text, the app counts,
 * and the storage bar with its labels. Values that depend on the host machine are accepted from a
 * set of strings: SELinux mode, busybox or toybox, and root. The root check is then run on two
 * openings of the screen. A fake id tool logs each run, which proves su's check ran only once. A
 * second test feeds a fixed df listing to getSystemStats.
 */
package com.k2.backup.fragments;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.k2.backup.MainActivity;
import com.k2.backup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import eu.chainfire.libsuperuser.Shell;

import static com.k2.backup.TestUtil.installBarePackage;
import static com.k2.backup.TestUtil.text;
import static com.k2.backup.TestUtil.waitFor;
import static com.k2.backup.TestUtil.tool;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    @Test
    public void showsDeviceAppsStorageToolsAndRoot() throws Exception {
        installBarePackage("com.example.user", 0);
        // The counts expect two user apps: this package and the package under test, which
        // Robolectric installs.
        installBarePackage("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        // The data partition: 10 MB, 4 MB of it free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2560, 1024, 1024);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_diagnostics);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the start of the text is checked: manufacturer upper-cased, then the model as it
        // is.
        assertTrue(text(main, R.id.device).startsWith("Manufacturer: " + Build.MANUFACTURER.toUpperCase() + "\nModel: " + Build.MODEL));
        // App counts arrive from background work; waitFor idles the looper until the placeholder
        // text is replaced.
        waitFor(() -> !"Loading…".equals(text(main, R.id.app)));
        assertEquals("User apps: 2\nSystem apps: 1", text(main, R.id.app));
        ProgressBar data = (ProgressBar) main.findViewById(R.id.dataProg);
        // Bar in MB: max is the 10 MB total and progress the used amount, 10 − 4 = 6.
        assertEquals(10, data.getMax());
        assertEquals(6, data.getProgress());
        assertEquals("Total: 10 MB", text(main, R.id.dataTotal));
        assertEquals("Used: 6 MB", text(main, R.id.dataUsed));
        assertEquals("Free: 4 MB", text(main, R.id.dataFree));
        // SELinux and busybox status depend on the host, so the test only checks membership in the
        // allowed strings.
        assertTrue(Arrays.asList(main.getString(R.string.enforcing), main.getString(R.string.permissive))
                .contains(text(main, R.id.se_linux_stat)));
        assertTrue(Arrays.asList(main.getString(R.string.busyboxed), main.getString(R.string.toyboxed),
                main.getString(R.string.warning_busybox_toybox)).contains(text(main, R.id.busybox_stat)));

        // Expected text is taken from the host's own su availability, so the test holds whether or
        // not su exists; this call is made before the logging tool is installed, so it adds no log
        // line.
        String rootStat = main.getString(Shell.SU.available() ? R.string.rooted : R.string.unrooted);
        // su's root check (id) logs each run: opening the session runs it once, and a check made on
        // the screen opened again takes that answer rather than running su on the UI thread.
        File bin = new File(main.getCacheDir(), "bin"), log = new File(bin, "id.log");
        // The script appends a line to the log, removes the first PATH entry so exec reaches the
        // next id on the path instead of itself, and passes on all arguments.
        tool(bin, "id", "echo run >> " + log + "\nPATH=${PATH#*:}\nexec id \"$@\"");
        try {
            // The first pass uses the screen as already opened; the second reopens it from the
            // menu.
            for (int open = 0; open < 2; open++) {
                if (open > 0) {
                    shadowOf(main).clickMenuItem(R.id.action_diagnostics);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                main.findViewById(R.id.check_root).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(rootStat, text(main, R.id.root_stat));
                assertTrue(main.findViewById(R.id.root_stat).isShown());
                assertFalse(main.findViewById(R.id.check_root).isShown());
                // Still one line after the second pass, so the reopened screen reused the first
                // answer instead of running id again.
                assertEquals(1, Files.readAllLines(log.toPath()).size());
            }
        } finally {
            // Cleared in finally so a failed assertion does not leave later tests pointed at the
            // fake bin folder.
            System.clearProperty("device.bin");
        }
    }

    @Test
    public void systemSizesAreTheSizeColumnsOfDf() {
        // The three numbers are the 1K-blocks, Used and Available columns of the data line below
        // the header, parsed as ints.
        assertArrayEquals(new int[]{2097152, 1048576, 1048576}, new Diagnostics().getSystemStats(
                "Filesystem 1K-blocks Used Available Use% Mounted on\n/dev/block/mmcblk0p12 2097152 1048576 1048576 50% /system\n"));
    }
}
