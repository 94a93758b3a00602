/*
 * Maps a JSON object whose invites array is read into a list of GroupInviteBean, which starts
 * empty.
 */
package com.fenratix.circleback.bean.groups;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupInviteResponse implements Serializable {
	
	@SerializedName("invites")
	public ArrayList<GroupInviteBean> invites = new ArrayList<GroupInviteBean>();
}
