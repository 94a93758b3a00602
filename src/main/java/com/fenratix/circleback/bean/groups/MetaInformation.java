/*
 * Holds one key-value pair of group metadata as two strings that start empty.
 */
package com.fenratix.circleback.bean.groups;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MetaInformation implements Serializable {

	@SerializedName("key")
	public String key ="";
	
	@SerializedName("value")
	public String value ="";
}
