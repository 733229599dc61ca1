/*
 * Lists backup schedules from the Schedules database in a RecyclerView and keeps each schedule's
 * daily alarm in step with its saved state. onCreate loads the rows, creating one default row when
 * the table is empty. It wraps the list in a FancyScheduleAdapter and adds a fragment that
 * attaches that adapter through the static scheduledActivity field. Edits arrive through
 * dataChanged, scheduleEnabled, scheduleDisable and reAlarm. These check that at least one weekday
 * and one backup option are set, write the model to both the in-memory list and the database, and
 * set or cancel a repeating AlarmManager broadcast to ScheduleReceiver whose request code is the
 * schedule id.
 */
package com.k2.backup;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.k2.backup.Adapters.FancyScheduleAdapter;
import com.k2.backup.Database.Schedules;
import com.k2.backup.Enum.CanSched;
import com.k2.backup.ObjectModels.ScheduleModel;
import com.k2.backup.receivers.ScheduleReceiver;
import com.k2.backup.util.Dialogs;
import com.k2.backup.util.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ScheduledActivity2 extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; the public methods use it for strings, toasts and dialogs.
     */
    public static Context context;

    //Global stuff
    //This will have an individual TAG for every Activity
    private String TAG = ScheduledActivity2.class.getName();

    //shared Prefs
    public static SharedPreferences sp;
    /**
     * Read from the dark_theme preference in onCreate to pick the Light or Dark style.
     */
    boolean DARK_THEME = false;

    //locale stuff
    static Resources res;
    ActionBar actionBar;

    //DB stuff
    public Schedules schedulesDB;


    private static RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    /**
     * Static and overwritten by each alarm operation, so it only holds the PendingIntent built
     * most recently.
     */
    private static PendingIntent pendingIntent;
    private FloatingActionButton addSchedule;
    /**
     * Set in onCreate; PlaceholderFragment is static and reaches the adapter through this field,
     * so its view can only be built after onCreate has assigned it.
     */
    private static ScheduledActivity2 scheduledActivity;
    public DateFormat df;
    public boolean is24Hour = false;

    /**
     * Backing list for the adapter; the position and index arguments of the public methods are
     * indexes into this list.
     */
    ArrayList<ScheduleModel> scheduleModels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        scheduledActivity = this;

        //Set up our DB
        schedulesDB = new Schedules(context);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        //get all schedules
        getSchedules();
        // Built after getSchedules because that call can replace scheduleModels with a new list;
        // an adapter built earlier would keep pointing at the discarded empty list.
        mAdapter = new FancyScheduleAdapter(scheduleModels);
        df = android.text.format.DateFormat.getTimeFormat(context);
        is24Hour = android.text.format.DateFormat.is24HourFormat(context);

        DARK_THEME = sp.getBoolean("dark_theme",false);

        // setTheme has to run before setContentView, otherwise the inflated views keep the theme
        // from the manifest.
        if(!DARK_THEME) {
            setTheme(R.style.AppTheme_Light);
        } else {
            setTheme(R.style.AppTheme_Dark);
        }

        setContentView(R.layout.activity_scheduled_exp);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_activity_schedule));

        //Initiate actionbar
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#673ab7")));

        //Initiate localizations
        res = getResources();

        addSchedule = (FloatingActionButton) findViewById(R.id.add_schedule_fab);


        // On recreation the fragment manager restores the existing fragment, so adding another one
        // would stack a second list in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        addSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewSchedule();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_scheduled, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * With rows present, the list is replaced wholesale by the database result; with none, a
     * default schedule with only Sunday set is written to the database and added locally with id
     * 1.
     */
    private void getSchedules() {

        //Without stored schedules, a default one is created
        if(schedulesDB.getScheduleCount() > 0) {
            scheduleModels = schedulesDB.getAllSchedules();
        } else {
            ScheduleModel scheduleModel = new ScheduleModel();
            scheduleModel.setSunday(1);
            schedulesDB.createSchedule(scheduleModel);
            scheduleModel.setScheduleId(1);
            scheduleModels.add(scheduleModel);
        }
    }

    /**
     * Handles an edit to an existing schedule. If no weekday or no backup option is set, a
     * schedule whose status is 1 is turned off with a toast and its alarm is cancelled; one
     * already off is not written to the list or database here. Otherwise the model replaces entry
     * position and is saved under its schedule id, and the alarm is not touched. doAlarm only
     * decides whether the list is refreshed.
     */
    public void dataChanged(ScheduleModel scheduleModel, int position, boolean doAlarm) {

        boolean scheduleStatus = evaluate(scheduleModel.getStatus());

        if(!evaluate(scheduleModel.getSunday()) && !evaluate(scheduleModel.getMonday())
                && !evaluate(scheduleModel.getTuesday()) && !evaluate(scheduleModel.getWednesday())
                && !evaluate(scheduleModel.getThursday()) && !evaluate(scheduleModel.getFriday())
                && !evaluate(scheduleModel.getSaturday())) {


            if(evaluate(scheduleModel.getStatus()) && scheduleStatus) {
                scheduleDisable(scheduleModel, position, true);
            }

        } else if(!evaluate(scheduleModel.getUserApp()) && !evaluate(scheduleModel.getUserData())
                && !evaluate(scheduleModel.getSystemApp()) && !evaluate(scheduleModel.getSystemData())) {
            if(evaluate(scheduleModel.getStatus()) && scheduleStatus) {
                scheduleDisable(scheduleModel, position, true);
            }
        }else {

            scheduleModels.set(position, scheduleModel);
            schedulesDB.updateScheduleByIndex(scheduleModel, scheduleModel.getScheduleId());
        }

        if(doAlarm) {
            notifyChange(position);
        }

    }

    /**
     * Weekdays are checked before backup options, as in canScheduleEnable, so a model with neither
     * set only gets the select-a-day message. On failure a schedule whose status is 1 is turned
     * off with doAlert false, so only the specific toast shows; on success the model is stored,
     * saved and its alarm is set.
     */
    public void scheduleEnabled(ScheduleModel scheduleModel, int position, boolean doAlarm) {

        if(!evaluate(scheduleModel.getSunday()) && !evaluate(scheduleModel.getMonday())
                && !evaluate(scheduleModel.getTuesday()) && !evaluate(scheduleModel.getWednesday())
                && !evaluate(scheduleModel.getThursday()) && !evaluate(scheduleModel.getFriday())
                && !evaluate(scheduleModel.getSaturday())) {

            if(evaluate(scheduleModel.getStatus())) {
                scheduleDisable(scheduleModel, position,false);
            }

            Util.toastCust(context.getString(R.string.select_one_day), context);
        } else if(!evaluate(scheduleModel.getUserApp()) && !evaluate(scheduleModel.getUserData())
        && !evaluate(scheduleModel.getSystemApp()) && !evaluate(scheduleModel.getSystemData())) {
            if(evaluate(scheduleModel.getStatus())) {
                scheduleDisable(scheduleModel, position,false);
            }

            Util.toastCust(context.getString(R.string.select_one_option), context);
        } else {
            scheduleModels.set(position, scheduleModel);
            schedulesDB.updateScheduleByIndex(scheduleModel, scheduleModel.getScheduleId());
            scheduleEnable(scheduleModel, position, doAlarm);
        }
    }

    /**
     * Maps the 0/1 int flags of ScheduleModel to booleans; only exactly 1 is true, so 2 or -1 read
     * as false.
     */
    public static boolean evaluate(int item) {
        if(item == 1) {
            return true;
        }
        return false;
    }

    /**
     * Inverse of evaluate: true gives 1, false gives 0.
     */
    private int reverseEvaluate(boolean item) {
        if(item) {
            return 1;
        }
        return 0;
    }

    /**
     * Order: status 0 is saved to the list and database and the list is refreshed first, then the
     * alarm is cancelled, so the stored state changes even when no alarm was registered.
     */
    public void scheduleDisable(ScheduleModel scheduleModel, int position, boolean doAlert) {

        scheduleModel.setStatus(0);
        scheduleModels.set(position, scheduleModel);
        schedulesDB.updateScheduleByIndex(scheduleModel, scheduleModel.getScheduleId());
        notifyChange(position);

        Intent alarmIntent = new Intent(this, ScheduleReceiver.class);
        alarmIntent.putExtra("db_index", scheduleModel.getScheduleId());
        //The schedule id is used as request code to match the alarm's intent
        pendingIntent = PendingIntent.getBroadcast(this, scheduleModel.getScheduleId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            // Removes any alarm registered with an equal PendingIntent, meaning the same receiver
            // and request code; the db_index extra is not part of that match.
            alarmManager.cancel(pendingIntent);
        }
        if(doAlert) {
            Util.toastCust(context.getString(R.string.schedule_disabled), context);
        }
    }

    /**
     * Time comes from scheduleModels at position, which scheduleEnabled has just set to this
     * model. Reusing the schedule id as request code with FLAG_UPDATE_CURRENT means enabling the
     * same schedule again replaces its earlier alarm instead of adding a second one.
     */
    private void scheduleEnable(ScheduleModel scheduleModel, int position, boolean doAlert) {

        Intent alarmIntent = new Intent(this, ScheduleReceiver.class);
        alarmIntent.putExtra("db_index", scheduleModel.getScheduleId());
        pendingIntent = PendingIntent.getBroadcast(this, scheduleModel.getScheduleId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Sets today's date at the chosen hour and minute. If that moment has passed, the first
        // alarm is tomorrow's; it then repeats every 24 hours.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, scheduleModels.get(position).getTimeHour());
        cal.set(Calendar.MINUTE, scheduleModels.get(position).getTimeMinute());
        cal.set(Calendar.SECOND, 0);
        // Example: at 14:30 a 09:15 schedule gives today 09:15:00, which is already past, so the
        // first alarm is tomorrow at 09:15; a 16:00 schedule fires today.
        if(cal.before(Calendar.getInstance())){
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // INTERVAL_DAY repeats the alarm every day; the weekday flags are not consulted in this
        // method.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        notifyChange(position);
        if(doAlert) {
            Util.toastCust(context.getString(R.string.schedule_enabled), context);
        }
    }

    //Cancels and sets the daily alarm of a schedule again
    public void reAlarm(ScheduleModel scheduleModel, int index) {
        // The scheduleModel argument supplies only the id for the request code and extra; hour and
        // minute are read from scheduleModels at index. A null AlarmManager is reported in a
        // dialog, yet the final toast is still shown.
        Intent alarmIntent = new Intent(this, ScheduleReceiver.class);
        alarmIntent.putExtra("db_index", scheduleModel.getScheduleId());
        pendingIntent = PendingIntent.getBroadcast(this, scheduleModel.getScheduleId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, scheduleModels.get(index).getTimeHour());
        cal.set(Calendar.MINUTE, scheduleModels.get(index).getTimeMinute());
        cal.set(Calendar.SECOND, 0);
        if(cal.before(Calendar.getInstance())){
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        if(alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }else {
            Dialogs.simpleDialog(context, "AlarmManager is null", context.getString(R.string.error));
        }

        Util.toastCust("Schedule reconfigured", context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database helper opened in onCreate.
        schedulesDB.closeDB();

    }

    /**
     * Posts the refresh to the main looper so callers on other threads can use it; the whole list
     * is rebound.
     */
    private void notifyChange(final int position) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Same checks as scheduleEnabled, returned as a value: SELECT_A_DAY when no weekday flag is 1,
     * else SELECT_AN_OPTION when none of the four backup flags is 1, else TRUE.
     */
    private CanSched canScheduleEnable(ScheduleModel scheduleModel) {

        if(!evaluate(scheduleModel.getSunday()) && !evaluate(scheduleModel.getMonday())
                && !evaluate(scheduleModel.getTuesday()) && !evaluate(scheduleModel.getWednesday())
                && !evaluate(scheduleModel.getThursday()) && !evaluate(scheduleModel.getFriday())
                && !evaluate(scheduleModel.getSaturday())) {
            return CanSched.SELECT_A_DAY;
        } else if(!evaluate(scheduleModel.getUserApp()) && !evaluate(scheduleModel.getUserData())
                && !evaluate(scheduleModel.getSystemApp()) && !evaluate(scheduleModel.getSystemData())) {
            return CanSched.SELECT_AN_OPTION;
        } else {
            return CanSched.TRUE;
        }

    }

    /**
     * The new schedule has only Sunday set and takes its id from the value createSchedule returns;
     * it is appended at the end of the list and no alarm is set here.
     */
    private void createNewSchedule() {
        ScheduleModel schedule = new ScheduleModel();
        schedule.setSunday(1);
        schedule.setScheduleId((int) schedulesDB.createSchedule(schedule));
        scheduleModels.add(schedule);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Static, so it reaches the activity's adapter through the static scheduledActivity field;
     * each onCreateView also replaces the shared static mLayoutManager.
     */
    public static class PlaceholderFragment extends Fragment {
//only RecyclerView in the Fragment
        RecyclerView scheduleList;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_scheduled, container, false);

            scheduleList = (RecyclerView) rootView.findViewById(R.id.schedule_list);
            // The list grows and shrinks as schedules are added, so fixed size stays off.
            scheduleList.setHasFixedSize(false);

            mLayoutManager = new LinearLayoutManager(getActivity());
            scheduleList.setLayoutManager(mLayoutManager);

            scheduleList.setAdapter(scheduledActivity.mAdapter);

            return rootView;
        }
    }
}
