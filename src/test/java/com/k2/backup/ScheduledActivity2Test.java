/*
 * Robolectric tests of the scheduled-backups screen, which is opened by tapping the third row of
 * the Backup tab. The tests add a schedule with the floating button, tap the flags, days, switch
 * and time of a RecyclerView row, and check the toasts, the AlarmManager shadow and the rows
 * stored by Schedules. Row holders only exist after a layout pass, so row() calls settle() before
 * each lookup, and the activity and list fields are set by open() for the rest of the test.
 */
package com.k2.backup;

import android.Manifest;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.k2.backup.Adapters.FancyScheduleAdapter;
import com.k2.backup.Database.Schedules;
import com.k2.backup.ObjectModels.ScheduleModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static com.k2.backup.TestUtil.assertDailyAlarm;
import static com.k2.backup.TestUtil.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduledActivity2Test {

    private ScheduledActivity2 activity;
    private RecyclerView list;

    /** Opens the schedules screen from the Backup tab's "Scheduled backups" row. */
    private void open() {
        // With storage granted, MainActivity builds its tabs without waiting on a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView items = (ListView) main.findViewById(R.id.backup_items);
        items.getAdapter().getView(2, null, items).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(ScheduledActivity2.class, next).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.schedule_list);
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The raw sizes have no MeasureSpec mode bits, so they are unspecified. The tall layout
        // binds every row these tests use.
        list.measure(1000, 10000);
        list.layout(0, 0, 1000, 10000);
    }

    private FancyScheduleAdapter.ViewHolder row(int position) {
        settle();
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is settled first.
        return (FancyScheduleAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void rowEditsAreStoredAndTheSwitchSetsAndCancelsTheAlarm() throws Exception {
        open();
        // One schedule already exists before the button adds a second, which is why the new one is
        // at position 1.
        assertEquals(1, list.getAdapter().getItemCount());
        activity.findViewById(R.id.add_schedule_fab).performClick();
        assertEquals(2, list.getAdapter().getItemCount());

        row(1).monday.performClick();
        row(1).userApps.performClick();
        row(1).systemData.performClick();
        row(1).onOffSwitch.performClick();
        assertEquals(activity.getString(R.string.schedule_enabled), toast());
        // Its time, 0:00, has passed today, so the first alarm is tomorrow's.
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
        row(1).timeView.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row shows the time in the activity's own df format, so the expected text is made
        // with the same formatter.
        assertEquals(activity.df.format(new Calendar.Builder().setTimeOfDay(6, 30, 0).build().getTime()),
                row(1).timeView.getText().toString());

        Schedules db = new Schedules(activity);
        ScheduleModel second = db.getAllSchedules().get(1);
        assertEquals(1, second.getStatus());
        assertEquals(6, second.getTimeHour());
        assertEquals(30, second.getTimeMinute());
        // The first four digits are user app, user data, system app and system data: 1,0,0,1 after
        // tapping user apps and system data. The next seven run Sunday to Saturday: the new
        // schedule has Sunday on as well as the Monday just tapped.
        assertEquals("1001 1100000", "" + second.getUserApp() + second.getUserData() + second.getSystemApp()
                + second.getSystemData() + " " + second.getSunday() + second.getMonday() + second.getTuesday()
                + second.getWednesday() + second.getThursday() + second.getFriday() + second.getSaturday());
        // Edits to row 1 must not reach the first schedule.
        assertEquals(0, db.getAllSchedules().get(0).getUserApp());

        assertEquals(1, alarms().getScheduledAlarms().size());
        // Changing the time while the switch is on reschedules the alarm and does not add a new
        // one, so only one alarm remains.
        assertDailyAlarm(alarms().peekNextScheduledAlarm(), 6, 30, second.getScheduleId());

        row(1).onOffSwitch.performClick();
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(0, db.getAllSchedules().get(1).getStatus());

        // Scrolling recycles the second row's view for the first schedule: the second keeps its flags.
        list.getAdapter().bindViewHolder(row(1), 0);
        second = db.getAllSchedules().get(1);
        assertEquals("1001 1", "" + second.getUserApp() + second.getUserData() + second.getSystemApp()
                + second.getSystemData() + " " + second.getMonday());
    }

    @Test
    public void switchingOnWithoutAnOptionOrADayIsRefused() {
        open();
        // The first schedule has no backup option yet, so the switch refuses and springs back off.
        row(0).onOffSwitch.performClick();
        assertEquals(activity.getString(R.string.select_one_option), toast());
        assertFalse(row(0).onOffSwitch.isChecked());

        row(0).userData.performClick();
        row(0).sunday.performClick();
        row(0).onOffSwitch.performClick();
        // Once an option is set, the next rule checked is that a day is needed, which still fails
        // here.
        assertEquals(activity.getString(R.string.select_one_day), toast());
        assertFalse(row(0).onOffSwitch.isChecked());
        assertNull(alarms().peekNextScheduledAlarm());
        // A refused switch sets no alarm and keeps status 0 in the database.
        assertEquals(0, new Schedules(activity).getAllSchedules().get(0).getStatus());
    }
}
