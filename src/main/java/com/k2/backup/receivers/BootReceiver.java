/*
 * After the device finishes booting, registers again a daily alarm for each stored schedule whose
 * status is 1, each alarm firing ScheduleReceiver with that schedule's id.
 */
package com.k2.backup.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.k2.backup.Database.Schedules;
import com.k2.backup.ObjectModels.ScheduleModel;

import java.util.ArrayList;
import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
    Schedules schedulesDB;
    ArrayList<ScheduleModel> scheduleModels = new ArrayList<>();
    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){

            schedulesDB = new Schedules(context);

            /*
             * We need to create alarms for all scheduleModels stored in the database
             * */
            if(schedulesDB.getScheduleCount() > 0){
                scheduleModels = schedulesDB.getAllSchedules();

                for(int i=0; i< scheduleModels.size(); i++){
                    if(evaluate(scheduleModels.get(i).getStatus())){
                        ScheduleModel scheduleModel = scheduleModels.get(i);
                        Intent reInt = new Intent(context, ScheduleReceiver.class);
                        reInt.putExtra("db_index", scheduleModel.getScheduleId());

                        // The schedule id is both the db_index extra and the request code, so each
                        // schedule gets its own PendingIntent, and FLAG_UPDATE_CURRENT replaces
                        // the extras of one already registered for that id.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, scheduleModel.getScheduleId(), reInt, PendingIntent.FLAG_UPDATE_CURRENT);

                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        Calendar calendar = Calendar.getInstance();

                        // Sets today's date to the stored hour and minute. Example: a 07:30
                        // schedule seen at boot at 09:00 is moved to 07:30 tomorrow, then repeats
                        // every INTERVAL_DAY.
                        calendar.set(Calendar.HOUR_OF_DAY, scheduleModels.get(i).getTimeHour());
                        calendar.set(Calendar.MINUTE, scheduleModels.get(i).getTimeMinute());
                        calendar.set(Calendar.SECOND, 0);
                        // A time already past today is first due tomorrow, not at once.
                        if(calendar.before(Calendar.getInstance())){
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                        }

                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

                    }
                }
            }
        }
    }
    /**
     * A status counts as enabled only when it equals 1; any other value skips the schedule.
     */
    private static boolean evaluate(int s){
        return s == 1;
    }
}
