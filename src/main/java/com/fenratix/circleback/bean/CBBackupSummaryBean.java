/*
 * Summary stored with a backup: device and OS details, creation info, contact count, and one Index
 * entry per contact naming its JSON and image files.
 */
package com.fenratix.circleback.bean;

import android.os.Build;

import com.fenratix.circleback.util.CBPreferences;

import java.io.Serializable;
import java.util.ArrayList;

public class CBBackupSummaryBean implements Serializable {

	public static class Index implements Serializable {
		public String identifier;
		public String title;
		public String givenName;
		public String familyName;
		public String company;
		public String containerIdentifier;
		public String imageFileName;
		public String jsonFileName;

	}

	public String os;
	public String device;
	public String date;
	public long createdOn;
	public int version = 2;
	public String osversion;
	public int count;
	public String userId;
	public boolean automated;
	public ArrayList<Index> index = new ArrayList<Index>();

	/**
	 * Fills in the device model, the OS name and release, and the user from
	 * CBPreferences.getLoginUser when the object is built, so it needs the Android runtime;
	 * version is set to 2 again here.
	 */
	public CBBackupSummaryBean() {
		super();
		this.device = Build.MODEL;
		this.os = "Android";
        this.userId = CBPreferences.getLoginUser();
        this.version = 2;
		this.osversion = Build.VERSION.RELEASE;
	}

}
