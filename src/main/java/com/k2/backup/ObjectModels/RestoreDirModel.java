/*
 * Describes one backup directory: its name, path, device, size, app count and names, an error
 * flag, and a BackupType of LOCAL, DROPBOX or GOOGLE_DRIVE. Setting DATE_TIME also tries to turn
 * the text into a Date for BACKUP_DATE. It first reads the text as a dash-separated timestamp,
 * then as English day-and-month text with any " +0000" suffix removed.
 */
package com.k2.backup.ObjectModels;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RestoreDirModel {

	private String DIR_NAME = null;
	private String DIR_TIME = null;
	private String DEVICE = null;
	private String DATE_TIME = null;
	private long DIR_SIZE;
	private boolean hasError = false;
	private String DIR_PATH = null;
	private int DIR_APP_COUNT;
	/**
	 * The list starts empty rather than null, and setAPP_LIST replaces it with the caller's list
	 * reference.
	 */
	private ArrayList<String> APP_LIST = new ArrayList<>();
	private Date BACKUP_DATE;
	BackupType backupType;
	
	public int getDIR_APP_COUNT() {
		return DIR_APP_COUNT;
	}
	
	public void setDIR_APP_COUNT(int DIR_APP_COUNT) {
		this.DIR_APP_COUNT = DIR_APP_COUNT;
	}
	
	public String getDIR_NAME() {
		return DIR_NAME;
	}

	public void setDIR_NAME(String DIR_NAME) {
		this.DIR_NAME = DIR_NAME;
	}

	public String getDIR_TIME() {
		return DIR_TIME;
	}

	public void setDIR_TIME(String DIR_TIME) {
		this.DIR_TIME = DIR_TIME;
	}

	public String getDEVICE() {
		return DEVICE;
	}

	public void setDEVICE(String DEVICE) {
		this.DEVICE = DEVICE;
	}

	public String getDATE_TIME() {
		return DATE_TIME;
	}

	public void setDATE_TIME(String DATE_TIME) {
		this.DATE_TIME = DATE_TIME;
		
		// The pattern expects number fields joined by dashes, with a double dash between the date
		// and the time, parsed in the default locale.
		SimpleDateFormat ft =  new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss");
		try {
			Date date = ft.parse(DATE_TIME);
			setBACKUP_DATE(date);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		// The fallback runs only when BACKUP_DATE is still null after the first attempt.
		if(getBACKUP_DATE() == null){
			// This reassigns the parameter, which shadows the field. The stored DATE_TIME keeps
			// the suffix and only the copy being parsed loses it.
			if(DATE_TIME.contains(" +0000"))
				DATE_TIME = DATE_TIME.replace(" +0000", "");
			// Locale.US makes the English day and month names match whatever the device locale is.
			ft =  new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
			try {
				Date date = ft.parse(DATE_TIME);
				setBACKUP_DATE(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	public ArrayList<String> getAPP_LIST() {
		return APP_LIST;
	}

	public void setAPP_LIST(ArrayList<String> APP_LIST) {
		this.APP_LIST = APP_LIST;
	}

	public String getDIR_PATH() {
		return DIR_PATH;
	}

	public void setDIR_PATH(String DIR_PATH) {
		this.DIR_PATH = DIR_PATH;
	}

	public long getDIR_SIZE() {
		return DIR_SIZE;
	}

	public void setDIR_SIZE(long DIR_SIZE) {
		this.DIR_SIZE = DIR_SIZE;
	}

	public boolean isHasError() {
		return hasError;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}

	public Date getBACKUP_DATE() {
		return BACKUP_DATE;
	}

	public void setBACKUP_DATE(Date BACKUP_DATE) {
		this.BACKUP_DATE = BACKUP_DATE;
	}

	public BackupType getBackupType() {
		return backupType;
	}

	public void setBackupType(BackupType backupType) {
		this.backupType = backupType;
	}

	public enum BackupType{
		LOCAL, DROPBOX, GOOGLE_DRIVE
	}

}
