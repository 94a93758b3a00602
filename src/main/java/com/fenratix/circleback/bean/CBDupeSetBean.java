/*
 * Groups duplicate contacts under a group id with a checked flag; the contact list starts empty.
 */
package com.fenratix.circleback.bean;

import java.util.ArrayList;

public class CBDupeSetBean {
	public ArrayList<CBDupeContactBean> contacts = new ArrayList<CBDupeContactBean>();
	public String groupId = "";
	public boolean isChecked;
	

}
