/*
 * Describes one app entry and can be passed between Android components as a Parcelable. The entry
 * holds a name, package, version, date, device, local and cloud paths, four flags, a size and a
 * uid. writeToParcel and the Parcel constructor move the same fields in the same order, packing
 * the four flags as single bytes. The icon Drawable is left out, so a rebuilt copy has a null icon
 * until setIcon is called again.
 */
package com.k2.backup.ObjectModels;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class RestoreAppModel implements Parcelable {
    
    private String APP_NAME = null;
    private String APP_PACKAGE = null;
    private String APP_VERSION = null;
    private String DATE_TIME = null;
    private String DEVICE = null;
    private String APP_PATH = null;
    /**
     * Unlike the other strings it has no initializer, but as an object field it still starts null.
     */
    private String CLOUD_PATH;
    private boolean data, system, isInstalled, apk;
    /**
     * This field is not written to the parcel, so it does not survive being passed through one.
     */
    Drawable icon = null;
    private long size = 0;
    private int uid = 0;

    public RestoreAppModel(){
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Reordering, or adding a
     * field on one side only, shifts every later read onto the wrong bytes.
     */
    protected RestoreAppModel(Parcel in) {
        APP_NAME = in.readString();
        APP_PACKAGE = in.readString();
        APP_VERSION = in.readString();
        DATE_TIME = in.readString();
        DEVICE = in.readString();
        APP_PATH = in.readString();
        CLOUD_PATH = in.readString();
        // Each flag was written as 1 or 0, and any nonzero byte reads back as true.
        data = in.readByte() != 0;
        system = in.readByte() != 0;
        isInstalled = in.readByte() != 0;
        apk = in.readByte() != 0;
        size = in.readLong();
        uid = in.readInt();
    }

    public String getAPP_NAME() {
        return APP_NAME;
    }

    public void setAPP_NAME(String APP_NAME) {
        this.APP_NAME = APP_NAME;
    }

    public String getAPP_PACKAGE() {
        return APP_PACKAGE;
    }

    public void setAPP_PACKAGE(String APP_PACKAGE) {
        this.APP_PACKAGE = APP_PACKAGE;
    }

    public String getAPP_VERSION() {
        return APP_VERSION;
    }

    public void setAPP_VERSION(String APP_VERSION) {
        this.APP_VERSION = APP_VERSION;
    }
    
    public String getDATE_TIME() {
		return DATE_TIME;
	}

	public void setDATE_TIME(String DATE_TIME) {
		this.DATE_TIME = DATE_TIME;
	}
	
	public String getDEVICE() {
		return DEVICE;
	}

	public void setDEVICE(String DEVICE) {
		this.DEVICE = DEVICE;
	}

	public boolean isData() {
		return data;
	}

	public void setData(boolean data) {
		this.data = data;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getAPP_PATH() {
		return APP_PATH;
	}

	public void setAPP_PATH(String APP_PATH) {
		this.APP_PATH = APP_PATH;
	}

	public boolean isInstalled() {
		return isInstalled;
	}

	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public boolean isApk() {
		return apk;
	}

	public void setApk(boolean apk) {
		this.apk = apk;
	}

	public String getCLOUD_PATH() {
		return CLOUD_PATH;
	}

	public void setCLOUD_PATH(String CLOUD_PATH) {
		this.CLOUD_PATH = CLOUD_PATH;
	}

	/**
	 * Zero declares that the written data holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The Parcel constructor depends on this write order: seven strings, then four flag bytes,
	 * then size and uid.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(APP_NAME);
		dest.writeString(APP_PACKAGE);
		dest.writeString(APP_VERSION);
		dest.writeString(DATE_TIME);
		dest.writeString(DEVICE);
		dest.writeString(APP_PATH);
		dest.writeString(CLOUD_PATH);
		dest.writeByte((byte) (data ? 1 : 0));
		dest.writeByte((byte) (system ? 1 : 0));
		dest.writeByte((byte) (isInstalled ? 1 : 0));
		dest.writeByte((byte) (apk ? 1 : 0));
		dest.writeLong(size);
		dest.writeInt(uid);
	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild single instances and arrays
	 * from a Parcel.
	 */
	public static final Creator<RestoreAppModel> CREATOR = new Creator<RestoreAppModel>() {
		@Override
		public RestoreAppModel createFromParcel(Parcel in) {
			return new RestoreAppModel(in);
		}

		@Override
		public RestoreAppModel[] newArray(int size) {
			return new RestoreAppModel[size];
		}
	};
}
