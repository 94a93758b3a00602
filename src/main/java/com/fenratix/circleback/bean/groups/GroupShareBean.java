/*
 * Records one share of a group: status, email and admin as JSON strings, plus an isAccepted flag
 * that has no SerializedName.
 */
package com.fenratix.circleback.bean.groups;

import com.google.gson.annotations.SerializedName;

public class GroupShareBean {

	@SerializedName("status")
	public String status ="";
	
	@SerializedName("email")
	public String email ="";
	
	@SerializedName("admin")
	public String admin ="";
	
	public boolean isAccepted;
	
}
