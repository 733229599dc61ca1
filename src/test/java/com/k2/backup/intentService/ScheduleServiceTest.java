/*
 * Robolectric tests of scheduled backups, run end to end through the app's own receiver and
 * service. Each alarm test builds a schedule due this minute, stores it, broadcasts its row id to
 * ScheduleReceiver, and runs the ScheduleService that the receiver asks to start, directly on the
 * test thread. Results are then read back from the backup folder, the notification and the alarm
 * manager. Two apps are installed before every test, and purchases are cleared after it, because
 * the billing stub keeps bought SKUs in a static set.
 */
package com.k2.backup.intentService;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.k2.backup.Database.Schedules;
import com.k2.backup.IabUtils.IabHelper;
import com.k2.backup.MainActivity;
import com.k2.backup.ObjectModels.ScheduleModel;
import com.k2.backup.receivers.ScheduleReceiver;
import com.k2.backup.util.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.k2.backup.TestUtil.apkBytes;
import static com.k2.backup.TestUtil.assertDailyAlarm;
import static com.k2.backup.TestUtil.installApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleServiceTest {
    /**
     * Root under which installApp puts the test apps' files; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder that a scheduled backup writes into; every backup assertion reads back from here.
     */
    private final File out = new File(Environment.getExternalStorageDirectory(), "Backups/ScheduledBackup");

    @Before
    public void installApps() throws Exception {
        // The trailing flag is false for Notes and true for Clock, and the system-app test expects
        // Clock's backup to carry system "true".
        installApp(tmp.getRoot(), "com.example.notes", "Notes", false);
        installApp(tmp.getRoot(), "com.example.clock", "Clock", true);
    }

    @After
    public void forgetPurchases() {
        // Without this, a SKU marked bought in one test would leak into the next through the
        // billing stub's static set.
        IabHelper.resetPurchasesForTest();
    }

    /** A stored, enabled schedule due this minute, on today only or on every day but today. */
    private ScheduleModel dueNow(boolean today) throws InterruptedException {
        // Waits out the last seconds of a minute, so the hour and minute read next stay the
        // current minute while the alarm is fired.
        if (Calendar.getInstance().get(Calendar.SECOND) > 55) Thread.sleep(5000);
        Calendar now = Calendar.getInstance();
        // Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so slot
        // 0 is unused. On a Wednesday (4), today=true gives only d[4]=1, and today=false gives 1
        // everywhere except d[4].
        int[] d = new int[8];
        Arrays.fill(d, today ? 0 : 1);
        d[now.get(Calendar.DAY_OF_WEEK)] = today ? 1 : 0;
        ScheduleModel m = new ScheduleModel();
        m.setSunday(d[1]);
        m.setMonday(d[2]);
        m.setTuesday(d[3]);
        m.setWednesday(d[4]);
        m.setThursday(d[5]);
        m.setFriday(d[6]);
        m.setSaturday(d[7]);
        // Status 1 is the enabled state; the boot test shows that a schedule left at the default
        // status gets no alarm.
        m.setStatus(1);
        m.setTimeHour(now.get(Calendar.HOUR_OF_DAY));
        m.setTimeMinute(now.get(Calendar.MINUTE));
        return m;
    }

    /** Stores the schedule, delivers its alarm and runs the service it starts; false if none starts. */
    private boolean fire(ScheduleModel m) {
        // createSchedule returns the new row id as a long, while the receiver reads it as the int
        // extra db_index.
        int id = (int) new Schedules(app).createSchedule(m);
        app.sendBroadcast(new Intent(app, ScheduleReceiver.class).putExtra("db_index", id));
        // Runs the queued broadcast, so the receiver has acted before the started services are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the receiver started no service, which is how a schedule that is not due is
        // reported.
        Intent svc = shadowOf(app).getNextStartedService();
        if (svc == null) return false;
        assertEquals(ScheduleService.class.getName(), svc.getComponent().getClassName());
        // Calls onHandleIntent on this thread rather than through a worker, so the whole backup is
        // written before the assertions that follow.
        Robolectric.buildService(ScheduleService.class, svc).create().get().onHandleIntent(svc);
        return true;
    }

    /**
     * readTextFromFile gives "" for a missing file, so an absent properties file fails here, while
     * the JSON is parsed.
     */
    private JSONObject json(String path) throws Exception {
        return new JSONObject(FileUtils.readTextFromFile(new File(out, path).getPath()));
    }

    @Test
    public void alarmOnAScheduledDayBacksUpTheChosenAppsLikeAManualBackup() throws Exception {
        ScheduleModel m = dueNow(true);
        m.setUserApp(1);
        assertTrue(fire(m));

        // Exactly three entries: only the user-app flag is set, so Notes is backed up and Clock is
        // not.
        String[] apps = out.list();
        Arrays.sort(apps);
        assertArrayEquals(new String[]{"backupLog.txt", "com.example.notes", "mainBackProp.json"}, apps);
        JSONObject main = json("mainBackProp.json");
        assertEquals(1, main.getInt("number_apps"));
        assertEquals("Notes", main.getJSONArray("all_apps").getString(0));
        JSONObject prop = json("com.example.notes/backProp.json");
        assertEquals("com.example.notes", prop.getString("app_package"));
        assertEquals("1.2", prop.getString("app_version"));
        assertEquals("true", prop.getString("apk"));
        assertEquals("false", prop.getString("system"));
        assertArrayEquals(apkBytes("com.example.notes"),
                Files.readAllBytes(new File(out, "com.example.notes/app.apk").toPath()));
        // The log marks each backed-up app by its label, preceded by an asterisk.
        assertTrue(FileUtils.readTextFromFile(new File(out, "backupLog.txt").getPath()).contains("*Notes"));
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Scheduled backup complete", shadowOf(done).getContentText());
    }

    @Test
    public void alarmDeliveredMinutesLateStillBacksUp() throws Exception {
        // Sets the due time three minutes before now, so the service must accept an alarm that
        // arrives after its minute has passed.
        ScheduleModel m = dueNow(true);
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MINUTE, -3);
        m.setTimeHour(due.get(Calendar.HOUR_OF_DAY));
        m.setTimeMinute(due.get(Calendar.MINUTE));
        m.setUserApp(1);
        assertTrue(fire(m));
        assertTrue(new File(out, "com.example.notes/app.apk").exists());
    }

    @Test
    public void alarmOnAnotherDayBacksUpNothing() throws Exception {
        ScheduleModel m = dueNow(false);
        m.setUserApp(1);
        // With today flagged off, the receiver starts nothing, and the backup folder is never
        // created.
        assertFalse(fire(m));
        assertFalse(out.exists());
    }

    @Test
    public void systemAppsAreBackedUpOnlyOnceBought() throws Exception {
        ScheduleModel m = dueNow(true);
        m.setUserApp(1);
        m.setSystemApp(1);
        assertTrue(fire(m));
        // Before any purchase, the system-app flag is ignored and only the user app is written.
        assertFalse(new File(out, "com.example.clock").exists());
        assertTrue(new File(out, "com.example.notes/app.apk").exists());

        // This changes only the billing stub. Opening MainActivity with action open_iap and idling
        // its looper is what lets the app learn of the purchase before the next fire.
        IabHelper.markPurchasedForTest("system_apps");
        Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("action", "open_iap")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Each fire stores the same model again as a new row, so the change to the purchase is the
        // only difference from the first run.
        assertTrue(fire(m));
        assertEquals("true", json("com.example.clock/backProp.json").getString("system"));
        assertArrayEquals(apkBytes("com.example.clock"),
                Files.readAllBytes(new File(out, "com.example.clock/app.apk").toPath()));
        // Two apps now: Notes from the user flag and Clock from the system flag.
        assertEquals(2, json("mainBackProp.json").getInt("number_apps"));
        // The system app's properties follow the system flags, not the user ones.
        m.setUserApp(0);
        assertTrue(fire(m));
        assertEquals("true", json("com.example.clock/backProp.json").getString("apk"));
    }

    @Test
    public void bootReArmsOnlyTheEnabledSchedulesForTheirNextTime() {
        // The disabled schedule is stored first, so it has a different row id from the enabled one
        // that the alarm must carry.
        Schedules db = new Schedules(app);
        ScheduleModel on = new ScheduleModel();
        on.setStatus(1);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1); // already past today
        on.setTimeHour(past.get(Calendar.HOUR_OF_DAY));
        on.setTimeMinute(past.get(Calendar.MINUTE));
        ScheduleModel off = new ScheduleModel();
        db.createSchedule(off);
        int id = (int) db.createSchedule(on);

        // A boot broadcast is how the app's receivers re-register alarms after a restart.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // One alarm only: the schedule with the default status is skipped.
        assertEquals(1, alarms.size());
        assertDailyAlarm(alarms.get(0), past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), id);
        // The time was a minute ago, so the next occurrence must lie in the future, that is,
        // tomorrow at that hour and minute.
        assertTrue(alarms.get(0).triggerAtTime > System.currentTimeMillis());
    }
}
