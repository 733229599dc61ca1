package com.k2.backup.ObjectModels;

import com.k2.backup.Enum.ExtraType;

import org.json.JSONArray;

/**
 * One extras backup file (SMS, call log or Wi-Fi) listed for restore. name is the file name with
 * its .json ending, path the absolute file path, type the numeric sort key and content the items.
 */
public class ExtraRestoreObject {

	private String name;
	private String date;
	private String device;
	private String path;
	/**
	 * Null until setExtraType is called, and a switch on a null enum throws NullPointerException.
	 */
	private ExtraType extraType;
	private int type;
	private int size;
	/**
	 * Items of the file as parsed JSON. Null until setContent is called.
	 */
	private JSONArray content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public ExtraType getExtraType() {
		return extraType;
	}

	public void setExtraType(ExtraType extraType) {
		this.extraType = extraType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public JSONArray getContent() {
		return content;
	}

	public void setContent(JSONArray content) {
		this.content = content;
	}
}
