/*
 * Describes one contact group as read from and written to JSON: its id, name, type, timestamps
 * kept as strings, sharing flags, contact count, sort ordinal, share entries and key-value
 * metadata. Groups compare by their ordinal.
 */
package com.fenratix.circleback.bean.groups;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupBean implements Comparable<GroupBean>,Serializable {
	
	@SerializedName("groupId")
	public String groupId ="";
	
	@SerializedName("name")
	public String name ="";
	
	@SerializedName("type")
	public String type ="";
	
	@SerializedName("createdOn")
	public String createdOn ="";
	
	@SerializedName("updatedOn")
	public String updatedOn ="";
	
	@SerializedName("isShared")
	public boolean isShared;
	
	@SerializedName("isPublic")
	public boolean isPublic;
	
	@SerializedName("contactCount")
	public int contactCount;
	
	@SerializedName("ordinal")
	public int ordinal;
	
	/**
	 * isDefault and isUploaded carry Expose rather than SerializedName, unlike the fields above.
	 */
	@Expose
	public boolean isDefault;
	
	@Expose
	public boolean isUploaded;
	
	@SerializedName("share")
	public ArrayList<GroupShareBean> share = new ArrayList<GroupShareBean>();
	
	@SerializedName("metaInformation")
	public ArrayList<MetaInformation> metaInformation = new ArrayList<MetaInformation>();


	/**
	 * Orders groups by ascending ordinal by subtracting the two values; for example, ordinals 2
	 * and 5 give -3, so a sort puts the first group earlier.
	 */
	@Override
	public int compareTo(GroupBean another) {
		return this.ordinal - another.ordinal;
	}
}
