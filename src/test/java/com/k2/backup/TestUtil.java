package com.k2.backup;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: background work (AsyncTasks, services' threads) runs on real threads, and its
 * results arrive through the paused main looper.
 */
public class TestUtil {

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Installs a package as the host would: its APK a real 3000-byte file and its data folder a real
     * folder holding files/x.txt, both under dir.
     */
    public static void installApp(File dir, String pkg, String label, boolean system, String... permissions)
            throws IOException {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ai.sourceDir = new File(dir, pkg + ".apk").getPath();
        Files.write(new File(ai.sourceDir).toPath(), new byte[3000]);
        File data = new File(dir, "data/" + pkg);
        new File(data, "files").mkdirs();
        Files.write(new File(data, "files/x.txt").toPath(), "hello".getBytes());
        ai.dataDir = data.getPath();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.2";
        info.applicationInfo = ai;
        info.requestedPermissions = permissions;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
