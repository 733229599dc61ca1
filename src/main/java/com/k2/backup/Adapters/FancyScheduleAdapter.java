/*
 * Shows each ScheduleModel in a RecyclerView row with its time, an on/off switch, four backup-type
 * checkboxes and seven day toggles, and writes every change back into that model. Flags are stored
 * as ints: a stored 1 shows as checked, and changes are written back as 1 or 0. Day and
 * backup-type changes update the model and then call the activity's dataChanged with updateUI
 * false. The switch stores the status and calls scheduleEnabled or scheduleDisable instead. A new
 * time from the picker updates hour and minute, calls dataChanged with updateUI true, and calls
 * reAlarm when the schedule is on.
 */
package com.k2.backup.Adapters;

import android.app.TimePickerDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.k2.backup.ObjectModels.ScheduleModel;
import com.k2.backup.R;
import com.k2.backup.ScheduledActivity2;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The activity these handlers report to is taken from the static ScheduledActivity2.context, so
 * that field must hold the activity before an adapter is created.
 */
public class FancyScheduleAdapter extends RecyclerView.Adapter<FancyScheduleAdapter.ViewHolder> {
    private ArrayList<ScheduleModel> itemsData;
    /**
     * Both fields are filled when the adapter is constructed. If ScheduledActivity2.context is not
     * a ScheduledActivity2 at that moment, the cast throws and construction fails.
     */
    Context context = ScheduledActivity2.context;
    ScheduledActivity2 scheduledActivity = (ScheduledActivity2) context;
    /**
     * The list is held by reference; every handler looks its model up by index in this same list.
     */
    public FancyScheduleAdapter(ArrayList<ScheduleModel> itemsData) {
        this.itemsData = itemsData;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.schedule_list_item, parent, false);

        // create ViewHolder
        return new ViewHolder(itemLayoutView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        // - get data from your itemsData at this position
        // - replace the contents of the view with that itemsData

        final ScheduleModel tempValue = itemsData.get(position);
        // Only hour and minute are replaced on the current calendar, so df formats a time of day
        // equal to the stored one. For example, hour 7 and minute 5 display as df renders 07:05.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, tempValue.getTimeHour());
        c.set(Calendar.MINUTE, tempValue.getTimeMinute());
        viewHolder.timeView.setText(scheduledActivity.df.format(c.getTime()));
        // A recycled view still holds the listeners of the schedule it showed before; they are
        // dropped first, so binding this row does not write into that schedule.
        for (CompoundButton button : new CompoundButton[]{viewHolder.onOffSwitch, viewHolder.userApps,
                viewHolder.userData, viewHolder.systemApps, viewHolder.systemData, viewHolder.sunday,
                viewHolder.monday, viewHolder.tuesday, viewHolder.wednesday, viewHolder.thursday,
                viewHolder.friday, viewHolder.saturday})
            button.setOnCheckedChangeListener(null);
        // A stored 1 shows as checked, while 0 or any other value shows as unchecked; for example,
        // status 2 leaves the switch off.
        viewHolder.onOffSwitch.setChecked(evaluate(tempValue.getStatus()));
        viewHolder.userApps.setChecked(evaluate(tempValue.getUserApp()));
        viewHolder.userData.setChecked(evaluate(tempValue.getUserData()));
        viewHolder.systemApps.setChecked(evaluate(tempValue.getSystemApp()));
        viewHolder.systemData.setChecked(evaluate(tempValue.getSystemData()));
        viewHolder.sunday.setChecked(evaluate(tempValue.getSunday()));
        viewHolder.monday.setChecked(evaluate(tempValue.getMonday()));
        viewHolder.tuesday.setChecked(evaluate(tempValue.getTuesday()));
        viewHolder.wednesday.setChecked(evaluate(tempValue.getWednesday()));
        viewHolder.thursday.setChecked(evaluate(tempValue.getThursday()));
        viewHolder.friday.setChecked(evaluate(tempValue.getFriday()));
        viewHolder.saturday.setChecked(evaluate(tempValue.getSaturday()));

        // Listeners are attached after setChecked so binding does not trigger writes.
        viewHolder.timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker for the model at the position captured at bind time.
                timeClick(position);
            }
        });

        viewHolder.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch goes to enabledChange, which stores the status and hands the schedule
                // to the activity to enable or disable.
                enabledChange(isChecked, position);
            }
        });

        viewHolder.userApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each backup-type box names its field through BackupOption, so one handler serves
                // all four.
                backupOptionClicked(BackupOption.USER_APP, isChecked, position);
            }
        });

        viewHolder.userData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backupOptionClicked(BackupOption.USER_DATA, isChecked, position);
            }
        });

        viewHolder.systemApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backupOptionClicked(BackupOption.SYSTEM_APP, isChecked, position);
            }
        });

        viewHolder.systemData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backupOptionClicked(BackupOption.SYSTEM_DATA, isChecked, position);
            }
        });

        viewHolder.sunday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each day toggle passes its DayOfWeek so dayClicked can choose the matching
                // setter.
                dayClicked(DayOfWeek.SUNDAY, isChecked, position);
            }
        });

        viewHolder.monday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dayClicked(DayOfWeek.MONDAY, isChecked, position);
            }
        });

        viewHolder.tuesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dayClicked(DayOfWeek.TUESDAY, isChecked, position);
            }
        });

        viewHolder.wednesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dayClicked(DayOfWeek.WEDNESDAY, isChecked, position);
            }
        });

        viewHolder.thursday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dayClicked(DayOfWeek.THURSDAY, isChecked, position);
            }
        });

        viewHolder.friday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dayClicked(DayOfWeek.FRIDAY, isChecked, position);
            }
        });

        viewHolder.saturday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dayClicked(DayOfWeek.SATURDAY, isChecked, position);
            }
        });
    }

    // inner class to hold a reference to each item of RecyclerView
    public static class ViewHolder extends RecyclerView.ViewHolder {

        // Your holder should contain a member variable
        // for any view that will be set
        // as you render a row
        public TextView timeView;
        public Switch onOffSwitch;
        public CheckBox userApps;
        public CheckBox userData;
        public CheckBox systemApps;
        public CheckBox systemData;
        public ToggleButton sunday;
        public ToggleButton monday;
        public ToggleButton tuesday;
        public ToggleButton wednesday;
        public ToggleButton thursday;
        public ToggleButton friday;
        public ToggleButton saturday;
        public ImageView delete;

        /**
         * Finds each control once when the holder is made, so binding only sets values and
         * listeners. A control missing from schedule_list_item leaves its field null, and binding
         * that row then throws.
         */
        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            timeView = (TextView) itemLayoutView.findViewById(R.id.time_view);
            onOffSwitch = (Switch) itemLayoutView.findViewById(R.id.on_off);
            userApps = (CheckBox) itemLayoutView.findViewById(R.id.check_user_apps);
            userData = (CheckBox) itemLayoutView.findViewById(R.id.check_user_data);
            systemApps = (CheckBox) itemLayoutView.findViewById(R.id.check_system_apps);
            systemData = (CheckBox) itemLayoutView.findViewById(R.id.check_system_data);
            sunday = (ToggleButton) itemLayoutView.findViewById(R.id.toggleSun);
            monday = (ToggleButton) itemLayoutView.findViewById(R.id.toggleMon);
            tuesday = (ToggleButton) itemLayoutView.findViewById(R.id.toggleTue);
            wednesday = (ToggleButton) itemLayoutView.findViewById(R.id.toggleWed);
            thursday = (ToggleButton) itemLayoutView.findViewById(R.id.toggleThu);
            friday = (ToggleButton) itemLayoutView.findViewById(R.id.toggleFri);
            saturday = (ToggleButton) itemLayoutView.findViewById(R.id.toggleSat);
        }
    }

    /**
     * Used only to route a day toggle to its ScheduleModel setter; the constants' order is not
     * used.
     */
    private enum DayOfWeek{
        SUNDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY
    }

    /**
     * Used only to route a checkbox to its ScheduleModel setter; the constants' order is not used.
     */
    private enum BackupOption {
        USER_APP,
        USER_DATA,
        SYSTEM_APP,
        SYSTEM_DATA
    }

    // Return the size of your itemsData (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Row count is the list's size at each call.
        return itemsData.size();
    }

    /**
     * Reads a stored flag: only 1 gives true, so 0 and 2 both give false.
     */
    private boolean evaluate(int n) {
        return n == 1;
    }

    /**
     * Writes a flag back: true becomes 1 and false becomes 0. A stored 2 therefore reads as
     * unchecked and is saved as 0 once its control changes.
     */
    private int reverseEvaluate(boolean b) {
        return b ? 1 : 0;
    }

    private void dayClicked(DayOfWeek dayOfWeek, boolean isChecked, final int position) {
        // Reads the model at the captured position and changes it in place, so the list and the
        // activity hold the same updated object.
        ScheduleModel tempValue = itemsData.get(position);

        switch (dayOfWeek) {
            case SUNDAY:
                tempValue.setSunday(reverseEvaluate(isChecked));
                break;
            case MONDAY:
                tempValue.setMonday(reverseEvaluate(isChecked));
                break;
            case TUESDAY:
                tempValue.setTuesday(reverseEvaluate(isChecked));
                break;
            case WEDNESDAY:
                tempValue.setWednesday(reverseEvaluate(isChecked));
                break;
            case THURSDAY:
                tempValue.setThursday(reverseEvaluate(isChecked));
                break;
            case FRIDAY:
                tempValue.setFriday(reverseEvaluate(isChecked));
                break;
            case SATURDAY:
                tempValue.setSaturday(reverseEvaluate(isChecked));
                break;
            default:
                break;
        }
        // Hands the edited model and its position to the activity with updateUI false; the toggle
        // the user pressed already shows the new value.
        notifyChange(tempValue, position, false);
    }

    private void backupOptionClicked(BackupOption backupOption, boolean isChecked, final int position) {
        ScheduleModel tempValue = itemsData.get(position);
        switch (backupOption) {
            case USER_APP:
                tempValue.setUserApp(reverseEvaluate(isChecked));
                break;
            case USER_DATA:
                tempValue.setUserData(reverseEvaluate(isChecked));
                break;
            case SYSTEM_APP:
                tempValue.setSystemApp(reverseEvaluate(isChecked));
                break;
            case SYSTEM_DATA:
                tempValue.setSystemData(reverseEvaluate(isChecked));
                break;
            default:
                break;
        }
        // Same hand-off as for days, with updateUI false, since the checkbox already shows the new
        // state.
        notifyChange(tempValue, position, false);
    }

    private void enabledChange(boolean isChecked, final int position) {
        ScheduleModel tempValue = itemsData.get(position);
        // The status is stored before the activity is told, so scheduleEnabled or scheduleDisable
        // receives a model already holding 1 or 0.
        tempValue.setStatus(reverseEvaluate(isChecked));
        // Switching on calls scheduleEnabled and switching off calls scheduleDisable, each passed
        // a flag equal to isChecked. This path does not call dataChanged.
        if (isChecked) {
            scheduledActivity.scheduleEnabled(tempValue, position, true);
        }else {
            scheduledActivity.scheduleDisable(tempValue, position, false);
        }
    }

    /**
     * Opens a picker preset to the stored time; its 24-hour mode follows the activity's is24Hour flag.
     */
    private void timeClick(final int position) {
        final ScheduleModel tempValue = itemsData.get(position);
        TimePickerDialog tpd = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The model is looked up again when the time is chosen, at the same position
                // captured when the picker opened.
                final ScheduleModel tempValue = itemsData.get(position);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // The picker reports hours in 0-23 form whatever its display mode, so 9 PM is
                // stored as 21.
                tempValue.setTimeHour(hourOfDay);
                tempValue.setTimeMinute(minute);
                // updateUI is true here because the row's time text still shows the old value
                // until the row is bound again.
                notifyChange(tempValue, position, true);
                // Only an enabled schedule, status 1, is re-armed with the new time; a disabled
                // one just keeps the new hour and minute.
                if (evaluate(tempValue.getStatus())) {
                    scheduledActivity.reAlarm(tempValue, position);
                }
            }
        }, tempValue.getTimeHour(), tempValue.getTimeMinute(), scheduledActivity.is24Hour);
        tpd.show();
    }

    private void notifyChange(ScheduleModel tempValue, int position, boolean updateUI) {
        // The one route from this adapter to dataChanged, used by day, backup-type and time
        // changes.
        scheduledActivity.dataChanged(tempValue, position, updateUI);
    }

}
