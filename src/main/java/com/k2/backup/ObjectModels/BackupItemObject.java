package com.k2.backup.ObjectModels;

/**
 * One row of a backup menu list: a title and a drawable resource id for its icon.
 */
public class BackupItemObject {

	private String title;
	/**
	 * Drawable resource id; it is 0 until setIcon is called, because int fields start at zero.
	 */
	private int icon;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
}
