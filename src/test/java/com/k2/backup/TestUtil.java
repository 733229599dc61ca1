package com.k2.backup;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.k2.backup.jtar.TarHelper;
import com.k2.backup.receivers.ScheduleReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: background work (AsyncTasks, services' threads) runs on real threads, and its
 * results arrive through the paused main looper.
 */
public class TestUtil {

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, because the background work runs on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before every check, so results already posted count. A condition
            // that already holds returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // This fails only after the condition was checked once more past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Installs a package as the host would: its APK a real file of apkBytes(pkg) and its data folder
     * a real folder holding files/x.txt, both under dir.
     */
    public static void installApp(File dir, String pkg, String label, boolean system, String... permissions)
            throws IOException {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ai.sourceDir = new File(dir, pkg + ".apk").getPath();
        // dir must already exist, because the APK is written before any folder is made. Its bytes
        // are apkBytes(pkg), so a copy can be compared with it byte for byte.
        Files.write(new File(ai.sourceDir).toPath(), apkBytes(pkg));
        File data = new File(dir, "data/" + pkg);
        new File(data, "files").mkdirs();
        Files.write(new File(data, "files/x.txt").toPath(), "hello".getBytes());
        ai.dataDir = data.getPath();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.2";
        info.applicationInfo = ai;
        // With no permissions passed, varargs gives an empty array, not null.
        info.requestedPermissions = permissions;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The 3000 bytes of pkg's APK as installApp writes it: "apk of pkg", then zeros. */
    public static byte[] apkBytes(String pkg) {
        // copyOf pads with zeros. For example, "apk of com.a" is 12 bytes, followed by 2988 zeros.
        // A text longer than 3000 bytes would be cut.
        return Arrays.copyOf(("apk of " + pkg).getBytes(), 3000);
    }

    /** Installs a package known to the package manager only: no APK, no data folder. */
    public static void installBarePackage(String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // No sourceDir or dataDir is set, so both stay null.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts MainActivity with storage access granted; returns once the Restore tab has listed its folders. */
    public static MainActivity startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.restore_dir_list);
        // The adapter being set is the sign that the folder listing has arrived.
        waitFor(() -> list.getAdapter() != null);
        return main;
    }

    /** Starts the service intent names as the system does; an IntentService works on its own thread. */
    @SuppressWarnings("unchecked")
    public static void startService(Intent intent) {
        try {
            // The intent must name a component, or getComponent() is null. An unknown class fails
            // the test as an AssertionError.
            Class<Service> cls = (Class<Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the next service the app asked for. */
    public static void startNextService() {
        startService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Taps Buy in the purchase dialog activity shows, which opens the purchase screen. */
    public static void buyInPurchaseDialog(Activity activity) {
        // Idling first lets a pending fragment transaction attach the dialog before the lookup by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("purchase");
        dialog.getDialog().findViewById(R.id.purchase_positive).performClick();
        // Idling again runs what the click posted, which opens the purchase screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * On the purchase screen activity shows, taps Buy on the row of sku (marked bought in the store)
     * and waits until the app records the purchase.
     */
    public static void buyOnPurchaseScreen(Activity activity, String sku) {
        // The list may not exist yet, or may still be filling, so wait for both rows.
        waitFor(() -> activity.findViewById(R.id.iap_list) != null
                && ((ListView) activity.findViewById(R.id.iap_list)).getChildCount() == 2);
        // Row 0 is system_apps; any other sku taps row 1.
        View row = ((ListView) activity.findViewById(R.id.iap_list)).getChildAt("system_apps".equals(sku) ? 0 : 1);
        row.findViewById(R.id.buy_iap_item).performClick();
        waitFor(() -> App.getStat(sku));
    }

    /** Checks that alarm repeats daily at hour:minute and fires ScheduleReceiver for schedule dbIndex. */
    public static void assertDailyAlarm(ShadowAlarmManager.ScheduledAlarm alarm, int hour, int minute, int dbIndex) {
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // This compares minutes since midnight in the default time zone, for example 7:30 gives
        // 450. Seconds are ignored.
        assertEquals(hour * 60 + minute, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ScheduleReceiver.class.getName(), fired.getComponent().getClassName());
        // The default of -1 makes a missing extra fail against any non-negative dbIndex.
        assertEquals(dbIndex, fired.getIntExtra("db_index", -1));
    }

    /** Taps OK on the latest alert dialog. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the app's latest custom toast. */
    public static String toast() {
        // This works only for toasts whose custom view holds R.id.toast_text.
        return text(ShadowToast.getLatestToast().getView(), R.id.toast_text);
    }

    /**
     * Writes a backup folder in the app's format under the default backup location: its
     * mainBackProp.json, dated date, listing the apps by name.
     */
    public static File backup(String name, String date, String... apps) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Backups/" + name);
        // The JSON is built by hand, so a quote or backslash in a name or date breaks it. With no
        // apps, all_apps is [""] while number_apps is 0.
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
        // data and apk are written as the strings "true" or "false"; uid is a string and gid a
        // number.
        write(new File(app, "backProp.json"), "{\"app_name\":\"" + name + "\",\"app_package\":\"" + pkg
                + "\",\"app_version\":\"1.2\",\"uid\":\"10077\",\"gid\":10077,\"date_time\":\"2026-12-01--10-00-00\","
                + "\"device\":\"google pixel\",\"data\":\"" + data + "\",\"apk\":\"" + (apkSize > 0)
                + "\",\"system\":\"false\",\"icon\":\"" + ICON + "\"}");
        // apkSize characters of 'x', for example 5 gives "xxxxx".
        if (apkSize > 0) write(new File(app, "app.apk"), new String(new char[apkSize]).replace('\0', 'x'));
        if (data) {
            // The file goes under a folder named pkg inside app, the folder and name
            // alternativeTar is given next.
            write(new File(app, pkg + "/files/notes.txt"), "hello");
            TarHelper.alternativeTar(app.getPath(), pkg);
        }
        return app;
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // FileWriter replaces an existing file's contents.
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /** Puts a tool running script into the phone's /system/bin, the folder bin. */
    public static void tool(File bin, String name, String script) throws IOException {
        write(new File(bin, name), "#!/bin/sh\n" + script + "\n");
        // The script is written first, then made executable; the other order would find no file.
        new File(bin, name).setExecutable(true);
        // The property stays set for the whole JVM until cleared; DiagnosticsTest clears it in a
        // finally block.
        System.setProperty("device.bin", bin.getPath());
    }

    /** The texts of view id in the list's rows, in order, joined by spaces. */
    public static String names(ListView list, int id) {
        StringBuilder names = new StringBuilder();
        // Footer rows are left out, header rows are not. getView with no convertView builds a
        // fresh row for each position.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.append(i > 0 ? " " : "").append(text(list.getAdapter().getView(i, null, list), id));
        }
        return names.toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
