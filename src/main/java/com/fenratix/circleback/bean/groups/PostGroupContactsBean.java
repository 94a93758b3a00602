/*
 * Builds a request body that assigns contacts to groups and removes them; assign and remove each
 * carry group ids and contact ids, and either can be left null.
 */
package com.fenratix.circleback.bean.groups;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PostGroupContactsBean implements Serializable {

	@SerializedName("assign")
	public GroupContacts assign;

	@SerializedName("remove")
	public GroupContacts remove;
	
	/**
	 * Each list of ids starts empty, so group and contact ids can be appended directly.
	 */
	public static class GroupContacts implements Serializable{
		@SerializedName("groups")
		public ArrayList<String> groups = new ArrayList<String>();
		
		@SerializedName("contacts")
		public ArrayList<String> contacts = new ArrayList<String>();
	}
	
}
