/*
 * Describes one group invite: the group name, the owner's email and name, and a numeric invite id,
 * each mapped from the JSON key of the same name.
 */
package com.fenratix.circleback.bean.groups;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GroupInviteBean implements Serializable {
	
	@SerializedName("groupName")
	public String groupName ="";
	
	@SerializedName("ownerEmail")
	public String ownerEmail ="";
	
	@SerializedName("ownerName")
	public String ownerName ="";
	
	@SerializedName("inviteId")
	public int inviteId;
}
