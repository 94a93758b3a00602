/*
 * Maps a JSON object holding one group entry onto a GroupBean, which stays null until set.
 */
package com.fenratix.circleback.bean.groups;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GroupResponseBean implements Serializable {

	@SerializedName("group")
	public GroupBean group;
}
