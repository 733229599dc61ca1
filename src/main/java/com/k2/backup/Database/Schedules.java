/*
 * Stores backup schedules in a single SQLite table, one row per ScheduleModel, holding time,
 * status, backup-scope values, an apps index, a charging value and one column per weekday, all as
 * integers. createSchedule and updateScheduleByIndex copy the model's getters into the same
 * sixteen columns. getScheduleById and getAllSchedules copy them back through setters, along with
 * the auto-incremented schedule_index as the schedule id. The index returned by createSchedule is
 * the key that the lookup, update and delete methods expect.
 */
package com.k2.backup.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.k2.backup.ObjectModels.ScheduleModel;

import java.util.ArrayList;

public class Schedules extends SQLiteOpenHelper {

	private static final String LOG = Schedules.class.getName();

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "Schedules";

	// Table Names
	private static final String TABLE_SCHEDULES = "BackupSchedules";

	// Common column names
	private static final String KEY_INDEX = "schedule_index";

	// Table And Column Names
	private static final String KEY_TIME_HOUR = "time_hour";
	private static final String KEY_TIME_MINUTE = "time_minute";
	private static final String KEY_STATUS = "status";
	private static final String KEY_USER_APP = "user_app";
	private static final String KEY_USER_DATA = "user_data";
	private static final String KEY_SYSTEM_APP = "system_app";
	private static final String KEY_SYSTEM_DATA = "system_data";
	private static final String KEY_APPS_INDEX = "apps_index";
	private static final String KEY_SUNDAY = "sunday";
	private static final String KEY_MONDAY = "monday";
	private static final String KEY_TUESDAY = "tuesday";
	private static final String KEY_WEDNESDAY = "wednesday";
	private static final String KEY_THURSDAY = "thursday";
	private static final String KEY_FRIDAY = "friday";
	private static final String KEY_SATURDAY = "saturday";
	private static final String KEY_CHARGING = "charging";
	
	// Table CREATE Statements
	private static final String CREATE_TABLE_SCHEDULES = "CREATE TABLE "
			+ TABLE_SCHEDULES + "(" + KEY_INDEX
			+ " INTEGER PRIMARY KEY autoincrement " + "," + KEY_TIME_HOUR
			+ " INTEGER," + KEY_TIME_MINUTE + " INTEGER," + KEY_STATUS
			+ " INTEGER," + KEY_USER_APP + " INTEGER," + KEY_USER_DATA
			+ " INTEGER," + KEY_SYSTEM_APP + " INTEGER," + KEY_SYSTEM_DATA
			+ " INTEGER," + KEY_APPS_INDEX + " INTEGER," + KEY_CHARGING
			+ " INTEGER," + KEY_SUNDAY + " INTEGER," + KEY_MONDAY
			+ " INTEGER," + KEY_TUESDAY + " INTEGER," + KEY_WEDNESDAY
			+ " INTEGER," + KEY_THURSDAY + " INTEGER," + KEY_FRIDAY
			+ " INTEGER," + KEY_SATURDAY + " INTEGER)";

	public Schedules(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_TABLE_SCHEDULES);
	}

	/**
	 * Runs only when DATABASE_VERSION exceeds the stored version; it drops the table, so every
	 * saved schedule is lost on upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF EXISTS keeps this from failing when the table is absent, and onCreate then rebuilds
		// it empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEDULES);
		onCreate(db);
	}

	/**
	 * Returns the new schedule_index, or -1 if the insert fails; the model's own id is not
	 * written, because the database assigns it.
	 */
	public long createSchedule(ScheduleModel schedule) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_TIME_HOUR, schedule.getTimeHour());
		values.put(KEY_TIME_MINUTE, schedule.getTimeMinute());
		values.put(KEY_STATUS, schedule.getStatus());
		values.put(KEY_USER_APP, schedule.getUserApp());
		values.put(KEY_USER_DATA, schedule.getUserData());
		values.put(KEY_SYSTEM_APP, schedule.getSystemApp());
		values.put(KEY_SYSTEM_DATA, schedule.getSystemData());
		values.put(KEY_APPS_INDEX, schedule.getAppIndex());
		values.put(KEY_CHARGING, schedule.getCharging());
		values.put(KEY_SUNDAY, schedule.getSunday());
		values.put(KEY_MONDAY, schedule.getMonday());
		values.put(KEY_TUESDAY, schedule.getTuesday());
		values.put(KEY_WEDNESDAY, schedule.getWednesday());
		values.put(KEY_THURSDAY, schedule.getThursday());
		values.put(KEY_FRIDAY, schedule.getFriday());
		values.put(KEY_SATURDAY, schedule.getSaturday());

		return db.insert(TABLE_SCHEDULES, null, values);
	}

	/**
	 * Precondition: Id must name an existing row, because with no match moveToFirst finds no row
	 * for the getInt reads that follow. Id is a long, so concatenating it into the SQL yields a
	 * plain number.
	 */
	public ScheduleModel getScheduleById(long Id) {
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT  * FROM " + TABLE_SCHEDULES + " WHERE "
				+ KEY_INDEX + " = " + Id;
		Cursor c = db.rawQuery(selectQuery, null);
		if (c != null)
			c.moveToFirst();

		ScheduleModel schedule = new ScheduleModel();

		// Each value is looked up by column name, so the order of these setter calls and of the
		// table columns can differ.
		schedule.setScheduleId(c.getInt(c.getColumnIndex(KEY_INDEX)));
		schedule.setTimeHour(c.getInt(c.getColumnIndex(KEY_TIME_HOUR)));
		schedule.setTimeMinute(c.getInt(c.getColumnIndex(KEY_TIME_MINUTE)));
		schedule.setStatus(c.getInt(c.getColumnIndex(KEY_STATUS)));
		schedule.setCharging(c.getInt(c.getColumnIndex(KEY_CHARGING)));
		schedule.setAppIndex(c.getInt(c.getColumnIndex(KEY_APPS_INDEX)));
		schedule.setUserApp(c.getInt(c.getColumnIndex(KEY_USER_APP)));
		schedule.setUserData(c.getInt(c.getColumnIndex(KEY_USER_DATA)));
		schedule.setSystemApp(c.getInt(c.getColumnIndex(KEY_SYSTEM_APP)));
		// This line holds two setter calls, one for system data and one for Sunday.
		schedule.setSystemData(c.getInt(c.getColumnIndex(KEY_SYSTEM_DATA)));		schedule.setSunday(c.getInt(c.getColumnIndex(KEY_SUNDAY)));
		schedule.setMonday(c.getInt(c.getColumnIndex(KEY_MONDAY)));
		schedule.setTuesday(c.getInt(c.getColumnIndex(KEY_TUESDAY)));
		schedule.setWednesday(c.getInt(c.getColumnIndex(KEY_WEDNESDAY)));
		schedule.setThursday(c.getInt(c.getColumnIndex(KEY_THURSDAY)));
		schedule.setFriday(c.getInt(c.getColumnIndex(KEY_FRIDAY)));
		schedule.setSaturday(c.getInt(c.getColumnIndex(KEY_SATURDAY)));

		c.close();
		return schedule;
	}

	/**
	 * Counts by loading every row into a cursor and reading getCount; an empty table gives 0.
	 */
	public int getScheduleCount() {
		String countQuery = "SELECT  * FROM " + TABLE_SCHEDULES;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);

		int count = cursor.getCount();
		cursor.close();

		return count;
	}

	/**
	 * Uses the same column-to-setter mapping as getScheduleById, repeated for each row, so a new
	 * column must be added in both places; an empty table returns an empty list.
	 */
	public ArrayList<ScheduleModel> getAllSchedules() {
		ArrayList<ScheduleModel> schedulesList = new ArrayList<ScheduleModel>();
		String selectQuery = "SELECT  * FROM " + TABLE_SCHEDULES;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				ScheduleModel schedule = new ScheduleModel();
				schedule.setScheduleId(c.getInt(c.getColumnIndex(KEY_INDEX)));
				schedule.setTimeHour(c.getInt(c.getColumnIndex(KEY_TIME_HOUR)));
				schedule.setTimeMinute(c.getInt(c
						.getColumnIndex(KEY_TIME_MINUTE)));
				schedule.setStatus(c.getInt(c.getColumnIndex(KEY_STATUS)));
				schedule.setCharging(c.getInt(c.getColumnIndex(KEY_CHARGING)));
				schedule.setAppIndex(c.getInt(c.getColumnIndex(KEY_APPS_INDEX)));
				schedule.setUserApp(c.getInt(c.getColumnIndex(KEY_USER_APP)));
				schedule.setUserData(c.getInt(c.getColumnIndex(KEY_USER_DATA)));
				schedule.setSystemApp(c
						.getInt(c.getColumnIndex(KEY_SYSTEM_APP)));
				schedule.setSystemData(c.getInt(c
						.getColumnIndex(KEY_SYSTEM_DATA)));
				schedule.setSunday(c.getInt(c.getColumnIndex(KEY_SUNDAY)));
				schedule.setMonday(c.getInt(c.getColumnIndex(KEY_MONDAY)));
				schedule.setTuesday(c.getInt(c.getColumnIndex(KEY_TUESDAY)));
				schedule.setWednesday(c.getInt(c.getColumnIndex(KEY_WEDNESDAY)));
				schedule.setThursday(c.getInt(c.getColumnIndex(KEY_THURSDAY)));
				schedule.setFriday(c.getInt(c.getColumnIndex(KEY_FRIDAY)));
				schedule.setSaturday(c.getInt(c.getColumnIndex(KEY_SATURDAY)));

				schedulesList.add(schedule);
			} while (c.moveToNext());
		}
		c.close();
		return schedulesList;
	}

	/**
	 * Overwrites all sixteen columns of the row whose index is scheduleId, which is bound as a ?
	 * argument. Returns the number of rows changed: 1 for an existing index and 0 otherwise, since
	 * the index is the primary key.
	 */
	public int updateScheduleByIndex(ScheduleModel schedule, long scheduleId){
		SQLiteDatabase db = this.getWritableDatabase();
		 ContentValues values = new ContentValues();
		 values.put(KEY_TIME_HOUR, schedule.getTimeHour());
			values.put(KEY_TIME_MINUTE, schedule.getTimeMinute());
			values.put(KEY_STATUS, schedule.getStatus());
			values.put(KEY_USER_APP, schedule.getUserApp());
			values.put(KEY_USER_DATA, schedule.getUserData());
			values.put(KEY_SYSTEM_APP, schedule.getSystemApp());
			values.put(KEY_SYSTEM_DATA, schedule.getSystemData());
			values.put(KEY_APPS_INDEX, schedule.getAppIndex());
			values.put(KEY_CHARGING, schedule.getCharging());
			values.put(KEY_SUNDAY, schedule.getSunday());
			values.put(KEY_MONDAY, schedule.getMonday());
			values.put(KEY_TUESDAY, schedule.getTuesday());
			values.put(KEY_WEDNESDAY, schedule.getWednesday());
			values.put(KEY_THURSDAY, schedule.getThursday());
			values.put(KEY_FRIDAY, schedule.getFriday());
			values.put(KEY_SATURDAY, schedule.getSaturday());
		return db.update(TABLE_SCHEDULES, values, KEY_INDEX + " = ?",
				new String[] { String.valueOf(scheduleId) });
	}
	
	/**
	 * A missing index deletes nothing and reports nothing, because the row count returned by
	 * delete is dropped.
	 */
	public void deleteScheduleById(long scheduleId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_SCHEDULES, KEY_INDEX + " = ?",
				new String[] { String.valueOf(scheduleId) });
	}

	/**
	 * Gets the helper's database and closes it if it is open; later calls to getReadableDatabase
	 * or getWritableDatabase open it again.
	 */
	public void closeDB() {
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null && db.isOpen())
			db.close();
	}
}
