package com.k2.backup;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.k2.backup.jtar.TarHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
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

    /**
     * Writes a backup folder in the app's format under the default backup location: its
     * mainBackProp.json, dated date, listing the apps by name.
     */
    public static File backup(String name, String date, String... apps) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Backups/" + name);
        write(new File(dir, "mainBackProp.json"), "{\"number_apps\":" + apps.length + ",\"date_time\":\"" + date
                + "\",\"device\":\"google pixel\",\"all_apps\":[\"" + String.join("\",\"", apps) + "\"]}");
        return dir;
    }

    /** A 1x1 PNG, the app icon stored in backProp.json. */
    private static final String ICON = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /**
     * Writes one app's backup into dir: backProp.json, app.apk of apkSize bytes (none for 0) and,
     * with data, an appdata.tar made by the app's tar helper from one file.
     */
    public static File appBackup(File dir, String pkg, String name, int apkSize, boolean data) throws IOException {
        File app = new File(dir, pkg);
        write(new File(app, "backProp.json"), "{\"app_name\":\"" + name + "\",\"app_package\":\"" + pkg
                + "\",\"app_version\":\"1.2\",\"uid\":\"10077\",\"gid\":10077,\"date_time\":\"2026-12-01--10-00-00\","
                + "\"device\":\"google pixel\",\"data\":\"" + data + "\",\"apk\":\"" + (apkSize > 0)
                + "\",\"system\":\"false\",\"icon\":\"" + ICON + "\"}");
        if (apkSize > 0) write(new File(app, "app.apk"), new String(new char[apkSize]).replace('\0', 'x'));
        if (data) {
            write(new File(app, pkg + "/files/notes.txt"), "hello");
            TarHelper.alternativeTar(app.getPath(), pkg);
        }
        return app;
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /** The texts of view id in the list's rows, in order, joined by spaces. */
    public static String names(ListView list, int id) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.append(i > 0 ? " " : "").append(text(list.getAdapter().getView(i, null, list), id));
        }
        return names.toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
