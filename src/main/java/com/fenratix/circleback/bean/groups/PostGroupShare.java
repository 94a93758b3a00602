/*
 * Builds a request body for sharing one group: the group id, a list of invites and a list of
 * entries whose access is revoked, with both lists starting empty.
 */
package com.fenratix.circleback.bean.groups;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PostGroupShare {
	@SerializedName("groupId")
	public String groupId = "";
	
	@SerializedName("invites")
	public ArrayList<String> invites = new ArrayList<String>();
	
	@SerializedName("revokeAccess")
	public ArrayList<String> revokeAccess = new ArrayList<String>();
}
