/*
 * Holds one app's name, version, package name, icon, size, and source and data locations for
 * listing. Strings start empty rather than null, the icon starts null and the size starts at zero,
 * so unset text fields display as blank.
 */
package com.k2.backup.ObjectModels;

import android.graphics.drawable.Drawable;

public class BackupModel {

	/**
	 * The empty-string defaults mean these getters return "" rather than null before their setter
	 * runs.
	 */
	private String AppName = "";
	private String AppSourceLocation = "";
	private String AppDataLocation = "";
	private String AppVersion = "";
	private String AppPackageName = "";
	private Drawable AppIcon = null;
	private long AppSize = 0;

	public String getAppName() {
		return AppName;
	}

	public void setAppName(String appName) {
		AppName = appName;
	}

	public String getAppVersion() {
		return AppVersion;
	}

	public void setAppVersion(String appVersion) {
		AppVersion = appVersion;
	}

	public Drawable getAppIcon() {
		return AppIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		AppIcon = appIcon;
	}

	public String getAppSourceLocation() {
		return AppSourceLocation;
	}

	public void setAppSourceLocation(String appSourceLocation) {
		AppSourceLocation = appSourceLocation;
	}
	
	public String getAppDataLocation() {
		return AppDataLocation;
	}
	
	public long getAppSize() {
		return AppSize;
	}

	public void setAppSize(long appSize) {
		AppSize = appSize;
	}

	public void setAppDataLocation(String appDataLocation) {
		AppDataLocation = appDataLocation;
	}

	public String getAppPackageName() {
		return AppPackageName;
	}

	public void setAppPackageName(String appPackageName) {
		AppPackageName = appPackageName;
	}

	
}
