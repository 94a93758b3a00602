/*
 * Maps a JSON object whose groups array is read into a list of GroupBean, which starts empty.
 */
package com.fenratix.circleback.bean.groups;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class AllGroupsResponseBean implements Serializable {
	
	@SerializedName("groups")
	public ArrayList<GroupBean> groups = new ArrayList<GroupBean>();
}
