/*
 * Holds one shortcut id and four descriptive strings for an app entry, and lets Android pass them
 * between components as a Parcelable. writeToParcel writes the five values and the Parcel
 * constructor reads them back in the same sequence, while CREATOR hands that constructor to the
 * platform.
 */
package com.quasatec.notice.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class InfoNotice implements Parcelable{
	/**
	 * Stays -1 unless set through the setter or the int constructor.
	 */
	private int shortcutId = -1;
	/**
	 * Each string starts as "0" rather than null.
	 */
	private String appPkg = "0", appClass = "0", appName = "0", appSubInfo = "0";
	
	public static final Creator<InfoNotice> CREATOR = new Creator<InfoNotice>() {
		
		@Override
		public InfoNotice[] newArray(int size) {
			return new InfoNotice[size];
		}
		
		@Override
		public InfoNotice createFromParcel(Parcel source) {
			return new InfoNotice(source);
		}
	};

	public InfoNotice(){}
	
	/**
	 * A Parcel stores values without field names, so a read out of step with writeToParcel would
	 * put values into the wrong fields.
	 */
	public InfoNotice(Parcel source){
		//Не менять порядок полей!    !IMPORTANT
		shortcutId = source.readInt();
		appPkg = source.readString();
		appClass = source.readString();
		appName = source.readString();
		appSubInfo = source.readString();

	}
  
	  @Override
	  public int describeContents() {
	    // Only plain ints and strings are written, so there are no special contents to flag.
	    return 0;
	  }

	  @Override
	  public void writeToParcel(Parcel dest, int flags) {
		  //Не менять порядок полей!   !IMPORTANT
		  dest.writeInt(shortcutId);
		  dest.writeString(appPkg);
		  dest.writeString(appClass);
		  dest.writeString(appName);
		  dest.writeString(appSubInfo);
	  }
	  
	  public String getAppClass() {
			return appClass;
		}

		public void setAppClass(String appClass) {
			this.appClass = appClass;
		}

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public String getAppPkg() {
			return appPkg;
		}

		public void setAppPkg(String appPkg) {
			this.appPkg = appPkg;
		}

		public String getAppSubInfo() {
			return appSubInfo;
		}

		public void setAppSubInfo(String appSubInfo) {
			this.appSubInfo = appSubInfo;
		}

		public int getShortcutId() {
			return shortcutId;
		}

		public void setShortcutId(int shortcutId) {
			this.shortcutId = shortcutId;
		}
	  
	  /**
	   * Leaves the four strings at their "0" defaults.
	   */
	  public InfoNotice(int shortcutId){
		  this.shortcutId = shortcutId;
	  }
}
