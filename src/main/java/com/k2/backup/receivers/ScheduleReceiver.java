/*
 * Handles the alarm for one schedule. It loads the schedule named by the db_index extra and copies
 * its app and data choices into static flags. It then starts ScheduleService.performBackup only
 * when today is one of the schedule's days and delivery falls within the hour after the scheduled
 * minute. Nothing happens when the id is not positive or no schedule is found.
 */
package com.k2.backup.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.k2.backup.Database.Schedules;
import com.k2.backup.ObjectModels.ScheduleModel;
import com.k2.backup.intentService.ScheduleService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ScheduleReceiver extends BroadcastReceiver {
    static int dbIndex=-1;
    ScheduleModel scheduleModel=null;
    Context context;
    /**
     * Static flags, set again from the schedule on each delivery before startBackup reads them.
     */
    private static boolean doUserApp=false,doSystemApp=false,doUserData=false,doSystemData=false,doCustomAppList=false;
    Schedules schedules;
    @Override
    public void onReceive(Context context, Intent intent) {
        // getInt returns 0 when the extra is absent, and the positive check below treats 0 as no
        // schedule.
        dbIndex=intent.getExtras().getInt("db_index");
        schedules=new Schedules(context);
        this.context=context;
        Log.e("Reciever","received "+dbIndex);
        if(dbIndex>0){

            scheduleModel = schedules.getScheduleById(dbIndex);
        }
        if(scheduleModel!=null){

            // An app index above -1 selects the schedule's custom app list.
            if(scheduleModel.getAppIndex()>-1){
                doCustomAppList=true;
            }else{
                doCustomAppList=false;}

            doUserApp=evaluate(scheduleModel.getUserApp());
            doUserData=evaluate(scheduleModel.getUserData());
            doSystemApp=evaluate(scheduleModel.getSystemApp());
            doSystemData=evaluate(scheduleModel.getSystemData());

            Calendar sch = Calendar.getInstance();
            int hour = sch.get(Calendar.HOUR_OF_DAY);
            int min=sch.get(Calendar.MINUTE);
            sch.set(Calendar.HOUR_OF_DAY, scheduleModel.getTimeHour());
            sch.set(Calendar.MINUTE,scheduleModel.getTimeMinute());
            // getTime makes the calendar recompute its fields, so the values read back are
            // normalized; a stored minute of 75 would read back as the next hour and minute 15.
            sch.getTime();
            int sHour=sch.get(Calendar.HOUR_OF_DAY);
            int sMins=sch.get(Calendar.MINUTE);

            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.US);
            Calendar calendar = Calendar.getInstance();
            // The weekday name is formatted in US English and lower-cased to match the literals in
            // isItToday, whatever the device locale.
            String dayOfTheWeek=simpleDateformat.format(calendar.getTime()).toLowerCase(Locale.US);

            if(isItToday(dayOfTheWeek)){
                //Check time: alarms come late, never early, so delivery within the hour after the scheduled minute counts
                int late=(hour-sHour)*60+(min-sMins);
                // Example: scheduled 07:30 and delivered 07:45 gives late 15, so the backup runs;
                // delivered 08:40 gives 70, so it is skipped.
                if(late>=0 && late<60){
                    startBackup();
                }
            }

        }

    }

    private void startBackup(){
        ScheduleService.performBackup(context,doCustomAppList,doUserApp,doUserData,doSystemApp,doSystemData);
    }

    /**
     * Returns the schedule's flag for the given weekday; an unrecognized name yields false.
     */
    private boolean isItToday(String day){

        if(day.equals("monday")){
            if(evaluate(scheduleModel.getMonday())){
                return true;
            }else{
                return false;
            }
        }else if(day.equals("tuesday")){
            if(evaluate(scheduleModel.getTuesday())){
                return true;
            }else
                return false;
        }
        else if(day.equals("wednesday")){
            if(evaluate(scheduleModel.getWednesday())){
                return true;
            }else
                return false;
        }
        else if(day.equals("thursday")){
            if(evaluate(scheduleModel.getThursday())){
                return true;
            }else
                return false;
        }
        else if(day.equals("friday")){
            if(evaluate(scheduleModel.getFriday())){
                return true;
            }else
                return false;
        }
        else if(day.equals("saturday")){
            if(evaluate(scheduleModel.getSaturday())){
                return true;
            }else
                return false;
        }
        else if(day.equals("sunday")){
            if(evaluate(scheduleModel.getSunday())){
                return true;
            }else
                return false;
        }else
            return false;
    }

    public static boolean evaluate(int s){
        return s == 1;
    }
}
