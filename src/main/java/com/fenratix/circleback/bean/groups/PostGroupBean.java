package com.fenratix.circleback.bean.groups;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Request body for creating or updating a group. It is the part of GroupBean the server accepts
 * on a post or put; the server assigns the id and dates. metaInformation starts empty and non-null
 * (it carries the group color), so entries can be added directly.
 */
public class PostGroupBean implements Serializable {

	@SerializedName("name")
	public String name = "";

	@SerializedName("type")
	public String type = "";

	@SerializedName("ordinal")
	public int ordinal;

	@SerializedName("metaInformation")
	public ArrayList<MetaInformation> metaInformation = new ArrayList<MetaInformation>();
}
