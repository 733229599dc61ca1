/*
 * Plain holder for one schedule: its id, a time as hour and minute, a status flag, a charging
 * flag, the four app and data kinds to back up, one flag per weekday and an app list index. No
 * setter checks its value and no field depends on another, so code filling one from a table row
 * must set each column itself.
 */
package com.k2.backup.ObjectModels;

/**
 * One schedule row of the Schedules table; every value is an int with 1 meaning on. appIndex
 * starts at -1 (no custom app list), so a new schedule backs up the apps its options select.
 */
public class ScheduleModel {

	/**
	 * Stays 0 until set, the Java default for an int field.
	 */
	private int scheduleId;
	private int timeHour;
	private int timeMinute;
	private int status;
	private int charging;
	private int appIndex = -1;
	/**
	 * Four flags: user apps, user data, system apps, system data, each 0 until set.
	 */
	private int userApp;
	private int userData;
	private int systemApp;
	private int systemData;
	/**
	 * One flag per weekday, Sunday through Saturday; all start at 0, so a new schedule runs on no
	 * day until some are set.
	 */
	private int sunday;
	private int monday;
	private int tuesday;
	private int wednesday;
	private int thursday;
	private int friday;
	private int saturday;

	public int getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(int scheduleId) {
		this.scheduleId = scheduleId;
	}

	public int getTimeHour() {
		return timeHour;
	}

	public void setTimeHour(int timeHour) {
		this.timeHour = timeHour;
	}

	public int getTimeMinute() {
		return timeMinute;
	}

	public void setTimeMinute(int timeMinute) {
		this.timeMinute = timeMinute;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCharging() {
		return charging;
	}

	public void setCharging(int charging) {
		this.charging = charging;
	}

	public int getAppIndex() {
		return appIndex;
	}

	public void setAppIndex(int appIndex) {
		this.appIndex = appIndex;
	}

	public int getUserApp() {
		return userApp;
	}

	public void setUserApp(int userApp) {
		this.userApp = userApp;
	}

	public int getUserData() {
		return userData;
	}

	public void setUserData(int userData) {
		this.userData = userData;
	}

	public int getSystemApp() {
		return systemApp;
	}

	public void setSystemApp(int systemApp) {
		this.systemApp = systemApp;
	}

	public int getSystemData() {
		return systemData;
	}

	public void setSystemData(int systemData) {
		this.systemData = systemData;
	}

	public int getSunday() {
		return sunday;
	}

	public void setSunday(int sunday) {
		this.sunday = sunday;
	}

	public int getMonday() {
		return monday;
	}

	public void setMonday(int monday) {
		this.monday = monday;
	}

	public int getTuesday() {
		return tuesday;
	}

	public void setTuesday(int tuesday) {
		this.tuesday = tuesday;
	}

	public int getWednesday() {
		return wednesday;
	}

	public void setWednesday(int wednesday) {
		this.wednesday = wednesday;
	}

	public int getThursday() {
		return thursday;
	}

	public void setThursday(int thursday) {
		this.thursday = thursday;
	}

	public int getFriday() {
		return friday;
	}

	public void setFriday(int friday) {
		this.friday = friday;
	}

	public int getSaturday() {
		return saturday;
	}

	public void setSaturday(int saturday) {
		this.saturday = saturday;
	}
}
