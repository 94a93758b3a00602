/*
 * Maps a JSON object that pairs one group id with a list of contact id strings; both fields start
 * empty rather than null.
 */
package com.fenratix.circleback.bean.groups;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class AllGroupContactsResponseBean implements Serializable {

	@SerializedName("groupId")
	public String groupId ="";
	
	@SerializedName("contactId")
	public ArrayList<String> contactId = new ArrayList<String>();
	
}
